/*
 * Callback for progress updates; the value is a percentage.
 */
package app.core;

/**
 * Upload progress in percent.
 */
public interface ProgressCallback {
    void onProgress(int percent);
}
