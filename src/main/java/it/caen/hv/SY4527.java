/*
 * Drives a remote system over one TCP connection on a fixed port, using a binary protocol where
 * each packet is a 4-byte big-endian length followed by a command name and ':'-prefixed fields.
 * Connect logs in, keeps the returned session id, reads the slot table and probes every slot;
 * every later call builds a fresh IOBuffer (command, session id, arguments), sends it and reads
 * the reply inside synchronized(_lock). Each reply is then checked for the echoed command, the
 * same session id and a zero ack code before its payload is parsed. getBoards turns the parameter
 * descriptor table and board/channel layout into HVBoard objects, caching descriptors in lHVItems
 * and invalidating them when the table changes. Calls other than Connect require isConnected, and
 * failures surface as HVException codes, with a nonzero ack usually negated.
 */
package it.caen.hv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance owns one socket and one login session. Fields such as lSession, lBoards and
 * lHVItems are shared by every method, and the send/receive pairs are wrapped in
 * synchronized(_lock) so a request and its reply are not interleaved with another thread's
 * exchange.
 */
public class SY4527 {

	/**
	 * Connect always targets this port; only the host address comes from the caller.
	 */
	private static final int SY4527TCPPORT = 2527;
	private static final int PARAM_TYPE_FLAG_SIZE = 4;
	private static final int INT_SIZE = 4;
	/**
	 * Width of each NUL-padded On/Off label inside an ONOF descriptor; FindSize trims the padding.
	 */
	private static final int ONOFF_LABEL_SIZE = 8;
	private static final int SHORT_SIZE = 2;
	private static final int PARAM_TYPE_UN_SIZE = 18;
	private static final int HV_NAME_SIZE = 10;
	/**
	 * Number of raw bytes getHVPVSM reads after the separator: two numeric bytes and three coded
	 * bytes.
	 */
	private static final int HV_PSM_SIZE = 5;
	
	
	/**
	 * Parameter type codes compared with the Type decoded from each descriptor in getBoards: ONOF
	 * selects the two-label layout, any other value the numeric layout, and STRING is given to the
	 * synthetic Name item.
	 */
	private static final int NUMERIC	= 0;
	private static final int ONOF		= 1;
	private static final int STATUS		= 2;
	private static final int BINARY		= 3;
	private static final int STRING		= 4;
		
	/**
	 * Access mode stored in _HVItem.Mode, taken from bit 0x80 of descriptor byte 12: set means
	 * RDWR.
	 */
	public static final int RDONLY		= 0;
	public static final int RDWR		= 1;
	
	/**
	 * Sign flag stored in _HVItem.Sign, taken from bit 0x80 of descriptor byte 13: set means
	 * SIGNED.
	 */
	public static final int UNSIGNED	= 0;
	public static final int SIGNED		= 1;
	
	/**
	 * Channel count per slot, indexed by slot number and refilled from the slot table by Connect
	 * and getNumberOfBoardsPresent; slots whose entry is marked 0xff get 0.
	 */
	private int 	lNumberOfChannelInBoard[];
	/**
	 * Per-slot snapshot of board details from testBoardPresence, null for an empty slot;
	 * isLiveInsertion compares fresh probes against it.
	 */
	private _HVBoard lBoards[];
	/**
	 * Per-slot marker set by getBoards: first 1 for each reported slot, then overwritten with that
	 * board's channel count.
	 */
	private int		 lBoardsPresent[];
	/**
	 * Board count, set by the slot-table readers and overwritten by getBoards with the number of
	 * boards it returns.
	 */
	private int 	lNumberOfBoardsPresent = 0;
	/**
	 * Slot count from the slot table; also the upper bound (exclusive) for slot numbers accepted
	 * in getBoards.
	 */
	private int 	lSlotsNumber = 0;
	private String	lSessions[];
	/**
	 * Session id returned by the login; every request sends it and every reply must echo it.
	 */
	private int		lSession;
	/**
	 * Last reading of six fans, -1 where no value was reported; getHVFanStat overwrites it and
	 * returns this same array.
	 */
	private int[]	lFanStat = {-1,-1,-1,-1,-1,-1};
	/**
	 * Same scheme as lFanStat with three entries, filled by getPwFanStat.
	 */
	private int[]	lPwFanStat = {-1,-1,-1};
	private String	lModelName;
	private String	lGenConf;
	private String	lResetFlagsConf;
	private String	lResetFlags;
	private String	lHVPVSM;
	private String	lFronPanIn;
	private String	lFronPanOut;
	private String	lFwRel;

	/**
	 * Becomes true inside Connect just before the slots are probed and false after a successful
	 * logout; almost every method refuses to run while it is false.
	 */
	private boolean		 isConnected = false;	

	/**
	 * Distinct parameter names from the last getBoards, null until getBoards has completed once.
	 */
	private List<String> paramsNames;

    /**
     * Monitor held around each send/receive pair; the IOBuffer methods are synchronized on their
     * own short-lived instance, so this object is what serializes use of the shared streams.
     */
    private final Object _lock = new Object();

	/**
	 * Descriptor count from the previous getBoards reply; a different count marks every cached
	 * _HVItem invalid.
	 */
	private short oldBoardNumber = 0;
	/**
	 * Cached descriptor table from getBoards; the last entry is always the synthetic Name item,
	 * and boards and channels hold references into it by index.
	 */
	private _HVItem lHVItems[] = null;

	/**
	 * Socket of the channel opened by Connect; NBRead sets its read timeout before every read.
	 */
	private Socket		 TCPSocket;
	private OutputStream TCPOut;
	private InputStream  TCPIn;

	/**
	 * One parameter descriptor as decoded by getBoards; numeric limits and unit are filled only
	 * for non-ONOF types and the labels only for ONOF.
	 */
	protected class _HVItem {
		public String Name;
		public int Type;
		public int Mode;
		public int Sign;
		public int Min;
		public int Max;
		public int Res;
		public int Dec;
		public HVUnitsOfMeasurement UM;
		public int Exp;
		public int Thr;
		public String On;
		public String Off;
		public boolean isValid = true;
		
		/**
		 * UM starts as NONE so items that never get a unit (ONOF, the synthetic Name) still answer
		 * UM.getValue() in equals.
		 */
		public _HVItem(String lName) {
			UM = new HVUnitsOfMeasurement(HVUnitsOfMeasurement.NONE);
			Name = lName;
		}
		
