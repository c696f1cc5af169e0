/*
 * Holds the saved RFID settings in plain fields, with no checks and no locking. A caller copies
 * each value in through the setters and marks the state saved, then later reads the values back to
 * restore the module. Both sets of names read and write the same fields.
 */
package co.kr.veldazo.sled;

/**
 * The RFID settings saved before a locating inventory, which RF_StopInventory writes back while
 * the saved flag is set. Reader and BTReader call the same values by different names.
 */
public class InventoryState {
    /**
     * Also read and written as StartQ.
     */
    private int singulation;
    /**
     * Also read and written as MinQ.
     */
    private int minSingulation;
    /**
     * Also read and written as MaxQ.
     */
    private int maxSingulation;
    private int dutyCycle;
    private int dwellTime;
    private int power;
    private int toggle;
    private int selectionFlag;
    /**
     * No value setter changes this flag; only setSaved, setConfigSaved and reset do, so storing
     * values does not by itself mark them saved.
     */
    private boolean saved;

    /** Forgets the saved settings; the values and the flag are cleared together. */
    public void reset() {
        singulation = minSingulation = maxSingulation = 0;
        dutyCycle = dwellTime = power = toggle = selectionFlag = 0;
        saved = false;
    }

    public int getSingulation() { return singulation; }
    public void setSingulation(int value) { singulation = value; }
    public int getMinSingulation() { return minSingulation; }
    public void setMinSingulation(int value) { minSingulation = value; }
    public int getMaxSingulation() { return maxSingulation; }
    public void setMaxSingulation(int value) { maxSingulation = value; }
    public int getDutyCycle() { return dutyCycle; }
    public void setDutyCycle(int value) { dutyCycle = value; }
    public int getDwellTime() { return dwellTime; }
    public void setDwellTime(int value) { dwellTime = value; }
    public int getPower() { return power; }
    public void setPower(int value) { power = value; }
    public int getToggle() { return toggle; }
    public void setToggle(int value) { toggle = value; }
    public int getSelectionFlag() { return selectionFlag; }
    public void setSelectionFlag(int value) { selectionFlag = value; }
    public boolean isSaved() { return saved; }
    public void setSaved(boolean value) { saved = value; }

    // BTReader's names for the same values.
    public int getStartQ() { return singulation; }
    public void setStartQ(int value) { singulation = value; }
    public int getMinQ() { return minSingulation; }
    public void setMinQ(int value) { minSingulation = value; }
    public int getMaxQ() { return maxSingulation; }
    public void setMaxQ(int value) { maxSingulation = value; }
    public boolean isConfigSaved() { return saved; }
    public void setConfigSaved(boolean value) { saved = value; }
}
