/*
 * Wraps one parameter description, belonging to a channel or to a whole board, and turns raw
 * integers read and written through the system into scaled floats, integers or display text.
 * Scaling uses the description's Sign, Dec and Res: with Dec above zero the raw value is divided
 * by Res, otherwise multiplied, and unsigned parameters use the absolute value. Many accessors
 * first check isValid and throw the item-invalid code, writers also reject a read-only Mode, and a
 * bare HVException marks an operation the parameter's Type does not support.
 */
package it.caen.hv;

public class HVParameter {
	protected SY4527._HVItem pHVItem;
	private HVChannel lChannel;
	private HVBoard lBoard;
	/**
	 * Values of the description's Type field, which select the conversion and formatting paths
	 * below.
	 */
	public static final int NUMERIC	= 0;
	public static final int ONOFF	= 1;
	public static final int STATUS	= 2;
	public static final int BINARY	= 3;
	public static final int STRING	= 4;
	private SY4527 system;
	/**
	 * Values of Mode; writers refuse RDONLY with the read-only code.
	 */
	public static final int RDONLY	= 0;
	public static final int RDWR	= 1;

	/**
	 * Turns a status bitmask into a nine-character label, the first matching bit in the order
	 * below winning. Unplugged and calibration errors come first, ramping up beats ramping down,
	 * and cause bits read differently while ramping down: 0x204 has ramp-down and internal-trip
	 * bits and yields "I-Trp-Dwn", while 0x200 alone yields "I-Tripped".
	 */
	private String DecodeChSts(int status) {
		if ((status & 0x800)  != 0) return " Unplugg ";  // Unplugged
		if ((status & 0x400)  != 0) return " Cal-Err ";  // Calibration Error
		if ((status & 2)      != 0) return "   Up    ";  // Ramping Up
		if ((status & 4)      != 0) {                    // Ramping Dn
			if ((status & 0x40)   != 0) return "E-Trp-Dwn";  // Emergency (Ramping Dw)
			if ((status & 0x200)  != 0) return "I-Trp-Dwn";  // Int. Trip (Ramping Dw)
			if ((status & 8)      != 0) return " Ovc-Dwn ";  // Ovc (Ramping Dw)
			if ((status & 0x100)  != 0) return "E-Dis-Dwn";  // Ext Disable (Ramping Dw)
			return "  Down   ";				   // OFF Ramping Down
		} else {
			if ((status & 0x40)   != 0) return "E-Tripped";  // OFF in Emergency
			if ((status & 0x200)  != 0) return "I-Tripped";  // OFF in Int trip
			if ((status & 0x100)  != 0) return " Ext-Dis ";  // OFF in Ext Disable
			if ((status & 8)      != 0) return "   Ovc   ";  // OFF in Over Current
			if ((status & 0x10)   != 0) return "   Ovv   ";  // OFF in Over Voltage
			if ((status & 0x80)   != 0) return "  HVMax  ";  // OFF in Max Voltage
			if ((status & 0x20)   != 0) return "   Unv   ";  // OFF in Under Voltage
			if ((status & 0x1000) != 0) return "   Unc   ";  // Under Current
			if ((status & 0x2000) != 0) return "Ovv Prot.";  // Over Voltage Protection
			if ((status & 0x4000) != 0) return "Pwr  Fail";  // Power Fail
			if ((status & 0x8000) != 0) return "Temp Err.";  // Temperature Error
			return "         ";                               // Nominal
		}
	}
	
	protected HVParameter(SY4527 mainsystem, HVChannel channel, SY4527._HVItem lHVItem) {
		system = mainsystem;
		pHVItem = lHVItem;
		lChannel = channel;
		lBoard = channel.getBoard();
	}
	
	/**
	 * Board-level parameter, so getChannel returns null for it.
	 */
	protected HVParameter(SY4527 mainsystem, HVBoard b, SY4527._HVItem lHVItem) {
		system = mainsystem;
		pHVItem = lHVItem;
		lChannel = null;
		lBoard = b;
	}

	public String getName() throws HVException {
		if (pHVItem.isValid == false){
			throw new HVException(HVException.CAENHV_ITEMINVALID);
		}
		return pHVItem.Name;
	}
	
