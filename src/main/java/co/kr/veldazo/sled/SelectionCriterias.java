/*
 * Collects tag selection criteria, checking each one as it is added, for SerProtocol.setSelection
 * to send and for getSelection to rebuild from the module's reply.
 */
package co.kr.veldazo.sled;

import java.util.ArrayList;
import java.util.List;

/**
 * The tag selection set with RF_SetSelection: 1 to 8 criteria, each matching a mask against a
 * memory bank of the tag.
 */
public class SelectionCriterias {
    public static final int CRITERIA_MIN_COUNT = 1;
    public static final int CRITERIA_MAX_COUNT = 8;

    /**
     * One criterion: the bits of mask, bitLength of them, compared with the bank's memory from
     * byte offset on (bank 1 holds CRC and PC before the EPC, so 4 is the EPC's first byte).
     * action tells the tag what to do on a match and on a mismatch, 0 to 7.
     */
    public static class Criteria {
        /**
         * The fields are final, so a criterion cannot change after makeCriteria has checked it.
         */
        public final int memBank;
        public final String mask;
        public final int offset;
        public final int bitLength;
        public final int action;

        public Criteria(int memBank, String mask, int offset, int bitLength, int action) {
            this.memBank = memBank;
            this.mask = mask;
            this.offset = offset;
            this.bitLength = bitLength;
            this.action = action;
        }
    }

    /**
     * Keeps the criteria in the order they were added, which is the order setSelection sends them
     * in.
     */
    private final List<Criteria> criteria = new ArrayList<>();

    /**
     * Returns the held list itself, not a copy.
     */
    public List<Criteria> getCriteria() {
        return criteria;
    }

    /**
     * Adds one criterion. Returns 0, -3 for a bank outside 0 to 3, a mask that is not hex of even
     * length, an offset below 0, a bit length outside 1 to 256 or longer than the mask, or an
     * action outside 0 to 7, and -4 when CRITERIA_MAX_COUNT are already held.
     */
    public int makeCriteria(int memBank, String mask, int offset, int bitLength, int action) {
        // A mask of "3000" has four hex characters, so bitLength may be 1 to 16; a bitLength of 17
        // gives -3.
        if (memBank < 0 || memBank > 3 || mask == null || mask.isEmpty() || mask.length() % 2 != 0
                || !mask.matches("[0-9a-fA-F]+") || offset < 0 || bitLength < 1 || bitLength > 256
                || bitLength > mask.length() * 4 || action < 0 || action > 7) {
            return -3;
        }
        // Bad arguments are reported before the count is looked at, so a full set still answers -3
        // to bad input.
        if (criteria.size() >= CRITERIA_MAX_COUNT) {
            return -4;
        }
        criteria.add(new Criteria(memBank, mask, offset, bitLength, action));
        return 0;
    }
}
