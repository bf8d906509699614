/*
 * Runs the client library against one CrateStandIn crate started for the whole class. A fresh
 * SY4527 connects before each test and disconnects after it. Results are checked against raw
 * values read straight from the crate through channelValue and channelName, and the crate's boards
 * are removed and restored with unplug and plug. Settings such as V0Set and names stay on the
 * crate from test to test.
 */
package it.caen.hv;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import crate.CrateStandIn;

/**
 * The library's jobs against the crate stand-in, in this JVM.
 */
public class SY4527Test {

	/**
	 * Shared by all tests. Its values are never reset, only restored where a test does so itself.
	 */
	private static CrateStandIn crate;
	private SY4527 sys;

	@BeforeClass
	public static void startCrate() throws Exception {
		crate = new CrateStandIn("admin", "secret");
		crate.start();
	}

	@AfterClass
	public static void stopCrate() throws Exception {
		crate.stop();
	}

	@Before
	public void connect() throws HVException {
		sys = new SY4527();
		sys.Connect("127.0.0.1", "admin", "secret");
	}

	/**
	 * Tests such as connectAndDisconnect close the session themselves, so the second Disconnect's
	 * HVException is expected and ignored.
	 */
	@After
	public void disconnect() throws HVException {
		try {
			sys.Disconnect();
		} catch (HVException e) {
			// already disconnected by the test
		}
	}

	/**
	 * A null message accepts any HVException. fail throws an AssertionError, not an HVException,
	 * so a call that succeeds is not swallowed by the catch.
	 */
	private static void assertRefused(String message, Call call) {
		try {
			call.run();
			fail("no HVException");
		} catch (HVException e) {
			if (message != null) assertEquals(message, e.getMessage());
		}
	}

	/**
	 * A Runnable that may throw HVException, so lambdas can call library methods directly.
	 */
	private interface Call {
		void run() throws HVException;
	}

	private HVChannel channel(int slot, int ch) throws HVException {
		return sys.getBoard(slot).getChannel(ch);
	}

	@Test
	public void connectAndDisconnect() throws HVException {
		assertEquals(6, sys.getNumberOfSlots());
		sys.Disconnect();
		assertRefused("System not connected", () -> sys.getSystemName());
		assertRefused("System not connected", () -> sys.Disconnect());
		assertRefused(null, () -> new SY4527().Connect("", "admin", "secret"));
		assertRefused(null, () -> new SY4527().Connect("127.0.0.1", "", "secret"));
		assertRefused(null, () -> new SY4527().Connect("127.0.0.1", "admin", ""));
		assertRefused("Command not allowed", () -> new SY4527().Connect("127.0.0.1", "admin", "wrong"));
		assertRefused("Communication Error", () -> new SY4527().Connect("127.0.0.2", "admin", "secret"));
	}

	/**
	 * getBoards lists only present boards, so boards[1] is slot 2 and getBoard(1) is null for the
	 * empty slot. Temp is a board parameter, so a channel has no Temp. Its 10 parameters are the
	 * nine crate items with Name last, at index 9.
	 */
	@Test
	public void boardsAndChannels() throws HVException {
		HVBoard[] boards = sys.getBoards();
		assertEquals(2, boards.length);
		assertEquals(2, sys.getNumberOfBoardsPresent());
		assertEquals(0, boards[0].getSlot());
		assertEquals(4, boards[0].getNumberOfChannels());
		assertNull(sys.getBoard(1));
		HVBoard b = sys.getBoard(2);
		assertEquals(6, b.getChannels().length);
		assertEquals("HVB-6", b.model);
		assertEquals("6 Ch 2 kV/200 uA", b.description);
		assertEquals(202, b.sernum);
		assertEquals("3.5", b.fwrel);
		assertEquals("1.2", boards[0].fwrel);
		assertEquals("Temp", b.getHVParameters()[0].getName());
		HVChannel ch = b.getChannel(5);
		assertEquals(5, ch.getNumber());
		assertSame(b, ch.getBoard());
		assertEquals(10, ch.getNumberOfParameters());
		assertEquals("Name", ch.getHVParameter(9).getName());
		assertNull(ch.getHVParameter("Temp"));
		assertEquals(HVParameter.RDONLY, ch.getHVParameter("VMon").getMode());
	}