	public int getType() throws HVException {
		if (pHVItem.isValid == false){
			throw new HVException(HVException.CAENHV_ITEMINVALID);
		}
		return pHVItem.Type;
	}
	
	public HVChannel getChannel() throws HVException {
		if (pHVItem.isValid == false){
			throw new HVException(HVException.CAENHV_ITEMINVALID);
		}
		return lChannel;
	}

	public HVBoard getBoard() throws HVException {
		if (pHVItem.isValid == false){
			throw new HVException(HVException.CAENHV_ITEMINVALID);
		}
		return lBoard;
	}
	
	/**
	 * Reads the raw value and scales it: with Res 10 and Dec 1 a raw 1234 becomes 123.4, with Res
	 * 10 and Dec 0 a raw 5 becomes 50. Only NUMERIC types are accepted.
	 */
	public float getFloatValue() throws HVException {
		if (pHVItem.isValid == false) {
			throw new HVException(HVException.CAENHV_ITEMINVALID);
		}
		
		float rvalue;
	
		if (pHVItem.Type != NUMERIC){
			throw new HVException();
		}	
		int value = system.getParam(this);
	
		if (pHVItem.Sign == 1) {
			if (pHVItem.Dec >0){
				rvalue = value / (float)pHVItem.Res;
			}
			else {
				rvalue = value * pHVItem.Res;
			}
		}
		else {
			int uvalue = Math.abs(value);
			if (pHVItem.Dec >0){
				rvalue = uvalue / (float)pHVItem.Res;
			}
			else {
				rvalue = uvalue * (float)pHVItem.Res;
			}
		}
		return rvalue;
	}	

	/**
	 * Numeric, on/off and status values go through FormatValue, binary values come back as plain
	 * decimal, and among string types only the one named "Name" yields anything, the channel name.
	 */
	public String getTextValue() throws HVException {
		if ( (pHVItem.Type == NUMERIC) || (pHVItem.Type == ONOFF ) || (pHVItem.Type == STATUS ) ) {
			int v = getIntegerValue();
			return FormatValue(String.valueOf(v));
		}
		else 
		if (pHVItem.Type == BINARY) {
			int v = getIntegerValue();
			return String.valueOf(v);
		}
		else
		if ((pHVItem.Type == STRING) && (pHVItem.Name.equals("Name"))) {
			return getChannel().getName();
		}
		else
		{
			return "";
		}
	}

	
	/**
	 * Formats a raw value given as decimal text according to Type; null gives an empty string and
	 * text that does not parse as an int comes back unchanged.
	 */
	public String FormatValue(String s) throws HVException{
		int value;
		float rvalue;
		float uvalue;
		String um = pHVItem.UM.getString();
		
	
		if (s == null) return "";
		if (pHVItem.Type == STRING) return s;
		if (pHVItem.Type == NUMERIC) {
			try {
				value = Integer.parseInt(s);			
				if (pHVItem.Sign == 1) {
					if (pHVItem.Dec >0){
						rvalue = value / (float)pHVItem.Res;
					}
					else {
						rvalue = value * (float)pHVItem.Res;
					}
				}
				else {
					uvalue = Math.abs(value);
					if (pHVItem.Dec >0){
						rvalue = uvalue / (float)pHVItem.Res;
					}
					else {
						rvalue = uvalue * (float)pHVItem.Res;
					}
				}
				// A metric prefix goes before the unit only for ampere or volt and only when Exp
				// is 6, 3, -3 or -6.
				if (pHVItem.Exp==6) {
					if ((pHVItem.UM.getValue() == HVUnitsOfMeasurement.AMPERE) || (pHVItem.UM.getValue() == HVUnitsOfMeasurement.VOLT)) {
						um=String.format("M%s", pHVItem.UM.getString()); 
					}
				}
				if (pHVItem.Exp==3) {
					if ((pHVItem.UM.getValue() == HVUnitsOfMeasurement.AMPERE) || (pHVItem.UM.getValue() == HVUnitsOfMeasurement.VOLT)) {
						um=String.format("k%s", pHVItem.UM.getString()); 
					}
				}
				if (pHVItem.Exp==-3) {
					if ((pHVItem.UM.getValue() == HVUnitsOfMeasurement.AMPERE) || (pHVItem.UM.getValue() == HVUnitsOfMeasurement.VOLT)) {
						um=String.format("m%s", pHVItem.UM.getString()); 
					}
				}
				if (pHVItem.Exp==-6) {
					if ((pHVItem.UM.getValue() == HVUnitsOfMeasurement.AMPERE) || (pHVItem.UM.getValue() == HVUnitsOfMeasurement.VOLT)) {
						um=String.format("u%s", pHVItem.UM.getString()); 
					}
				}
				
				// Dec picks 0 to 3 decimals and anything else gives 4; String.format uses the
				// default locale, so the decimal separator can vary. Raw "1500" with Res 1000, Dec
				// 3, Exp -6 and unit AMPERE gives "1.500 uA".
				if (pHVItem.Dec == 0) { 
					return String.format("%.0f %s",rvalue, um); 
				} else if (pHVItem.Dec == 1) { 
					return String.format("%.01f %s",rvalue, um); 
				} else if (pHVItem.Dec == 2) { 
					return String.format("%.02f %s",rvalue, um); 
				} else if (pHVItem.Dec == 3) { 
					return String.format("%.03f %s",rvalue, um); 
				} else return String.format("%.04f %s",rvalue, um); 
			} catch (NumberFormatException _e) {
				return s;
			}
		}
		// Zero shows the Off label and any other number the On label.
		if (pHVItem.Type == ONOFF) {
			try {
				value = Integer.parseInt(s);
				if (value == 0) {
					return pHVItem.Off;
			} else {
					return pHVItem.On; 
				}
			}
			catch (NumberFormatException _e) {
				return s;
			}
		}
		if (pHVItem.Type == STATUS) {
			try {
				value = Integer.parseInt(s);
				return DecodeChSts(value);
			}
			catch (NumberFormatException _e) {
				return s;
			}
		}
		
		return s;
	}

