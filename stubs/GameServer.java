// A plain stand-in for the game server, for running and testing the client locally. It is not a rebuild of
// the real server: it keeps a tiny deterministic world (GameWorld) and answers each client command the way the
// client's own code (MessageBuffer.onMessage / processResponse, Rules, PlayerRecord) expects.
//
// Start:  javac -d target/stubs stubs/*.java && java -cp target/stubs stubs.GameServer 7000
// Tests:  GameServer s = new GameServer(0); int port = s.start(); ... s.stop();
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wire format (both ways): u16le length, then that many bytes. Client frames hold one command: u8 op + payload.
 * Server frames hold one or more ops back to back (body kept under 4000 bytes). Integers little-endian,
 * strings u8 length (or FF u16le) + Latin-1 bytes, xy = one byte, x low nibble, y high nibble.
 *
 * Small API for tests: start() returns the bound port (127.0.0.1 only), stop(), disconnectAll() (the server
 * closes every connection), setPingMillis(ms) (op 20 interval, 0 = off), setAccount(stage, level, flag)
 * (op 51 sent at login), setStartLevel(n) (setting 0 of new players), setHitBack(n) (damage an attack target
 * deals back), received() / await(id, ms)
 * (the client commands seen so far as "msgId args...", e.g. "3027 1", "3026 null Hello").
 */
