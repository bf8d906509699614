/*
 * Wraps a unit code and maps it to its printed symbol; codes outside the listed constants print as
 * an empty string, like NONE. HVParameter.FormatValue compares the code with AMPERE and VOLT
 * before adding a metric prefix.
 */
package it.caen.hv;

public final class HVUnitsOfMeasurement {
	public static final int NONE		= 0x00;
	public static final int AMPERE		= 0x01;
	public static final int VOLT		= 0x02;
	public static final int WATT		= 0x03;
	public static final int CELSIUS		= 0x04;
	public static final int HERTZ		= 0x05;
	public static final int BAR			= 0x06;
	public static final int VPS			= 0x07;	
	public static final int SECONDS		= 0x08;
	
	private int lValue = 0;	
	
	public HVUnitsOfMeasurement(int UnitsOfMeasurement ) {
		lValue = UnitsOfMeasurement;
	}
	
	public int getValue() {
		return lValue;
	}
	
	public String getString() {
		switch (lValue) {
			case NONE: return "";
			case AMPERE: return "A";
			case VOLT:	return "V";
			case WATT:	return "W";
			case CELSIUS: return "°C";
			case HERTZ: return "Hz";
			case BAR: return "Bar";
			case VPS: return "V/s";
			case SECONDS: return "s"; 
		}
		return "";
	}
	
	
}
