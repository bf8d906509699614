/*
 * Exception carrying a fixed message chosen from a numeric error code; getMessage returns that
 * text in place of the standard Exception message.
 */
package it.caen.hv;

public class HVException extends Exception {
	private String lError;

	/**
	 * Error codes accepted by the int constructor; only some of them have their own case in the
	 * switch.
	 */
	public static final int CAENHV_SYSERR          =  0;
    public static final int CAENHV_NOTIMPLEMENTED  =  1;
    public static final int CAENHV_NOTALLOWED      =  2;
    public static final int CAENHV_READONLYPARAM	 =  8;
    public static final int CAENHV_WRONGFORMAT	 =  9;
    public static final int CAENHV_COMMTIMEOUT     = 14;
    public static final int CAENHV_COMM            = 15;
    public static final int CAENHV_NOTCONNECTED    = 16;
    public static final int CAENHV_ITEMINVALID     = 17;
    public static final int CAENHV_INVALIDPARAMS   = 18;
	
	protected HVException() {
		lError = "Unknow Error";
	}
	
	protected HVException(int error) {
		switch (error) {
		case CAENHV_SYSERR:
			lError = "System error";
			break;
		case CAENHV_NOTIMPLEMENTED:
			lError = "Command not recognized";
			break;
		case CAENHV_NOTALLOWED:
			lError = "Command not allowed";
			break;
		case CAENHV_WRONGFORMAT:
			lError = "Wrong Format";
			break;
		case CAENHV_COMMTIMEOUT:
			lError = "Communication Timeout";
			break;
		case CAENHV_COMM:
			lError = "Communication Error";
			break;
		case CAENHV_NOTCONNECTED:
			lError = "System not connected";
			break;
		// Any code without its own case gets the same text as the no-argument constructor.
		default:
			lError = "Unknow Error";
		}
	}
	
	public String getMessage() {
		return lError;
	}

}
