/*
 * Runs a request-reply protocol with the SLED over one stream pair: either the serial port opened
 * by open, or streams a subclass passes to attach. Each command builds its payload with Fields;
 * request then frames it, writes it while holding requestLock and waits on replyLock. The reader
 * thread, through readLoop, parseFrames and dispatch, hands over the reply whose type and code
 * match, and sends events through onEvent to the Handler instead. commandState and blocked are
 * shared between threads and are reset on every attach and detach. Commands need a running engine;
 * without one, int calls give -1.
 */
package co.kr.veldazo.sled;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The driver's engine. It frames each command, writes it to the SLED, waits for the reply, keeps
 * the command state and posts the SLED's events to the Handler.
 * <p>
 * Wire format, both ways: [0xA5][type][code][len low][len high][payload][xor of type..payload].
 * Host to SLED, type 0x01 wakeup, 0x02 SD command (code = command byte), 0x03 SB command, 0x04
 * RFID command (code = one of the RF_ values below); the SLED answers each with type | 0x80 and
 * the same code, and sends its own events as type 0x45 (code = event code). A payload is a run of
 * fields: an int (4 bytes, least significant first, read back with readInt32BigEndian) or a blob
 * (2 length bytes, low first, then the bytes). A reply is [int result] plus, where the command
 * gives text or data, one blob; an event is [int result][blob data].
 * <p>
 * Handler messages: what, arg1 = event code, arg2 = result, obj = data. what 1 (MSG_SD): 47
 * wakeup (Reader's own), 112 connect done, 113 disconnect done, 81 update progress (arg2 percent),
 * 82 update end (arg2 result, obj the file path). what 2 (MSG_RF): 32 inventoried tag (arg2 RSSI
 * in percent, obj EPC hex), 34 custom inventory tag (arg2 RSSI percent, obj "EPC hex:data hex"),
 * 48 read data (obj data hex), 67/68 TAM1/TAM2 response (obj hex), 81/82 RFID update progress
 * and end. what 3 (MSG_SB): 228 decoded barcode (obj the label text).
 */
public class SerProtocol {
    private static final String TAG = "SerProtocol";

    /** The serial port's path is this system property, or DEFAULT_PORT. */
    public static final String PORT_PROPERTY = "sled.port";
    public static final String DEFAULT_PORT = "/dev/ttyHSL1";

    /**
     * Every frame starts with this byte; parseFrames skips any bytes before it to find the next
     * frame.
     */
    static final int FRAME_START = 0xA5;
    /**
     * A reply's type is the request's type with the T_REPLY bit set, so a wakeup (0x01) is
     * answered as 0x81 and an RFID command (0x04) as 0x84.
     */
    static final int T_WAKEUP = 0x01, T_SD = 0x02, T_SB = 0x03, T_RF = 0x04, T_REPLY = 0x80, T_EVENT = 0x45;

    /**
     * The code byte of T_RF frames; the same byte sits in the code field of both the request and
     * its reply.
     */
    static final int RF_GET_VALUE = 0x10, RF_SET_VALUES = 0x11, RF_GET_MODULE = 0x12, RF_SET_MODULE = 0x13,
            RF_GET_LIBRARY = 0x14, RF_SET_LIBRARY = 0x15, RF_FACTORY = 0x16, RF_DYN_PROFILE = 0x17,
            RF_SET_CHANNELS = 0x18, RF_GET_CHANNELS = 0x19, RF_SET_SELECTION = 0x1A, RF_GET_SELECTION = 0x1B,
            RF_SETUP_SELECTION = 0x1C, RF_INVENTORY = 0x20, RF_STOP = 0x21, RF_INVENTORY_CUSTOM = 0x22,
            RF_READ = 0x30, RF_WRITE = 0x31, RF_BLOCK_WRITE = 0x32, RF_BLOCK_ERASE = 0x33,
            RF_BLOCK_PERMALOCK = 0x34, RF_LOCK = 0x35, RF_KILL = 0x36, RF_NXP_INSERT = 0x40,
            RF_NXP_VERIFY = 0x41, RF_NXP_ACTIVATE = 0x42, RF_NXP_TAM1 = 0x43, RF_NXP_TAM2 = 0x44,
            RF_UPDATE_BEGIN = 0x50, RF_UPDATE_CHUNK = 0x51, RF_UPDATE_END = 0x52;

    /**
     * The what of each Handler message; the EV_ values go in arg1.
     */
    public static final int MSG_SD = 1, MSG_RF = 2, MSG_SB = 3;
    /**
     * Several event codes equal the RF_ code of the command that causes them: EV_READ and RF_READ
     * are both 0x30, and EV_TAM1 and RF_NXP_TAM1 are both 0x43. 112 and 113 are also the SD
     * command bytes of connect and disconnect.
     */
    public static final int EV_WAKEUP = 47, EV_CONNECT = 112, EV_DISCONNECT = 113, EV_TAG = 0x20,
            EV_CUSTOM_TAG = 0x22, EV_READ = 0x30, EV_TAM1 = 0x43, EV_TAM2 = 0x44,
            EV_UPDATE_PROGRESS = 0x51, EV_UPDATE_END = 0x52, EV_BARCODE = 0xE4;

    /** An unanswered request gives -32 after this many milliseconds. */
    static final long REPLY_TIMEOUT_MS = 3000;
    /**
     * Bytes of firmware per RF_UPDATE_CHUNK frame; a 1000-byte image goes as 256, 256, 256 and
     * 232.
     */
    private static final int CHUNK_SIZE = 256;

    /**
     * Replaced by updateContext; sendServerMessage reads handler once per message, so each message
     * goes to whichever handler is current when it is posted.
     */
    protected Context context;
    protected Handler handler;

    /**
     * These belong to the current session; readLoop stops as soon as in is no longer the stream it
     * was started on.
     */
    private volatile InputStream in;
    private volatile OutputStream out;
    /**
     * True from attach until detach; isOpen reports it, and request's wait loop stops once it
     * falls.
     */
    private volatile boolean running;
    /**
     * Held for a whole request, so only one command is ever waiting for its reply; a second caller
     * blocks until the first gets its reply or times out after REPLY_TIMEOUT_MS.
     */
    private final Object requestLock = new Object();
    /**
     * Guards pendingKey and replyPayload, which the caller in request and the reader thread in
     * dispatch share; it is also the monitor the caller waits on.
     */
    private final Object replyLock = new Object();
    /**
     * The reply type shifted left by 8 and ORed with the code, or -1 when nothing is awaited;
     * readTag, for example, waits for 0x8430 (type 0x84, code 0x30).
     */
    private int pendingKey = -1;
    /**
     * Set by dispatch when the awaited reply arrives; a non-null value ends the wait.
     */
    private byte[] replyPayload;
    /**
     * 0 when idle and 2 while an inventory runs; connect and disconnect set their own values until
     * the SLED's completion event clears them.
     */
    private volatile int commandState;
    private volatile boolean blocked;

    public SerProtocol(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /** Opens the serial port named by the sled.port property and starts the engine on it. */
    public boolean open() {
        // The scanner is bound on every call, even when the port is already open.
        bindBarcodeScanner();
        // A second open keeps the running session instead of restarting it.
        if (isOpen()) {
            return true;
        }
        String port = System.getProperty(PORT_PROPERTY, DEFAULT_PORT);
        Logger.log(3, false, TAG, "open " + port);
        try {
            // Both streams use the same device path; attach always returns true, so false only
            // comes from a port that cannot be opened.
            return attach(new FileInputStream(port), new FileOutputStream(port));
        } catch (IOException e) {
            Logger.log(0, true, TAG, "Can't open " + port + ": " + e);
            return false;
        }
    }

    public void close() {
        // The reader is stopped and the streams closed before the scanner reference is dropped.
        detach();
        barcodeScanner = null;
    }

    public boolean isOpen() {
        return running;
    }

    /** Points the events at a new context and handler. */
    public void updateContext(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Starts the engine over a stream pair: a daemon thread reads the frames, hands replies to the
     * waiting call and posts events to the handler.
     */
    protected boolean attach(InputStream in, OutputStream out) {
        // Ends any earlier session first: its streams are closed, and its reader thread exits once
        // it sees in change.
        detach();
        this.in = in;
        this.out = out;
        // running is set before the thread starts, because readLoop exits at once while it is
        // false.
        this.running = true;
        commandState = 0;
        blocked = false;
        // The lambda passes in this session's stream, so the thread can tell when a later attach
        // has replaced it.
        Thread t = new Thread(() -> readLoop(in), "sled-reader");
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** Stops the reader thread and closes the streams. */
    protected void detach() {
        // running falls first, so the reader loop and any request still waiting stop at their next
        // check.
        running = false;
        InputStream i = in;
        OutputStream o = out;
        in = null;
        out = null;
        try { if (i != null) i.close(); } catch (IOException ignored) { }
        try { if (o != null) o.close(); } catch (IOException ignored) { }
        commandState = 0;
        blocked = false;
    }

    public int getCommandState() {
        return commandState;
    }

    /** True while a firmware update owns the link. */
    public boolean isBlocked() {
        return blocked;
    }

    /** Forgets any reply still awaited and the command state, before a new connect. */
    public void resetConnection() {
        // Done under replyLock, so a reply arriving at this moment is either dropped along with
        // the reset or finds pendingKey at -1 and is ignored.
        synchronized (replyLock) {
            pendingKey = -1;
            replyPayload = null;
        }
        commandState = 0;
    }

    /** Wakes the SLED; it connects on wakeup. 0 or more is success. */
    public int wakeup() {
        return intRequest(T_WAKEUP, 0, null);
    }

    /** Posts a message to the handler after delayMillis. */
    public void sendServerMessage(int what, int event, int result, Object obj, long delayMillis) {
        // Read once so that a concurrent updateContext cannot swap it between the null check and
        // the post; with no handler the message is dropped.
        Handler h = handler;
        if (h != null) {
            h.sendMessageDelayed(Message.obtain(h, what, event, result, obj), delayMillis);
        }
    }

    // --- raw SD and SB commands ---

    /** Connect (112) and disconnect (113) complete later, with an event; the others answer at once. */
    public int sendSdCommand(byte cmd) {
        // The byte is taken unsigned, so (byte) 0xE4 is code 228, not -28.
        int code = cmd & 0xFF;
        if (code == EV_CONNECT || code == EV_DISCONNECT) {
            // The state is set before sending because the completion event can arrive before the
            // reply; setting it afterwards would undo the event's reset. Any non-zero result,
            // including -32 on timeout, clears it again at once.
            commandState = code == EV_CONNECT ? 65552 : 65568;
            int result = intRequest(T_SD, code, null);
            if (result != 0) {
                commandState = 0;
            }
            return result;
        }
        return intRequest(T_SD, code, null);
    }

    public String sendSdCommandForString(byte cmd) {
        // Gives the reply's text, or the negative result as a string.
        return stringRequest(T_SD, cmd & 0xFF, null);
    }

    public int sendSdCommandWithValue(byte cmd, byte value) {
        return intRequest(T_SD, cmd & 0xFF, new byte[]{value});
    }

    public int sendSdCommandWithData(byte cmd, byte[] data) {
        return intRequest(T_SD, cmd & 0xFF, data);
    }

    public int sendSbCommand(byte cmd) {
        return intRequest(T_SB, cmd & 0xFF, null);
    }

    public String sendSbCommandForString(byte cmd) {
        return stringRequest(T_SB, cmd & 0xFF, null);
    }

    /** For 0xC7 (get parameter) the result is the parameter's value. */
    public int sendSbCommandWithData(byte cmd, byte[] data) {
        return intRequest(T_SB, cmd & 0xFF, data);
    }

    // --- RFID parameters ---

    public int getCommandValue(int id) {
        // The payload is the id as one 4-byte int; the reply's first int is the value or a
        // negative error.
        return intRequest(T_RF, RF_GET_VALUE, new Fields().putInt(id).bytes());
    }

    /** A null value is sent as an empty field and leaves that part unchanged. */
    public int setCommandValues(int id, String value, String value2, String value3, String value4) {
        // Each value becomes a blob with a two-byte length; null and "" both give a zero length.
        return intRequest(T_RF, RF_SET_VALUES, new Fields().putInt(id).putText(value).putText(value2)
                .putText(value3).putText(value4).bytes());
    }

    public int getModuleParameter(int id) {
        return intRequest(T_RF, RF_GET_MODULE, new Fields().putInt(id).bytes());
    }

    public int setModuleParameter(int id, String value) {
        return intRequest(T_RF, RF_SET_MODULE, new Fields().putInt(id).putText(value).bytes());
    }

    /** A library parameter of the RFID module: its text (21, the library version) or value; "" when unreadable. */
    public String getLibraryParameter(int id) {
        // When the engine is not running the request is skipped, and Fields(null) reads as -32, so
        // the result is "".
        Fields f = new Fields(running ? request(T_RF, RF_GET_LIBRARY, new Fields().putInt(id).bytes()) : null);
        int value = f.getInt();
        byte[] text = f.getBlob();
        // A negative result gives "", a reply with text gives that text, and a reply without text
        // gives the int as a string, so 5 becomes "5".
        return value < 0 ? "" : text.length > 0 ? new String(text, StandardCharsets.UTF_8) : Integer.toString(value);
    }

    public int setLibraryParameter(int id, String value) {
        return intRequest(T_RF, RF_SET_LIBRARY, new Fields().putInt(id).putText(value).bytes());
    }

    /** Reads setting id (68 LBT is a module parameter, 69 to 71 DYN values) from the module. */
    public void loadSetting(int id) {
        if (id == 68) {
            getModuleParameter(id);
        } else {
            getCommandValue(id);
        }
    }

    public boolean resetToFactoryDefaults() {
        // true only for a result of exactly 0; a timeout (-32) or a closed engine (-1) gives
        // false.
        return intRequest(T_RF, RF_FACTORY, null) == 0;
    }

    public int updateDynProfile(String profile) {
        return intRequest(T_RF, RF_DYN_PROFILE, new Fields().putText(profile).bytes());
    }

    /** An empty profile puts back the module's default one. */
    public int updateDefaultDynProfile() {
        return intRequest(T_RF, RF_DYN_PROFILE, new Fields().putText("").bytes());
    }

    // --- regions and channels ---

    /** ISO 3166-1 alpha-3 codes of each region 0 to 37, space separated. */
    private static final String[] REGION_CODES = ("KOR|AUT BEL BGR HRV CYP CZE DNK EST FIN FRA DEU GRC HUN IRL ITA"
            + " LVA LTU LUX MLT NLD POL PRT ROU SVK SVN ESP SWE GBR NOR CHE ISL|USA CAN MEX|AUS|BGD|BRA|BRN|CHN|HKG"
            + "|IND|IDN|IRN|ISR|JPN||JOR|MYS|MAR|NZL|PAK|PER|PHL|SGP|ZAF|TWN|THA|URY|VEN|VNM|RUS|DZA|EGY|CHL|GTM"
            + "|MAC|NIC|KHM|MMR").split("\\|", -1);

    /** Family type of each region: 0 N, 1 W, 2 J1, 3 J2, 4 C, 5 EG, 6 DZ, 7 MA, 8 CL. */
    private static final int[] REGION_TYPES = {0, 1, 0, 0, 0, 0, 0, 4, 0, 1, 0, 1, 0, 2, 3, 1, 0, 7, 0, 1,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 6, 5, 8, 0, 0, 0, 1, 1};

    /** Channels of each region: first frequency in kHz, step in kHz, count. */
    private static final int[][] REGION_CHANNELS = {
            {917300, 600, 6}, {865700, 600, 4}, {902750, 500, 50}, {920750, 500, 10}, {925250, 500, 4},
            {915250, 500, 26}, {923250, 500, 4}, {920625, 250, 16}, {920250, 500, 10}, {865700, 600, 3},
            {923250, 500, 4}, {865700, 600, 4}, {915250, 500, 4}, {916800, 1200, 4}, {916800, 1200, 6},
            {865700, 600, 4}, {919250, 500, 8}, {867900, 200, 1}, {921250, 500, 13}, {865700, 600, 4},
            {915250, 500, 26}, {918250, 500, 4}, {920250, 500, 10}, {915700, 600, 6}, {922250, 500, 12},
            {920250, 500, 10}, {916250, 500, 24}, {922250, 500, 12}, {918750, 500, 8}, {866300, 600, 3},
            {871500, 1000, 5}, {865700, 600, 4}, {916250, 500, 24}, {902750, 500, 50}, {920250, 500, 10},
            {902750, 500, 50}, {920750, 500, 8}, {919250, 500, 8}};

    /** Region 0 to 37 of an alpha-3 country code, or -1. */
    public int getRegionIndex(String iso) {
        // Only three-letter codes are looked up; any other length gives -1 without searching.
        if (iso == null || iso.length() != 3) {
            return -1;
        }
        for (int i = 0; i < REGION_CODES.length; i++) {
            // Padding both sides with spaces matches whole codes only, and toUpperCase makes the
            // search case-blind, so "deu" finds DEU in region 1's list and returns 1.
            if ((" " + REGION_CODES[i] + " ").contains(" " + iso.toUpperCase() + " ")) {
                return i;
            }
        }
        return -1;
    }

    /** The family type 0 to 8 of a region, or -1 outside 0 to 37. */
    public int getRegionType(int region) {
        return region < 0 || region >= REGION_TYPES.length ? -1 : REGION_TYPES[region];
    }

    /** Sends the channels to enable (cmd 65); each must be one of the region's channels, else -3. */
    public int setEnableChannels(int cmd, int region, String[] channels) {
        // Checks against getDefaultChannels, so a channel must be written exactly as that method
        // writes it: "917.3" passes for region 0, while "917.30" does not.
        String[] known = getDefaultChannels(region);
        if (known == null || channels == null || channels.length == 0) {
            return -3;
        }
        StringBuilder sb = new StringBuilder();
        for (String c : channels) {
            // The first channel outside the region rejects the whole call, and nothing is sent.
            if (!java.util.Arrays.asList(known).contains(c)) {
                Logger.log(0, true, TAG, "Channel " + c + " is not in region " + region);
                return -3;
            }
            // Joins the channels with commas, so {"917.3","917.9"} becomes "917.3,917.9", sent as
            // one text blob after cmd and region.
            sb.append(sb.length() > 0 ? "," : "").append(c);
        }
        return intRequest(T_RF, RF_SET_CHANNELS, new Fields().putInt(cmd).putInt(region).putText(sb.toString()).bytes());
    }

    /** The enabled channels, in MHz, or null on error. */
    public String[] getEnableChannels() {
        String list = stringRequest(T_RF, RF_GET_CHANNELS, null);
        // stringRequest turns a failure into its negative number as text, so a leading '-' marks
        // an error; an empty list gives an empty array, not null.
        if (list == null || list.startsWith("-")) {
            return null;
        }
        return list.isEmpty() ? new String[0] : list.split(",");
    }

    /** All channels of a region, in MHz ("917.3"), or null outside 0 to 37. */
    public String[] getDefaultChannels(int region) {
        if (region < 0 || region >= REGION_CHANNELS.length) {
            return null;
        }
        int[] c = REGION_CHANNELS[region];
        String[] out = new String[c[2]];
        for (int i = 0; i < c[2]; i++) {
            // Each channel is the first frequency plus i steps, in kHz.
            int khz = c[0] + i * c[1];
            // The kHz part is printed as three digits and its trailing zeros are dropped: 917300
            // gives "3", hence "917.3", and region 13's second channel 918000 gives "000", then an
            // empty string, hence "918.0".
            String frac = String.format(java.util.Locale.US, "%03d", khz % 1000).replaceAll("0+$", "");
            out[i] = (khz / 1000) + "." + (frac.isEmpty() ? "0" : frac);
        }
        return out;
    }

    // --- selection ---

    /** Sends the criteria to the module (cmd 37). */
    public int setSelection(int cmd, SelectionCriterias criterias) {
        // A null set gives -3; an empty set is sent with a count of 0.
        if (criterias == null) {
            return -3;
        }
        // The payload is cmd and the count, then for each criterion its bank, its mask bytes as a
        // blob, offset, bit length and action.
        Fields f = new Fields().putInt(cmd).putInt(criterias.getCriteria().size());
        for (SelectionCriterias.Criteria c : criterias.getCriteria()) {
            f.putInt(c.memBank).putBlob(SledUtil.hexStringToBytes(c.mask)).putInt(c.offset).putInt(c.bitLength)
                    .putInt(c.action);
        }
        return intRequest(T_RF, RF_SET_SELECTION, f.bytes());
    }

    /** The module's stored criteria (cmd 30), or null on failure. */
    public SelectionCriterias getSelection(int cmd) {
        // There is no running check here: with the engine closed, request finds no stream, the
        // null reply reads as -32 and null is returned.
        Fields f = new Fields(request(T_RF, RF_GET_SELECTION, new Fields().putInt(cmd).bytes()));
        int count = f.getInt();
        if (count < 0) {
            return null;
        }
        SelectionCriterias sc = new SelectionCriterias();
        // In the reply, the criteria come nested in one blob after the count, each as bank, mask
        // blob, offset, bit length and action.
        Fields c = new Fields(f.getBlob());
        for (int i = 0; i < count; i++) {
            int bank = c.getInt();
            String mask = SledUtil.bytesToHexString(c.getBlob());
            // Java evaluates arguments left to right, so the three getInt calls read offset, bit
            // length and action in that order; a criterion that fails makeCriteria's checks is not
            // added, so the set can hold fewer than count.
            sc.makeCriteria(bank, mask, c.getInt(), c.getInt(), c.getInt());
        }
        return sc;
    }

    /**
     * Tells the module whether the next operation (op) uses the stored selection. false when it
     * should and none is stored.
     */
    public boolean setupSelection(boolean selected, int op) {
        // selected goes as 1 or 0, and only a result of 0 gives true.
        return intRequest(T_RF, RF_SETUP_SELECTION, new Fields().putInt(selected ? 1 : 0).putInt(op).bytes()) == 0;
    }

    // --- inventory ---

    /**
     * Starts an inventory; the tags reach the handler (what 2, arg1 32) until stopInventory, and
     * the command state is 2 meanwhile.
     */
    public int performInventory(boolean report, boolean epcData, boolean locateOne, boolean locating, boolean phase, boolean frequency) {
        // Each option is one bit (report 1, epcData 2, locateOne 4, locating 8, phase 16,
        // frequency 32), so report and locating alone give 9.
        int flags = (report ? 1 : 0) | (epcData ? 2 : 0) | (locateOne ? 4 : 0) | (locating ? 8 : 0)
                | (phase ? 16 : 0) | (frequency ? 32 : 0);
        int result = intRequest(T_RF, RF_INVENTORY, new Fields().putInt(flags).bytes());
        if (result == 0) {
            // Only success moves the state to 2; a failed start leaves it as it was.
            commandState = 2;
        }
        return result;
    }

    public int stopInventory() {
        // The state returns to 0 only when the SLED confirms the stop; on failure or timeout it
        // stays at 2.
        int result = intRequest(T_RF, RF_STOP, null);
        if (result == 0) {
            commandState = 0;
        }
        return result;
    }

    /** An inventory that also reads length words from offset of bank; tags come as what 2, arg1 34. */
    public int performInventoryCustom(int bank, int offset, int length, String password) {
        // The password goes through accessPasswordFromString and travels as one int after bank,
        // offset and length.
        int result = intRequest(T_RF, RF_INVENTORY_CUSTOM, new Fields().putInt(bank).putInt(offset).putInt(length)
                .putInt(SledUtil.accessPasswordFromString(password)).bytes());
        if (result == 0) {
            commandState = 2;
        }
        return result;
    }

    // --- tag access (offsets and lengths in 16-bit words) ---

    /** Reads length words; the data also reaches the handler (what 2, arg1 48, obj hex). */
    public int readTag(int bank, int offset, int length, String password) {
        // There is no running check: when closed, request returns null, the result reads as -32,
        // and a message with that result and no data is still posted.
        Fields f = new Fields(request(T_RF, RF_READ, new Fields().putInt(bank).putInt(offset).putInt(length)
                .putInt(SledUtil.accessPasswordFromString(password)).bytes()));
        int result = f.getInt();
        byte[] data = f.getBlob();
        // The handler is told the result on every call, with hex data only on success.
        sendServerMessage(MSG_RF, EV_READ, result, result == 0 ? SledUtil.bytesToHexString(data) : null, 0);
        return result;
    }

    public int writeTag(int bank, int offset, String data, String password, int op) {
        // The data is checked before anything is sent; bad data gives -3.
        byte[] words = wordData(data);
        if (words == null) {
            return -3;
        }
        return intRequest(T_RF, RF_WRITE, new Fields().putInt(bank).putInt(offset).putBlob(words)
                .putInt(SledUtil.accessPasswordFromString(password)).putInt(op).bytes());
    }

    public int blockWrite(int bank, int offset, String data, String password) {
        byte[] words = wordData(data);
        if (words == null) {
            return -3;
        }
        return intRequest(T_RF, RF_BLOCK_WRITE, new Fields().putInt(bank).putInt(offset).putBlob(words)
                .putInt(SledUtil.accessPasswordFromString(password)).bytes());
    }

    public int blockErase(int bank, int offset, int range, String password) {
        return intRequest(T_RF, RF_BLOCK_ERASE, new Fields().putInt(bank).putInt(offset).putInt(range)
                .putInt(SledUtil.accessPasswordFromString(password)).bytes());
    }

    public int blockPermalock(int bank, int p1, int p2, int p3, String password) {
        return intRequest(T_RF, RF_BLOCK_PERMALOCK, new Fields().putInt(bank).putInt(p1).putInt(p2).putInt(p3)
                .putInt(SledUtil.accessPasswordFromString(password)).bytes());
    }

    public int killTag(String killPassword, String password) {
        // The kill password and the access password go as two ints, in that order.
        return intRequest(T_RF, RF_KILL, new Fields().putInt(SledUtil.killPasswordFromString(killPassword))
                .putInt(SledUtil.accessPasswordFromString(password)).bytes());
    }

    /** mask and action are 4 hex characters each. */
    public int lockTag(String mask, String action, String password) {
        int m = SledUtil.parseIntWithRadix(mask, 16);
        int a = SledUtil.parseIntWithRadix(action, 16);
        // A negative parse result is taken as bad hex, and nothing is sent.
        if (m < 0 || a < 0) {
            return -3;
        }
        return intRequest(T_RF, RF_LOCK, new Fields().putInt(m).putInt(a)
                .putInt(SledUtil.accessPasswordFromString(password)).bytes());
    }

    /** Hex data of whole 16-bit words, or null. */
    private static byte[] wordData(String data) {
        // The length must be a multiple of 4 hex characters, one 16-bit word each: "ABCD1234" is
        // two words, and "ABC" is rejected.
        if (data == null || data.isEmpty() || data.length() % 4 != 0 || !data.matches("[0-9a-fA-F]+")) {
            Logger.log(0, true, TAG, "data must be hex of whole words");
            return null;
        }
        return SledUtil.hexStringToBytes(data);
    }

    // --- NXP DNA ---

    public int nxpKeyInsertion(int tamType, String key) {
        // The key's hex is converted to bytes and sent as one blob after the TAM type.
        return intRequest(T_RF, RF_NXP_INSERT, new Fields().putInt(tamType).putBlob(SledUtil.hexStringToBytes(key)).bytes());
    }

    public int nxpKeyVerification(int tamType) {
        return intRequest(T_RF, RF_NXP_VERIFY, new Fields().putInt(tamType).bytes());
    }

    public int nxpKeyActivation(int tamType) {
        return intRequest(T_RF, RF_NXP_ACTIVATE, new Fields().putInt(tamType).bytes());
    }

    /** The tag's response reaches the handler (what 2, arg1 67, obj hex). */
    public int nxpAuthenticateTam1() {
        // Sends an empty payload, since Fields().bytes() holds no fields.
        return dataRequest(RF_NXP_TAM1, EV_TAM1, new Fields().bytes());
    }

    /** The tag's response reaches the handler (what 2, arg1 68, obj hex). */
    public int nxpAuthenticateTam2(int memType, int ptrPos, int ptrLen) {
        return dataRequest(RF_NXP_TAM2, EV_TAM2, new Fields().putInt(memType).putInt(ptrPos).putInt(ptrLen).bytes());
    }

    private int dataRequest(int code, int event, byte[] payload) {
        // Used by both TAM calls: the reply's int is the result, and on 0 the blob that follows
        // goes to the handler as hex under the given event; on failure the handler is still told,
        // with null data.
        Fields f = new Fields(request(T_RF, code, payload));
        int result = f.getInt();
        sendServerMessage(MSG_RF, event, result, result == 0 ? SledUtil.bytesToHexString(f.getBlob()) : null, 0);
        return result;
    }

    // --- firmware updates ---

    public int updateRfidFirmware(String path) {
        return update(1, path, false, false);
    }

    public int updateSledFirmware(String path, boolean smart, boolean bootloader) {
        return update(0, path, smart, bootloader);
    }

    public int updateSledFirmwareAndDyn(String path, boolean smart, boolean bootloader) {
        return update(2, path, smart, bootloader);
    }

    /**
     * Announces the file (target 0 SLED, 1 RFID module, 2 SLED and DYN), then sends it in chunks
     * from a worker thread while the engine is blocked. Progress and end reach the handler (what
     * 1, or 2 for the RFID module; arg1 81 with the percent, then 82 with the result).
     */
    private int update(int target, String path, boolean smart, boolean bootloader) {
        byte[] image;
        try {
            // The whole image is read into memory before the SLED is told anything, so an
            // unreadable path gives -3 with nothing sent.
            image = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            Logger.log(0, true, TAG, "Firmware file is not readable: " + path);
            return -3;
        }
        // The begin frame carries the target, the total size and the flags (smart 1, bootloader
        // 2); the SLED must accept it before any chunk is sent.
        int result = intRequest(T_RF, RF_UPDATE_BEGIN, new Fields().putInt(target).putInt(image.length)
                .putInt((smart ? 1 : 0) | (bootloader ? 2 : 0)).bytes());
        if (result != 0) {
            return result;
        }
        // Progress for the RFID module goes out as what 2; the other targets use what 1.
        int what = target == 1 ? MSG_RF : MSG_SD;
        // Set on the calling thread before the worker starts, so isBlocked is already true when
        // update returns 0.
        blocked = true;
        Thread t = new Thread(() -> {
            int r = 0;
            // The loop stops after the first chunk whose result is not 0.
            for (int off = 0; off < image.length && r == 0; off += CHUNK_SIZE) {
                int n = Math.min(CHUNK_SIZE, image.length - off);
                r = intRequest(T_RF, RF_UPDATE_CHUNK, new Fields().putBlob(java.util.Arrays.copyOfRange(image, off, off + n)).bytes());
                // The percent after each chunk: a 1000-byte image reports 25, 51, 76 and 100, from
                // 256, 512, 768 and 1000 times 100, divided by 1000 as integers.
                sendServerMessage(what, EV_UPDATE_PROGRESS, (off + n) * 100 / image.length, null, 0);
            }
            // RF_UPDATE_END is sent only when every chunk was accepted; otherwise the end message
            // carries the failing chunk's result.
            if (r == 0) {
                r = intRequest(T_RF, RF_UPDATE_END, null);
            }
            // blocked falls before the end message is posted.
            blocked = false;
            sendServerMessage(what, EV_UPDATE_END, r, path, 0);
        }, "sled-update");
        t.setDaemon(true);
        t.start();
        // 0 here means the transfer has started; its outcome arrives later as event 82.
        return 0;
    }

    // --- framing ---

    private int intRequest(int type, int code, byte[] payload) {
        // -1 without a running engine, -32 when request gives null (timeout, failed write or no
        // stream), and otherwise the reply's first int.
        if (!running) {
            return -1;
        }
        byte[] reply = request(type, code, payload);
        return reply == null ? -32 : new Fields(reply).getInt();
    }

    /** The reply's text, or the result as a string when it is negative ("-32" on timeout). */
    private String stringRequest(int type, int code, byte[] payload) {
        if (!running) {
            return "-1";
        }
        // A null reply reads as -32 and is returned as "-32".
        Fields f = new Fields(request(type, code, payload));
        int result = f.getInt();
        return result < 0 ? Integer.toString(result) : new String(f.getBlob(), StandardCharsets.UTF_8);
    }

    /** Sends one frame and waits for its reply's payload; null on timeout or a broken link. */
    private byte[] request(int type, int code, byte[] payload) {
        synchronized (requestLock) {
            // Captured once under requestLock; a detach that clears out later does not change the
            // stream used for this write.
            OutputStream o = out;
            if (o == null) {
                return null;
            }
            synchronized (replyLock) {
                // The key is registered before the frame is written, so even a reply that comes
                // back at once is matched.
                pendingKey = ((type | T_REPLY) << 8) | code;
                replyPayload = null;
            }
            try {
                o.write(frame(type, code, payload));
                o.flush();
            } catch (IOException e) {
                Logger.log(0, true, TAG, "write failed: " + e);
                return null;
            }
            // The deadline is fixed once, so spurious wakeups and unrelated notifications do not
            // extend the wait.
            long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
            synchronized (replyLock) {
                // The wait ends on a reply, on detach (running false, seen at the next wakeup or
                // timeout), on the deadline or on an interrupt.
                while (replyPayload == null && running) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        Logger.log(0, true, TAG, "Timeout: type " + type + " code " + code);
                        break;
                    }
                    try {
                        replyLock.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                byte[] r = replyPayload;
                // The key and payload are cleared under the same lock, so a reply arriving after a
                // timeout finds no match and is dropped.
                pendingKey = -1;
                replyPayload = null;
                return r;
            }
        }
    }

    static byte[] frame(int type, int code, byte[] payload) {
        // A frame is 6 bytes of overhead plus the payload; a null payload gives a 6-byte frame.
        int len = payload == null ? 0 : payload.length;
        byte[] f = new byte[6 + len];
        f[0] = (byte) FRAME_START;
        f[1] = (byte) type;
        f[2] = (byte) code;
        // The length goes low byte first, and only its low 16 bits fit.
        f[3] = (byte) len;
        f[4] = (byte) (len >> 8);
        if (len > 0) {
            System.arraycopy(payload, 0, f, 5, len);
        }
        int x = 0;
        // The checksum XORs type, code, both length bytes and the payload, but not the start byte:
        // type 0x02, code 0x70 and no payload give 0x72, so the frame is A5 02 70 00 00 72.
        for (int i = 1; i < 5 + len; i++) {
            x ^= f[i];
        }
        f[5 + len] = (byte) x;
        return f;
    }

    /**
     * Reads only what available() says is there, so that detach ends the thread: a read blocked on
     * a pty would outlive the close and take the next session's bytes.
     */
    private void readLoop(InputStream src) {
        // Holds the bytes of an unfinished frame, carried over to the next read.
        byte[] data = new byte[0];
        try {
            // Exits when detached, or when a later attach has put another stream in place.
            while (running && in == src) {
                int n = src.available();
                if (n <= 0) {
                    // Polls every 2 ms while no bytes are waiting.
                    SledUtil.sleepMillis(2);
                    continue;
                }
                // Reads at most 4096 bytes at a time.
                byte[] chunk = new byte[Math.min(n, 4096)];
                int r = src.read(chunk);
                if (r < 0) {
                    break;
                }
                byte[] joined = java.util.Arrays.copyOf(data, data.length + r);
                System.arraycopy(chunk, 0, joined, data.length, r);
                // Appends the new bytes to the carry-over, lets parseFrames handle the whole
                // frames and keeps only the unused tail; 10 bytes holding one 8-byte frame keep
                // the last 2.
                data = java.util.Arrays.copyOfRange(joined, parseFrames(joined), joined.length);
            }
        } catch (IOException e) {
            Logger.log(3, false, TAG, "reader ends: " + e);
        }
    }

    /** Handles every whole frame in data and returns how many bytes were used. */
    private int parseFrames(byte[] data) {
        int i = 0;
        while (i < data.length) {
            // Bytes before a start byte are skipped and counted as used, so they are dropped.
            if ((data[i] & 0xFF) != FRAME_START) {
                i++;
                continue;
            }
            // A start byte with fewer than the 6 bytes of header and checksum behind it waits for
            // more data; returning i keeps it.
            if (data.length - i < 6) {
                break;
            }
            int len = SledUtil.readInt16BigEndian(data, i + 4);
            // A frame whose payload has not all arrived is likewise kept for the next pass.
            if (data.length - i < 6 + len) {
                break;
            }
            int x = 0;
            for (int k = i + 1; k < i + 5 + len; k++) {
                x ^= data[k];
            }
            // On a bad checksum only the start byte is dropped, so a 0xA5 inside the bad frame can
            // be tried as the next start.
            if ((byte) x != data[i + 5 + len]) {
                Logger.log(0, true, TAG, "bad frame checksum");
                i++;
                continue;
            }
            // Type and code are taken unsigned, and the payload is copied out so the buffer can be
            // discarded.
            dispatch(data[i + 1] & 0xFF, data[i + 2] & 0xFF, java.util.Arrays.copyOfRange(data, i + 5, i + 5 + len));
            i += 6 + len;
        }
        return i;
    }

    private void dispatch(int type, int code, byte[] payload) {
        // Events never touch the pending request.
        if (type == T_EVENT) {
            onEvent(code, new Fields(payload));
            return;
        }
        synchronized (replyLock) {
            // A reply is kept only when its type and code match the awaited key; any other reply,
            // including one whose request has already timed out, is dropped.
            if (pendingKey == ((type << 8) | code)) {
                replyPayload = payload;
                // Wakes the caller waiting in request.
                replyLock.notifyAll();
            }
        }
    }

    private void onEvent(int code, Fields f) {
        // Every event payload starts with an int result followed by a blob of data.
        int result = f.getInt();
        byte[] data = f.getBlob();
        switch (code) {
            case EV_CONNECT:
            case EV_DISCONNECT:
                // Ends the connect or disconnect state that sendSdCommand set.
                commandState = 0;
                sendServerMessage(MSG_SD, code, result, null, 0);
                break;
            // A result of -655 becomes -65.5 dBm, which signalDbmToPercent turns into the percent
            // in arg2.
            case EV_TAG:
                // The SLED gives the RSSI in tenths of a dBm.
                sendServerMessage(MSG_RF, code, SledUtil.signalDbmToPercent(result / 10.0),
                        SledUtil.bytesToHexString(data), 0);
                break;
            case EV_CUSTOM_TAG:
                // A second blob holds the data read from the tag; obj joins the EPC hex and that
                // data hex with a colon.
                sendServerMessage(MSG_RF, code, SledUtil.signalDbmToPercent(result / 10.0),
                        SledUtil.bytesToHexString(data) + ":" + SledUtil.bytesToHexString(f.getBlob()), 0);
                break;
            case EV_BARCODE:
                // The barcode's label is decoded from UTF-8.
                sendServerMessage(MSG_SB, code, result, new String(data, StandardCharsets.UTF_8), 0);
                break;
            default:
                // Any other code, including wakeup and the update events, goes out as what 1 with
                // the data as hex.
                sendServerMessage(MSG_SD, code, result, SledUtil.bytesToHexString(data), 0);
                break;
        }
    }

    /** Builds or reads a payload: ints of 4 bytes (least significant first) and blobs (2 length bytes, then the bytes). */
    static class Fields {
        /**
         * The output side, written by the put methods of a builder made with the no-argument
         * constructor.
         */
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final byte[] src;
        /**
         * The read position in src, moved on by getInt and getBlob in call order, so fields must
         * be read in the order they were written.
         */
        private int pos;

        Fields() {
            src = null;
        }

        /** Reads src; a null src (no reply) reads as the result -32. */
        Fields(byte[] src) {
            this.src = src;
        }

        Fields putInt(int v) {
            // Four bytes, least significant first; write keeps only the low 8 bits of each shift,
            // so 0x12345678 goes as 78 56 34 12.
            buf.write(v);
            buf.write(v >> 8);
            buf.write(v >> 16);
            buf.write(v >> 24);
            return this;
        }

        Fields putBlob(byte[] b) {
            // A null or empty blob is written as two zero bytes.
            int len = b == null ? 0 : b.length;
            buf.write(len);
            buf.write(len >> 8);
            if (len > 0) {
                buf.write(b, 0, len);
            }
            return this;
        }

        Fields putText(String s) {
            // Text is sent as UTF-8 bytes; null becomes an empty blob.
            return putBlob(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
        }

        byte[] bytes() {
            return buf.toByteArray();
        }

        int getInt() {
            // A missing reply reads as -32, which callers return as the timeout code.
            if (src == null) {
                return -32;
            }
            int v = SledUtil.readInt32BigEndian(src, pos + 3);
            pos += 4;
            return src.length >= pos ? v : -1;
        }

        byte[] getBlob() {
            // With no src, or fewer than two bytes left for the length, an empty blob is returned.
            if (src == null || src.length < pos + 2) {
                return new byte[0];
            }
            int len = SledUtil.readInt16BigEndian(src, pos + 1);
            pos += 2;
            // A length larger than what remains is cut down to the remaining bytes, so a blob
            // claiming 10 bytes with 4 left gives those 4.
            len = Math.max(0, Math.min(len, src.length - pos));
            byte[] b = java.util.Arrays.copyOfRange(src, pos, pos + len);
            pos += len;
            return b;
        }
    }

    // --- terminal barcode (BC_*) ---
    /**
     * The handheld's own barcode scanner service (not the SLED's engine), set while it is bound:
     * from open() to close(). BC_GetBarcodeState reads it as ready while it is set.
     */
    terminal.BarcodeScanner barcodeScanner;

    /** Binds the scanner service the context hands out under "barcodescanner"; null when none. */
    void bindBarcodeScanner() {
        // Any service object that is not a terminal.BarcodeScanner is treated as no scanner.
        Object service = (context != null) ? context.getSystemService(terminal.BarcodeScanner.SERVICE) : null;
        barcodeScanner = (service instanceof terminal.BarcodeScanner) ? (terminal.BarcodeScanner) service : null;
    }

    public boolean startBarcode() {
        // Read once into a local, so a concurrent close cannot null it between the check and the
        // call; false with no scanner bound.
        terminal.BarcodeScanner scanner = barcodeScanner;
        return scanner != null && scanner.startScan();
    }

    /** force comes from SD_SetTriggerMode(0); the terminal scanner stops the same way either way. */
    public boolean stopBarcode(boolean force) {
        terminal.BarcodeScanner scanner = barcodeScanner;
        return scanner != null && scanner.stopScan();
    }

    public boolean pauseBarcode() {
        // false when no scanner is bound, otherwise the scanner's own pause result.
        terminal.BarcodeScanner scanner = barcodeScanner;
        return scanner != null && scanner.pause();
    }

    /** A non-null listener is told the scanner's result later, from the scanner's thread. */
    public boolean resumeBarcode(BCResumeListener listener) {
        terminal.BarcodeScanner scanner = barcodeScanner;
        // The listener is adapted to the scanner's callback type by a method reference; a null
        // listener passes null.
        return scanner != null && scanner.resume(listener == null ? null : listener::onCompleted);
    }

    /** 0 on success, -1 when the scanner refuses the value, -35 with no scanner bound. */
    public int setBarcodeParameter(int id, String key, String value) {
        terminal.BarcodeScanner scanner = barcodeScanner;
        return (scanner != null) ? scanner.setParameter(id, key, value) : -35;
    }

    public int getBarcodeParameter(int id, String key) {
        // The text from getBarcodeParameterString, "-35" included, is turned into an int by
        // parseIntOrNegative.
        return SledUtil.parseIntOrNegative(getBarcodeParameterString(id, key));
    }

    /** The parameter's text, null when the scanner has none, "-35" with no scanner bound. */
    public String getBarcodeParameterString(int id, String key) {
        terminal.BarcodeScanner scanner = barcodeScanner;
        return (scanner != null) ? scanner.getParameter(id, key) : "-35";
    }
}