		/**
		 * Field-by-field comparison used by getBoards to decide whether the cached table still
		 * matches the new reply. It overloads rather than overrides Object.equals, so it applies
		 * only where the argument's static type is _HVItem; Name must be non-null on this side,
		 * while On and Off may be null on either side.
		 */
		public boolean equals(_HVItem i) {
			if ((this.Name.equals(i.Name)) &&
				(this.Type == i.Type) && 
				(this.Mode == i.Mode) &&
				(this.Sign == i.Sign) && 
				(this.Min == i.Min) &&
				(this.Max == i.Max) &&
				(this.Res == i.Res) &&
				(this.Dec == i.Dec) &&
				(this.UM.getValue() == i.UM.getValue()) &&
				(this.Exp == i.Exp) &&
				(this.Thr == i.Thr) &&
				(this.On == null ? i.On == null : this.On.equals(i.On)) &&
				(this.Off == null ? i.Off == null : this.Off.equals(i.Off)) &&
				(this.isValid == i.isValid))
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Identity of the board in one slot as reported by the board-presence probe; isLiveInsertion
	 * compares these to detect a board swap.
	 */
	protected class _HVBoard {
		public short slot;
		public String model;
		public String description;
		public short sernum;
		public String fwrel;
		public boolean isValid =true;
		
		public _HVBoard(short s) {
			slot = s;
		}
		
		/**
		 * Overload used by isLiveInsertion; model, description and fwrel must be non-null on this
		 * object, which testBoardPresence always ensures.
		 */
		public boolean equals(_HVBoard b) {
			if ((this.slot == b.slot) &&
				(this.model.equals(b.model)) && 
				(this.description.equals(b.description)) &&
				(this.sernum == b.sernum) &&
				(this.fwrel.equals(b.fwrel)) &&
				(this.isValid == b.isValid))
				return true;
			else
				return false;
		}
	}
	
    /**
     * Builds one outgoing packet in OBuffer and holds one parsed reply in IBuffer. Each add method
     * copies the array into one grown by exactly the field size, so OBuffer's capacity always
     * equals the packet length. Readers consume IBuffer front to back and most re-wrap the
     * remaining bytes so the next field starts at position 0.
     */
    protected class IOBuffer
    {

    	/**
    	 * Size of the big-endian length prefix at the start of every packet in both directions.
    	 */
    	private static final int PACKET_LENGTH	= 4; 
    	private static final int SESSION_SIZE	= 4;
     	private static final int SEPARATOR_SIZE	= 1;
    	/**
    	 * Read timeout in milliseconds applied to every socket read of a reply.
    	 */
    	private static final int TIMEOUT 		= 5000;
    	
     	/**
     	 * Field separator; the readers below compare against its byte value 0x3a.
     	 */
     	private static final String SEPARATOR		= ":";
		private static final int	INT_SIZE		= 4;
		private static final int	SHORT_SIZE		= 2;

    	private ByteBuffer OBuffer;
    	private ByteBuffer IBuffer;

    	public IOBuffer() {
    	
    	}

    	// Reads exactly size bytes into IBuffer: 1 on success, 0 at end of stream, -1 on timeout or error
    	private int NBRead(int size, int TOut) {
    		int	Result = 0;
    		boolean loop = true;
    		int count = 0;
    		
    		try {
    			// Bytes land in IBuffer's backing array starting at its current position, so the
    			// caller must size and position IBuffer before calling.
    			int start = IBuffer.position();
    			byte[] tmp = IBuffer.array();
    			// A read that blocks longer than TOut raises an IOException, which the catch turns
    			// into -1.
    			TCPSocket.setSoTimeout(TOut);
    			int tmp_size = size;
    			while (loop) {
    				// A single read may return fewer bytes than asked, so the loop advances start
    				// and shrinks tmp_size until the request is complete.
    				count = TCPIn.read(tmp,start,tmp_size);
    				if (count == -1) {
    					return 0;
    				}
    				tmp_size -= count;
    				start += count;
    				if (tmp_size == 0) {
    					// Re-wrapping resets the position to 0, so after any successful read the
    					// whole array, including earlier chunks, is readable from the start.
    					IBuffer = ByteBuffer.wrap(tmp);
    					loop = false;
    					Result = 1;
    				} else {
    					// A zero-byte read while bytes are still missing is reported as -1 rather
    					// than retried.
    					if (count == 0) {
    						return -1;
    					}
    				}
    			}
    		}
    		catch (IOException error) {
    			return -1;
    		}
    		return Result;
    	}    	
    	
    	
    	/**
    	 * Writes the whole packet built by the add methods after patching its length prefix.
    	 */
    	private synchronized boolean SendCommand() {
    		boolean Result = true;
    		int size;
    		
    		// Capacity is the exact packet size; for example LOGOUT plus ':' and a 4-byte session
    		// id gives 6+5=11 body bytes, so capacity 15 and prefix 11.
    		size = OBuffer.capacity();
    		OBuffer.rewind();
    		// ByteBuffer writes big-endian by default, matching the ntohl decoding used on
    		// replies.
    		OBuffer.putInt(size-PACKET_LENGTH);
    		OBuffer.rewind();
            try {
            	TCPOut.flush();
                TCPOut.write(OBuffer.array());
                TCPOut.flush();
            }
            catch (IOException error) {
            	Result = false;
            }
    		return Result;
    	}

    	/**
    	 * Reads the length prefix, then the body, leaving IBuffer holding exactly the body so
    	 * getCmdEcho starts at its first byte.
    	 */
    	private synchronized void GetResponse() throws IOException {

    		// A fresh 4-byte buffer at position 0 receives the prefix.
    		IBuffer = ByteBuffer.allocate(PACKET_LENGTH);    		
    		int status = NBRead(PACKET_LENGTH,TIMEOUT);
    		if (status < 1) {
    			throw new IOException("TIMEOUT");
    		}
    		int size = IBuffer.getInt();
    		// A negative length is reported as the same IOException as a timeout, so callers see
    		// one failure path.
    		if (size < 0) {
    			throw new IOException("TIMEOUT");
    		}
    		// the buffer grows with the bytes actually received, not with the announced length
    		byte[] data = new byte[0];
    		int received = 0;
    		IBuffer = ByteBuffer.wrap(data);
    		// A zero-length body skips the loop and leaves an empty IBuffer, on which getCmdEcho
    		// throws CAENHV_WRONGFORMAT.
    		while (received < size) {
    			// Chunk sizes start at 4 and then double; for size 30 the reads are 4, 4, 8 and
    			// finally 14 bytes, ending with received at 30.
    			int chunk = Math.min(size - received, Math.max(received, PACKET_LENGTH));
    			// copyOf keeps the bytes already received and zero-fills the new tail that NBRead
    			// will overwrite.
    			data = Arrays.copyOf(data, received + chunk);
    			IBuffer = ByteBuffer.wrap(data);
    			// NBRead writes from IBuffer's position, so this places the next chunk right after
    			// the bytes already held.
    			IBuffer.position(received);
    			try {
    				status = NBRead(chunk, TIMEOUT);
    			}
    			catch (BufferUnderflowException err) {
    				status = 0;
    			}
    			if (status < 1) {
    				throw new IOException("TIMEOUT");
    			}
    			received += chunk;
    		}
			// Parsing must begin at offset 0, where the echoed command name sits.
			IBuffer.rewind();
    	}
    	
    	
    	
    	/**
    	 * Starts a new packet, discarding any earlier one in this IOBuffer; the size uses the
    	 * character count, which matches the byte count for the ASCII command names used here.
    	 */
    	public void addHeader(String cmd) {
   		    OBuffer = ByteBuffer.allocate(PACKET_LENGTH+cmd.length());
    	   // Skips the length slot, which SendCommand fills once the packet is complete.
    	   OBuffer.position(PACKET_LENGTH);
    	   OBuffer.put(cmd.getBytes());
    	}

    	/**
    	 * Appends ':' and the string's bytes; for example a 15-byte packet plus "abc" grows to 19
    	 * bytes. Because wrap resets the position, the saved position is restored before writing.
    	 */
    	public void addString(String str) {
    		int pos = OBuffer.position();
    		byte[] oldBytes = OBuffer.array();
    		int size = OBuffer.capacity();
    		byte[] tmp = new byte[size+str.getBytes().length+SEPARATOR_SIZE];
    		System.arraycopy(oldBytes, 0, tmp, 0, oldBytes.length);
    		OBuffer = ByteBuffer.wrap(tmp);
    		OBuffer.position(pos);
    	   OBuffer.put(SEPARATOR.getBytes());
    	   OBuffer.put(str.getBytes());
    	}

    	/**
    	 * Appends ':' and a big-endian 16-bit value, growing the packet by 3 bytes.
    	 */
    	public void addShort(short value) {
    		int pos = OBuffer.position();
    		byte[] oldBytes = OBuffer.array();
    		int size = OBuffer.capacity();
    		byte[] tmp = new byte[size+SHORT_SIZE+SEPARATOR_SIZE];
    		System.arraycopy(oldBytes, 0, tmp, 0, oldBytes.length);
    		OBuffer = ByteBuffer.wrap(tmp);
    		OBuffer.position(pos);
    	   OBuffer.put(SEPARATOR.getBytes());
    	   OBuffer.putShort(value);
    	}

    	/**
    	 * Appends a big-endian short with no separator; the channel-list builders use it for every
    	 * channel after the first, so {3,5,7} goes out as ':' 00 03 00 05 00 07.
    	 */
    	public void addShortNoSep(short value) {
    		int pos = OBuffer.position();
    		byte[] oldBytes = OBuffer.array();
    		int size = OBuffer.capacity();
    		byte[] tmp = new byte[size+SHORT_SIZE];
    		System.arraycopy(oldBytes, 0, tmp, 0, oldBytes.length);
    		OBuffer = ByteBuffer.wrap(tmp);
    		OBuffer.position(pos);
    	   OBuffer.putShort(value);
    	}

    	/**
    	 * Appends ':' and a big-endian 32-bit value, growing the packet by 5 bytes.
    	 */
    	public void addInt(int value) {
    		int pos = OBuffer.position();
    		byte[] oldBytes = OBuffer.array();
    		int size = OBuffer.capacity();
    		byte[] tmp = new byte[size+INT_SIZE+SEPARATOR_SIZE];
    		System.arraycopy(oldBytes, 0, tmp, 0, oldBytes.length);
    		OBuffer = ByteBuffer.wrap(tmp);
    		OBuffer.position(pos);
    	   OBuffer.put(SEPARATOR.getBytes());
    	   OBuffer.putInt(value);
    	}

    	/**
    	 * Appends ':' and one raw byte, growing the packet by 2 bytes.
    	 */
    	public void addByte(byte value) {
    		int pos = OBuffer.position();
    		byte[] oldBytes = OBuffer.array();
    		int size = OBuffer.capacity();
    		byte[] tmp = new byte[size+1+SEPARATOR_SIZE];
    		System.arraycopy(oldBytes, 0, tmp, 0, oldBytes.length);
    		OBuffer = ByteBuffer.wrap(tmp);
    		OBuffer.position(pos);
    	   OBuffer.put(SEPARATOR.getBytes());
    	   OBuffer.put(value);
    	}

    	/**
    	 * Returns the text before the first ':' and leaves IBuffer starting at that ':', so the
    	 * next getter's separator check succeeds. It copies from array index 0, which holds
    	 * because GetResponse leaves the body at position 0; for a body starting "GETSWREL:" the
    	 * result is "GETSWREL". With no ':' anywhere it throws CAENHV_WRONGFORMAT.
    	 */
    	public String getCmdEcho() throws HVException {
    		int i = IBuffer.position();
    		byte[] buffer = IBuffer.array();
    		while ((i < buffer.length) && (buffer[i] != 0x3a)) i++;
    		if (i == buffer.length) throw new HVException(HVException.CAENHV_WRONGFORMAT);
    		byte[] tmp = new byte[i];
    		byte[] tmp2 = new byte[IBuffer.limit()-i];
    		System.arraycopy(buffer, 0, tmp, 0, i);
    		System.arraycopy(buffer, i, tmp2, 0, IBuffer.limit()-i);
    		IBuffer = ByteBuffer.wrap(tmp2);
    		return new String(tmp);
    	}

    	public String getString() throws HVException {
    		return getString((char)0x3a);
    		
    	}
    	
    	/**
    	 * Consumes ':' and returns the bytes up to the given terminator or the end of the array,
    	 * dropping one trailing NUL if present. The remainder is re-wrapped starting at the
    	 * terminator; a ';' there is rewritten to ':' so the next getter, which demands ':', can
    	 * continue past it, as getSessions relies on.
    	 */
    	public String getString(char separator) throws HVException {
    		char sep = (char)IBuffer.get();
    		if (sep != 0x3a) throw new HVException(HVException.CAENHV_WRONGFORMAT);
    		int start = IBuffer.position();
    		int i = start;
    		byte[] buffer = IBuffer.array();
    		while ((i < buffer.length) && (buffer[i] != separator)) i++;
    		byte[] tmp = new byte[i - start];
    		System.arraycopy(buffer, start, tmp, 0, i-start);
    		if (i != buffer.length) {
    			byte[] tmp2 = new byte[IBuffer.limit()-i];
    			if (buffer[i] == 0x3b) buffer[i] = 0x3a;
    			System.arraycopy(buffer, i, tmp2, 0, IBuffer.limit()-i);
    			IBuffer = ByteBuffer.wrap(tmp2);
    		}
             return new String(tmp,0, (tmp.length > 0 && tmp[tmp.length-1] == 0) ? tmp.length-1 : tmp.length);
    	}

    	/**
    	 * Reads a NUL-terminated string with no leading separator and leaves IBuffer starting at
    	 * the NUL, which the caller must skip, as getChannelsParams does with getBytes(1).
    	 */
    	public String getStringList() throws HVException {
    		int start = IBuffer.position();
    		int i = start;
    		byte[] buffer = IBuffer.array();
    		while ((i < buffer.length) && (buffer[i] != 0)) i++;
    		byte[] tmp = new byte[i - start];
    		System.arraycopy(buffer, start, tmp, 0, i-start);
    		if (i != buffer.length) {
    			byte[] tmp2 = new byte[IBuffer.limit()-i];
    			System.arraycopy(buffer, i, tmp2, 0, IBuffer.limit()-i);
    			IBuffer = ByteBuffer.wrap(tmp2);
    		}
             return new String(tmp,0, (tmp.length > 0 && tmp[tmp.length-1] == 0) ? tmp.length-1 : tmp.length);
    	}
    	
    	
    	/**
    	 * Consumes ':' then a big-endian int, throwing CAENHV_WRONGFORMAT if the separator is
    	 * absent.
    	 */
    	public int getInt() throws HVException {
    		char sep = (char)IBuffer.get();
    		if (sep != 0x3a) throw new HVException(HVException.CAENHV_WRONGFORMAT);
    		return IBuffer.getInt();
    	}
    	
    	/**
    	 * Reads a packed int with no separator; used for list elements after one separator has
    	 * already been consumed.
    	 */
    	public int getIntList() throws HVException {
    		return IBuffer.getInt();
    	}

    	/**
    	 * Packed short with no separator, the list counterpart of getShort.
    	 */
    	public short getShortList() throws HVException {
    		return IBuffer.getShort();
    	}

    	public short getShort() throws HVException {
    		char sep = (char)IBuffer.get();
    		if (sep != 0x3a) throw new HVException(HVException.CAENHV_WRONGFORMAT);
    		return IBuffer.getShort();
    	}

    	/**
    	 * Consumes a lone ':' before a packed list, failing with CAENHV_WRONGFORMAT on any other
    	 * byte.
    	 */
    	public void removeSep() throws HVException {
    		char sep = (char)IBuffer.get();
    		if (sep != 0x3a) throw new HVException(HVException.CAENHV_WRONGFORMAT);
    	}

    	
    	/**
    	 * Consumes ':' then one raw byte.
    	 */
    	public byte getByte() throws HVException {
    		char sep = (char)IBuffer.get();
    		if (sep != 0x3a) throw new HVException(HVException.CAENHV_WRONGFORMAT);
    		return IBuffer.get();
    	}

    	/**
    	 * Reads size raw bytes with no separator check; the relative get throws
    	 * BufferUnderflowException if fewer remain.
    	 */
    	public byte[] getBytes(int size) throws HVException {
    		int i = 0;
    		byte[] buffer = new byte[size];
    		for (i = 0; i < size; i++) buffer[i] = IBuffer.get();
    		return buffer;
    	}

    	    	
    	/**
    	 * Consumes ':' then returns every byte up to the next ':' or the end of the array, leaving
    	 * IBuffer at that ':'. If no bytes precede it the result is null.
    	 */
    	public byte[] getBytes() throws HVException {
    		int i = 0;
    		char sep = (char)IBuffer.get();
    		if (sep != 0x3a) throw new HVException(HVException.CAENHV_WRONGFORMAT);    	    	
    		byte buffer[] = IBuffer.array();
    		i = IBuffer.position();
    		int start = i;
    		while ((i < buffer.length) && (buffer[i] != 0x3a)) i++;
    		i -= start;
    		if (i == 0) return null;
    		byte[] tmp = new byte[i];
    		System.arraycopy(buffer, start, tmp, 0, i);
    		if (start+i != buffer.length) {
    			byte[] tmp2 = new byte[IBuffer.limit()-start-i];
    			System.arraycopy(buffer, start+i, tmp2, 0, IBuffer.limit()-start-i);
    			IBuffer = ByteBuffer.wrap(tmp2);
    		}
            return tmp;    	    	
    	}
    	
    	
    }
    
	
	/**
	 * Returns the index of the first NUL, or the array length if there is none, so a fixed-width
	 * label can be cut to its text.
	 */
	private int FindSize(byte[] b) {
		int i;
		for (i = 0; i < b.length; i++) {
			if (b[i] == 0) break;
		}
		return i;
	}
	
	/***
	 * Converts four bytes in network order to an int.
	 * 
	 * @param x: bytes array
	 * @return the converted int.
	 */
	int ntohl(byte[] x) {
		// Big-endian decoding of the first four bytes; 00 00 01 2C gives 300. The array must hold
		// at least four bytes.
		int res = 0;
		for (int i = 0; i < INT_SIZE; i++) {
			res <<= 8;
			res |= (x[i] & 0xff);
		}
		return res;
	}
	
	/***
	 * Converts two bytes in network order to a short.
	 * 
	 * @param x: bytes array
	 * @return the converted short.
	 */
	short ntohs(byte[] x) {
		// Big-endian decoding of the first two bytes as a signed short; FF FE first gives 255,
		// then after the shift and cast 0xFF00 (-256), and finally -2.
		short res = 0;
		for (int i = 0; i < SHORT_SIZE; i++) {
			res <<= 8;
			res |= (x[i] & 0xff);
		}
		return res;
	}

	/**
	 * Opens the connection and logs in, then reads the slot table and probes each slot. On success
	 * isConnected is true, lSession holds the session id, and the slot arrays and lBoards are
	 * sized to the slot count.
	 */
	public void Connect(String address, String user, String passwd) throws HVException {
		boolean Status = false;

		// Empty address, user or password are rejected before any network activity.
		if ((address.equals("")) || (user.equals("")) || (passwd.equals("")))
			throw new HVException(HVException.CAENHV_INVALIDPARAMS);				
		try {
			int t;
			// The connect is started non-blocking and polled up to 500 times at 10 ms intervals,
			// giving about five seconds before CAENHV_COMM.
			SocketChannel socketChannel = SocketChannel.open();
			socketChannel.configureBlocking(false);
			socketChannel.connect(new InetSocketAddress(address, SY4527TCPPORT));
			for (t = 0; (!(socketChannel.finishConnect()) && (t < 500)); t++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
				}
			}
			if (t == 500) {
				socketChannel.close();
				throw new HVException(HVException.CAENHV_COMM);
			}
			// Reads and writes through a channel's socket streams require blocking mode; reply
			// reads then depend on the timeout NBRead sets.
			socketChannel.configureBlocking(true);
			TCPSocket = socketChannel.socket();
			TCPOut = TCPSocket.getOutputStream();
			TCPIn = TCPSocket.getInputStream();
			IOBuffer Buffer = new IOBuffer();
			// Login packet: command name then ':'-prefixed user and password.
			Buffer.addHeader("LOGINSYSTEM");
			Buffer.addString(user);
			Buffer.addString(passwd);
            synchronized (_lock) {
                Buffer.SendCommand();
                Buffer.GetResponse();
            }
			if (!Buffer.getCmdEcho().equals("LOGINSYSTEM")) {
				TCPSocket.close();
				throw new HVException(HVException.CAENHV_COMM);
			}
			// A zero ack means the login succeeded; any other value closes the socket and is
			// thrown negated.
			short ackCode = Buffer.getShort();
			if (ackCode == 0) {
				// The string after the ack is skipped; the session id follows it.
				String str = Buffer.getString();
				lSession = Buffer.getInt();
				Buffer = new IOBuffer();
				// This exchange runs without _lock, but since isConnected is still false every
				// public call that checks it is refused in the meantime.
				Buffer.addHeader("GETSYSCOMP");
				Buffer.addInt(lSession);
				Buffer.SendCommand();
				Buffer.GetResponse();
				if (!Buffer.getCmdEcho().equals("GETSYSCOMP")) {
					_Disconnect();
					throw new HVException(HVException.CAENHV_COMM);
				}
				if (Buffer.getInt() != lSession) {
					_Disconnect();
					throw new HVException(HVException.CAENHV_COMM);
				}
				ackCode = Buffer.getShort();
				if (ackCode == 0) {
					str = Buffer.getString();
					// getByte consumes a separator and one byte that precede the slot count.
					Buffer.getByte();
					int lista;
					short msb;
					short lsb;
					lSlotsNumber = Buffer.getShort();
					lNumberOfChannelInBoard = new int[lSlotsNumber];
					lBoards = new _HVBoard[lSlotsNumber];
					lBoardsPresent = new int[lSlotsNumber];
					// The slot entries are packed ints after a single separator, so the loop uses
					// getIntList.
					Buffer.removeSep();
					for (int i = 0; i < lSlotsNumber; i++) {
						lista = Buffer.getIntList();
						// Bits 16-23 give a slot index and the low 16 bits a channel count;
						// 0x00020018 means slot 2 has 24 channels. The index is used directly as
						// an array index, so it must be below lSlotsNumber.
						msb = (short) ((lista & 0xff0000) >> 16);
						lsb = (short) (lista & 0xffff);
						if (msb != 0xff) {
							lNumberOfChannelInBoard[msb] = lsb;
							lNumberOfBoardsPresent++;
						} else
							lNumberOfChannelInBoard[i] = 0;
					}
					// isConnected must be true before the probes because testBoardPresence refuses
					// to run otherwise.
					Status = true;
					isConnected = true;
					for (int i = 0; i < lSlotsNumber; i++) {
						// One board-presence exchange per slot; empty slots stay null.
						lBoards[i] = testBoardPresence((short) i);
						if (lBoards[i] != null) {
							lBoards[i].slot = (short) i;
						}
					}
				} else {
					_Disconnect();
					throw new HVException(-1 * ackCode);
				}
			} else {
				TCPSocket.close();
				throw new HVException(-1 * ackCode);
			}
		} catch (IOException error) {
			Status = false;
		}
		if (!Status) {
			try {
				TCPSocket.close();
				throw new HVException(HVException.CAENHV_COMM);
			} catch (IOException errorC) {
				throw new HVException(HVException.CAENHV_COMM);
			} catch (NullPointerException errorN) {
				throw new HVException(HVException.CAENHV_COMM);
			}
		}
	
	}

