/*
 * Static helpers that convert between ints, hex strings, byte arrays and decimal text, parse
 * numbers with fallbacks, build int passwords from hex text, turn a dBm reading into a 0 to 100
 * percentage, sleep, and map command codes through a fixed table. The class keeps no state beyond
 * its log tag. hexStringToBytes parses each pair of characters through parseIntWithRadix. Both
 * password builders pack their text through packHexChars before joining two packed ints. The parse
 * helpers log a NumberFormatException through Logger and return a fallback value instead of
 * throwing, so callers must check for -1, 0 or their own default.
 */
package co.kr.veldazo.sled;

/**
 * Static conversion, parsing and timing helpers. Every method is static and logs under the tag
 * "SledUtil".
 */
class SledUtil {
    /** TAG for identification of Logger */
    private static final String tag = "SledUtil";

    /**
     * Change an int value in the range 0 ~ 255 to a byte.<br/>
     * if the value is out of range, this method logs it and returns 0.
     * @param _v (int) The value to be changed
     * @return (byte) The converted value or 0
     */
    protected static final byte intToByte(int _v) {
        if( _v < 0 || _v > 0xFF ) {
            Logger.log(0, true, tag, "Out of range error (v range : 0 ~ 255");
            return 0;
        }

        // Values 0 to 15 give a one-digit hex string and take the else branch. Values 16 to 255
        // give two digits, which are recombined as high nibble times 16 plus low nibble: 200
        // ("c8") becomes 12*16+8 = 200 and casts to the byte -56.
        String v_str = Integer.toHexString(_v);
        if( v_str == null || v_str.length() != 1 ) {
            try {
                int n1 = Character.digit(v_str.charAt(0), 16) << 4;
                int n2 = Character.digit(v_str.charAt(1), 16);
                return (byte)(n1+n2);
            } catch(Exception e) {
                return 0;
            }
        }
        else
            return (byte)(Character.digit(v_str.charAt(0), 16));
    }

    /**
     * Parses hex text two characters at a time into bytes, in string order. A null input returns
     * null and an empty string returns an empty array.
     */
    protected static final byte[] hexStringToBytes(String _value) {
        byte[] buff = null;

        try {
            if( _value != null ) {
                int size = _value.length() / 2;

                // An odd length gets a leading zero so every pair is complete: "abc" becomes
                // "0abc" and yields {0x0a, 0xbc}.
                if( _value.length() % 2 > 0 ) { size += 1; _value = "0" + _value; }
                buff = new byte[size];

                for( int iter = 0; iter < size; iter++ ) {
                    int left = iter * 2;
                    int right= left + 2;

                    String tempS = _value.substring(left, right);
                    // A pair that is not valid hex makes parseIntWithRadix log and return -1,
                    // which is stored as the byte 0xFF.
                    buff[iter] = (byte)parseIntWithRadix(tempS, 16);
                }
            }
        } catch(StringIndexOutOfBoundsException e) { }

        return buff;
    }

    /**
     * Change a string to <code>int</code> value.<br/>
     * if failed to change to int, this method will returns -1.
     * @param _v (String) The value to be changed
     * @return int or -1
     */
    protected static final int parseIntOrNegative(String _v) {
        int out = -1;

        // A null input returns -1 without logging.
        if( _v != null ) {
            try {
                out = Integer.parseInt(_v);
            } catch (NumberFormatException e) {
                Logger.log(0, true, tag, e.toString());
            }
        }

        return out;
    }

    /**
     * Change a string to <code>int</code> value with special radix.<br/>
     * if failed to change to int, this method will returns -1.
     * @param _v (String) The value to be changed
     * @param _radix (int) The radix(standard) to change String to int
     * @return int or -1
     */
    protected static final int parseIntWithRadix(String _v, int _radix) {
        int out = -1;

        if( _v != null ) {
            try {
                out = Integer.parseInt(_v, _radix);
            } catch (NumberFormatException e) {
                Logger.log(0, true, tag, e.toString());
            }
        }

        return out;
    }

    /**
     * Change <code>byte</code> value to Decimal String value.<br/>
     *
     * @param _v (byte) The byte value to be converted
     * @return (String) The decimal string
     */
    protected static final String byteToDecimalString(byte _v) {
        StringBuilder sb = new StringBuilder();

        // Masking with 0xFF reads the byte as unsigned 0 to 255, so (byte)0xC8 prints as "200"
        // rather than "-56". Only values below 10 get a leading zero, so 5 gives "05" and 100
        // gives "100".
        int v = _v & 0xFF;

        if( v < 10) sb.append('0');
        sb.append(Integer.toString(v, 10));

        return sb.toString();
    }

    /**
     * Change a byte array to hex String.<br/>
     *
     * @return (String) hex String of byte buffer;
     */
    protected static final String bytesToHexString(byte[] _v) {
        StringBuilder sb = new StringBuilder();
        if( _v != null && _v.length > 0 ) {
            for( int iter = 0; iter < _v.length; iter++ ) {
                // Each byte becomes exactly two lowercase digits, so {0x0A, (byte)0xFF} gives
                // "0aff". A null or empty array gives "".
                if( (_v[iter] & 0xFF) < 16 ) sb.append('0');
                sb.append(Integer.toString(_v[iter] & 0xFF, 16));
            }
        }

        return sb.toString();
    }

