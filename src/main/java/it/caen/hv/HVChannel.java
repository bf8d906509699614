/*
 * One channel of a board, whose parameter array is sized at construction and filled in call order
 * by addItem. Its name is read and written through the owning system, which receives the channel
 * itself.
 */
package it.caen.hv;

public class HVChannel {
	private short channelIndex;
	private int lNumberOfItems = 0;
	private HVParameter[] lItems;
	private HVBoard lBoard;
	private int lAdditemIndex = 0;
	private SY4527 system;
		
	protected HVChannel(SY4527 mainsystem, HVBoard board, short index, int nItems) {
		this.channelIndex = index;
		this.system = mainsystem;
		this.lItems = new HVParameter[nItems];
		lAdditemIndex = 0;
		lNumberOfItems = nItems;
		lBoard = board;
	}

	protected void addItem(SY4527._HVItem item) {
		lItems[lAdditemIndex] = new HVParameter(system, this, item);
		lAdditemIndex++;
	}	
	
	public short getNumber() {
		return channelIndex;
	}
		
	public String getName() throws HVException{
		return system.getChannelName(this);
	}
	
	public void setName(String name) throws HVException {
		system.setChannelName(this, name);		
	}	
	
	public HVBoard getBoard() {
		return lBoard;
	}
	
	public int getNumberOfParameters() {
		return lItems.length;
	}
	
	/**
	 * Same linear search as on the board: first exact match, or null when none.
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
	
	/**
	 * Indexes past the end give null, but a negative index throws ArrayIndexOutOfBoundsException.
	 */
	public HVParameter getHVParameter(int idx) throws HVException {
		if(idx >= lItems.length)
			return null;
		return lItems[idx];
	}
		
	public HVParameter[] getHVParameters() throws HVException {
		return lItems;
	}

}
