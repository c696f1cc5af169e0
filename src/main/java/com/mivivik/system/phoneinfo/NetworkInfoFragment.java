/*
 * Gathers five Wi-Fi and Bluetooth facts into the static networkInfo list, which a ListView shows
 * and ExportFragment writes to networkInfo.txt. Each time the view is created the list is emptied
 * and refilled, so rows do not pile up. A MAC address is read only when the matching permission is
 * granted; otherwise its row holds an empty string.
 */
package com.mivivik.system.phoneinfo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class NetworkInfoFragment extends Fragment {

    private static final String TAG = "NetworkInfoFragment";
    private static final int WIFI = 0;
    private static final int BLUETOOTH = 1;
    private ListView listView;
    private Context mContext;
    private ListAdapter listAdapter;
    /**
     * Static and shared: the same list object backs this screen's adapter and is read by the
     * export screen, so it outlives this fragment's views.
     */
    public static ArrayList<ListItem> networkInfo = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_info, container, false);

        mContext = view.getContext();
        listView = view.findViewById(R.id.networkInfoList);
        // The adapter is bound before the list is refilled below. It reads the same list object,
        // so the new rows are what it shows.
        listAdapter = new ListAdapter(mContext, networkInfo);
        listView.setAdapter(listAdapter);

        if(!networkInfo.isEmpty()){
            networkInfo.clear();
        }
        networkInfo(networkInfo);
        return view;
    }

    /** Network 정보 불러오기 **/
    public void networkInfo(ArrayList<ListItem> item) {
        // When the property is unset, the default 1 counts as supported, so the row reads true.
        String support = String.valueOf(SystemProperties.getInt("ro.vendor.bluebird.wifi", 1) == 1);
        item.add(new ListItem(getString(R.string.SupportWifi), support));

        String isConnect = String.valueOf(getConnection());
        item.add(new ListItem(getString(R.string.IsConnected), isConnect));

        String wifiMacAddress = getWifiMacAddress();
        item.add(new ListItem(getString(R.string.WifiMacAddress), wifiMacAddress));

        String supportBluetooth = String.valueOf(SystemProperties.getInt("ro.vendor.bluebird.bluetooth", 1) == 1);
        item.add(new ListItem(getString(R.string.SupportBluetooth), supportBluetooth));

        String bluetooth = getBluetoothMacAddress();
        // Rows are added in a fixed order: Wi-Fi support, connection, Wi-Fi MAC, Bluetooth
        // support, Bluetooth MAC.
        item.add(new ListItem(getString(R.string.BluetoothMacAddress), bluetooth));
    }

    /** 네트워크 연결 여부 **/
    public boolean getConnection() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True whenever there is an active network of any kind, not only Wi-Fi.
        return manager.getActiveNetworkInfo() != null;
    }

    /** wifi MaC 불러오기 **/
    public String getWifiMacAddress() {
        String mac = "";
        WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();

        // Without ACCESS_FINE_LOCATION the row stays an empty string.
        if(checkPermission(WIFI) == true){
            mac = info.getMacAddress();
        }
        return mac;
    }

    /** bluetooth MaC 불러오기 **/
    public String getBluetoothMacAddress() {
        String  mac = "";
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without the BLUETOOTH permission, or on a device without Bluetooth (no default
        // adapter), the address stays an empty string.
        if(checkPermission(BLUETOOTH) == true && bluetoothAdapter != null){
           mac = bluetoothAdapter.getAddress();
        }
        return mac;
    }

    /** BLUETOOTH / Wi-Fi 처리를 위한 권한 설정 체크**/
    public boolean checkPermission(int mode){
        // A mode other than WIFI or BLUETOOTH falls through and is treated as granted.
        switch (mode){
            case WIFI:
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    return false;
                }
                break;
            case BLUETOOTH:
                if (ActivityCompat.checkSelfPermission(mContext,Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ){
                    return false;
                }
                break;
        }
        return true;
    }

}
