/*
 * Runs the SerProtocol engine over a Bluetooth link instead of a serial port. open only binds the
 * terminal scanner and checks that an adapter exists. connect opens an RFCOMM socket to a bonded
 * device on a background thread, hands the socket's streams to attach and wakes the SLED. Adapter
 * power, discovery and pairing go straight to the default BluetoothAdapter. socket,
 * connectedDevice and connectState are written by the connect thread and read by callers, and
 * disconnect and close take them down again and detach the engine.
 */
package co.kr.veldazo.sled;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * SerProtocol's engine over an RFCOMM BluetoothSocket to a bonded SLED, plus the Bluetooth calls
 * of BTReader. Every operation both engines have is SerProtocol's; the one-line methods below
 * only give it BTReader's name.
 */
public class BTProtocol extends SerProtocol {
    private static final String TAG = "BTProtocol";
    /** The Serial Port Profile service, which the SLED serves over RFCOMM. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** 0 none, 1 connecting, 2 connected. */
    private volatile int connectState = 0;
    /**
     * Set only after the SLED has answered on a new link, so it is null while connecting;
     * disconnect uses it to tell whether there is a link to tear down.
     */
    private volatile BluetoothSocket socket;
    /**
     * Read by the name and address queries; null whenever no link is up.
     */
    private volatile BluetoothDevice connectedDevice;
    /**
     * isOpen and isOpened report this flag instead of SerProtocol's running flag, so the engine
     * counts as open before any device is connected.
     */
    private boolean opened = false;

    public BTProtocol(Context context, Handler handler) { super(context, handler); }

    /**
     * Each alias forwards its arguments unchanged, so results, error codes and handler messages
     * are SerProtocol's; for example, read gives readTag's result and also posts the data to the
     * handler.
     */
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
    /**
     * Goes through the overridden isOpen, so it reports the opened flag, not whether a device is
     * linked.
     */
    public boolean isOpened() { return isOpen(); }

    /** Prepares the engine without a serial port: binds the terminal scanner; false without Bluetooth. */
    @Override
    public boolean open() {
        // No stream is attached here; the engine's reader only starts in connect.
        bindBarcodeScanner();
        // barcodeService mirrors the scanner that was just bound, null included.
        barcodeService = barcodeScanner;
        // Succeeds whenever the device has a Bluetooth adapter, even one that is turned off.
        opened = BluetoothAdapter.getDefaultAdapter() != null;
        return opened;
    }

    @Override
    public void close() {
        // The link is dropped first; super.close then detaches again, finding no streams, and
        // drops barcodeScanner.
        disconnect();
        super.close();
        barcodeService = null;
        opened = false;
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

    /** No hot swap of the SLED is reported over the Bluetooth link. */
    public boolean isHotswapped() { return false; }

    public boolean enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // false with no adapter; otherwise the adapter's own enable result.
        return adapter != null && adapter.enable();
    }

