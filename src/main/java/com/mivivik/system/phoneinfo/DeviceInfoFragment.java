/*
 * Collects device facts into label and value rows and shows them in a list. onCreateView binds a
 * ListAdapter to the static deviceInfo list, clears the list and refills it through deviceInfo.
 * deviceInfo reads Build fields and calls getIMEI, getResolution and getBarcodeModule. mContext
 * must be set before the fill because getIMEI reads it, and the adapter holds the same list object
 * that is filled afterward.
 */
package com.mivivik.system.phoneinfo;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class DeviceInfoFragment extends Fragment {
    private static final String TAG = "DeviceInfoFragment";
    private Context mContext;
    private ListView listView;
    private ListAdapter listAdapter;

    public static ArrayList<ListItem> deviceInfo = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_info, container, false);

        mContext = view.getContext();
        listView = view.findViewById(R.id.deviceInfoList);
        listAdapter = new ListAdapter(mContext, deviceInfo);
        listView.setAdapter(listAdapter);


        // Clearing first keeps rows from piling up, since the static list outlives each view.
        if(!deviceInfo.isEmpty()) {
            deviceInfo.clear();
        }
        deviceInfo(deviceInfo);

        return view;
    }

    /**
     * Appends eleven rows in a fixed order, each label read from a string resource, and the list
     * shows them in this order.
     */
    public void deviceInfo(ArrayList<ListItem> dataList) {
        String deviceName = Build.DEVICE;
        ListItem item = new ListItem(getString(R.string.DeviceName), deviceName);
        dataList.add(item);

        String model = Build.MODEL;
        item = new ListItem(getString(R.string.Model), model);
        dataList.add(item);

        // From API 26 (O) on, the serial and IMEI come from getSerial and getImei. Older versions
        // use the SERIAL field and getDeviceId.
        String serialNumber;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            serialNumber = Build.getSerial();
        else
            serialNumber = Build.SERIAL;

        item = new ListItem(getString(R.string.SerialNumber), serialNumber);
        dataList.add(item);

        String type = Build.TYPE;
        item = new ListItem(getString(R.string.Type), type);
        dataList.add(item);

        String board = Build.BOARD;
        item = new ListItem(getString(R.string.Board), board);
        dataList.add(item);

        String imei = getIMEI();
        item = new ListItem(getString(R.string.IMEI), imei);
        dataList.add(item);

        String buildNumber = Build.DISPLAY;
        item = new ListItem(getString(R.string.BuildNumber), buildNumber);
        dataList.add(item);

        String version = Build.VERSION.RELEASE;
        item = new ListItem(getString(R.string.AndroidVersion), version);
        dataList.add(item);

        String securityPatch = Build.VERSION.SECURITY_PATCH;
        item = new ListItem(getString(R.string.SecurityPatch), securityPatch);
        dataList.add(item);

        String resolution = getResolution();
        item = new ListItem(getString(R.string.WindowResolution), resolution);
        dataList.add(item);

        String barcode = getBarcodeModule();
        item = new ListItem(getString(R.string.BarcodeModule), barcode);
        dataList.add(item);
    }

    public String getIMEI() {
        String imei = null;

        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            imei = telephonyManager.getImei();
        else
            imei = telephonyManager.getDeviceId();

        return imei;
    }

    private String getResolution() {
        WindowManager wm = getActivity().getWindowManager();

        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // Width and height in pixels joined by " X ", for example "1080 X 1920".
        String resolution = String.format("%d X %d", width, height);

        return resolution;
    }

    /**
     * Reads the camera count from a system property and scans the per-index name properties from
     * the highest index down to 0, returning the first name that is set. The default "-1" skips
     * the loop and returns the NotSupport text. A value that is not a number makes
     * Integer.parseInt throw.
     */
    private String getBarcodeModule() {
        String number = SystemProperties.get("vendor.bluebird.camera.id", "-1");
        int count = Integer.parseInt(number);

        for(int i=count; i>=0; i--) {
            String property = "vendor.bluebird.camera.id"+i+".name";
            String cameraId = SystemProperties.get(property, getString(R.string.NotSupport));

            // A name equal to the NotSupport text is the property default, so that index counts as
            // unset.
            if(cameraId.equals(getString(R.string.NotSupport)))
                continue;

            // A name containing "barcode" is at least seven characters long, so taking the last
            // four stays in range: "cam_barcode_1234" becomes "SE1234".
            if(cameraId.contains("barcode"))
                return "SE"+cameraId.substring(cameraId.length()-4);

            return cameraId;
        }

        return getString(R.string.NotSupport);
    }
}
