/*
 * Runs MainActivity from launch and prints, rather than asserts, what each of the six tabs shows,
 * so the console output is the result. start copies the name=value lines of the GETPROP_FILE file
 * into Robolectric's system properties, opens the Closeable from AppHost.sled for the chosen state
 * file, and builds the activity inside that try block. tabs then visits the tabs in a fixed order,
 * with rfid clicking Connect and export checking rows and running the export. After that the RFID
 * tab is disconnected and the fragment's static reader is closed while the Closeable is still
 * open.
 */
package com.mivivik.system.phoneinfo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import co.kr.veldazo.sled.SerProtocol;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's start under Robolectric, with the SLED stand-in attached on a socat pty pair: opens
 * MainActivity, goes through its six tabs and prints what each shows. Run:
 * mvn -B -q test -Dtest=AppStart [-Dsled.state=stubs/sled-tags.txt]
 * (the system properties and getprop's output come from the file GETPROP_FILE names, set in pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Printout labels indexed by tab position; tabs() indexes this array by getTabCount, so a
     * seventh tab would throw ArrayIndexOutOfBoundsException there.
     */
    private static final String[] TABS = {"Device", "Network", "RFID", "Properties", "App versions", "Export"};
    /**
     * Set once in start and read by every helper below, which all look up their tab through
     * AppHost.tab on this activity.
     */
    private MainActivity activity;

    @Test
    public void start() throws Exception {
        AppHost.grant();
        // The handheld's system properties (the camera ones give the barcode module row) are the
        // run's input, the same file the getprop stand-in prints.
        for (String line : Files.readAllLines(Paths.get(System.getenv("GETPROP_FILE")))) {
            // The limit of 2 keeps any further '=' in the value, so "a=b=c" gives name "a" and
            // value "b=c"; a line with no '=' yields one field and is skipped.
            String[] nv = line.split("=", 2);
            if (nv.length == 2 && !line.startsWith("#")) {
                // The overrides go in before the activity is built, so the rows filled during
                // setup see them.
                ShadowSystemProperties.override(nv[0], nv[1]);
            }
        }
        // The sled.state property picks the state file; the default is a relative path, resolved
        // against the working directory.
        File state = new File(System.getProperty("sled.state", "stubs/sled-tags.txt"));
        try (Closeable sled = AppHost.sled(state)) {
            System.out.println("== SLED stand-in (" + state + ") on " + System.getProperty(SerProtocol.PORT_PROPERTY));
            // setup() takes the activity through create, start and resume, so its fragments exist
            // before tabs() looks them up.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            tabs();
            // Disconnect from the RFID tab, then close the reader before the stand-in goes
            View view = AppHost.tab(activity, 2);
            // findViewById gives null when the tab shows no Disconnect button, as after a failed
            // Connect in rfid(), and the block is then skipped.
            if (view.findViewById(R.id.btnDisconnect) != null) {
                view.findViewById(R.id.btnDisconnect).performClick();
                // Idling the main looper runs the work the click posted, so the fragment has
                // switched layouts before its view is read again.
                shadowOf(Looper.getMainLooper()).idle();
                Button connect = activity.fragmentItem.get(2).getView().findViewById(R.id.btnConnect);
                System.out.println("== RFID tab after Disconnect: " + (connect != null ? "button " + connect.getText() : "info layout"));
            }
            // mReader is a static field and is used even when Connect failed, so this call runs
            // whether or not the block above did.
            RFIDInfoFragment.mReader.SD_Close();
        }
    }

    /**
     * Tab indices are fixed as in TABS; rfid runs before export so that the Export tab's RFID row
     * reflects whether Connect succeeded.
     */
    private void tabs() throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        System.out.println("== MainActivity: " + tabs.getTabCount() + " tabs");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("  tab " + i + " " + TABS[i] + ": icon " + (tabs.getTabAt(i).getIcon() != null ? "present" : "missing"));
        }
        rows("Device", AppHost.tab(activity, 0), R.id.deviceInfoList);
        rows("Network", AppHost.tab(activity, 1), R.id.networkInfoList);
        rfid();
        lines("Properties", AppHost.tab(activity, 3));
        lines("App versions", AppHost.tab(activity, 4));
        export();
    }

    /**
     * Each adapter item is cast to ListItem; an item of any other type makes the cast throw
     * ClassCastException.
     */
    private void rows(String name, View view, int listId) {
        ListView list = view.findViewById(listId);
        System.out.println("== " + name + " tab: " + list.getAdapter().getCount() + " rows");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ListItem item = (ListItem) list.getAdapter().getItem(i);
            System.out.println("  " + item.getTitle() + " : " + item.getItem());
        }
    }

    private void lines(String name, View view) {
        String text = ((TextView) view.findViewById(R.id.tvList)).getText().toString();
        // An empty text is counted as 0 lines because "".split gives one empty element; otherwise
        // split also drops trailing empty lines, so "a\nb\n" counts 2.
        System.out.println("== " + name + " tab: " + (text.isEmpty() ? 0 : text.split("\n").length) + " lines");
        // (?m)^ matches at the start of every line, giving each line a two-space indent; print
        // adds no newline of its own.
        System.out.print(text.replaceAll("(?m)^", "  "));
    }

    private void rfid() {
        View view = AppHost.tab(activity, 2);
        Button connect = view.findViewById(R.id.btnConnect);
        System.out.println("== RFID tab: " + (connect != null ? "button " + connect.getText() : "info layout"));
        // A null Connect button means the tab already shows its info layout, so there is nothing
        // to click.
        if (connect == null) {
            return;
        }
        connect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view = activity.fragmentItem.get(2).getView();
        // The list exists only once the connection succeeded; otherwise the latest toast holds the
        // message the app showed for the failed Connect.
        if (view.findViewById(R.id.rfidInfoList) != null) {
            rows("RFID (connected)", view, R.id.rfidInfoList);
        } else {
            System.out.println("  Connect: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void export() throws Exception {
        View view = AppHost.tab(activity, 5);
        ListView list = view.findViewById(R.id.exportItemList);
        System.out.println("== Export tab: " + list.getAdapter().getCount() + " items");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each index, so its
            // enabled state is read as it stands now.
            View row = list.getAdapter().getView(i, null, list);
            View box = row.findViewById(R.id.checkbox);
            // device, RFID (when it can be checked) and properties are checked
            boolean check = box.isEnabled() && (i == 0 || i == 2 || i == 3);
            if (check) {
                box.performClick();
            }
            System.out.println("  " + ((TextView) row.findViewById(R.id.tvCheck)).getText()
                    + (box.isEnabled() ? "" : " (greyed)") + (check ? " [checked]" : ""));
        }
        // The toast after Export is printed whatever it says; the zip listing below runs only when
        // the export left the file behind.
        view.findViewById(R.id.btnExport).performClick();
        System.out.println("  Export: " + ShadowToast.getTextOfLatestToast());
        File zip = new File(Environment.getExternalStorageDirectory(), "BBDeviceInfo.zip");
        if (zip.exists()) {
            try (ZipFile z = new ZipFile(zip)) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    System.out.println("  " + zip.getName() + ": " + e.getName() + " (" + e.getSize() + " bytes)");
                }
            }
        }
    }
}
