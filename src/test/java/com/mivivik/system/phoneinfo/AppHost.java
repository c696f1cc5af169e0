/*
 * Static helpers for phoneinfo tests under Robolectric: granting permissions, installing fake
 * packages in the shadow package manager, switching MainActivity's ViewPager2 to a tab, and
 * opening a StandInLink for the SLED. None keeps state of its own; all work on the
 * RuntimeEnvironment application and the main looper.
 */
package com.mivivik.system.phoneinfo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import co.kr.veldazo.sled.StandInLink;


import java.io.Closeable;
import java.io.File;

/**
 * The host's part of a run under Robolectric: the permissions the system app holds, installed
 * packages, the SLED stand-in on the driver's serial port, and reaching a tab of MainActivity's
 * ViewPager2.
 */
final class AppHost {
    /**
     * Not instantiable; only the static helpers are used.
     */
    private AppHost() {}

    /** Grants the permissions of the manifest, as the handheld grants them to its system app. */
    static void grant() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow grants these permissions directly, so permission checks in the app pass
        // without any runtime request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                "android.permission.READ_PRIVILEGED_PHONE_STATE", Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Installs a package with the given version code and name. */
    static void install(String packageName, int code, String name) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.versionCode = code;
        pi.versionName = name;
        // The shadow package manager then answers lookups for this package with this info,
        // including its version code and name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** Shows tab i and gives its fragment's view. */
    static View tab(MainActivity activity, int i) {
        // false switches without smooth scrolling, and idling the main looper lets the pager
        // attach the tab's fragment before getView is read.
        activity.viewPager.setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.fragmentItem.get(i).getView();
    }

    /**
     * Attaches the SLED stand-in with the given state file: it serves one end of a socat pty pair
     * and the driver's port setting (sled.port) names the other. Closing ends socat.
     */
    static Closeable sled(File state) throws Exception {
        // Closing the returned link ends socat but leaves sled.port set.
        return new StandInLink(state, true);
    }
}
