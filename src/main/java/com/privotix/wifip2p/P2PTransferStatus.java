/*
 * Pairs each transfer state with a fixed int, which is passed as the state argument of
 * onStateChange and compared with getValue.
 */
package com.privotix.wifip2p;

/**
 * The states a transfer service reports through OnStateChangeListener.onStateChange.
 */
public enum P2PTransferStatus {
    StartServerSuccess(1),
    StartServerFailed(2),
    StartClientFailed(3),
    TransferSuccess(4),
    TransferError(5),
    DownloadError(6),
    NoSpace(7);

    private final int mValue;

    P2PTransferStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