    /**
     * Pack hex characters into int values, four characters per int.<br/>
     * @return (int) The index of the int being filled last
     */
    protected static final int packHexChars(int[] hex, char[] chs) {
        // Four characters fill one int, most significant first. The array is ORed into, so it must
        // start zeroed and hold one slot per group of four. The result counts completed groups, so
        // eight characters return 2 and six return 1.
        int locIndex = chs.length;
        int intIndex = 0;
        for( int iter = 0; iter < locIndex; iter++ ) {
            // Digits keep their low nibble. For letters the low nibble plus 9 gives 10 to 15, so
            // 'A' (0x41) and 'a' (0x61) both become 10.
            int ts = chs[iter] & 0x0F;
            if( chs[iter] > 0x39 ) ts = ts + 0x09;
            hex[intIndex] |= ts;

            // Every character except the fourth of a group shifts the int left one nibble to make
            // room for the next, so "1234" fills one int as 0x1234. A shorter final group keeps
            // that trailing shift, so "12" leaves 0x120.
            if( iter%4 == 3 ) intIndex++;
            else
                hex[intIndex] <<= 4;
        }

        return intIndex;
    }

    /**
     * Parses base-10 text. A null input returns the default without logging, and unparsable text
     * logs and returns it, so ("x", 7) gives 7.
     */
    protected static final int parseDecimalOrDefault(String _v, int _def) {
        int out = _def;

        if( _v != null ) {
            try {
                out = Integer.parseInt(_v, 10);
            } catch (NumberFormatException e) {
                Logger.log(0, true, tag, e.toString());
            }
        }

        return out;
    }

    /**
     * Reads the four bytes ending at _offset, with the byte at _offset most significant and the
     * byte three before it least significant: {0x01,0x02,0x03,0x04} at offset 3 gives 0x04030201.
     * The offset must be at least 3, since lower indexes are read. A null array or an offset past
     * the end returns -1.
     */
    protected static int readInt32BigEndian(byte[] _b, int _offset) {
        int out = -1;

        if( _b != null && _b.length > _offset ) {
            try {
                out = ((_b[_offset]&0xFF) << 24)
                        +((_b[_offset-1]&0xFF) << 16)
                        +((_b[_offset-2]&0xFF) << 8)
                        +(_b[_offset-3]&0xFF);
            } catch (NumberFormatException e) {
                Logger.log(0, true, tag, e.toString());
            }
        }

        return out;
    }

    /**
     * Same scheme over two bytes, so {0x34, 0x12} at offset 1 gives 0x1234. The offset must be at
     * least 1. A null array or an offset past the end returns -1.
     */
    protected static int readInt16BigEndian(byte[] _b, int _offset) {
        int out = -1;

        if( _b != null && _b.length > _offset ) {
            try {
                out = ((_b[_offset]&0xFF) << 8)+(_b[_offset-1]&0xFF);
            } catch (NumberFormatException e) {
                Logger.log(0, true, tag, e.toString());
            }
        }

        return out;
    }

    protected static void clearBufferSegment(byte[] _buffer, int _offset) {

    }

    protected static void resetBufferSegment(byte[] _buffer, int _offset) {

    }

    protected static void fillBufferSegment(byte[] _buffer, int _offset) {
    }

