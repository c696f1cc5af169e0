package co.kr.veldazo.sled;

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

/**
 * Single reader object obtained through getReader. Public APIs return negative codes: -3 bad
 * argument, -7 not ready, -4 busy or blocked, -5 SLED not connected, -6 wrong mode, -12 low
 * battery, -14 not charging, -36 unsupported or firmware too old. String APIs return the same
 * codes as decimal strings or "Error".
 */
public class Reader extends AbstractReader implements ISerialManager {
    private static final String TAG = "Reader";
    /**
     * The index is the BC trigger mode, 0 LEVEL to 3 AUTOSTAND. BC_SetBarcodeTriggerMode stores
     * the name and BC_GetBarcodeTriggerMode maps it back by position, so the order must not
     * change.
     */
    private static final String[] triggerModeNames = {"Level", "Pulse", "Edge", "Autostand"};

    private static Reader instance = null;
    private static final Object instanceLock = new Object();

    /**
     * Set only when both context and handler were non-null; every guarded API checks it through
     * isReady.
     */
    private boolean available = false;
    private Context context;
    private Handler handler;
    /**
     * Cache for checkFirmwareVersion; null means the version is read again at the next check.
     */
    private String firmwareVersion;
    private int clientHandle;

    /**
     * Validates barcode parameter ids and values and maps an id to the bytes sent to the SLED.
     */
    private SBParamStore params;

    /**
     * Indicates whether the reader can be used.
     */
    private boolean isAvailable() {
        if (!available) {
            Logger.log(0, true, TAG, "Reader is not available. Retry GetReader.");
        }
        return available;
    }

    /**
     * Indicates whether the SerProtocol is created.
     */
    private boolean isSerialReady() {
        if (this.serial == null) {
            Logger.log(0, true, TAG, "Serial is not exist");
            return false;
        }
        return true;
    }

    /**
     * Indicates whether SLED is connected
     */
    private boolean isSDConnected() {
        Logger.log(3, false, TAG, "isSDConnected");
        // This sends the same command as SD_GetConnectState, so every guarded API pays one extra
        // serial exchange. Any reply other than 1, including negative error codes, counts as not
        // connected.
        return processSDCommand((byte) 8) == 1;
    }

    private SerProtocol serial;

    /**
     * Indicates the current mode is for RFID.
     */
    private boolean isRFIDMode() {
        Logger.log(3, false, TAG, "isRFIDMode");
        // Error codes from SD_GetTriggerMode are never 0, so a failed read counts as not RFID mode
        // and the inventory callers return -6.
        return (SD_GetTriggerMode() == 0);
    }

    /**
     * Indicates the board type of RFID.
     */
    private int getBoardType() {
        Logger.log(3, false, TAG, "getBoardType");
        // Board type can only be asked from firmware dated 20161104 or later. Older firmware
        // yields 0, which SB_ResetBarcodeConfiguration treats as unsupported.
        if (checkFirmwareVersion(20161104)) {
            return processSDCommand((byte) 25);
        }
        return 0;
    }

    /**
     * Indicates whether all condition are satisfied to be ready.
     */
    private boolean isReady() {
        return isAvailable() && isSerialReady();
    }

