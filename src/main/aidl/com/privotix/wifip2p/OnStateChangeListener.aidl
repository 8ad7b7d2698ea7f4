package com.privotix.wifip2p;

// What a transfer service tells the game: a P2PTransferStatus value with a message, progress,
// a merged batch being split, and log lines.
interface OnStateChangeListener {
    void onStateChange(int state, String message);
    void onProgress(long transBytes, long totalBytes, double speed);
    void onDivideFileAsync(String fileName, String allFileName, boolean divide);
    void onLogReport(String log);
}
