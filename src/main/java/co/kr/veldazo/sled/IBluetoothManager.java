/*
 * Declares Bluetooth calls without implementing them: adapter power, discovery, pairing and a
 * single device link; connect, disconnect and the state give int codes.
 */
package co.kr.veldazo.sled;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

/**
 * The Bluetooth link calls of BTReader.
 */
public interface IBluetoothManager {
    boolean BT_Enable();

    boolean BT_Disable();

    boolean BT_IsEnabled();

    Set<BluetoothDevice> BT_GetPairedDevices();

    boolean BT_StartScan();

    boolean BT_StopScan();

    int BT_Connect(String addr);

    int BT_Disconnect();

    int BT_GetConnectState();

    boolean BT_UnpairDevice(String address);

    boolean BT_UnpairAllDevices();

    String BT_GetConnectedDeviceName();

    String BT_GetConnectedDeviceAddr();
}
