/*
 * A stand-in for the high-voltage power-supply crate, which these machines lack: a small TCP server
 * on 127.0.0.1:2527 that answers the commands of the client library (it.caen.hv.SY4527) in the
 * crate's binary protocol, so that the library, the program and the tests run. It models six slots
 * with a 4-channel board in slot 0 and a 6-channel board in slot 2; what can be set is stored and
 * read back, and what only a real crate measures (fans, voltages, load) has fixed plausible readings.
 *
 * By hand: java stubs/crate/CrateStandIn.java [user password]   (default admin admin)
 * then type "unplug N" or "plug N" to take the board out of slot N or put it back.
 */
package crate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CrateStandIn {

    public static final int PORT = 2527;
    public static final int SLOTS = 6;

    /* answer codes; a negative ack carries the HVException code of the client */
    private static final short OK = 0, NOT_RECOGNIZED = -1, NOT_ALLOWED = -2, SLOT_EMPTY = -3,
            READ_ONLY = -8, WRONG_FORMAT = -9, NO_ITEM = -17, INVALID = -18;

    /* item types and units as the client reads them */
    private static final int NUMERIC = 0, ONOFF = 1, STATUS = 2;
    private static final int AMPERE = 1, VOLT = 2, CELSIUS = 4, VPS = 7, SECONDS = 8;

    /* the item table that GETSYSINFO sends; channels hold items 0-8, boards item 9 */
    private static final String[] ITEM = {"V0Set", "I0Set", "VMon", "IMon", "Pw", "Status", "RUp", "RDWn", "Trip", "Temp"};
    private static final int V0SET = 0, I0SET = 1, VMON = 2, IMON = 3, PW = 4, STS = 5, TEMP = 9, CH_ITEMS = 9;
    private static final int[] TYPE = {NUMERIC, NUMERIC, NUMERIC, NUMERIC, ONOFF, STATUS, NUMERIC, NUMERIC, NUMERIC, NUMERIC};
    private static final boolean[] RW = {true, true, false, false, true, false, true, true, true, false};
    private static final int[] MAX = {80000, 300000, 80000, 300000, 1, 0xffff, 500, 500, 10000, 100};
    private static final int[] DEC = {1, 2, 1, 2, 0, 0, 0, 0, 1, 0};
    private static final int[] RES = {10, 100, 10, 100, 1, 1, 1, 1, 10, 1};
    private static final int[] UNIT = {VOLT, AMPERE, VOLT, AMPERE, 0, 0, VPS, VPS, SECONDS, CELSIUS};
    private static final int[] EXP = {0, -6, 0, -6, 0, 0, 0, 0, 0, 0};
    /* load on every channel in megaohm: IMon (0.01 uA) = VMon (0.1 V) * 10 / LOAD */
    private static final int LOAD = 10;
    private static final int INTERNAL_TRIP = 0x200;
    private static final int[] HV_FAN_RPM = {2000, 3000, 4000};

    private static class Board {
        String model, description;
        short serial, release;
        int temp = 32;
        String[] names;
        int[][] values;

        Board(String model, String description, int serial, int release, int channels) {
            this.model = model;
            this.description = description;
            this.serial = (short) serial;
            this.release = (short) release;
            names = new String[channels];
            values = new int[channels][CH_ITEMS];
            for (int c = 0; c < channels; c++) {
                names[c] = "CH" + c;
                values[c][I0SET] = 20000;
                values[c][6] = 50;
                values[c][7] = 50;
                values[c][8] = 10;
            }
        }
    }

    private static class Session {
        String user, time, address;
        Socket socket;
    }

    private final String user, password;
    private final Board[] boards = new Board[SLOTS];
    private final boolean[] plugged = new boolean[SLOTS];
    private final Map<Integer, Session> sessions = new LinkedHashMap<Integer, Session>();
    private final List<Socket> clients = new ArrayList<Socket>();
    private int nextSession = 1;
    private String systemName = "StandInCrate";
    private short fanSpeed = 1, clock = 0;
    private byte genConfig = 0, resetFlagsConfig = 0;
    private ServerSocket server;

    public CrateStandIn(String user, String password) {
        this.user = user;
        this.password = password;
        boards[0] = new Board("HVB-4", "4 Ch 3 kV/3 mA", 101, 0x0102, 4);
        boards[2] = new Board("HVB-6", "6 Ch 2 kV/200 uA", 202, 0x0305, 6);
        plugged[0] = true;
        plugged[2] = true;
    }

    public static void main(String[] args) throws IOException {
        CrateStandIn crate = args.length == 2 ? new CrateStandIn(args[0], args[1]) : new CrateStandIn("admin", "admin");
        crate.start();
        System.out.println("Crate stand-in listening on 127.0.0.1:" + PORT + " (unplug N / plug N)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 2 && (w[0].equals("plug") || w[0].equals("unplug"))) {
                boolean done = w[0].equals("plug") ? crate.plug(Integer.parseInt(w[1])) : crate.unplug(Integer.parseInt(w[1]));
                System.out.println(done ? "ok" : "no board for slot " + w[1]);
            }
        }
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread t = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "crate-accept");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
    }

    /** Takes the board out of its slot (live insertion). */
    public synchronized boolean unplug(int slot) {
        return setPlugged(slot, false);
    }

    /** Puts the board back into its slot. */
    public synchronized boolean plug(int slot) {
        return setPlugged(slot, true);
    }

    private boolean setPlugged(int slot, boolean in) {
        if (slot < 0 || slot >= SLOTS || boards[slot] == null) {
            return false;
        }
        plugged[slot] = in;
        return true;
    }

    /** The raw value that a channel's parameter holds now, as GETCHPARAM answers it. */
    public synchronized int channelValue(int slot, int channel, String name) {
        return value(boards[slot], channel, indexOf(name));
    }

    public synchronized String channelName(int slot, int channel) {
        return boards[slot].names[channel];
    }

    public synchronized short fanSpeed() {
        return fanSpeed;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                synchronized (this) {
                    clients.add(s);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }, "crate-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                byte[] answer = answer(new Request(request), s);
                out.write(ByteBuffer.allocate(4 + answer.length).putInt(answer.length).put(answer).array());
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                clients.remove(s);
                sessions.values().removeIf(x -> x.socket == s);
            }
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /** A request: the command name, then fields each after a ':' (channel lists after the first have none). */
    private static class Request {
        final ByteBuffer b;
        final String command;

        Request(byte[] data) {
            b = ByteBuffer.wrap(data);
            command = text();
        }

        private String text() {
            int start = b.position();
            while (b.hasRemaining() && b.get(b.position()) != ':') {
                b.get();
            }
            return new String(b.array(), start, b.position() - start, StandardCharsets.ISO_8859_1);
        }

        private void sep() {
            if (b.get() != ':') {
                throw new BufferUnderflowException();
            }
        }

        String string() {
            sep();
            return text();
        }

        int integer() {
            sep();
            return b.getInt();
        }

        short shortValue() {
            sep();
            return b.getShort();
        }

        byte byteValue() {
            sep();
            return b.get();
        }

        short[] list() {
            short[] l = new short[shortValue()];
            for (int i = 0; i < l.length; i++) {
                if (i == 0) {
                    sep();
                }
                l[i] = b.getShort();
            }
            return l;
        }
    }

    /** An answer: echo, session, ack, message, then fields. */
    private static class Answer {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(o);

        Answer(String echo) {
            raw(echo.getBytes(StandardCharsets.ISO_8859_1));
        }

        Answer(String echo, int session, short ack, String message) {
            this(echo);
            integer(session).shortValue(ack).string(message);
        }

        Answer raw(byte[] bytes) {
            o.write(bytes, 0, bytes.length);
            return this;
        }

        Answer sep() {
            o.write(':');
            return this;
        }

        Answer string(String s) {
            return sep().raw(s.getBytes(StandardCharsets.ISO_8859_1));
        }

        Answer integer(int v) {
            sep();
            return rawInt(v);
        }

        Answer rawInt(int v) {
            try {
                d.writeInt(v);
            } catch (IOException e) {
            }
            return this;
        }

        Answer shortValue(int v) {
            sep();
            return rawShort(v);
        }

        Answer rawShort(int v) {
            try {
                d.writeShort(v);
            } catch (IOException e) {
            }
            return this;
        }

        Answer byteValue(int v) {
            sep();
            o.write(v);
            return this;
        }
    }

    private static class Refused extends Exception {
        final short ack;

        Refused(short ack, String message) {
            super(message);
            this.ack = ack;
        }
    }

    private synchronized byte[] answer(Request r, Socket s) {
        String cmd = r.command;
        if (cmd.equals("LOGINSYSTEM")) {
            Answer a = new Answer(cmd);
            String u = r.string(), p = r.string();
            if (!u.equals(user) || !p.equals(password)) {
                return a.shortValue(NOT_ALLOWED).string("Login failed").o.toByteArray();
            }
            Session x = new Session();
            x.user = u;
            x.time = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date());
            x.address = s.getInetAddress().getHostAddress().replace(':', '.');
            x.socket = s;
            sessions.put(nextSession, x);
            return a.shortValue(OK).string("Login ok").integer(nextSession++).o.toByteArray();
        }
        int session = 0;
        try {
            session = r.integer();
            if (!sessions.containsKey(session)) {
                throw new Refused(NOT_ALLOWED, "Wrong session");
            }
            Answer a = new Answer(cmd, session, OK, "Ok");
            command(cmd, r, a, session);
            return a.o.toByteArray();
        } catch (Refused e) {
            return new Answer(cmd, session, e.ack, e.getMessage()).o.toByteArray();
        } catch (BufferUnderflowException | NegativeArraySizeException e) {
            return new Answer(cmd, session, WRONG_FORMAT, "Wrong format").o.toByteArray();
        }
    }

    private void command(String cmd, Request r, Answer a, int session) throws Refused {
        switch (cmd) {
            case "LOGOUT":
                sessions.remove(session);
                break;
            case "GETSYSCOMP":
                a.byteValue(1).shortValue(SLOTS).sep();
                for (int i = 0; i < SLOTS; i++) {
                    a.rawInt(board(i) != null ? (i << 16) | board(i).names.length : 0xff << 16);
                }
                break;
            case "TSTBDPRES": {
                int slot = slot(r.shortValue());
                Board b = board(slot);
                if (b == null) {
                    throw new Refused(SLOT_EMPTY, "Slot empty");
                }
                a.string(b.model).string(b.description).shortValue(b.serial).shortValue(b.release);
                break;
            }
            case "GETSYSINFO":
                systemInfo(a);
                break;
            case "GETCHPARAM": {
                Board b = present(slot(r.shortValue()));
                int item = channelItem(r.string());
                short[] chs = channels(b, r.list());
                a.sep();
                for (short c : chs) {
                    a.rawInt(value(b, c, item));
                }
                break;
            }
            case "SETCHPARAM": {
                Board b = present(slot(r.shortValue()));
                int item = channelItem(r.string());
                int v = r.integer();
                short[] chs = channels(b, r.list());
                if (!RW[item]) {
                    throw new Refused(READ_ONLY, "Read-only parameter");
                }
                for (short c : chs) {
                    b.values[c][item] = item == PW ? (v != 0 ? 1 : 0) : v;
                    value(b, c, STS);
                }
                break;
            }
            case "GETCHNAME": {
                Board b = present(slot(r.shortValue()));
                short[] chs = channels(b, r.list());
                a.sep();
                for (int i = 0; i < chs.length; i++) {
                    if (i > 0) {
                        a.o.write(0);
                    }
                    a.raw(b.names[chs[i]].getBytes(StandardCharsets.ISO_8859_1));
                }
                break;
            }
            case "SETCHNAME": {
                Board b = present(slot(r.shortValue()));
                String name = r.string();
                for (short c : channels(b, r.list())) {
                    b.names[c] = name;
                }
                break;
            }
            case "GETBDPARAM":
            case "SETBDPARAM": {
                if (!r.string().equals(ITEM[TEMP])) {
                    throw new Refused(NO_ITEM, "Parameter not present");
                }
                if (cmd.equals("SETBDPARAM")) {
                    r.integer();
                    throw new Refused(READ_ONLY, "Read-only parameter");
                }
                short[] slots = r.list();
                a.sep();
                for (short slot : slots) {
                    a.rawInt(present(slot(slot)).temp);
                }
                break;
            }
            case "GETSWREL":
                a.string("1.04.00");
                break;
            case "GETACTLOG": {
                a.shortValue(sessions.size());
                boolean first = true;
                for (Session x : sessions.values()) {
                    if (!first) {
                        a.o.write(';');
                        a.raw(x.user.getBytes(StandardCharsets.ISO_8859_1));
                    } else {
                        a.string(x.user);
                    }
                    first = false;
                    a.string("Admin").string("TCP/IP").string(x.time).string(x.address);
                }
                break;
            }
            case "GETSYSNAME":
                a.string(systemName);
                break;
            case "SETSYSNAME":
                systemName = r.string();
                break;
            case "GETHVFANSTAT":
                a.sep();
                for (int i = 0; i < 6; i++) {
                    fan(a, i < 4, HV_FAN_RPM[fanSpeed < 0 || fanSpeed > 2 ? 1 : fanSpeed]);
                }
                break;
            case "GETPWFANSTAT":
                a.sep();
                for (int i = 0; i < 3; i++) {
                    fan(a, true, 2500);
                }
                break;
            case "GETGENCFG":
                a.byteValue(genConfig);
                break;
            case "SETGENCFG": {
                byte mask = r.byteValue();
                genConfig = (byte) ((genConfig & ~mask) | (r.byteValue() & mask));
                break;
            }
            case "GETRSFLAGCFG":
                a.byteValue(resetFlagsConfig);
                break;
            case "SETRSFLAGCFG": {
                byte mask = r.byteValue();
                resetFlagsConfig = (byte) ((resetFlagsConfig & ~mask) | (r.byteValue() & mask));
                break;
            }
            case "GETFPIN":
                a.shortValue(0x0005);
                break;
            case "GETFPOUT":
                a.shortValue(0x0003);
                break;
            case "GETRSFLAG":
                a.byteValue(0x01);
                break;
            case "GETHVPSM":
                a.sep().raw(new byte[] {2, 1, 1, 2, 0});
                break;
            case "GETCPULOAD":
                a.string("12.5").string("9.8").string("7.1");
                break;
            case "GETMEMORYSTATUS":
                a.string("262144").string("118272").string("143872").string("45");
                break;
            case "GETPWVOLT":
                a.string("5.02").string("12.01").string("-12.03").string("3.31").string("48.10").string("24.00");
                break;
            case "GETCLKFREQ":
                a.byteValue(100);
                break;
            case "GETCMDQSTATUS":
                a.shortValue(0);
                break;
            case "GETFANSPEED":
                a.shortValue(fanSpeed);
                break;
            case "SETFANSPEED":
                fanSpeed = r.shortValue();
                break;
            case "GETHVCLKCFG":
                a.shortValue(clock);
                break;
            case "SETHVCLKCFG":
                clock = r.shortValue();
                break;
            case "KILL_1":
            case "KILL_2":
                for (Board b : boards) {
                    for (int c = 0; b != null && c < b.values.length; c++) {
                        b.values[c][PW] = 0;
                    }
                }
                break;
            case "CLRALARM_1":
            case "CLRALARM_2":
                for (Board b : boards) {
                    for (int c = 0; b != null && c < b.values.length; c++) {
                        b.values[c][STS] &= ~INTERNAL_TRIP;
                    }
                }
                break;
            default:
                throw new Refused(NOT_RECOGNIZED, "Command not recognized");
        }
    }

    private void systemInfo(Answer a) {
        List<Integer> slots = new ArrayList<Integer>();
        for (int i = 0; i < SLOTS; i++) {
            if (board(i) != null) {
                slots.add(i);
            }
        }
        if (slots.isEmpty()) {
            a.shortValue(0);
            return;
        }
        a.shortValue(ITEM.length).sep();
        for (int i = 0; i < ITEM.length; i++) {
            a.raw(Arrays.copyOf(ITEM[i].getBytes(StandardCharsets.ISO_8859_1), 10)).rawShort(TYPE[i]);
            a.o.write(RW[i] ? 0x80 : 0);
            a.o.write(0);
            if (TYPE[i] == ONOFF) {
                a.raw(Arrays.copyOf("On".getBytes(StandardCharsets.ISO_8859_1), 8));
                a.raw(Arrays.copyOf("Off".getBytes(StandardCharsets.ISO_8859_1), 8));
                a.rawShort(0);
            } else {
                a.rawInt(0).rawInt(MAX[i]).rawShort(DEC[i]).rawShort(RES[i]).rawShort(UNIT[i]).rawShort(EXP[i]).rawShort(0);
            }
        }
        a.shortValue(slots.size()).sep();
        for (int slot : slots) {
            a.rawShort(slot);
        }
        a.sep();
        for (int slot : slots) {
            a.rawShort(board(slot).names.length);
        }
        for (int slot : slots) {
            a.shortValue(1).sep().rawShort(TEMP);
            for (int c = 0; c < board(slot).names.length; c++) {
                a.shortValue(CH_ITEMS).sep();
                for (int i = 0; i < CH_ITEMS; i++) {
                    a.rawShort(i);
                }
            }
        }
    }

    private static void fan(Answer a, boolean present, int rpm) {
        a.o.write(present ? 1 : 0);
        a.o.write(present ? rpm >> 8 : 0);
        a.o.write(present ? rpm & 0xff : 0);
    }

    /**
     * A channel that is on follows its V0Set; when the current through the load exceeds I0Set it
     * trips: it goes off and its status shows the internal-trip bit. Status bit 0 means on.
     */
    private int value(Board b, int c, int item) {
        int[] v = b.values[c];
        if (v[PW] == 1 && v[V0SET] * 10 / LOAD > v[I0SET]) {
            v[PW] = 0;
            v[STS] |= INTERNAL_TRIP;
        }
        switch (item) {
            case VMON:
                return v[PW] == 1 ? v[V0SET] : 0;
            case IMON:
                return v[PW] == 1 ? v[V0SET] * 10 / LOAD : 0;
            case STS:
                return v[STS] | v[PW];
            default:
                return v[item];
        }
    }

    private Board board(int slot) {
        return plugged[slot] ? boards[slot] : null;
    }

    private static int slot(int slot) throws Refused {
        if (slot < 0 || slot >= SLOTS) {
            throw new Refused(INVALID, "Slot not valid");
        }
        return slot;
    }

    private Board present(int slot) throws Refused {
        if (board(slot) == null) {
            throw new Refused(SLOT_EMPTY, "Slot empty");
        }
        return board(slot);
    }

    private static short[] channels(Board b, short[] list) throws Refused {
        for (short c : list) {
            if (c < 0 || c >= b.names.length) {
                throw new Refused(INVALID, "Channel not present");
            }
        }
        return list;
    }

    private static int indexOf(String name) {
        for (int i = 0; i < ITEM.length; i++) {
            if (ITEM[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static int channelItem(String name) throws Refused {
        int i = indexOf(name);
        if (i < 0 || i >= CH_ITEMS) {
            throw new Refused(NO_ITEM, "Parameter not present");
        }
        return i;
    }
}
