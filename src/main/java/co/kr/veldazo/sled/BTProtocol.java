package co.kr.veldazo.sled;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.Set;

/** SKELETON: to be written. */
public class BTProtocol extends SerProtocol {
    public BTProtocol(Context context, Handler handler) { super(context, handler); }

    public int getParam(int id) { return getCommandValue(id); }
    public int setParam(int id, String value, String value2, String value3, String value4) { return setCommandValues(id, value, value2, value3, value4); }
    public int getConfig(int id) { return getModuleParameter(id); }
    public int setConfig(int id, String value) { return setModuleParameter(id, value); }
    public String getStringParam(int id) { return getLibraryParameter(id); }
    public int setStringParam(int id, String value) { return setLibraryParameter(id, value); }
    public boolean resetConfigToFactoryDefaults() { return resetToFactoryDefaults(); }
    public int getCountryCode(String iso) { return getRegionIndex(iso); }
    public int getModuleType(int region) { return getRegionType(region); }
    public boolean prepareSelection(boolean selected, int op) { return setupSelection(selected, op); }
    public int read(int bank, int offset, int length, String password) { return readTag(bank, offset, length, password); }
    public int write(int bank, int offset, String data, String password, int op) { return writeTag(bank, offset, data, password, op); }
    public int kill(String killPassword, String password) { return killTag(killPassword, password); }
    public int lock(String mask, String action, String password) { return lockTag(mask, action, password); }
    public int insertDnaKey(int tamType, String key) { return nxpKeyInsertion(tamType, key); }
    public int verifyDnaKey(int tamType) { return nxpKeyVerification(tamType); }
    public int activateDnaKey(int tamType) { return nxpKeyActivation(tamType); }
    public int authenticateTam1() { return nxpAuthenticateTam1(); }
    public int authenticateTam2(int memType, int ptrPos, int ptrLen) { return nxpAuthenticateTam2(memType, ptrPos, ptrLen); }
    public int sendSdCommandWithArg(byte cmd, byte value) { return sendSdCommandWithValue(cmd, value); }
    public boolean isOpened() { return isOpen(); }

    public boolean isHotswapped() { return false; }
    public boolean enableBluetooth() { return false; }
    public boolean disableBluetooth() { return false; }
    public boolean isBluetoothEnabled() { return false; }
    public Set<BluetoothDevice> getPairedDevices() { return null; }
    public void startScan() { }
    public void stopScan() { }
    public int getConnectState() { return -1; }
    public void connect(String address) { }
    public void disconnect() { }
    public boolean unpairDevice(String address) { return false; }
    public void unpairAllDevices() { }
    public String getConnectedDeviceName() { return null; }
    public String getConnectedDeviceAddress() { return null; }

    // --- terminal barcode (BC_*) ---
    Object barcodeService;
    public boolean startBarcodeScan() { return startBarcode(); }
    public boolean stopBarcodeScan(boolean force) { return stopBarcode(force); }
    public int setBarcodeParam(int id, String key, String value) { return setBarcodeParameter(id, key, value); }
    public int getBarcodeParamInt(int id, String key) { return getBarcodeParameter(id, key); }
    public String getBarcodeParamString(int id, String key) { return getBarcodeParameterString(id, key); }
}
