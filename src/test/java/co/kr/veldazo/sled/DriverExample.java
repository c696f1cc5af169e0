package co.kr.veldazo.sled;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.SledStandIn;

/**
 * The README's driver example: drives Reader against the SLED stand-in on a socat pty pair, and
 * BTReader against it on Robolectric's shadowed RFCOMM socket, and prints what comes back. Run with
 * mvn -B -q test -Dtest=DriverExample -Dsled.state=stubs/sled-tags.txt
 * (optional: -Dsled.password=ACCESS_PWD -Dsled.write=HEX_WORDS for the tag write,
 * -Dsled.bt=ADDRESS for the stand-in's Bluetooth address; -Dtest=DriverExample#btReader runs only
 * the Bluetooth part).
 */
@RunWith(RobolectricTestRunner.class)
public class DriverExample {
    /**
     * Maps each EPC to its last reported RSSI. Insertion order keeps the first reported tag first,
     * which runReader picks for its selection, and a repeat report of a tag only updates its
     * value.
     */
    private final Map<String, Integer> tags = new LinkedHashMap<>();
    /**
     * The access password passed to every read and write in readWriteRead.
     */
    private final String password = System.getProperty("sled.password", "00000000");
    /**
     * Eight hex digits are 32 bits, which is exactly the two 16-bit words that the RF_READ calls
     * ask for.
     */
    private final String data = System.getProperty("sled.write", "C0DE2024");

