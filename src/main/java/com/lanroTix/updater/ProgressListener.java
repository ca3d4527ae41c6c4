/*
 * Receives download byte counts; phase notifications are ignored by default.
 */
package com.lanroTix.updater;

public interface ProgressListener {
    void onProgress(long downloaded, long total);

    default void onPhase(String phase) {}
}
