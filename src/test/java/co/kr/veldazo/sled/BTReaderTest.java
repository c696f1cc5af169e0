/*
 * Drives BTReader end to end over Robolectric's Bluetooth shadows. setUp bonds a single device and
 * attaches a SledStandIn to that device's RFCOMM socket before the reader exists, so BT_Connect
 * finds it waiting. The reader reports results as handler messages, which the test collects into a
 * list, and await scans that list. tearDown clears BTReader's singleton so each test gets a fresh
 * reader.
 */
package co.kr.veldazo.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import standin.SledStandIn;

/**
 * BTReader over Robolectric's shadowed Bluetooth. The host bonds one device and
 * puts the SLED stand-in on the streams of the RFCOMM socket the shadow hands out for it.
 */
@RunWith(RobolectricTestRunner.class)
public class BTReaderTest {
    static final String ADDRESS = "00:1B:7C:20:41:9E";
    static final String NAME = "SLED-BT-4242";
    /**
     * Filled on the main looper by the handler built in setUp; each entry is a copy of a
     * dispatched message.
     */
    private final List<Message> messages = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BluetoothDevice sled;
    private BTReader reader;

    @Before
    public void setUp() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        sled = adapter.getRemoteDevice(ADDRESS);
        shadowOf(sled).setName(NAME);
        // Without setCreatedBond(true), the shadow's createBond on the next line would not mark
        // the device as bonded.
        shadowOf(sled).setCreatedBond(true);
        sled.createBond();
        // This single-device set is exactly what BT_GetPairedDevices must return in bluetoothLink.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(sled)));
        // The SLED sits on its charger: BTReader updates firmware only while it charges.
        serve(sled, "set charging 1");
        reader = BTReader.getReader(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))));
        assertTrue(reader.SD_Open());
    }

    /** Puts a SLED stand-in with the state file's values and extraState on device's RFCOMM socket. */
    private static void serve(BluetoothDevice device, String extraState) throws Exception {
        // The socket shadow is taken for the same UUID the reader is expected to request, so the
        // reader's later connect gets this socket and its streams.
        ShadowBluetoothSocket link = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        new SledStandIn(ReaderTest.state(extraState)).serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
    }

    @After
    public void tearDown() {
        reader.SD_Close();
        // Without this, the next test's getReader would return the closed instance from this test.
        ReflectionHelpers.setStaticField(BTReader.class, "instance", null);
    }

    private Message await(Predicate<Message> match) {
        return ReaderTest.await(messages, match);
    }

    private void connect() {
        assertTrue(reader.BT_Enable());
        assertEquals(0, reader.BT_Connect(ADDRESS));
        // Polls every 20 ms for up to 5 s until the connect state reaches 2, failing the test if
        // it never does.
        for (long end = System.currentTimeMillis() + 5000; reader.BT_GetConnectState() != 2; ) {
            assertTrue("not connected", System.currentTimeMillis() < end);
            SledUtil.sleepMillis(20);
        }
    }

    @Test
    public void bluetoothLink() {
        // Before BT_Enable, battery reads and connects return their own codes, -15 and -40, which
        // differ from the disconnected-but-enabled code -5 seen later.
        assertFalse(reader.BT_IsEnabled());
        assertEquals(-15, reader.SD_GetBatteryStatus());
        assertEquals(-40, reader.BT_Connect(ADDRESS));
        assertTrue(reader.BT_Enable());
        assertTrue(reader.BT_IsEnabled());
        assertEquals(Collections.singleton(sled), reader.BT_GetPairedDevices());
        connect();
        assertEquals(NAME, reader.BT_GetConnectedDeviceName());
        assertEquals(ADDRESS, reader.BT_GetConnectedDeviceAddr());
        // A second connect to a device that is already linked is refused with -10, and scanning is
        // refused while connected.
        assertEquals(-10, reader.BT_Connect(ADDRESS));
        assertFalse(reader.BT_StartScan());
        assertEquals(0, reader.BT_Disconnect());
        assertEquals(0, reader.BT_GetConnectState());
        assertNull(reader.BT_GetConnectedDeviceName());
        // A repeat disconnect returns -9, while the first one returned 0.
        assertEquals(-9, reader.BT_Disconnect());
        assertEquals(-5, reader.SD_GetBatteryStatus());
        assertTrue(reader.BT_StartScan());
        assertTrue(reader.BT_StopScan());
        assertTrue(reader.BT_UnpairDevice(ADDRESS));
        assertTrue(reader.BT_GetPairedDevices().isEmpty());
        // Unpairing succeeds only while the device is bonded; the second attempt returns false.
        assertFalse(reader.BT_UnpairDevice(ADDRESS));
        assertTrue(reader.BT_Disable());
        assertFalse(reader.BT_IsEnabled());
        assertEquals(-15, reader.RF_GetRadioPowerState());
        assertTrue(reader.SD_Close());
        assertFalse(reader.RF_checkRegionISO("KOR"));
    }

    /** A Chile SLED whose serial has the S form keeps to Chile's region, not China's. */
    @Test
    public void chileSledRefusesChinaRegion() throws Exception {
        ShadowBluetoothDevice.reset(); // the next RFCOMM socket is a new one, with this SLED on it
        serve(sled, "set serial RFR900SCL-2017A0042");
        connect();
        // The serial set above decides which region numbers the SLED accepts: 7 is refused with
        // -1, and 32 is accepted and read back.
        assertEquals(-1, reader.RF_SetRegion(7));
        assertEquals(0, reader.RF_SetRegion(32));
        assertEquals(32, reader.RF_GetRegion());
    }

    @Test
    public void sledCallsOverBluetooth() throws Exception {
        connect();
        assertEquals(ReaderTest.given("btversion"), reader.SD_GetBTVersion());
        assertEquals("SLEDFW-20170315-R2.3", reader.SD_GetVersion());
        assertEquals("RFR900N-2017A0042", reader.SD_GetSerialNumber());
        assertEquals(76, reader.SD_GetBatteryStatus());
        assertEquals(0, reader.RF_SetRadioPowerState(21));
        assertEquals(21, reader.RF_GetRadioPowerState());

        assertEquals(0, reader.RF_PerformInventory(true, false, false));
        // Each tag is awaited in turn; a tag report is a message with what 2 and arg1 32 that
        // carries the EPC as its obj.
        for (String epc : new String[] {"300833b2ddd9014000000001", "300833b2ddd9014000000002", "300833b2ddd9014000000003"}) {
            await(m -> m.what == 2 && m.arg1 == 32 && epc.equals(m.obj));
        }
        assertEquals(0, reader.RF_StopInventory());

        assertEquals(0, reader.RF_WRITE(3, 1, "5A5AC3C3", "00000000", false));
        assertEquals(0, reader.RF_READ(3, 0, 4, "00000000", false));
        // Worked check: reading 4 words from offset 0 gives 16 hex characters, and words 1 and 2
        // now hold the 2 words written at offset 1, 5A5A and C3C3, returned in lower case.
        assertEquals("11115a5ac3c34444", await(m -> m.what == 2 && m.arg1 == 48).obj);

        assertEquals(0, reader.SD_SetTriggerMode(1));
        assertEquals(0, reader.SB_StartScan(true));
        // Trigger mode 1 set just before lets SB_StartScan(true) start the SLED barcode scan,
        // whose result arrives with what 3 and arg1 0xE4.
        assertEquals("8801234567893", await(m -> m.what == 3 && m.arg1 == 0xE4).obj);
        assertEquals(0, reader.SB_StartScan(false));
    }

    /**
     * The update's worker thread, the last to write to the link, ends with the update; after it
     * the SLED still answers, and locating reports only its one tag.
     */
    @Test
    public void firmwareUpdateThenLocatingOverBluetooth() throws Exception {
        connect();
        File fw = File.createTempFile("sled", ".bin");
        fw.deleteOnExit();
        // 700 zero bytes are enough for a file the update accepts; the content itself is never
        // checked here.
        Files.write(fw.toPath(), new byte[700]);
        assertEquals(0, reader.SD_UpdateSLEDFirmware(fw.getPath()));
        // SD_UpdateSLEDFirmware returns at once; completion comes later as a message with what 1,
        // arg1 82 and arg2 0, carrying the file path.
        assertEquals(fw.getPath(), await(m -> m.what == 1 && m.arg1 == 82 && m.arg2 == 0).obj);
        SledUtil.sleepMillis(3500); // a pipe gives up on a dead writer after about 3 s
        // A normal battery reading after the update shows the link survived the end of the
        // update's worker thread.
        assertEquals(76, reader.SD_GetBatteryStatus());

        // Clearing drops the earlier inventory reports, so the set check below sees only tags from
        // locating.
        messages.clear();
        assertEquals(0, reader.RF_PerformInventoryForLocating(ReaderTest.EPC2));
        await(m -> m.what == 2 && m.arg1 == 32);
        // The pause gives any other tags time to be reported before the stop, so the check below
        // can catch them.
        SledUtil.sleepMillis(200);
        assertEquals(0, reader.RF_StopInventory());
        // Idling runs messages still queued on the main looper, so the check below sees every
        // report.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of(ReaderTest.EPC2), messages.stream().filter(m -> m.what == 2 && m.arg1 == 32)
                .map(m -> (String) m.obj).collect(Collectors.toSet()));
    }
}
