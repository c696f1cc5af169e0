/*
 * Declares five SLED link calls, each answering with an int code.
 */
package co.kr.veldazo.sled;

/**
 * The SLED link calls of the serial Reader.
 */
public interface ISerialManager {
    int SD_Connect();

    int SD_Disconnect();

    int SD_GetConnectState();

    int SD_Wakeup();

    int SD_WakeupFaster();
}
