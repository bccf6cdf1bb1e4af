package com.galnovel.library;

/**
 * Result callback of the PageWerkzApp server calls. The source tells which request a call
 * belongs to.
 */
public interface CallBackAPI {
    void onStart(String message, CallBackSource source);

    void onSuccess(String result, CallBackSource source);

    void onFailure(String error, CallBackSource source);

    /**
     * ServerResponse passes an empty message; bytesWritten and totalSize are the HTTP client's own
     * progress counts.
     */
    void onProgress(long bytesWritten, long totalSize, String message, CallBackSource source);

    void onScroll(CallBackSource source);

    void onScrollTop(CallBackSource source);

    void onScrollBottom(CallBackSource source);
}
