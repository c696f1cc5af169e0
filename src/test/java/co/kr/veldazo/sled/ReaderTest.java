package co.kr.veldazo.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reader against the SLED stand-in on a socat pty pair. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * A relative path, so it resolves against the working directory the tests run from.
     */
    static final File STATE = new File("stubs/sled-tags.txt");
    /**
     * Filled only on the test thread while the main looper is idled; it is cleared only where a
     * test does so itself.
     */
    private final List<Message> messages = new ArrayList<>();
    private StandInLink link;
    private Reader reader;

    /** The value the state file sets under name. */
    static String given(String name) throws Exception {
        // The value starts after "set ", the name and one space: for a line "set serial X", 5 + 6
        // skips eleven characters and leaves X. A missing setting makes get() throw
        // NoSuchElementException.
        return Files.readAllLines(STATE.toPath()).stream().filter(l -> l.startsWith("set " + name + " "))
                .findFirst().get().substring(5 + name.length());
    }

    /** A copy of the state file with extraState added, whose settings win over the file's. */
    static File state(String extraState) throws Exception {
        File state = File.createTempFile("sled-state", ".txt");
        // The copy is removed when the JVM exits, not at the end of the test.
        state.deleteOnExit();
        // The newline before extraState keeps it off the file's last line in case that line has no
        // line break of its own.
        Files.write(state.toPath(), (new String(Files.readAllBytes(STATE.toPath())) + "\n" + extraState + "\n").getBytes());
        return state;
    }

    /** Closes the reader and its stand-in, and opens it again on a new stand-in with state. */
    private void relink(File state, boolean serve) throws Exception {
        reader.SD_Close();
        link.close();
        // The new link sets sled.port before getReader is called, so the new reader opens the new
        // pty. Its handler feeds the same messages list, so earlier events stay in it.
        link = new StandInLink(state, serve);
        reader = Reader.getReader(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))));
        assertTrue(reader.SD_Open());
    }

    @Before
    public void setUp() throws Exception {
        link = new StandInLink(STATE, true);
        reader = Reader.getReader(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))));
        assertTrue(reader.SD_Open());
    }

    @After
    public void tearDown() {
        // The reader is closed first, then the link whose close ends socat.
        reader.SD_Close();
        link.close();
    }

    private Message await(Predicate<Message> match) {
        return await(messages, match);
    }

    /** Delivers the handler's messages, kept in messages, until one matches, for at most 5 s. */
    static Message await(List<Message> messages, Predicate<Message> match) {
        // The wait is limited to 5 s of real time. Each round advances the looper by 100 ms and
        // then sleeps 20 ms so bytes can move. It iterates over a copy because a predicate such as
        // inventoried() idles the looper itself and can add to messages mid-loop. The first match
        // in arrival order wins, so a match left over from earlier in the test returns at once.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Message m : new ArrayList<>(messages)) {
                if (match.test(m)) return m;
            }
            SledUtil.sleepMillis(20);
        }
        // A timeout fails the test.
        throw new AssertionError("no such message");
    }

    @Test
    public void linkWakesConnectsAndDisconnects() {
        // The state is 0 before any wakeup and 1 after it, and the message with arg1 47 and arg2 0
        // follows the wakeup.
        assertEquals(0, reader.SD_GetConnectState());
        assertEquals(0, reader.SD_Wakeup());
        assertEquals(1, reader.SD_GetConnectState());
        await(m -> m.what == 1 && m.arg1 == 47 && m.arg2 == 0);
        // A connect on a live link gives -10 and a second disconnect gives -8. The state reads 0
        // only after the 113 message, and reads 1 again after the 112 message that follows
        // SD_Connect.
        assertEquals(-10, reader.SD_Connect());
        assertEquals(0, reader.SD_Disconnect());
        assertEquals(-8, reader.SD_Disconnect());
        await(m -> m.what == 1 && m.arg1 == 113);
        assertEquals(0, reader.SD_GetConnectState());
        assertEquals(0, reader.SD_Connect());
        await(m -> m.what == 1 && m.arg1 == 112);
        assertEquals(1, reader.SD_GetConnectState());
    }

    /**
     * The three tags of the default state file; PWD2 is the access password these tests use for
     * EPC2.
     */
    static final String EPC1 = "300833b2ddd9014000000001", EPC2 = "300833b2ddd9014000000002",
            EPC3 = "300833b2ddd9014000000003", PWD2 = "1A2B3C4D";

    private void connect() {
        assertEquals(0, reader.SD_Wakeup());
        assertEquals(1, reader.SD_GetConnectState());
    }

    private SelectionCriterias select(String epc) {
        SelectionCriterias sc = new SelectionCriterias();
        // 24 hex digits times 4 gives the 96-bit length that selectionIsSentAndReadBack reads
        // back.
        assertEquals(0, sc.makeCriteria(1, epc, 4, epc.length() * 4, 0));
        assertEquals(0, reader.RF_SetSelection(sc));
        return sc;
    }

    /** The EPCs reported by inventory events so far. */
    private Set<String> inventoried() {
        // Idles the looper first so pending events are counted; the set drops repeat reports of a
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> epcs = new HashSet<>();
        for (Message m : new ArrayList<>(messages)) {
            if (m.what == 2 && m.arg1 == 32) epcs.add((String) m.obj);
        }
        return epcs;
    }

    @Test
    public void sledInfoAndSettings() {
        connect();
        assertEquals("SLEDFW-20170315-R2.3", reader.SD_GetVersion());
        assertEquals("RFR900N-2017A0042", reader.SD_GetSerialNumber());
        assertEquals("BL-20160701", reader.SD_GetBootLoaderVersion());
        assertEquals(76, reader.SD_GetBatteryStatus());
        assertEquals(0, reader.SD_GetChargeState());
        assertEquals(0, reader.SD_SetTriggerMode(1));
        assertEquals(1, reader.SD_GetTriggerMode());
        assertEquals(0, reader.SD_SetBuzzerLevel(2));
        assertEquals(2, reader.SD_GetBuzzerLevel());
        assertEquals(0, reader.SD_SetBuzzerEnable(0));
        assertEquals(0, reader.SD_GetBuzzerState());
        assertEquals(0, reader.SD_SetAutoSleepTimeout(4));
        assertEquals(4, reader.SD_GetAutoSleepTimeout());
        assertEquals(0, reader.SD_SetBatteryNotiInterval(7));
        assertEquals(7, reader.SD_GetBatteryNotiInterval());
        assertEquals(0, reader.SD_SetModeKeyEnable(0));
        assertEquals(0, reader.SD_GetModeKeyEnableState());
        // Level 3 is refused with -3 while level 2 was accepted. After the reset, the buzzer level
        // and trigger mode read 1 and 0 rather than the values set above.
        assertEquals(-3, reader.SD_SetBuzzerLevel(3));
        assertEquals(0, reader.SD_ResetConfiguration());
        assertEquals(1, reader.SD_GetBuzzerLevel());
        assertEquals(0, reader.SD_GetTriggerMode());
    }

    @Test
    public void radioSettingsReadBack() throws Exception {
        connect();
        // 27 is the state file's power; the factory reset restores it along with the file's
        // channel list, read through given.
        assertEquals(27, reader.RF_GetRadioPowerState());
        assertEquals(0, reader.RF_SetRadioPowerState(20));
        assertEquals(20, reader.RF_GetRadioPowerState());
        assertEquals(0, reader.RF_SetRegion(2));
        assertEquals(2, reader.RF_GetRegion());
        // Region 1 gives -1 after region 2 was accepted, unlike the out-of-range 38 in
        // unansweredRequestsAndBadArguments, which gives -3.
        assertEquals(-1, reader.RF_SetRegion(1));
        // The ISO code sets region 0, whose default channels start with 917.3; a channel outside
        // that set, such as 902.75, is refused with -3.
        assertEquals(0, reader.RF_SetRegionISO("KOR"));
        assertEquals(0, reader.RF_GetRegion());
        assertEquals("917.3", reader.RF_GetDefaultChannels()[0]);
        assertEquals(0, reader.RF_SetEnableChannels(0, new String[]{"917.3", "918.5"}));
        assertEquals("917.3,918.5", String.join(",", reader.RF_GetEnableChannels()));
        assertEquals(-3, reader.RF_SetEnableChannels(0, new String[]{"902.75"}));
        assertEquals(0, reader.RF_SetSession(2));
        assertEquals(2, reader.RF_GetSession());
        assertEquals(0, reader.RF_SetDwelltime(300));
        assertEquals(300, reader.RF_GetDwelltime());
        assertEquals(0, reader.RF_SetToggle(0));
        assertEquals(0, reader.RF_GetToggle());
        assertEquals(0, reader.RF_SetRFMode(2));
        assertEquals(2, reader.RF_GetRFMode());
        assertEquals(0, reader.RF_SetDutyCycle(100));
        assertEquals(100, reader.RF_GetDutyCycle());
        assertEquals(given("libversion"), reader.RF_GetLibVersion());
        assertEquals(given("rfidversion"), reader.RF_GetRFIDVersion());
        assertEquals(0, reader.RF_ResetConfigToFactoryDefaults());
        assertEquals(27, reader.RF_GetRadioPowerState());
        assertEquals(given("channels"), String.join(",", reader.RF_GetEnableChannels()));
    }

    /** A Chile SLED whose serial has the S form keeps to Chile's region, not China's. */
    @Test
    public void chileSledRefusesChinaRegion() throws Exception {
        // Only the serial changes, through an appended set line; the rest of the state is the
        // default file.
        relink(state("set serial RFR900SCL-2017A0042"), true);
        connect();
        // Region 7 is refused with -1 here while region 32 is accepted and read back.
        assertEquals(-1, reader.RF_SetRegion(7));
        assertEquals(0, reader.RF_SetRegion(32));
        assertEquals(32, reader.RF_GetRegion());
    }

    @Test
    public void selectionIsSentAndReadBack() {
        connect();
        // An empty criteria set is refused with -3.
        assertEquals(-3, reader.RF_SetSelection(new SelectionCriterias()));
        select(EPC2);
        SelectionCriterias.Criteria c = reader.RF_GetSelection().getCriteria().get(0);
        assertEquals(EPC2, c.mask);
        assertEquals(96, c.bitLength);
        assertEquals(0, reader.RF_RemoveSelection());
        assertEquals(0, reader.RF_GetSelection().getCriteria().size());
        // With the selection removed, a read that asks for the selection gives -1.
        assertEquals(-1, reader.RF_READ(3, 0, 1, "00000000", true));
    }

    @Test
    public void inventoryReportsEveryTagUntilStopped() {
        connect();
        assertEquals(0, reader.RF_PerformInventory(true, false, false));
        // While inventory runs, other requests such as the battery read give -4; after the stop
        // the battery reads 76 again.
        assertEquals(-4, reader.SD_GetBatteryStatus());
        // inventoried() idles the looper itself, so each poll sees new reports.
        await(m -> inventoried().size() == 3);
        assertEquals(0, reader.RF_StopInventory());
        assertEquals(76, reader.SD_GetBatteryStatus());
        assertEquals(Set.of(EPC1, EPC2, EPC3), inventoried());
        // Custom inventory posts arg1 34 events whose obj is the EPC, a colon and the words read;
        // EPC2 reports nothing after the colon.
        assertEquals(0, reader.RF_PerformInventoryCustom(2, 0, 2, "00000000", false));
        assertEquals(EPC1 + ":e2801160", await(m -> m.what == 2 && m.arg1 == 34).obj);
        assertEquals(EPC2 + ":", await(m -> m.what == 2 && m.arg1 == 34 && ((String) m.obj).startsWith(EPC2)).obj);
        assertEquals(0, reader.RF_StopInventory());
    }

    @Test
    public void locatingReportsOneTagAndStopRestoresSettings() {
        connect();
        assertEquals(0, reader.RF_SetRadioPowerState(20));
        assertEquals(0, reader.RF_SetDwelltime(300));
        assertEquals(0, reader.RF_SetSingulationControl(5, 2, 10));
        assertEquals(0, reader.RF_SetSelectionFlag(2));
        // After the stop, the settings changed above must read back unchanged, and only EPC2 may
        // have been reported.
        assertEquals(0, reader.RF_PerformInventoryForLocating(EPC2));
        await(m -> m.what == 2 && m.arg1 == 32);
        // The extra 200 ms lets reports of other tags arrive if locating let them through.
        SledUtil.sleepMillis(200);
        assertEquals(0, reader.RF_StopInventory());
        assertEquals(Set.of(EPC2), inventoried());
        assertEquals(20, reader.RF_GetRadioPowerState());
        assertEquals(300, reader.RF_GetDwelltime());
        assertEquals(5, reader.RF_GetSingulationControl());
        assertEquals(2, reader.RF_GetMinSingulationControl());
        assertEquals(10, reader.RF_GetMaxSingulationControl());
        assertEquals(2, reader.RF_GetSelectionFlag());
    }

    @Test
    public void tagWriteReadPasswordAndKill() {
        connect();
        select(EPC2);
        // Writes words 1 and 2 of bank 3 on EPC2 with its password; the read answer arrives as an
        // arg1 48 event in lower case.
        assertEquals(0, reader.RF_WRITE(3, 1, "CAFE0042", PWD2, true));
        assertEquals(0, reader.RF_READ(3, 1, 2, PWD2, true));
        assertEquals("cafe0042", await(m -> m.what == 2 && m.arg1 == 48).obj);
        // With the wrong access password, both the read and the write give -1.
        assertEquals(-1, reader.RF_READ(3, 1, 2, "00000000", true));
        assertEquals(-1, reader.RF_WRITE(3, 1, "0000", "FFFFFFFF", true));
        select(EPC3);
        // EPC3's kill is refused with -1 for one password and succeeds with 0 for another; the
        // killed tag stops answering, so the next inventory finds only EPC1 and EPC2.
        assertEquals(-1, reader.RF_KILL("00000001", "00000000", true));
        assertEquals(0, reader.RF_KILL("CAFE0003", "00000000", true));
        assertEquals(0, reader.RF_RemoveSelection());
        // Cleared so the count of two covers only this inventory.
        messages.clear();
        assertEquals(0, reader.RF_PerformInventory(true, false, false));
        await(m -> inventoried().size() == 2);
        // Gives a killed tag another 200 ms to show up before the set is checked.
        SledUtil.sleepMillis(200);
        assertEquals(0, reader.RF_StopInventory());
        assertEquals(Set.of(EPC1, EPC2), inventoried());
    }

    @Test
    public void nxpDnaKeyThenTam1() {
        connect();
        String key = "00112233445566778899AABBCCDDEEFF";
        // Verifying key 1 gives -1 before insertion and 0 after it. TAM1 authentication gives -1
        // until the key is activated, then 0, followed by an arg1 67, arg2 0 event carrying a hex
        // string.
        assertEquals(-1, reader.RF_NXP_DNA_KeyVerification(1));
        assertEquals(0, reader.RF_NXP_DNA_KeyInsertion(1, key));
        assertEquals(0, reader.RF_NXP_DNA_KeyVerification(1));
        assertEquals(-1, reader.RF_NXP_DNA_Authenticate_TAM1());
        assertEquals(0, reader.RF_NXP_DNA_KeyActivation(1));
        assertEquals(0, reader.RF_NXP_DNA_Authenticate_TAM1());
        assertEquals("e2801160200060a1b2c30001", await(m -> m.what == 2 && m.arg1 == 67 && m.arg2 == 0).obj);
    }

    @Test
    public void firmwareUpdateSendsFileAndReportsEnd() throws Exception {
        connect();
        File fw = File.createTempFile("sled", ".bin");
        // 1000 bytes counting from 0 to 255 and wrapping around, since the byte cast keeps only
        // the low 8 bits.
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        Files.write(fw.toPath(), image);
        assertEquals(0, reader.SD_UpdateSLEDFirmware(fw.getPath()));
        // Expects an arg1 82 event with arg2 0, then arg1 81 events until one has arg2 100.
        assertEquals(0, await(m -> m.what == 1 && m.arg1 == 82).arg2);
        assertEquals(100, await(m -> m.what == 1 && m.arg1 == 81 && m.arg2 == 100).arg2);
        // The RF update right after the SLED update gives -14, and a path that does not exist
        // gives -3.
        assertEquals(-14, reader.RF_UpdateRFIDFirmware(fw.getPath()));
        assertEquals(-3, reader.SD_UpdateSLEDFirmware(fw.getPath() + ".missing"));
    }

    @Test
    public void barcodeEngineScansAndKeepsSettings() {
        connect();
        // Trigger mode 1 is set before the scan; the decoded barcode arrives as a what 3, arg1 228
        // event.
        assertEquals(0, reader.SD_SetTriggerMode(1));
        assertEquals(0, reader.SB_StartScan(true));
        assertEquals("8801234567893", await(m -> m.what == 3 && m.arg1 == 228).obj);
        assertEquals("SB-ENGINE-7.02", reader.SB_GetRevision());
        assertEquals(0, reader.SB_EnableBarcodeSound(false));
        assertEquals(0, reader.SB_GetBarcodeSoundState());
        assertEquals(0, reader.SB_SetBarcodeTriggerMode(2));
        assertEquals(2, reader.SB_GetBarcodeTriggerMode());
        assertEquals(0, reader.SB_SetBarcodePresetValue(1, "ABC"));
        assertEquals("ABC", reader.SB_GetBarcodePresetValue(1));
        assertEquals(0, reader.SB_SetParamValue(300, 7));
        assertEquals(7, reader.SB_GetParamValue(300));
        // Parameter 240 and value 256 are refused with -3 while parameter 300 with value 7 was
        // accepted. Once the scanner is disabled, starting a scan gives -1.
        assertEquals(-3, reader.SB_SetParamValue(240, 1));
        assertEquals(-3, reader.SB_SetParamValue(5, 256));
        assertEquals(0, reader.SB_EnableBarcodeScanner(false));
        assertEquals(-1, reader.SB_StartScan(true));
    }

    @Test
    public void unansweredRequestsAndBadArguments() throws Exception {
        // No connect() here: bad arguments give -3 without the SLED being woken. The cases are
        // bank 4, a 7-digit password, a 4-digit kill password, region 38, power 31 and a null
        // path.
        assertEquals(-3, reader.RF_READ(4, 0, 1, "00000000", false));
        assertEquals(-3, reader.RF_READ(3, 0, 1, "0000000", false));
        assertEquals(-3, reader.RF_KILL("1234", "00000000", false));
        assertEquals(-3, reader.RF_SetRegion(38));
        assertEquals(-3, reader.RF_SetRadioPowerState(31));
        assertEquals(-3, reader.SD_UpdateSLEDFirmware(null));
        reader.SD_Close();
        // After SD_Close the region check gives false.
        assertFalse(reader.RF_checkRegionISO("KOR"));
        relink(STATE, false);
        assertEquals(-32, reader.SD_GetConnectState());
        assertEquals(-32, reader.SD_Wakeup());
        assertEquals(-1, await(m -> m.what == 1 && m.arg1 == 47).arg2);
    }
}