	public int getIntegerValue() throws HVException {
		int value;
		if (pHVItem.isValid == false){
			throw new HVException(HVException.CAENHV_ITEMINVALID);
		}
		if (pHVItem.Type == STRING){
			throw new HVException();
		}
		value = system.getParam(this);
		return value;
	}
		
	/**
	 * Inverse of getFloatValue, rounding to nearest before the int cast truncates toward zero:
	 * 123.4 with Res 10 and Dec 1 gives 1234.0 + 0.5, stored as 1234. Signed negatives add -0.5,
	 * so -1.26 becomes -13; unsigned parameters store the absolute value.
	 */
	public void setValue(float value) throws HVException {
		if (pHVItem.isValid == false){
			throw new HVException(HVException.CAENHV_ITEMINVALID);
		}
		if (pHVItem.Mode== HVParameter.RDONLY){
			throw new HVException(HVException.CAENHV_READONLYPARAM);
		}	
		if (pHVItem.Type != NUMERIC){
			throw new HVException();
		}	
		int rvalue;
		if (pHVItem.Sign == 1){
			float rounding = (value < 0) ? -0.5F : 0.5F;
			if (pHVItem.Dec >0){
				rvalue = (int)((value * pHVItem.Res) + rounding);
			}
			else {
				rvalue = (int)((value / pHVItem.Res) + rounding);
			}
		}
		else {
			float uvalue = Math.abs(value);
			if (pHVItem.Dec >0){
				rvalue = (int)((uvalue * pHVItem.Res) + 0.5);
			}
			else {
				rvalue = (int)((uvalue / pHVItem.Res) + 0.5);
			}
		}
		system.setParam(this, rvalue);
	}
	
	/**
	 * Same conversion as setValue(float) but returns the raw integer instead of writing it, and
	 * on/off values are only truncated; HVBoard.setChParams uses it to encode values for several
	 * channels at once.
	 */
	protected int getIntegerFormat(float value) throws HVException {
		if (pHVItem.isValid == false){
			throw new HVException(HVException.CAENHV_ITEMINVALID);
		}
		if (pHVItem.Mode== HVParameter.RDONLY){
			throw new HVException(HVException.CAENHV_READONLYPARAM);
		}	
		if (pHVItem.Type== HVParameter.ONOFF){
			return (int)value;
		}	
		if (pHVItem.Type != NUMERIC){
			throw new HVException();
		}	
		int rvalue;
		if (pHVItem.Sign == 1){
			float rounding = (value < 0) ? -0.5F : 0.5F;
			if (pHVItem.Dec >0){
				rvalue = (int)((value * pHVItem.Res) + rounding);
			}
			else {
				rvalue = (int)((value / pHVItem.Res) + rounding);
			}
		}
		else {
			float uvalue = Math.abs(value);
			if (pHVItem.Dec >0){
				rvalue = (int)((uvalue * pHVItem.Res) + 0.5);
			}
			else {
				rvalue = (int)((uvalue / pHVItem.Res) + 0.5);
			}
		}
		return rvalue;
	}