	/**
	 * A board object from an earlier getBoards call keeps working. Its write of 12.5, raw 125, is
	 * seen through a fresh lookup of the same slot.
	 */
	@Test
	public void earlierBoardsStayUsable() throws HVException {
		HVBoard[] boards = sys.getBoards();
		boards[1].getChannel(3).getHVParameter("V0Set").setValue(12.5f);
		assertEquals(125, sys.getBoard(2).getChannel(3).getHVParameter("V0Set").getIntegerValue());
		assertEquals(125, boards[1].getChannel(3).getHVParameter("V0Set").getIntegerValue());
		assertEquals("Off", boards[0].getChannel(0).getHVParameter("Pw").getTextValue());
	}

	/**
	 * At 1000 V, VMon reads raw 10000 and the crate derives 100 uA, below the default I0Set of 200
	 * uA, so the channel stays on. Asking an on/off parameter for a float is refused.
	 */
	@Test
	public void readValues() throws HVException {
		HVChannel ch = channel(0, 1);
		ch.getHVParameter("V0Set").setValue(1000.0f);
		ch.getHVParameter("Pw").setValue(1);
		assertEquals(10000, ch.getHVParameter("VMon").getIntegerValue());
		assertEquals(100.0f, ch.getHVParameter("IMon").getFloatValue(), 0.001f);
		assertEquals("100.00 uA", ch.getHVParameter("IMon").getTextValue());
		assertEquals("1000.0 V", ch.getHVParameter("VMon").getTextValue());
		assertEquals("On", ch.getHVParameter("Pw").getTextValue());
		assertEquals("         ", ch.getHVParameter("Status").getTextValue());
		assertEquals("32 °C", ch.getBoard().getHVParameter("Temp").getTextValue());
		assertRefused(null, () -> ch.getHVParameter("Pw").getFloatValue());
		ch.getHVParameter("Pw").setValue(0);
		assertEquals("Off", ch.getHVParameter("Pw").getTextValue());
	}

	/**
	 * 12.36 V is stored as raw 124 after rounding. I0Set is unsigned, so -1.255 is stored as 126.
	 * The three refused writes cover a read-only channel value, the status and the board's Temp,
	 * and VMon still reads 0.
	 */
	@Test
	public void setValues() throws HVException {
		HVChannel ch = channel(2, 0);
		ch.getHVParameter("V0Set").setValue(12.36f);
		assertEquals(124, crate.channelValue(2, 0, "V0Set"));
		ch.getHVParameter("I0Set").setValue(-1.255f);
		assertEquals(126, crate.channelValue(2, 0, "I0Set"));
		ch.getHVParameter("RUp").setValue(500);
		assertEquals(500.0f, ch.getHVParameter("RUp").getFloatValue(), 0.0f);
		assertRefused(null, () -> ch.getHVParameter("VMon").setValue(5.0f));
		assertRefused(null, () -> ch.getHVParameter("Status").setValue(1));
		assertRefused(null, () -> ch.getBoard().getHVParameter("Temp").setValue(1));
		assertEquals(0, crate.channelValue(2, 0, "VMon"));
	}

	/**
	 * setName and the Name parameter's setTextValue write the same name, and an empty name is kept
	 * as empty.
	 */
	@Test
	public void channelNames() throws HVException {
		HVChannel ch = channel(2, 3);
		assertEquals("CH3", ch.getName());
		ch.setName("Detector");
		assertEquals("Detector", crate.channelName(2, 3));
		assertEquals("Detector", ch.getHVParameter("Name").getTextValue());
		ch.getHVParameter("Name").setTextValue("Front");
		assertEquals("Front", ch.getName());
		ch.setName("");
		assertEquals("", ch.getName());
	}

	/**
	 * setChParams writes one value to the listed channels 1, 2 and 4 only, so channel 3 keeps 0.
	 * Names come back in list order with an empty one in place, and Temp, a board parameter, is
	 * refused as a channel parameter.
	 */
	@Test
	public void oneParameterOverSeveralChannels() throws HVException {
		HVBoard b = sys.getBoard(2);
		short[] chs = {1, 2, 4};
		b.setChParams(chs, "V0Set", 250.5f);
		assertArrayEquals(new String[] {"2505", "2505", "2505"}, b.getChParams(chs, "V0Set"));
		assertEquals(0, crate.channelValue(2, 3, "V0Set"));
		b.getChannel(2).setName("");
		assertArrayEquals(new String[] {"CH1", "", "CH4"}, b.getChParams(chs, "Name"));
		assertRefused(null, () -> b.getChParams(chs, "Temp"));
	}

