/*
 * Runs one list of BC_* checks against a HandheldContext's scanner through both Reader and
 * BTReader, then probes argument ranges, the low-battery path and a context that has no scanner.
 * ShadowScanKeys supplies the scan key codes, filled in setUp and cleared in tearDown. Both
 * readers are singletons, so tearDown resets each one's instance field.
 */
package co.kr.veldazo.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The BC_* calls drive the handheld's own scanner, through Reader and BTReader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScanKeys.class)
public class BarcodeControlTest {
    /**
     * A main-looper handler; no test here inspects its messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HandheldContext handheld;

    @Before
    public void setUp() {
        ShadowScanKeys.KEYS.put("PTT_SCAN_L", 301);
        ShadowScanKeys.KEYS.put("PTT_SCAN_R", 302);
        // 80 is the battery level the handheld starts at, the same level setBattery(80) restores
        // later.
        handheld = new HandheldContext(RuntimeEnvironment.getApplication(), 80);
    }

    @After
    public void tearDown() {
        ShadowScanKeys.KEYS.clear();
        // Both singletons are cleared, because badArgumentsPauseLowBatteryAndNoScanner creates
        // both reader kinds.
        ReflectionHelpers.setStaticField(Reader.class, "instance", null);
        ReflectionHelpers.setStaticField(BTReader.class, "instance", null);
    }

    /** The BC_* checks, the same through either reader. */
    private void driveTerminalScanner(AbstractReader reader) throws Exception {
        handheld.scanner.addLabel("4006381333931");
        handheld.scanner.addLabel("LOT-2291-B");
        assertEquals(0, reader.BC_GetBarcodeState());
        assertEquals(0, reader.BC_SetTriggerState(true));
        assertTrue(handheld.scanner.isScanning());
        // Of the two queued labels, a single trigger press decodes only the first.
        assertEquals(Arrays.asList("4006381333931"), handheld.scanner.getDecoded());
        assertEquals(0, reader.BC_SetTriggerState(false));
        assertFalse(handheld.scanner.isScanning());
        // Counting down from 3 to 0 makes each set differ from the value left before it and leaves
        // the mode at 0; 4 is rejected below, so the range is 0 to 3.
        for (int mode = 3; mode >= 0; mode--) {
            assertEquals(0, reader.BC_SetBarcodeTriggerMode(mode));
            assertEquals(mode, reader.BC_GetBarcodeTriggerMode());
        }
        assertEquals(0, reader.BC_SetBarcodeMultiScan(1));
        assertEquals(1, reader.BC_GetBarcodeMultiScanState());
        // 7 lies inside the accepted count range; the rejections of 0 and 11 below mark its
        // limits.
        assertEquals(0, reader.BC_SetBarcodeMultiScanNumber(7));
        assertEquals(7, reader.BC_GetBarcodeMultiScanNumber());
        assertEquals(0, reader.BC_SetBarcodeMultiScanType(1));
        assertEquals(1, reader.BC_GetBarcodeMultiScanType());
        for (int format = 3; format >= 0; format--) {
            assertEquals(0, reader.BC_SetBarcodeKeyFormat(format));
            assertEquals(format, reader.BC_GetBarcodeKeyFormat());
        }
        assertEquals(0, reader.BC_PauseBarcode());
        CompletableFuture<Integer> resumed = new CompletableFuture<>();
        // The callback form reports its result asynchronously; the future fails the test if no
        // result arrives within 5 s.
        reader.BC_ResumeBarcode(resumed::complete);
        assertEquals(0, (int) resumed.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void readerDrivesTerminalScanner() throws Exception {
        // The try-with-resources block keeps the link open only while the Reader is used and
        // closes it afterwards.
        try (StandInLink link = new StandInLink(ReaderTest.STATE, true)) {
            Reader reader = Reader.getReader(handheld, handler);
            assertTrue(reader.SD_Open());
            driveTerminalScanner(reader);
            assertTrue(reader.SD_Close());
            // After SD_Close the scanner state reads 2 while the battery is normal, the same value
            // seen again once the battery is restored below.
            assertEquals(2, reader.BC_GetBarcodeState());
        }
    }

    @Test
    public void btReaderDrivesTerminalScanner() throws Exception {
        // No Bluetooth connection is made; the BC_* calls only need SD_Open.
        BTReader reader = BTReader.getReader(handheld, handler);
        assertTrue(reader.SD_Open());
        driveTerminalScanner(reader);
    }

    @Test
    public void badArgumentsPauseLowBatteryAndNoScanner() {
        BTReader reader = BTReader.getReader(handheld, handler);
        assertTrue(reader.SD_Open());
        assertEquals(-3, reader.BC_SetBarcodeTriggerMode(4));
        assertEquals(-3, reader.BC_SetBarcodeMultiScan(2));
        assertEquals(-3, reader.BC_SetBarcodeMultiScanNumber(0));
        assertEquals(-3, reader.BC_SetBarcodeMultiScanNumber(11));
        assertEquals(-3, reader.BC_SetBarcodeMultiScanType(-1));
        assertEquals(-3, reader.BC_SetBarcodeKeyFormat(4));
        // A paused scanner does not scan; a low terminal battery pauses it and reports busy.
        assertEquals(0, reader.BC_PauseBarcode());
        assertEquals(-35, reader.BC_SetTriggerState(true));
        assertEquals(0, reader.BC_ResumeBarcode());
        handheld.setBattery(4);
        assertEquals(-12, reader.BC_SetTriggerState(true));
        // While the battery stays low, the state reads 1, both before and after SD_Close.
        assertEquals(1, reader.BC_GetBarcodeState());
        assertFalse(handheld.scanner.isScanning());
        assertTrue(reader.SD_Close());
        assertEquals(1, reader.BC_GetBarcodeState());
        // with no link opened or left, a low battery still reports -12
        assertEquals(-12, reader.BC_SetTriggerState(true));
        // A Reader that was never opened returns the same -12.
        assertEquals(-12, Reader.getReader(handheld, handler).BC_SetTriggerState(true));
        handheld.setBattery(80);
        assertEquals(2, reader.BC_GetBarcodeState());
        // A handheld without the scanner and keymapper services binds nothing.
        reader = BTReader.getReader(RuntimeEnvironment.getApplication(), handler);
        assertTrue(reader.SD_Open());
        assertEquals(1, reader.BC_GetBarcodeState());
        assertEquals(-35, reader.BC_SetTriggerState(true));
        assertEquals(-36, reader.BC_SetBarcodeKeyFormat(1));
    }
}
