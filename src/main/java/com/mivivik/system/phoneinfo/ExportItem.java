/*
 * Plain holder pairing an export label with a checked flag; the label is fixed at construction and
 * only the flag can change afterwards.
 */
package com.mivivik.system.phoneinfo;

/**
 * One export choice: its label and whether it is checked.
 */
public class ExportItem {
    private String item;
    private boolean checked;

    public ExportItem(String item, boolean checked) {
        this.item = item;
        this.checked = checked;
    }

    public String getItem() {
        return item;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
