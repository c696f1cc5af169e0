package co.kr.veldazo.sled;

import android.content.Context;
import android.os.Handler;

/** SKELETON: to be written. */
public class SerProtocol {
    public SerProtocol(Context context, Handler handler) { }

    public boolean open() { return false; }
    public void close() { }
    public boolean isOpen() { return false; }
    public void updateContext(Context context, Handler handler) { }
    public int getCommandState() { return -1; }
    public boolean isBlocked() { return false; }
    public void resetConnection() { }
    public int wakeup() { return -1; }
    public void sendServerMessage(int what, int event, int result, Object obj, long delayMillis) { }
    public int sendSdCommand(byte cmd) { return -1; }
    public String sendSdCommandForString(byte cmd) { return null; }
    public int sendSdCommandWithValue(byte cmd, byte value) { return -1; }
    public int sendSdCommandWithData(byte cmd, byte[] data) { return -1; }
    public int sendSbCommand(byte cmd) { return -1; }
    public String sendSbCommandForString(byte cmd) { return null; }
    public int sendSbCommandWithData(byte cmd, byte[] data) { return -1; }
    public int getCommandValue(int id) { return -1; }
    public int setCommandValues(int id, String value, String value2, String value3, String value4) { return -1; }
    public int getModuleParameter(int id) { return -1; }
    public int setModuleParameter(int id, String value) { return -1; }
    public String getLibraryParameter(int id) { return null; }
    public int setLibraryParameter(int id, String value) { return -1; }
    public void loadSetting(int id) { }
    public boolean resetToFactoryDefaults() { return false; }
    public int updateDynProfile(String profile) { return -1; }
    public int updateDefaultDynProfile() { return -1; }
    public int getRegionIndex(String iso) { return -1; }
    public int getRegionType(int region) { return -1; }
    public int setEnableChannels(int cmd, int region, String[] channels) { return -1; }
    public String[] getEnableChannels() { return null; }
    public String[] getDefaultChannels(int region) { return null; }
    public int setSelection(int cmd, SelectionCriterias criterias) { return -1; }
    public SelectionCriterias getSelection(int cmd) { return null; }
    public boolean setupSelection(boolean selected, int op) { return false; }
    public int performInventory(boolean report, boolean epcData, boolean locateOne, boolean locating, boolean phase, boolean frequency) { return -1; }
    public int stopInventory() { return -1; }
    public int performInventoryCustom(int bank, int offset, int length, String password) { return -1; }
    public int readTag(int bank, int offset, int length, String password) { return -1; }
    public int writeTag(int bank, int offset, String data, String password, int op) { return -1; }
    public int blockWrite(int bank, int offset, String data, String password) { return -1; }
    public int blockErase(int bank, int offset, int range, String password) { return -1; }
    public int blockPermalock(int bank, int p1, int p2, int p3, String password) { return -1; }
    public int killTag(String killPassword, String password) { return -1; }
    public int lockTag(String mask, String action, String password) { return -1; }
    public int nxpKeyInsertion(int tamType, String key) { return -1; }
    public int nxpKeyVerification(int tamType) { return -1; }
    public int nxpKeyActivation(int tamType) { return -1; }
    public int nxpAuthenticateTam1() { return -1; }
    public int nxpAuthenticateTam2(int memType, int ptrPos, int ptrLen) { return -1; }
    public int updateRfidFirmware(String path) { return -1; }
    public int updateSledFirmware(String path, boolean smart, boolean bootloader) { return -1; }
    public int updateSledFirmwareAndDyn(String path, boolean smart, boolean bootloader) { return -1; }

    // --- terminal barcode (BC_*) ---
    /**
     * The handheld's own barcode scanner service (not the SLED's engine), set while it is bound:
     * from open() to close(). BC_GetBarcodeState reads it as ready while it is set.
     */
    terminal.BarcodeScanner barcodeScanner;

    /** Binds the scanner service the context hands out under "barcodescanner"; null when none. */
    void bindBarcodeScanner(Context context) {
        Object service = (context != null) ? context.getSystemService(terminal.BarcodeScanner.SERVICE) : null;
        barcodeScanner = (service instanceof terminal.BarcodeScanner) ? (terminal.BarcodeScanner) service : null;
    }

    public boolean startBarcode() {
        terminal.BarcodeScanner scanner = barcodeScanner;
        return scanner != null && scanner.startScan();
    }

    /** force comes from SD_SetTriggerMode(0); the terminal scanner stops the same way either way. */
    public boolean stopBarcode(boolean force) {
        terminal.BarcodeScanner scanner = barcodeScanner;
        return scanner != null && scanner.stopScan();
    }

    public boolean pauseBarcode() {
        terminal.BarcodeScanner scanner = barcodeScanner;
        return scanner != null && scanner.pause();
    }

    /** A non-null listener is told the scanner's result later, from the scanner's thread. */
    public boolean resumeBarcode(BCResumeListener listener) {
        terminal.BarcodeScanner scanner = barcodeScanner;
        return scanner != null && scanner.resume(listener == null ? null : listener::onCompleted);
    }

    /** 0 on success, -1 when the scanner refuses the value, -35 with no scanner bound. */
    public int setBarcodeParameter(int id, String key, String value) {
        terminal.BarcodeScanner scanner = barcodeScanner;
        return (scanner != null) ? scanner.setParameter(id, key, value) : -35;
    }

    public int getBarcodeParameter(int id, String key) {
        return SledUtil.parseIntOrNegative(getBarcodeParameterString(id, key));
    }

    /** The parameter's text, null when the scanner has none, "-35" with no scanner bound. */
    public String getBarcodeParameterString(int id, String key) {
        terminal.BarcodeScanner scanner = barcodeScanner;
        return (scanner != null) ? scanner.getParameter(id, key) : "-35";
    }
}
