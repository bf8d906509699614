/*
 * Opens a session with the host, user and password given as the three arguments, prints crate-wide
 * readings, then walks each present board and each of its channels, printing every parameter as
 * text. It ends by writing V0Set of the first listed board's channel 0, reading the value back,
 * and closing the session.
 */
import it.caen.hv.HVBoard;
import it.caen.hv.HVChannel;
import it.caen.hv.HVException;
import it.caen.hv.HVParameter;
import it.caen.hv.SY4527;

import java.util.Arrays;

/**
 * Connects to a crate, prints its identity, readings, boards and channels, sets one channel's
 * V0Set and reads it back, then disconnects.
 * Run: java -cp target/classes example/CrateInfo.java 127.0.0.1 admin admin
 */
public class CrateInfo {

	public static void main(String[] args) throws HVException {
		SY4527 crate = new SY4527();
		crate.Connect(args[0], args[1], args[2]);
		System.out.println("System name:    " + crate.getSystemName());
		System.out.println("Firmware:       " + crate.getFwRelease());
		System.out.println("Sessions:       " + Arrays.toString(crate.getSessions()));
		System.out.println("Fan speed:      " + crate.getHVFanSpeed());
		System.out.println("HV fans:        " + Arrays.toString(crate.getHVFanStat()));
		System.out.println("Power fans:     " + Arrays.toString(crate.getPwFanStat()));
		System.out.println("Power voltages: " + crate.getPowerVoltage());
		System.out.println("CPU load:       " + crate.getCPULoad());
		System.out.println("Memory:         " + crate.getMemoryStatus());
		HVBoard[] boards = crate.getBoards();
		// getBoards yields null when no board is plugged, so the null test here and at the final
		// write skips both the listing and the V0Set write in that case.
		for (int b = 0; boards != null && b < boards.length; b++) {
			HVBoard board = boards[b];
			System.out.println("Slot " + board.getSlot() + ": " + board.model + " (" + board.description
					+ "), serial " + board.sernum + ", firmware " + board.fwrel);
			for (HVChannel ch : board.getChannels()) {
				StringBuilder line = new StringBuilder("  " + ch.getNumber() + " " + ch.getName() + ":");
				for (HVParameter par : ch.getHVParameters()) {
					// trim drops the padding of fixed-width texts, such as the nine-character
					// status strings.
					line.append(" ").append(par.getName()).append("=").append(par.getTextValue().trim());
				}
				System.out.println(line);
			}
		}
		if (boards != null) {
			// boards[0] is the first present board, which need not be slot 0.
			HVParameter v0 = boards[0].getChannel(0).getHVParameter("V0Set");
			v0.setValue(1234.5f);
			// getTextValue asks the crate again, so the printed text shows the value after the
			// library rounded 1234.5 to the parameter's raw resolution.
			System.out.println("V0Set of " + boards[0].getSlot() + ".0 set to 1234.5, reads " + v0.getTextValue());
		}
		crate.Disconnect();
	}
}
