/*
 * Maps a caller id string to an int through String.hashCode.
 */
package co.kr.veldazo.sled;

/**
 * Reduces the caller id given to SD_Open or RF_Open to a number. A null id counts as "default".
 */
public class ClientIdUtil {
    public static int toHandle(String id) {
        // null and "default" give the same handle, and two different ids can also share one.
        return (id == null ? "default" : id).hashCode();
    }

    public static int getIdCode(String id) {
        return toHandle(id);
    }
}
