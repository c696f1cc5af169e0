/*
 * Checks MainActivity's six tabs and its export under Robolectric, one test per feature, against
 * inputs each test sets up itself. The @Before method grants through AppHost, overrides the two
 * camera properties behind the barcode row, installs two example packages and builds a fresh
 * activity, so every test starts from the same state. lines and search read or filter a tab's
 * tvList text. Tests that change something the fragments read at creation, such as Bluetooth
 * support or the RFID link, build a new activity after the change. The export tests inspect the
 * files and the zip the export leaves under external storage.
 */
package com.mivivik.system.phoneinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import co.kr.veldazo.sled.Reader;
import co.kr.veldazo.sled.SerProtocol;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The six tabs and the export, through MainActivity and its fragments. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        AppHost.grant();
        // Camera index 1 selects the id1 name set on the next line;
        // elevenDeviceRowsAndBarcodeModule changes both properties to reach its other two cases.
        ShadowSystemProperties.override("vendor.bluebird.camera.id", "1");
        ShadowSystemProperties.override("vendor.bluebird.camera.id1.name", "cam_barcode2468");
        // These two packages give appVersionsAndSearch lines whose codes and names it knows in
        // advance.
        AppHost.install("org.example.alpha", 7, "1.7");
        AppHost.install("org.example.beta", 12, "2.0.1");
        // Built after the overrides and installs so that the rows filled during setup see them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String[] lines(View list) {
        // An empty text still gives one empty element, since split on "" returns a one-element
        // array.
        return ((TextView) list.findViewById(R.id.tvList)).getText().toString().split("\n");
    }

    /**
     * Types keyword into etKeyword and clicks Search, then returns the filtered tvList lines; an
     * empty keyword is used to bring back the full list.
     */
    private static String[] search(View list, String keyword) {
        ((EditText) list.findViewById(R.id.etKeyword)).setText(keyword);
        list.findViewById(R.id.btnSearch).performClick();
        return lines(list);
    }

    @Test
    public void sixTabsEachWithIcon() {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(6, tabs.getTabCount());
        for (int i = 0; i < 6; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
    }

    @Test
    public void elevenDeviceRowsAndBarcodeModule() {
        ListView list = AppHost.tab(activity, 0).findViewById(R.id.deviceInfoList);
        // Eleven rows, the last (index 10) being the barcode module; with camera.id 1 and the id1
        // name cam_barcode2468 it reads SE2468.
        assertEquals(11, list.getAdapter().getCount());
        ListItem barcode = (ListItem) list.getAdapter().getItem(10);
        assertEquals("Barcode Module", barcode.getTitle());
        assertEquals("SE2468", barcode.getItem());

        // a camera name without "barcode" is shown as it is; no camera index gives NotSupport
        ShadowSystemProperties.override("vendor.bluebird.camera.id1.name", "rear-cam");
        ArrayList<ListItem> rows = new ArrayList<>();
        // deviceInfo is called directly on a fresh list, since the adapter's rows were built at
        // setup, before this override.
        activity.deviceFragment.deviceInfo(rows);
        assertEquals("rear-cam", rows.get(10).getItem());
        ShadowSystemProperties.override("vendor.bluebird.camera.id", "-1");
        // The list is cleared so that index 10 is this call's barcode row and not the previous
        // call's.
        rows.clear();
        activity.deviceFragment.deviceInfo(rows);
        assertEquals(activity.getString(R.string.NotSupport), rows.get(10).getItem());
    }

    @Test
    public void fiveNetworkRows() {
        ListView list = AppHost.tab(activity, 1).findViewById(R.id.networkInfoList);
        assertEquals(5, list.getAdapter().getCount());
        // Only the first and last titles are checked; the middle three rows are covered by the
        // count alone.
        assertEquals(activity.getString(R.string.SupportWifi), ((ListItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals(activity.getString(R.string.BluetoothMacAddress), ((ListItem) list.getAdapter().getItem(4)).getTitle());

        // a device without Bluetooth has no adapter, and its address row stays empty
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The flag is read when the fragments are created, so the activity from setup would still
        // show the old rows.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = AppHost.tab(activity, 1).findViewById(R.id.networkInfoList);
        assertEquals("", ((ListItem) list.getAdapter().getItem(4)).getItem());
    }

    @Test
    public void rfidConnectRowsDisconnect() throws Exception {
        // no stand-in: the port cannot be opened and Connect shows the connect error
        Reader.getReader(activity, new Handler(Looper.getMainLooper())).SD_Close();
        // The no-sled path names a file in the cache directory that nothing creates, so opening it
        // fails.
        System.setProperty(SerProtocol.PORT_PROPERTY, new File(activity.getCacheDir(), "no-sled").getPath());
        AppHost.tab(activity, 2).findViewById(R.id.btnConnect).performClick();
        assertEquals(activity.getString(R.string.ErrorRFIDConnect), ShadowToast.getTextOfLatestToast());

        // The same state file is passed to AppHost.sled and read here, so the shown rows can be
        // compared with its set lines.
        File state = new File("stubs/sled-tags.txt");
        List<String> given = Files.readAllLines(state.toPath());
        try (Closeable sled = AppHost.sled(state)) {
            // A new activity is built inside the try block so that its Connect runs while the port
            // is served.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppHost.tab(activity, 2).findViewById(R.id.btnConnect).performClick();
            // Connect completes through posted work; idling the main looper lets it finish before
            // the RFID list is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = activity.fragmentItem.get(2).getView().findViewById(R.id.rfidInfoList);
            assertTrue(list.isShown());
            assertEquals(9, list.getAdapter().getCount());
            String[] names = {"version", "libversion", "rfidversion", "serial"};
            for (int i = 0; i < names.length; i++) {
                // A row passes only if the file holds exactly "set <name> <value>", for example
                // "set serial " followed by row 3's value.
                assertTrue(given.contains("set " + names[i] + " " + ((ListItem) list.getAdapter().getItem(i)).getItem()));
            }
            assertEquals(activity.getString(R.string.Korea), ((ListItem) list.getAdapter().getItem(4)).getItem());

            // the export's RFID row is enabled and writes the nine rows
            ListView export = AppHost.tab(activity, 5).findViewById(R.id.exportItemList);
            // A fresh row from getView reflects the connection now in place, which is why it is
            // enabled here but not in exportCheckedItemsToZip.
            CheckBox rfid = export.getAdapter().getView(2, null, export).findViewById(R.id.checkbox);
            assertTrue(rfid.isEnabled());
            rfid.performClick();
            activity.fragmentItem.get(5).getView().findViewById(R.id.btnExport).performClick();
            File file = new File(Environment.getExternalStorageDirectory(), "BBDeviceInfo/rfidInfo.txt");
            // rfidInfo.txt holds one line per shown RFID row, nine in all.
            assertEquals(9, Files.readAllLines(file.toPath()).size());

            // Disconnect switches back to Connect and greys the export row
            AppHost.tab(activity, 2).findViewById(R.id.btnDisconnect).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.fragmentItem.get(2).getView().findViewById(R.id.btnConnect).isShown());
            // A new row is built again after Disconnect to see that the export greys it once the
            // link is gone.
            assertFalse(export.getAdapter().getView(2, null, export).findViewById(R.id.checkbox).isEnabled());
            // Closed inside the try block so that no reader stays open on the port once the
            // Closeable is closed.
            Reader.getReader(activity, new Handler(Looper.getMainLooper())).SD_Close();
        }
    }

    @Test
    public void propertiesFromGetpropAndSearch() throws Exception {
        List<String> given = Files.readAllLines(Paths.get(System.getenv("GETPROP_FILE")));
        View view = AppHost.tab(activity, 3);
        String[] shown = lines(view);
        // Every file line gives one shown line, in file order, as [name]: [value]; for example
        // "ro.a=1" must appear as "[ro.a]: [1]".
        assertEquals(given.size(), shown.length);
        for (int i = 0; i < given.size(); i++) {
            String[] nv = given.get(i).split("=", 2);
            assertEquals("[" + nv[0] + "]: [" + nv[1] + "]", shown[i]);
        }
        // getProp is the static list the fragment shows, and the export writes the same list to
        // properties.txt.
        assertEquals(Arrays.asList(shown), GetpropFragment.getProp);

        String[] narrowed = search(view, "ro.product");
        // The file must hold some but not all ro.product lines for these bounds to hold.
        assertTrue(narrowed.length > 0 && narrowed.length < shown.length);
        for (String line : narrowed) {
            assertTrue(line.contains("ro.product"));
        }
        // An empty keyword brings back the full list.
        assertEquals(shown.length, search(view, "").length);
    }

    @Test
    public void appVersionsAndSearch() {
        View view = AppHost.tab(activity, 4);
        List<String> shown = Arrays.asList(lines(view));
        // Each package line reads name [  code : N, name : V ], with two spaces after the opening
        // bracket.
        assertTrue(shown.contains("org.example.alpha [  code : 7, name : 1.7 ]"));
        assertTrue(shown.contains("org.example.beta [  code : 12, name : 2.0.1 ]"));
        // Searching beta leaves only the beta line, dropping alpha and every other installed
        // package whose line lacks beta.
        assertEquals(Arrays.asList("org.example.beta [  code : 12, name : 2.0.1 ]"),
                Arrays.asList(search(view, "beta")));
        assertEquals(shown, Arrays.asList(search(view, "")));
    }

    @Test
    public void exportCheckedItemsToZip() throws Exception {
        // The Properties tab is opened first, though its view is unused, so its fragment has
        // loaded its lines before the export writes properties.txt.
        AppHost.tab(activity, 3);
        View view = AppHost.tab(activity, 5);
        ListView list = view.findViewById(R.id.exportItemList);
        Button export = view.findViewById(R.id.btnExport);

        // nothing checked: NoExport; the RFID row is greyed and cannot be checked while not connected
        export.performClick();
        assertEquals(activity.getString(R.string.NoExport), ShadowToast.getTextOfLatestToast());
        View rfidRow = list.getAdapter().getView(2, null, list);
        assertFalse(rfidRow.findViewById(R.id.checkbox).isEnabled());
        // The greyed row's label text is drawn in light grey as well as its box being disabled.
        assertEquals(Color.LTGRAY, ((TextView) rfidRow.findViewById(R.id.tvCheck)).getCurrentTextColor());

        // device info and properties checked
        for (int i : new int[] {0, 3}) {
            CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.checkbox);
            box.performClick();
        }
        export.performClick();
        assertEquals(activity.getString(R.string.ExportSuccess), ShadowToast.getTextOfLatestToast());
        File root = Environment.getExternalStorageDirectory();
        List<String> device = Files.readAllLines(new File(root, "BBDeviceInfo/deviceInfo.txt").toPath());
        // One line per device row, eleven as on the Device tab.
        assertEquals(11, device.size());
        assertEquals(GetpropFragment.getProp,
                Files.readAllLines(new File(root, "BBDeviceInfo/properties.txt").toPath()));
        HashSet<String> entries = new HashSet<>();
        try (ZipFile zip = new ZipFile(new File(root, "BBDeviceInfo.zip"))) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                entries.add(e.getName());
            }
        }
        // The zip holds only the checked files, at its top level with no folder prefix, as a set
        // regardless of entry order.
        assertEquals(new HashSet<>(Arrays.asList("deviceInfo.txt", "properties.txt")), entries);
    }

    /** The Log item copies the device's log folder into the export, and a device without one still exports. */
    @Test
    public void exportLogItem() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        View view = AppHost.tab(activity, 5);
        ListView list = view.findViewById(R.id.exportItemList);
        // Index 5 is the Log row; it stays checked through both exports below.
        list.getAdapter().getView(5, null, list).findViewById(R.id.checkbox).performClick();

        // no log folder: the device info, also checked, is exported
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox).performClick();
        view.findViewById(R.id.btnExport).performClick();
        assertEquals(activity.getString(R.string.ExportSuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "BBDeviceInfo/deviceInfo.txt").exists());

        // only the Log item, into an export folder not made yet
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox).performClick();
        // listFiles would return null if the folder were missing, which the export just above
        // rules out.
        for (File f : new File(root, "BBDeviceInfo").listFiles()) f.delete();
        new File(root, "BBDeviceInfo").delete();
        // The only log file; the zip must hold it under its bare name with exactly these bytes.
        File log = new File(root, "deviceLog/radio.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "boot ok\n".getBytes());
        view.findViewById(R.id.btnExport).performClick();
        assertEquals(activity.getString(R.string.ExportSuccess), ShadowToast.getTextOfLatestToast());
        try (ZipFile zip = new ZipFile(new File(root, "BBDeviceInfo.zip"))) {
            assertEquals("boot ok\n", new String(zip.getInputStream(zip.getEntry("radio.log")).readAllBytes()));
        }
    }
}
