package com.privotix.unityplugin.cpu;

import java.util.List;

/**
 * One CPU sample in percent: this app, the whole system, and each core.
 */
public class CPURate {
    private final float mApp;
    private final float mSys;
    private final List<Float> mCpus;

    public CPURate(float app, float sys, List<Float> cpus) {
        mApp = app;
        mSys = sys;
        mCpus = cpus;
    }

    public float getApp() {
        return mApp;
    }

    public float getSys() {
        return mSys;
    }

    public List<Float> getCpus() {
        return mCpus;
    }

    @Override
    public String toString() {
        return "app: " + mApp + "%, sys: " + mSys + "%, cpus: " + mCpus;
    }
}
