/*
 * Callback interface for progress, error codes and verification during an update.
 */
package com.obvevio.android.services.progress;

public interface ProgressListener {

    public void onProgress(int state, int pctComplete);
    public void onError(int type, int code);
    public void onVerified();
}