    public boolean disableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.disable();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** The bonded devices whose bond is still in place, or null when the adapter gives none. */
    public Set<BluetoothDevice> getPairedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Two cases lead to null: no adapter, or an adapter that gives no set.
        Set<BluetoothDevice> bonded = (adapter != null) ? adapter.getBondedDevices() : null;
        if (bonded == null) {
            return null;
        }
        // A new set is built here, so a caller may change it without touching the adapter's set.
        Set<BluetoothDevice> paired = new HashSet<>();
        for (BluetoothDevice device : bonded) {
            // Devices whose bonding is still in progress or has been removed are left out.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                paired.add(device);
            }
        }
        return paired;
    }

    public void startScan() {
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    public void stopScan() {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    }

    public int getConnectState() { return connectState; }

    /**
     * Connects to the paired device at address on a thread of its own: state 1 while the RFCOMM
     * socket connects, 2 once the engine runs over its streams and the SLED answers, back to 0 on
     * failure.
     */
    public void connect(String address) {
        // Only bonded devices can be reached; an unknown address is logged and the state is left
        // as it was.
        final BluetoothDevice device = findPairedDevice(address);
        if (device == null) {
            Logger.log(0, true, TAG, "No paired device " + address);
            return;
        }
        // State 1 is set before the thread starts, so getConnectState shows the attempt at once.
        connectState = 1;
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        new Thread(() -> {
            BluetoothSocket s = null;
            try {
                // The socket's connect blocks until the link is up or fails, which is why all of
                // this runs off the caller's thread.
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                // Over Bluetooth the link is the connection: the SLED is woken at once, and one
                // that does not answer leaves the state at 0.
                if (attach(s.getInputStream(), s.getOutputStream()) && wakeup() >= 0) {
                    // socket and device are published only after the SLED has answered, and the
                    // state moves to 2 last.
                    socket = s;
                    connectedDevice = device;
                    connectState = 2;
                    Logger.log(2, true, TAG, "Connected to " + address);
                    return;
                }
            }
            catch (IOException e) {
                Logger.log(0, true, TAG, "Connect failed: " + e);
            }
            // Reached on any failure, whether an exception or an unanswered wakeup: the engine is
            // detached, the socket closed (closeSocket ignores null) and the state set back to 0.
            detach();
            closeSocket(s);
            connectState = 0;
        }, "BTProtocol-connect").start();
    }

    public void disconnect() {
        // The fields are cleared before the teardown, so concurrent readers already see no device
        // while it runs.
        BluetoothSocket s = socket;
        socket = null;
        connectedDevice = null;
        connectState = 0;
        // When no link was ever made, only the state is reset and the engine is left alone.
        if (s != null) {
            detach();
            closeSocket(s);
        }
    }

    /** Removes the bond with the paired device at address; false when there is none. */
    public boolean unpairDevice(String address) {
        BluetoothDevice device = findPairedDevice(address);
        // Only a device that is currently bonded can be unpaired; the address is matched ignoring
        // case.
        return device != null && removeBond(device);
    }

    public void unpairAllDevices() {
        Set<BluetoothDevice> paired = getPairedDevices();
        if (paired != null) {
            for (BluetoothDevice device : paired) {
                // Each result is ignored, so one failed removal does not stop the rest.
                removeBond(device);
            }
        }
    }

    public String getConnectedDeviceName() {
        // Read once into a local, so a disconnect between the check and the call cannot null it.
        BluetoothDevice device = connectedDevice;
        return (device != null) ? device.getName() : null;
    }

    public String getConnectedDeviceAddress() {
        BluetoothDevice device = connectedDevice;
        return (device != null) ? device.getAddress() : null;
    }

    private BluetoothDevice findPairedDevice(String address) {
        Set<BluetoothDevice> paired = getPairedDevices();
        if (paired != null) {
            for (BluetoothDevice device : paired) {
                // The comparison ignores case, so lower-case and upper-case forms of an address
                // find the same device.
                if (device.getAddress().equalsIgnoreCase(address)) {
                    return device;
                }
            }
        }
        return null;
    }

    /** BluetoothDevice.removeBond is hidden from the public SDK, so it is reached by reflection. */
    private boolean removeBond(BluetoothDevice device) {
        try {
            return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
        }
        catch (ReflectiveOperationException e) {
            // Any reflection failure is logged and reported as false.
            Logger.log(0, true, TAG, "removeBond failed: " + e);
            return false;
        }
    }

    private void closeSocket(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            }
            catch (IOException e) {
                // A failed close is only traced, because the socket is being dropped anyway.
                Logger.log(3, false, TAG, "close: " + e);
            }
        }
    }

    // --- terminal barcode (BC_*) ---
    /** SerProtocol's barcodeScanner under BTReader's name; set and cleared with it in open/close. */
    terminal.BarcodeScanner barcodeService;
    /**
     * These forward to SerProtocol's scanner calls, which act on barcodeScanner rather than on
     * barcodeService.
     */
    public boolean startBarcodeScan() { return startBarcode(); }
    public boolean stopBarcodeScan(boolean force) { return stopBarcode(force); }
    public int setBarcodeParam(int id, String key, String value) { return setBarcodeParameter(id, key, value); }
    public int getBarcodeParamInt(int id, String key) { return getBarcodeParameter(id, key); }
    public String getBarcodeParamString(int id, String key) { return getBarcodeParameterString(id, key); }
}