	/**
	 * Writes the raw integer unscaled, for any type except STRING.
	 */
	public void setValue(int value) throws HVException {
		if (pHVItem.isValid == false){
			throw new HVException(HVException.CAENHV_ITEMINVALID);
		}
		if (pHVItem.Mode== HVParameter.RDONLY){
			throw new HVException(HVException.CAENHV_READONLYPARAM);
		}	
		if (pHVItem.Type == STRING){
			throw new HVException();
		}
		system.setParam(this, value);
	}
	
	/**
	 * Only the string parameter named "Name" is written, as the channel name; other string
	 * parameters pass the checks and are ignored.
	 */
	public void setTextValue(String value) throws HVException {
		if (pHVItem.isValid == false){
			throw new HVException(HVException.CAENHV_ITEMINVALID);
		}
		if (pHVItem.Mode== HVParameter.RDONLY){
			throw new HVException(HVException.CAENHV_READONLYPARAM);
		}	
		if (pHVItem.Type != STRING){
			throw new HVException();
		}	
		if (pHVItem.Name.equals("Name")) {
			getChannel().setName(value);
		}
	}
		

	/**
	 * Applies the getFloatValue scaling to the stored Min; it does not check isValid and rejects
	 * only string and on/off types.
	 */
	public float getMinimumValue() throws HVException {
		float rvalue;
	
		if (pHVItem.Type == STRING){
			throw new HVException();
		}	
		if (pHVItem.Type == ONOFF){
			throw new HVException();
		}	
		if (pHVItem.Sign == 1) {
			if (pHVItem.Dec >0){
				rvalue = pHVItem.Min / (float)pHVItem.Res;
			}
			else {
				rvalue = pHVItem.Min * pHVItem.Res;
			}
		}
		else {
			int uvalue = Math.abs(pHVItem.Min);
			if (pHVItem.Dec >0){
				rvalue = uvalue / (float)pHVItem.Res;
			}
			else {
				rvalue = uvalue * (float)pHVItem.Res;
			}
		}
		return rvalue;
	}
	
	/**
	 * Same as getMinimumValue, applied to Max.
	 */
	public float getMaximumValue() throws HVException {
		float rvalue;
	
		if (pHVItem.Type == STRING){
			throw new HVException();
		}	
		if (pHVItem.Type == ONOFF){
			throw new HVException();
		}	
		if (pHVItem.Sign == 1) {
			if (pHVItem.Dec >0){
				rvalue = pHVItem.Max / (float)pHVItem.Res;
			}
			else {
				rvalue = pHVItem.Max * pHVItem.Res;
			}
		}
		else {
			int uvalue = Math.abs(pHVItem.Max);
			if (pHVItem.Dec >0){
				rvalue = uvalue / (float)pHVItem.Res;
			}
			else {
				rvalue = uvalue * (float)pHVItem.Res;
			}
		}
		return rvalue;
	}
	
	public HVUnitsOfMeasurement getUM() {
		return pHVItem.UM;
	}
		
	/**
	 * Labels exist only for status and on/off types; any other type throws.
	 */
	public String getOnLabel() throws HVException {
		if ((pHVItem.Type == HVParameter.STATUS) || (pHVItem.Type == HVParameter.ONOFF)){
			return pHVItem.On;
		}
		else {
			throw new HVException();
		}
	}

	public String getOffLabel() throws HVException {
		if ((pHVItem.Type == HVParameter.STATUS) || (pHVItem.Type == HVParameter.ONOFF)){
			return pHVItem.Off;
		}
		else {
			throw new HVException();
		}
	}

	public int getMode() {
		return pHVItem.Mode;
	}	
	
	
	
	
		
}
