package com.privotix.wifip2p;

import com.privotix.wifip2p.OnStateChangeListener;

// The binder of TransferServer and TransferClient.
interface IP2PAidlInterface {
    void registerCallback(OnStateChangeListener listener);
}
