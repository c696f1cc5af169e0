package co.kr.veldazo.sled;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's driver example: drives Reader against the SLED stand-in on a socat pty pair and
 * prints what comes back. Run with
 * mvn -B -q test -Dtest=DriverExample -Dsled.state=stubs/sled-tags.txt
 * (optional: -Dsled.password=ACCESS_PWD -Dsled.write=HEX_WORDS for the tag write).
 */
@RunWith(RobolectricTestRunner.class)
public class DriverExample {
    private final Map<String, Integer> tags = new LinkedHashMap<>();

    @Test
    public void reader() throws Exception {
        File state = new File(System.getProperty("sled.state", "stubs/sled-tags.txt"));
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
        String password = System.getProperty("sled.password", "00000000");
        String data = System.getProperty("sled.write", "C0DE2024");
        Handler handler = new Handler(Looper.getMainLooper(), m -> {
            if (m.what == 2 && m.arg1 == 32) {
                tags.put((String) m.obj, m.arg2);
            } else {
                System.out.println("  event what=" + m.what + " arg1=" + m.arg1 + " arg2=" + m.arg2 + " obj=" + m.obj);
            }
            return true;
        });
        Reader reader = Reader.getReader(RuntimeEnvironment.getApplication(), handler);
        System.out.println("Reader.SD_Open: " + reader.SD_Open());
        System.out.println("SD_Wakeup: " + reader.SD_Wakeup());
        pump(1000);
        System.out.println("SD_GetConnectState: " + reader.SD_GetConnectState());
        System.out.println("SD_GetVersion: " + reader.SD_GetVersion());
        System.out.println("SD_GetSerialNumber: " + reader.SD_GetSerialNumber());
        System.out.println("SD_GetBatteryStatus: " + reader.SD_GetBatteryStatus());
        System.out.println("RF_GetRadioPowerState: " + reader.RF_GetRadioPowerState());
        System.out.println("RF_SetRadioPowerState(" + (reader.RF_GetRadioPowerState() - 1) + "): "
                + reader.RF_SetRadioPowerState(reader.RF_GetRadioPowerState() - 1));
        System.out.println("RF_GetRadioPowerState: " + reader.RF_GetRadioPowerState());
        System.out.println("RF_PerformInventory: " + reader.RF_PerformInventory(true, false, false));
        pump(500);
        System.out.println("RF_StopInventory: " + reader.RF_StopInventory());
        tags.forEach((epc, rssi) -> System.out.println("  tag " + epc + " RSSI " + rssi + "%"));
        if (!tags.isEmpty()) {
            String epc = tags.keySet().iterator().next();
            SelectionCriterias sc = new SelectionCriterias();
            sc.makeCriteria(1, epc, 4, epc.length() * 4, 0);
            System.out.println("RF_SetSelection(" + epc + "): " + reader.RF_SetSelection(sc));
            System.out.println("RF_READ(USER, 0, 2): " + reader.RF_READ(3, 0, 2, password, true));
            pump(200);
            System.out.println("RF_WRITE(USER, 0, " + data + "): " + reader.RF_WRITE(3, 0, data, password, true));
            System.out.println("RF_READ(USER, 0, 2): " + reader.RF_READ(3, 0, 2, password, true));
            pump(200);
        }
        System.out.println("SD_Disconnect: " + reader.SD_Disconnect());
        pump(500);
        System.out.println("SD_GetConnectState: " + reader.SD_GetConnectState());
        System.out.println("SD_Close: " + reader.SD_Close());
    }
}