	/**
	 * Sends LOGOUT without checking isConnected; Connect and some commands use it to end the
	 * session before they throw.
	 */
	private void _Disconnect() throws HVException {

		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("LOGOUT");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            }
            catch (IOException errorC) {
                // Only the reply wait maps to CAENHV_COMMTIMEOUT; a bad echo still gives
                // CAENHV_COMM.
                throw new HVException(HVException.CAENHV_COMMTIMEOUT);
            }
        }
		if (!Buffer.getCmdEcho().equals("LOGOUT")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		// The session id in the reply is stored rather than compared with the one sent.
		lSession = Buffer.getInt();
		short ackCode = Buffer.getShort();
	    if (ackCode == 0) {
	    	String str = Buffer.getString();
	    			
	    } else throw new HVException(ackCode);
    	// The flag is cleared only after a zero ack; errors while closing the socket are ignored.
    	isConnected = false;
    	try {
    		TCPSocket.close();
    	} catch (IOException errorC) {
    	}
	}		
	
	/**
	 * Public logout that first requires an open session.
	 */
	public void Disconnect() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		_Disconnect();
	}
			
	/**
	 * Re-reads the slot table as Connect does, resetting the board count and reallocating
	 * lNumberOfChannelInBoard; lBoards is left unchanged.
	 */
	public int getNumberOfBoardsPresent() throws HVException { 
		boolean Status = false;

		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETSYSCOMP");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            }
            catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETSYSCOMP")) {
			// A wrong echo or session id here ends the session before throwing.
			_Disconnect();
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			_Disconnect();
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			Buffer.getByte();
			int lista;
			short msb;
			short lsb;
			lNumberOfBoardsPresent = 0;
			lSlotsNumber = Buffer.getShort();
			lNumberOfChannelInBoard = new int[lSlotsNumber];
			Buffer.removeSep();
			for (int i = 0; i < lSlotsNumber; i++) {
				lista = Buffer.getIntList();
				msb = (short) ((lista & 0xff0000) >> 16);
				lsb = (short) (lista & 0xffff);
				// Same entry layout as in Connect: an index marked 0xff counts as an empty slot.
				if (msb != 0xff) {
					lNumberOfChannelInBoard[msb] = lsb;
					lNumberOfBoardsPresent ++;
				} else lNumberOfChannelInBoard[i] = 0;
			}
		} else {
			// A nonzero ack logs out first, so afterwards the object reports not connected.
			_Disconnect();
			throw new HVException(-1 * ackCode);
		}
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		return lNumberOfBoardsPresent; 
	}		

	/**
	 * Fetches the full board list through getBoards on every call and returns the one in the given
	 * slot, or null if there is none or no board is present.
	 */
	public HVBoard getBoard(int Slot) throws HVException {
		HVBoard[] lHVBoard = getBoards();
		if (lHVBoard == null) return null;
		for (int i = 0; i < lHVBoard.length; i++) {
			if (lHVBoard[i].getSlot() == Slot) return lHVBoard[i];
		}
		return null;
	}
		
    /**
     * Decodes one GETSYSINFO reply in a fixed order: descriptor count, descriptors, board slots,
     * channel counts, then for each board its parameter indices and for each channel its own.
     * Every index refers into lHVItems, so descriptors must be decoded first. Returns null when
     * the reply lists no descriptors.
     */
    public HVBoard[] getBoards() throws HVException {

        _HVItem tHVItems[] = null;
        boolean check = true;

        if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
        IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETSYSINFO");
		Buffer.addInt(lSession);
		// The request carries one extra ':'-prefixed short of value 0 after the session id.
		Buffer.addShort((short)0);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            }
            catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETSYSINFO")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			// Number of parameter descriptors in the reply.
			short num = Buffer.getShort();
	        // With no descriptors the cached items are invalidated only if the count changed,
	        // every lBoards entry is cleared and null is returned.
	        if (num < 1) {
	        	if (num != oldBoardNumber) {
	        		if (lHVItems != null) {
	                	for (int i = 0; i < lHVItems.length; i++) lHVItems[i].isValid = false;
	        		}
	        	}
	            oldBoardNumber = num;
	            for (int i = 0; i < lSlotsNumber; i++) lBoards[i] = null;
	            return null;
	        } else {
	            // A changed count invalidates and drops the cache, so the comparison below takes
	            // the new table as is.
	            if (num != oldBoardNumber) {
                	if (lHVItems != null) {
		                for (int i = 0; i < lHVItems.length; i++) lHVItems[i].isValid = false;
                	}
                	lHVItems = null;
	            }
	            oldBoardNumber = num;
              // One extra entry holds the synthetic Name item appended after the received
              // descriptors.
              tHVItems = new _HVItem[num+1];
              // One byte, the separator before the packed descriptors, is skipped.
              byte[] ar = Buffer.getBytes(1);
              int i;
	            for (i = 0; i < num; i++) {
	                byte[] buffer;
	                int j;

	    	        // Each descriptor starts with a 14-byte header: a NUL-padded name, a 16-bit
	    	        // type at bytes 10-11 and flag bytes 12 and 13. Either layout that follows
	    	        // takes 18 bytes, so each descriptor is 32 bytes.
	    	        buffer = Buffer.getBytes(14);
	        	    for (j = 0; j < buffer.length; j++)
	            	    if (buffer[j] == 0) break;
	            	byte tmp[] = new byte[j];
	            	System.arraycopy(buffer,0,tmp,0,j);
	            	tHVItems[i] = new _HVItem(new String(tmp));
	                if (tHVItems[i].Name.equals("IMon")) str = "";
	            	// Bytes 10 and 11 form the type; 00 01 gives ONOF.
	            	tHVItems[i].Type = (buffer[10]<<8)+buffer[11];
	            	tHVItems[i].Mode = (((buffer[12] & 0x80)!=0) ? RDWR : RDONLY);
	            	tHVItems[i].Sign = (((buffer[13] & 0x80)!=0) ? SIGNED : UNSIGNED);
	            	switch (tHVItems[i].Type) {
				    	  case ONOF:
			                buffer = Buffer.getBytes(ONOFF_LABEL_SIZE);	    
			                str = new String(buffer, 0, FindSize(buffer));
			                tHVItems[i].On = str;
			                buffer = Buffer.getBytes(ONOFF_LABEL_SIZE);	    
			                str = new String(buffer, 0, FindSize(buffer));
			                tHVItems[i].Off = str;
			                // Discard the next 2 bytes
			                buffer = Buffer.getBytes(SHORT_SIZE);	    
		                break;
		                
		                default:

			            	// Numeric layout: Min and Max as 4-byte big-endian ints, then Dec,
			            	// Res, unit code, Exp and Thr as 2-byte shorts, 18 bytes in all.
			            	buffer = Buffer.getBytes(INT_SIZE);
		            	    tHVItems[i].Min = ntohl(buffer);
			            	buffer = Buffer.getBytes(INT_SIZE);
		            	    tHVItems[i].Max = ntohl(buffer);
            	            buffer = Buffer.getBytes(SHORT_SIZE);
        	                tHVItems[i].Dec = ntohs(buffer);
            	            buffer = Buffer.getBytes(SHORT_SIZE);
        	                tHVItems[i].Res = ntohs(buffer);
        	                buffer = Buffer.getBytes(SHORT_SIZE);
        	                tHVItems[i].UM = new HVUnitsOfMeasurement(ntohs(buffer));
        	                buffer = Buffer.getBytes(SHORT_SIZE);
        	                tHVItems[i].Exp = ntohs(buffer);
        	                buffer = Buffer.getBytes(SHORT_SIZE);
        	                tHVItems[i].Thr = ntohs(buffer);
	            	}
	            }
	            // The synthetic Name item has type STRING and mode RDWR; every channel gets it as
	            // its last item.
	            tHVItems[num] = new _HVItem("Name");
	            tHVItems[num].Type = STRING;
	            tHVItems[num].Mode = RDWR;
	            if (check) {
	                if (lHVItems != null) {
	            		// Walks both tables until the first mismatch. If every cached item
	            		// matches, the old objects are kept, so references already held by boards
	            		// and channels stay current; otherwise every old item is marked invalid
	            		// and the new table replaces the cache.
	            		for (i = 0; (i < lHVItems.length && lHVItems[i].equals(tHVItems[i])); i++);
	            		// I item sono diversi
	            		if (i != lHVItems.length) {
	            			// li invalido
	                		for (i = 0; i < lHVItems.length; i++) lHVItems[i].isValid = false;
	                		check = true;
	            		} else check = false;
	            	} else check = true;
	            }
	            // copio gli item letti nel caso lo considero buono
	            if (check) {
	            	// Only the array is new; the _HVItem objects are shared between tHVItems and
	            	// the cache.
	            	lHVItems = new _HVItem[tHVItems.length];
	            	System.arraycopy(tHVItems, 0, lHVItems, 0, tHVItems.length);
	            }

	            // Board count, followed after one skipped byte by that many packed slot numbers.
	            int NrOfBd = Buffer.getShort();
                lNumberOfBoardsPresent = NrOfBd;
                HVBoard lHVBoard[] = new HVBoard[NrOfBd];
                ar = Buffer.getBytes(1);
                List<Short> lista = new ArrayList<Short>();
                for (i = 0; i < NrOfBd; i++) {
	                byte[] buffer;
	            	buffer = Buffer.getBytes(SHORT_SIZE);
	            	short val = ntohs(buffer);
	            	// A slot outside 0..lSlotsNumber-1 aborts with CAENHV_WRONGFORMAT before any
	            	// HVBoard is built.
	            	if ((val < 0) || (val > lSlotsNumber-1))
	                	throw new HVException(HVException.CAENHV_WRONGFORMAT);
	            	else {
	            		lBoardsPresent[val] = 1;
	                	lista.add(val);
	            	}
                }
                // Channel counts arrive in the same order as the slots, so each is paired with the
                // next queued slot; slots [0,3] with counts [12,24] give 12 channels in slot 0 and
                // 24 in slot 3.
                ar = Buffer.getBytes(1);
                for (i = 0; i < NrOfBd; i++) {
                    byte[] buffer;
	            	buffer = Buffer.getBytes(SHORT_SIZE);
	            	short val = ntohs(buffer);
	            	short vtmp = lista.remove(0);
	            	lHVBoard[i] = new HVBoard(this, vtmp);
	            	lHVBoard[i].setNumberOfChannels(val);
	            	lBoardsPresent[vtmp] = val;
                }
                for (i = 0; i < NrOfBd; i++) {
                	int j;
    	            byte[] buffer;               	

	                // Per board: a ':'-prefixed item count, one skipped byte, then that many
	                // packed indices into lHVItems.
	                short val = Buffer.getShort();
	                lHVBoard[i].setNumberOfItems(val);
	                ar = Buffer.getBytes(1);
	                for (j = 0; j < val; j++) {
	                	buffer = Buffer.getBytes(SHORT_SIZE);
	                	short val1 = ntohs(buffer);
	                	lHVBoard[i].addItem(lHVItems[val1]);
	                }

	                int NoC = lHVBoard[i].getNumberOfChannels();
	                for (j = 0; j < NoC; j++) {
	                    short NrOfChParm = Buffer.getShort();
	                	// Discard the next byte
	                	ar = Buffer.getBytes(1);
	                	// Room for one more item than the reply lists, for the Name item added
	                	// after the loop.
	                	HVChannel chan = lHVBoard[i].addChannel((short)j, (short)(NrOfChParm + 1));
	                	for (int z = 0; z < NrOfChParm; z++) {
		                	buffer = Buffer.getBytes(SHORT_SIZE);
		                	short val2 = ntohs(buffer);
		                	chan.addItem(lHVItems[val2]);
		                	
	                	}
	                	chan.addItem(lHVItems[lHVItems.length-1]);
	                }
	            }
	            // lBoards is rebuilt from scratch, so slots not reported here stay null, and each
	            // reported board costs one more presence exchange.
	            for (i = 0; i < lSlotsNumber; i++) lBoards[i] = null;
	            for (i = 0; i < lNumberOfBoardsPresent; i++) {
	                lBoards[lHVBoard[i].getSlot()] = testBoardPresence(lHVBoard[i].getSlot());
	            	lHVBoard[i].addDetails(lBoards[lHVBoard[i].getSlot()]);
	            }
	            // Distinct names in descriptor order, leaving out "NULL" and including the
	            // synthetic "Name".
	            paramsNames = new ArrayList<String>();
	            // crea una lista con i nomi dei parametri
	            for (i = 0; i < lHVItems.length; i++) 
	            	if ((!paramsNames.contains(lHVItems[i].Name)) && (!lHVItems[i].Name.equals("NULL")))
	            		paramsNames.add(lHVItems[i].Name);
	            return lHVBoard;
	        }
       } else throw new HVException(-1 * ackCode);
    }	
		
	/**
	 * Returns the second string after the ack; the first one is skipped, as in most replies here.
	 */
	public String getFwRelease() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETSWREL");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETSWREL")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0)	{
			String str = Buffer.getString();
			str = Buffer.getString();
			return str;
		} else throw new HVException(-1 * ackCode); 
	}
	
	/**
	 * Returns the cached slot count from the last slot-table read without contacting the system.
	 */
	public int getNumberOfSlots() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		return(lSlotsNumber);		
	}
	
	/**
	 * Returns one string per active login, joining its five fields with ':' to give
	 * user:level:interf:login:ip.
	 */
	public String[] getSessions() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETACTLOG");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETACTLOG")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0)	{
			String str = Buffer.getString();
			short nlog = Buffer.getShort();
			String[] buffer = new String[nlog];
			String user, level, interf, login, ip;
			for (int i = 0; i < nlog; i++) {
				user = Buffer.getString();
				level = Buffer.getString();
				interf = Buffer.getString();
				login = Buffer.getString();
				// The last field of each entry ends with ';', which getString turns into ':' so
				// the next entry's first getString finds its separator.
				ip = Buffer.getString(';');
				str = user + ":" + level + ":" + interf + ":" + login + ":" + ip;
				buffer[i] = str;
			}
			return buffer;
		} else throw new HVException(-1 * ackCode); 
	}
		
	public String getSystemName() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETSYSNAME");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETSYSNAME")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0)	{
			String str = Buffer.getString();
			str = Buffer.getString();
			return str;
		} else throw new HVException(-1 * ackCode); 
	}

	/**
	 * Sends the new name as a ':'-prefixed string; only the ack is checked in the reply.
	 */
	public void setSystemName(String name) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("SETSYSNAME");
		Buffer.addInt(lSession);
		Buffer.addString(name);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("SETSYSNAME")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0)	{
			Buffer.getString();
		} else throw new HVException(-1 * ackCode); 
	}
	
	/**
	 * The payload holds 3-byte groups: a flag byte, then a big-endian 16-bit value used only when
	 * the flag is 0x01, otherwise -1 is stored. 01 0B B8 gives 3000. At most six groups fit the
	 * array.
	 */
	public int[] getHVFanStat() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETHVFANSTAT");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETHVFANSTAT")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			byte buffer[] = Buffer.getBytes();
			for (int i = 0; i < buffer.length; i=i+3) {
				if (buffer[i] == 0x01) {
					lFanStat[i/3] = ((buffer[i+1] & 0xff)<<8) + (buffer[i+2] & 0xff);
				} else lFanStat[i/3] = -1;
			}
		} else throw new HVException(-1 * ackCode); 
		// Returns the field itself, so the caller's array is overwritten by the next call.
		return lFanStat;
	}

	/**
	 * Same decoding as getHVFanStat, into a three-entry array that is also returned by reference.
	 */
	public int[] getPwFanStat() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETPWFANSTAT");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETPWFANSTAT")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			byte buffer[] = Buffer.getBytes();
			for (int i = 0; i < buffer.length; i=i+3) {
				if (buffer[i] == 0x01) {
					lPwFanStat[i/3] = ((buffer[i+1] & 0xff)<<8) + (buffer[i+2] & 0xff);
				} else lPwFanStat[i/3] = -1;
			}
		} else throw new HVException(-1 * ackCode); 
		return lPwFanStat;
	}

	/**
	 * Returns the single ':'-prefixed byte that follows the skipped string.
	 */
	public byte getGENSignalConf() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETGENCFG");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETGENCFG")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			byte c = Buffer.getByte();
			return c;
		} else throw new HVException(-1 * ackCode); 
	}

	/**
	 * Sends mask and value as two ':'-prefixed bytes after the session id.
	 */
	public void setGENSignalConf(byte mask, byte value) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("SETGENCFG");
		Buffer.addInt(lSession);
		Buffer.addByte(mask);
		Buffer.addByte(value);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("SETGENCFG")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			Buffer.getString();
		} else throw new HVException(-1 * ackCode); 
	}

	public byte getResetFlagsConf() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETRSFLAGCFG");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETRSFLAGCFG")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			byte c = Buffer.getByte();
			return c;
		} else throw new HVException(-1 * ackCode); 
	}

	/**
	 * Same request shape as setGENSignalConf, but a nonzero ack logs out before the exception is
	 * thrown.
	 */
	public void setResetFlagsConf(byte mask, byte value) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("SETRSFLAGCFG");
		Buffer.addInt(lSession);
		Buffer.addByte(mask);
		Buffer.addByte(value);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("SETRSFLAGCFG")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			Buffer.getString();
		} else {
			_Disconnect();
			throw new HVException(-1 * ackCode); 
		}
	}

	/**
	 * Returns the ':'-prefixed short after the skipped string; getFrontPanOut reads the same
	 * layout.
	 */
	public short getFrontPanIn() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETFPIN");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETFPIN")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			short c = Buffer.getShort();
			return c;
		} else throw new HVException(-1 * ackCode); 
	}

	public short getFrontPanOut() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETFPOUT");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETFPOUT")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			short c = Buffer.getShort();
			return c;
		} else throw new HVException(-1 * ackCode); 
	}

	/**
	 * Copies paramsNames into a new array; getBoards must have run first.
	 */
	protected String[] getParametersName() {
		String[] names = new String[paramsNames.size()];
		for (int i = 0; i < paramsNames.size(); i++) names[i] = paramsNames.get(i);
		return names;
	}

	/**
	 * Returns the list object itself; a later getBoards replaces the field with a new list instead
	 * of changing this one.
	 */
	protected List<String> getParametersNameList() {
		return paramsNames;
	}

	public byte getResetFlags() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETRSFLAG");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETRSFLAG")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			byte c = Buffer.getByte();
			return c;
		} else throw new HVException(-1 * ackCode); 
	}
	
	/**
	 * After the skipped string and a separator, five raw bytes are read. The first two are printed
	 * as signed decimals; each of the last three becomes 0, one of two fixed labels for 0x01 or
	 * 0x02, or -1. The bytes {1,2,1,0,5} give "1:2:A4533:0:-1".
	 */
	public String getHVPVSM() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETHVPSM");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETHVPSM")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			Buffer.removeSep();
			byte[] c = Buffer.getBytes(HV_PSM_SIZE);
			str = "";
			int i;
			for (i = 0; i < 2; i++) 
				if (i == 0) str += Short.toString((short)c[i]);
				else str += ":"+Short.toString((short)c[i]);
			for (i = 2; i < HV_PSM_SIZE; i++) 
				switch(c[i]) {
				case 0x00:
					str += ":"+Short.toString((short)c[i]);
					break;
				case 0x01:
					str += ":A4533";
					break;
				case 0x02:
					str += ":A4532";
					break;
				default:
					str += ":-1";
				}
			return str;
		} else throw new HVException(-1 * ackCode); 
	}
	
	
	/**
	 * Joins the three strings after the skipped one with ':'; getMemoryStatus and getPowerVoltage
	 * do the same with four and six.
	 */
	public String getCPULoad() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETCPULOAD");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETCPULOAD")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			str = Buffer.getString();
			str += ":" + Buffer.getString();
			str += ":" + Buffer.getString();
			return str;
		} else throw new HVException(-1 * ackCode); 
	}

	public String getMemoryStatus() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETMEMORYSTATUS");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETMEMORYSTATUS")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			str = Buffer.getString();
			str += ":" + Buffer.getString();
			str += ":" + Buffer.getString();
			str += ":" + Buffer.getString();
			return str;
		} else throw new HVException(-1 * ackCode); 
	}

	public String getPowerVoltage() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETPWVOLT");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETPWVOLT")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			str = Buffer.getString();
			str += ":" + Buffer.getString();
			str += ":" + Buffer.getString();
			str += ":" + Buffer.getString();
			str += ":" + Buffer.getString();
			str += ":" + Buffer.getString();
			return str;
		} else throw new HVException(-1 * ackCode); 
	}

	public short getClockFrequency() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETCLKFREQ");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETCLKFREQ")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			// The byte is widened to short with sign extension, so 0xC8 comes back as -56.
			byte c = Buffer.getByte();
			return c;
		} else throw new HVException(-1 * ackCode); 
	}

	public short getCmdQueueStatus() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETCMDQSTATUS");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETCMDQSTATUS")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			short c = Buffer.getShort();
			return c;
		} else throw new HVException(-1 * ackCode); 
	}

	public short getHVFanSpeed() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETFANSPEED");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETFANSPEED")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			short c = Buffer.getShort();
			return c;
		} else throw new HVException(-1 * ackCode); 
	}

	/**
	 * Sends the given step as one ':'-prefixed short.
	 */
	public void setHVFanSpeed(short spedstep) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("SETFANSPEED");
		Buffer.addInt(lSession);
		Buffer.addShort(spedstep);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("SETFANSPEED")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			Buffer.getString();
		} else throw new HVException(-1 * ackCode); 
	}

	public short getHVClockConfiguration() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETHVCLKCFG");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETHVCLKCFG")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			short c = Buffer.getShort();
			return c;
		} else throw new HVException(-1 * ackCode); 
	}

	public void setHVClockMaster(boolean master) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		short c; 
		// The flag goes out as a short: 1 for master, 0 otherwise.
		if (master) c = 1;
		else c = 0;
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("SETHVCLKCFG");
		Buffer.addInt(lSession);
		Buffer.addShort(c);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("SETHVCLKCFG")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			Buffer.getString();
		} else throw new HVException(-1 * ackCode); 
	}
	
	/**
	 * Two-step command: the second request goes out only after the first is acknowledged with
	 * zero.
	 */
	public void Kill() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("KILL_1");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("KILL_1")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
		} else throw new HVException(-1 * ackCode); 
		// addHeader replaces OBuffer and GetResponse replaces IBuffer, so the same IOBuffer can
		// carry the second step.
		Buffer.addHeader("KILL_2");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("KILL_2")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
		} else throw new HVException(-1 * ackCode); 
	}
		
	/**
	 * Same two-step pattern as Kill, with its own pair of command names.
	 */
	public void ClearAlarm() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("CLRALARM_1");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("CLRALARM_1")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
		} else throw new HVException(-1 * ackCode); 
		Buffer.addHeader("CLRALARM_2");
		Buffer.addInt(lSession);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("CLRALARM_2")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
		} else throw new HVException(-1 * ackCode); 
	}
	
	/**
	 * Probes every slot and returns true at the first difference from the lBoards snapshot: a
	 * board appeared, disappeared or reports different details. lBoards itself is not updated, so
	 * the result stays true until Connect or getBoards refreshes it.
	 */
	public boolean isLiveInsertion() throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		_HVBoard b;
	    for (int i = 0; i < lSlotsNumber; i++) {
	    	b = testBoardPresence((short)i);
	    	if ((b == null)&&(lBoards[i] != null)) return true;
	    	if ((b != null)&&(lBoards[i] == null)) return true;
	    	if (b != null || lBoards[i] != null)
	    		if (!b.equals(lBoards[i])) return true;
	    }
	    return false;
	}
	
	/**
	 * Asks whether a board sits in one slot and returns its details, or null for an empty slot;
	 * any other nonzero ack is thrown negated.
	 */
	protected _HVBoard testBoardPresence(short slot) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("TSTBDPRES");
		Buffer.addInt(lSession);
		Buffer.addShort(slot);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("TSTBDPRES")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		// -3 means the slot is empty
		if ((ackCode == 0)||(ackCode == -3)) {
			Buffer.getString();
			if (ackCode == -3) return null;
		}  
		else throw new HVException(-1 * ackCode);
		_HVBoard board = new _HVBoard(slot);
		board.model = Buffer.getString();
		board.description = Buffer.getString();
		board.sernum = Buffer.getShort();
		short c = Buffer.getShort();
		// High byte of the release short is the major part and low byte the minor, so 0x0103
		// becomes "1.3".
		board.fwrel = String.valueOf(((c>>8)&0xff)+"."+String.valueOf(c&0xff));
		return board;
	}

	/**
	 * Requests one channel's name: slot, a count of 1, then the channel number.
	 */
	protected String getChannelName(HVChannel ch) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETCHNAME");
		Buffer.addInt(lSession);
		Buffer.addShort(ch.getBoard().getSlot());
		Buffer.addShort((short)1);
		Buffer.addShort(ch.getNumber());
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETCHNAME")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			str = Buffer.getString();
			return str;
		} else throw new HVException(-1 * ackCode); 
	}

	/**
	 * Name goes between the slot and the one-element channel list.
	 */
	protected void setChannelName(HVChannel ch, String name) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("SETCHNAME");
		Buffer.addInt(lSession);
		Buffer.addShort(ch.getBoard().getSlot());
		Buffer.addString(name);
		Buffer.addShort((short)1);
		Buffer.addShort(ch.getNumber());
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("SETCHNAME")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
		} else throw new HVException(-1 * ackCode); 
	}

	/**
	 * A parameter with no channel is treated as a board parameter.
	 */
	protected int getParam(HVParameter par) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		if (par.getChannel() == null) return getBoardParam(par);
		else return getChannelParam(par);
	}
	
	/**
	 * Request fields run slot, parameter name, count 1, channel number; the reply value is one
	 * ':'-prefixed int.
	 */
	private int getChannelParam(HVParameter par) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETCHPARAM");
		Buffer.addInt(lSession);
		Buffer.addShort(par.getChannel().getBoard().getSlot());
		Buffer.addString(par.getName());
		Buffer.addShort((short)1);
		Buffer.addShort(par.getChannel().getNumber());
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETCHPARAM")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			int value = Buffer.getInt();
			return value;
		} else throw new HVException(-1 * ackCode); 
	}

	/**
	 * Sets one value on many channels: the count and the first channel each carry ':', the
	 * remaining channels are packed. {3,5} is sent as ':' 00 02 ':' 00 03 00 05; an empty array
	 * sends count 0 and no channel field.
	 */
	protected void setChannelsParams(short Slot, short[] channels, String nm, int v) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("SETCHPARAM");
		Buffer.addInt(lSession);
		Buffer.addShort(Slot);
		Buffer.addString(nm);
		Buffer.addInt(v);
		Buffer.addShort((short)channels.length);
		try {
			Buffer.addShort(channels[0]);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// no channels given
		}
		for (int i = 1; i < channels.length; i++) 
			Buffer.addShortNoSep(channels[i]);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("SETCHPARAM")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
		} else throw new HVException(-1 * ackCode); 		
	}
	
	/**
	 * Reads one parameter from several channels as strings; "Name" switches to GETCHNAME and omits
	 * the name field. Channel lists are encoded as in setChannelsParams.
	 */
	protected String[] getChannelsParams(short Slot, short[] channels, String nm) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		String str;
		if (nm.equals("Name")) Buffer.addHeader("GETCHNAME");
		else Buffer.addHeader("GETCHPARAM");
		Buffer.addInt(lSession);
		Buffer.addShort(Slot);
		if (!nm.equals("Name")) Buffer.addString(nm);
		Buffer.addShort((short)channels.length);
		try {
			Buffer.addShort(channels[0]);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// no channels given
		}
		for (int i = 1; i < channels.length; i++) 
			Buffer.addShortNoSep(channels[i]);
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!nm.equals("Name")) {
			if (!Buffer.getCmdEcho().equals("GETCHPARAM")) {
				throw new HVException(HVException.CAENHV_COMM);
			}
		} else {
			if (!Buffer.getCmdEcho().equals("GETCHNAME")) {
				throw new HVException(HVException.CAENHV_COMM);
			}
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			str = Buffer.getString();
			String[] value = new String[channels.length];
			if (nm.equals("Name")) {
				// Names arrive as NUL-terminated strings after one skipped byte, each terminator
				// skipped before the next string.
				byte[] ar = Buffer.getBytes(1);
				for (int i = 0; i < channels.length-1; i++) {
                    value[i] = Buffer.getStringList();
					ar = Buffer.getBytes(1);
                }
                value[channels.length-1] = Buffer.getStringList();
			} else {
				// Values are packed ints after one skipped byte, returned as decimal strings in
				// channel order.
				byte[] ar = Buffer.getBytes(1);
				for (int i = 0; i < channels.length; i++) {
                    value[i] = String.valueOf(Buffer.getIntList());
                }
			}
			return value;
		} else {
			throw new HVException(-1 * ackCode); 
		}
	}
	
	/**
	 * Board requests list the parameter name first, then a count of 1 and the slot number.
	 */
	private int getBoardParam(HVParameter par) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("GETBDPARAM");
		Buffer.addInt(lSession);
		Buffer.addString(par.getName());
		Buffer.addShort((short)1);
		Buffer.addShort(par.getBoard().getSlot());
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("GETBDPARAM")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
			int value = Buffer.getInt();
			return value;
		} else throw new HVException(-1 * ackCode); 
	}

	/**
	 * Routes to the board or channel setter depending on whether the parameter has a channel.
	 */
	protected void setParam(HVParameter par, int value) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		if (par.getChannel() == null) setBoardParam(par, value);
		else setChannelParam(par, value);
	}
	
	/**
	 * Field order is slot, name, value, count 1, channel number.
	 */
	protected void setChannelParam(HVParameter par, int value) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("SETCHPARAM");
		Buffer.addInt(lSession);
		Buffer.addShort(par.getChannel().getBoard().getSlot());
		Buffer.addString(par.getName());
		Buffer.addInt(value);
		Buffer.addShort((short)1);
		Buffer.addShort(par.getChannel().getNumber());
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("SETCHPARAM")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
		} else throw new HVException(-1 * ackCode); 
	}

	/**
	 * Field order is name, value, count 1, slot number.
	 */
	protected void setBoardParam(HVParameter par, int value) throws HVException {
		if (!isConnected) throw new HVException(HVException.CAENHV_NOTCONNECTED);
		IOBuffer Buffer = new IOBuffer();
		Buffer.addHeader("SETBDPARAM");
		Buffer.addInt(lSession);
		Buffer.addString(par.getName());
		Buffer.addInt(value);
		Buffer.addShort((short)1);
		Buffer.addShort(par.getBoard().getSlot());
        synchronized (_lock) {
            Buffer.SendCommand();
            try {
                Buffer.GetResponse();
            } catch (IOException err) {
                throw new HVException(HVException.CAENHV_COMM);
            }
        }
		if (!Buffer.getCmdEcho().equals("SETBDPARAM")) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		if (Buffer.getInt() != lSession) {
			throw new HVException(HVException.CAENHV_COMM);
		}
		short ackCode = Buffer.getShort();
		if (ackCode == 0) {
			String str = Buffer.getString();
		} else throw new HVException(-1 * ackCode); 
	}
	
}