public final class GameServer {
    static final int VIEW = 15, CENTRE = 7;
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};

    /** The shop list, sorted by price (buy and sell order are the same, so list indices match the client's). */
    private static final int[] SHOP = {7, 1, 8, 2, 4, 5, 3, 6};
    private static final String[] SERVICE_NAMES = {"", "Heal", "Rest", "Blessing"};
    private static final int[] SERVICE_PRICES = {0, 20, 30, 100};
    private static final String[] NPC_LINES = {"Trade", "Storage", "Services", "Options", "Any news?"};

    private final int requestedPort;
    private final GameWorld world = new GameWorld();
    private final Map<String, Player> players = new HashMap<String, Player>();
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final List<String> received = new ArrayList<String>();
    private MapCoder coder;
    private ServerSocket server;
    private Thread acceptThread;
    private volatile boolean running;
    private volatile int pingMillis = 10000;
    private volatile int accountStage = 1, accountLevel = 20, hitBack = 20;
    private volatile boolean accountFlag;
    private volatile int startLevel = 1;
    private volatile boolean quiet;
    private volatile boolean scrolling = true;

    public GameServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws Exception {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 7000);
        int port = s.start();
        System.out.println("stand-in game server listening on 127.0.0.1:" + port + " (type 'kick' to close all connections)");
        java.io.BufferedReader console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.trim().equals("kick")) {
                s.disconnectAll();
            } else if (line.trim().equals("quit")) {
                s.stop();
                return;
            } else if (line.trim().length() > 0) {
                System.out.println(s.command(line) ? "sent: " + line.trim() : "not sent: " + line.trim());
            }
        }
        s.acceptThread.join();
    }

    // ------------------------------------------------------------------ API

    public synchronized int start() throws IOException {
        if (coder == null) {
            coder = MapCoder.load();
            for (int v : GameWorld.ALL_VALUES) {
                if (!coder.has(v)) {
                    throw new IOException("dictionary.dat lacks the cell value 0x" + Integer.toHexString(v));
                }
            }
            if (!coder.has(0)) {
                throw new IOException("dictionary.dat lacks the end pair 0x0000");
            }
        }
        server = bind(requestedPort);
        running = true;
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "game-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return server.getLocalPort();
    }

    /** Port 0 picks a free port below 32768 (the client keeps some ports in a short). */
    private static ServerSocket bind(int port) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        if (port == 0) {
            java.util.Random random = new java.util.Random();
            for (int i = 0; i < 100; i++) {
                try {
                    return new ServerSocket(20000 + random.nextInt(12000), 50, local);
                } catch (IOException busy) {
                    // try another one
                }
            }
        }
        return new ServerSocket(port, 50, local);
    }

    public int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        disconnectAll();
    }

    /** The server side closes every open connection (the client then shows its logged-out screen). */
    public void disconnectAll() {
        for (Session s : sessions) {
            s.close();
        }
    }

    public GameServer setPingMillis(int ms) {
        pingMillis = ms;
        return this;
    }

    public GameServer setAccount(int stage, int level, boolean flag) {
        accountStage = stage;
        accountLevel = level;
        accountFlag = flag;
        return this;
    }

    /** Setting 0 (the level) new players start with (default 1; 5 or more changes the client's exit offer). */
    public GameServer setStartLevel(int level) {
        startLevel = level;
        return this;
    }

    public GameServer setHitBack(int damage) {
        hitBack = damage;
        return this;
    }

    /** false: steps move the player but the window never scrolls (no 2011 strips), so the client reaches its window edge. */
    public GameServer setScrolling(boolean on) {
        scrolling = on;
        return this;
    }

    public GameServer setQuiet(boolean q) {
        quiet = q;
        return this;
    }

    /**
     * Pushes a server event to every logged-in session (console lines, or tests), also keeping it in the
     * player's state: "set S V" (setting S 0..5 = ops 154, 153, 155, 126, 151, 152; 4 reaching 0 = death),
     * "stats" (the bulk 150 again), "slot N V" (141, or 142 for V 0), "slots" (140 again), "look V" (160),
     * "account STAGE LEVEL FLAG" (51), "tile X Y V" (110: window cell X,Y gets the top value V, e.g. 0x9009),
     * "toast TEXT" / "note TEXT" (180 / 181), "request N" (request N 0..7 of the 3033 cycle, unasked: the client
     * keeps it pending).
     * Returns false for an unknown line or when nobody is logged in.
     */
    public boolean command(String line) {
        String[] w = line.trim().split("\\s+");
        boolean sent = false;
        for (Session s : sessions) {
            Player p = s.player;
            if (p == null) {
                continue;
            }
            Frame f = new Frame();
            try {
                if (w[0].equals("set") && w.length == 3) {
                    int v = Integer.decode(w[2]);
                    switch (Integer.parseInt(w[1])) {
                        case 0: p.rank = v; f.op(154).u8(v); break;
                        case 1: p.score = v; f.op(153).i32(v); break;
                        case 2: p.money = v; f.op(155).i32(v); break;
                        case 3: p.xp = v; f.op(126).u8(v); break;
                        case 4: p.hp = v; f.op(151).u8(v); break;
                        case 5: p.mana = v; f.op(152).u8(v); break;
                        default: return false;
                    }
                } else if (w[0].equals("stats") && w.length == 1) {
                    f.op(150).u8(p.hp).u8(p.mana).i32(p.score).u8(p.rank).i32(p.money);
                } else if (w[0].equals("slot") && w.length == 3) {
                    int n = Integer.parseInt(w[1]), v = Integer.decode(w[2]);
                    p.slots[n] = v;
                    if (v == 0) {
                        f.op(142).u8(n + 1);
                    } else {
                        f.op(141).u8(n + 1).u16(v);
                    }
                } else if (w[0].equals("slots") && w.length == 1) {
                    f.op(140).u16s(p.slots);
                } else if (w[0].equals("look") && w.length == 2) {
                    p.look = Integer.decode(w[1]);
                    f.op(160).u16(p.look);
                } else if (w[0].equals("account") && w.length == 4) {
                    setAccount(Integer.parseInt(w[1]), Integer.parseInt(w[2]), !w[3].equals("0"));
                    f.op(51).u16(accountStage).u8(accountLevel).u8(accountFlag ? 1 : 0);
                } else if (w[0].equals("tile") && w.length == 4) {
                    f.op(110).xy(Integer.parseInt(w[1]), Integer.parseInt(w[2])).u16(Integer.decode(w[3]));
                } else if ((w[0].equals("toast") || w[0].equals("note")) && w.length >= 2) {
                    f.op(w[0].equals("toast") ? 180 : 181).str(line.trim().split("\\s+", 2)[1]);
                } else if (w[0].equals("request") && w.length == 2) {
                    f = s.requestFrame(Integer.parseInt(w[1]), 0);
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
            s.send(f);
            sent = true;
        }
        return sent;
    }

    public int sessionCount() {
        return sessions.size();
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    /**
     * Waits for a client command with that message id (e.g. 3003) that no earlier await returned, and returns it
     * as text (e.g. "3027 1"); null on timeout.
     */
    public String await(int messageId, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        String id = String.valueOf(messageId);
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++) {
                    String r = received.get(i);
                    if (!taken.contains(i) && (r.equals(id) || r.startsWith(id + " "))) {
                        taken.add(i);
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    private final Set<Integer> taken = new HashSet<Integer>();

    private void record(String s) {
        synchronized (received) {
            received.add(s);
            received.notifyAll();
        }
        log("<- " + s);
    }

    private void log(String s) {
        if (!quiet) {
            System.out.println("[game] " + s);
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = server.accept();
                final Session s = new Session(socket);
                sessions.add(s);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        s.run();
                    }
                }, "game-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    // ------------------------------------------------------------------ frames to the client

    /** One server frame: ops with their fields; map cells are written bit by bit (LSB first). */
    static final class Frame {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();
        private int bits, nbits;

        Frame op(int op) {
            flushBits();
            b.write(op);
            return this;
        }

        Frame u8(int v) {
            flushBits();
            b.write(v & 0xff);
            return this;
        }

        Frame u16s(int[] values) {
            for (int v : values) {
                u16(v);
            }
            return this;
        }

        Frame u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Frame i32(int v) {
            u16(v);
            return u16(v >>> 16);
        }

        Frame xy(int x, int y) {
            return u8((y & 15) << 4 | (x & 15));
        }

        Frame str(String s) {
            if (s == null) {
                s = "";
            }
            if (s.length() >= 255) {
                u8(255);
                u16(s.length());
            } else {
                u8(s.length());
            }
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                b.write(c < 128 ? c : '?');
            }
            return this;
        }

        void bit(int v) {
            if (v != 0) {
                bits |= 1 << nbits;
            }
            if (++nbits == 8) {
                b.write(bits);
                bits = 0;
                nbits = 0;
            }
        }

        private void flushBits() {
            if (nbits > 0) {
                b.write(bits);
                bits = 0;
                nbits = 0;
            }
        }

        boolean isEmpty() {
            return b.size() == 0;
        }

        byte[] body() {
            flushBits();
            return b.toByteArray();
        }
    }

    // ------------------------------------------------------------------ players (kept by name across connections)

    static final class Player {
        final String name;
        int level, x = GameWorld.START_X, y = GameWorld.START_Y, ox, oy, facing = 2;
        int hp = 100, mana = 100, score, rank = 1, money = 500, xp;
        int look = 1;
        final int[] slots = new int[16];
        final int[] store = new int[70];
        int requestStep;

        Player(String name) {
            this.name = name;
            slots[0] = 1;
            slots[1] = 2;
            slots[9] = 3;
            slots[10] = 4;
            store[0] = 8;
            store[1] = 6;
            store[2] = 2;
        }
    }

    // ------------------------------------------------------------------ one connection

    private final class Session {
        private final Socket socket;
        private OutputStream out;
        private final MapCoder cells = coder.copy();
        private volatile Player player;
        private final Set<Integer> visible = new HashSet<Integer>();
        private int talkTarget = -1;
        private int exchangeId = -1, exchangeCount;
        /** After 187 + 75 the client shows its transition (4001) and sends 3004: it then waits for a window. */
        private boolean refreshPending;
        private volatile boolean closed;
        private DataInputStream in;
        private int readPos, readEnd;
        private byte[] cmd;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            log("connection from " + socket.getRemoteSocketAddress());
            try {
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                in = new DataInputStream(socket.getInputStream());
                startPings();
                while (!closed) {
                    int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    cmd = new byte[len];
                    in.readFully(cmd);
                    if (len == 0) {
                        continue;
                    }
                    readPos = 1;
                    readEnd = len;
                    try {
                        handle(cmd[0] & 0xff);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        log("short command op " + (cmd[0] & 0xff) + " (" + len + " bytes)");
                    }
                }
            } catch (EOFException | SocketException e) {
                // connection ended
            } catch (IOException e) {
                log("connection error: " + e);
            } catch (RuntimeException e) {
                log("stand-in error, connection dropped: " + e);
            } finally {
                close();
                sessions.remove(this);
                log("connection closed" + (player != null ? " (" + player.name + ")" : ""));
            }
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void startPings() {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    while (!closed) {
                        int ms = pingMillis;
                        try {
                            Thread.sleep(ms > 0 ? ms : 500);
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (ms > 0 && player != null && !closed) {
                            send(new Frame().op(20));
                        }
                    }
                }
            }, "game-ping");
            t.setDaemon(true);
            t.start();
        }

        synchronized void send(Frame f) {
            if (f.isEmpty() || closed) {
                return;
            }
            byte[] body = f.body();
            if (body.length > 4000) {
                throw new IllegalStateException("frame too long: " + body.length);
            }
            try {
                byte[] all = new byte[body.length + 2];
                all[0] = (byte) body.length;
                all[1] = (byte) (body.length >> 8);
                System.arraycopy(body, 0, all, 2, body.length);
                out.write(all);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        // ---- reading command fields

        private int u8() {
            if (readPos >= readEnd) {
                throw new ArrayIndexOutOfBoundsException();
            }
            return cmd[readPos++] & 0xff;
        }

        private int u16() {
            return u8() | u8() << 8;
        }

        private int i32() {
            return u16() | u16() << 16;
        }

        private String str() {
            int n = u8();
            if (n == 255) {
                n = u16();
            }
            StringBuilder sb = new StringBuilder(n);
            for (int i = 0; i < n; i++) {
                sb.append((char) u8());
            }
            return sb.toString();
        }

        private boolean atEnd() {
            return readPos == readEnd;
        }

        // ---- dispatch on the wire op

        private void handle(int op) {
            if (op == 10 || op == 11) {
                login(op);
                return;
            }
            if (op == 20) {
                record("3000");
                close();
                return;
            }
            if (player == null) {
                record("op " + op + " before login (ignored)");
                return;
            }
            Player p = player;
            switch (op) {
                case 30:
                    record("3001");
                    return;
                case 31:
                    record("3002");
                    return;
                case 153:
                    record("3003");
                    bye();
                    return;
                case 161:
                    record("3004");
                    p.x = p.ox + CENTRE;
                    p.y = p.oy + CENTRE + 1;
                    p.facing = 2;
                    if (refreshPending) {
                        refreshPending = false;
                        sendWorld(null);
                    }
                    return;
                case 51:
                    record("3007");
                    twoRequests();
                    return;
                case 41:
                    record("3008 " + u8() + " (lobby command, ignored)");
                    return;
                case 110:
                    slotAction(3009, u8() - 1);
                    return;
                case 111:
                    slotAction(3010, u8() - 1);
                    return;
                case 120:
                    slotAction(3011, u8() - 1);
                    return;
                case 131:
                    slotAction(3012, u8() - 1);
                    return;
                case 140:
                    select(u8());
                    return;
                case 152:
                    talk(u8());
                    return;
                case 163:
                    sell(u8());
                    return;
                case 168:
                    service((byte) u8());
                    return;
                case 130: {
                    int xy = u8();
                    attack(xy & 15, xy >> 4 & 15);
                    return;
                }
                case 160: {
                    int xy = u8();
                    door(xy & 15, xy >> 4 & 15);
                    return;
                }
                case 40:
                    record("3019 " + str() + " (lobby command, ignored)");
                    return;
                case 162: {
                    int index = u8();
                    buy(index, u8() - 1);
                    return;
                }
                case 164: {
                    int from = u8() - 1;
                    storeTake(from, u8() - 1);
                    return;
                }
                case 165: {
                    int from = u8() - 1;
                    storePut(from, u8() - 1);
                    return;
                }
                case 1:
                    record("3023 (lobby command, ignored)");
                    return;
                case 150:
                    chat(null, str());
                    return;
                case 151: {
                    String to = str();
                    chat(to, str());
                    return;
                }
                case 100:
                case 101:
                case 102:
                case 103:
                    step(op - 100);
                    return;
                case 42:
                    record("3028 " + str() + " (lobby command, ignored)");
                    return;
                case 50:
                    accountOption(u8() != 0);
                    return;
                case 52: {
                    String code = str();
                    boolean ok = u8() != 0;
                    record("3030 " + code + " " + (ok ? 1 : 0));
                    send(new Frame().op(181).str(ok ? "Code " + code + " noted." : "Code " + code + " not taken."));
                    return;
                }
                case 43:
                    record("3032 (lobby command, ignored)");
                    return;
                case 53:
                    record("3033");
                    nextRequest();
                    return;
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 69:
                    requestAnswer(op);
                    return;
                case 70: {
                    int id = i32();
                    exchangeEntry(id, i32());
                    return;
                }
                case 71: {
                    int id = i32();
                    int type = i32();
                    exchangeItem(id, type, i32());
                    return;
                }
                case 72: {
                    int id = i32();
                    int type = i32();
                    exchangeText(id, type, str());
                    return;
                }
                case 73:
                    record("3503 " + i32());
                    exchangeId = -1;
                    return;
                default:
                    record("unknown op " + op + " (ignored)");
            }
        }

        // ---- login and the world window

        private void login(int op) {
            String name;
            if (op == 10) {
                // 3024: u8 x4; str s0; i32; i32; str s1; str s2; u8; u8; u8 n; n x (u8,u8); str s3; u8.
                // op 10 is also 3031 (u8 n; n bytes; u8), which does not reload the client's dictionary.
                try {
                    readPos = 5;
                    name = str();
                    i32();
                    i32();
                    str();
                    str();
                    u8();
                    u8();
                    int n = u8();
                    readPos += 2 * n;
                    str();
                    u8();
                    if (!atEnd()) {
                        throw new ArrayIndexOutOfBoundsException();
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    record("3031 (ignored)");
                    return;
                }
                record("3024 " + name);
            } else {
                // 3025: u8; u8; bool; u8; str s0; i32; i32; str s1; str s2; u8 n; n x (u8,u8); str s3; u8.
                // s0 = the player's name (syravel.Main sends 3025 with s0 username, s1 password).
                readPos = 5;
                name = str();
                record("3025 " + name);
            }
            cells.reset();
            name = name.trim();
            if (name.length() == 0) {
                send(new Frame().op(11).str("Please enter a name."));
                close();
                return;
            }
            Player p;
            synchronized (players) {
                p = players.get(name.toLowerCase());
                if (p == null) {
                    p = new Player(name);
                    p.rank = startLevel;
                    players.put(name.toLowerCase(), p);
                }
            }
            if (p.hp <= 0) {
                // back after a death: fresh hit points at the start
                p.hp = 100;
                p.level = 0;
                p.x = GameWorld.START_X;
                p.y = GameWorld.START_Y;
            }
            player = p;
            talkTarget = -1;
            exchangeId = -1;
            sendWorld(null);
            send(new Frame().op(150).u8(p.hp).u8(p.mana).i32(p.score).u8(p.rank).i32(p.money)
                    .op(126).u8(p.xp).op(140).u16s(p.slots).op(160).u16(p.look)
                    .op(51).u16(accountStage).u8(accountLevel).u8(accountFlag ? 1 : 0));
        }

        /** The full window around the player (100), then the minimap origin (105) and the units in view. */
        private void sendWorld(Frame before) {
            Player p = player;
            p.ox = p.x - CENTRE;
            p.oy = p.y - CENTRE;
            Frame f = before != null ? before : new Frame();
            f.op(100);
            for (int j = 0; j < VIEW; j++) {
                for (int i = 0; i < VIEW; i++) {
                    cells.writeCell(f, world.cell(p.level, p.ox + i, p.oy + j));
                }
            }
            send(f);
            visible.clear();
            Frame g = new Frame().op(105).u16(p.x).u16(p.y).u8(p.level);
            for (GameWorld.Unit u : GameWorld.UNITS) {
                if (inView(u)) {
                    visible.add(u.id);
                    place(g, u);
                }
            }
            send(g);
        }

        private boolean inView(GameWorld.Unit u) {
            Player p = player;
            return u.level == p.level && u.x >= p.ox && u.y >= p.oy && u.x < p.ox + VIEW && u.y < p.oy + VIEW;
        }

        private void place(Frame f, GameWorld.Unit u) {
            f.op(127).u8(u.id).xy(u.x - player.ox, u.y - player.oy).u8(u.facing).str(u.name).u8(u.rank).u16(u.look).u8(0);
        }

        private void step(int d) {
            record("3027 " + d);
            Player p = player;
            int nx = p.x + DX[d], ny = p.y + DY[d];
            int kind = world.kind(p.level, nx, ny);
            p.facing = d;
            talkTarget = -1;
            if (!GameWorld.walkable(kind)) {
                // the client moved into a cell the server holds blocked: put it back with the full window
                log("   step into a blocked cell (" + nx + "," + ny + "): window sent again");
                sendWorld(null);
                return;
            }
            int before = Math.abs(d % 2 == 0 ? p.y - p.oy - CENTRE : p.x - p.ox - CENTRE);
            p.x = nx;
            p.y = ny;
            int after = Math.abs(d % 2 == 0 ? p.y - p.oy - CENTRE : p.x - p.ox - CENTRE);
            if (after > before && scrolling) {
                scroll(d);
            }
        }

        /** Moves the window one cell in direction d: units leaving (125), the new edge (101+d), units entering (127). */
        private void scroll(int d) {
            Player p = player;
            Frame f = new Frame();
            p.ox += DX[d];
            p.oy += DY[d];
            Set<Integer> now = new HashSet<Integer>();
            for (GameWorld.Unit u : GameWorld.UNITS) {
                if (inView(u)) {
                    now.add(u.id);
                }
            }
            for (Integer id : visible) {
                if (!now.contains(id)) {
                    f.op(125).u8(id);
                    if (talkTarget == id) {
                        talkTarget = -1;
                    }
                }
            }
            f.op(101 + d);
            for (int k = 0; k < VIEW; k++) {
                int i = d == 1 ? VIEW - 1 : d == 3 ? 0 : k;
                int j = d == 0 ? 0 : d == 2 ? VIEW - 1 : k;
                cells.writeCell(f, world.cell(p.level, p.ox + i, p.oy + j));
            }
            for (GameWorld.Unit u : GameWorld.UNITS) {
                if (now.contains(u.id) && !visible.contains(u.id)) {
                    place(f, u);
                }
            }
            visible.clear();
            visible.addAll(now);
            send(f);
        }

        private void door(int wx, int wy) {
            record("3018 " + wx + " " + wy);
            Player p = player;
            int x = p.ox + wx, y = p.oy + wy;
            int[] to = world.kind(p.level, x, y) == GameWorld.DOOR ? GameWorld.doorTarget(p.level, x, y) : null;
            Frame f = new Frame().op(176);
            if (to == null) {
                f.op(180).str("The door does not open.");
            } else {
                p.level = to[0];
                p.x = to[1];
                p.y = to[2];
                p.facing = 2;
            }
            talkTarget = -1;
            sendWorld(f);
        }

        // ---- bump actions

        private void attack(int vx, int vy) {
            record("3017 " + vx + " " + vy);
            Player p = player;
            int tx = p.x + vx - CENTRE, ty = p.y + vy - CENTRE;
            int wx = tx - p.ox, wy = ty - p.oy;
            if (world.kind(p.level, tx, ty) != GameWorld.TARGET) {
                send(new Frame().op(180).str("Nothing to attack there."));
                return;
            }
            int damage = 8 + (tx * 3 + ty + p.xp) % 5;
            int left = world.hitTarget(p.level, tx, ty, damage);
            Frame f = new Frame().op(130).xy(wx, wy).u8(0 + 1).op(131).xy(wx, wy).u8(0 + 1).str("-" + damage);
            p.score += damage;
            p.xp += 10;
            f.op(153).i32(p.score);
            if (p.xp >= 100) {
                p.xp -= 100;
                p.rank++;
                f.op(154).u8(p.rank).op(181).str("You reach level " + p.rank + ".");
            }
            f.op(126).u8(p.xp);
            if (left <= 0) {
                f.op(115).xy(wx, wy);
                cells.writeCell(f, world.cell(p.level, tx, ty));
                f.op(181).str("The target breaks.");
            } else if (hitBack > 0) {
                p.hp = Math.max(0, p.hp - hitBack);
                f.op(131).xy(p.x - p.ox, p.y - p.oy).u8(1 + 1).str("-" + hitBack).op(151).u8(p.hp);
            }
            send(f);
        }

        private void select(int id) {
            record("3013 " + id);
            GameWorld.Unit u = GameWorld.unit(id);
            if (u != null && visible.contains(id)) {
                send(new Frame().op(170).u8(id).str("Hello, " + player.name + "."));
            }
        }

        private void talk(int id) {
            record("3014 " + id);
            GameWorld.Unit u = GameWorld.unit(id);
            if (u == null || u.rank != 3 || !visible.contains(id)) {
                send(new Frame().op(173));
                return;
            }
            talkTarget = id;
            Frame f = new Frame().op(170).u8(id).str("Welcome, " + player.name + "! What do you need?");
            f.op(172).u8(NPC_LINES.length);
            for (String line : NPC_LINES) {
                f.str(line);
            }
            send(f);
        }

        private void bye() {
            if (talkTarget >= 0) {
                int id = talkTarget;
                talkTarget = -1;
                send(new Frame().op(170).u8(id).str("Goodbye, " + player.name + "."));
            }
        }

        private void chat(String to, String text) {
            record("3026 " + to + " " + text);
            if (to != null) {
                for (Session s : sessions) {
                    if (s.player != null && s.player.name.equalsIgnoreCase(to)) {
                        s.send(new Frame().op(171).str(player.name).str(text));
                        return;
                    }
                }
                GameWorld.Unit u = GameWorld.unitNamed(to);
                if (u != null) {
                    send(new Frame().op(171).str(u.name).str("You wrote: " + text));
                } else {
                    send(new Frame().op(181).str(to + " is not here."));
                }
                return;
            }
            if (talkTarget >= 0) {
                npcLine(talkTarget, text);
                return;
            }
            GameWorld.Unit near = null;
            for (GameWorld.Unit u : GameWorld.UNITS) {
                if (visible.contains(u.id) && (near == null || u.rank == 1)) {
                    near = u;
                }
            }
            if (near == null) {
                send(new Frame().op(180).str("Nobody hears you."));
            } else {
                send(new Frame().op(170).u8(near.id).str(player.name + " says: " + text));
            }
        }

        /** A line chosen from the NPC's reply menu: said back, and trade/storage/services/options open. */
        private void npcLine(int id, String line) {
            Frame f = new Frame().op(170).u8(id).str(line + " - " + npcAnswer(line));
            Player p = player;
            if (line.equals("Trade")) {
                f.op(175).str("Trader's goods").u8(SHOP.length);
                for (int item : SHOP) {
                    f.u16(item).str(GameWorld.ITEM_NAMES[item]).str(GameWorld.ITEM_TEXT[item]).str("")
                            .u16(GameWorld.ITEM_PRICE[item]).u16(GameWorld.ITEM_PRICE[item] / 2);
                }
            } else if (line.equals("Storage")) {
                f.op(177).str("Storage").u16s(p.store);
            } else if (line.equals("Services")) {
                f.op(185).str("Services").u8(0).u8(SERVICE_NAMES.length - 1);
                for (int k = 1; k < SERVICE_NAMES.length; k++) {
                    f.u8(k).str(SERVICE_NAMES[k]).u16(SERVICE_PRICES[k]);
                }
            }
            if (!line.equals("Trade") && !line.equals("Storage") && !line.equals("Services") && !line.equals("Options")) {
                // the talk goes on: the reply menu again
                f.op(172).u8(NPC_LINES.length);
                for (String l : NPC_LINES) {
                    f.str(l);
                }
            }
            send(f);
            if (line.equals("Options")) {
                exchangeStart();
            }
        }

        private String npcAnswer(String line) {
            if (line.equals("Trade")) {
                return "Have a look.";
            } else if (line.equals("Storage")) {
                return "Your things are safe with me.";
            } else if (line.equals("Services")) {
                return "I can help you.";
            } else if (line.equals("Options")) {
                return "Let us see.";
            }
            Player p = player;
            return "You stand at " + p.x + "," + p.y + " with " + p.money + " coins.";
        }

        // ---- slots, shop, storage, services

        private void slotAction(int id, int slot) {
            record(id + " " + slot);
            Player p = player;
            if (slot < 0 || slot >= 16) {
                send(new Frame().op(180).str("No such slot."));
                return;
            }
            int item = p.slots[slot];
            String name = GameWorld.itemName(item);
            Frame f = new Frame();
            if (id == 3009) {
                // pick up what lies on the player's cell (map value class 9); 111 clears it from the map
                if (item != 0) {
                    f.op(180).str("That slot is not empty.");
                } else if (world.itemAt(p.level, p.x, p.y) == 0) {
                    f.op(180).str("Nothing lies here.");
                } else {
                    int found = world.takeItem(p.level, p.x, p.y);
                    p.slots[slot] = found;
                    f.op(111).xy(p.x - p.ox, p.y - p.oy).op(141).u8(slot + 1).u16(found)
                            .op(181).str("You pick up the " + GameWorld.itemName(found) + ".");
                }
            } else if (item == 0) {
                f.op(180).str("That slot is empty.");
            } else if (id == 3011) {
                int heal = GameWorld.ITEM_HEAL[item < GameWorld.ITEM_HEAL.length ? item : 0];
                if (heal == 0) {
                    f.op(180).str("You cannot use the " + name + ".");
                } else {
                    p.slots[slot] = 0;
                    p.hp = Math.min(100, p.hp + heal);
                    f.op(142).u8(slot + 1).op(151).u8(p.hp).op(131).xy(p.x - p.ox, p.y - p.oy).u8(2 + 1).str("+" + heal)
                            .op(181).str("You use the " + name + ".");
                }
            } else if (id == 3010) {
                // drop it on the player's cell; 110 lays the item picture on the map
                if (!world.dropItem(p.level, p.x, p.y, item)) {
                    f.op(180).str("Something already lies here.");
                } else {
                    p.slots[slot] = 0;
                    f.op(142).u8(slot + 1).op(110).xy(p.x - p.ox, p.y - p.oy).u16(GameWorld.V_ITEM)
                            .op(181).str("You drop the " + name + ".");
                }
            } else {
                String text = item < GameWorld.ITEM_TEXT.length ? GameWorld.ITEM_TEXT[item] : "";
                f.op(182).u16(item).str(name).str(" (slot " + (slot + 1) + ")").str(text);
            }
            send(f);
        }

        private void buy(int index, int slot) {
            record("3020 " + index + " " + slot);
            Player p = player;
            Frame f = new Frame();
            if (index < 0 || index >= SHOP.length || slot < 0 || slot >= 16) {
                f.op(180).str("That is not for sale.");
            } else {
                int item = SHOP[index];
                int price = GameWorld.ITEM_PRICE[item];
                if (p.money < price) {
                    f.op(180).str("Not enough money.");
                } else if (p.slots[slot] != 0) {
                    f.op(180).str("That slot is not empty.");
                } else {
                    p.money -= price;
                    p.slots[slot] = item;
                    f.op(141).u8(slot + 1).u16(item).op(155).i32(p.money)
                            .op(181).str("You buy the " + GameWorld.ITEM_NAMES[item] + " for " + price + ".");
                }
            }
            send(f);
        }

        private void sell(int index) {
            record("3015 " + index);
            Player p = player;
            Frame f = new Frame();
            int item = index >= 0 && index < SHOP.length ? SHOP[index] : -1;
            int slot = -1;
            for (int k = 0; k < 16 && item > 0; k++) {
                if (p.slots[k] == item) {
                    slot = k;
                    break;
                }
            }
            if (slot < 0) {
                f.op(180).str(item > 0 ? "You have no " + GameWorld.ITEM_NAMES[item] + "." : "I do not buy that.");
            } else {
                int price = GameWorld.ITEM_PRICE[item] / 2;
                p.slots[slot] = 0;
                p.money += price;
                f.op(142).u8(slot + 1).op(155).i32(p.money)
                        .op(181).str("You sell the " + GameWorld.ITEM_NAMES[item] + " for " + price + ".");
            }
            send(f);
        }

        private void storeTake(int place, int slot) {
            record("3021 " + place + " " + slot);
            Player p = player;
            Frame f = new Frame();
            if (place < 0 || place >= 70 || slot < 0 || slot >= 16 || p.store[place] == 0) {
                f.op(180).str("That storage place is empty.");
            } else if (p.slots[slot] != 0) {
                f.op(180).str("That slot is not empty.");
            } else {
                int item = p.store[place];
                p.store[place] = 0;
                p.slots[slot] = item;
                f.op(179).u8(place + 1).op(141).u8(slot + 1).u16(item)
                        .op(181).str("You take the " + GameWorld.itemName(item) + ".");
            }
            send(f);
        }

        private void storePut(int slot, int place) {
            record("3022 " + slot + " " + place);
            Player p = player;
            Frame f = new Frame();
            if (slot < 0 || slot >= 16 || place < 0 || place >= 70 || p.slots[slot] == 0) {
                f.op(180).str("That slot is empty.");
            } else if (p.store[place] != 0) {
                f.op(180).str("That storage place is taken.");
            } else {
                int item = p.slots[slot];
                p.slots[slot] = 0;
                p.store[place] = item;
                f.op(142).u8(slot + 1).op(178).u8(place + 1).u16(item)
                        .op(181).str("You store the " + GameWorld.itemName(item) + ".");
            }
            send(f);
        }

        private void service(int key) {
            record("3016 " + key);
            Player p = player;
            Frame f = new Frame();
            if (key < 1 || key >= SERVICE_NAMES.length) {
                f.op(180).str("No such service.");
            } else if (p.money < SERVICE_PRICES[key]) {
                f.op(180).str("Not enough money.");
            } else {
                p.money -= SERVICE_PRICES[key];
                f.op(155).i32(p.money);
                if (key == 1) {
                    p.hp = 100;
                    f.op(151).u8(p.hp);
                } else if (key == 2) {
                    p.mana = 100;
                    f.op(152).u8(p.mana);
                } else {
                    p.xp = Math.min(99, p.xp + 50);
                    f.op(126).u8(p.xp);
                }
                f.op(181).str(SERVICE_NAMES[key] + " done.");
            }
            send(f);
        }

        // ---- account and requests

        private void accountOption(boolean option) {
            record("3029 " + (option ? 1 : 0));
            // Taking the offer: the account moves to stage 1; any open request is reset.
            send(new Frame().op(69).str("").op(51).u16(Math.max(1, accountStage)).u8(accountLevel).u8(0)
                    .op(181).str(option ? "Offer taken (option on)." : "Offer taken."));
        }

        /** 3033: the next request of the cycle 60, 61, 62 (input 3), 62 (input 4), 63, 64, 65, 53. */
        private void nextRequest() {
            Player p = player;
            send(requestFrame(p.requestStep++ % 8, 2));
        }

        /** Request step 0..7 of the cycle; bits 2 = shown at once, 0 = unasked (the client keeps it pending). */
        Frame requestFrame(int step, int bits) {
            String who = GameWorld.WANDERER.name;
            Frame f = new Frame();
            switch (step) {
                case 0:
                    f.op(60).str(who).u8(bits).str(who + " offers you a bonus pack.").str("Bonus pack").str("offer").str("");
                    break;
                case 1:
                    f.op(61).str(who).u8(bits).str(who + " asks you to join the group.").str("");
                    break;
                case 2:
                    f.op(62).str(who).u8(bits).str(who + " asks for your motto.").u8(1);
                    break;
                case 3:
                    f.op(62).str(who).u8(bits).str(who + " asks for a number.").u8(3);
                    break;
                case 4:
                    f.op(63).str(who).u8(bits).str(who + " wants you to choose.").u16(3).str("Red").str("Green").str("Blue");
                    break;
                case 5:
                    f.op(64).str(who).u8(bits).str(who + " sends you a note.").str("");
                    break;
                case 6:
                    f.op(65).str(who);
                    break;
                default:
                    f.op(53).str(who).str(player.name);
                    break;
            }
            return f;
        }

        /** 3007: two requests at once; the client takes the first and refuses the second (3040). */
        private void twoRequests() {
            String a = GameWorld.WANDERER.name, b = GameWorld.TRADER.name;
            send(new Frame().op(61).str(a).u8(2).str(a + " asks you to trade.").str("")
                    .op(64).str(b).u8(2).str(b + " has a note for you.").str(""));
        }

        private void requestAnswer(int op) {
            String id = str();
            Frame f = new Frame();
            switch (op) {
                case 60: {
                    int ok = u8();
                    record("3034 " + id + " " + ok);
                    f.op(181).str(id + ": offer " + (ok != 0 ? "paid." : "not paid."));
                    break;
                }
                case 61: {
                    int ok = u8();
                    record("3035 " + id + " " + ok);
                    f.op(181).str(id + ": you " + (ok != 0 ? "agreed." : "declined."));
                    break;
                }
                case 62: {
                    int ok = u8();
                    String text = str();
                    record("3036 " + id + " " + ok + " " + text);
                    f.op(181).str(id + (ok != 0 ? " read your answer: " + text : ": no answer."));
                    break;
                }
                case 63: {
                    int ok = u8();
                    int count = (short) u16();
                    record("3037 " + id + " " + ok + " " + count);
                    f.op(181).str(id + ": " + (ok != 0 ? "choice " + count + " taken." : "no choice."));
                    break;
                }
                case 64:
                    record("3038 " + id);
                    f.op(181).str(id + ": note read.");
                    break;
                case 65: {
                    int a = (short) u16(), b = (short) u16();
                    record("3039 " + id + " " + a + " " + b);
                    f.op(181).str(id + " got your settings " + a + "/" + b + ".");
                    break;
                }
                default:
                    record("3040 " + id);
                    f.op(180).str("Your answer is still pending" + (id.length() > 0 ? " (" + id + ")." : "."));
                    break;
            }
            send(f);
        }

        // ---- server dialog exchange (70-75, 186, 187)

        private void exchangeStart() {
            exchangeId = ++exchangeCount;
            exchangeMenu();
        }

        private void exchangeMenu() {
            Frame f = new Frame().op(70).i32(exchangeId).str("Options").op(71).str("Choose what to do.").u8(0);
            menu(f, new int[] {1, 2, 3, 4, 5, 9});
            send(f);
        }

        private void menu(Frame f, int[] ids) {
            f.op(74).u16(ids.length);
            for (int id : ids) {
                String label;
                char key;
                switch (id) {
                    case 1: label = "Read a page"; key = '1'; break;
                    case 2: label = "Write a line"; key = '2'; break;
                    case 3: label = "Pick an item"; key = '3'; break;
                    case 4: label = "Write to Wanderer"; key = '4'; break;
                    case 5: label = "Finish and refresh"; key = '5'; break;
                    case 8: label = "Back"; key = '*'; break;
                    default: label = "Close"; key = '0'; break;
                }
                f.i32(id).str(label).u8(key).u8(0);
            }
        }

        private void exchangeEntry(int id, int entry) {
            record("3500 " + id + " " + entry);
            if (entry == 11 || exchangeId < 0 || id != exchangeId) {
                exchangeStart();
                return;
            }
            Frame f = new Frame();
            switch (entry) {
                case 1:
                    f.op(70).i32(id).str("Page").op(71).str("This is page " + id + " of the stand-in server. "
                            + player.name + " stands at " + player.x + "," + player.y + ".").u8(0);
                    menu(f, new int[] {8, 9});
                    break;
                case 2:
                    // flags 9: bit 0 = the input edits, confirms (fire) and cancels (back); bit 3 = opens at once
                    f.op(70).i32(id).str("Write").op(72).str("Write a short line:").u16(20).u8(9);
                    menu(f, new int[] {9});
                    break;
                case 3: {
                    f.op(70).i32(id).str("Items").op(73).str("Pick an item").str("Item").str("Slot").str("Your items")
                            .u8(8);
                    List<Integer> slots = new ArrayList<Integer>();
                    for (int k = 0; k < 16; k++) {
                        if (player.slots[k] != 0) {
                            slots.add(k);
                        }
                    }
                    f.u16(slots.size());
                    for (int k : slots) {
                        int item = player.slots[k];
                        f.i32(item).str(GameWorld.itemName(item)).str("slot " + (k + 1))
                                .str(item < GameWorld.ITEM_TEXT.length ? GameWorld.ITEM_TEXT[item] : "");
                    }
                    menu(f, new int[] {8, 9});
                    break;
                }
                case 4:
                    exchangeId = -1;
                    f.op(186).str(GameWorld.WANDERER.name);
                    break;
                case 5:
                    exchangeId = -1;
                    refreshPending = true;
                    f.op(187).op(75);
                    break;
                case 8:
                    exchangeMenu();
                    return;
                default:
                    exchangeId = -1;
                    f.op(75);
                    break;
            }
            send(f);
        }

        private void exchangeItem(int id, int type, int item) {
            record("3501 " + id + " " + type + " " + item);
            Frame f = new Frame().op(70).i32(id).str("Items").op(71)
                    .str("You picked the " + GameWorld.itemName(item) + ".").u8(0);
            menu(f, new int[] {8, 9});
            send(f);
        }

        private void exchangeText(int id, int type, String text) {
            record("3502 " + id + " " + type + " " + text);
            Frame f = new Frame().op(70).i32(id).str("Write").op(71).str("You wrote: " + text).u8(0);
            menu(f, new int[] {8, 9});
            send(f);
        }
    }
}
