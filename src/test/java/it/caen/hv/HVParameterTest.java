/*
 * Builds HVParameter objects straight from a hand-filled SY4527._HVItem, with no crate connection
 * and a null board. It checks how raw integer text becomes display text, how floats become raw
 * integers, and what messages HVException gives. Every case goes through item; volts fixes the
 * type to numeric, the unit to volt and the exponent to 0.
 */
package it.caen.hv;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules that values rest on: scaling, rounding, unit prefixes, status decoding, error messages.
 */
public class HVParameterTest {

	private final SY4527 sys = new SY4527();

	/**
	 * _HVItem is an inner class of SY4527, hence sys.new. Mode is read-write and the On and Off
	 * labels are filled in, so every type can be formatted.
	 */
	private HVParameter item(int type, int sign, int dec, int res, int unit, int exp) {
		SY4527._HVItem it = sys.new _HVItem("X");
		it.Type = type;
		it.Mode = HVParameter.RDWR;
		it.Sign = sign;
		it.Dec = dec;
		it.Res = res;
		it.UM = new HVUnitsOfMeasurement(unit);
		it.Exp = exp;
		it.On = "On";
		it.Off = "Off";
		return new HVParameter(sys, (HVBoard) null, it);
	}

	private HVParameter volts(int sign, int dec, int res) {
		return item(HVParameter.NUMERIC, sign, dec, res, HVUnitsOfMeasurement.VOLT, 0);
	}

	/**
	 * Unsigned items drop the minus sign, so "-250" shows as "25.0 V". The result depends on res
	 * as well as dec: with 0 decimals and res 10, raw 250 shows as "2500 V".
	 */
	@Test
	public void scalingBySignAndDecimals() throws HVException {
		assertEquals("-25.0 V", volts(SY4527.SIGNED, 1, 10).FormatValue("-250"));
		assertEquals("25.0 V", volts(SY4527.UNSIGNED, 1, 10).FormatValue("-250"));
		assertEquals("2500 V", volts(SY4527.UNSIGNED, 0, 10).FormatValue("250"));
		assertEquals("-1.2346 V", volts(SY4527.SIGNED, 4, 10000).FormatValue("-12346"));
	}

	/**
	 * The inverse of the scaling. 1.256 with 2 decimals and res 100 gives 126 and -126, so halves
	 * round away from zero on both sides, and unsigned items drop the sign (-5.0 gives 500). An
	 * on/off value of 1.9 gives 1, cut rather than rounded.
	 */
	@Test
	public void roundingToRawValues() throws HVException {
		assertEquals(-126, volts(SY4527.SIGNED, 2, 100).getIntegerFormat(-1.256f));
		assertEquals(126, volts(SY4527.SIGNED, 2, 100).getIntegerFormat(1.256f));
		assertEquals(500, volts(SY4527.UNSIGNED, 2, 100).getIntegerFormat(-5.0f));
		assertEquals(3, volts(SY4527.UNSIGNED, 0, 10).getIntegerFormat(26f));
		assertEquals(-3, volts(SY4527.SIGNED, 0, 10).getIntegerFormat(-26f));
		assertEquals(1, item(HVParameter.ONOFF, 0, 0, 1, 0, 0).getIntegerFormat(1.9f));
	}

	/**
	 * Exponents 3, 6, -3 and -6 add k, M, m and u to volts and amperes. Watts with exponent 3 get
	 * no prefix. An unknown unit code such as 99 leaves an empty unit after the space.
	 */
	@Test
	public void prefixesOnlyForAmpereAndVolt() throws HVException {
		assertEquals("1.5 kV", item(HVParameter.NUMERIC, 0, 1, 10, HVUnitsOfMeasurement.VOLT, 3).FormatValue("15"));
		assertEquals("1.5 MA", item(HVParameter.NUMERIC, 0, 1, 10, HVUnitsOfMeasurement.AMPERE, 6).FormatValue("15"));
		assertEquals("1.5 mA", item(HVParameter.NUMERIC, 0, 1, 10, HVUnitsOfMeasurement.AMPERE, -3).FormatValue("15"));
		assertEquals("1.5 uV", item(HVParameter.NUMERIC, 0, 1, 10, HVUnitsOfMeasurement.VOLT, -6).FormatValue("15"));
		assertEquals("1.5 W", item(HVParameter.NUMERIC, 0, 1, 10, HVUnitsOfMeasurement.WATT, 3).FormatValue("15"));
		assertEquals("15 ", item(HVParameter.NUMERIC, 0, 0, 1, 99, 0).FormatValue("15"));
	}

