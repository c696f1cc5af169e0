/*
 * A single-method callback, so a lambda or a method reference can implement it.
 */
package co.kr.veldazo.sled;

/**
 * Told the result of BC_ResumeBarcode once the terminal scanner has resumed (0) or failed (a
 * negative code).
 */
public interface BCResumeListener {
    void onCompleted(int result);
}