	/**
	 * The session list holds only this test's connection, in the form
	 * user:Admin:TCP/IP:time:address with the address last.
	 */
	@Test
	public void identityAndReadings() throws HVException {
		sys.setSystemName("Lab-Crate");
		assertEquals("Lab-Crate", sys.getSystemName());
		assertEquals("1.04.00", sys.getFwRelease());
		String[] sessions = sys.getSessions();
		assertEquals(1, sessions.length);
		assertTrue(sessions[0], sessions[0].matches("admin:Admin:TCP/IP:[^:]+:127\\.0\\.0\\.1"));
		assertEquals(3, sys.getCPULoad().split(":").length);
		assertEquals(4, sys.getMemoryStatus().split(":").length);
		assertEquals("5.02:12.01:-12.03:3.31:48.10:24.00", sys.getPowerVoltage());
		assertEquals("2:1:A4533:A4532:0", sys.getHVPVSM());
		assertEquals(100, sys.getClockFrequency());
		assertEquals(0, sys.getCmdQueueStatus());
		assertEquals(5, sys.getFrontPanIn());
		assertEquals(3, sys.getFrontPanOut());
		assertEquals(1, sys.getResetFlags());
	}

	/**
	 * Speed 2 gives 4000 rpm on the four fitted HV fans and -1 for the two missing ones, and speed
	 * 0 gives 2000. Configuration writes touch only masked bits. Mask 0x0f with 0x05 gives 0x05,
	 * then mask 0x01 with 0 clears bit 0, leaving 0x04. Mask 0x30 with 0x7f keeps only 0x30.
	 */
	@Test
	public void crateSettings() throws HVException {
		sys.setHVFanSpeed((short) 2);
		assertEquals(2, sys.getHVFanSpeed());
		assertEquals("[4000, 4000, 4000, 4000, -1, -1]", Arrays.toString(sys.getHVFanStat()));
		sys.setHVFanSpeed((short) 0);
		assertEquals(2000, sys.getHVFanStat()[0]);
		assertEquals("[2500, 2500, 2500]", Arrays.toString(sys.getPwFanStat()));
		sys.setGENSignalConf((byte) 0x0f, (byte) 0x05);
		sys.setGENSignalConf((byte) 0x01, (byte) 0x00);
		assertEquals(0x04, sys.getGENSignalConf());
		sys.setResetFlagsConf((byte) 0x30, (byte) 0x7f);
		assertEquals(0x30, sys.getResetFlagsConf());
		sys.setHVClockMaster(true);
		assertEquals(1, sys.getHVClockConfiguration());
		sys.setHVClockMaster(false);
		assertEquals(0, sys.getHVClockConfiguration());
	}

	/**
	 * Kill switches off every channel. A 3000 V setting then trips channel 2, which reports
	 * I-Tripped and reads Off. ClearAlarm brings its raw status back to 0.
	 */
	@Test
	public void killAndClearAlarm() throws HVException {
		HVBoard board = sys.getBoard(0);
		HVChannel a = board.getChannel(2), b = board.getChannel(3);
		a.getHVParameter("Pw").setValue(1);
		b.getHVParameter("Pw").setValue(1);
		sys.Kill();
		assertEquals(0, a.getHVParameter("Pw").getIntegerValue());
		assertEquals(0, b.getHVParameter("Pw").getIntegerValue());
		a.getHVParameter("V0Set").setValue(3000.0f);
		a.getHVParameter("Pw").setValue(1);
		assertEquals("I-Tripped", a.getHVParameter("Status").getTextValue());
		assertEquals("Off", a.getHVParameter("Pw").getTextValue());
		sys.ClearAlarm();
		assertEquals(0, a.getHVParameter("Status").getIntegerValue());
	}

	/**
	 * isLiveInsertion turns true after a board change and false again once getBoards has been
	 * called. With both boards out, getBoards gives null. The finally block replugs both slots
	 * even if an assertion fails.
	 */
	@Test
	public void liveInsertion() throws HVException {
		assertFalse(sys.isLiveInsertion());
		crate.unplug(2);
		try {
			assertTrue(sys.isLiveInsertion());
			assertEquals(1, sys.getBoards().length);
			assertFalse(sys.isLiveInsertion());
			crate.unplug(0);
			assertNull(sys.getBoards());
		} finally {
			crate.plug(0);
			crate.plug(2);
		}
		assertTrue(sys.isLiveInsertion());
		assertEquals(2, sys.getBoards().length);
		assertFalse(sys.isLiveInsertion());
	}
}
