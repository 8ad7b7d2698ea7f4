package org.onepf.oms.appstore.googleUtils;

import android.app.Activity;
import android.content.Context;

import org.onepf.oms.Appstore;
import org.onepf.oms.AppstoreInAppBillingService;

/**
 * Stand-in for OpenIAB's billing helper. There is no store's billing service here, so billing is
 * not available (the user has not paid and can't), unless a test's own call says otherwise.
 */
public class IabHelper implements AppstoreInAppBillingService {
    private static boolean mBillingAvailableForTest = false;

    private final Context mContext;
    private final Activity mActivity;
    private final String mPublicKey;
    private final Appstore mAppstore;

    public IabHelper(Context context, Activity activity, String publicKey, Appstore appstore) {
        mContext = context;
        mActivity = activity;
        mPublicKey = publicKey;
        mAppstore = appstore;
    }

    /** For tests only: what isBillingAvailable answers from now on. */
    public static void setBillingAvailableForTest(boolean available) {
        mBillingAvailableForTest = available;
    }

    /** Nothing here sells subscriptions, so what the store says of them is not kept. */
    public void setSubscriptionsSupported(boolean supported) {
    }

    @Override
    public boolean isBillingAvailable() {
        return mBillingAvailableForTest;
    }
}
