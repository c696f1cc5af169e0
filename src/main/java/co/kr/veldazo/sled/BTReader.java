/*
 * Exposes one shared reader object that checks each request, confirms Bluetooth and reader state,
 * and forwards the request to a BTProtocol that talks to the attached sled over Bluetooth.
 * getReader creates the instance or points the existing one at a new context and handler. SD_Open
 * builds or refreshes the protocol and SD_Close disconnects and drops it, so most calls reach the
 * device only between those two. Almost every device call runs the same guard chain (Bluetooth on,
 * link state 2, reader available with a protocol, no blocked or busy command, not hotswapped) and
 * returns a negative code for the first guard that fails. Region changes check the serial number
 * and set a power cap first. Locating inventory saves RF settings in InventoryState and restores
 * them when the inventory stops.
 */
package co.kr.veldazo.sled;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.view.KeyEvent;

import com.bluebird.keymapper.KeyMapperManager;
import com.bluebird.keymapper.data.KeyMapperData;
import com.mypidion.custommanager.ICustomService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Shared return codes. -3 means an argument is out of range, and that check runs before any device
 * state is read. -15 means Bluetooth is off. -5 means the link is not in state 2. -7 means the
 * reader is unavailable or has no protocol. -4 means a command is blocked or busy. -37 means the
 * protocol reports a hotswap. Methods that return a String give the same codes as decimal text,
 * except that several of them give "Error" when the link is down.
 */
public class BTReader extends AbstractReader implements IBluetoothManager {
    private static final String TAG = BTReader.class.getSimpleName();
    /**
     * The index is the barcode trigger mode 0..3. BC_SetBarcodeTriggerMode sends the name at that
     * index and BC_GetBarcodeTriggerMode maps a returned name back to its index, so both
     * directions depend on this order.
     */
    private static final String[] TRIGGER_MODE_NAMES = {"Level", "Pulse", "Edge", "Autostand"};
    /**
     * Null until SD_Open and null again after SD_Close. Most methods dereference it only after
     * checkCondition has confirmed it exists.
     */
    private BTProtocol protocol;
    /**
     * The single reader that getReader hands out. It is created on the first valid call and reused
     * after that.
     */
    private static BTReader instance = null;
    /**
     * getReader holds this while it stops a running inventory and moves the existing instance to a
     * new context and handler.
     */
    private static final Object lock = new Object();
    private Context context;
    private Handler handler;
    /**
     * False when the constructor or reinitialize received a null context or handler.
     * isReaderAvailable, and therefore checkCondition, then fail, so the guarded calls return -7.
     */
    private boolean available = false;
    /**
     * Created lazily by the inventory calls. It holds the RF settings that
     * applyInventoryConfig(true) saves until RF_StopInventory restores them through
     * applyInventoryConfig(false).
     */
    private InventoryState inventoryState;
    /**
     * The SLED version text that isVersionAtLeast fetches once and reuses. It is cleared by
     * SD_Open, SD_Close and reinitialize, and whenever it is too short to hold a date, so the next
     * check asks the device again.
     */
    private String versionCache;
    /**
     * Checks barcode parameter ids and values and supplies their byte form for SB_GetParamValue
     * and SB_SetParamValue. It is created in the constructor and recreated in reinitialize if
     * missing.
     */
    private SBParamStore paramStore;
    /**
     * Set by SD_Open from the id string through ClientIdUtil.getIdCode.
     */
    private int idCode;

    /**
     * Private, so instances come only from getReader. getReader already returns null for null
     * arguments, so this branch marks the reader unavailable and stores nothing only when called
     * another way.
     */
    private BTReader(Context context, Handler handler) {
        Logger.log(3, false, TAG, "BTReader");
        if (context == null || handler == null) {
            Logger.log(0, true, TAG, "Error, Create Reader Failed. context or handler is null");
            this.available = false;
            return;
        }
        this.context = context;
        this.handler = handler;
        this.available = true;
        this.versionCache = null;
        this.paramStore = new SBParamStore();
    }

    /**
     * Synchronized on the class, so two first calls cannot build two instances. Null arguments
     * return null and leave any existing instance as it was. A later valid call reuses the
     * instance: it first stops an inventory if the protocol's command state is 2, then moves the
     * instance to the new context and handler through reinitialize.
     */
    public static synchronized BTReader getReader(Context context, Handler handler) {
        Logger.log(3, false, TAG, "getReader");
        if (context == null || handler == null) {
            Logger.log(0, true, TAG, "getReader argument Error");
            return null;
        }
        if (instance == null) {
            instance = new BTReader(context, handler);
        } else {
            synchronized (lock) {
                // RF_StopInventory runs before the handler is replaced. It also restores any
                // locating settings that were saved, so the device is not left with the locating
                // profile after re-acquisition.
                if (instance.protocol != null && instance.protocol.getCommandState() == 2) {
                    instance.RF_StopInventory();
                }
                instance.reinitialize(context, handler);
            }
        }
        return instance;
    }

    /**
     * Returns true at once if Bluetooth is already on. Otherwise it asks the protocol to turn it
     * on. With no protocol yet (before SD_Open) it returns false, because BT_IsEnabled is also
     * false then.
     */
    @Override
    public boolean BT_Enable() {
        Logger.log(3, false, TAG, "BT_Enable");
        if (!BT_IsEnabled()) {
            return this.protocol != null ? this.protocol.enableBluetooth() : false;
        } else {
            Logger.log(2, true, TAG, "Bluetooth is already enabled");
            return true;
        }
    }

    /**
     * The mirror of BT_Enable. If Bluetooth is already off, or there is no protocol, it returns
     * true without calling anything.
     */
    @Override
    public boolean BT_Disable() {
        Logger.log(3, false, TAG, "BT_Disable");
        if (BT_IsEnabled()) {
            return this.protocol != null ? this.protocol.disableBluetooth() : false;
        } else {
            Logger.log(2, true, TAG, "Bluetooth is already disabled");
            return true;
        }
    }

    /**
     * With no protocol this reports false. Every guard chain starts here, so a reader that is not
     * open fails with -15, null or false before any other check.
     */
    @Override
    public boolean BT_IsEnabled() {
        Logger.log(3, false, TAG, "BT_IsEnabled");
        return this.protocol != null ? this.protocol.isBluetoothEnabled() : false;
    }

    /**
     * Returns null both when Bluetooth is off and when there is no protocol, so a null result does
     * not say which case happened.
     */
    @Override
    public Set<BluetoothDevice> BT_GetPairedDevices() {
        Logger.log(3, false, TAG, "BT_GetPairedDevices");
        if (BT_IsEnabled()) {
            return this.protocol != null ? this.protocol.getPairedDevices() : null;
        } else {
            Logger.log(2, true, TAG, "Bluetooth is not enable state");
            return null;
        }
    }

    /**
     * Scanning starts only in link state 0. Any other state logs a message and returns false, and
     * so does Bluetooth being off or the protocol being missing.
     */
    @Override
    public boolean BT_StartScan() {
        Logger.log(3, false, TAG, "BT_StartScan");
        if (BT_IsEnabled() && this.protocol != null) {
            if (this.protocol.getConnectState() == 0) {
                this.protocol.startScan();
                return true;
            } else {
                Logger.log(2, true, TAG, "Can't execute Bluetooth scanning in Bluetooth connected state");
            }
        }
        return false;
    }

