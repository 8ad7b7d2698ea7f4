package com.lanrevo.huawei.agconnect;

public final class R {
    private R() {
    }
}