    /**
     * Zero or negative does nothing. An interrupt is logged and ends the wait early, and the
     * thread's interrupt status is kept for the caller.
     */
    protected static void sleepMillis(long _t) {
        if( _t > 0 ) {
            try {
                Thread.sleep(_t);
            }
            catch (InterruptedException e) {
                Logger.log(0, true, tag, e.toString());
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Builds an int from up to eight hex characters, and longer text or null returns 0. With eight
     * characters the two packed groups are joined: "12345678" gives hex[0] = 0x1234 and hex[1] =
     * 0x5678, so the result is 0x12345678.
     */
    protected static final int accessPasswordFromString(String _p) {
        int out = 0;

        Logger.log(3, false, tag, "makeAccessPwd");

        if( _p != null ) {
            if( _p.length() > 8 ) return out;

            char[] chs = _p.toCharArray();
            // A fresh array starts at zero, which packHexChars relies on because it ORs nibbles
            // into its slots.
            int[] hex  = new int[10];
            packHexChars(hex, chs);

            if( _p != "0" ) out = (hex[0]<<16)|hex[1];
        }

        return out;
    }

    /**
     * Same packing as accessPasswordFromString; only the log message differs.
     */
    protected static final int killPasswordFromString(String _p) {
        int out = 0;

        Logger.log(3, false, tag, "makeKillPwd");

        if( _p != null ) {
            if( _p.length() > 8 ) return out;

            char[] chs = _p.toCharArray();
            int[] hex  = new int[10];
            packHexChars(hex, chs);

            if( _p != "0" ) out = (hex[0]<<16)|hex[1];
        }

        return out;
    }

    /**
     * Turns a signal level in dBm into a 0 to 100 percentage using two linear pieces and clamping.
     */
    protected static final int signalDbmToPercent(double _dbm) {
        int out = 0;
        double tmp;

        // Above -65 the slope is 1.7 per dBm. So -50 gives 101 + 1.7 * (-15) = 75.5, truncated to
        // 75, and -64 gives 51.7, truncated to 51.
        if( _dbm > -65 ) {
            tmp = (101 + (1.7*(_dbm+35)));
            out = (int)tmp;
        }
        else {
            // From -80 to -65 the slope is 3 per dBm: -65 gives 3 + 3 * 15 = 48 and -80 gives 3.
            // Anything below -80 is 2.
            if( _dbm >= -80 ) {
                tmp = (3+(3*(_dbm+80)));
                out = (int)tmp;
            }
            else out = 2;
        }

        // Results of 97 or more are raised to 100, so -36 (99.3, truncated to 99) and -35 (101)
        // both report 100.
        if( out >= 97 ) out = 100;
        else
            if( out < 0 ) out = 0;

        return out;
    }

    /** Map a command code to its info code; unknown codes give -1. */
    protected static int mapCommandCode(int code) {
        // Several codes can share one result, for example 26, 29 and 40 all give 23, so the table
        // cannot be inverted. Any code without a case keeps -1.
        int infoCode = -1;

        switch (code) {
            case 1: infoCode = 8; break;
            case 2: infoCode = 12; break;
            case 3: infoCode = 10; break;
            case 4: infoCode = 26; break;
            case 5: infoCode = 136; break;
            case 6: infoCode = 11; break;
            case 7: infoCode = 9; break;
            case 8: infoCode = 1; break;
            case 9: infoCode = 2; break;
            case 10: infoCode = 4; break;
            case 11: infoCode = 5; break;
            case 12: infoCode = 13; break;
            case 13: infoCode = 114; break;
            case 14: infoCode = 14; break;
            case 15: infoCode = 137; break;
            case 16: infoCode = 3; break;
            case 17: infoCode = 16; break;
            case 18: infoCode = 123; break;
            case 19: infoCode = 51; break;
            case 20: infoCode = 138; break;
            case 21: infoCode = 25; break;
            case 22: infoCode = 6; break;
            case 23: infoCode = 95; break;
            case 24: infoCode = 12; break;
            case 25: infoCode = 17; break;
            case 26: case 29: case 40: infoCode = 23; break;
            case 27: infoCode = 20; break;
            case 28: case 41: infoCode = 24; break;
            case 30: infoCode = 34; break;
            case 31: infoCode = 35; break;
            case 32: infoCode = 119; break;
            case 33: infoCode = 76; break;
            case 34: infoCode = 31; break;
            case 35: infoCode = 28; break;
            case 36: infoCode = 32; break;
            case 37: infoCode = 21; break;
            case 38: infoCode = 116; break;
            case 39: infoCode = 29; break;
            case 44: infoCode = 113; break;
            case 45: case 46: infoCode = 22; break;
            case 47: infoCode = 149; break;
            case 48: infoCode = 139; break;
            case 49: infoCode = 74; break;
            case 50: infoCode = 101; break;
            case 51: infoCode = 151; break;
            case 52: infoCode = 27; break;
            case 53: infoCode = 104; break;
            case 54: infoCode = 43; break;
            case 55: infoCode = 140; break;
            case 56: infoCode = 141; break;
            case 57: infoCode = 19; break;
            case 72: infoCode = 1; break;
            case 73: infoCode = 2; break;
            case 74: infoCode = 4; break;
            case 75: infoCode = 5; break;
            case 80: infoCode = 3; break;
            case 81: case 89: infoCode = 137; break;
            case 82: infoCode = 5; break;
            case 83: infoCode = 4; break;
            case 84: infoCode = 101; break;
            case 85: infoCode = 74; break;
            case 86: infoCode = 139; break;
            case 87: infoCode = 1; break;
            case 88: infoCode = 2; break;
            case 90: infoCode = 85; break;
            case 97: infoCode = 137; break;
            case 98: infoCode = 5; break;
            case 99: infoCode = 4; break;
            case 100: infoCode = 101; break;
            case 101: infoCode = 74; break;
            case 102: infoCode = 139; break;
            case 103: infoCode = 1; break;
            case 104: infoCode = 2; break;
            case 105: infoCode = 142; break;
            case 113: infoCode = 19; break;
            case 114: infoCode = 30; break;
            case 115: infoCode = 33; break;
            case 136: infoCode = 1; break;
            case 137: infoCode = 2; break;
            case 138: infoCode = 4; break;
            case 139: infoCode = 5; break;
            case 144: infoCode = 104; break;
            case 153: infoCode = 179; break;
            case 154: infoCode = 23; break;
            case 160: infoCode = 115; break;
            case 180: infoCode = 139; break;
            case 183: infoCode = 134; break;
            case 193: infoCode = 182; break;
            case 194: infoCode = 183; break;
            case 224: infoCode = 184; break;
            case 225: infoCode = 185; break;
            default: break;
        }

        return infoCode;
    }
}