    /**
     * Unlike BT_StartScan, this has no link-state check. It asks the protocol to stop whenever
     * Bluetooth is on and a protocol exists.
     */
    @Override
    public boolean BT_StopScan() {
        Logger.log(3, false, TAG, "BT_StopScan");
        if (BT_IsEnabled() && this.protocol != null) {
            this.protocol.stopScan();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns -40 for Bluetooth off, no protocol or a null addr. From state 0 it asks the protocol
     * to connect and returns 0 as soon as the request is issued. State 1 gives -18, and any other
     * state, such as 2, gives -10.
     */
    @Override
    public int BT_Connect(String addr) {
        Logger.log(3, false, TAG, "BT_Connect");
        if (!BT_IsEnabled() || this.protocol == null || addr == null) {
            return -40;
        }
        int state = this.protocol.getConnectState();
        if (state == 0) {
            this.protocol.connect(addr);
            return 0;
        } else if (state == 1) {
            return -18;
        } else {
            return -10;
        }
    }

    /**
     * Disconnects from any state other than 0. A reader already in state 0 gets -9, and -40 covers
     * Bluetooth off or no protocol.
     */
    @Override
    public int BT_Disconnect() {
        Logger.log(3, false, TAG, "BT_Disconnect");
        if (BT_IsEnabled() && this.protocol != null) {
            if (this.protocol.getConnectState() != 0) {
                this.protocol.disconnect();
                return 0;
            } else {
                return -9;
            }
        } else {
            return -40;
        }
    }

    /**
     * Reports 0 when Bluetooth is off or there is no protocol, so callers see those cases the same
     * as state 0. isBTConnected and the connected-device getters build on this value.
     */
    @Override
    public int BT_GetConnectState() {
        Logger.log(3, false, TAG, "BT_GetConnectState");
        return (!BT_IsEnabled() || this.protocol == null) ? 0 : this.protocol.getConnectState();
    }

    /**
     * A null address returns false before the protocol is asked, as do Bluetooth off and a missing
     * protocol.
     */
    @Override
    public boolean BT_UnpairDevice(String address) {
        Logger.log(3, false, TAG, "BT_UnpairDevice");
        return (!BT_IsEnabled() || this.protocol == null || address == null) ? false : this.protocol.unpairDevice(address);
    }

    /**
     * Returns true once the request is handed to the protocol. Its own outcome is not passed back.
     */
    @Override
    public boolean BT_UnpairAllDevices() {
        Logger.log(3, false, TAG, "BT_UnpairAllDevices");
        if (BT_IsEnabled() && this.protocol != null) {
            this.protocol.unpairAllDevices();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A result of 2 from BT_GetConnectState implies that Bluetooth is on and a protocol exists, so
     * the dereference here depends on that check. Any other state gives null.
     */
    @Override
    public String BT_GetConnectedDeviceName() {
        Logger.log(3, false, TAG, "BT_GetConnectedDeviceName");
        return BT_GetConnectState() == 2 ? this.protocol.getConnectedDeviceName() : null;
    }

    /**
     * Same rule as BT_GetConnectedDeviceName: the address is returned only in link state 2,
     * otherwise null.
     */
    @Override
    public String BT_GetConnectedDeviceAddr() {
        Logger.log(3, false, TAG, "BT_GetConnectedDeviceAddr");
        return BT_GetConnectState() == 2 ? this.protocol.getConnectedDeviceAddress() : null;
    }

    /**
     * Runs the full guard chain, then the serial check and power cap shared with the region
     * setters, and finally sends the enabled channels with the country code. A serial that does
     * not fit the module type returns -1 before any power cap is written. A null serial skips the
     * serial check.
     */
    @Override
    public int RF_SetEnableChannels(int countryCode, String[] freqChannel) {
        Logger.log(3, false, TAG, "RF_SetEnableChannels");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        // The module type depends on the country code. It chooses both the serial family that must
        // match and the power cap below.
        int module_type = this.protocol.getModuleType(countryCode);
        // Serial text from sled command 9, the same request SD_GetSerialNumber makes.
        // processSDCmdString turns error replies into "Error" or "Timeout error". Neither contains
        // the module prefix, so isRegionAllowed lets them pass.
        String serialStr = processSDCmdString((byte) 9);
        if (serialStr != null && !isRegionAllowed(module_type, serialStr)) {
            return -1;
        }
        // Power cap by module type: type 7 gives 26. Type 0 depends on the country (12→5, 28→26,
        // 33→20, 35→14, 34→27, otherwise 30). Type 1 gives 26 for countries 36 and 37, otherwise
        // 30. Type 3 gives 24, types 6 and 8 give 17, and any other type gives 30. For example,
        // country 33 on module type 0 caps at 20, which setPowerLimitation writes as 200.
        if (module_type == 7) {
            setPowerLimitation(26);
        } else if (module_type == 0) {
            if (countryCode == 12) {
                setPowerLimitation(5);
            } else if (countryCode == 28) {
                setPowerLimitation(26);
            } else if (countryCode == 33) {
                setPowerLimitation(20);
            } else if (countryCode == 35) {
                setPowerLimitation(14);
            } else if (countryCode == 34) {
                setPowerLimitation(27);
            } else {
                setPowerLimitation(30);
            }
        } else if (module_type == 1) {
            if (countryCode == 36 || countryCode == 37) {
                setPowerLimitation(26);
            } else {
                setPowerLimitation(30);
            }
        } else if (module_type == 3) {
            setPowerLimitation(24);
        } else if (module_type == 6 || module_type == 8) {
            setPowerLimitation(17);
        } else {
            setPowerLimitation(30);
        }
        return this.protocol.setEnableChannels(65, countryCode, freqChannel);
    }

    /**
     * Follows the same flow as the int overload, after the protocol maps the country name to its
     * code. The checks, serial rule and power table are identical. Only the way the code is
     * obtained differs.
     */
    @Override
    public int RF_SetEnableChannels(String countryNameStr, String[] freqChannel) {
        Logger.log(3, false, TAG, "RF_SetEnableChannels");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        // The protocol turns the name into a country code. That code drives both the module-type
        // lookup and the channel request.
        int countryCode = this.protocol.getCountryCode(countryNameStr);
        int module_type = this.protocol.getModuleType(countryCode);
        String serialStr = processSDCmdString((byte) 9);
        if (serialStr != null && !isRegionAllowed(module_type, serialStr)) {
            return -1;
        }
        // Same power table as the int overload. For example, countries 36 and 37 on module type 1
        // cap at 26 and every other country on that type caps at 30.
        if (module_type == 7) {
            setPowerLimitation(26);
        } else if (module_type == 0) {
            if (countryCode == 12) {
                setPowerLimitation(5);
            } else if (countryCode == 28) {
                setPowerLimitation(26);
            } else if (countryCode == 33) {
                setPowerLimitation(20);
            } else if (countryCode == 35) {
                setPowerLimitation(14);
            } else if (countryCode == 34) {
                setPowerLimitation(27);
            } else {
                setPowerLimitation(30);
            }
        } else if (module_type == 1) {
            if (countryCode == 36 || countryCode == 37) {
                setPowerLimitation(26);
            } else {
                setPowerLimitation(30);
            }
        } else if (module_type == 3) {
            setPowerLimitation(24);
        } else if (module_type == 6 || module_type == 8) {
            setPowerLimitation(17);
        } else {
            setPowerLimitation(30);
        }
        return this.protocol.setEnableChannels(65, countryCode, freqChannel);
    }

    /**
     * Maps the country name to a code and accepts only 0..37, giving -3 otherwise. It then applies
     * the serial check and power cap and writes the code as config 11, the value RF_GetRegion
     * reads back. Unlike RF_SetRegion, a null serial does not stop the change.
     */
    @Override
    public int RF_SetRegionISO(String countryNameStr) {
        Logger.log(3, false, TAG, "RF_SetRegionISO");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        int countryCode = this.protocol.getCountryCode(countryNameStr);
        // The mapped code is range-checked here, after the guard chain. An out-of-range code
        // therefore gives -3 only once the device checks have passed.
        if (countryCode > 37 || countryCode < 0) {
            Logger.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.MYANMAR");
            return -3;
        }
        int module_type = this.protocol.getModuleType(countryCode);
        String serialStr = processSDCmdString((byte) 9);
        if (serialStr != null && !isRegionAllowed(module_type, serialStr)) {
            return -1;
        }
        // Same power table as RF_SetRegion. For example, module type 3 caps at 24 for every
        // country.
        if (module_type == 7) {
            setPowerLimitation(26);
        } else if (module_type == 0) {
            if (countryCode == 12) {
                setPowerLimitation(5);
            } else if (countryCode == 28) {
                setPowerLimitation(26);
            } else if (countryCode == 33) {
                setPowerLimitation(20);
            } else if (countryCode == 35) {
                setPowerLimitation(14);
            } else if (countryCode == 34) {
                setPowerLimitation(27);
            } else {
                setPowerLimitation(30);
            }
        } else if (module_type == 1) {
            if (countryCode == 36 || countryCode == 37) {
                setPowerLimitation(26);
            } else {
                setPowerLimitation(30);
            }
        } else if (module_type == 3) {
            setPowerLimitation(24);
        } else if (module_type == 6 || module_type == 8) {
            setPowerLimitation(17);
        } else {
            setPowerLimitation(30);
        }
        // The region is written as decimal text. For example, code 7 goes out as "7" to config 11.
        return this.protocol.setConfig(11, Integer.toString(countryCode));
    }

    /**
     * Of the guards only checkCondition runs here: without a protocol this returns false. The
     * mapped code is compared with the device's current region (config 11, as RF_GetRegion reads),
     * and codes outside 0..37 return false.
     */
    @Override
    public boolean RF_checkRegionISO(String countryNameStr) {
        Logger.log(3, false, TAG, "RF_GetRegion");
        if (!checkCondition()) {
            return false;
        }
        int countryCode = this.protocol.getCountryCode(countryNameStr);
        if (countryCode > 37 || countryCode < 0) {
            Logger.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.MYANMAR");
            return false;
        }
        int devRegion = this.protocol.getConfig(11);
        Logger.log(3, false, TAG, "RF_checkRegionISO::nation = " + countryCode + " ,devRegion = " + devRegion);
        return countryCode == devRegion;
    }

    /**
     * Only checkCondition guards this call. Bluetooth, link, busy and hotswap state are left to
     * the protocol, and a missing protocol gives null.
     */
    @Override
    public String[] RF_GetEnableChannels() {
        Logger.log(3, false, TAG, "RF_GetEnableChannels");
        if (!checkCondition()) {
            return null;
        }
        return this.protocol.getEnableChannels();
    }

    /**
     * Reads the current region code from config 11 and returns the default channels for it. If a
     * readable serial belongs to another module family, it returns null instead.
     */
    @Override
    public String[] RF_GetDefaultChannels() {
        Logger.log(3, false, TAG, "RF_GetDefaultChannels");
        if (!checkCondition()) {
            return null;
        }
        int countryCode = this.protocol.getConfig(11);
        int module_type = this.protocol.getModuleType(countryCode);
        String serialStr = processSDCmdString((byte) 9);
        // A null serial allows the lookup here, while RF_SetRegion rejects a null serial with -1.
        if (serialStr == null || isRegionAllowed(module_type, serialStr)) {
            return this.protocol.getDefaultChannels(countryCode);
        }
        return null;
    }

    /**
     * Reads string parameter 52. An empty reply gives -1, and any other reply is parsed by
     * SledUtil.parseIntOrNegative. Only checkCondition guards it. applyInventoryConfig reads the
     * same parameter when it saves the duty cycle.
     */
    @Override
    public int RF_GetDutyCycle() {
        Logger.log(3, false, TAG, "RF_GetDutyCycle");
        if (!checkCondition()) {
            return -7;
        }
        String result = this.protocol.getStringParam(52);
        // An empty reply is checked before parsing so it maps to -1.
        if ("".equals(result)) {
            return -1;
        }
        return SledUtil.parseIntOrNegative(result);
    }

    /**
     * Accepts 0..1000, which the log text gives in milliseconds, and returns -3 otherwise. Only
     * checkCondition and the busy check run; blocked, Bluetooth, link and hotswap are not checked.
     * The locating profile writes 0 to the same parameter.
     */
    @Override
    public int RF_SetDutyCycle(int dutyCycle) {
        Logger.log(3, false, TAG, "RF_SetDutyCycle");
        if (dutyCycle > 1000 || dutyCycle < 0) {
            Logger.log(0, true, TAG, "Dutycycle range = SDConsts.RFDutyCycle.MIN_DUTY ~ SDConsts.RFDutyCycle.MAX_DUTY millisecond");
            return -3;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBusy()) {
                return -4;
            }
            return this.protocol.setStringParam(52, Integer.toString(dutyCycle));
        }
    }

    /**
     * Reads string parameter 51 with the same empty-reply rule as RF_GetDutyCycle.
     */
    @Override
    public int RF_GetAccessTimeout() {
        Logger.log(3, false, TAG, "RF_GetAccessTimeout");
        if (!checkCondition()) {
            return -7;
        }
        String result = this.protocol.getStringParam(51);
        if ("".equals(result)) {
            return -1;
        }
        return SledUtil.parseIntOrNegative(result);
    }

    /**
     * The range is 100..10000. For example, 100 is sent as "100" and 99 returns -3. Like the other
     * string-parameter setters, it checks only checkCondition and busy.
     */
    @Override
    public int RF_SetAccessTimeout(int timeout) {
        Logger.log(3, false, TAG, "RF_SetAccessTimeout");
        if (timeout > 10000 || timeout < 100) {
            Logger.log(0, true, TAG, "RFAccessTimeout range = SDConsts.RFAccessTimeout.MIN_ACCESS_TIMEOUT ~ SDConsts.RFAccessTimeout.MAX_ACCESS_TIMEOUT milliseconds");
            return -3;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBusy()) {
                return -4;
            }
            return this.protocol.setStringParam(51, Integer.toString(timeout));
        }
    }

    /**
     * Reads parameter 31 with the full guard chain and returns the protocol's reply as it is. The
     * setter writes power × 10 to the same parameter.
     */
    @Override
    public int RF_GetRadioPowerState() {
        Logger.log(3, false, TAG, "RF_GetRadioPowerState");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getParam(31);
    }

    /**
     * Accepts 5..30 and sends power × 10, so 20 goes out as "200". The trailing null, null, "0"
     * fill the remaining setParam fields the same way as the other single-value setters.
     */
    @Override
    public int RF_SetRadioPowerState(int power) {
        Logger.log(3, false, TAG, "RF_SetRadioPowerState");
        if (power > 30 || power < 5) {
            Logger.log(0, true, TAG, "RadioPower range = SDConsts.RFPower.MIN_POWER ~ SDConsts.RFPower.MAX_POWER");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return this.protocol.setParam(31, Integer.toString(power * 10), null, null, "0");
        }
    }

    /**
     * Reads config 68, the value RF_SetLBTValue writes.
     */
    @Override
    public int RF_GetLBTSValue() {
        Logger.log(3, false, TAG, "RF_GetLBTSValue");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getConfig(68);
    }

    /**
     * Only 0, 1 and 3 are accepted, so 2 returns -3. The value is written to config 68. The range
     * check runs before the guard chain, so a bad value is rejected even when the reader is
     * closed.
     */
    @Override
    public int RF_SetLBTValue(int lbt_val) {
        Logger.log(3, true, TAG, "RF_SetLBTValue");
        if (lbt_val == 0 || lbt_val == 1 || lbt_val == 3) {
            if (!BT_IsEnabled()) {
                return -15;
            }
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return this.protocol.setConfig(68, Integer.toString(lbt_val));
        }
        Logger.log(0, true, TAG, "LBT value = 0 or 1 or 3 ");
        return -3;
    }

    /**
     * Reads parameter 69, which RF_SetDYNRFMode writes.
     */
    @Override
    public int RF_GetDYNRFMode() {
        Logger.log(3, false, TAG, "RF_GetDYNRFMode");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getParam(69);
    }

    /**
     * Accepts 0 or 1. The value is written to parameter 69 with the same trailing fields as the
     * other single-value setParam calls.
     */
    @Override
    public int RF_SetDYNRFMode(int dyn_mode) {
        Logger.log(3, true, TAG, "RF_SetDYNMode");
        if (dyn_mode > 1 || dyn_mode < 0) {
            Logger.log(0, true, TAG, "DYN RFmode range = SDConsts.DYNMode.NO_DYNAMIC_MODE ~ SDConsts.DYNMode.INIT_DYNAMIC_MODE");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return this.protocol.setParam(69, Integer.toString(dyn_mode), null, null, "0");
        }
    }

    /**
     * Reads parameter 70, which RF_SetDYNStartQ writes.
     */
    @Override
    public int RF_GetDYNStartQ() {
        Logger.log(3, false, TAG, "RF_GetDYNStartQ");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getParam(70);
    }

    /**
     * No range check. Any int is sent as decimal text to parameter 70, and the protocol's code is
     * returned. For example, -1 goes out as "-1".
     */
    @Override
    public int RF_SetDYNStartQ(int startQ) {
        Logger.log(3, false, TAG, "RF_SetDYNStartQ");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.setParam(70, Integer.toString(startQ), null, null, "0");
    }

    /**
     * Reads parameter 71, which RF_SetDYNModeSquence writes.
     */
    @Override
    public int RF_GetDYNModeSquence() {
        Logger.log(3, false, TAG, "RF_GetDYNModeSquence");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getParam(71);
    }

    /**
     * No range check. The int is sent as text to parameter 71 after the full guard chain.
     */
    @Override
    public int RF_SetDYNModeSquence(int squence) {
        Logger.log(3, false, TAG, "RF_SetDYNModeSquence");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.setParam(71, Integer.toString(squence), null, null, "0");
    }

    /**
     * Reads parameter 72, which RF_SetDYNModeMinMaxMode writes.
     */
    @Override
    public int RF_GetDYNModeMinMaxMode() {
        Logger.log(3, false, TAG, "RF_GetDYNModeMinMaxMode");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getParam(72);
    }

    /**
     * No range check. The int goes out as text to parameter 72.
     */
    @Override
    public int RF_SetDYNModeMinMaxMode(int minmaxMode) {
        Logger.log(3, false, TAG, "RF_SetDYNModeMinMaxMode");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.setParam(72, Integer.toString(minmaxMode), null, null, "0");
    }

    /**
     * A null profile gives -3 before any device check. Otherwise the string goes to the protocol
     * unchanged after the full guard chain.
     */
    @Override
    public int RF_UpdateDYNProfile(String profileString) {
        Logger.log(3, false, TAG, "RF_UpdateDYNProfile");
        if (profileString == null) {
            return -3;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.updateDynProfile(profileString);
    }

    /**
     * Same guards as the String overload, but the protocol sends its own default profile.
     */
    @Override
    public int RF_UpdateDYNProfile() {
        Logger.log(3, false, TAG, "RF_UpdateDYNProfile");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.updateDefaultDynProfile();
    }

    /**
     * Reads config 24. RF_SetRFMode compares against this value before it writes.
     */
    @Override
    public int RF_GetRFMode() {
        Logger.log(3, false, TAG, "RF_GetRFMode");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getConfig(24);
    }

    /**
     * The range is 0..3. It reads config 24 first and writes only when the value differs, so
     * setting the current mode returns 0 without a write. A failed read returns a negative code
     * that never equals rfmode, so a write is then tried.
     */
    @Override
    public int RF_SetRFMode(int rfmode) {
        Logger.log(3, false, TAG, "RF_SetRFMode");
        if (rfmode > 3 || rfmode < 0) {
            Logger.log(0, true, TAG, "RFmode range = SDConsts.RFMode.DSB_ASK_1 ~ SDConsts.RFMode.DSB_ASK_2");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            if (this.protocol.getConfig(24) != rfmode) {
                return this.protocol.setConfig(24, Integer.toString(rfmode));
            }
            return 0;
        }
    }

    /**
     * Reads parameter 33. RF_SetSingulationControl writes to it, and applyInventoryConfig saves
     * and restores it as start Q.
     */
    @Override
    public int RF_GetSingulationControl() {
        Logger.log(3, false, TAG, "RF_GetSingulationControl");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getParam(33);
    }

    /**
     * Reads parameter 26, which applyInventoryConfig saves as min Q.
     */
    @Override
    public int RF_GetMinSingulationControl() {
        Logger.log(3, false, TAG, "RF_GetMinSingulationControl");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getParam(26);
    }

    /**
     * Reads parameter 28, which applyInventoryConfig saves as max Q.
     */
    @Override
    public int RF_GetMaxSingulationControl() {
        Logger.log(3, false, TAG, "RF_GetMaxSingulationControl");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getParam(28);
    }

    /**
     * maxQ 0 stands for 15. All three values must lie in 0..15 with minQ ≤ startQ ≤ maxQ. So
     * (4, 0, 0) becomes (4, 0, 15) and passes, while (4, 5, 15) fails with -3.
     * applyInventoryConfig saves and restores the first field as start Q.
     */
    @Override
    public int RF_SetSingulationControl(int startQ, int minQ, int maxQ) {
        Logger.log(3, false, TAG, "RF_SetSingulationControl");
        if (maxQ == 0) {
            maxQ = 15;
        }
        if (startQ >= minQ && startQ <= maxQ && startQ >= 0 && startQ <= 15 && minQ <= maxQ && minQ <= 15 && minQ >= 0 && maxQ <= 15 && maxQ >= 0) {
            if (!BT_IsEnabled()) {
                return -15;
            }
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            // All three values go to parameter 33 in one request; parameters 26 and 28 are not
            // written here.
            return this.protocol.setParam(33, Integer.toString(startQ), Integer.toString(minQ), Integer.toString(maxQ), "0");
        }
        Logger.log(0, true, TAG, "RFSingulation range = SDConsts.RFSingulation.MIN_SINGULATION ~ SDConsts.RFSingulation.MAX_SINGULATION");
        return -3;
    }

    /**
     * The protocol's boolean is mapped to 0 on success and -1 on failure.
     */
    @Override
    public int RF_ResetConfigToFactoryDefaults() {
        Logger.log(3, false, TAG, "RF_ResetConfigToFactoryDefaults");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.resetConfigToFactoryDefaults() ? 0 : -1;
    }

    /**
     * Reads config 11, which every region setter writes and RF_checkRegionISO compares against.
     */
    @Override
    public int RF_GetRegion() {
        Logger.log(3, false, TAG, "RF_GetRegion");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getConfig(11);
    }

    /**
     * The range 0..37 is checked first. Unlike the channel and ISO setters, a null serial returns
     * -1 here. The region therefore changes only when a serial is read and matches the module
     * type.
     */
    @Override
    public int RF_SetRegion(int region) {
        Logger.log(3, false, TAG, "RF_SetRegion");
        if (region <= 37 && region >= 0) {
            if (!BT_IsEnabled()) {
                return -15;
            }
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            int module_type = this.protocol.getModuleType(region);
            // The serial is logged together with the module type. A serial that does not match
            // gives -1 before any power cap is written.
            String serialStr = processSDCmdString((byte) 9);
            Logger.log(0, true, TAG, "serialStr = " + serialStr + " ,moduleType = " + module_type);
            if (serialStr == null) {
                return -1;
            }
            if (!isRegionAllowed(module_type, serialStr)) {
                return -1;
            }
            // Example: if getModuleType gives 0 for region 12, power is capped at 5 (written as
            // 50) and config 11 is set to "12". Region 36 on module type 1 caps at 26, and module
            // types 6 and 8 cap at 17.
            if (module_type == 7) {
                setPowerLimitation(26);
            } else if (module_type == 0) {
                if (region == 12) {
                    setPowerLimitation(5);
                } else if (region == 28) {
                    setPowerLimitation(26);
                } else if (region == 33) {
                    setPowerLimitation(20);
                } else if (region == 35) {
                    setPowerLimitation(14);
                } else if (region == 34) {
                    setPowerLimitation(27);
                } else {
                    setPowerLimitation(30);
                }
            } else if (module_type == 1) {
                if (region == 36 || region == 37) {
                    setPowerLimitation(26);
                } else {
                    setPowerLimitation(30);
                }
            } else if (module_type == 3) {
                setPowerLimitation(24);
            } else if (module_type == 6 || module_type == 8) {
                setPowerLimitation(17);
            } else {
                setPowerLimitation(30);
            }
            return this.protocol.setConfig(11, Integer.toString(region));
        }
        Logger.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.MYANMAR");
        return -3;
    }

    /**
     * Answers from the serial number alone, as "RFRegion:" followed by NAME=code pairs separated
     * by semicolons. A failed guard returns its code as text. A null serial, or a serial that
     * matches no family, gives UNKNOWN=-1.
     */
    @Override
    public String RF_GetAvailableRegionAtThisDevice() {
        Logger.log(3, false, TAG, "RF_GetAvailableRegionAtThisDevice");
        if (!BT_IsEnabled()) {
            return Integer.toString(-15);
        }
        if (!isBTConnected()) {
            return Integer.toString(-5);
        }
        if (!checkCondition()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (checkHotswapState()) {
            return Integer.toString(-37);
        }
        String serialStr = processSDCmdString((byte) 9);
        if (serialStr == null) {
            return "RFRegion:UNKNOWN=-1;";
        }
        // The tests run in order and the first match wins. Each family is tested both with and
        // without an S after the prefix.
        if (serialStr.contains("RFR900J1") || serialStr.contains("RFR900SJ1")) {
            return "RFRegion:JAPAN_1=13;";
        }
        if (serialStr.contains("RFR900J2") || serialStr.contains("RFR900SJ2")) {
            return "RFRegion:JAPAN_2=14;";
        }
        if (serialStr.contains("RFR900W") || serialStr.contains("RFR900SW")) {
            return "RFRegion:ETSI=1;INDIA=9;IRAN=11;JORDAN=15;PAKISTAN=19;RUSSIA=29;CAMBODIA=36;MYANMAR=37;";
        }
        if (serialStr.contains("RFR900C") || serialStr.contains("RFR900SC")) {
            // The CL marker contains the C marker, so it is tested inside the C branch before the
            // plain C answer.
            if (serialStr.contains("RFR900CL") || serialStr.contains("RFR900SCL")) {
                return "RFRegion:CHILE=32;";
            }
            return "RFRegion:CHINA=7;";
        } else if (serialStr.contains("RFR900DZ") || serialStr.contains("RFR900SDZ")) {
            return "RFRegion:ALGERIA=30;";
        } else {
            if (serialStr.contains("RFR900MA") || serialStr.contains("RFR900SMA")) {
                return "RFRegion:MOROCCO=17;";
            }
            if (serialStr.contains("RFR900EG") || serialStr.contains("RFR900SEG")) {
                return "RFRegion:EGYPT=31;";
            }
            if (serialStr.contains("RFR900N") || serialStr.contains("RFR900SN")) {
                return "RFRegion:KOREA=0;FCC=2;AUSTRALIA=3;BANGLADESH=4;BRAZIL=5;BRUNEI=6;HONGKONG=8;INDONESIA=10;ISRAEL=12;MALAYSIA=16;NEW_ZEALAND=18;PERU=20;PHILIPPINES=21;SINGAPORE=22;SOUTH_AFRICA=23;TAIWAN=24;THAILAND=25;URUGUAY=26;VENEZUELA=27;VIETNAM=28;GUATEMALA = 33;MACAO = 34;NICARAGUA = 35;";
            }
            return "RFRegion:UNKNOWN=-1;";
        }
    }

    /**
     * Returns string parameter 21 as it is. Without a protocol it returns "-7" as text. No
     * Bluetooth or link check runs.
     */
    @Override
    public String RF_GetLibVersion() {
        Logger.log(3, false, TAG, "RF_GetLibVersion");
        if (!checkCondition()) {
            return Integer.toString(-7);
        }
        return this.protocol.getStringParam(21);
    }

    /**
     * Reads string parameter 17. Unlike the other string getters, a null reply also gives -1 here,
     * and only a non-empty reply is parsed.
     */
    @Override
    public int RF_GetRssiTrackingState() {
        Logger.log(3, false, TAG, "RF_GetRssiTrackingState");
        if (!checkCondition()) {
            return -7;
        }
        String result = this.protocol.getStringParam(17);
        return (result == null || "".equals(result)) ? -1 : SledUtil.parseIntOrNegative(result);
    }

    /**
     * Accepts 0 or 1. It checks only checkCondition and busy before writing string parameter 17.
     */
    @Override
    public int RF_SetRssiTrackingState(int mode) {
        Logger.log(3, false, TAG, "RF_SetRssiTrackingState");
        if (mode < 0 || mode > 1) {
            Logger.log(0, true, TAG, "RFRssi range = SDConsts.RFRssi.ON or SDConsts.RFRssi.OFF");
            return -3;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBusy()) {
                return -4;
            }
            return this.protocol.setStringParam(17, Integer.toString(mode));
        }
    }

    /**
     * Reads string parameter 38. An empty reply gives -1.
     */
    @Override
    public int RF_GetSession() {
        Logger.log(3, false, TAG, "RF_GetSession");
        if (!checkCondition()) {
            return -7;
        }
        String result = this.protocol.getStringParam(38);
        if ("".equals(result)) {
            return -1;
        }
        return SledUtil.parseIntOrNegative(result);
    }

    /**
     * The range is 0..3, written as text to string parameter 38 after checkCondition and the busy
     * check.
     */
    @Override
    public int RF_SetSession(int session) {
        Logger.log(3, false, TAG, "RF_SetSession");
        if (session > 3 || session < 0) {
            Logger.log(0, true, TAG, "RFSession range = SDConsts.RFSession.SESSION_S0 ~ SDConsts.RFSession.SESSION_S3");
            return -3;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBusy()) {
                return -4;
            }
            return this.protocol.setStringParam(38, Integer.toString(session));
        }
    }

    /**
     * Reads parameter 40. applyInventoryConfig saves this as the toggle and sets it to 1 for
     * locating.
     */
    @Override
    public int RF_GetToggle() {
        Logger.log(3, false, TAG, "RF_GetToggle");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getParam(40);
    }

    /**
     * Accepts 0 or 1 and writes it to parameter 40 with the standard trailing fields.
     */
    @Override
    public int RF_SetToggle(int toggle) {
        Logger.log(3, false, TAG, "RF_SetToggle");
        if (toggle > 1 || toggle < 0) {
            Logger.log(0, true, TAG, "RFToggle range = SDConsts.RFToggle.ON or SDConsts.RFToggle.OFF");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return this.protocol.setParam(40, Integer.toString(toggle), null, null, "0");
        }
    }

    /**
     * Writes parameter 27 with "0" in the first, third and fourth fields and null in the second.
     * RF_SetSelection stores criteria through a separate call.
     */
    @Override
    public int RF_RemoveSelection() {
        Logger.log(3, false, TAG, "RF_RemoveSelection");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.setParam(27, "0", null, "0", "0");
    }

    /**
     * The criteria count must lie in CRITERIA_MIN_COUNT..CRITERIA_MAX_COUNT, and null also gives
     * -3. RF_PerformInventoryForLocating calls this with the single criterion it builds.
     */
    @Override
    public int RF_SetSelection(SelectionCriterias selectionCriteria) {
        Logger.log(3, false, TAG, "RF_SetSelection");
        if (selectionCriteria == null || selectionCriteria.getCriteria().size() < SelectionCriterias.CRITERIA_MIN_COUNT
                || selectionCriteria.getCriteria().size() > SelectionCriterias.CRITERIA_MAX_COUNT) {
            Logger.log(0, true, TAG, "selectionCriteria is null or selectionCriteria's size < SelectionCriterias.CRITERIA_MIN_COUNT or size > SelectionCriterias.CRITERIA_MAX_COUNT");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return this.protocol.setSelection(37, selectionCriteria);
        }
    }

    /**
     * Every failed guard returns null, so callers cannot tell the causes apart from the result.
     * Only some of them appear in the log.
     */
    @Override
    public SelectionCriterias RF_GetSelection() {
        Logger.log(3, false, TAG, "RF_GetSelection");
        if (!BT_IsEnabled()) {
            return null;
        }
        if (!isBTConnected()) {
            return null;
        }
        if (!checkCondition()) {
            return null;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return null;
        }
        if (checkHotswapState()) {
            return null;
        }
        return this.protocol.getSelection(30);
    }

    /**
     * After the full guard chain, it sends a getParam(36) request and returns its integer reply.
     */
    @Override
    public int RF_ModuleReboot() {
        Logger.log(3, false, TAG, "RF_ModuleReboot");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getParam(36);
    }

    /**
     * Reads parameter 19. applyInventoryConfig saves it as the dwell time.
     */
    @Override
    public int RF_GetDwelltime() {
        Logger.log(3, false, TAG, "RF_GetDwelltime");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.getParam(19);
    }

    /**
     * The range is 50..400. For example, 400 is sent and 401 returns -3. The locating profile in
     * applyInventoryConfig writes 50, the low end of this range.
     */
    @Override
    public int RF_SetDwelltime(int dwell) {
        Logger.log(3, false, TAG, "RF_GetDwelltime");
        if (dwell > 400 || dwell < 50) {
            Logger.log(0, true, TAG, "RFDwell range = SDConsts.RFDwell.MIN_DWELL ~ SDConsts.RFDwell.MAX_DWELL");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return this.protocol.setParam(19, Integer.toString(dwell), null, null, "0");
        }
    }

    /**
     * Returns getParam(22) as decimal text, so an error from the protocol becomes its negative
     * code in text. A link that is down gives "Error" instead.
     */
    @Override
    public String RF_GetRFIDVersion() {
        Logger.log(3, false, TAG, "RF_GetRFIDVersion");
        if (!BT_IsEnabled()) {
            return Integer.toString(-15);
        }
        if (!isBTConnected()) {
            return "Error";
        }
        if (!checkCondition()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (checkHotswapState()) {
            return Integer.toString(-37);
        }
        return Integer.toString(this.protocol.getParam(22));
    }

    /**
     * A null fileName gives -3 only after the Bluetooth and link checks. There is no hotswap check
     * of its own.
     */
    @Override
    public int RF_UpdateRFIDFirmware(String fileName) {
        Logger.log(3, false, TAG, "RF_UpdateRFIDFirmware");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (fileName == null) {
            return -3;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        // SD_GetChargeState runs its own guard chain. Any result other than 1, including one of
        // its error codes such as -37, therefore gives -14.
        if (SD_GetChargeState() != 1) {
            return -14;
        }
        return this.protocol.updateRfidFirmware(fileName);
    }

    /**
     * Reads string parameter 25 with the usual empty-reply rule.
     */
    @Override
    public int RF_GetInventorySessionTarget() {
        Logger.log(3, false, TAG, "RF_GetInventorySessionTarget");
        if (!checkCondition()) {
            return -7;
        }
        String result = this.protocol.getStringParam(25);
        if ("".equals(result)) {
            return -1;
        }
        return SledUtil.parseIntOrNegative(result);
    }

    /**
     * Accepts 0 or 1. Only checkCondition and the busy check run before string parameter 25 is
     * written.
     */
    @Override
    public int RF_SetInventorySessionTarget(int target) {
        Logger.log(3, false, TAG, "RF_SetInventorySessionTarget");
        if (target > 1 || target < 0) {
            Logger.log(0, true, TAG, "RFInvSessionTarget range = SDConsts.RFInvSessionTarget.TARGET_A ~ SDConsts.RFInvSessionTarget.TARGET_B");
            return -3;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBusy()) {
                return -4;
            }
            return this.protocol.setStringParam(25, Integer.toString(target));
        }
    }

    /**
     * Reads string parameter 39, which applyInventoryConfig saves as the selection flag.
     */
    @Override
    public int RF_GetSelectionFlag() {
        Logger.log(3, false, TAG, "RF_GetSelectionFlag");
        if (!checkCondition()) {
            return -7;
        }
        String result = this.protocol.getStringParam(39);
        if ("".equals(result)) {
            return -1;
        }
        return SledUtil.parseIntOrNegative(result);
    }

    /**
     * The range is 1..3, so 0 is rejected with -3. The locating profile writes 3.
     */
    @Override
    public int RF_SetSelectionFlag(int type) {
        Logger.log(3, false, TAG, "RF_SetSelectionFlag");
        if (type < 1 || type > 3) {
            Logger.log(0, true, TAG, "RFSelectionType range = SDConsts.RFSelectionFlag.ALL ~ SDConsts.RFSelectionFlag.ASSERTED");
            return -3;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBusy()) {
                return -4;
            }
            return this.protocol.setStringParam(39, Integer.toString(type));
        }
    }

    /**
     * Besides the guard chain, it needs trigger mode 0 and a battery reply above 7 from sled
     * command 1. It then resets the inventory state, prepares selection for command 18 with the pc
     * filter, and starts the inventory with the last four flags off.
     */
    @Override
    public int RF_PerformInventory(boolean uniqueTagReport, boolean pcFilter, boolean tidFilter) {
        Logger.log(3, false, TAG, "RF_PerformInventory");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        // isRFIDMode calls SD_GetTriggerMode, which runs the guard chain again. An error code
        // there also counts as not being in RFID mode and gives -6.
        if (!isRFIDMode()) {
            return -6;
        }
        // Sled command 1 is what SD_GetBatteryStatus sends. A reply of 7 or less, including any
        // negative error code, returns -12.
        if (processSDCmd((byte) 1) <= 7) {
            return -12;
        }
        // Resetting matters here because RF_StopInventory restores RF settings whenever the state
        // says a config was saved.
        if (this.inventoryState == null) {
            this.inventoryState = new InventoryState();
        } else {
            this.inventoryState.reset();
        }
        // If the protocol cannot prepare the selection, the call gives -1 before any inventory
        // starts.
        if (!this.protocol.prepareSelection(pcFilter, 18)) {
            return -1;
        }
        return this.protocol.performInventory(uniqueTagReport, tidFilter, false, false, false, false);
    }

    /**
     * Same checks and preparation as RF_PerformInventory. Only the last two performInventory flags
     * are set.
     */
    @Override
    public int RF_PerformInventoryWithPhaseFreq(boolean uniqueTagReport, boolean pcFilter, boolean tidFilter) {
        Logger.log(3, true, TAG, "RF_PerformInventoryWithPhaseFreq");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        if (!isRFIDMode()) {
            return -6;
        }
        if (processSDCmd((byte) 1) <= 7) {
            return -12;
        }
        if (this.inventoryState == null) {
            this.inventoryState = new InventoryState();
        } else {
            this.inventoryState.reset();
        }
        if (!this.protocol.prepareSelection(pcFilter, 18)) {
            return -1;
        }
        return this.protocol.performInventory(uniqueTagReport, tidFilter, false, false, true, true);
    }

    /**
     * Same checks and preparation as RF_PerformInventory. Only the fourth performInventory flag is
     * set.
     */
    @Override
    public int RF_PerformInventoryWithLocating(boolean uniqueTagReport, boolean pcFilter, boolean tidFilter) {
        Logger.log(3, false, TAG, "RF_PerformInventoryWithLocating");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        if (!isRFIDMode()) {
            return -6;
        }
        if (processSDCmd((byte) 1) <= 7) {
            return -12;
        }
        if (this.inventoryState == null) {
            this.inventoryState = new InventoryState();
        } else {
            this.inventoryState.reset();
        }
        if (!this.protocol.prepareSelection(pcFilter, 18)) {
            return -1;
        }
        return this.protocol.performInventory(uniqueTagReport, tidFilter, false, true, false, false);
    }

    /**
     * targetEpc must be non-empty, of even length and at most 64 characters. For example, "3000"
     * passes, while "300" and an empty string give -3. The call then saves and replaces the RF
     * settings, selects that single EPC, and starts the inventory with the pc filter forced on.
     */
    @Override
    public int RF_PerformInventoryForLocating(String targetEpc) {
        Logger.log(3, false, TAG, "RF_PerformInventoryForLocating");
        if (targetEpc == null || targetEpc.length() == 0 || targetEpc.length() % 2 != 0 || targetEpc.length() > 64) {
            return -3;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        if (!isRFIDMode()) {
            return -6;
        }
        if (processSDCmd((byte) 1) <= 7) {
            return -12;
        }
        // Saves start, min and max Q, duty cycle, dwell, power, toggle and selection flag, then
        // applies the locating profile. Any nonzero result is logged and returned as -1.
        int ret = applyInventoryConfig(true);
        if (ret != 0) {
            Logger.log(0, true, TAG, "Error reason 1 = " + ret);
            return -1;
        }
        SelectionCriterias selectionCriteria = new SelectionCriterias();
        // The fourth argument is targetEpc.length() × 4, so a 24-character EPC gives 96.
        ret = selectionCriteria.makeCriteria(1, targetEpc, 4, targetEpc.length() * 4, 0);
        if (ret != 0) {
            Logger.log(0, true, TAG, "Error reason 2 = " + ret);
            return -1;
        }
        // RF_SetSelection runs the guard chain again and checks the criteria count. Any nonzero
        // result becomes -1 here.
        ret = RF_SetSelection(selectionCriteria);
        if (ret != 0) {
            Logger.log(0, true, TAG, "Error reason 3 = " + ret);
            return -1;
        } else if (!this.protocol.prepareSelection(true, 18)) {
            return -1;
        } else {
            return this.protocol.performInventory(false, true, true, false, false, false);
        }
    }

    /**
     * Returns -1, not the usual specific codes, when Bluetooth, the reader, the protocol or the
     * link is missing. It skips the blocked and busy checks, so it can stop a running command.
     */
    @Override
    public int RF_StopInventory() {
        Logger.log(3, false, TAG, "RF_StopInventory");
        if (!BT_IsEnabled() || !isReaderAvailable() || !isBTObjectAvailable() || !isBTConnected()) {
            return -1;
        }
        int ret = this.protocol.stopInventory();
        // Settings are restored only when the stop succeeded and a locating run had saved them.
        // The restore result is not passed to the caller.
        if (ret != 0 || this.inventoryState == null || !this.inventoryState.isConfigSaved()) {
            return ret;
        }
        applyInventoryConfig(false);
        return ret;
    }

    /**
     * The memory type (0..3) and an 8-character access password are checked before any device
     * state.
     */
    @Override
    public int RF_BlockWrite(int type, int offset, String data, String accessPassword) {
        Logger.log(3, false, TAG, "RF_BlockWrite");
        if (checkMemType(type) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.blockWrite(type, offset, data, accessPassword);
    }

    /**
     * Only the password is checked locally, and 3 is passed as the protocol's first argument on
     * every call. Lock, mask and block values go through unchecked.
     */
    @Override
    public int RF_BlockPermalock(int lock_data, int mask_data, int block_num, String accessPassword) {
        Logger.log(3, false, TAG, "RF_BlockPermalock");
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.blockPermalock(3, lock_data, mask_data, block_num, accessPassword);
    }

    /**
     * Same local checks as RF_BlockWrite. The offset and len values are passed to the protocol
     * unchecked.
     */
    @Override
    public int RF_BlockErase(int type, int offset, int len, String accessPassword) {
        Logger.log(3, false, TAG, "RF_BlockErase");
        if (checkMemType(type) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return this.protocol.blockErase(type, offset, len, accessPassword);
    }

    /**
     * Both passwords must be exactly 8 characters, checked before any device state.
     */
    @Override
    public int RF_KILL(String killPassword, String accessPassword, boolean pcFilter) {
        Logger.log(3, false, TAG, "RF_KILL");
        if (checkKillPassword(killPassword) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        // Selection is prepared for command 10. If that fails, -1 is returned with a log asking
        // for a selection to be set.
        if (!this.protocol.prepareSelection(pcFilter, 10)) {
            Logger.log(0, true, TAG, "Please, Set selection");
            return -1;
        }
        return this.protocol.kill(killPassword, accessPassword);
    }

    /**
     * member and action must each be exactly 4 characters, and the access password 8, all before
     * any device check.
     */
    @Override
    public int RF_LOCK(String member, String action, String accessPassword, boolean pcFilter) {
        Logger.log(3, false, TAG, "RF_LOCK");
        if (member == null || member.length() != 4) {
            Logger.log(0, true, TAG, "Mask error. Correct length = SDConsts.LOCK_MASK_LENGTH");
            return -3;
        } else if (action == null || action.length() != 4) {
            Logger.log(0, true, TAG, "Action error. Correct length = SDConsts.LOCK_ACTION_LENGTH");
            return -3;
        } else if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        } else {
            if (!BT_IsEnabled()) {
                return -15;
            }
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            // Selection is prepared for command 12 with the caller's pc filter.
            if (!this.protocol.prepareSelection(pcFilter, 12)) {
                return -1;
            }
            return this.protocol.lock(member, action, accessPassword);
        }
    }

    /**
     * password goes through checkAccessPassword, so it must be exactly 8 characters. There is no
     * hotswap check.
     */
    @Override
    public int RF_PerformInventoryCustom(int type, int offset, int len, String password, boolean pcFilter) {
        Logger.log(3, false, TAG, "RF_PerformInventoryCustom");
        if (checkMemType(type) == -3) {
            return -3;
        }
        if (checkAccessPassword(password) == -3) {
            return -3;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        // Prepares selection for command 13, the same value RF_READ uses.
        if (!this.protocol.prepareSelection(pcFilter, 13)) {
            return -1;
        }
        return this.protocol.performInventoryCustom(type, offset, len, password);
    }

    /**
     * The memory type must be 0..3 and the password 8 characters. Selection is prepared for
     * command 13. offset and len go to the protocol unchecked.
     */
    @Override
    public int RF_READ(int type, int offset, int len, String password, boolean pcFilter) {
        Logger.log(3, false, TAG, "RF_READ");
        if (checkMemType(type) == -3) {
            return -3;
        }
        if (checkAccessPassword(password) == -3) {
            return -3;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        if (!this.protocol.prepareSelection(pcFilter, 13)) {
            return -1;
        }
        return this.protocol.read(type, offset, len, password);
    }

    /**
     * Uses command 14 both to prepare the selection and in the write itself. data is not checked
     * here.
     */
    @Override
    public int RF_WRITE(int type, int offset, String data, String password, boolean pcFilter) {
        Logger.log(3, false, TAG, "RF_WRITE");
        if (checkMemType(type) == -3) {
            return -3;
        }
        if (checkAccessPassword(password) == -3) {
            return -3;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        if (!this.protocol.prepareSelection(pcFilter, 14)) {
            return -1;
        }
        return this.protocol.write(type, offset, data, password, 14);
    }

    /**
     * Only accessPassword is length-checked. newPassword is written to memory type 0 at offset 2.
     */
    @Override
    public int RF_WriteAccessPassword(String newPassword, String accessPassword, boolean pcFilter) {
        Logger.log(3, false, TAG, "RF_WriteAccessPassword");
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        // Command 15 is used for both the selection and the write.
        if (!this.protocol.prepareSelection(pcFilter, 15)) {
            return -1;
        }
        return this.protocol.write(0, 2, newPassword, accessPassword, 15);
    }

    /**
     * Only accessPassword is length-checked. newPassword is written to memory type 0 at offset 0.
     */
    @Override
    public int RF_WriteKillPassword(String newPassword, String accessPassword, boolean pcFilter) {
        Logger.log(3, false, TAG, "RF_WriteKillPassword");
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        // Command 16 is used for both the selection and the write.
        if (!this.protocol.prepareSelection(pcFilter, 16)) {
            return -1;
        }
        return this.protocol.write(0, 0, newPassword, accessPassword, 16);
    }

    /**
     * tagID is written to memory type 1 at offset.
     */
    @Override
    public int RF_WriteTagID(int offset, String tagID, String password, boolean pcFilter) {
        Logger.log(3, false, TAG, "RF_WriteTagID");
        if (checkAccessPassword(password) == -3) {
            return -3;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        // Command 20 is used for both the selection and the write.
        if (!this.protocol.prepareSelection(pcFilter, 20)) {
            return -1;
        }
        return this.protocol.write(1, offset, tagID, password, 20);
    }

    /**
     * Opens with the id "default", so the idCode comes from that string.
     */
    @Override
    public boolean SD_Open() {
        Logger.log(3, false, TAG, "SD_Open");
        return SD_Open("default");
    }

    /**
     * Clears the version cache so that isVersionAtLeast reads the version again from the newly
     * opened device. On the first open it creates the protocol; after that it gives the existing
     * one the current context and handler. If there is no context or handler and no earlier
     * protocol, it returns false.
     */
    @Override
    public boolean SD_Open(String id) {
        Logger.log(3, false, TAG, "SD_Open with Id");
        this.idCode = ClientIdUtil.getIdCode(id);
        this.versionCache = null;
        if (!(this.context == null || this.handler == null)) {
            if (this.protocol == null) {
                this.protocol = new BTProtocol(this.context, this.handler);
            } else {
                this.protocol.updateContext(this.context, this.handler);
            }
        }
        if (this.protocol != null) {
            return this.protocol.open();
        }
        return false;
    }

    /**
     * Disconnects first, then closes the protocol and clears both handler and protocol. A later
     * SD_Open then returns false until getReader supplies a handler again through reinitialize.
     */
    @Override
    public boolean SD_Close() {
        Logger.log(3, false, TAG, "SD_Close");
        this.versionCache = null;
        if (!isReaderAvailable() || !isBTObjectAvailable()) {
            return false;
        }
        BT_Disconnect();
        this.protocol.close();
        if (this.handler != null) {
            this.handler = null;
        }
        this.protocol = null;
        return true;
    }

    /**
     * Returns the text from sled command 0. isVersionAtLeast caches this value and reads a date
     * from it.
     */
    @Override
    public String SD_GetVersion() {
        Logger.log(3, false, TAG, "SD_GetVersion");
        if (!BT_IsEnabled()) {
            return Integer.toString(-15);
        }
        if (!isBTConnected()) {
            return "Error";
        }
        if (!checkCondition()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (checkHotswapState()) {
            return Integer.toString(-37);
        }
        return processSDCmdString((byte) 0);
    }

    /**
     * Text from sled command 24 after the full guard chain.
     */
    @Override
    public String SD_GetBootLoaderVersion() {
        Logger.log(3, false, TAG, "SD_GetBootLoaderVersion");
        if (!BT_IsEnabled()) {
            return Integer.toString(-15);
        }
        if (!isBTConnected()) {
            return "Error";
        }
        if (!checkCondition()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (checkHotswapState()) {
            return Integer.toString(-37);
        }
        return processSDCmdString((byte) 24);
    }

    /**
     * Returns the reply to sled command 1. The inventory calls send the same command and need a
     * value above 7.
     */
    @Override
    public int SD_GetBatteryStatus() {
        Logger.log(3, false, TAG, "SD_GetBatteryStatus");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return processSDCmd((byte) 1);
    }

    /**
     * The range is 1..10, sent as a single byte argument after the guard chain.
     */
    @Override
    public int SD_SetBatteryNotiInterval(int interval) {
        Logger.log(3, false, TAG, "SD_SetBatteryNotiInterval");
        if (interval < 1 || interval > 10) {
            Logger.log(0, true, TAG, "SD Battery interval range = 1 ~ 10");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return processSDCmdWithArg((byte) -106, SledUtil.intToByte(interval));
        }
    }

    /**
     * Reads sled command 27, the getter paired with SD_SetBatteryNotiInterval.
     */
    @Override
    public int SD_GetBatteryNotiInterval() {
        Logger.log(3, false, TAG, "SD_GetBatteryNotiInterval");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return processSDCmd((byte) 27);
    }

    /**
     * Sled command 7. isRFIDMode treats 0 as RFID, and the barcode gates treat 1 as barcode.
     */
    @Override
    public int SD_GetTriggerMode() {
        Logger.log(3, false, TAG, "SD_GetTriggerMode");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return processSDCmd((byte) 7);
    }

    /**
     * Accepts 0 or 1 and sends it as a one-byte argument.
     */
    @Override
    public int SD_SetTriggerMode(int trigger_mode) {
        Logger.log(3, false, TAG, "SD_SetTriggerMode");
        if (trigger_mode < 0 || trigger_mode > 1) {
            Logger.log(0, true, TAG, "SDTriggerMode range = SDConsts.SDTriggerMode.RFID ~ SDConsts.SDTriggerMode.BARCODE");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            // Switching to mode 0 first stops any barcode scan with the flag true. The other
            // callers of stopBarcodeScan pass false.
            if (trigger_mode == 0) {
                this.protocol.stopBarcodeScan(true);
            }
            return processSDCmdWithArg((byte) -112, SledUtil.intToByte(trigger_mode));
        }
    }

    /**
     * The range is 0..2, sent as one byte after the guard chain.
     */
    @Override
    public int SD_SetBuzzerLevel(int level) {
        Logger.log(3, false, TAG, "SD_SetBuzzerLevel int");
        if (level > 2 || level < 0) {
            Logger.log(0, true, TAG, "SDBuzzerLevel range = SDConsts.SDBuzzerLevel.LOW ~ SDConsts.SDBuzzerLevel.HIGH");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return processSDCmdWithArg((byte) -123, SledUtil.intToByte(level));
        }
    }

    /**
     * Sled command 17, read back after SD_SetBuzzerLevel.
     */
    @Override
    public int SD_GetBuzzerLevel() {
        Logger.log(3, false, TAG, "SD_GetBuzzerLevel");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return processSDCmd((byte) 17);
    }

    /**
     * The range is 0..6, sent as one byte. The values are indexes whose meaning the sled decides.
     */
    @Override
    public int SD_SetAutoSleepTimeout(int type) {
        Logger.log(3, false, TAG, "SD_SetAutoSleepTimeout int");
        if (type > 6 || type < 0) {
            Logger.log(0, true, TAG, "SDSleepTimeout range = SDConsts.SDSleepTimeout.NO_SLEEP ~ SDConsts.SDSleepTimeout.MIN_10");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return processSDCmdWithArg((byte) -122, SledUtil.intToByte(type));
        }
    }

    /**
     * Sled command 18, the getter paired with SD_SetAutoSleepTimeout.
     */
    @Override
    public int SD_GetAutoSleepTimeout() {
        Logger.log(3, false, TAG, "SD_GetAutoSleepTimeout");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return processSDCmd((byte) 18);
    }

    /**
     * Accepts 0 or 1 and sends it by a direct byte cast, not through SledUtil.intToByte as the
     * other setters do.
     */
    @Override
    public int SD_SetBuzzerEnable(int state) {
        Logger.log(3, false, TAG, "SD_SetBuzzerEnable");
        if (state > 1 || state < 0) {
            Logger.log(0, true, TAG, "SDBuzzerState range = SDConsts.SDBuzzerState.MUTE or SDConsts.SDBuzzerState.NOISY");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return processSDCmdWithArg((byte) -119, (byte) state);
        }
    }

    /**
     * Sled command 19, read back after SD_SetBuzzerEnable.
     */
    @Override
    public int SD_GetBuzzerState() {
        Logger.log(3, false, TAG, "SD_GetBuzzerState");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return processSDCmd((byte) 19);
    }

    /**
     * Sled command 20. The firmware updates go ahead only when this returns 1.
     */
    @Override
    public int SD_GetChargeState() {
        Logger.log(3, false, TAG, "SD_GetChargeState");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return processSDCmd((byte) 20);
    }

    /**
     * Serial text for callers. The region methods send the same command 9 but skip this guard
     * chain.
     */
    @Override
    public String SD_GetSerialNumber() {
        Logger.log(3, false, TAG, "SD_GetSerialNumber");
        if (!BT_IsEnabled()) {
            return Integer.toString(-15);
        }
        if (!isBTConnected()) {
            return "Error";
        }
        if (!checkCondition()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (checkHotswapState()) {
            return Integer.toString(-37);
        }
        return processSDCmdString((byte) 9);
    }

    /**
     * Needs a non-null fileName and a charge state of 1. A plain update passes both protocol flags
     * as false.
     */
    @Override
    public int SD_UpdateSLEDFirmware(String fileName) {
        Logger.log(3, false, TAG, "SD_UpdateSLEDFirmware");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (fileName == null) {
            return -3;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        if (SD_GetChargeState() != 1) {
            return -14;
        }
        return this.protocol.updateSledFirmware(fileName, false, false);
    }

    /**
     * Also checks the file tail with isRfr900FirmwareFile before any device state. A missing file,
     * or one of 15 bytes or fewer, gives -3.
     */
    @Override
    public int SD_UpdateSLEDFirmwareAndDYN(String fileName) {
        Logger.log(3, false, TAG, "SD_UpdateSLEDFirmware");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (fileName == null) {
            return -3;
        }
        if (!isRfr900FirmwareFile(fileName)) {
            Logger.log(0, true, TAG, "File is not available");
            return -3;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        if (SD_GetChargeState() != 1) {
            return -14;
        }
        return this.protocol.updateSledFirmwareAndDyn(fileName, false, false);
    }

    /**
     * Same checks as SD_UpdateSLEDFirmware but sets the protocol's third flag, with no file-tail
     * check.
     */
    @Deprecated
    public int SD_UpdateSLEDBootloader(String fileName) {
        Logger.log(3, false, TAG, "SD_UpdateSLEDBootloader");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (fileName == null) {
            return -3;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        if (SD_GetChargeState() != 1) {
            return -14;
        }
        return this.protocol.updateSledFirmware(fileName, false, true);
    }

    /**
     * Checks the file tail like SD_UpdateSLEDFirmwareAndDYN and sets the protocol's second flag.
     */
    @Override
    public int SD_SmartUpdateSLEDFirmware(String fileName) {
        Logger.log(3, false, TAG, "SD_SmartUpdateSLEDFirmware");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (fileName == null) {
            return -3;
        }
        if (!isRfr900FirmwareFile(fileName)) {
            Logger.log(0, true, TAG, "File is not available");
            return -3;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        if (SD_GetChargeState() != 1) {
            return -14;
        }
        return this.protocol.updateSledFirmware(fileName, true, false);
    }

    /**
     * Accepts 0 or 1 and sends it as a one-byte argument.
     */
    @Override
    public int SD_SetModeKeyEnable(int key_state) {
        Logger.log(3, false, TAG, "SD_SetModeKeyEnable");
        if (key_state > 1 || key_state < 0) {
            Logger.log(0, true, TAG, "SDModeKeyState range = SDConsts.SDModeKeyState.DISABLE ~ SDConsts.SDModeKeyState.ENABLE");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return processSDCmdWithArg((byte) -109, SledUtil.intToByte(key_state));
        }
    }

    /**
     * Sled command 21. SB_StartScan and BC_SetTriggerState allow barcode scanning when this is not
     * 1 or when the trigger mode is 1.
     */
    @Override
    public int SD_GetModeKeyEnableState() {
        Logger.log(3, false, TAG, "SD_GetModeKeyEnableState");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return processSDCmd((byte) 21);
    }

    /**
     * Accepts 0 or 1 and sends it as a one-byte argument.
     */
    @Override
    public int SD_SetTriggerKeyEnable(int key_state) {
        Logger.log(3, false, TAG, "SD_SetTriggerKeyEnable");
        if (key_state > 1 || key_state < 0) {
            Logger.log(0, true, TAG, "SDTriggerKeyState range = SDConsts.SDTriggerKeyState.DISABLE ~ SDConsts.SDTriggerKeyState.ENABLE");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return processSDCmdWithArg((byte) -108, SledUtil.intToByte(key_state));
        }
    }

    /**
     * Sled command 22, read back after SD_SetTriggerKeyEnable.
     */
    @Override
    public int SD_GetTriggerKeyEnableState() {
        Logger.log(3, false, TAG, "SD_GetTriggerKeyEnableState");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return processSDCmd((byte) 22);
    }

    /**
     * The name must be 1..9 characters, otherwise the call returns -19 rather than -3. It is sent
     * with getBytes(), the platform default charset, so a 9-character name with non-ASCII
     * characters can take more than 9 bytes.
     */
    @Override
    public int SD_SetBTName(String name) {
        Logger.log(3, false, TAG, "SD_SetBTName");
        if (name != null && name.length() > 0 && name.length() <= 9) {
            if (!BT_IsEnabled()) {
                return -15;
            }
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }
            return processSDCmdWithData((byte) -125, name.getBytes());
        }
        Logger.log(0, true, TAG, "SledBluetoothDeviceName length range = 1 ~ SDConsts.BT_NAME_MAX_LENGTH");
        return -19;
    }

    /**
     * Text from sled command 6, the name SD_SetBTName writes.
     */
    @Override
    public String SD_GetBTName() {
        Logger.log(3, false, TAG, "SD_GetBTName");
        if (!BT_IsEnabled()) {
            return Integer.toString(-15);
        }
        if (!isBTConnected()) {
            return "Error";
        }
        if (!checkCondition()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (checkHotswapState()) {
            return Integer.toString(-37);
        }
        return processSDCmdString((byte) 6);
    }

    /**
     * Text from sled command 23 after the full guard chain.
     */
    @Override
    public String SD_GetBTVersion() {
        Logger.log(3, false, TAG, "SD_GetBTVersion");
        if (!BT_IsEnabled()) {
            return Integer.toString(-15);
        }
        if (!isBTConnected()) {
            return "Error";
        }
        if (!checkCondition()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (checkHotswapState()) {
            return Integer.toString(-37);
        }
        return processSDCmdString((byte) 23);
    }

    /**
     * Returns the reply to the reset sled command after the full guard chain.
     */
    @Override
    public int SD_ResetConfiguration() {
        Logger.log(3, false, TAG, "SD_ResetConfiguration");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }
        return processSDCmd((byte) -96);
    }

    /**
     * After the guard chain, a board type of 0 gives -36. getBoardType also returns 0 for firmware
     * dated before 20161104 without asking the sled.
     */
    @Override
    public int SB_ResetBarcodeConfiguration() {
        Logger.log(3, false, TAG, "SB_ResetBarcodeConfiguration");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        if (getBoardType() == 0) {
            return -36;
        }
        return processSDCmd((byte) -77);
    }

    @Override
    public int SB_EnableBarcodeSound(boolean enable) {
        Logger.log(3, false, TAG, "SB_EnableBarcodeSound");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        // A reply of 255 from the sled becomes -36, as in the other SB calls.
        int ret = processSDCmdWithArg((byte) -76, (byte) (enable ? 1 : 0));
        return ret == 255 ? -36 : ret;
    }

    /**
     * Reads the sound state, with a 255 reply mapped to -36.
     */
    @Override
    public int SB_GetBarcodeSoundState() {
        Logger.log(3, false, TAG, "SB_GetBarcodeSoundState");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        int ret = processSDCmd((byte) -75);
        return ret == 255 ? -36 : ret;
    }

    /**
     * The range is 0..3, sent as one byte, with 255 mapped to -36.
     */
    @Override
    public int SB_SetBarcodeTriggerMode(int trigger_mode) {
        Logger.log(3, false, TAG, "SB_SetBarcodeTriggerMode");
        if (trigger_mode < 0 || trigger_mode > 3) {
            Logger.log(0, true, TAG, "SBBarcodeTriggerMode range = SBBarcodeTriggerMode.LEVEL ~ SBBarcodeTriggerMode.AUTOSTAND");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }

            int ret = processSDCmdWithArg((byte) -74, (byte) trigger_mode);
            return ret == 255 ? -36 : ret;
        }
    }

    /**
     * Reads the barcode trigger mode held by the sled, with 255 mapped to -36.
     */
    @Override
    public int SB_GetBarcodeTriggerMode() {
        Logger.log(3, false, TAG, "SB_GetBarcodeTriggerMode");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        int ret = processSDCmd((byte) -73);
        return ret == 255 ? -36 : ret;
    }

    /**
     * Firmware older than 20160725, as judged by isVersionAtLeast, gives -36 without sending
     * anything. A 255 reply also becomes -36.
     */
    @Override
    public int SB_EnableBarcodeScanner(boolean enable) {
        Logger.log(3, false, TAG, "SB_EnableBarcodeScanner " + enable);
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        int ret = -36;
        // isVersionAtLeast may call SD_GetVersion here, which runs the guard chain again on the
        // first use after open.
        if (isVersionAtLeast(20160725)) {
            if (enable) {
                ret = processSBCmd((byte) -23);
            } else {
                ret = processSBCmd((byte) -22);
            }
        }
        if (ret != 255) {
            return ret;
        }
        return -36;
    }

    /**
     * Same firmware gate and 255 mapping as SB_EnableBarcodeScanner, with one command for on and
     * another for off.
     */
    @Override
    public int SB_EnableAim(boolean enable) {
        Logger.log(3, false, TAG, "SB_EnableAim " + enable);
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        int ret = -36;
        if (isVersionAtLeast(20160725)) {
            if (enable) {
                ret = processSBCmd((byte) -59);
            } else {
                ret = processSBCmd((byte) -60);
            }
        }
        if (ret != 255) {
            return ret;
        }
        return -36;
    }

    /**
     * Sends no payload (null data). The overload below allows a payload.
     */
    @Override
    public int SB_EnableIllumination(boolean enable) {
        Logger.log(3, false, TAG, "SB_EnableIllumination " + enable);
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        int ret = -36;
        if (isVersionAtLeast(20160725)) {
            if (enable) {
                ret = processSBCmdWithData((byte) -63, null);
            } else {
                ret = processSBCmdWithData((byte) -64, null);
            }
        }
        if (ret != 255) {
            return ret;
        }
        return -36;
    }

    /**
     * imageData may be null or up to 251 bytes, so 252 bytes gives -3. That check comes after the
     * Bluetooth check but before the link check.
     */
    @Override
    public int SB_EnableIllumination(boolean enable, byte[] imageData) {
        Logger.log(3, false, TAG, "SB_EnableIllumination " + enable);
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (imageData == null || (imageData.length >= 0 && imageData.length <= 251)) {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }

            int ret = -36;
            if (isVersionAtLeast(20160725)) {
                if (enable) {
                    ret = processSBCmdWithData((byte) -63, imageData);
                } else {
                    ret = processSBCmdWithData((byte) -64, imageData);
                }
            }
            if (ret != 255) {
                return ret;
            }
            return -36;
        }
        Logger.log(0, true, TAG, "imageData length range = 0 ~ SB_ILLUMINATION_DATA_MAX_SIZE");
        return -3;
    }

    /**
     * Returns text. Both a "255" reply and firmware older than 20160725 become "-36".
     */
    @Override
    public String SB_GetRevision() {
        Logger.log(3, false, TAG, "SB_GetRevision");
        if (!BT_IsEnabled()) {
            return Integer.toString(-15);
        }
        if (!isBTConnected()) {
            return Integer.toString(-5);
        }
        if (!checkCondition()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (checkHotswapState()) {
            return Integer.toString(-37);
        }
        if (isVersionAtLeast(20160725)) {
            String ret = processSBCmdString((byte) -93);
            if (!Integer.toString(255).equals(ret)) {
                return ret;
            }
            return Integer.toString(-36);
        }
        return Integer.toString(-36);
    }

    /**
     * Logs a deprecation notice and passes the call to SB_StartScan.
     */
    @Deprecated
    public int SD_StartScanSLEDBarcode(boolean start) {
        Logger.log(1, true, TAG, "This api is deprecated, use SB_StartScan");
        return SB_StartScan(start);
    }

    /**
     * Needs the 20160725 firmware gate. The scan is allowed when the trigger mode is 1 or the mode
     * key is not enabled; otherwise the call gives -6. Both reads run their own guard chains.
     */
    @Override
    public int SB_StartScan(boolean start) {
        Logger.log(3, false, TAG, "SB_StartScan " + start);
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        int ret = -36;
        if (isVersionAtLeast(20160725)) {
            if (SD_GetTriggerMode() == 1 || SD_GetModeKeyEnableState() != 1) {
                if (start) {
                    ret = processSBCmd((byte) -28);
                } else {
                    ret = processSBCmd((byte) -27);
                }
                if (ret != 255) {
                    return ret;
                }
                return -36;
            }
            return -6;
        }
        return -36;
    }

    /**
     * paramStore checks run after the Bluetooth check and before the link check. An unknown param,
     * or a null byte form, gives -3.
     */
    @Override
    public int SB_GetParamValue(int param) {
        Logger.log(3, false, TAG, "SB_GetParamValue");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!this.paramStore.isParamAvailable(param)) {
            Logger.log(0, true, TAG, "Value of SBParam argument is not available");
            return -3;
        }
        byte[] param_byte = this.paramStore.getParamBytes(param);
        if (param_byte == null) {
            return -3;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        int ret = -36;
        if (isVersionAtLeast(20160725)) {
            ret = processSBCmdWithData((byte) -57, param_byte);
            if (ret != 255) {
                return ret;
            }
            return -36;
        }
        return -36;
    }

    /**
     * The value must pass paramStore for that param. The packet is the parameter's bytes with data
     * appended as one byte, and only the low 8 bits of data are sent.
     */
    @Override
    public int SB_SetParamValue(int param, int data) {
        Logger.log(3, false, TAG, "SB_SetParamValue");
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!this.paramStore.isParamAvailable(param)) {
            Logger.log(0, true, TAG, "Value of SBParam argument is not available");
            return -3;
        } else if (!this.paramStore.isValueAvailable(param, data)) {
            Logger.log(0, true, TAG, "Value of paramData argument is not available");
            return -3;
        } else {
            byte[] param_byte = this.paramStore.getParamBytes(param);
            if (param_byte == null) {
                return -3;
            }
            // The packet is one byte longer than the parameter bytes. For example, a two-byte id
            // with data 5 gives three bytes ending in 5.
            int param_byte_len = param_byte.length + 1;
            byte[] packet = new byte[param_byte_len];
            System.arraycopy(param_byte, 0, packet, 0, param_byte.length);
            packet[param_byte_len - 1] = (byte) data;
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (checkHotswapState()) {
                return -37;
            }

            int ret = -36;
            if (isVersionAtLeast(20160725)) {
                ret = processSBCmdWithData((byte) -58, packet);
                if (ret != 255) {
                    return ret;
                }
                return -36;
            }
            return -36;
        }
    }

    /**
     * type 0..3 picks the sled command, and any other type gives -3 before the value or device
     * checks.
     */
    @Override
    public int SB_SetBarcodePresetValue(int type, String presetValue) {
        Logger.log(3, false, TAG, "SB_SetBarcodePresetValue");
        int cmd;
        switch (type) {
            case 0:
                cmd = -72;
                break;
            case 1:
                cmd = -70;
                break;
            case 2:
                cmd = -68;
                break;
            case 3:
                cmd = -66;
                break;
            default:
                Logger.log(0, true, TAG, "presetType argument Error : range = SBPresetType.PREFIX ~ SBPresetType.POSTAMBLE");
                return -3;
        }
        byte[] value = null;
        // A null or empty presetValue sends no data. Otherwise it must be 1..15 characters, each
        // 0..127, with one byte per character.
        if (presetValue != null && presetValue.length() > 0) {
            int len = presetValue.length();
            if (len > 15) {
                Logger.log(0, true, TAG, "presetValue length Error : length = 0 ~ SB_PRESET_VALUE_MAX_LENGTH");
                return -3;
            }
            value = new byte[len];
            for (int i = 0; i < presetValue.length(); i++) {
                char ch = presetValue.charAt(i);
                if (ch < 0 || ch > 127) {
                    Logger.log(0, true, TAG, "presetValue ascii value Error : range = 0 ~ 127(dec)");
                    return -3;
                }
                value[i] = (byte) ch;
            }
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return -4;
        }
        if (checkHotswapState()) {
            return -37;
        }

        // value is null for an empty or null presetValue, so no data is sent. A 255 reply becomes
        // -36.
        int ret = processSDCmdWithData((byte) cmd, value);
        if (ret != 255) {
            return ret;
        }
        return -36;
    }

    /**
     * type 0..3 picks the read command, and other types give "-3".
     */
    @Override
    public String SB_GetBarcodePresetValue(int type) {
        Logger.log(3, false, TAG, "SB_GetBarcodePresetValue");
        int cmd;
        switch (type) {
            case 0:
                cmd = -71;
                break;
            case 1:
                cmd = -69;
                break;
            case 2:
                cmd = -67;
                break;
            case 3:
                cmd = -65;
                break;
            default:
                Logger.log(0, true, TAG, "presetType argument Error : range = SBPresetType.PREFIX ~ SBPresetType.POSTAMBLE");
                return Integer.toString(-3);
        }
        if (!BT_IsEnabled()) {
            return Integer.toString(-15);
        }
        if (!isBTConnected()) {
            return Integer.toString(-5);
        }
        if (!checkCondition()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked() || isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (checkHotswapState()) {
            return Integer.toString(-37);
        }

        String presetValue = processSDCmdString((byte) cmd);
        // A null reply is returned as null. A reply longer than 15 characters, the set limit,
        // becomes "-36".
        if (presetValue == null || presetValue.length() <= 15) {
            return presetValue;
        }
        return Integer.toString(-36);
    }

    /**
     * Starts or stops a barcode scan. When the link is not in state 2 it drives the protocol's
     * scan directly, with no hotswap or mode check. When linked, it needs trigger mode 1 or a mode
     * key that is not enabled, otherwise -6. A failed protocol call gives -35.
     */
    @Override
    public int BC_SetTriggerState(boolean state) {
        Logger.log(3, false, TAG, "BC_SetTriggerState");
        // At battery level 4 or below, barcode is paused (where there is a protocol) and -12
        // returned before any other check.
        if (getBatteryLevel() <= 4) {
            if (this.protocol != null) {
                this.protocol.pauseBarcode();
            }
            return -12;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBlocked()) {
                return -4;
            }
            if (isCommandBusy()) {
                return -4;
            }
            // With no sled link, the scan runs without querying sled mode.
            if (!isBTConnected()) {
                if (state) {
                    return this.protocol.startBarcodeScan() ? 0 : -35;
                } else {
                    return this.protocol.stopBarcodeScan(false) ? 0 : -35;
                }
            } else if (checkHotswapState()) {
                return -37;
            } else {
                if (SD_GetTriggerMode() != 1 && SD_GetModeKeyEnableState() == 1) {
                    return -6;
                }
                if (state) {
                    return this.protocol.startBarcodeScan() ? 0 : -35;
                } else {
                    return this.protocol.stopBarcodeScan(false) ? 0 : -35;
                }
            }
        }
    }

    /**
     * Has no Bluetooth or link check. Even the low-battery path pauses the barcode. A failed pause
     * gives -34.
     */
    @Override
    public int BC_PauseBarcode() {
        Logger.log(3, false, TAG, "BC_PauseBarcode");
        if (getBatteryLevel() <= 4) {
            if (this.protocol != null) {
                this.protocol.pauseBarcode();
            }
            return -12;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBlocked()) {
                return -4;
            }
            if (isCommandBusy()) {
                return -4;
            }
            return this.protocol.pauseBarcode() ? 0 : -34;
        }
    }

    /**
     * A failed resume gives -33. The 500 ms wait happens only on success, on the calling thread.
     */
    @Override
    public int BC_ResumeBarcode() {
        Logger.log(3, false, TAG, "BC_ResumeBarcode");
        if (getBatteryLevel() <= 4) {
            if (this.protocol != null) {
                this.protocol.pauseBarcode();
            }
            return -12;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBlocked()) {
                return -4;
            }
            if (isCommandBusy()) {
                return -4;
            }
            int ret = this.protocol.resumeBarcode(null) ? 0 : -33;
            if (ret == 0) {
                // The caller is blocked for 500 ms before the 0 is returned.
                SledUtil.sleepMillis(500L);
            }
            return ret;
        }
    }

    /**
     * A null listener only logs. Every failure is reported through listener.onCompleted. On
     * success nothing is called here, and the protocol holds the listener.
     */
    @Override
    public void BC_ResumeBarcode(BCResumeListener listener) {
        Logger.log(3, false, TAG, "BC_ResumeBarcode BCResumeListener");
        if (listener == null) {
            Logger.log(0, true, TAG, "BCResumeListener is null");
            return;
        }
        if (getBatteryLevel() <= 4) {
            if (this.protocol != null) {
                this.protocol.pauseBarcode();
            }
            listener.onCompleted(-12);
            return;
        }
        if (!checkCondition()) {
            listener.onCompleted(-7);
            return;
        }
        if (isCommandBlocked()) {
            listener.onCompleted(-4);
            return;
        }
        if (isCommandBusy()) {
            listener.onCompleted(-4);
            return;
        }
        // Only a failed resume reports -33 at this point.
        int ret = this.protocol.resumeBarcode(listener) ? 0 : -33;
        if (ret != 0) {
            listener.onCompleted(ret);
        }
    }

    /**
     * Returns 1 at battery level 4 or below, after pausing. It returns 2 without a protocol.
     * Otherwise it returns 0 when the protocol's barcodeService is set and 1 when it is not.
     */
    @Override
    public int BC_GetBarcodeState() {
        Logger.log(3, false, TAG, "BC_GetBarcodeState");
        if (getBatteryLevel() <= 4) {
            if (this.protocol != null) {
                this.protocol.pauseBarcode();
            }
            return 1;
        } else if (this.protocol == null) {
            return 2;
        } else {
            return this.protocol.barcodeService != null ? 0 : 1;
        }
    }

    /**
     * 0 removes both key remaps, 1 swaps the left and right scan keys, 2 maps only the right key
     * onto the left, and 3 only the left onto the right. Without the key mapper class, API level M
     * and later send the mode in a broadcast and wait 20 ms. Older levels store it as a system
     * property through the custom service.
     */
    @Override
    public int BC_SetBarcodeKeyFormat(int keyFormat) {
        Logger.log(3, false, TAG, "BC_SetBarcodeKeyFormat");
        if (keyFormat > 3 || keyFormat < 0) {
            Logger.log(0, true, TAG, "BC_SetBarcodeKeyFormat range = SDConsts.BCKeyFormat.PTT_SCAN ~ SDConsts.BCKeyFormat.SCAN_SCAN");
            return -3;
        }
        // keyCodeFromString returns KEYCODE_UNKNOWN for a name the platform does not define.
        int keyCode_SCAN_SCAN = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_L");
        int keyCode_PTT_SCAN = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_R");
        Logger.log(0, false, TAG, "BCKeyFormat = " + keyFormat);
        try {
            // The cast is inside the outer try. A device without the key mapper class throws
            // NoClassDefFoundError, which the outer catch turns into the fallback paths.
            KeyMapperManager mgr = (KeyMapperManager) this.context.getSystemService("keymapper");
            if (mgr == null) {
                return -36;
            }
            try {
                switch (keyFormat) {
                    case 0:
                        mgr.removeKeyMapSetting(keyCode_SCAN_SCAN);
                        mgr.removeKeyMapSetting(keyCode_PTT_SCAN);
                        return 0;
                    case 1:
                        mgr.setKeyMapping(keyCode_SCAN_SCAN, keyCode_PTT_SCAN);
                        mgr.setKeyMapping(keyCode_PTT_SCAN, keyCode_SCAN_SCAN);
                        return 0;
                    case 2:
                        mgr.removeKeyMapSetting(keyCode_SCAN_SCAN);
                        mgr.setKeyMapping(keyCode_PTT_SCAN, keyCode_SCAN_SCAN);
                        return 0;
                    case 3:
                        mgr.setKeyMapping(keyCode_SCAN_SCAN, keyCode_PTT_SCAN);
                        mgr.removeKeyMapSetting(keyCode_PTT_SCAN);
                        return 0;
                    default:
                        return 0;
                }
            } catch (NoSuchMethodError error) {
                Logger.log(0, true, TAG, "not supported API.");
                return -36;
            } catch (NoClassDefFoundError error) {
                Logger.log(0, true, TAG, "not supported Class.");
                return -36;
            } catch (NullPointerException nullPointerException) {
                Logger.log(0, true, TAG, "NullPointerException");
                return -36;
            }
        } catch (NoClassDefFoundError e) {
            Logger.log(0, true, TAG, "Can't find KeyMapper class");
            // The broadcast fallback reports 0 as soon as the broadcast has been sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent();
                intent.setAction("com.bluebird.action.key_custom.switch");
                intent.putExtra("mode", keyFormat);
                this.context.sendBroadcast(intent);
                SledUtil.sleepMillis(20L);
                return 0;
            }
            // A null service or a RemoteException gives -1. Any other exception, or a missing
            // class, gives -36.
            try {
                ICustomService customService = ICustomService.Stub.asInterface(ServiceManager.getService("customservice"));
                if (customService != null) {
                    try {
                        customService.setBBProperty("persist.bluebird.key_custom", Integer.toString(keyFormat));
                        return 0;
                    } catch (RemoteException e1) {
                        return -1;
                    }
                }
                return -1;
            } catch (Exception e1) {
                Logger.log(0, true, TAG, "This API is not supported in this device.");
                return -36;
            } catch (NoClassDefFoundError e1) {
                Logger.log(0, true, TAG, "This API is not supported in this device.");
                return -36;
            }
        }
    }

    /**
     * Works out the format from the two mappings: none gives 0, a swap gives 1, only left onto
     * right gives 3, and only right onto left gives 2. Without the key mapper it reads the
     * property the setter writes, by reflection on API level M and later (default "0") or through
     * the custom service on older levels.
     */
    @Override
    public int BC_GetBarcodeKeyFormat() {
        Logger.log(3, false, TAG, "BC_GetBarcodeKeyFormat");
        int keyCode_SCAN_SCAN = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_L");
        int keyCode_PTT_SCAN = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_R");
        try {
            KeyMapperManager mgr = (KeyMapperManager) this.context.getSystemService("keymapper");
            if (mgr == null) {
                return -36;
            }
            try {
                KeyMapperData L_key = mgr.getKeyMapping(keyCode_SCAN_SCAN);
                KeyMapperData R_key = mgr.getKeyMapping(keyCode_PTT_SCAN);
                if (L_key == null && R_key == null) {
                    return 0;
                }
                if (L_key != null && L_key.getTargetKey() == keyCode_PTT_SCAN && R_key != null && R_key.getTargetKey() == keyCode_SCAN_SCAN) {
                    return 1;
                }
                if (L_key != null && L_key.getTargetKey() == keyCode_PTT_SCAN && R_key == null) {
                    return 3;
                }
                if (L_key == null && R_key != null && R_key.getTargetKey() == keyCode_SCAN_SCAN) {
                    return 2;
                }
                // Any other combination, such as a key mapped to a third code, counts as 3.
                return 3;
            } catch (NoSuchMethodError error) {
                Logger.log(0, true, TAG, "not supported API.");
                return -36;
            } catch (NoClassDefFoundError error) {
                Logger.log(0, true, TAG, "not supported Class.");
                return -36;
            } catch (NullPointerException nullPointerException) {
                Logger.log(0, true, TAG, "NullPointerException");
                return -36;
            }
        } catch (NoClassDefFoundError e) {
            Logger.log(0, true, TAG, "Can't find KeyMapper class");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Class cls;
                Method get;
                try {
                    // SystemProperties is not public SDK API, so it is reached through reflection.
                    // Any reflection failure gives -36.
                    cls = Class.forName("android.os.SystemProperties");
                    try {
                        get = cls.getMethod("get", String.class, String.class);
                    } catch (NoSuchMethodException e1) {
                        e1.printStackTrace();
                        return -36;
                    }
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                    return -36;
                }
                String str = null;
                try {
                    str = (String) get.invoke(cls, "persist.bluebird.key_custom", "0");
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                    return -36;
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                    return -36;
                } catch (InvocationTargetException e1) {
                    e1.printStackTrace();
                    return -36;
                }
                if (str == null) {
                    return -36;
                }
                return Integer.parseInt(str);
            }
            // On older levels a null service, a RemoteException or an empty value gives 0.
            try {
                ICustomService customService = ICustomService.Stub.asInterface(ServiceManager.getService("customservice"));
                if (customService != null) {
                    String ret = null;
                    try {
                        ret = customService.getBBProperty("persist.bluebird.key_custom");
                    } catch (RemoteException e1) {
                        return 0;
                    }
                    if (ret != null && !ret.equals("")) {
                        return Integer.parseInt(ret);
                    }
                    return 0;
                }
                return 0;
            } catch (Exception e1) {
                Logger.log(0, true, TAG, "This API is not supported in this device.");
                return -36;
            } catch (NoClassDefFoundError e1) {
                Logger.log(0, true, TAG, "This API is not supported in this device.");
                return -36;
            }
        }
    }

    /**
     * 0..3 is mapped to its name in TRIGGER_MODE_NAMES. For example, 3 sends "Autostand" as the
     * value of barcode param 503. Hotswap is checked only when linked.
     */
    @Override
    public int BC_SetBarcodeTriggerMode(int triggerMode) {
        Logger.log(3, false, TAG, "BC_SetBarcodeTriggerMode");
        if (triggerMode > 3 || triggerMode < 0) {
            Logger.log(0, true, TAG, "BCBarcodeTriggerMode range = SDConsts.BCBarcodeTriggerMode.LEVEL ~ SDConsts.BCBarcodeTriggerMode.AUTOSTAND");
            return -3;
        } else if (getBatteryLevel() <= 4) {
            if (this.protocol != null) {
                this.protocol.pauseBarcode();
            }
            return -12;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBlocked()) {
                return -4;
            }
            if (isCommandBusy()) {
                return -4;
            }
            if (isBTConnected() && checkHotswapState()) {
                return -37;
            }
            // The mode is sent as a name, not a number, so the order of TRIGGER_MODE_NAMES decides
            // the mapping.
            return this.protocol.setBarcodeParam(503, "value", TRIGGER_MODE_NAMES[triggerMode]);
        }
    }

    /**
     * Matches the reply against the names and returns the index. "-36" and "-35" pass through as
     * codes, and any other reply, including null, gives -1.
     */
    @Override
    public int BC_GetBarcodeTriggerMode() {
        Logger.log(3, false, TAG, "BC_GetBarcodeTriggerMode");
        if (getBatteryLevel() <= 4) {
            if (this.protocol != null) {
                this.protocol.pauseBarcode();
            }
            return -12;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBlocked()) {
                return -4;
            }
            if (isCommandBusy()) {
                return -4;
            }
            if (isBTConnected() && checkHotswapState()) {
                return -37;
            }
            int i;
            String ret = this.protocol.getBarcodeParamString(503, "value");
            for (i = 0; i < TRIGGER_MODE_NAMES.length; i++) {
                if (TRIGGER_MODE_NAMES[i].equals(ret)) {
                    return i;
                }
            }
            // The error replies are checked only after no name has matched.
            if ("-36".equals(ret)) {
                return -36;
            }
            if ("-35".equals(ret)) {
                return -35;
            }
            return -1;
        }
    }

    /**
     * Accepts 0 or 1, written as text to barcode param 572.
     */
    @Override
    public int BC_SetBarcodeMultiScan(int state) {
        Logger.log(3, false, TAG, "BC_SetBarcodeMultiScan");
        if (state == 0 || state == 1) {
            if (getBatteryLevel() <= 4) {
                if (this.protocol != null) {
                    this.protocol.pauseBarcode();
                }
                return -12;
            } else if (!checkCondition()) {
                return -7;
            } else {
                if (isCommandBlocked()) {
                    return -4;
                }
                if (isCommandBusy()) {
                    return -4;
                }
                if (isBTConnected() && checkHotswapState()) {
                    return -37;
                }
                return this.protocol.setBarcodeParam(572, "value", Integer.toString(state));
            }
        }
        Logger.log(0, true, TAG, "BCMultiScanState range = SDConsts.BCMultiScanState.DISABLE or SDConsts.BCMultiScanState.ENABLE");
        return -3;
    }

    /**
     * Reads barcode param 572 as an int through the protocol.
     */
    @Override
    public int BC_GetBarcodeMultiScanState() {
        Logger.log(3, false, TAG, "BC_GetBarcodeMultiScanState");
        if (getBatteryLevel() <= 4) {
            if (this.protocol != null) {
                this.protocol.pauseBarcode();
            }
            return -12;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBlocked()) {
                return -4;
            }
            if (isCommandBusy()) {
                return -4;
            }
            if (isBTConnected() && checkHotswapState()) {
                return -37;
            }
            return this.protocol.getBarcodeParamInt(572, "value");
        }
    }

    /**
     * The range is 1..10, written as text to barcode param 573.
     */
    @Override
    public int BC_SetBarcodeMultiScanNumber(int settingValue) {
        Logger.log(3, false, TAG, "BC_SetBarcodeMultiScanNumber");
        if (settingValue > 10 || settingValue < 1) {
            Logger.log(0, true, TAG, "BCBarcodeMultiNumber range = SDConsts.BCBarcodeMultiNumber.MIN ~ SDConsts.BCBarcodeMultiNumber.MAX");
            return -3;
        } else if (getBatteryLevel() <= 4) {
            if (this.protocol != null) {
                this.protocol.pauseBarcode();
            }
            return -12;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBlocked()) {
                return -4;
            }
            if (isCommandBusy()) {
                return -4;
            }
            if (isBTConnected() && checkHotswapState()) {
                return -37;
            }
            return this.protocol.setBarcodeParam(573, "value", Integer.toString(settingValue));
        }
    }

    /**
     * null gives -1, "-36" and "-35" pass through as codes, and any other text is parsed with
     * Integer.parseInt.
     */
    @Override
    public int BC_GetBarcodeMultiScanNumber() {
        Logger.log(3, false, TAG, "BC_SetBarcodeMultiScanNumber");
        if (getBatteryLevel() <= 4) {
            if (this.protocol != null) {
                this.protocol.pauseBarcode();
            }
            return -12;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBlocked()) {
                return -4;
            }
            if (isCommandBusy()) {
                return -4;
            }
            if (isBTConnected() && checkHotswapState()) {
                return -37;
            }
            String ret = this.protocol.getBarcodeParamString(573, "value");
            if (ret == null) {
                return -1;
            }
            if ("-36".equals(ret)) {
                return -36;
            }
            if ("-35".equals(ret)) {
                return -35;
            }
            return Integer.parseInt(ret);
        }
    }

    /**
     * Accepts 0 or 1, written as text to barcode param 574.
     */
    @Override
    public int BC_SetBarcodeMultiScanType(int type) {
        Logger.log(3, false, TAG, "BC_SetBarcodeMultiScanType");
        if (type == 0 || type == 1) {
            if (getBatteryLevel() <= 4) {
                if (this.protocol != null) {
                    this.protocol.pauseBarcode();
                }
                return -12;
            } else if (!checkCondition()) {
                return -7;
            } else {
                if (isCommandBlocked()) {
                    return -4;
                }
                if (isCommandBusy()) {
                    return -4;
                }
                if (isBTConnected() && checkHotswapState()) {
                    return -37;
                }
                return this.protocol.setBarcodeParam(574, "value", Integer.toString(type));
            }
        }
        Logger.log(0, true, TAG, "BCMultiScanType range = SDConsts.BCMultiScanType.DISABLE or SDConsts.BCMultiScanType.ENABLE");
        return -3;
    }

    /**
     * Reads barcode param 574 as an int through the protocol.
     */
    @Override
    public int BC_GetBarcodeMultiScanType() {
        Logger.log(3, false, TAG, "BC_GetBarcodeMultiScanType");
        if (getBatteryLevel() <= 4) {
            if (this.protocol != null) {
                this.protocol.pauseBarcode();
            }
            return -12;
        } else if (!checkCondition()) {
            return -7;
        } else {
            if (isCommandBlocked()) {
                return -4;
            }
            if (isCommandBusy()) {
                return -4;
            }
            if (isBTConnected() && checkHotswapState()) {
                return -37;
            }
            return this.protocol.getBarcodeParamInt(574, "value");
        }
    }

    /**
     * Works like the constructor but keeps the existing protocol and param store. Only an opened
     * protocol gets the new context and handler now; a closed one gets them at the next SD_Open.
     */
    private void reinitialize(Context context, Handler handler) {
        Logger.log(3, false, TAG, "reInit");
        if (context == null || handler == null) {
            Logger.log(0, true, TAG, "Error, Create Reader Failed. context or handler is null");
            this.available = false;
            return;
        }
        this.context = context;
        this.handler = handler;
        this.available = true;
        this.versionCache = null;
        if (this.paramStore == null) {
            this.paramStore = new SBParamStore();
        }
        if (this.protocol != null && this.protocol.isOpened()) {
            this.protocol.updateContext(context, handler);
        }
    }

    /**
     * True only in link state 2, which also implies that Bluetooth is on and a protocol exists.
     */
    private boolean isBTConnected() {
        Logger.log(3, false, TAG, "isBTConnected");
        return BT_GetConnectState() == 2;
    }

    /**
     * Logs a hint to call getReader again when the reader was marked unavailable.
     */
    private boolean isReaderAvailable() {
        Logger.log(3, false, TAG, "isReaderAvailable");
        if (!this.available) {
            Logger.log(0, true, TAG, "Reader is not available. Retry GetReader.");
        }
        return this.available;
    }

    /**
     * The protocol exists only between SD_Open and SD_Close.
     */
    private boolean isBTObjectAvailable() {
        Logger.log(3, false, TAG, "isBTObjectAvailable");
        if (this.protocol != null) {
            return true;
        }
        Logger.log(0, true, TAG, "Bluetooth object is not exist");
        return false;
    }

    /**
     * Runs SD_GetTriggerMode with its full guard chain, so any error code also counts as not RFID.
     */
    private boolean isRFIDMode() {
        Logger.log(3, false, TAG, "isRFIDMode");
        return SD_GetTriggerMode() == 0;
    }

    /**
     * Returns 0 for firmware dated before 20161104 without asking the sled. Newer firmware answers
     * through sled command 25.
     */
    private int getBoardType() {
        Logger.log(3, false, TAG, "getBoardType");
        if (isVersionAtLeast(20161104)) {
            return processSDCmd((byte) 25);
        }
        return 0;
    }

    /**
     * Callers run this after checkCondition, which ensures that the protocol exists.
     */
    private boolean checkHotswapState() {
        Logger.log(3, false, TAG, "checkHotswapState");
        return this.protocol.isHotswapped();
    }

    /**
     * Combines the two local checks: the available flag and a non-null protocol.
     */
    private boolean checkCondition() {
        Logger.log(3, false, TAG, "checkCondition");
        return isReaderAvailable() && isBTObjectAvailable();
    }

    /**
     * Command state 0 means idle. Any other state, or having no protocol, counts as busy.
     */
    private boolean isCommandBusy() {
        if (this.protocol != null) {
            if (this.protocol.getCommandState() == 0) {
                return false;
            }
            Logger.log(0, true, TAG, "Can't process command. Other command is processing." + this.protocol.getCommandState());
            return true;
        }
        return true;
    }

    /**
     * Having no protocol counts as not blocked. isCommandBusy covers that case, since callers
     * check both.
     */
    private boolean isCommandBlocked() {
        if (this.protocol == null || !this.protocol.isBlocked()) {
            return false;
        }
        Logger.log(0, true, TAG, "Can't process command. blocked. Other command is processing.");
        return true;
    }

    /**
     * Only a non-null string of exactly 8 characters passes.
     */
    private int checkKillPassword(String killPassword) {
        Logger.log(3, false, TAG, "checkKillPassword");
        if (killPassword != null && killPassword.length() == 8) {
            return 0;
        }
        Logger.log(0, true, TAG, "killPassword length error. Correct length = SDConsts.KILL_PASSWORD_LENGTH");
        return -3;
    }

    /**
     * Only a non-null string of exactly 8 characters passes. Every tag access call uses this
     * check.
     */
    private int checkAccessPassword(String accessPassword) {
        Logger.log(3, false, TAG, "checkAccessPassword");
        if (accessPassword != null && accessPassword.length() == 8) {
            return 0;
        }
        Logger.log(0, true, TAG, "accessPassword length error. Correct length = SDConsts.ACCESS_PASSWORD_LENGTH");
        return -3;
    }

    /**
     * Accepts memory types 0..3.
     */
    private int checkMemType(int type) {
        Logger.log(3, false, TAG, "checkMemType");
        if (type <= 3 && type >= 0) {
            return 0;
        }
        Logger.log(0, true, TAG, "RFMemType range = SDConsts.RFMemType.RESERVED ~ SDConsts.RFMemType.USER");
        return -3;
    }

    /**
     * These thin wrappers add a log line. Each one assumes that a protocol exists.
     */
    private int processSBCmd(byte cmd) {
        Logger.log(3, false, TAG, "processSBCmd b");
        return this.protocol.sendSbCommand(cmd);
    }

    private String processSBCmdString(byte cmd) {
        Logger.log(3, false, TAG, "processSBCmdString b");
        return this.protocol.sendSbCommandForString(cmd);
    }

    private int processSBCmdWithData(byte cmd, byte[] data) {
        Logger.log(3, false, TAG, "processSBCmd b b[]");
        return this.protocol.sendSbCommandWithData(cmd, data);
    }

    private int processSDCmd(byte cmd) {
        Logger.log(3, false, TAG, "processSDCmd b");
        return this.protocol.sendSdCommand(cmd);
    }

    /**
     * Turns "-1" into "Error" and "-32" into "Timeout error". Any other reply, including other
     * negative codes and null, passes through unchanged.
     */
    private String processSDCmdString(byte cmd) {
        Logger.log(3, false, TAG, "processSDCmdString b");
        String ret = this.protocol.sendSdCommandForString(cmd);
        if (Integer.toString(-1).equals(ret)) {
            return "Error";
        }
        if (Integer.toString(-32).equals(ret)) {
            return "Timeout error";
        }
        return ret;
    }

    private int processSDCmdWithArg(byte cmd, byte arg) {
        Logger.log(3, false, TAG, "processSDCmd b b");
        return this.protocol.sendSdCommandWithArg(cmd, arg);
    }

    private int processSDCmdWithData(byte cmd, byte[] data) {
        Logger.log(3, false, TAG, "processSDCmd b b[]");
        return this.protocol.sendSdCommandWithData(cmd, data);
    }

    // The SLED version string carries a yyyyMMdd build date at characters 7..14.
    private boolean isVersionAtLeast(int min_version) {
        // The first call fetches SD_GetVersion, which can return an error code such as "-4". That
        // text is shorter than 15 characters, so the cache is cleared and the next call tries
        // again.
        if (this.versionCache == null) {
            this.versionCache = SD_GetVersion();
        }
        if (this.versionCache == null || this.versionCache.length() < 15) {
            this.versionCache = null;
            return false;
        }
        // Example: a version whose characters 7..14 read "20170101" passes a 20160725 check. Text
        // that is not a number fails.
        String date_str = this.versionCache.substring(0, 15);
        try {
            if (Integer.parseInt(date_str.substring(7, date_str.length())) >= min_version) {
                return true;
            }
        } catch (NumberFormatException e) {
            Logger.log(0, true, TAG, "NumberFormatException");
        }
        return false;
    }

    /**
     * Registering a null receiver for the battery action returns the sticky battery intent, and
     * level defaults to 0. This is the host device's battery. The barcode calls compare it against
     * 4.
     */
    private int getBatteryLevel() {
        return this.context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")).getIntExtra("level", 0);
    }

    /**
     * Reads the whole file and checks whether its last 15 bytes, turned into one char per byte,
     * contain the module prefix. A missing file, a file of 15 bytes or fewer, or any read
     * exception gives false.
     */
    private boolean isRfr900FirmwareFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        int len = (int) file.length();
        byte[] buffer = new byte[len];
        try {
            InputStream in = new FileInputStream(file);
            in.read(buffer);
            in.close();
            // A file of exactly 15 bytes fails this test as well.
            if (len > 15) {
                byte[] string_byte = new byte[15];
                System.arraycopy(buffer, len - 15, string_byte, 0, 15);
                String str = bytesToChars(string_byte);
                if (str == null || !str.contains("RFR900")) {
                    return false;
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This returns one char per byte. Each byte is formatted as two hex digits
     * and parsed back to its unsigned value: 0x52 becomes "52", then 82, then 'R', and -61 becomes
     * "C3", then 195.
     */
    private String bytesToChars(byte[] in) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < in.length) {
            String val = String.format("%02X", in[i]);
            builder.append((char) SledUtil.parseIntWithRadix(val, 16));
            i++;
        }
        return builder.toString();
    }

    /**
     * A serial without the module prefix, or with the prefix followed by a hyphen, is allowed for
     * any module type. Otherwise each module type 0..8 needs its own family marker, with or
     * without an S after the prefix. An unknown module type is logged and allowed.
     */
    private boolean isRegionAllowed(int moduleType, String serialStr) {
        if (!serialStr.contains("RFR900")) {
            return true;
        }
        if (serialStr.contains("RFR900-")) {
            return true;
        }
        // Example: a serial with the J1 marker passes for module type 2 but fails for module type
        // 0, which stops the region change.
        switch (moduleType) {
            case 0:
                if (serialStr.contains("RFR900N") || serialStr.contains("RFR900SN")) {
                    return true;
                }
                Logger.log(0, true, TAG, "Not supported region.");
                return false;
            case 1:
                if (serialStr.contains("RFR900W") || serialStr.contains("RFR900SW")) {
                    return true;
                }
                Logger.log(0, true, TAG, "Not supported region.");
                return false;
            case 2:
                if (serialStr.contains("RFR900J1") || serialStr.contains("RFR900SJ1")) {
                    return true;
                }
                Logger.log(0, true, TAG, "This RFR900 can't change to other region except JAPAN_1.");
                return false;
            case 3:
                if (serialStr.contains("RFR900J2") || serialStr.contains("RFR900SJ2")) {
                    return true;
                }
                Logger.log(0, true, TAG, "This RFR900 can't change to other region except JAPAN_2.");
                return false;
            case 4:
                // "RFR900CL" also contains "RFR900C", and "RFR900SCL" "RFR900SC", so the CL family
                // is excluded explicitly from module type 4.
                if ((!serialStr.contains("RFR900C") && !serialStr.contains("RFR900SC")) || serialStr.contains("RFR900CL")
                        || serialStr.contains("RFR900SCL")) {
                    Logger.log(0, true, TAG, "This RFR900 can't change to other region except CHINA.");
                    return false;
                }
                return true;
            case 5:
                if (serialStr.contains("RFR900EG") || serialStr.contains("RFR900SEG")) {
                    return true;
                }
                Logger.log(0, true, TAG, "This RFR900 can't change to other region except EGYPT.");
                return false;
            case 6:
                if (serialStr.contains("RFR900DZ") || serialStr.contains("RFR900SDZ")) {
                    return true;
                }
                Logger.log(0, true, TAG, "This RFR900 can't change to other region except ALGERIA.");
                return false;
            case 7:
                if (serialStr.contains("RFR900MA") || serialStr.contains("RFR900SMA")) {
                    return true;
                }
                Logger.log(0, true, TAG, "This RFR900 can't change to other region except MOROCCO.");
                return false;
            case 8:
                if (serialStr.contains("RFR900CL") || serialStr.contains("RFR900SCL")) {
                    return true;
                }
                Logger.log(0, true, TAG, "This RFR900 can't change to other region except CHILE.");
                return false;
            default:
                Logger.log(0, true, TAG, "This device has abnormal serial number");
                return true;
        }
    }

    // true: saves the current RF settings and applies the locating profile; false: restores the saved settings.
    private int applyInventoryConfig(boolean isInventory) {
        int ret;
        // Each setting is read and saved, then overwritten, before the next one. Any negative read
        // or nonzero write returns that code at once, and configSaved is set only after all six
        // pairs succeed.
        if (isInventory) {
            if (this.inventoryState == null) {
                this.inventoryState = new InventoryState();
            }
            ret = this.protocol.getParam(33);
            if (ret < 0) {
                return ret;
            }
            this.inventoryState.setStartQ(ret);
            ret = this.protocol.getParam(26);
            if (ret < 0) {
                return ret;
            }
            this.inventoryState.setMinQ(ret);
            ret = this.protocol.getParam(28);
            if (ret < 0) {
                return ret;
            }
            this.inventoryState.setMaxQ(ret);
            // Locating profile: Q start 1, min 0, max 15; duty cycle 0; dwell 50; power 300, the
            // value RF_SetRadioPowerState sends for 30; toggle 1; selection flag 3.
            ret = this.protocol.setParam(33, Integer.toString(1), Integer.toString(0), Integer.toString(15), "0");
            if (ret != 0) {
                return ret;
            }
            String result = this.protocol.getStringParam(52);
            ret = "".equals(result) ? -1 : SledUtil.parseIntOrNegative(result);
            if (ret < 0) {
                return ret;
            }
            this.inventoryState.setDutyCycle(ret);
            ret = this.protocol.setStringParam(52, Integer.toString(0));
            if (ret != 0) {
                return ret;
            }
            ret = this.protocol.getParam(19);
            if (ret < 0) {
                return ret;
            }
            this.inventoryState.setDwellTime(ret);
            ret = this.protocol.setParam(19, Integer.toString(50), null, null, "0");
            if (ret != 0) {
                return ret;
            }
            ret = this.protocol.getParam(31);
            if (ret < 0) {
                return ret;
            }
            this.inventoryState.setPower(ret);
            ret = this.protocol.setParam(31, Integer.toString(300), null, null, "0");
            if (ret != 0) {
                return ret;
            }
            ret = this.protocol.getParam(40);
            if (ret < 0) {
                return ret;
            }
            this.inventoryState.setToggle(ret);
            ret = this.protocol.setParam(40, Integer.toString(1), null, null, "0");
            if (ret != 0) {
                return ret;
            }
            result = this.protocol.getStringParam(39);
            ret = "".equals(result) ? -1 : SledUtil.parseIntOrNegative(result);
            if (ret < 0) {
                return ret;
            }
            this.inventoryState.setSelectionFlag(ret);
            ret = this.protocol.setStringParam(39, Integer.toString(3));
            if (ret != 0) {
                return ret;
            }
            this.inventoryState.setConfigSaved(true);
        } else if (this.inventoryState == null) {
            return 0;
        } else {
            // Restores the settings in the same order they were saved, stopping at the first
            // nonzero result.
            ret = this.protocol.setParam(33, Integer.toString(this.inventoryState.getStartQ()), Integer.toString(this.inventoryState.getMinQ()), Integer.toString(this.inventoryState.getMaxQ()), "0");
            if (ret != 0) {
                return ret;
            }
            ret = this.protocol.setStringParam(52, Integer.toString(this.inventoryState.getDutyCycle()));
            if (ret != 0) {
                return ret;
            }
            ret = this.protocol.setParam(19, Integer.toString(this.inventoryState.getDwellTime()), null, null, "0");
            if (ret != 0) {
                return ret;
            }
            // The saved power is written back as the saved value × 10.
            ret = this.protocol.setParam(31, Integer.toString(this.inventoryState.getPower() * 10), null, null, "0");
            if (ret != 0) {
                return ret;
            }
            ret = this.protocol.setParam(40, Integer.toString(this.inventoryState.getToggle()), null, null, "0");
            if (ret != 0) {
                return ret;
            }
            ret = this.protocol.setStringParam(39, Integer.toString(this.inventoryState.getSelectionFlag()));
            if (ret != 0) {
                return ret;
            }
            // The saved flag is cleared before reset, so a second stop does not restore again.
            this.inventoryState.setConfigSaved(false);
            this.inventoryState.reset();
        }
        return ret;
    }

    /**
     * Accepts 0..30. It compares config 44 with limit and, only when they differ, writes limit ×
     * 10 to config 43, so 26 goes out as "260". There is no hotswap check here; the region setters
     * have already done theirs.
     */
    private int setPowerLimitation(int limit) {
        Logger.log(3, false, TAG, "RF_SetPowerLimitation");
        if (limit > 30 || limit < 0) {
            Logger.log(0, true, TAG, "RFPower range = 0 ~ SDConsts.RFPower.MAX_POWER");
            return -3;
        } else if (!BT_IsEnabled()) {
            return -15;
        } else {
            if (!isBTConnected()) {
                return -5;
            }
            if (!checkCondition()) {
                return -7;
            }
            if (isCommandBlocked() || isCommandBusy()) {
                return -4;
            }
            if (this.protocol.getConfig(44) != limit) {
                return this.protocol.setConfig(43, Integer.toString(limit * 10));
            }
            return 0;
        }
    }

    /**
     * Accepts only 1 or 2.
     */
    private int checkNdTamType(int tamtype) {
        Logger.log(3, false, TAG, "check_ND_TamType");
        if (tamtype <= 2 && tamtype >= 1) {
            return 0;
        }
        Logger.log(0, true, TAG, "RFTamType range = SDConsts.RFTamType.TAM1 ~ SDConsts.RFTamType.TAM2");
        return -3;
    }

    /**
     * Only a key of exactly 32 characters passes.
     */
    private int checkNdKeyData(String keyData) {
        Logger.log(3, false, TAG, "check_ND_KeyData");
        int len = keyData.length();
        if (len % 8 != 0 || len != 32) {
            return -3;
        }
        Logger.log(3, true, TAG, "RFkeyData length = " + len);
        return 0;
    }

    /**
     * Accepts 1..3, so type 0 is excluded, unlike checkMemType.
     */
    private int checkNdMemType(int type) {
        Logger.log(3, false, TAG, "check_ND_MemType");
        if (type <= 3 && type >= 1) {
            return 0;
        }
        Logger.log(0, true, TAG, "RFNDMemType range = SDConsts.RFNDMemType.EPC ~ SDConsts.RFMemType.USER");
        return -3;
    }

    /**
     * Accepts only 0 or 1.
     */
    private int checkNdPtrPos(int offset) {
        Logger.log(3, false, TAG, "check_ND_PtrPos");
        if (offset <= 1 && offset >= 0) {
            return 0;
        }
        Logger.log(0, true, TAG, "RFBlockStartPos range = SDConsts.RFTamBlockPtr.PTR_0WORD ~ SDConsts.RFTamBlockPtr.PTR_4WORD");
        return -3;
    }

    /**
     * Accepts only 0 or 1.
     */
    private int checkNdPtrLen(int len) {
        Logger.log(3, false, TAG, "check_ND_PtrLen");
        if (len <= 1 && len >= 0) {
            return 0;
        }
        Logger.log(0, true, TAG, "RFNDMemLen range = SDConsts.RFTamBlockLen.BLOCK_4WORD ~ SDConsts.RFTamBlockLen.BLOCK_8WORD");
        return -3;
    }

    /**
     * After the argument checks it runs checkCondition and the busy check before Bluetooth and
     * link. Blocked and hotswap are not checked. Selection is prepared without the pc filter for
     * command 14.
     */
    @Override
    public int RF_NXP_DNA_KeyInsertion(int tamtype, String keyData) {
        Logger.log(3, false, TAG, "RF_NXP_DNA_KeyInsertion");
        if (checkNdTamType(tamtype) == -3) {
            return -3;
        }
        if (checkNdKeyData(keyData) == -3) {
            return -3;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!this.protocol.prepareSelection(false, 14)) {
            return -1;
        }
        return this.protocol.insertDnaKey(tamtype, keyData);
    }

    /**
     * Same guard order as key insertion, with selection prepared for command 13.
     */
    @Override
    public int RF_NXP_DNA_KeyVerification(int tamtype) {
        Logger.log(3, false, TAG, "RF_NXP_DNA_KeyVerification");
        if (checkNdTamType(tamtype) == -3) {
            return -3;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!this.protocol.prepareSelection(false, 13)) {
            return -1;
        }
        return this.protocol.verifyDnaKey(tamtype);
    }

    /**
     * Same guard order as key insertion, with selection prepared for command 14.
     */
    @Override
    public int RF_NXP_DNA_KeyActivation(int tamtype) {
        Logger.log(3, false, TAG, "RF_NXP_DNA_KeyActivation");
        if (checkNdTamType(tamtype) == -3) {
            return -3;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!this.protocol.prepareSelection(false, 14)) {
            return -1;
        }
        return this.protocol.activateDnaKey(tamtype);
    }

    /**
     * Takes no arguments. Selection is prepared for command 48 without the pc filter.
     */
    @Override
    public int RF_NXP_DNA_Authenticate_TAM1() {
        Logger.log(3, false, TAG, "RF_NXP_DNA_Authenticate_TAM1");
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!this.protocol.prepareSelection(false, 48)) {
            return -1;
        }
        return this.protocol.authenticateTam1();
    }

    /**
     * memtype must be 1..3 and offset and len each 0 or 1, checked before any device state.
     * Selection is prepared for command 49.
     */
    @Override
    public int RF_NXP_DNA_Authenticate_TAM2(int memtype, int offset, int len) {
        Logger.log(3, false, TAG, "RF_NXP_DNA_Authenticate_TAM2");
        if (checkNdMemType(memtype) == -3) {
            return -3;
        }
        if (checkNdPtrPos(offset) == -3) {
            return -3;
        }
        if (checkNdPtrLen(len) == -3) {
            return -3;
        }
        if (!checkCondition()) {
            return -7;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!BT_IsEnabled()) {
            return -15;
        }
        if (!isBTConnected()) {
            return -5;
        }
        if (!this.protocol.prepareSelection(false, 49)) {
            return -1;
        }
        return this.protocol.authenticateTam2(memtype, offset, len);
    }
}
