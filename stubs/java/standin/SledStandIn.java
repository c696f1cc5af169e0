package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the SLED (the RFID/barcode sled the driver's SerProtocol talks to): a plain device
 * that answers the engine's frames from its own state, with the tags and barcode labels of a state
 * file (format at the top of stubs/sled-tags.txt). Frames: [0xA5][type][code][len low][len high]
 * [payload][xor], as SerProtocol describes.
 */
public class SledStandIn {
    private static final int T_WAKEUP = 0x01, T_SD = 0x02, T_SB = 0x03, T_RF = 0x04, T_EVENT = 0x45;
    private static final int EV_CONNECT = 112, EV_DISCONNECT = 113, EV_TAG = 0x20, EV_CUSTOM_TAG = 0x22, EV_BARCODE = 0xE4;
    /** Answer to a command the device does not know. */
    private static final int UNSUPPORTED = 255;

    /** One tag in the field: banks 0 reserved (kill + access password), 1 CRC+PC+EPC, 2 TID, 3 USER. */
    static class Tag {
        final byte[][] banks = new byte[4][];
        final boolean[] writeLocked = new boolean[4];
        final String[] dnaKeys = new String[3];
        final boolean[] dnaActive = new boolean[3];
        int rssiTenths;
        volatile boolean killed;

        int accessPassword() { return word32(banks[0], 4); }
        int killPassword() { return word32(banks[0], 0); }
        byte[] epc() { return Arrays.copyOfRange(banks[1], 4, 4 + 2 * (word32(banks[1], 0) >>> 11 & 0x1F)); }
    }

    private final Map<Integer, Integer> sd = new HashMap<>();
    private final Map<Integer, String> texts = new HashMap<>();
    private final Map<Integer, Integer> values = new HashMap<>();
    private final Map<Integer, Integer> module = new HashMap<>();
    private final Map<Integer, Integer> library = new HashMap<>();
    private final Map<String, Integer> sbParams = new HashMap<>();
    private final Map<Integer, Integer> sdDefaults;
    private final Map<Integer, Integer> valueDefaults, moduleDefaults, libraryDefaults;
    private final List<Tag> tags = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final List<String> channels = new ArrayList<>();
    private final List<int[]> selectionNumbers = new ArrayList<>();
    private final List<byte[]> selectionMasks = new ArrayList<>();
    private final List<String> channelDefaults = new ArrayList<>();
    private String dynProfile = "", libVersion = "1.4.0";
    private boolean selectionApplied;
    private boolean scannerEnabled = true, aim, illumination;
    private int nextLabel;
    private volatile boolean inventoryRunning;
    private Thread inventoryThread;
    private int updateExpected = -1, updateReceived;
    private OutputStream toHost;
    private String pendingLabel;

    /** Reads the device's tags, labels and values from stateFile. */
    public SledStandIn(File stateFile) throws IOException {
        int[][] sdInit = {{0x01, 80}, {0x07, 0}, {0x08, 0}, {0x1B, 5}, {0x11, 1}, {0x12, 2}, {0x13, 1}, {0x14, 0},
                {0x15, 1}, {0x16, 1}, {0x19, 2}, {0xB5, 1}, {0xB7, 0}};
        for (int[] p : sdInit) sd.put(p[0], p[1]);
        int[][] valueInit = {{33, 4}, {26, 0}, {28, 15}, {19, 200}, {31, 300}, {40, 1}, {69, 0}, {70, 4}, {71, 0},
                {72, 0}, {22, 130}};
        for (int[] p : valueInit) values.put(p[0], p[1]);
        int[][] moduleInit = {{11, 0}, {68, 0}, {24, 0}, {74, 1}, {43, 300}};
        for (int[] p : moduleInit) module.put(p[0], p[1]);
        int[][] libraryInit = {{52, 0}, {51, 1000}, {17, 0}, {38, 1}, {25, 0}, {39, 1}};
        for (int[] p : libraryInit) library.put(p[0], p[1]);
        texts.put(0x06, "SLED");
        texts.put(0x17, "BT-1.0");
        texts.put(0xA3, "SB-1.0");
        for (String line : Files.readAllLines(stateFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            if (f[0].equals("tag")) {
                Tag t = new Tag();
                byte[] epc = hex(f[1]);
                t.banks[0] = hex(f[5] + f[4]);
                t.banks[1] = new byte[4 + epc.length];
                System.arraycopy(epc, 0, t.banks[1], 4, epc.length);
                t.banks[2] = hex(f[2]);
                t.banks[3] = f[3].equals("-") ? new byte[0] : hex(f[3]);
                t.rssiTenths = (int) Math.round(Double.parseDouble(f[6]) * 10);
                updatePcAndCrc(t);
                tags.add(t);
            } else if (f[0].equals("label")) {
                labels.add(line.substring(5).trim());
            } else if (f[0].equals("set")) {
                set(f[1], line.substring(line.indexOf(f[1]) + f[1].length()).trim());
            }
        }
        sdDefaults = new HashMap<>(sd);
        valueDefaults = new HashMap<>(values);
        moduleDefaults = new HashMap<>(module);
        libraryDefaults = new HashMap<>(library);
        channelDefaults.addAll(channels);
    }

    private void set(String name, String v) {
        switch (name) {
            case "version": texts.put(0x00, v); break;
            case "serial": texts.put(0x09, v); break;
            case "bootloader": texts.put(0x18, v); break;
            case "btname": texts.put(0x06, v); break;
            case "revision": texts.put(0xA3, v); break;
            case "battery": sd.put(0x01, Integer.parseInt(v)); break;
            case "charging": sd.put(0x14, Integer.parseInt(v)); break;
            case "region": module.put(11, Integer.parseInt(v)); break;
            case "power": values.put(31, Integer.parseInt(v) * 10); break;
            case "channels": channels.addAll(Arrays.asList(v.split(","))); break;
            case "rfidversion": values.put(22, Integer.parseInt(v)); break;
            case "libversion": libVersion = v; break;
            case "btversion": texts.put(0x17, v); break;
            default: throw new IllegalArgumentException("unknown setting " + name);
        }
    }

    /** Serves the engine's frames from fromHost in a daemon thread until end of stream or close. */
    public Thread serve(InputStream fromHost, OutputStream toHost) {
        this.toHost = toHost;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    int b;
                    try {
                        b = fromHost.read();
                    } catch (IOException e) {
                        // A pipe (Robolectric's Bluetooth socket) fails a read while empty once the
                        // thread that last wrote has ended; the host writes on from other threads.
                        if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) throw e;
                        sleep(10);
                        continue;
                    }
                    if (b < 0) break;
                    if (b != 0xA5) continue;
                    byte[] head = readFully(fromHost, 4);
                    int len = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
                    byte[] rest = readFully(fromHost, len + 1);
                    int x = 0;
                    for (byte h : head) x ^= h;
                    for (int i = 0; i < len; i++) x ^= rest[i];
                    if ((byte) x != rest[len]) continue;
                    handle(head[0] & 0xFF, head[1] & 0xFF, new Payload(Arrays.copyOf(rest, len)));
                }
            } catch (IOException e) {
                // the host closed the link
            }
            stopInventory();
        }, "sled-standin");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** args: the device path (one end of a socat pty pair) and the state file. */
    public static void main(String[] args) throws Exception {
        SledStandIn sled = new SledStandIn(new File(args[1]));
        System.out.println("SLED stand-in on " + args[0] + " with " + sled.tags.size() + " tags");
        sled.serve(new FileInputStream(args[0]), new FileOutputStream(args[0])).join();
    }

    private synchronized void handle(int type, int code, Payload p) throws IOException {
        Object[] r;
        int connected = sd.get(0x08);
        if (type == T_WAKEUP) {
            sd.put(0x08, 1);
            r = reply(0);
        } else if (type == T_SD) {
            r = sdCommand(code, p);
        } else if (connected == 0) {
            r = reply(-5);
        } else if (type == T_SB) {
            r = sbCommand(code, p);
        } else if (type == T_RF) {
            try {
                r = rfCommand(code, p);
            } catch (RuntimeException e) {
                r = reply(-3);
            }
        } else {
            r = reply(UNSUPPORTED);
        }
        Payload out = new Payload(null).putInt((Integer) r[0]);
        if (r[1] != null) out.putBlob(r[1] instanceof String ? ((String) r[1]).getBytes(StandardCharsets.UTF_8) : (byte[]) r[1]);
        send(type | 0x80, code, out.bytes());
        if (type == T_SD && (code == EV_CONNECT || code == EV_DISCONNECT) && (Integer) r[0] == 0) {
            // Connect and disconnect report their end a little later, as the link settles.
            Thread t = new Thread(() -> {
                sleep(300);
                event(code, new Payload(null).putInt(0).putBlob(null));
            });
            t.setDaemon(true);
            t.start();
        }
        if (pendingLabel != null) {
            event(EV_BARCODE, new Payload(null).putInt(0).putBlob(pendingLabel.getBytes(StandardCharsets.UTF_8)));
            pendingLabel = null;
        }
    }

    private static Object[] reply(int result) { return new Object[]{result, null}; }
    private static Object[] reply(int result, Object data) { return new Object[]{result, data}; }

    private Object[] sdCommand(int code, Payload p) {
        int[][] setToGet = {{0x96, 0x1B}, {0x90, 0x07}, {0x85, 0x11}, {0x86, 0x12}, {0x89, 0x13}, {0x93, 0x15},
                {0x94, 0x16}, {0xB4, 0xB5}, {0xB6, 0xB7}};
        for (int[] s : setToGet) {
            if (code == s[0]) {
                sd.put(s[1], p.data[0] & 0xFF);
                return reply(0);
            }
        }
        switch (code) {
            case 0x70: sd.put(0x08, 1); return reply(0);
            case 0x71: stopInventory(); sd.put(0x08, 0); return reply(0);
            case 0xA0: sd.clear(); sd.putAll(sdDefaults); sd.put(0x08, 1); return reply(0);
            case 0xB3: sbParams.clear(); sd.put(0xB5, sdDefaults.get(0xB5)); sd.put(0xB7, sdDefaults.get(0xB7)); return reply(0);
            case 0x83: texts.put(0x06, new String(p.data, StandardCharsets.US_ASCII)); return reply(0);
            case 0xB8: case 0xBA: case 0xBC: case 0xBE:
                texts.put(code + 1, p.data.length == 0 ? "" : new String(p.data, StandardCharsets.US_ASCII));
                return reply(0);
            case 0xB9: case 0xBB: case 0xBD: case 0xBF:
                return reply(0, texts.getOrDefault(code, ""));
            default:
                if (sd.containsKey(code)) return reply(sd.get(code));
                if (texts.containsKey(code)) return reply(0, texts.get(code));
                return reply(UNSUPPORTED);
        }
    }

    private Object[] sbCommand(int code, Payload p) {
        switch (code) {
            case 0xE9: scannerEnabled = true; return reply(0);
            case 0xEA: scannerEnabled = false; return reply(0);
            case 0xC5: aim = true; return reply(0);
            case 0xC4: aim = false; return reply(0);
            case 0xC1: illumination = true; return reply(0);
            case 0xC0: illumination = false; return reply(0);
            case 0xA3: return reply(0, texts.get(0xA3));
            case 0xE5: return reply(0);
            case 0xE4:
                if (!scannerEnabled) return reply(-1);
                // The next label is decoded and sent after the reply.
                if (!labels.isEmpty()) pendingLabel = labels.get(nextLabel++ % labels.size());
                return reply(0);
            case 0xC7: return reply(sbParams.getOrDefault(hexOf(p.data), 0));
            case 0xC6:
                sbParams.put(hexOf(Arrays.copyOf(p.data, p.data.length - 1)), p.data[p.data.length - 1] & 0xFF);
                return reply(0);
            default: return reply(UNSUPPORTED);
        }
    }

    private Object[] rfCommand(int code, Payload p) {
        Tag t;
        switch (code) {
            case 0x10: {
                int id = p.getInt();
                if (id == 36) { stopInventory(); return reply(0); }
                Integer v = values.get(id);
                // The power is kept in tenths and reported in whole units.
                return reply(v == null ? -1 : id == 31 ? v / 10 : v);
            }
            case 0x11: {
                int id = p.getInt();
                String v1 = p.getText(), v2 = p.getText(), v3 = p.getText();
                if (id == 27) { selectionNumbers.clear(); selectionMasks.clear(); return reply(0); }
                if (!values.containsKey(id)) return reply(-1);
                values.put(id, Integer.parseInt(v1));
                if (id == 33) {
                    if (!v2.isEmpty()) values.put(26, Integer.parseInt(v2));
                    if (!v3.isEmpty()) values.put(28, Integer.parseInt(v3));
                }
                return reply(0);
            }
            case 0x12: {
                int id = p.getInt();
                if (id == 44) return reply(module.get(43) / 10);
                return reply(module.getOrDefault(id, -1));
            }
            case 0x13: {
                int id = p.getInt();
                if (!module.containsKey(id)) return reply(-1);
                module.put(id, Integer.parseInt(p.getText()));
                return reply(0);
            }
            case 0x14: {
                int id = p.getInt();
                return id == 21 ? reply(0, libVersion) : reply(library.getOrDefault(id, -1));
            }
            case 0x15: {
                int id = p.getInt();
                if (!library.containsKey(id)) return reply(-1);
                library.put(id, Integer.parseInt(p.getText()));
                return reply(0);
            }
            case 0x16:
                values.putAll(valueDefaults);
                module.putAll(moduleDefaults);
                library.putAll(libraryDefaults);
                channels.clear();
                channels.addAll(channelDefaults);
                return reply(0);
            case 0x17: dynProfile = p.getText(); return reply(0);
            case 0x18: {
                p.getInt();
                int region = p.getInt();
                if (region != module.get(11)) return reply(-1);
                channels.clear();
                channels.addAll(Arrays.asList(p.getText().split(",")));
                return reply(0);
            }
            case 0x19: return reply(0, String.join(",", channels));
            case 0x1A: {
                p.getInt();
                int n = p.getInt();
                selectionNumbers.clear();
                selectionMasks.clear();
                for (int i = 0; i < n; i++) {
                    int bank = p.getInt();
                    selectionMasks.add(p.getBlob());
                    selectionNumbers.add(new int[]{bank, p.getInt(), p.getInt(), p.getInt()});
                }
                return reply(0);
            }
            case 0x1B: {
                Payload out = new Payload(null);
                for (int i = 0; i < selectionNumbers.size(); i++) {
                    int[] c = selectionNumbers.get(i);
                    out.putInt(c[0]).putBlob(selectionMasks.get(i)).putInt(c[1]).putInt(c[2]).putInt(c[3]);
                }
                return reply(selectionNumbers.size(), out.bytes());
            }
            case 0x1C: {
                boolean selected = p.getInt() == 1;
                if (selected && selectionNumbers.isEmpty()) return reply(-1);
                selectionApplied = selected;
                return reply(0);
            }
            case 0x20: p.getInt(); return reply(startInventory(-1, 0, 0, 0));
            case 0x21: stopInventory(); return reply(0);
            case 0x22: return reply(startInventory(p.getInt(), p.getInt(), p.getInt(), p.getInt()));
            case 0x30: {
                t = target();
                int bank = p.getInt(), off = p.getInt(), len = p.getInt();
                if (t == null || p.getInt() != t.accessPassword()) return reply(-1);
                byte[] b = t.banks[bank];
                if (off < 0 || len < 1 || (off + len) * 2 > b.length) return reply(-1);
                return reply(0, Arrays.copyOfRange(b, off * 2, (off + len) * 2));
            }
            case 0x31:
            case 0x32: {
                int bank = p.getInt(), off = p.getInt();
                byte[] data = p.getBlob();
                return reply(write(target(), bank, off, data, p.getInt()));
            }
            case 0x33: {
                int bank = p.getInt(), off = p.getInt(), range = p.getInt();
                return reply(write(target(), bank, off, new byte[range * 2], p.getInt()));
            }
            case 0x34: {
                t = target();
                int bank = p.getInt();
                p.getInt(); p.getInt(); p.getInt();
                if (t == null || p.getInt() != t.accessPassword()) return reply(-1);
                t.writeLocked[bank] = true;
                return reply(0);
            }
            case 0x35: {
                t = target();
                int mask = p.getInt(), action = p.getInt();
                if (t == null || p.getInt() != t.accessPassword()) return reply(-1);
                // Lock fields, two bits each (write lock, permalock): USER, TID, EPC, access password.
                int[] shifts = {6, 4, 2, 0};
                for (int bank = 0; bank < 4; bank++) {
                    int s = shifts[bank];
                    // The kill password's field (shift 8) is never read, so locking it has no
                    // effect here, unlike on a Gen2 tag.
                    if ((mask >> s & 3) == 3 && (action >> s & 3) == 3) t.writeLocked[bank] = true;
                }
                return reply(0);
            }
            case 0x36: {
                t = target();
                int kill = p.getInt();
                if (t == null || kill == 0 || kill != t.killPassword() || p.getInt() != t.accessPassword()) return reply(-1);
                t.killed = true;
                return reply(0);
            }
            case 0x40: {
                t = target();
                int tam = p.getInt();
                if (t == null) return reply(-1);
                t.dnaKeys[tam] = hexOf(p.getBlob());
                t.dnaActive[tam] = false;
                return reply(0);
            }
            case 0x41: t = target(); return reply(t != null && t.dnaKeys[p.getInt()] != null ? 0 : -1);
            case 0x42: {
                t = target();
                int tam = p.getInt();
                if (t == null || t.dnaKeys[tam] == null) return reply(-1);
                t.dnaActive[tam] = true;
                return reply(0);
            }
            case 0x43:
                t = target();
                return t != null && t.dnaActive[1] ? reply(0, t.banks[2]) : reply(-1);
            case 0x44: {
                t = target();
                int mem = p.getInt(), pos = p.getInt(), len = p.getInt();
                if (t == null || !t.dnaActive[2]) return reply(-1);
                byte[] b = t.banks[mem];
                return reply(0, Arrays.copyOfRange(b, Math.min(pos * 8, b.length), Math.min((pos + len + 1) * 8, b.length)));
            }
            case 0x50: p.getInt(); updateExpected = p.getInt(); updateReceived = 0; return reply(0);
            case 0x51:
                if (updateExpected < 0) return reply(-1);
                updateReceived += p.getBlob().length;
                return reply(0);
            case 0x52: {
                int r = updateExpected >= 0 && updateReceived == updateExpected ? 0 : -1;
                updateExpected = -1;
                return reply(r);
            }
            default: return reply(UNSUPPORTED);
        }
    }

    /** The tag that answers an access: the first live one, matching the selection when it is applied. */
    private Tag target() {
        for (Tag t : tags) {
            if (!t.killed && (!selectionApplied || matches(t))) return t;
        }
        return null;
    }

    /** Every criterion's mask bits equal the bank's bits from its byte offset on. */
    private boolean matches(Tag t) {
        for (int i = 0; i < selectionNumbers.size(); i++) {
            int[] c = selectionNumbers.get(i);
            byte[] bank = t.banks[c[0]], mask = selectionMasks.get(i);
            for (int bit = 0; bit < c[2]; bit++) {
                int at = c[1] * 8 + bit;
                if (at / 8 >= bank.length || bit / 8 >= mask.length) return false;
                if ((bank[at / 8] >> (7 - at % 8) & 1) != (mask[bit / 8] >> (7 - bit % 8) & 1)) return false;
            }
        }
        return true;
    }

    private int write(Tag t, int bank, int off, byte[] data, int password) {
        if (t == null || password != t.accessPassword() || t.writeLocked[bank] || off < 0) return -1;
        byte[] b = t.banks[bank];
        int end = off * 2 + data.length;
        if (end > b.length) {
            // Only the EPC bank grows, with a longer EPC.
            if (bank != 1) return -1;
            b = t.banks[1] = Arrays.copyOf(b, end);
        }
        System.arraycopy(data, 0, b, off * 2, data.length);
        if (bank == 1) updatePcAndCrc(t);
        return 0;
    }

    /** Sets the PC's length to the EPC bank's words and the CRC-16 over PC and EPC. */
    private static void updatePcAndCrc(Tag t) {
        byte[] b = t.banks[1];
        if (b.length >= 4 + 2 * (word32(b, 0) >>> 11 & 0x1F) + 2) {
            int pc = ((b.length - 4) / 2) << 11 | ((b[2] & 0x07) << 8) | (b[3] & 0xFF);
            b[2] = (byte) (pc >> 8);
            b[3] = (byte) pc;
        }
        int crc = 0xFFFF;
        for (int i = 2; i < b.length; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        crc = ~crc & 0xFFFF;
        b[0] = (byte) (crc >> 8);
        b[1] = (byte) crc;
    }

    /** Starts reporting the tags in the field (bank -1), or with length words of bank (custom). */
    private int startInventory(int bank, int offset, int length, int password) {
        if (inventoryRunning) return -4;
        inventoryRunning = true;
        List<Tag> field = new ArrayList<>();
        for (Tag t : tags) if (!selectionApplied || matches(t)) field.add(t);
        // Each pass reports every selected live tag again, at the fixed RSSI from the state file,
        // every 40 ms until stopped; a reader in the field reports only the tags its antenna
        // reads, with RSSI that varies.
        inventoryThread = new Thread(() -> {
            while (inventoryRunning) {
                for (Tag t : field) {
                    if (t.killed || !inventoryRunning) continue;
                    Payload ev = new Payload(null).putInt(t.rssiTenths).putBlob(t.epc());
                    if (bank < 0) {
                        event(EV_TAG, ev);
                    } else {
                        byte[] b = t.banks[bank];
                        boolean ok = password == t.accessPassword() && (offset + length) * 2 <= b.length;
                        event(EV_CUSTOM_TAG, ev.putBlob(ok ? Arrays.copyOfRange(b, offset * 2, (offset + length) * 2) : null));
                    }
                }
                sleep(40);
            }
        }, "sled-inventory");
        inventoryThread.setDaemon(true);
        inventoryThread.start();
        return 0;
    }

    private void stopInventory() {
        inventoryRunning = false;
        Thread t = inventoryThread;
        if (t != null && t != Thread.currentThread()) {
            try { t.join(1000); } catch (InterruptedException ignored) { }
        }
        inventoryThread = null;
    }

    private void event(int code, Payload p) {
        try {
            send(T_EVENT, code, p.bytes());
        } catch (IOException e) {
            inventoryRunning = false;
        }
    }

    private void send(int type, int code, byte[] payload) throws IOException {
        byte[] f = new byte[6 + payload.length];
        f[0] = (byte) 0xA5;
        f[1] = (byte) type;
        f[2] = (byte) code;
        f[3] = (byte) payload.length;
        f[4] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 5, payload.length);
        int x = 0;
        for (int i = 1; i < f.length - 1; i++) x ^= f[i];
        f[f.length - 1] = (byte) x;
        synchronized (toHost) {
            toHost.write(f);
            toHost.flush();
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int got = 0; got < n; ) {
            int r = in.read(b, got, n - got);
            if (r < 0) throw new IOException("end of stream");
            got += r;
        }
        return b;
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    private static int word32(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A frame's payload: ints of 4 bytes (least significant first) and blobs (2 length bytes, then the bytes). */
    static class Payload {
        final byte[] data;
        private int pos;
        private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        Payload(byte[] data) { this.data = data == null ? new byte[0] : data; }

        int getInt() {
            int v = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
            pos += 4;
            return v;
        }

        byte[] getBlob() {
            int len = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
            pos += 2 + len;
            return Arrays.copyOfRange(data, pos - len, pos);
        }

        String getText() { return new String(getBlob(), StandardCharsets.UTF_8); }

        Payload putInt(int v) {
            out.write(v); out.write(v >> 8); out.write(v >> 16); out.write(v >> 24);
            return this;
        }

        Payload putBlob(byte[] b) {
            int len = b == null ? 0 : b.length;
            out.write(len); out.write(len >> 8);
            if (len > 0) out.write(b, 0, len);
            return this;
        }

        byte[] bytes() { return out.toByteArray(); }
    }
}