    /** Keeps each inventoried tag's RSSI and prints every other event. */
    private Handler handler() {
        // The callback runs on the main looper, so the map is only touched inside pump's idleFor
        // calls, on the test thread.
        return new Handler(Looper.getMainLooper(), m -> {
            // what 2 with arg1 32 is the inventory report: obj carries the EPC string, and arg2
            // carries the value that is later printed as an RSSI percentage.
            if (m.what == 2 && m.arg1 == 32) {
                tags.put((String) m.obj, m.arg2);
            } else {
                System.out.println("  event what=" + m.what + " arg1=" + m.arg1 + " arg2=" + m.arg2 + " obj=" + m.obj);
            }
            // Returning true marks the message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        });
    }

    @Test
    public void reader() throws Exception {
        File state = new File(System.getProperty("sled.state", "stubs/sled-tags.txt"));
        // The link sets sled.port for the driver, and closing the try block ends socat even if
        // runReader throws.
        try (StandInLink link = new StandInLink(state, true)) {
            runReader();
        }
    }

    /** Delivers the handler's messages for ms milliseconds. */
    private static void pump(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SledUtil.sleepMillis(20);
        }
    }

    /** Reader over the serial port (sled.port, set by StandInLink). */
    private void runReader() {
        Reader reader = Reader.getReader(RuntimeEnvironment.getApplication(), handler());
        System.out.println("Reader.SD_Open: " + reader.SD_Open());
        System.out.println("SD_Wakeup: " + reader.SD_Wakeup());
        // Gives the wakeup's connection messages time to arrive before the state is read.
        pump(1000);
        System.out.println("SD_GetConnectState: " + reader.SD_GetConnectState());
        sledAndInventory(reader);
        // Runs only when the inventory reported a tag; otherwise the selected read and write are
        // skipped.
        if (!tags.isEmpty()) {
            String epc = tags.keySet().iterator().next();
            SelectionCriterias sc = new SelectionCriterias();
            // The mask covers the whole EPC: 24 hex digits times 4 gives a 96-bit length, the
            // value ReaderTest reads back.
            sc.makeCriteria(1, epc, 4, epc.length() * 4, 0);
            System.out.println("RF_SetSelection(" + epc + "): " + reader.RF_SetSelection(sc));
            // true uses the selection just set, so the read and write go to that one tag.
            readWriteRead(reader, true);
        }
        System.out.println("SD_Disconnect: " + reader.SD_Disconnect());
        // Lets the disconnect's messages arrive before the state is read again.
        pump(500);
        System.out.println("SD_GetConnectState: " + reader.SD_GetConnectState());
        System.out.println("SD_Close: " + reader.SD_Close());
    }

    @Test
    public void btReader() throws Exception {
        File state = new File(System.getProperty("sled.state", "stubs/sled-tags.txt"));
        String address = System.getProperty("sled.bt", "00:1B:7C:20:41:9E");
        // The host's part: one bonded device, with the stand-in on the streams of its RFCOMM socket.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice only creates the device object; the shadow setters below give it a name
        // and a bond.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("SLED stand-in");
        // With setCreatedBond(true) the following createBond call succeeds, and setBondedDevices
        // then makes the adapter report this device as its only bonded one.
        shadowOf(device).setCreatedBond(true);
        device.createBond();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        new SledStandIn(state).serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        runBTReader(address);
    }

    /** BTReader over Bluetooth to the bonded device at address. */
    private void runBTReader(String address) {
        BTReader reader = BTReader.getReader(RuntimeEnvironment.getApplication(), handler());
        System.out.println("BTReader.SD_Open: " + reader.SD_Open());
        System.out.println("BT_Enable: " + reader.BT_Enable());
        for (BluetoothDevice d : reader.BT_GetPairedDevices()) {
            System.out.println("  paired " + d.getName() + " " + d.getAddress());
        }
        System.out.println("BT_Connect(" + address + "): " + reader.BT_Connect(address));
        // Polls at most 50 times with pump(100), about 5 s or more, while the state stays 1, and
        // stops as soon as it changes.
        for (int i = 0; i < 50 && reader.BT_GetConnectState() == 1; i++) {
            pump(100);
        }
        System.out.println("BT_GetConnectState: " + reader.BT_GetConnectState());
        System.out.println("BT_GetConnectedDeviceName: " + reader.BT_GetConnectedDeviceName());
        System.out.println("BT_GetConnectedDeviceAddr: " + reader.BT_GetConnectedDeviceAddr());
        System.out.println("SD_GetBTVersion: " + reader.SD_GetBTVersion());
        // Unlike runReader, this path calls no SD_Wakeup before the SLED requests.
        sledAndInventory(reader);
        // false because no selection is set on this path, so the read and write are sent
        // unselected.
        readWriteRead(reader, false);
        System.out.println("BT_Disconnect: " + reader.BT_Disconnect());
        System.out.println("BT_GetConnectState: " + reader.BT_GetConnectState());
        System.out.println("SD_Close: " + reader.SD_Close());
    }

    /** The SLED's versions and battery, the radio power lowered by one, then an inventory of its tags. */
    private void sledAndInventory(AbstractReader reader) {
        System.out.println("SD_GetVersion: " + reader.SD_GetVersion());
        System.out.println("SD_GetSerialNumber: " + reader.SD_GetSerialNumber());
        System.out.println("SD_GetBatteryStatus: " + reader.SD_GetBatteryStatus());
        // With the default state file the power reads 27 (what ReaderTest expects), so the next
        // line asks for 26. ReaderTest shows an out-of-range value such as 31 is refused with -3.
        int power = reader.RF_GetRadioPowerState();
        System.out.println("RF_GetRadioPowerState: " + power);
        System.out.println("RF_SetRadioPowerState(" + (power - 1) + "): " + reader.RF_SetRadioPowerState(power - 1));
        System.out.println("RF_GetRadioPowerState: " + reader.RF_GetRadioPowerState());
        // Inventory results arrive only as handler events, which the pump below delivers into tags
        // before the stop.
        System.out.println("RF_PerformInventory: " + reader.RF_PerformInventory(true, false, false));
        pump(500);
        System.out.println("RF_StopInventory: " + reader.RF_StopInventory());
        // Prints each EPC once, with the latest RSSI kept for it.
        tags.forEach((epc, rssi) -> System.out.println("  tag " + epc + " RSSI " + rssi + "%"));
    }

    /** USER bank words 0 and 1 read, written with the example's data and read again. */
    private void readWriteRead(AbstractReader reader, boolean selected) {
        // Bank 3 is the bank the label calls USER. The read returns only a status; the words come
        // back as a handler event, which the pump below delivers and prints.
        System.out.println("RF_READ(USER, 0, 2): " + reader.RF_READ(3, 0, 2, password, selected));
        pump(200);
        // The write's status is printed at once, and the second read shows whether the two words
        // changed.
        System.out.println("RF_WRITE(USER, 0, " + data + "): " + reader.RF_WRITE(3, 0, data, password, selected));
        System.out.println("RF_READ(USER, 0, 2): " + reader.RF_READ(3, 0, 2, password, selected));
        pump(200);
    }
}
