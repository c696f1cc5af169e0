/*
 * Checks barcode parameter ids and values and encodes ids into the bytes sent to the SLED; every
 * check goes through isValidParam, and the BTReader-named methods only forward.
 */
package co.kr.veldazo.sled;

/**
 * Checks the SLED barcode engine's parameter ids and values, and gives the id bytes sent to the
 * SLED. Ids 0 to 239 go as one byte; ids 256 to 1023 as two, a page byte 0xF0 to 0xF2 followed
 * by the id's low byte. A value is one byte, 0 to 255. Reader and BTReader call the same checks by
 * different names.
 */
public class SBParamStore {
    /**
     * Highest one-byte id; ids 240 to 255 are rejected, as is every id from 1024 upward.
     */
    private static final int SINGLE_BYTE_MAX = 0xEF;
    private static final int PAGED_MIN = 0x100;
    private static final int PAGED_MAX = 0x3FF;

    public boolean isValidParam(int parameterID) {
        return (parameterID >= 0 && parameterID <= SINGLE_BYTE_MAX)
                || (parameterID >= PAGED_MIN && parameterID <= PAGED_MAX);
    }

    public boolean isValidValue(int parameterID, int value) {
        // A value counts only together with a valid id, so id 240 with value 5 gives false.
        return isValidParam(parameterID) && value >= 0 && value <= 0xFF;
    }

    /** The id bytes sent to the SLED, or null for an id that is not valid. */
    public byte[] getParamId(int parameterID) {
        if (!isValidParam(parameterID)) {
            return null;
        }
        if (parameterID <= SINGLE_BYTE_MAX) {
            return new byte[]{(byte) parameterID};
        }
        // The page byte is 0xF0 plus the id's high byte, less 1: 0x105 gives F0 05, 0x2A0 gives F1
        // A0 and 0x3FF gives F2 FF.
        return new byte[]{(byte) (0xF0 + (parameterID >> 8) - 1), (byte) parameterID};
    }

    // BTReader's names for the same checks.
    public boolean isParamAvailable(int parameterID) {
        return isValidParam(parameterID);
    }

    public boolean isValueAvailable(int parameterID, int value) {
        return isValidValue(parameterID, value);
    }

    public byte[] getParamBytes(int parameterID) {
        return getParamId(parameterID);
    }
}