	/**
	 * Text that is not a number passes through unchanged, and null gives an empty string. An
	 * on/off value of 2 still shows the On label.
	 */
	@Test
	public void formatNonNumericTextAndLabels() throws HVException {
		assertEquals("abc", volts(0, 1, 10).FormatValue("abc"));
		assertEquals("", volts(0, 1, 10).FormatValue(null));
		HVParameter pw = item(HVParameter.ONOFF, 0, 0, 1, 0, 0);
		assertEquals("On", pw.FormatValue("2"));
		assertEquals("Off", pw.FormatValue("0"));
		assertEquals("x", pw.FormatValue("x"));
		assertEquals("12", item(HVParameter.STRING, 0, 0, 1, 0, 0).FormatValue("12"));
		assertEquals("-", item(HVParameter.STATUS, 0, 0, 1, 0, 0).FormatValue("-"));
	}

	/**
	 * Each value combines several bits with the text expected to win, which fixes the decoding
	 * priority: 0x800 beats 0x400, which beats 0x2, and 0x2 beats 0x4. Every result is nine
	 * characters wide, and bit 0x1 alone gives nine blanks.
	 */
	@Test
	public void statusDecodingOrder() throws HVException {
		HVParameter st = item(HVParameter.STATUS, 0, 0, 1, 0, 0);
		assertEquals(" Unplugg ", st.FormatValue(String.valueOf(0x800 | 0x400 | 0x200)));
		assertEquals(" Cal-Err ", st.FormatValue(String.valueOf(0x400 | 0x2)));
		assertEquals("   Up    ", st.FormatValue(String.valueOf(0x2 | 0x4 | 0x200)));
		assertEquals("E-Trp-Dwn", st.FormatValue(String.valueOf(0x4 | 0x40 | 0x200)));
		assertEquals("I-Trp-Dwn", st.FormatValue(String.valueOf(0x4 | 0x200 | 0x8)));
		assertEquals("  Down   ", st.FormatValue(String.valueOf(0x4 | 0x1)));
		assertEquals("E-Tripped", st.FormatValue(String.valueOf(0x40 | 0x200)));
		assertEquals("I-Tripped", st.FormatValue(String.valueOf(0x200 | 0x100 | 0x1)));
		assertEquals("   Ovc   ", st.FormatValue(String.valueOf(0x8 | 0x10)));
		assertEquals("Temp Err.", st.FormatValue(String.valueOf(0x8000 | 0x1)));
		assertEquals("         ", st.FormatValue("1"));
	}

	/**
	 * Codes without a message of their own, such as CAENHV_READONLYPARAM, and the no-argument
	 * constructor give the generic text.
	 */
	@Test
	public void exceptionMessages() {
		assertEquals("System error", new HVException(HVException.CAENHV_SYSERR).getMessage());
		assertEquals("Command not allowed", new HVException(HVException.CAENHV_NOTALLOWED).getMessage());
		assertEquals("Wrong Format", new HVException(HVException.CAENHV_WRONGFORMAT).getMessage());
		assertEquals("Communication Timeout", new HVException(HVException.CAENHV_COMMTIMEOUT).getMessage());
		assertEquals("Unknow Error", new HVException(HVException.CAENHV_READONLYPARAM).getMessage());
		assertEquals("Unknow Error", new HVException().getMessage());
	}
}