    /**
     * Indicates whether a command is being processed.
     */
    private boolean isCommandBusy() {
        // A missing serial counts as busy. For setters that do not call isReady (access timeout,
        // RSSI tracking, session, inventory session target, selection flag), this is what makes
        // them return -4 instead of using a null serial.
        if (serial != null) {
            if (serial.getCommandState() != 0) {
                Logger.log(0, true, TAG, "Can't process command. Other command is processing. " + serial.getCommandState());
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Indicates whether a command is being blocked.
     */
    private boolean isCommandBlocked() {
        if (serial != null && serial.isBlocked()) {
            Logger.log(0, true, TAG, "Can't process command. blocked. Other command is processing.");
            return true;
        }
        return false;
    }

    /**
     * Indicates whether a KillPassword is valid or not.
     */
    private int checkKillPassword(String killPassword) {
        Logger.log(3, false, TAG, "checkKillPassword");
        // Only the length is checked; the characters are not examined here.
        if (killPassword == null || killPassword.length() != 8) {
            Logger.log(0, true, TAG, "killPassword length error. Correct length = SDConsts.KILL_PASSWORD_LENGTH");
            return -3;
        }
        return 0;
    }

    /**
     * Indicates whether a AccessPassword is valid or not.
     */
    private int checkAccessPassword(String accessPassword) {
        Logger.log(3, false, TAG, "checkAccessPassword");
        if (accessPassword == null || accessPassword.length() != 8) {
            Logger.log(0, true, TAG, "accessPassword length error. Correct length = SDConsts.ACCESS_PASSWORD_LENGTH");
            return -3;
        }
        return 0;
    }

    /**
     * Indicates whether a MemType is valid or not.
     */
    private int checkMemType(int memType) {
        Logger.log(3, false, TAG, "checkMemType");
        // Memory banks 0 to 3 are accepted; the log names 0 RESERVED and 3 USER.
        if (memType < 0 || memType > 3) {
            Logger.log(0, true, TAG, "RFMemType range = SDConsts.RFMemType.RESERVED ~ SDConsts.RFMemType.USER");
            return -3;
        }
        return 0;
    }

    /**
     * Process SB Complex Command(b)
     */
    private int processSBCommand(byte cmd) {
        Logger.log(3, false, TAG, "processSBCmd b");
        return serial.sendSbCommand(cmd);
    }

    /**
     * Process SB Complex Command String(b)
     */
    private String processSBCommandString(byte cmd) {
        Logger.log(3, false, TAG, "processSBCmdString b");
        return serial.sendSbCommandForString(cmd);
    }

    /**
     * Process SB Complex Command(b, b[])
     */
    private int processSBCommandBytes(byte cmd, byte[] value) {
        Logger.log(3, false, TAG, "processSBCmd b[]");
        return serial.sendSbCommandWithData(cmd, value);
    }

    /**
     * Process SD Complex Command(b)
     */
    private int processSDCommand(byte cmd) {
        Logger.log(3, false, TAG, "processSDCmd b");
        return serial.sendSdCommand(cmd);
    }

    /**
     * Process SD Complex Command String(b)
     */
    private String processSDCommandString(byte cmd) {
        Logger.log(3, false, TAG, "processSDCmdString b");
        String result = serial.sendSdCommandForString(cmd);
        // Only "-1" and "-32" are turned into text. Other negative codes pass through as numeric
        // strings, and "255" is left for the SB callers to map to -36.
        if (Integer.toString(-1).equals(result)) {
            result = "Error";
        }
        else if (Integer.toString(-32).equals(result))  {
            result = "Timeout error";
        }
        return result;
    }

    /**
     * Process SD Complex Command(b, b)
     */
    private int processSDCommandWithValue(byte cmd, byte value) {
        Logger.log(3, false, TAG, "processSDCmd b b");
        return serial.sendSdCommandWithValue(cmd, value);
    }

    /**
     * Process SD Complex Command(b, b[])
     */
    private int processSDCommandWithData(byte cmd, byte[] data) {
        Logger.log(3, false, TAG, "processSDCmd b b[]");
        return serial.sendSdCommandWithData(cmd, data);
    }

    /**
     * Indicates whether the firmware date is not older than the given date.
     */
    private boolean checkFirmwareVersion(int checkDate) {
        // The version string is fetched once and cached. SD_Open, SD_Close and reInit set it back
        // to null, so the first check after any of them asks the SLED again.
        if (firmwareVersion == null) {
            firmwareVersion = SD_GetVersion();
        }

        // Only the first 15 characters count. Characters 7 to 14 are parsed as an eight-digit
        // yyyyMMdd number, and such numbers sort like calendar dates, so a plain integer
        // comparison works. A section reading 20170315 passes a check against 20161104; 20160523
        // fails it.
        if (firmwareVersion != null && firmwareVersion.length() >= 15) {
            String versionPrefix = firmwareVersion.substring(0, 15);
            try {
                int date = Integer.parseInt(versionPrefix.substring(7, versionPrefix.length()));
                if (date >= checkDate) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // A non-numeric date section yields false but the string stays cached, so later
                // checks give false as well until the cache is cleared.
                Logger.log(0, true, TAG, "NumberFormatException");
            }
        }
        else {
            // Replies shorter than 15 characters, such as "Error", "-7" or "-4" from
            // SD_GetVersion, are not kept, so the next call retries instead of failing for good.
            firmwareVersion = null;
        }

        return false;
    }

    /**
     * Indicates current battery level of the terminal
     */
    private int getBatteryLevel() {
        // Passing a null receiver only reads the last sticky ACTION_BATTERY_CHANGED broadcast, and
        // nothing stays registered. The raw "level" extra of the terminal's own battery is
        // returned, 0 when absent, without scaling by "scale".
        Intent batteryStatus = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        return batteryStatus.getIntExtra("level", 0);
    }

    /**
     * Indicates whether the firmware file is available or not
     */
    private boolean checkFirmwareFile(String firmwarePath) {
        File file = new File(firmwarePath);
        if(!file.exists()) {
            return false;
        }
        // The whole file is read into memory. Only a file longer than 15 bytes can pass; a file of
        // 15 bytes or fewer returns false.
        int size = (int) file.length();
        byte[] bytes = new byte[size];

        try {
            InputStream is = new FileInputStream(file);
            is.read(bytes);
            is.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The last 15 bytes of the file carry the module identifier
        if (size > 15) {
            byte[] check_bytes = new byte[15];
            System.arraycopy(bytes, size - 15, check_bytes, 0, 15);
            String check_str = bytesToChars(check_bytes);
            if (check_str != null && check_str.contains("RFR900")) {
                return true;
            }
        }
        return false;
    }

    private String bytesToChars(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(int idx = 0; idx < bytes.length; idx++) {
            // Each byte is formatted as two uppercase hex digits and handed to
            // SledUtil.parseIntWithRadix with radix 16, then appended as a char. 0x52 becomes
            // "52", and a negative byte such as -1 formats as "FF". checkFirmwareFile's contains
            // check then compares those chars.
            int intVal = SledUtil.parseIntWithRadix(String.format("%02X", bytes[idx]), 16);
            sb.append((char)intVal);
        }
        return sb.toString();
    }

    /**
     * Indicates whether the Region configuration is valid for the serial number or not
     */
    private boolean checkRegionCompatible(int regionType, String sn) {

        // Serial numbers without "RFR900", and ones containing "RFR900-", are accepted for any
        // region. Only the other RFR900 variants are tied to one region type.
        if (!sn.contains("RFR900")) {
            return true;
        }

        if (sn.contains("RFR900-")) {
            return true;
        }

        // Each region type accepts the plain and the "S" form of its code; type 0 accepts serials
        // containing "RFR900N" or "RFR900SN".
        switch (regionType) {
            case 0:
                if (!sn.contains("RFR900N") && !sn.contains("RFR900SN")) {
                    Logger.log(0, true, TAG, "Not supported region.");
                    return false;
                }
                break;
            case 1:
                if (!sn.contains("RFR900W") && !sn.contains("RFR900SW")) {
                    Logger.log(0, true, TAG, "Not supported region.");
                    return false;
                }
                break;
            case 2:
                if (!sn.contains("RFR900J1") && !sn.contains("RFR900SJ1")) {
                    Logger.log(0, true, TAG, "This RFR900 can't change to other region except JAPAN_1.");
                    return false;
                }
                break;
            case 3:
                if (!sn.contains("RFR900J2") && !sn.contains("RFR900SJ2")) {
                    Logger.log(0, true, TAG, "This RFR900 can't change to other region except JAPAN_2.");
                    return false;
                }
                break;
            case 4:
                // && binds tighter than ||, so this reads (no "RFR900C" and no "RFR900SC") or
                // "RFR900CL" or "RFR900SCL". A serial containing "RFR900CL" or "RFR900SCL" is
                // rejected for type 4 even though it also contains "RFR900C" or "RFR900SC".
                if (!sn.contains("RFR900C") && !sn.contains("RFR900SC") || sn.contains("RFR900CL") || sn.contains("RFR900SCL")) {
                    Logger.log(0, true, TAG, "This RFR900 can't change to other region except CHINA.");
                    return false;
                }
                break;
            case 5:
                if (!sn.contains("RFR900EG") && !sn.contains("RFR900SEG")) {
                    Logger.log(0, true, TAG, "This RFR900 can't change to other region except EGYPT.");
                    return false;
                }
                break;
            case 6:
                if (!sn.contains("RFR900DZ") && !sn.contains("RFR900SDZ")) {
                    Logger.log(0, true, TAG, "This RFR900 can't change to other region except ALGERIA.");
                    return false;
                }
                break;
            case 7:
                if (!sn.contains("RFR900MA") && !sn.contains("RFR900SMA")) {
                    Logger.log(0, true, TAG, "This RFR900 can't change to other region except MOROCCO.");
                    return false;
                }
                break;
            case 8:
                if (!sn.contains("RFR900CL") && !sn.contains("RFR900SCL")) {
                    Logger.log(0, true, TAG, "This RFR900 can't change to other region except CHILE.");
                    return false;
                }
                break;
            // An unknown region type is logged but still accepted, because the method falls
            // through to true.
            default:
                Logger.log(0, true, TAG, "This device has abnormal serial number");
                break;
        }
        return true;
    }

    /**
     * Holds the settings saved by configureInventory(true); its saved flag tells RF_StopInventory
     * whether to restore them.
     */
    private InventoryState inventoryState;

    /**
     * Saves the current RFID settings and applies the locating settings (isIni = true),
     * or restores the saved settings (isIni = false).
     */
    private int configureInventory(boolean isIni) {
        int result = 0;
        if (isIni) {
            if (inventoryState == null) {
                inventoryState = new InventoryState();
            }

            // Each setting is read and stored before it is overwritten, so the restore branch can
            // put back exactly the previous values. A negative read is passed straight up as the
            // error code.
            int backup = serial.getCommandValue(33);
            if (backup < 0) return backup;
            inventoryState.setSingulation(backup);

            backup = serial.getCommandValue(26);
            if (backup < 0) return backup;
            inventoryState.setMinSingulation(backup);

            backup = serial.getCommandValue(28);
            if (backup < 0) return backup;
            inventoryState.setMaxSingulation(backup);

            // The locating values are singulation 1 with min 0 and max 15, duty cycle 0 (the
            // lowest RF_SetDutyCycle accepts), dwell 50 (the lowest RF_SetDwelltime accepts),
            // power 300, toggle 1 and selection flag 3 (the top of RF_SetSelectionFlag's range).
            result = serial.setCommandValues(33, Integer.toString(1),
                    Integer.toString(0), Integer.toString(15), "0");
            if (result != 0) return result;

            String strResult = serial.getLibraryParameter(52);
            // An empty reply means the library parameter could not be read. It is mapped to -1 so
            // it takes the same early return as the other failed reads.
            backup = "".equals(strResult) ? -1 : SledUtil.parseIntOrNegative(strResult);
            if (backup < 0) return backup;
            inventoryState.setDutyCycle(backup);

            result = serial.setLibraryParameter(52, Integer.toString(0));
            if (result != 0) return result;

            backup = serial.getCommandValue(19);
            if (backup < 0) return backup;
            inventoryState.setDwellTime(backup);

            result = serial.setCommandValues(19, Integer.toString(50), null, null, "0");
            if (result != 0) return result;

            backup = serial.getCommandValue(31);
            if (backup < 0) return backup;
            inventoryState.setPower(backup);

            // 300 is what RF_SetRadioPowerState(30) sends, the highest power that method accepts.
            result = serial.setCommandValues(31, Integer.toString(300), null, null, "0");
            if (result != 0) return result;

            backup = serial.getCommandValue(40);
            if (backup < 0) return backup;
            inventoryState.setToggle(backup);

            result = serial.setCommandValues(40, Integer.toString(1), null, null, "0");
            if (result != 0) return result;

            strResult = serial.getLibraryParameter(39);
            backup = "".equals(strResult) ? -1 : SledUtil.parseIntOrNegative(strResult);
            if (backup < 0) return backup;
            inventoryState.setSelectionFlag(backup);

            result = serial.setLibraryParameter(39, Integer.toString(3));
            if (result != 0) return result;

            // Saved is set only after every step above succeeded. After an early return, the
            // settings changed so far stay changed, and RF_StopInventory sees nothing to restore.
            inventoryState.setSaved(true);
        }
        else {
            // Without a prior save there is nothing to restore, and 0 is returned.
            if (inventoryState == null) return result;

            result = serial.setCommandValues(33, Integer.toString(inventoryState.getSingulation()),
                    Integer.toString(inventoryState.getMinSingulation()), Integer.toString(inventoryState.getMaxSingulation()), "0");
            if (result != 0) return result;
            result = serial.setLibraryParameter(52, Integer.toString(inventoryState.getDutyCycle()));
            if (result != 0) return result;
            result = serial.setCommandValues(19, Integer.toString(inventoryState.getDwellTime()), null, null, "0");
            if (result != 0) return result;
            // The saved power was read in the units RF_GetRadioPowerState returns. Multiplying by
            // 10 applies the same scaling RF_SetRadioPowerState uses, so a saved 30 is written
            // back as "300".
            result = serial.setCommandValues(31, Integer.toString(inventoryState.getPower() * 10), null, null, "0");
            if (result != 0) return result;
            result = serial.setCommandValues(40, Integer.toString(inventoryState.getToggle()), null, null, "0");
            if (result != 0) return result;
            result = serial.setLibraryParameter(39, Integer.toString(inventoryState.getSelectionFlag()));
            if (result != 0) return result;

            // If any write above fails, the method returns before this point and saved stays true,
            // so the next successful RF_StopInventory attempts the whole restore again.
            inventoryState.setSaved(false);
            inventoryState.reset();
        }
        return result;
    }

    private Reader(Context context, Handler handler) {
        Logger.log(3, false, TAG, "Reader");
        if (context == null || handler == null) {
            Logger.log(0, true, TAG, "Error, Create Reader Failed. context or handler is null");
            available = false;
            return;
        }
        this.context = context;
        this.handler = handler;
        this.available = true;

        this.firmwareVersion = null;
        this.params = new SBParamStore();
    }

    public static synchronized Reader getReader(Context context, Handler handler) {
        Logger.log(3, false, TAG, "getReader");
        if (context == null || handler == null) {
            Logger.log(0, true, TAG, "getReader argument Error");
            return null;
        }
        // The first call builds the single instance. Later calls keep it, together with its serial
        // link, and only rebind context and handler. Null arguments return null and leave the
        // existing instance untouched.
        if (instance == null) {
            instance = new Reader(context, handler);
        } else {
            synchronized (instanceLock) {
                // A running inventory (command state 2) is stopped before the rebind.
                // RF_StopInventory also restores any settings saved for locating.
                if (instance.serial != null && instance.serial.getCommandState() == 2) {
                    instance.RF_StopInventory();
                }
                instance.reInit(context, handler);
            }
        }
        return instance;
    }

    private void reInit(Context context, Handler handler) {
        Logger.log(3, false, TAG, "reInit");
        if (context == null || handler == null) {
            Logger.log(0, true, TAG, "Error, Create Reader Failed. context or handler is null");
            available = false;
            return;
        }
        this.context = context;
        this.handler = handler;
        this.available = true;
        this.firmwareVersion = null;

        // The SerProtocol is kept across getReader calls. An open one is pointed at the new
        // context and handler here; a closed one picks them up at the next SD_Open.
        if (this.params == null) this.params = new SBParamStore();
        if (serial != null && serial.isOpen()) serial.updateContext(context, handler);
    }

    /**
     * RFID API : To configure active channel(s)
     *
     * @param selectedRegion is a RFRegion value.
     * @param channelWavelengthList is an array of the wavelength of the frequencies to be active in selectedRegion.
     * @return The result of setting active channel(s).
     */
    @Override
    public int RF_SetEnableChannels(int selectedRegion, String[] channelWavelengthList) {
        Logger.log(3, false, TAG, "RF_SetEnableChannels");
        if (!isReady()) {
            return -7;
        }

        if (isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        // The same power table appears in both RF_SetEnableChannels forms, RF_SetRegionISO and
        // RF_SetRegion, and a change must be made in all four. Region type 7 gives 26. Type 0
        // gives 30, except region 12 (5), 28 (26), 33 (20), 35 (14) and 34 (27). Type 1 gives 30,
        // except regions 36 and 37 (26). Type 3 gives 24, types 6 and 8 give 17, and anything else
        // gives 30.
        int regionType = serial.getRegionType(selectedRegion);
        String serialNumber = processSDCommandString((byte) 9);
        // A null serial number skips the compatibility check here; RF_SetRegion treats the same
        // case as a failure.
        if (serialNumber != null && !checkRegionCompatible(regionType, serialNumber)) return -1;

        // Limit the output power allowed in the selected region
        if (regionType == 7)
            setPowerLimit(26);
        else if (regionType == 0) {
            if (selectedRegion == 12)
                setPowerLimit(5);
            else if (selectedRegion == 28)
                setPowerLimit(26);
            else if (selectedRegion == 33)
                setPowerLimit(20);
            else if (selectedRegion == 35)
                setPowerLimit(14);
            else if (selectedRegion == 34)
                setPowerLimit(27);
            else setPowerLimit(30);
        }
        else if (regionType == 1)
        {
            if ((selectedRegion == 36) || (selectedRegion == 37))
                setPowerLimit(26);
            else {
                setPowerLimit(30);
            }
        }
        else if (regionType == 3)
            setPowerLimit(24);
        else if (regionType == 6 || regionType == 8)
            setPowerLimit(17);
        else setPowerLimit(30);

        // setPowerLimit's result is not checked; the channel write is sent whatever the limit
        // write returned.
        return serial.setEnableChannels(65, selectedRegion, channelWavelengthList);
    }

    /**
     * RFID API : To configure active channel(s)
     *
     * @param selectedRegion is the ISO3166-1 ALPHA-3 country code.
     * @param channelWavelengthList is an array of the wavelength of the frequencies to be active in selectedRegion.
     * @return The result of setting active channel(s).
     */
    @Override
    public int RF_SetEnableChannels(String selectedRegion, String[] channelWavelengthList) {
        Logger.log(3, false, TAG, "RF_SetEnableChannels");
        if (!isReady()) {
            return -7;
        }

        if (isCommandBusy()) {
            return -4;
        }

        if (!isSDConnected()) {
            return -5;
        }

        int selectedRegion_int  = serial.getRegionIndex(selectedRegion);
        int regionType = serial.getRegionType(selectedRegion_int);
        String serialNumber = processSDCommandString((byte) 9);
        if (serialNumber != null && !checkRegionCompatible(regionType, serialNumber)) return -1;

        // Limit the output power allowed in the selected region
        if (regionType == 7)
            setPowerLimit(26);
        else if (regionType == 0) {
            if (selectedRegion_int == 12)
                setPowerLimit(5);
            else if (selectedRegion_int == 28)
                setPowerLimit(26);
            else if (selectedRegion_int == 33)
                setPowerLimit(20);
            else if (selectedRegion_int == 35)
                setPowerLimit(14);
            else if (selectedRegion_int == 34)
                setPowerLimit(27);
            else setPowerLimit(30);
        }
        else if (regionType == 1)
        {
            if ((selectedRegion_int == 36) || (selectedRegion_int == 37))
                setPowerLimit(26);
            else {
                setPowerLimit(30);
            }
        }
        else if (regionType == 3)
            setPowerLimit(24);
        else if (regionType == 6 || regionType == 8)
            setPowerLimit(17);
        else setPowerLimit(30);

        return serial.setEnableChannels(65, selectedRegion_int, channelWavelengthList);
    }

    /**
     * RFID API : To set the region by country code
     *
     * @param selectedRegion is the ISO3166-1 ALPHA-3 country code.
     * @return The result of setting the region.
     */
    @Override
    public int RF_SetRegionISO(String selectedRegion) {
        Logger.log(3, false, TAG, "RF_SetRegionISO");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        int selectedRegion_int = serial.getRegionIndex(selectedRegion);
        // An index outside 0 to 37, the range RF_SetRegion accepts, is rejected before any power
        // limit or region write happens.
        if (selectedRegion_int > 37 || selectedRegion_int < 0) {
            Logger.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.MYANMAR");
            return -3;
        }

        int regionType = serial.getRegionType(selectedRegion_int);
        String serialNumber = processSDCommandString((byte) 9);
        if (serialNumber != null && !checkRegionCompatible(regionType, serialNumber)) return -1;

        // Limit the output power allowed in the selected region
        if (regionType == 7)
            setPowerLimit(26);
        else if (regionType == 0) {
            if (selectedRegion_int == 12)
                setPowerLimit(5);
            else if (selectedRegion_int == 28)
                setPowerLimit(26);
            else if (selectedRegion_int == 33)
                setPowerLimit(20);
            else if (selectedRegion_int == 35)
                setPowerLimit(14);
            else if (selectedRegion_int == 34)
                setPowerLimit(27);
            else
                setPowerLimit(30);
        }
        else if (regionType == 1)
        {
            if ((selectedRegion_int == 36) || (selectedRegion_int == 37))
                setPowerLimit(26);
            else {
                setPowerLimit(30);
            }
        }
        else if (regionType == 3)
            setPowerLimit(24);
        else if (regionType == 6 || regionType == 8)
            setPowerLimit(17);
        else
            setPowerLimit(30);

        return serial.setModuleParameter(11, Integer.toString(selectedRegion_int));
    }

    /**
     * RFID API : To check country code
     *
     * @param selectedRegion is the ISO3166-1 ALPHA-3 country code.
     * @return true if the current region is the same as selectedRegion, otherwise false.
     */
    @Override
    public boolean RF_checkRegionISO(String selectedRegion) {
        Logger.log(3, false, TAG, "RF_checkRegionISO");
        if (!isReady()) {
            return false;
        }
        // An unknown code and a region different from the current one both give false.
        int selectedRegion_int = serial.getRegionIndex(selectedRegion);

        if (selectedRegion_int > 37 || selectedRegion_int < 0) {
            Logger.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.MYANMAR");
            return false;
        }

        if (selectedRegion_int == serial.getModuleParameter(11)) {
            return true;
        }

        return false;
    }

    /**
     * RFID API : To get active channels from the RFID module.
     *
     * @return the active channel(s), or null on error.
     */
    @Override
    public String[] RF_GetEnableChannels() {
        Logger.log(3, false, TAG, "RF_GetEnableChannels");
        if (!isReady()) {
            return null;
        }

        return serial.getEnableChannels();
    }

    /**
     * RFID API : To get default channels of the current region.
     *
     * @return the default channel(s), or null on error.
     */
    @Override
    public String[] RF_GetDefaultChannels() {
        Logger.log(3, false, TAG, "RF_GetDefaultChannels");
        if (!isReady()) {
            return null;
        }

        int selectedRegion = serial.getModuleParameter(11);
        int regionType = serial.getRegionType(selectedRegion);
        // A stored region that does not fit the serial number gives null, the same as a reader
        // that is not ready.
        String serialNumber = processSDCommandString((byte) 9);
        if (serialNumber != null && !checkRegionCompatible(regionType, serialNumber)) return null;

        return serial.getDefaultChannels(selectedRegion);
    }

    /**
     * RFID API : To get dutycycle value form the RFID module.
     *
     * @return the dutycycle value.
     */
    @Override
    public int RF_GetDutyCycle() {
        Logger.log(3, false, TAG, "RF_GetDutyCycle");
        if (!isReady()) {
            return -7;
        }

        String strResult = serial.getLibraryParameter(52);
        if ("".equals(strResult))
            return -1;

        return SledUtil.parseIntOrNegative(strResult);
    }

    /**
     * RFID API : To set dutycycle to the RFID module.
     *
     * @param dutyCycle range = 0 ~ 1000 millisecond
     * @return Error code.
     */
    @Override
    public int RF_SetDutyCycle(int dutyCycle) {
        Logger.log(3, false, TAG, "RF_SetDutyCycle");
        // Argument checks come before readiness in the setters, so an out-of-range value gives -3
        // even when the reader is not ready.
        if (dutyCycle > 1000 || dutyCycle < 0) {
            Logger.log(0, true, TAG, "Dutycycle range = SDConsts.RFDutyCycle.MIN_DUTY ~ SDConsts.RFDutyCycle.MAX_DUTY millisecond");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }

        if (isCommandBusy()) {
            return -4;
        }

        return serial.setLibraryParameter(52, Integer.toString(dutyCycle));
    }

    /**
     * RFID API : To get access timeout value form the RFID module.
     *
     * @return the access timeout value.
     */
    @Override
    public int RF_GetAccessTimeout() {
        Logger.log(3, false, TAG, "RF_GetAccessTimeout");
        if (!isReady()) {
            return -7;
        }

        String strResult = serial.getLibraryParameter(51);
        if ("".equals(strResult))
            return -1;

        return SledUtil.parseIntOrNegative(strResult);
    }

    /**
     * RFID API : To set access timeout to the RFID module.
     *
     * @param accessTimeout range = 100 ~ 10000 millisecond
     * @return Error code.
     */
    @Override
    public int RF_SetAccessTimeout(int accessTimeout) {
        Logger.log(3, false, TAG, "RF_SetAccessTimeout");
        // The timeout must be 100 to 10000 milliseconds.
        if (accessTimeout > 10000 || accessTimeout < 100) {
            Logger.log(0, true, TAG, "RFAccessTimeout range = SDConsts.RFAccessTimeout.MIN_ACCESS_TIMEOUT" +
                    " ~ SDConsts.RFAccessTimeout.MAX_ACCESS_TIMEOUT milliseconds");
            return -3;
        }

        if (isCommandBusy()) {
            return -4;
        }

        return serial.setLibraryParameter(51, Integer.toString(accessTimeout));
    }

    /**
     * RFID API : To get the RFID radio power.
     *
     * @return the radio power.
     */
    @Override
    public int RF_GetRadioPowerState() {
        Logger.log(3, false, TAG, "RF_GetRadioPowerState");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getCommandValue(31);
    }

    /**
     * RFID API : To set the RFID radio power.
     *
     * @param powerState range = 5 ~ 30
     * @return Error code.
     */
    @Override
    public int RF_SetRadioPowerState(int powerState) {
        Logger.log(3, false, TAG, "RF_SetRadioPowerState");
        if (powerState > 30 || powerState < 5) {
            Logger.log(0, true, TAG, "RadioPower range = SDConsts.RFPower.MIN_POWER ~ SDConsts.RFPower.MAX_POWER");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        // The module takes power times 10, so 5 to 30 are sent as "50" to "300".
        return serial.setCommandValues(31, Integer.toString(powerState * 10), null, null, "0");
    }

    /**
     * RFID API : To get Listen Before Talking Threshold(LBTS) in the RFID module.
     *
     * @return Listen Before Talking Threshold.
     */
    @Override
    public int RF_GetLBTSValue() {
        Logger.log(3, false, TAG, "RF_GetLBTSValue");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getModuleParameter(68);
    }

    /**
     * RFID API : To set Listen Before Talking Threshold(LBTS) in the RFID module.
     *
     * @param lbtsValue LBTS value (0, 1 or 3).
     * @return Error code.
     */
    @Override
    public int RF_SetLBTValue(int lbtsValue) {
        Logger.log(3, true, TAG, "RF_SetLBTValue");
        // Only 0, 1 and 3 are accepted; 2 is rejected even though it lies inside the span.
        if (lbtsValue != 0 && lbtsValue != 1 && lbtsValue != 3) {
            Logger.log(0, true, TAG, "LBT value = 0 or 1 or 3 ");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.setModuleParameter(68, Integer.toString(lbtsValue));
    }

    /**
     * RFID API : To get Dynamic RFID Mode in the RFID module.
     *
     * @return Dynamic RFID Mode.
     */
    @Override
    public int RF_GetDYNRFMode() {
        Logger.log(3, false, TAG, "RF_GetDYNRFMode");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getCommandValue(69);
    }

    /**
     * RFID API : To set Dynamic RFID Mode in the RFID module.
     *
     * @param dynRFMode range = 0 ~ 1
     * @return Error code.
     */
    @Override
    public int RF_SetDYNRFMode(int dynRFMode) {
        Logger.log(3, true, TAG, "RF_SetDYNRFMode");
        if (dynRFMode > 1 || dynRFMode < 0) {
            Logger.log(0, true, TAG, "DYN RFmode range = SDConsts.DYNMode.NO_DYNAMIC_MODE ~ SDConsts.DYNMode.INIT_DYNAMIC_MODE");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.setCommandValues(69, Integer.toString(dynRFMode), null, null, "0");
    }

    /**
     * RFID API : To get dynamic start Q in the RFID module.
     *
     * @return dynamic start Q.
     */
    @Override
    public int RF_GetDYNStartQ() {
        Logger.log(3, false, TAG, "RF_GetDYNStartQ");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getCommandValue(70);
    }

    /**
     * RFID API : To set DYNStartQ in the RFID module.
     *
     * @return Error code.
     */
    @Override
    public int RF_SetDYNStartQ(int dynStartQ) {
        Logger.log(3, false, TAG, "RF_SetDYNStartQ");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.setCommandValues(70, Integer.toString(dynStartQ), null, null, "0");
    }

    /**
     * RFID API : To get Dynamic Mode Squence in the RFID module.
     *
     * @return Dynamic Mode Squence.
     */
    @Override
    public int RF_GetDYNModeSquence() {
        Logger.log(3, false, TAG, "RF_GetDYNModeSquence");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getCommandValue(71);
    }

    /**
     * RFID API : To set Dynamic Mode Squence in the RFID module.
     *
     * @return Error code.
     */
    @Override
    public int RF_SetDYNModeSquence(int dynModeSequence) {
        Logger.log(3, false, TAG, "RF_SetDYNModeSquence");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.setCommandValues(71, Integer.toString(dynModeSequence), null, null, "0");
    }

    /**
     * RFID API : To get Dynamic Mode MinMaxMode in the RFID module.
     *
     * @return Dynamic Mode MinMaxMode.
     */
    @Override
    public int RF_GetDYNModeMinMaxMode() {
        Logger.log(3, false, TAG, "RF_GetDYNModeMinMaxMode");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getCommandValue(72);
    }

    /**
     * RFID API : To set DYNModeMinMaxMode  in the RFID module.
     *
     * @return Error code.
     */
    @Override
    public int RF_SetDYNModeMinMaxMode(int minMaxMode) {
        Logger.log(3, false, TAG, "RF_SetDYNModeMinMaxMode");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.setCommandValues(72, Integer.toString(minMaxMode), null, null, "0");
    }

    /**
     * RFID API : To update Dynamic Profile in the RFID module with the given profile.
     *
     * @param profileString
     * @return Error code.
     */
    @Override
    public int RF_UpdateDYNProfile(String profileString) {
        Logger.log(3, false, TAG, "RF_UpdateDYNProfile");
        if (profileString == null) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.updateDynProfile(profileString);
    }

    /**
     * RFID API : To update Dynamic Profile in the RFID module.
     *
     * @return Error code.
     */
    @Override
    public int RF_UpdateDYNProfile() {
        Logger.log(3, false, TAG, "RF_UpdateDYNProfile");

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.updateDefaultDynProfile();
    }

    /**
     * RFID API : To get RFID mode in the RFID module.
     *
     * @return  RFID mode.
     */
    @Override
    public int RF_GetRFMode() {
        Logger.log(3, false, TAG, "RF_GetRFMode");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getModuleParameter(24);
    }

    /**
     * RFID API : To set RFID mode in the RFID module.
     *
     * @param rfMode range = 0 ~ 3
     * @return Error code.
     */
    @Override
    public int RF_SetRFMode(int rfMode) {
        Logger.log(3, false, TAG, "RF_SetRFMode");
        if (rfMode > 3 || rfMode < 0) {
            Logger.log(0, true, TAG, "RFmode range = SDConsts.RFMode.DSB_ASK_1 ~ SDConsts.RFMode.DSB_ASK_2");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        // When the module already has this mode, the write is skipped and 0 is returned.
        if (serial.getModuleParameter(24) == rfMode) {
            return 0;
        } else {
            return serial.setModuleParameter(24, Integer.toString(rfMode));
        }
    }

    /**
     * RFID API : To get the level of singulation control in the RFID module.
     * @return An int value of the Qvalue
     */
    @Override
    public int RF_GetSingulationControl() {
        Logger.log(3, false, TAG, "RF_GetSingulationControl");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getCommandValue(33);
    }

    /**
     * RFID API : To get the min singulation control in the RFID module.
     *
     * @return  min Q.
     */
    @Override
    public int RF_GetMinSingulationControl() {
        Logger.log(3, false, TAG, "RF_GetMinSingulationControl");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getCommandValue(26);
    }

    /**
     * RFID API : To get max singulation control in the RFID module.
     *
     * @return max Q.
     */
    @Override
    public int RF_GetMaxSingulationControl() {
        Logger.log(3, false, TAG, "RF_GetMaxSingulationControl");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getCommandValue(28);
    }

    /**
     * RFID API : To set the level of singulation control to the RFID module.
     *
     * @param singulationSetting valid values from zero (0) to 15.
     * @param minLinkFreq valid values from zero (0) to 15.
     * @param maxLinkFreq valid values from zero (0) to 15. Zero is treated as 15.
     * @return Error code.
     */
    @Override
    public int RF_SetSingulationControl(int singulationSetting, int minLinkFreq, int maxLinkFreq) {
        Logger.log(3, false, TAG, "RF_SetSingulationControl");
        // A max of 0 is replaced by 15 before validation. After that, 0 <= min <= setting <= max
        // <= 15 must hold. (4, 0, 0) becomes (4, 0, 15) and passes; (4, 5, 0) becomes (4, 5, 15)
        // and fails because the setting is below min.
        if (maxLinkFreq == 0) {
            maxLinkFreq = 15;
        }
        if (!(singulationSetting >= minLinkFreq && singulationSetting <= maxLinkFreq
                && singulationSetting >= 0 && singulationSetting <= 15
                && minLinkFreq <= maxLinkFreq && minLinkFreq <= 15 && minLinkFreq >= 0
                && maxLinkFreq <= 15 && maxLinkFreq >= 0)) {
            Logger.log(0, true, TAG, "RFSingulation range = SDConsts.RFSingulation.MIN_SINGULATION ~ SDConsts.RFSingulation.MAX_SINGULATION");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.setCommandValues(33, Integer.toString(singulationSetting), Integer.toString(minLinkFreq),
                Integer.toString(maxLinkFreq), "0");
    }

    /**
     * RFID API : To reset configuration of the RFID module to factory defaults.
     *
     * @return 0 on success, -1 on failure, otherwise error code.
     */
    @Override
    public int RF_ResetConfigToFactoryDefaults() {
        Logger.log(3, false, TAG, "RF_ResetConfigToFactoryDefaults");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.resetToFactoryDefaults() ? 0 : -1;
    }

    /**
     * RFID API : To get region from the RFID module.
     *
     * @return  region value.
     */
    @Override
    public int RF_GetRegion() {
        Logger.log(3, false, TAG, "RF_GetRegion");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getModuleParameter(11);
    }

    /**
     * RFID API : To Set region to the RFID module.
     *
     * @param region range = 0 ~ 37
     * @return Error code.
     */
    @Override
    public int RF_SetRegion(int region) {
        Logger.log(3, false, TAG, "RF_SetRegion");
        if (region > 37 || region < 0) {
            Logger.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.MYANMAR");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        int regionType = serial.getRegionType(region);
        String serialNumber = processSDCommandString((byte) 9);
        // Unlike the other region setters, a null serial number fails here with -1 instead of
        // skipping the compatibility check.
        if (serialNumber == null) return -1;
        if (!checkRegionCompatible(regionType, serialNumber)) return -1;

        // Limit the output power allowed in the selected region
        if (regionType == 7)
            setPowerLimit(26);
        else if (regionType == 0) {
            if (region == 12)
                setPowerLimit(5);
            else if (region == 28)
                setPowerLimit(26);
            else if (region == 33)
                setPowerLimit(20);
            else if (region == 35)
                setPowerLimit(14);
            else if (region == 34)
                setPowerLimit(27);
            else setPowerLimit(30);
        }
        else if (regionType == 1)
        {
            if ((region == 36) || (region == 37))
                setPowerLimit(26);
            else {
                setPowerLimit(30);
            }
        }
        else if (regionType == 3)
            setPowerLimit(24);
        else if (regionType == 6 || regionType == 8)
            setPowerLimit(17);
        else setPowerLimit(30);

        return serial.setModuleParameter(11, Integer.toString(region));
    }

    /**
     * RFID API : To get the regions available for this device.
     *
     * @return available region string.
     */
    @Override
    public String RF_GetAvailableRegionAtThisDevice() {
        Logger.log(3, false, TAG, "RF_GetAvailableRegionAtThisDevice");
        if (!isReady()) {
            // Error codes are returned as decimal strings so the method keeps its String result.
            return Integer.toString(-7);
        }
        if (isCommandBlocked()) {
            return Integer.toString(-4);
        }

        if (isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (!isSDConnected()) {
            return Integer.toString(-5);
        }

        String serialNumber = processSDCommandString((byte) 9);
        if (serialNumber != null) {
            // The tests use contains, so overlapping codes matter. "RFR900C" also matches Chile
            // serials, and the inner test separates Chile from China. Each result has the form
            // "RFRegion:NAME=index;", and anything unmatched, including a null serial, gives
            // "RFRegion:UNKNOWN=-1;".
            if (serialNumber.contains("RFR900J1") || serialNumber.contains("RFR900SJ1"))
                return "RFRegion:JAPAN_1=13;";
            else if (serialNumber.contains("RFR900J2") || serialNumber.contains("RFR900SJ2"))
                return "RFRegion:JAPAN_2=14;";
            else if (serialNumber.contains("RFR900W") || serialNumber.contains("RFR900SW"))
                return "RFRegion:ETSI=1;INDIA=9;IRAN=11;JORDAN=15;PAKISTAN=19;RUSSIA=29;CAMBODIA=36;MYANMAR=37;";
            else if (serialNumber.contains("RFR900C") || serialNumber.contains("RFR900SC")) {
                if (!serialNumber.contains("RFR900CL") && !serialNumber.contains("RFR900SCL"))
                    return "RFRegion:CHINA=7;";
                else
                    return "RFRegion:CHILE=32;";
            }
            else if (serialNumber.contains("RFR900DZ") || serialNumber.contains("RFR900SDZ"))
                return "RFRegion:ALGERIA=30;";
            else if (serialNumber.contains("RFR900MA") || serialNumber.contains("RFR900SMA"))
                return "RFRegion:MOROCCO=17;";
            else if (serialNumber.contains("RFR900EG") || serialNumber.contains("RFR900SEG"))
                return "RFRegion:EGYPT=31;";
            else if (serialNumber.contains("RFR900N") || serialNumber.contains("RFR900SN")) {
                return "RFRegion:KOREA=0;FCC=2;AUSTRALIA=3;BANGLADESH=4;BRAZIL=5;BRUNEI=6;HONGKONG=8;INDONESIA=10;ISRAEL=12;MALAYSIA=16;NEW_ZEALAND=18;PERU=20;PHILIPPINES=21;SINGAPORE=22;SOUTH_AFRICA=23;TAIWAN=24;THAILAND=25;URUGUAY=26;VENEZUELA=27;VIETNAM=28;GUATEMALA = 33;MACAO = 34;NICARAGUA = 35;";
            }
        }
        return "RFRegion:UNKNOWN=-1;";
    }

    /**
     * RFID API : To get the RFID module library version.
     *
     * @return the RFID module library version.
     */
    @Override
    public String RF_GetLibVersion() {
        Logger.log(3, false, TAG, "RF_GetLibVersion");
        if (!isReady()) {
            return Integer.toString(-7);
        }

        return serial.getLibraryParameter(21);
    }

    /**
     * RFID API : Gets the RSSI tracking state, which may be on or off.
     *
     * @return the RSSI tracking state, or -1 on error.
     */
    @Override
    public int RF_GetRssiTrackingState() {
        Logger.log(3, false, TAG, "RF_GetRssiTrackingState");
        if (!isReady()) {
            return -7;
        }

        String strRssiTrackingState = serial.getLibraryParameter(17);
        // A null and an empty reply both mean the state could not be read.
        if (strRssiTrackingState == null || "".equals(strRssiTrackingState)) {
            return -1;
        }

        return SledUtil.parseIntOrNegative(strRssiTrackingState);
    }

    /**
     * RFID API : Sets the RSSI tracking state, which may be on or off.
     *
     * @param rssiTrackingState 0 or 1.
     * @return Error code.
     */
    @Override
    public int RF_SetRssiTrackingState(int rssiTrackingState) {
        Logger.log(3, false, TAG, "RF_SetRssiTrackingState");
        if (rssiTrackingState < 0 || rssiTrackingState > 1) {
            Logger.log(0, true, TAG, "RFRssi range = SDConsts.RFRssi.ON or SDConsts.RFRssi.OFF");
            return -3;
        }

        if (isCommandBusy()) {
            return -4;
        }

        return serial.setLibraryParameter(17, Integer.toString(rssiTrackingState));
    }

    /**
     * RFID API : To get the session.
     *
     * @return session, or -1 on error.
     */
    @Override
    public int RF_GetSession() {
        Logger.log(3, false, TAG, "RF_GetSession");
        if (!isReady()) {
            return -7;
        }

        String strResult = serial.getLibraryParameter(38);
        if ("".equals(strResult))
            return -1;

        return SledUtil.parseIntOrNegative(strResult);
    }

    /**
     * RFID API : To set the session.
     *
     * @param session range = 0 ~ 3
     * @return Error code.
     */
    @Override
    public int RF_SetSession(int session) {
        Logger.log(3, false, TAG, "RF_SetSession");
        if (session > 3 || session < 0) {
            Logger.log(0, true, TAG, "RFSession range = SDConsts.RFSession.SESSION_S0 ~ SDConsts.RFSession.SESSION_S3");
            return -3;
        }

        if (isCommandBusy()) {
            return -4;
        }

        return serial.setLibraryParameter(38, Integer.toString(session));
    }

    /**
     * RFID API : To get toggle target.
     *
     * @return ToggleTarget
     */
    @Override
    public int RF_GetToggle() {
        Logger.log(3, false, TAG, "RF_GetToggle");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getCommandValue(40);
    }

    /**
     * RFID API : To set toggle target.
     *
     * @param toggle 0 or 1
     * @return Error code.
     */
    @Override
    public int RF_SetToggle(int toggle) {
        Logger.log(3, false, TAG, "RF_SetToggle");
        if (toggle > 1 || toggle < 0) {
            Logger.log(0, true, TAG, "RFToggle range = SDConsts.RFToggle.ON or SDConsts.RFToggle.OFF");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.setCommandValues(40, Integer.toString(toggle), null, null, "0");
    }

    /**
     * RFID API : Removes the current selection.
     *
     * @return Error code.
     */
    @Override
    public int RF_RemoveSelection() {
        Logger.log(3, false, TAG, "RF_RemoveSelection");
        if (!isReady()) {
            return -7;
        }

        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.setCommandValues(27, "0", null, "0", "0");
    }

    /**
     * RFID API : Sets the current selection criteria applied for inventory and tag operations.
     *
     * @param selectionCriteria one to eight selection criteria.
     * @return Error code.
     */
    @Override
    public int RF_SetSelection(SelectionCriterias selectionCriteria) {
        Logger.log(3, false, TAG, "RF_SetSelection");
        // One to eight criteria are accepted; null is rejected before any reader check.
        if (selectionCriteria == null || (selectionCriteria.getCriteria().size() < SelectionCriterias.CRITERIA_MIN_COUNT)
                || selectionCriteria.getCriteria().size() > SelectionCriterias.CRITERIA_MAX_COUNT) {
            Logger.log(0, true, TAG, "selectionCriteria is null or selectionCriteria's size < SelectionCriterias.CRITERIA_MIN_COUNT" +
                    " or size > SelectionCriterias.CRITERIA_MAX_COUNT");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.setSelection(37, selectionCriteria);
    }

    /**
     * RFID API : Gets the current selection.
     *
     * @return selectionCriteria of the current selection on success, returns null on failure.
     */
    @Override
    public SelectionCriterias RF_GetSelection() {
        Logger.log(3, false, TAG, "RF_GetSelection");
        if (!isReady()) {
            return null;
        }
        if (isCommandBlocked()) {
            return null;
        }

        if (isCommandBusy()) {
            return null;
        }
        if (!isSDConnected()) {
            return null;
        }

        return serial.getSelection(30);
    }

    /**
     * RFID API : To Reboot the RFID module.
     *
     * @return Error code.
     */
    @Override
    public int RF_ModuleReboot() {
        Logger.log(3, false, TAG, "RF_ModuleReboot");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getCommandValue(36);
    }

    /**
     * RFID API : To get InventorySessionTarget.
     *
     * @return InventorySessionTarget, or -1 on error.
     */
    @Override
    public int RF_GetInventorySessionTarget() {
        Logger.log(3, false, TAG, "RF_GetInventorySessionTarget");
        if (!isReady()) {
            return -7;
        }

        String strResult = serial.getLibraryParameter(25);
        if ("".equals(strResult))
            return -1;

        return SledUtil.parseIntOrNegative(strResult);
    }

    /**
     * RFID API : To get Dwelltime from the RFID module.
     *
     * @return Dwelltime
     */
    @Override
    public int RF_GetDwelltime() {
        Logger.log(3, false, TAG, "RF_GetDwelltime");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.getCommandValue(19);
    }

    /**
     * RFID API : To set Dwelltime at the RFID module.
     *
     * @param dwell range = 50 ~ 400 millisecond
     * @return Error code.
     */
    @Override
    public int RF_SetDwelltime(int dwell) {
        Logger.log(3, false, TAG, "RF_SetDwelltime");
        // The dwell time must be 50 to 400 milliseconds.
        if (dwell > 400 || dwell < 50) {
            Logger.log(0, true, TAG, "RFDwell range = SDConsts.RFDwell.MIN_DWELL ~ SDConsts.RFDwell.MAX_DWELL");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.setCommandValues(19, Integer.toString(dwell), null, null, "0");
    }

    /**
     * RFID API : To get the RFID module version.
     *
     * @return the RFID module version, or "Error".
     */
    @Override
    public String RF_GetRFIDVersion() {
        Logger.log(3, false, TAG, "RF_GetRFIDVersion");
        if (!isReady()) {
            return "Error";
        }
        if (isCommandBlocked()) {
            return "Error";
        }

        if (isCommandBusy()) {
            return "Error";
        }
        if (!isSDConnected()) {
            return "Error";
        }

        // The module version is returned as a decimal string, so negative codes show up as "-4"
        // and the like rather than "Error".
        int version = serial.getCommandValue(22);
        return Integer.toString(version);
    }

    /**
     * RFID API : To get the RFID module product value.
     *
     * @return the RFID module product value, or "Error".
     */
    public String RF_GetModProduct() {
        Logger.log(3, false, TAG, "RF_GetModProduct");
        if (!isReady()) {
            return "Error";
        }
        if (isCommandBlocked()) {
            return "Error";
        }

        if (isCommandBusy()) {
            return "Error";
        }
        if (!isSDConnected()) {
            return "Error";
        }

        return Integer.toString(serial.getModuleParameter(74));
    }
    /**
     * RFID API : To update firmware of the RFID module. The SLED must be charging.
     *
     * @param firmwarePath is a path of valid firmware for the RFID module.
     * @return the result of updating firmware
     */
    @Override
    public int RF_UpdateRFIDFirmware(String firmwarePath) {
        Logger.log(3, false, TAG, "RF_UpdateRFIDFirmware");
        if (firmwarePath == null) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        // Charging is required whatever the battery level. Any charge state other than 1,
        // including an error code, gives -14.
        if (SD_GetChargeState() != 1) {
            return -14;
        }

        return serial.updateRfidFirmware(firmwarePath);
    }

    /**
     * RFID API : To set the inventory session target.
     *
     * @param target range = 0 ~ 1
     * @return Error code.
     */
    @Override
    public int RF_SetInventorySessionTarget(int target) {
        Logger.log(3, false, TAG, "RF_SetInventorySessionTarget");
        if (target > 1 || target < 0) {
            Logger.log(0, true, TAG, "RFInvSessionTarget range = SDConsts.RFInvSessionTarget.TARGET_A ~ SDConsts.RFInvSessionTarget.TARGET_B");
            return -3;
        }

        if (isCommandBusy()) {
            return -4;
        }

        return serial.setLibraryParameter(25, Integer.toString(target));
    }

    /**
     * RFID API : To get the selection flag used by the select command.
     *
     * @return SelectionFlag, or -1 on error.
     */
    @Override
    public int RF_GetSelectionFlag() {
        Logger.log(3, false, TAG, "RF_GetSelectionFlag");
        if (!isReady()) {
            return -7;
        }

        String strResult = serial.getLibraryParameter(39);
        if ("".equals(strResult))
            return -1;

        return SledUtil.parseIntOrNegative(strResult);
    }

    /**
     * RFID API : To set the selection flag used by the select command
     *
     * @param selectionFlag range = 1 ~ 3
     * @return Error code.
     */
    @Override
    public int RF_SetSelectionFlag(int selectionFlag) {
        Logger.log(3, false, TAG, "RF_SetSelectionFlag");
        if (selectionFlag < 1 || selectionFlag > 3) {
            Logger.log(0, true, TAG, "RFSelectionFlag range = SDConsts.RFSelectionFlag.ALL ~ SDConsts.RFSelectionFlag.ASSERTED");
            return -3;
        }

        if (isCommandBusy()) {
            return -4;
        }

        return serial.setLibraryParameter(39, Integer.toString(selectionFlag));
    }

    /**
     * RFID API : Performs the inventory of tags with phase and frequency information.
     *
     * @param bEnable if set to true, the tag callback is also called.
     * @param bSetupSelected if set to true, the current selection is applied before the operation.
     * @param bIncludePhaseInfo passed to the inventory command.
     * @return Error code.
     */
    @Override
    public int RF_PerformInventoryWithPhaseFreq(boolean bEnable, boolean bSetupSelected, boolean bIncludePhaseInfo) {
        Logger.log(3, false, TAG, "RF_PerformInventoryWithPhaseFreq");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        if (!isRFIDMode()) {
            return -6;
        }

        // This is the same command SD_GetBatteryStatus sends. A level of 7 or less, and any
        // negative error code, stops the inventory with -12.
        int battery = processSDCommand((byte) 1);
        if (battery <= 7) return -12;

        // Tag tracking state is created on first use and reset at every inventory start.
        if (inventoryState == null) {
            inventoryState = new InventoryState();
        }
        else {
            inventoryState.reset();
        }

        // All inventory variants set up the selection with 18. A false flag lets the inventory run
        // without the stored selection.
        if (!serial.setupSelection(bSetupSelected, 18)) {
            return -1;
        }

        // The inventory variants share the same checks and differ only in the flags passed to
        // performInventory.
        return serial.performInventory(bEnable, bIncludePhaseInfo, false, false, true, true);
    }

    /**
     * RFID API : Performs the inventory of tags.
     *
     * @param bEnable if set to true, the tag callback is also called.
     * @param bSetupSelected if set to true, the current selection is applied before the operation.
     * @param bIncludeEPCData passed to the inventory command.
     * @return Error code.
     */
    @Override
    public int RF_PerformInventory(boolean bEnable, boolean bSetupSelected, boolean bIncludeEPCData) {
        Logger.log(3, false, TAG, "RF_PerformInventory");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        if (!isRFIDMode()) {
            return -6;
        }

        int battery = processSDCommand((byte) 1);
        if (battery <= 7) return -12;

        if (inventoryState == null) {
            inventoryState = new InventoryState();
        }
        else {
            inventoryState.reset();
        }
        if (!serial.setupSelection(bSetupSelected, 18)) {
            return -1;
        }

        return serial.performInventory(bEnable, bIncludeEPCData, false, false, false, false);
    }

    /**
     * RFID API : Performs the inventory of tags for locating a tag.
     *
     * @param bEnable if set to true, the callback is also called
     * @param bSetupSelected if set to true, the current selection is applied before the operation.
     * @param bIncludeEPCData passed to the inventory command.
     * @return Error code.
     */
    @Override
    public int RF_PerformInventoryWithLocating(boolean bEnable, boolean bSetupSelected, boolean bIncludeEPCData) {
        Logger.log(3, false, TAG, "RF_PerformInventoryWithLocating");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        if (!isRFIDMode()) {
            return -6;
        }

        int battery = processSDCommand((byte) 1);
        if (battery <= 7) return -12;

        if (inventoryState == null) {
            inventoryState = new InventoryState();
        }
        else {
            inventoryState.reset();
        }
        if (!serial.setupSelection(bSetupSelected, 18)) {
            return -1;
        }

        return serial.performInventory(bEnable, bIncludeEPCData, false, true, false, false);
    }

    /**
     * RFID API : To perform inventory of the tag with the given EPC only.
     * The current settings are saved and restored by RF_StopInventory.
     *
     * @param epc is a hex string holding the EPC.
     * @return Error code.
     */
    @Override
    public int RF_PerformInventoryForLocating(String epc) {
        Logger.log(3, false, TAG, "RF_PerformInventoryForLocating");
        // The EPC must be a non-empty string with an even number of characters, at most 64, which
        // is 1 to 32 bytes when read as hex.
        if (epc == null || epc.length() == 0 || epc.length() % 2 != 0 || epc.length() > 64) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }
        if (!isRFIDMode()) {
            return -6;
        }

        int battery = processSDCommand((byte) 1);
        if (battery <= 7) return -12;

        // Settings are saved and switched before the selection is built. If a later step fails,
        // the switched settings stay in place with the backup marked saved, and the next
        // successful RF_StopInventory puts them back.
        int result = configureInventory(true);
        if (result != 0) {
            Logger.log(0, true, TAG, "Error reason 1 = " + result);
            return -1;
        }

        SelectionCriterias selectionCriteria = new SelectionCriterias();
        // The length argument is in bits, four per hex character: a 24-character EPC gives 96.
        result = selectionCriteria.makeCriteria(1, epc, 4, epc.length() * 4, 0);
        if (result != 0) {
            Logger.log(0, true, TAG, "Error reason 2 = " + result);
            return -1;
        }

        // RF_SetSelection repeats the readiness, busy and connection checks and sends the criteria
        // to the module before setupSelection applies it.
        result = RF_SetSelection(selectionCriteria);
        if (result != 0) {
            Logger.log(0, true, TAG, "Error reason 3 = " + result);
            return -1;
        }

        if (!serial.setupSelection(true, 18)) {
            return -1;
        }

        return serial.performInventory(false, true, true, false, false, false);
    }

    /**
     * RFID API : Stops the running operation in the RFID module such as RF_PerformInventory.
     *
     * @return Error code.
     */
    @Override
    public int RF_StopInventory() {
        Logger.log(3, false, TAG, "RF_StopInventory");
        // This returns -1 rather than the -7 the other APIs use when the reader is unusable. It
        // does not check busy or blocked state, because stopping must work while an inventory
        // occupies the command state.
        if (!isAvailable() || !isSerialReady()) {
            return -1;
        }

        int result = serial.stopInventory();
        if (result == 0) {
            // Settings changed by RF_PerformInventoryForLocating are restored only after the
            // module confirmed the stop with 0. The restore's own result is not returned; the
            // caller sees only the stop result.
            if (inventoryState != null && inventoryState.isSaved()) {
                configureInventory(false);
            }
        }
        return result;
    }

    /**
     * RFID API : To write data into a RFID tag block of the specific memory bank.
     *
     * @param membank the tag memory bank.
     * @param offset the start offset.
     * @param data a hexadecimal string of the data to write.
     * @param accessPassword an 8 character hexadecimal access password.
     * @return Error code.
     */
    @Override
    public int RF_BlockWrite(int membank, int offset, String data, String accessPassword) {
        Logger.log(3, false, TAG, "RF_BlockWrite");
        if (checkMemType(membank) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.blockWrite(membank, offset, data, accessPassword);
    }

    /**
     * RFID API : To permalock a range of tag memory blocks.
     *
     * @param accessPassword an 8 character hexadecimal access password.
     * @return Error code.
     */
    @Override
    public int RF_BlockPermalock(int range, int offset, int mask, String accessPassword) {
        Logger.log(3, false, TAG, "RF_BlockPermalock");
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.blockPermalock(3, range, offset, mask, accessPassword);
    }

    /**
     * RFID API : To erase a range of a RFID tag memory bank.
     *
     * @param membank the tag memory bank.
     * @param accessPassword an 8 character hexadecimal access password.
     * @return Error code.
     */
    @Override
    public int RF_BlockErase(int membank, int offset, int range, String accessPassword) {
        Logger.log(3, false, TAG, "RF_BlockErase");
        if (checkMemType(membank) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return serial.blockErase(membank, offset, range, accessPassword);
    }

    /**
     * RFID API : To kill a tag, making it permanently inoperative.
     *
     * @param killPassword an 8 character hexadecimal kill password.
     * @param accessPassword an 8 character hexadecimal access password.
     * @param active if set to true, the current selection is applied before the operation.
     * @return Error code.
     */
    @Override
    public int RF_KILL(String killPassword, String accessPassword, boolean active) {
        Logger.log(3, false, TAG, "RF_KILL");
        if (checkKillPassword(killPassword) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        // Kill uses 10 as its setupSelection number. When active is false, no selection is applied
        // before the kill.
        if (!serial.setupSelection(active, 10)) {
            Logger.log(0, true, TAG, "Please, Set selection");
            return -1;
        }

        return serial.killTag(killPassword, accessPassword);
    }

    /**
     * RFID API : To lock or unlock portions of the RFID tag memory.
     *
     * @param lockMask a 4 character lock bitmask.
     * @param lockAction a 4 character lock action bitmask.
     * @param accessPassword an 8 character hexadecimal access password.
     * @param active if set to true, the current selection is applied before the operation.
     * @return Error code.
     */
    @Override
    public int RF_LOCK(String lockMask, String lockAction, String accessPassword, boolean active) {
        Logger.log(3, false, TAG, "RF_LOCK");
        // Mask and action must each be exactly 4 characters; their content is not examined here.
        if (lockMask == null || lockMask.length() != 4) {
            Logger.log(0, true, TAG, "Mask error. Correct length = SDConsts.LOCK_MASK_LENGTH");
            return -3;
        }
        if (lockAction == null || lockAction.length() != 4) {
            Logger.log(0, true, TAG, "Action error. Correct length = SDConsts.LOCK_ACTION_LENGTH");
            return -3;
        }
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (!serial.setupSelection(active, 12)) {
            return -1;
        }

        return serial.lockTag(lockMask, lockAction, accessPassword);
    }

    /**
     * RFID API : Performs an inventory that also reads the given memory area.
     *
     * @param memoryBank the tag memory bank to read.
     * @param offset the start offset.
     * @param length the length to read.
     * @param accessPassword an 8 character hexadecimal access password.
     * @param bSetupSelected if set to true, the current selection is applied before the operation.
     * @return Error code.
     */
    @Override
    public int RF_PerformInventoryCustom(int memoryBank, int offset, int length, String accessPassword, boolean bSetupSelected) {
        Logger.log(3, false, TAG, "RF_PerformInventoryCustom");
        if (checkMemType(memoryBank) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (!serial.setupSelection(bSetupSelected, 13)) {
            Logger.log(0, true, TAG, "Please, Set selection");
            return -1;
        }

        return serial.performInventoryCustom(memoryBank, offset, length, accessPassword);
    }

    /**
     * RFID API : To read data from a RFID tag at the specific memory bank.
     *
     * @param membank the tag memory bank being read.
     * @param offset the start offset.
     * @param length the length to read.
     * @param accessPassword an 8 character hexadecimal access password.
     * @param bSetupSelected if set to true, the current selection is applied before the operation.
     * @return Error code.
     */
    @Override
    public int RF_READ(int membank, int offset, int length, String accessPassword, boolean bSetupSelected) {
        Logger.log(3, false, TAG, "RF_READ");
        if (checkMemType(membank) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (!serial.setupSelection(bSetupSelected, 13)) {
            return -1;
        }

        return serial.readTag(membank, offset, length, accessPassword);
    }

    /**
     * RFID API : To write data into a RFID tag at the specific memory bank.
     *
     * @param membank the tag memory bank being programmed.
     * @param offset the start offset.
     * @param data a hexadecimal string of the data to write.
     * @param accessPassword an 8 character hexadecimal access password.
     * @param bSetupSelected if set to true, the current selection is applied before the operation.
     * @return Error code.
     */
    @Override
    public int RF_WRITE(int membank, int offset, String data, String accessPassword, boolean bSetupSelected) {
        Logger.log(3, false, TAG, "RF_WRITE");
        if (checkMemType(membank) == -3) {
            return -3;
        }
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        // The number passed to setupSelection is the same one passed to writeTag: 14 here, and 15,
        // 16 and 20 in the access password, kill password and tag ID writers. Keep each pair equal
        // when changing either.
        if (!serial.setupSelection(bSetupSelected, 14)) {
            return -1;
        }

        return serial.writeTag(membank, offset, data, accessPassword, 14);
    }

    /**
     * Requests the LBT and dynamic mode settings from the RFID module.
     *
     * @return false if the reader is not ready, otherwise true.
     */
    public boolean RF_GetSettingWriteInfo() {
        Logger.log(3, true, TAG, "start RF_GetSettingWriteInfo");
        if (!isReady()) {
            return false;
        }
        // Ids 68 to 71 are the ones read by the LBT, DYN mode, DYN start Q and DYN mode sequence
        // getters. loadSetting results are not checked, so true only means the reader was ready.
        serial.loadSetting(68);
        serial.loadSetting(69);
        serial.loadSetting(70);
        serial.loadSetting(71);
        Logger.log(3, true, TAG, "end RF_GetSettingWriteInfo");
        return true;
    }

    /**
     * RFID API : To write the access password of a tag.
     *
     * @param accessPassword an 8 character hexadecimal current access password.
     * @return Error code.
     */
    @Override
    public int RF_WriteAccessPassword(String newPassword, String accessPassword, boolean bSetupSelected) {
        Logger.log(3, false, TAG, "RF_WriteAccessPassword");
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (!serial.setupSelection(bSetupSelected, 15)) {
            return -1;
        }

        // The access password goes to bank 0 at offset 2. The kill password writer uses bank 0 at
        // offset 0. Bank numbers follow checkMemType's 0 to 3 range.
        return serial.writeTag(0, 2, newPassword, accessPassword, 15);
    }

    /**
     * RFID API : To write the kill password of a tag.
     *
     * @param accessPassword an 8 character hexadecimal current access password.
     * @return Error code.
     */
    @Override
    public int RF_WriteKillPassword(String newPassword, String accessPassword, boolean bSetupSelected) {
        Logger.log(3, false, TAG, "RF_WriteKillPassword");
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (!serial.setupSelection(bSetupSelected, 16)) {
            return -1;
        }

        return serial.writeTag(0, 0, newPassword, accessPassword, 16);
    }

    /**
     * RFID API : To write the tag ID into the EPC memory bank.
     *
     * @param accessPassword an 8 character hexadecimal current access password.
     * @return Error code.
     */
    @Override
    public int RF_WriteTagID(int offset, String tagId, String accessPassword, boolean bSetupSelected) {
        Logger.log(3, false, TAG, "RF_WriteTagID");
        if (checkAccessPassword(accessPassword) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (!serial.setupSelection(bSetupSelected, 20)) {
            return -1;
        }

        // The tag ID goes to bank 1 at the caller's offset; the offset is not range-checked here.
        return serial.writeTag(1, offset, tagId, accessPassword, 20);
    }

    /**
     * RF_NXP_DNA_KeyInsertion
     *
     * @param tamType : 1 or 2
     * @param keyData : 32 character key data
     * @return Error code.
     */
    @Override
    public int RF_NXP_DNA_KeyInsertion(int tamType, String keyData) {
        Logger.log(3, false, TAG, "RF_NXP_DNA_KeyInsertion");
        if (check_ND_TamType(tamType) == -3) {
            return -3;
        }

        if (check_ND_KeyData(keyData) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        // The NXP operations always pass false, so the current selection is never applied to them.
        if (!serial.setupSelection(false, 14)) {
            return -1;
        }

        return serial.nxpKeyInsertion(tamType, keyData);
    }

    /**
     * RF_NXP_DNA_KeyVerification
     *
     * @param tamType : 1 or 2
     * @return Error code.
     */
    @Override
    public int RF_NXP_DNA_KeyVerification(int tamType) {
        Logger.log(3, false, TAG, "RF_NXP_DNA_KeyVerification");
        if (check_ND_TamType(tamType) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (!serial.setupSelection(false, 13)) {
            return -1;
        }

        return serial.nxpKeyVerification(tamType);
    }

    /**
     * RF_NXP_DNA_KeyActivation
     *
     * @param tamType : 1 or 2
     * @return Error code.
     */
    @Override
    public int RF_NXP_DNA_KeyActivation(int tamType) {
        Logger.log(3, false, TAG, "RF_NXP_DNA_KeyActivation");
        if (check_ND_TamType(tamType) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (!serial.setupSelection(false, 14)) {
            return -1;
        }

        return serial.nxpKeyActivation(tamType);
    }

    /**
     * RF_NXP_DNA_Authenticate_TAM1
     *
     * @return Error code.
     */
    @Override
    public int RF_NXP_DNA_Authenticate_TAM1() {
        Logger.log(3, false, TAG, "RF_NXP_DNA_Authenticate_TAM1");
        if (!isReady()) {
            return -7;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (!serial.setupSelection(false, 48)) {
            return -1;
        }

        return serial.nxpAuthenticateTam1();
    }

    /**
     * RF_NXP_DNA_Authenticate_TAM2
     *
     * @param ndMemType : 1 ~ 3
     * @param ptrPos : 0 or 1
     * @param ptrLen : 0 or 1
     * @return Error code.
     */
    @Override
    public int RF_NXP_DNA_Authenticate_TAM2(int ndMemType, int ptrPos, int ptrLen) {
        Logger.log(3, false, TAG, "RF_NXP_DNA_Authenticate_TAM2");
        if (check_ND_MemType(ndMemType) == -3) {
            return -3;
        }

        if (check_ND_PtrPos(ptrPos) == -3) {
            return -3;
        }

        if (check_ND_PtrLen(ptrLen) == -3) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (!serial.setupSelection(false, 49)) {
            return -1;
        }

        return serial.nxpAuthenticateTam2(ndMemType, ptrPos, ptrLen);
    }

    /**
     * Pause after a successful BC_ResumeBarcode() before it returns.
     */
    private static final long SB_RBT_DELAY_MS = 500L;

    /**
     * Limits the RFID output power.
     */
    private int setPowerLimit(int power) {
        Logger.log(3, false, TAG, "RF_SetPowerLimitation");
        // The range 0 to 30 uses the same whole units as RF_SetRadioPowerState. The write is
        // scaled by 10, so setPowerLimit(26) sends "260".
        if (power > 30 || power < 0) {
            Logger.log(0, true, TAG, "RFPower range = 0 ~ SDConsts.RFPower.MAX_POWER");
            return -3;
        }

        // These checks repeat what the region setters already did. Each isSDConnected call is
        // another serial exchange, and a failure here only returns a code the callers do not
        // inspect.
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        // Parameter 44 is read and compared with power, and the write is skipped when they are
        // equal. The write itself goes to parameter 43.
        if (serial.getModuleParameter(44) == power) {
            return 0;
        }
        return serial.setModuleParameter(43, Integer.toString(power * 10));
    }

    private int check_ND_TamType(int tamType) {
        Logger.log(3, false, TAG, "check_ND_TamType");
        // Only 1 and 2 pass, matching the TAM1 and TAM2 names in the log text.
        if (tamType > 2 || tamType < 1) {
            Logger.log(0, true, TAG, "RFTamType range = SDConsts.RFTamType.TAM1 ~ SDConsts.RFTamType.TAM2");
            return -3;
        }
        return 0;
    }

    private int check_ND_KeyData(String keyData) {
        Logger.log(3, false, TAG, "check_ND_KeyData");
        int len = keyData.length();

        // Only a 32-character key passes.
        if (len % 8 != 0 || len != 32) {
            return -3;
        }
        else {
            Logger.log(3, true, TAG, "RFkeyData length = " + len);
            return 0;
        }
    }

    private int check_ND_MemType(int memType) {
        Logger.log(3, false, TAG, "check_ND_MemType");
        if (memType > 3 || memType < 1) {
            Logger.log(0, true, TAG, "RFNDMemType range = SDConsts.RFNDMemType.EPC ~ SDConsts.RFMemType.USER");
            return -3;
        }
        return 0;
    }

    private int check_ND_PtrPos(int ptrPos) {
        Logger.log(3, false, TAG, "check_ND_PtrPos");
        if (ptrPos > 1 || ptrPos < 0) {
            Logger.log(0, true, TAG, "RFBlockStartPos range = SDConsts.RFTamBlockPtr.PTR_0WORD ~ SDConsts.RFTamBlockPtr.PTR_4WORD");
            return -3;
        }
        return 0;
    }

    private int check_ND_PtrLen(int ptrLen) {
        Logger.log(3, false, TAG, "check_ND_PtrLen");
        if (ptrLen > 1 || ptrLen < 0) {
            Logger.log(0, true, TAG, "RFNDMemLen range = SDConsts.RFTamBlockLen.BLOCK_4WORD ~ SDConsts.RFTamBlockLen.BLOCK_8WORD");
            return -3;
        }
        return 0;
    }

    /**
     * SD_Wakeup()
     * Wakes up the SLED.
     *
     * @return the wake up result; negative on failure.
     */
    @Override
    public int SD_Wakeup() {
        Logger.log(3, false, TAG, "SD_Wakeup 1");
        if (!isReady()) {
            return -7;
        }

        int result = -1;
        if (serial != null) {
            // Wake up
            result = serial.wakeup();
            if (result >= 0) {
                // The result is reported to the handler with sendServerMessage, whether it is a
                // success (0) or a failure (-1). SD_WakeupFaster differs only in the last
                // argument, 100 instead of 850, and sends nothing on failure.
                serial.sendServerMessage(SerProtocol.MSG_SD, SerProtocol.EV_WAKEUP, 0, null, 850);
            }
            else {
                serial.sendServerMessage(SerProtocol.MSG_SD, SerProtocol.EV_WAKEUP, -1, null, 850);
            }
        }
        return result;
    }

    /**
     * SD_WakeupFaster()
     * Wakes up the SLED with a shorter timeout.
     *
     * @return the wake up result; negative on failure.
     */
    @Override
    public int SD_WakeupFaster() {
        Logger.log(3, false, TAG, "SD_Wakeup 2");
        if (!isReady()) {
            return -7;
        }

        int result = -1;
        if (serial != null) {
            // Wake up
            result = serial.wakeup();
            if (result >= 0) {
                serial.sendServerMessage(SerProtocol.MSG_SD, SerProtocol.EV_WAKEUP, 0, null, 100);
            }
        }
        return result;
    }

    /**
     * SD_Connect()
     * Starts the connection to the SLED.
     *
     * @return Command result code
     */
    @Override
    public int SD_Connect() {
        Logger.log(3, false, TAG, "SD_Connect");
        if (!isReady()) {
            return -7;
        }

        if (isCommandBlocked()) {
            return -4;
        }

        // State 65552 is tested before isCommandBusy because any nonzero command state counts as
        // busy. In the other order, a connect already in progress would be reported as -4 instead
        // of -8.
        if (serial.getCommandState() == 65552) {
            Logger.log(1, true, TAG, "Wait now is connecting... ");
            return -8;
        }

        if (isCommandBusy()) {
            return -4;
        }

        // SD_GetConnectState can also return -7 or -4, not only 0 or 1. Any value other than 0 or
        // 1 ends in -32, so a busy reader reports -32 here rather than -4.
        int connected = SD_GetConnectState();
        if (connected == 1) {
            return -10;
        }
        else if (connected == 0) {
            // Disconnected
            serial.resetConnection();
            // The connection is reset on this side before the connect command is sent to a
            // disconnected SLED.
            return serial.sendSdCommand((byte) 112);
        }
        else{
            return -32;   // connection state error
        }
    }

    /**
     * SD_Disconnect()
     * Starts the disconnection from the SLED.
     *
     * @return Command result code
     */
    @Override
    public int SD_Disconnect() {
        Logger.log(3, false, TAG, "SD_Disconnect");
        if(!isReady()) {
            return -7;
        }

        int status = serial.getCommandState();
        // SD_Disconnect has no isCommandBusy check of its own, so this test and the inventory stop
        // below are the only guards before the connection query.
        if (status == 65568) {
            Logger.log(1, true, TAG, "Wait now is disconnecting... ");
            return -8;
        }

        // A running inventory (command state 2) is stopped first because SD_GetConnectState
        // returns -4 while any command state is nonzero. That -4 would otherwise land in the -32
        // branch below, and the SLED would never be told to disconnect.
        if (status == 2) {
            RF_StopInventory();
        }

        int connected = SD_GetConnectState();
        if (connected == 1) {
            // Connected
            return serial.sendSdCommand((byte) 113);
        }
        else if (connected == 0) {
            // Disconnected
            return -9;
        }
        else {
            return -32;       // connection state error
        }
    }

    /**
     * Opens the device. Deprecated, use #SD_Open
     *
     * @return The result of open device
     */
    @Deprecated()
    public boolean RF_Open() {
        Logger.log(1, true, TAG, "This api is deprecated, use SD_Open");
        return SD_Open();
    }

    /**
     * Opens the device.
     *
     * @return The result of open device
     */
    @Override
    public boolean SD_Open() {
        Logger.log(3, false, TAG, "SD_Open");
        return SD_Open("default");
    }

    /**
     * Opens the device. Deprecated, use #SD_Open
     *
     * @return The result of open device
     */
    @Deprecated()
    public boolean RF_Open(String handleID) {
        Logger.log(1, true, TAG, "This api is deprecated, SD_Open(String clientId)");
        return SD_Open(handleID);
    }

    /**
     * Opens the device with a client id.
     *
     * @return The result of open device
     */
    @Override
    public boolean SD_Open(String handleID) {
        Logger.log(3, false, TAG, "SD_Open with Id");

        // The firmware cache is cleared so the first firmware-date check after opening reads the
        // version again.
        clientHandle = ClientIdUtil.toHandle(handleID);
        firmwareVersion = null;

        // A new SerProtocol is created only when both context and handler are set. SD_Close clears
        // the handler, so after a close this stays skipped, serial stays null and SD_Open returns
        // false until getReader supplies a handler again through reInit.
        if(context != null && handler != null) {
            if (serial == null) {
                serial = new SerProtocol(context, handler);
            }
            else {
                serial.updateContext(context, handler);
            }
        }

        // serial can still be null here when context or handler is missing, and then the open
        // reports false.
        if (serial != null) {
            return serial.open();
        }
        else {
            return false;
        }
    }

    /**
     * Closes the device. Deprecated, use #SD_Close
     *
     * @return The result of close device
     */
    @Deprecated()
    public boolean RF_Close() {
        Logger.log(1, true, TAG, "This api is deprecated, SD_Close");
        return SD_Close();
    }

    /**
     * Closes the device.
     *
     * @return The result of close device
     */
    @Override
    public boolean SD_Close() {
        Logger.log(3, false, TAG, "SD_Close");
        // The firmware cache is cleared before the readiness check, so it is reset even when the
        // close itself is refused.
        firmwareVersion = null;
        if (!isAvailable() || !isSerialReady()) {
            return false;
        }

        // The result of SD_Disconnect is not checked; the port is closed and serial dropped
        // whether or not the SLED acknowledged the disconnect.
        SD_Disconnect();
        serial.close();

        // Release data
        if (handler != null) {
            handler = null;
        }
        if (serial != null) {
            serial = null;
        }
        return true;
    }

    /**
     * To GET version string
     *
     * @return The version string of SLED.
     */
    @Override
    public String SD_GetVersion() {
        Logger.log(3, false, TAG, "SD_GetVersion");
        if (!isReady()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked()) {
            return Integer.toString(-4);
        }

        if (isCommandBusy()) {
            return Integer.toString(-4);
        }
        // Not connected gives "Error", while other failures give "-7" or "-4".
        // checkFirmwareVersion finds all of these too short and does not cache them.
        if (!isSDConnected()) {
            return "Error";
        }

        return processSDCommandString((byte) 0);
    }

    /**
     * To GET BootLoader version string
     *
     * @return The version of BootLoader.
     */
    @Override
    public String SD_GetBootLoaderVersion() {
        Logger.log(3, false, TAG, "SD_GetBootLoaderVersion");
        if (!isReady()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked()) {
            return Integer.toString(-4);
        }

        if (isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (!isSDConnected()) {
            return "Error";
        }

        // The boot loader version needs SLED firmware dated 20160608 or later.
        if (checkFirmwareVersion(20160608)) {
            return processSDCommandString((byte) 24);
        }
        else {
            return "Not Supported API";
        }
    }

    /**
     * To GET battery level.
     *
     * @return The battery level.
     */
    @Override
    public int SD_GetBatteryStatus() {
        Logger.log(3, false, TAG, "SD_GetBatteryStatus");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommand((byte) 1);
    }

    /**
     * To GET the Trigger mode.
     *
     * @return The trigger mode.
     */
    @Override
    public int SD_GetTriggerMode() {
        Logger.log(3, false, TAG, "SD_GetTriggerMode");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommand((byte) 7);
    }

    /**
     * SD API : To set battery notification interval to the SLED.
     *
     * @param intervalSec  range = 1 ~ 10
     * @return Error code.
     */
    @Override
    public int SD_SetBatteryNotiInterval(int intervalSec) {
        Logger.log(3, false, TAG, "SD_SetBatteryNotiInterval");
        // The interval must be 1 to 10 seconds; intToByte packs it into the single value byte.
        if (intervalSec < 1 || intervalSec > 10) {
            Logger.log(0, true, TAG, "SD Battery interval range = 1 ~ 10");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommandWithValue((byte) -106, SledUtil.intToByte(intervalSec));
    }

    /**
     * SD API : To get battery notification interval from the SLED.
     *
     * @return the battery notification interval.
     */
    @Override
    public int SD_GetBatteryNotiInterval()
    {
        Logger.log(3, false, TAG, "SD_GetBatteryNotiInterval");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommand((byte) 27);
    }

    /**
     * SD API : To set the trigger mode
     *
     * @param triggerMode range = 0 (RFID) ~ 1 (BARCODE)
     * @return Error code.
     */
    @Override
    public int SD_SetTriggerMode(int triggerMode) {
        Logger.log(3, false, TAG, "SD_SetTriggerMode");
        if (triggerMode < 0 || triggerMode > 1) {
            Logger.log(0, true, TAG, "SDTriggerMode range = SDConsts.SDTriggerMode.RFID ~ SDConsts.SDTriggerMode.BARCODE");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        // Switching to RFID mode stops the barcode scan before the SLED is told to change mode.
        if (triggerMode == 0) {
            serial.stopBarcode(true);
        }

        return processSDCommandWithValue((byte) -112, SledUtil.intToByte(triggerMode));
    }

    /**
     * SD API : To set buzzer level of the SLED.
     *
     * @param level range = 0 ~ 2.
     * @return Error code.
     */
    @Override
    public int SD_SetBuzzerLevel(int level) {
        Logger.log(3, false, TAG, "SD_SetBuzzerLevel int");
        if (level  > 2 || level < 0) {
            Logger.log(0, true, TAG, "SDBuzzerLevel range = SDConsts.SDBuzzerLevel.LOW ~ SDConsts.SDBuzzerLevel.HIGH");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommandWithValue((byte) -123, SledUtil.intToByte(level));
    }

    /**
     * SD API : To get buzzer level from the SLED.
     *
     * @return the buzzer level.
     */
    @Override
    public int SD_GetBuzzerLevel() {
        Logger.log(3, false, TAG, "SD_GetBuzzerLevel");
        if(!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommand((byte) 17);
    }

    /**
     * SD API : To set automatic sleep timeout parameter of the SLED.
     *
     * @param timeoutType range = 0 ~ 6
     * @return Error code.
     */
    @Override
    public int SD_SetAutoSleepTimeout(int timeoutType) {
        Logger.log(3, false, TAG, "SD_SetAutoSleepTimeout int");
        // Sleep timeout types 0 to 6 are accepted.
        if (timeoutType > 6 || timeoutType < 0) {
            Logger.log(0, true, TAG, "SDSleepTimeout range = SDConsts.SDSleepTimeout.NO_SLEEP ~ SDConsts.SDSleepTimeout.MIN_10");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommandWithValue((byte) -122, SledUtil.intToByte(timeoutType));
    }

    /**
     * SD API : To get the automatic sleep timeout parameter from the SLED.
     *
     * @return the automatic sleep timeout parameter.
     */
    @Override
    public int SD_GetAutoSleepTimeout() {
        Logger.log(3, false, TAG, "SD_GetAutoSleepTimeout");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommand((byte) 18);
    }

    /**
     * SD API : To get the current connection state of the SLED
     *
     * @return the current connection state
     */
    @Override
    public int SD_GetConnectState() {
        Logger.log(3, false, TAG, "SD_GetConnectState");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        // This is the connection query itself, so it does not call isSDConnected and returns the
        // raw reply.
        return processSDCommand((byte) 8);
    }

    /**
     * SD API : To enable or disable the buzzer
     *
     * @param state 0 or 1.
     * @return Error code.
     */
    @Override
    public int SD_SetBuzzerEnable(int state) {
        Logger.log(3, false, TAG, "SD_SetBuzzerEnable");
        if (state > 1 || state < 0) {
            Logger.log(0, true, TAG, "SDBuzzerState range = SDConsts.SDBuzzerState.MUTE or SDConsts.SDBuzzerState.NOISY");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        // The range is checked above, so a plain cast gives the byte 0 or 1.
        return processSDCommandWithValue((byte) -119, (byte) state);
    }

    /**
     * SD API : To get the SD buzzer state from the SLED.
     *
     * @return the SD buzzer state.
     */
    @Override
    public int SD_GetBuzzerState()
    {
        Logger.log(3, false, TAG, "SD_GetBuzzerState");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommand((byte) 19);
    }

    /**
     * SD API : To get the battery charging state of the SLED.
     *
     * @return the battery charging state.
     */
    @Override
    public int SD_GetChargeState()
    {
        Logger.log(3, false, TAG, "SD_GetChargeState");
        if(!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommand((byte) 20);
    }

    /**
     * SD API : To get the Serial number from the SLED.
     *
     * @return the Serial number.
     */
    @Override
    public String SD_GetSerialNumber() {
        Logger.log(3, false, TAG, "SD_GetSerialNumber");
        if (!isReady()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked()) {
            return Integer.toString(-4);
        }

        if (isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (!isSDConnected()) {
            return "Error";
        }

        return processSDCommandString((byte) 9);
    }

    /**
     * SD API : To update firmware of the SLED.
     *
     * @param firmwarePath is a path of valid firmware file for the SLED
     * @return the result of updating firmware
     */
    @Override
    public int SD_UpdateSLEDFirmware(String firmwarePath) {
        Logger.log(3, false, TAG, "SD_UpdateSLEDFirmware");
        if (firmwarePath == null) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        // The update proceeds when the battery is at 30 or above or the charge state is 1. An
        // error code from the battery read is below 30, so charging is then required. Battery 25
        // and not charging gives -14; 25 and charging proceeds; 80 and not charging proceeds.
        if (SD_GetBatteryStatus() < 30 && SD_GetChargeState() != 1) {
            return -14;
        }

        return serial.updateSledFirmware(firmwarePath, false, false);
    }

    /**
     * SD API : To update firmware of the SLED and the RFID module.
     *
     * @param firmwarePath is a path of valid firmware file
     * @return the result of updating firmware
     */
    @Override
    public int SD_UpdateSLEDFirmwareAndDYN(String firmwarePath) {
        Logger.log(3, false, TAG, "SD_UpdateSLEDFirmwareAndDYN");
        if (firmwarePath == null) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (SD_GetBatteryStatus() < 30 && SD_GetChargeState() != 1) {
            return -14;
        }

        return serial.updateSledFirmwareAndDyn(firmwarePath, false, false);
    }

    /**
     * SD API : To update firmware of the SLED after checking the firmware file.
     *
     * @param firmwarePath is a path of valid firmware file for the SLED
     * @return the result of updating firmware
     */
    @Override
    @Deprecated()
    public int SD_SmartUpdateSLEDFirmware(String firmwarePath) {
        Logger.log(3, false, TAG, "SD_SmartUpdateSLEDFirmware");
        if (firmwarePath == null) {
            return -3;
        }

        // The file is checked before the readiness checks, so an unusable file gives -3 even when
        // the reader is closed.
        if (!checkFirmwareFile(firmwarePath)) {
            Logger.log(0, true, TAG, "File is not available");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (SD_GetChargeState() != 1) {
            return -14;
        }

        // Besides charging, this path needs SLED firmware dated 20160523 or later.
        if (checkFirmwareVersion(20160523)) {
            return serial.updateSledFirmware(firmwarePath, true, false);
        }
        else {
            return -36;
        }
    }

    /**
     * SD API : To Enable/Disable the SD mode key.
     *
     * @param keyState range = 0 ~ 1
     * @return Error code.
     */
    @Override
    public int SD_SetModeKeyEnable(int keyState) {
        Logger.log(3, false, TAG, "SD_SetModeKeyEnable");
        if (keyState > 1 || keyState < 0) {
            Logger.log(0, true, TAG, "SDModeKeyState range = SDConsts.SDModeKeyState.DISABLE ~ SDConsts.SDModeKeyState.ENABLE");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommandWithValue((byte) -109, SledUtil.intToByte(keyState));
    }

    /**
     * SD API : To get the SD mode key state from the SLED.
     *
     * @return the state of SD mode key.
     */
    @Override
    public int SD_GetModeKeyEnableState() {
        Logger.log(3, false, TAG, "SD_GetModeKeyEnableState");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommand((byte) 21);
    }

    /**
     * SD API : To Enable/Disable the SD trigger key.
     *
     * @param keyState range = 0 ~ 1
     * @return Error code.
     */
    @Override
    public int SD_SetTriggerKeyEnable(int keyState) {
        Logger.log(3, false, TAG, "SD_SetTriggerKeyEnable");
        if (keyState > 1 || keyState < 0) {
            Logger.log(0, true, TAG, "SDTriggerKeyState range = SDConsts.SDTriggerKeyState.DISABLE ~ SDConsts.SDTriggerKeyState.ENABLE");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommandWithValue((byte) -108, SledUtil.intToByte(keyState));
    }

    /**
     * SD API : To get the SD trigger key state from the SLED.
     *
     * @return the state of SD trigger key.
     */
    @Override
    public int SD_GetTriggerKeyEnableState() {
        Logger.log(3, false, TAG, "SD_GetTriggerKeyEnableState");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        return processSDCommand((byte) 22);
    }

    /**
     * SD API : Setting the Bluetooth device name is not supported.
     *
     * @param name the new bluetooth name.
     * @return always -36.
     */
    @Override
    public int SD_SetBTName(String name) {
        Logger.log(3, false, TAG, "SD_SetBTName");
        return -36;
    }

    /**
     * SD API : Getting the Bluetooth device name is not supported.
     *
     * @return "Not Supported API".
     */
    @Override
    public String SD_GetBTName() {
        Logger.log(3, false, TAG, "SD_GetBTName");
        return "Not Supported API";
    }

    /**
     * SD API : Getting the Bluetooth device version is not supported.
     *
     * @return "Not Supported API".
     */
    @Override
    public String SD_GetBTVersion() {
        Logger.log(3, false, TAG, "SD_GetBTVersion");
        return "Not Supported API";
    }

    /**
     * SD API : To reset all SLED parameters to the factory default settings.
     *
     * @return the result of reset configuration.
     */
    @Override
    public int SD_ResetConfiguration() {
        Logger.log(3, false, TAG, "SD_ResetConfiguration");
        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        // The configuration reset needs SLED firmware dated 20160608 or later.
        if (checkFirmwareVersion(20160608)) {
            return processSDCommand((byte) -96);
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To reset the barcode configuration to the default settings.
     *
     * @return Command result code
     */
    @Override
    public int SB_ResetBarcodeConfiguration() {
        Logger.log(3, false, TAG, "SB_ResetBarcodeConfiguration");

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (checkFirmwareVersion(20161104)) {
            // getBoardType repeats the firmware-date check, and a board type of 0 means this reset
            // is not offered.
            if (getBoardType() == 0) return -36;
            int result = processSDCommand((byte) -77);
            // A reply of 255 is reported as -36, the same code used when the firmware is older
            // than the required date.
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To enable or disable barcode reader sound
     *
     * @param enable whether the engine sound is enabled
     * @return the execute result. 0 : success, otherwise : error.
     */
    @Override
    public int SB_EnableBarcodeSound(boolean enable) {
        Logger.log(3, false, TAG, "SB_EnableBarcodeSound");

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        byte value = (byte) (enable ? 1 : 0);

        if (checkFirmwareVersion(20161104)) {
            int result = processSDCommandWithValue((byte) -76, value);
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To get barcode reader sound enable state
     *
     * @return the sound state, or an error code.
     */
    @Override
    public int SB_GetBarcodeSoundState() {
        Logger.log(3, false, TAG, "SB_GetBarcodeSoundState");

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (checkFirmwareVersion(20161104)) {
            int result = processSDCommand((byte) -75);
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To set barcode reader trigger mode
     *
     * @param mode range = 0 ~ 3
     * @return the execute result. 0 : success, otherwise : error.
     */
    @Override
    public int SB_SetBarcodeTriggerMode(int mode) {
        Logger.log(3, false, TAG, "SB_SetBarcodeTriggerMode");
        if (mode < 0 || mode > 3) {
            Logger.log(0, true, TAG, "SBBarcodeTriggerMode range = SBBarcodeTriggerMode.LEVEL ~ SBBarcodeTriggerMode.AUTOSTAND");
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (checkFirmwareVersion(20161104)) {
            int result = processSDCommandWithValue((byte) -74, (byte) mode);
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To get barcode reader trigger mode
     *
     * @return the trigger mode, or an error code.
     */
    @Override
    public int SB_GetBarcodeTriggerMode() {
        Logger.log(3, false, TAG, "SB_GetBarcodeTriggerMode");

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }

        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (checkFirmwareVersion(20161104)) {
            int result = processSDCommand((byte) -73);
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To enable or disable the barcode scanner
     *
     * @param enable whether the scanner is enabled
     * @return the execute result. 0 : success, otherwise : error.
     */
    @Override
    public int SB_EnableBarcodeScanner(boolean enable) {
        Logger.log(3, false, TAG, "SB_EnableBarcodeScanner " + enable);

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (checkFirmwareVersion(20161104)) {
            // Enable and disable are separate SLED commands rather than one command with a value.
            int result = enable ? processSBCommand((byte) -23) : processSBCommand((byte) -22);
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To enable or disable Aim
     *
     * @param enable whether aiming is enabled
     * @return the execute result. 0 : success, otherwise : error.
     */
    @Override
    public int SB_EnableAim(boolean enable) {
        Logger.log(3, false, TAG, "SB_EnableAim " + enable);

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (checkFirmwareVersion(20161104)) {
            int result = enable ? processSBCommand((byte) -59) : processSBCommand((byte) -60);
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To enable or disable the illumination light
     *
     * @return the execute result. 0 : success, otherwise : error.
     */
    @Override
    public int SB_EnableIllumination(boolean enable) {
        Logger.log(3, false, TAG, "SB_EnableIllumination " + enable);

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (checkFirmwareVersion(20161104)) {
            // This sends the same commands as the variant with data, but with no payload.
            int result = enable ? processSBCommandBytes((byte) -63, null) : processSBCommandBytes((byte) -64, null);
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To enable or disable the illumination light with additional data
     *
     * @param data optional data of up to 251 bytes
     * @return the execute result. 0 : success, otherwise : error.
     */
    @Override
    public int SB_EnableIllumination(boolean enable, byte[] data) {
        Logger.log(3, false, TAG, "SB_EnableIllumination " + enable);
        if (data != null) {
            // Null data is allowed and sent as no data; otherwise at most 251 bytes.
            if (data.length < 0 || data.length> 251) {
                Logger.log(0, true, TAG, "imageData length range = 0 ~ SB_ILLUMINATION_DATA_MAX_SIZE");
                return -3;
            }
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (checkFirmwareVersion(20161104)) {
            int result = enable ? processSBCommandBytes((byte) -63, data) : processSBCommandBytes((byte) -64, data);
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To get the barcode reader firmware revision
     *
     * @return the engine firmware revision, or an error code as a string
     */
    @Override
    public String SB_GetRevision() {
        Logger.log(3, false, TAG, "SB_GetRevision");

        if (!isReady()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked()) {
            return Integer.toString(-4);
        }
        if (isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (!isSDConnected()) {
            return Integer.toString(-5);
        }

        if (checkFirmwareVersion(20161104)) {
            String value = processSBCommandString((byte) -93);
            // A "255" reply becomes "-36"; other error codes stay as numeric strings.
            return Integer.toString(255).equals(value) ? Integer.toString(-36) : value;
        }
        else {
            return Integer.toString(-36);
        }
    }

    /**
     * Deprecated, use SB_StartScan
     */
    @Deprecated()
    public int SD_StartScanSLEDBarcode(boolean onOff)
    {
        Logger.log(1, true, TAG, "This api is deprecated, use SB_StartScan");
        return SB_StartScan(onOff);
    }

    /**
     * SB API : To start or stop reading SLED Barcode Data.
     *
     * @param onOff Indicates whether to set on/off
     * @return 0 on success, otherwise error code.
     */
    @Override
    public int SB_StartScan(boolean onOff) {
        Logger.log(3, false, TAG, "SB_StartScan " + onOff);

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (checkFirmwareVersion(20161104)) {
            // The same mode rule as BC_SetTriggerState, but here the SLED must be connected. A
            // failed mode key read is not 1, so it lets the scan through.
            if ((SD_GetTriggerMode() != 1 && SD_GetModeKeyEnableState() == 1)) {
                return -6;
            }
            int result = onOff ? processSBCommand((byte) -28) : processSBCommand((byte) -27);
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To get barcode parameter values
     *
     * @param parameterID parameter id number
     * @return Command result code
     */
    @Override
    public int SB_GetParamValue(int parameterID) {
        Logger.log(3, false, TAG, "SB_GetParamValue");

        if (!params.isValidParam(parameterID)) {
            Logger.log(0, true, TAG, "Value of SBParam argument is not available");
            return -3;
        }
        byte[] id = params.getParamId(parameterID);
        if(id == null) {
            return -3;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (checkFirmwareVersion(20161104)) {
            int result = processSBCommandBytes((byte) -57, id);
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To set barcode parameter values
     *
     * @param parameterID parameter id number
     * @param parameterValue parameter value (1 byte)
     * @return Command result code
     */
    @Override
    public int SB_SetParamValue(int parameterID, int parameterValue) {
        Logger.log(3, false, TAG, "SB_SetParamValue");

        // The argument checks run before the readiness checks, so a bad id or value gives -3 even
        // when the reader is closed.
        if (!params.isValidParam(parameterID)) {
            Logger.log(0, true, TAG, "Value of SBParam argument is not available");
            return -3;
        }

        if (!params.isValidValue(parameterID, parameterValue)) {
            Logger.log(0, true, TAG, "Value of paramData argument is not available");
            return -3;
        }

        byte[] id = params.getParamId(parameterID);
        if(id == null) {
            return -3;
        }

        // The payload is the id bytes followed by one value byte, and the cast keeps the low 8
        // bits. A two-byte id with value 200 gives three bytes ending in -56.
        int len = id.length + 1;
        byte[] packet = new byte[len];
        System.arraycopy(id, 0, packet, 0, id.length);
        packet[len - 1] = (byte) parameterValue;

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (checkFirmwareVersion(20161104)) {
            int result = processSBCommandBytes((byte) -58, packet);
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To set a barcode preset value such as prefix or postamble
     *
     * @param presetType preset type (0 ~ 3)
     * @param presetValue preset ascii value of up to 15 characters
     * @return Command result code
     */
    @Override
    public int SB_SetBarcodePresetValue(int presetType, String presetValue)
    {
        Logger.log(3, false, TAG, "SB_SetBarcodePresetValue");

        int set_cmd = 0;
        // Each get command is the set command plus one (-72/-71, -70/-69, -68/-67, -66/-65).
        // SB_GetBarcodePresetValue relies on the same pairs, so change both together.
        switch (presetType) {
            case 0 :
                set_cmd = -72;
                break;
            case 1 :
                set_cmd = -70;
                break;
            case 2 :
                set_cmd = -68;
                break;
            case 3 :
                set_cmd = -66;
                break;
            default:
                Logger.log(0, true, TAG, "presetType argument Error : range = SBPresetType.PREFIX ~ SBPresetType.POSTAMBLE");
                return -3;
        }

        int len;
        byte[] data = null;
        // A null or empty value sends the command with null data. Otherwise 1 to 15 characters are
        // sent, one byte each, and each must be 0 to 127.
        if (presetValue != null && presetValue.length() > 0) {
            len = presetValue.length();
            if (len > 15) {
                Logger.log(0, true, TAG, "presetValue length Error : length = 0 ~ SB_PRESET_VALUE_MAX_LENGTH");
                return -3;
            }
            data = new byte[len];
            for (int i = 0; i < presetValue.length(); i++) {
                char ascii = presetValue.charAt(i);
                if (ascii < 0 || ascii > 127) {
                    Logger.log(0, true, TAG, "presetValue ascii value Error : range = 0 ~ 127(dec)");
                    return -3;
                }
                data[i] = (byte) ascii;
            }
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        if (!isSDConnected()) {
            return -5;
        }

        if (checkFirmwareVersion(20161104)) {
            int result = processSDCommandWithData((byte) set_cmd, data);
            return result != 255 ? result : -36;
        }
        else {
            return -36;
        }
    }

    /**
     * SB API : To get the configured barcode preset value of the SLED
     *
     * @param presetType preset type (0 ~ 3)
     * @return the configured preset value, or an error code as a string
     */
    @Override
    public String SB_GetBarcodePresetValue(int presetType) {
        Logger.log(3, false, TAG, "SB_GetBarcodePresetValue");

        int get_cmd = 0;
        switch (presetType) {
            case 0 :
                get_cmd = -71;
                break;
            case 1 :
                get_cmd = -69;
                break;
            case 2 :
                get_cmd = -67;
                break;
            case 3 :
                get_cmd = -65;
                break;
            default:
                Logger.log(0, true, TAG, "presetType argument Error : range = SBPresetType.PREFIX ~ SBPresetType.POSTAMBLE");
                return Integer.toString(-3);
        }

        if (!isReady()) {
            return Integer.toString(-7);
        }
        if (isCommandBlocked()) {
            return Integer.toString(-4);
        }
        if (isCommandBusy()) {
            return Integer.toString(-4);
        }
        if (!isSDConnected()) {
            return Integer.toString(-5);
        }

        if (checkFirmwareVersion(20161104)) {
            // The string helper maps "-1" to "Error" and "-32" to "Timeout error", and "255" is
            // mapped to "-36" just below.
            String value = processSDCommandString((byte) get_cmd);
            return Integer.toString(255).equals(value) ? Integer.toString(-36) : value;
        }
        else {
            return Integer.toString(-36);
        }
    }

    /**
     * BC API : To start and stop decoding a scan
     *
     * @param onOff 'true' to start scan and 'false' to stop scan
     * @return operation result, 0 : success, otherwise : error.
     */
    @Override
    public int BC_SetTriggerState(boolean onOff) {
        Logger.log(3, false, TAG, "BC_SetTriggerState");

        // The terminal battery check runs before isReady. At 4 or less, the scan is paused (where
        // there is a serial) and -12 returned whatever the reader state.
        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            return -12;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }
        // The trigger mode and mode key checks apply only while the SLED is connected; without a
        // SLED, starting or stopping the scan still goes ahead.
        if (isSDConnected()) {
            // The scan is refused with -6 when the SLED is not in barcode trigger mode (1) while
            // its mode key is enabled (1).
            if ((SD_GetTriggerMode() != 1 && SD_GetModeKeyEnableState() == 1)) {
                return -6;
            }
        }

        if (onOff) {
            return serial.startBarcode() ? 0 : -35;
        }
        else {
            return serial.stopBarcode(false) ? 0 : -35;
        }
    }

    /**
     * BC API : To pause barcode scan
     *
     * @return operation result, 0 : success, otherwise : error.
     */
    @Override
    public int BC_PauseBarcode() {
        Logger.log(3, false, TAG, "BC_PauseBarcode");

        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            return -12;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }

        return serial.pauseBarcode() ? 0 : -34;
    }

    /**
     * BC API : To resume barcode scan
     *
     * @return operation result, 0 : success, otherwise : error.
     */
    @Override
    public int BC_ResumeBarcode() {
        Logger.log(3, false, TAG, "BC_ResumeBarcode");

        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            return -12;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }

        int result = serial.resumeBarcode(null) ? 0 : -33;
        if (result == 0) {
            // After a successful resume, the caller is held for SB_RBT_DELAY_MS before 0 is
            // returned.
            SledUtil.sleepMillis(SB_RBT_DELAY_MS);
        }
        return result;
    }

    /**
     * BC API : To resume barcode scan
     *
     * @param listener listener receiving the result
     */
    @Override
    public void BC_ResumeBarcode(BCResumeListener listener) {
        Logger.log(3, false, TAG, "BC_ResumeBarcode BCResumeListener");
        int result = 0;

        // A null listener gets no callback; the method just returns.
        if (listener == null) {
            Logger.log(0, true, TAG, "BCResumeListener is null");
            return;
        }

        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            listener.onCompleted(-12);
            return;
        }

        if (!isReady()) {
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
        // On success nothing is reported here; the listener is handed to resumeBarcode. On failure
        // it receives -33 at once.
        result = serial.resumeBarcode(listener) ? 0 : -33;
        if (result != 0) {
            listener.onCompleted(result);
        }
    }

    /**
     * BC API : To get the state of the barcode scanner system
     *
     * @return barcode state READY(0), BUSY(1) or INITIALIZE(2)
     */
    @Override
    public int BC_GetBarcodeState() {
        Logger.log(3, false, TAG, "BC_GetBarcodeState");

        // Low terminal battery reports busy (1), and no serial reports initializing (2). Otherwise
        // the state is ready only while a barcode scanner object exists.
        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            return 1;
        }

        if (serial != null) {
            return (serial.barcodeScanner != null) ? 0 : 1;
        }
        else {
            return 2;
        }
    }

    /**
     * BC API : To set barcode key format.
     *
     * @param keyCode range = 0 ~ 3
     * @return the result of setting barcode key format, 0 on success.
     */
    @Override
    public int BC_SetBarcodeKeyFormat(int keyCode) {
        Logger.log(3, false, TAG, "BC_SetBarcodeKeyFormat");

        if (keyCode > 3 || keyCode < 0) {
            Logger.log(0, true, TAG, "BC_SetBarcodeKeyFormat range = SDConsts.BCKeyFormat.PTT_SCAN ~ SDConsts.BCKeyFormat.SCAN_SCAN");
            return -3;
        }

        int left_scan = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_L");
        int right_scan = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_R");
        int key_format = keyCode;

        Logger.log(0, false, TAG, "BCKeyFormat = " + key_format);

        try {
            KeyMapperManager keymapper = (KeyMapperManager) context.getSystemService("keymapper");
            if (keymapper != null) {
                try {
                    // Format 0 removes both mappings, 1 maps each scan key to the other, 2 maps
                    // only right to left, and 3 maps only left to right. BC_GetBarcodeKeyFormat
                    // decodes the same table.
                    switch (key_format) {
                        case 0:
                            keymapper.removeKeyMapSetting(left_scan);
                            keymapper.removeKeyMapSetting(right_scan);
                            break;
                        case 1:
                            keymapper.setKeyMapping(left_scan, right_scan);
                            keymapper.setKeyMapping(right_scan, left_scan);
                            break;
                        case 2:
                            keymapper.removeKeyMapSetting(left_scan);
                            keymapper.setKeyMapping(right_scan, left_scan);
                            break;
                        case 3:
                            keymapper.setKeyMapping(left_scan, right_scan);
                            keymapper.removeKeyMapSetting(right_scan);
                            break;
                        default:
                            break;
                    }
                }
                catch (NoSuchMethodError e) {
                    Logger.log(0, true, TAG, "not supported API.");
                    return -36;
                }
                catch (NoClassDefFoundError e) {
                    Logger.log(0, true, TAG, "not supported Class.");
                    return -36;
                }
                catch (NullPointerException e) {
                    Logger.log(0, true, TAG, "NullPointerException");
                    return -36;
                }
            }
            else {
                return -36;
            }
        }
        catch (NoClassDefFoundError e) {
            Logger.log(0, true, TAG, "Can't find KeyMapper class");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent();
                intent.setAction("com.bluebird.action.key_custom.switch");
                intent.putExtra("mode", key_format);
                context.sendBroadcast(intent);
                // The broadcast gets no reply; after a 20 ms pause, 0 is returned without
                // confirmation.
                SledUtil.sleepMillis(20L);
            }
            else {
                try {
                    ICustomService customIface = ICustomService.Stub.asInterface(ServiceManager.getService("customservice"));
                    if (customIface != null) {
                        try {
                            customIface.setBBProperty("persist.bluebird.key_custom", Integer.toString(key_format));
                        }
                        catch (RemoteException e1) {
                            return -1;
                        }
                    }
                    else {
                        return -1;
                    }
                }
                catch (Exception e1) {
                    // Exception and NoClassDefFoundError are separate hierarchies, so both catches
                    // are needed to turn a missing service or class into -36.
                    Logger.log(0, true, TAG, "This API is not supported in this device.");
                    return -36;
                }
                catch (NoClassDefFoundError e1) {
                    Logger.log(0, true, TAG, "This API is not supported in this device.");
                    return -36;
                }
            }
        }
        return 0;
    }

    /**
     * BC API : To get barcode key format.
     *
     * @return the barcode key format, or an error code.
     */
    @Override
    public int BC_GetBarcodeKeyFormat() {
        Logger.log(3, false, TAG, "BC_GetBarcodeKeyFormat");

        int left_scan = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_L");
        int right_scan = KeyEvent.keyCodeFromString("KEYCODE_PTT_SCAN_R");
        int key_format;

        try {
            KeyMapperManager keymapper = (KeyMapperManager) context.getSystemService("keymapper");
            if (keymapper != null) {
                try {
                    KeyMapperData left_key = keymapper.getKeyMapping(left_scan);
                    KeyMapperData right_key = keymapper.getKeyMapping(right_scan);

                    // Only these three patterns are told apart: no mapping (0), both keys swapped
                    // (1), and only right to left (2). Every other combination is reported as 3,
                    // including left mapped to some third key.
                    if (left_key == null && right_key == null) {
                        key_format = 0;
                    }
                    else {
                        if (left_key != null && left_key.getTargetKey() == right_scan) {
                            if (right_key != null && right_key.getTargetKey() == left_scan) {
                                key_format = 1;
                            }
                            else if (right_key == null) {
                                key_format = 3;
                            }
                            else {
                                key_format = 3;
                            }
                        }
                        else {
                            if (left_key == null) {
                                if (right_key != null && right_key.getTargetKey() == left_scan) {
                                    key_format = 2;
                                }
                                else {
                                    key_format = 3;
                                }
                            }
                            else {
                                key_format = 3;
                            }
                        }
                    }
                }
                catch (NoSuchMethodError e) {
                    Logger.log(0, true, TAG, "not supported API.");
                    return -36;
                }
                catch (NoClassDefFoundError e) {
                    Logger.log(0, true, TAG, "not supported Class.");
                    return -36;
                }
                catch (NullPointerException e) {
                    Logger.log(0, true, TAG, "NullPointerException");
                    return -36;
                }
            }
            else {
                return -36;
            }
        }
        catch (NoClassDefFoundError e) {
            Logger.log(0, true, TAG, "Can't find KeyMapper class");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Class<?> c = null;
                try {
                    c = Class.forName("android.os.SystemProperties");
                }
                catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                    return -36;
                }

                Method get = null;
                try {
                    get = c.getMethod("get", String.class, String.class);
                }
                catch (NoSuchMethodException e1) {
                    e1.printStackTrace();
                    return -36;
                }

                String defaultValue = "0";	// default value
                String scan_format = null;
                try {
                    // SystemProperties.get is static, so the class object passed as receiver is
                    // ignored. "0" comes back when the property is unset.
                    scan_format = (String) (get.invoke(c, "persist.bluebird.key_custom", defaultValue));
                }
                catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                    return -36;
                }
                catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                    return -36;
                }
                catch (InvocationTargetException e1) {
                    e1.printStackTrace();
                    return -36;
                }

                if (scan_format == null) {
                    return -36;
                }
                key_format = Integer.parseInt(scan_format);
            }
            else {
                try {
                    ICustomService customIface = ICustomService.Stub.asInterface(ServiceManager.getService("customservice"));
                    if (customIface != null) {
                        String scan_format = null;
                        try {
                            scan_format = customIface.getBBProperty("persist.bluebird.key_custom");
                        }
                        catch (RemoteException e1) {
                            // On older versions, a remote failure or an empty property reads as
                            // format 0.
                            return 0;
                        }

                        if (scan_format != null && !scan_format.equals("")) {
                            return Integer.parseInt(scan_format);
                        }
                    }
                    return 0;
                }
                catch (Exception e1) {
                    Logger.log(0, true, TAG, "This API is not supported in this device.");
                    return -36;
                }
                catch (NoClassDefFoundError e1) {
                    Logger.log(0, true, TAG, "This API is not supported in this device.");
                    return -36;
                }
            }
        }
        return key_format;
    }

    /**
     * BC API : To set barcode trigger mode.
     *
     * @param triggerMode range = 0 ~ 3
     * @return the result of setting barcode trigger mode.
     */
    @Override
    public int BC_SetBarcodeTriggerMode(int triggerMode) {
        Logger.log(3, false, TAG, "BC_SetBarcodeTriggerMode");
        if(triggerMode > 3 || triggerMode < 0) {
            Logger.log(0, true, TAG, "BCBarcodeTriggerMode range = SDConsts.BCBarcodeTriggerMode.LEVEL ~ SDConsts.BCBarcodeTriggerMode.AUTOSTAND");
            return -3;
        }

        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            return -12;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }

        // The range check above keeps the index inside triggerModeNames.
        return serial.setBarcodeParameter(503, "value", triggerModeNames[triggerMode]);
    }

    /**
     * BC API : To get barcode trigger mode.
     *
     * @return the barcode trigger mode (LEVEL : 0, PULSE : 1, EDGE : 2, AUTOSTAND : 3), or an error code.
     */
    @Override
    public int BC_GetBarcodeTriggerMode() {
        Logger.log(3, false, TAG, "BC_GetBarcodeTriggerMode");
        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            return -12;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }

        String mode = serial.getBarcodeParameterString(503, "value");

        if (mode == null) {
            return -1;
        }

        for (int i = 0; i < triggerModeNames.length; i++) {
            if (triggerModeNames[i].equals(mode)) {
                return (i);
            }
        }

        // Error codes come back as numeric strings. Only -36 and -35 are passed on; any other
        // unrecognised value becomes -1.
        if ("-36".equals(mode)) {
            return -36;
        }
        else if ("-35".equals(mode)) {
            return -35;
        }
        else {
            return -1;
        }
    }

    /**
     * BC API : To set barcode multi scan.
     *
     * @param scanState 0 or 1
     * @return the result of setting barcode multi scan.
     */
    @Override
    public int BC_SetBarcodeMultiScan(int scanState) {
        Logger.log(3, false, TAG, "BC_SetBarcodeMultiScan");
        if (scanState != 0 && scanState != 1) {
            Logger.log(0, true, TAG, "BCMultiScanState range = SDConsts.BCMultiScanState.DISABLE or SDConsts.BCMultiScanState.ENABLE");
            return -3;
        }

        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            return -12;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }

        return serial.setBarcodeParameter(572, "value", Integer.toString(scanState));
    }

    /**
     * BC API : To get barcode multi scan state.
     *
     * @return the barcode multi scan state, or an error code.
     */
    @Override
    public int BC_GetBarcodeMultiScanState() {
        Logger.log(3, false, TAG, "BC_GetBarcodeMultiScanState");

        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            return -12;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }

        return serial.getBarcodeParameter(572, "value");
    }

    /**
     * BC API : To set barcode multi scan number.
     *
     * @param scanNumber range = 1 ~ 10
     * @return the result of setting barcode multi scan number.
     */
    @Override
    public int BC_SetBarcodeMultiScanNumber(int scanNumber) {
        Logger.log(3, false, TAG, "BC_SetBarcodeMultiScanNumber");
        if (scanNumber > 10 || scanNumber < 1) {
            Logger.log(0, true, TAG, "BCBarcodeMultiNumber range = SDConsts.BCBarcodeMultiNumber.MIN ~ SDConsts.BCBarcodeMultiNumber.MAX");
            return -3;
        }

        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            return -12;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }

        return serial.setBarcodeParameter(573, "value", Integer.toString(scanNumber));
    }

    /**
     * BC API : To get barcode multi scan number.
     *
     * @return the multi scan number, or an error code.
     */
    @Override
    public int BC_GetBarcodeMultiScanNumber() {
        Logger.log(3, false, TAG, "BC_GetBarcodeMultiScanNumber");
        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            return -12;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }

        String number = serial.getBarcodeParameterString(573, "value");

        if (number == null) {
            return -1;
        }

        // Error codes come back as numeric strings and are turned into ints here; any other reply
        // is parsed as the scan count.
        if ("-36".equals(number)) {
            return -36;
        }
        else if ("-35".equals(number)) {
            return -35;
        }

        return Integer.parseInt(number);
    }

    /**
     * BC API : To set barcode multi scan type.
     *
     * @param multiScanType 0 or 1
     * @return the result of setting barcode multi scan type.
     */
    @Override
    public int BC_SetBarcodeMultiScanType(int multiScanType) {
        Logger.log(3, false, TAG, "BC_SetBarcodeMultiScanType");
        if (multiScanType != 0 && multiScanType != 1) {
            Logger.log(0, true, TAG, "BCMultiScanType range = SDConsts.BCMultiScanType.DISABLE or SDConsts.BCMultiScanType.ENABLE");
            return -3;
        }

        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            return -12;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }

        return serial.setBarcodeParameter(574, "value", Integer.toString(multiScanType));
    }

    /**
     * BC API : To get barcode multi scan type.
     *
     * @return the barcode multi scan type, or an error code.
     */
    @Override
    public int BC_GetBarcodeMultiScanType() {
        Logger.log(3, false, TAG, "BC_GetBarcodeMultiScanType");
        if (getBatteryLevel() <= 4) {
            if (serial != null) {
                serial.pauseBarcode();
            }
            return -12;
        }

        if (!isReady()) {
            return -7;
        }
        if (isCommandBlocked()) {
            return -4;
        }
        if (isCommandBusy()) {
            return -4;
        }

        return serial.getBarcodeParameter(574, "value");
    }
}
