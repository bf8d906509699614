/*
 * Models one board in a slot of an SY4527 system, keeping its channels and board-level parameters
 * in fixed arrays. setNumberOfChannels and setNumberOfItems must run first to allocate those
 * arrays, and addChannel and addItem then fill them. Per-channel parameter reads and writes go to
 * the system tagged with this board's slot.
 */
package it.caen.hv;

public class HVBoard {
	private int lNumberOfChannels = 0;
	private short lSlot = 0;
	private int lNumberOfItems = 0;
	/**
	 * Next free position for addItem, reset to zero whenever setNumberOfItems reallocates; adding
	 * more items than that count throws ArrayIndexOutOfBoundsException.
	 */
	private int lAdditemIndex = 0;
	private HVParameter[] lItems;
	private HVChannel[] lChannels;
	private SY4527 system;
	
	
	public String model = "";
	public String description = "";
	public short sernum =0;
	public String fwrel = "";
	
	protected String[] getChParams(short[] channels, String name) throws HVException{
		return system.getChannelsParams(lSlot, channels, name);
	}
	
	/**
	 * The float is encoded with the named parameter of the first listed channel, so channels must
	 * be non-empty and that channel's format applies to every channel in the call.
	 */
	protected void setChParams(short[] channels, String name, float floatValue) throws HVException{
		int value = lChannels[channels[0]].getHVParameter(name).getIntegerFormat(floatValue);
		system.setChannelsParams(lSlot, channels, name, value);
	}
	
	
	protected class _HVItem {
		public String Name;
		public int Type;
		public int Mode;
		public int Sign;
		public int Min;
		public int Max;
		public int Res;
		public int Dec;
		public HVUnitsOfMeasurement UM = new HVUnitsOfMeasurement(HVUnitsOfMeasurement.NONE);
		public int Exp;
		public int Thr;
		public String On;
		public String Off;
		public boolean isValid;
		
		public _HVItem(String lName) {
			Name = lName;
		}
	}
	
	protected void addDetails(SY4527._HVBoard b) {
		this.model = b.model;
		this.description = b.description;
		this.sernum = b.sernum;
		this.fwrel = b.fwrel;
	}

	protected HVBoard(SY4527 mainsystem, short Slot) {
		system = mainsystem;
		lSlot = Slot;
	}
	
	protected void setNumberOfChannels(int value) {
		lNumberOfChannels = value;
		lChannels = new HVChannel[lNumberOfChannels];
	}
	
	protected void setNumberOfItems(int value) {
		lNumberOfItems = value;
		lItems = new HVParameter[lNumberOfItems];
		lAdditemIndex = 0;
	}
	
	protected HVChannel addChannel(short index, short numberofItems) {
		lChannels[index] = new HVChannel(system, this, index, numberofItems);
		return lChannels[index];
	}	
	
	public HVChannel[] getChannels() {
		return lChannels;
	}

	public HVChannel getChannel(int index) {
		return lChannels[index];
	}
	
	protected void addItem(SY4527._HVItem item) {
		lItems[lAdditemIndex] = new HVParameter(system, this, item);
		lAdditemIndex++;
	}

	public int getNumberOfChannels() {
		return lNumberOfChannels;
	}
	
	public int getNumberOfParameters() {
		return lNumberOfItems;
	}
	
	public short getSlot() {
		return lSlot;
	}
	
	/**
	 * Linear, case-sensitive search returning the first match or null; every slot must already be
	 * filled by addItem, and an invalid item met before the match makes getName throw.
	 */
	public HVParameter getHVParameter(String Name) throws HVException {
		int i = 0;
		while (i < lItems.length) {
			if (lItems[i].getName().equals(Name)) {
				break;
			}
			i++;
		}
		if (i == lItems.length){
			return null;
		}
		return lItems[i];
	}
		
	public HVParameter[] getHVParameters() throws HVException {
		return lItems;
	}
}
