/*
 * Adapts the app store whose package name is ANDROID_INSTALLER to the Appstore interface. Billing
 * availability first confirms that the store package is installed, then asks a single IabHelper,
 * which is created on first use and kept. That helper is built from the constructor's context,
 * activity and public key, with subscriptions enabled. This store offers no product, rating or
 * developer page intents, and no package version.
 */
package org.onepf.oms.appstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.onepf.oms.Appstore;
import org.onepf.oms.AppstoreInAppBillingService;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.util.Logger;
import org.onepf.oms.util.Utils;

public class AppGallery implements Appstore {
    /**
     * The one package name used both for the installer check and for the installed-package lookup.
     */
    public static final String ANDROID_INSTALLER = "com.huawei.appmarket";

    static final String TAG = "AppGallery";
    /**
     * Stays null until getInAppBillingService first runs; the same helper is returned after that.
     */
    private IabHelper mBillingService;

    private Context mContext;
    private Activity mActivity;
    private String publicKey;

    private final boolean isDebugMode;

    public AppGallery(Context context, Activity activity, String publicKey) {
        isDebugMode = false;
        mContext = context;
        mActivity = activity;
        this.publicKey = publicKey;
    }

    @Override
    public String getAppstoreName() {
        return "com.huawei.appgallery";
    }

    @Override
    public boolean areOutsideLinksAllowed() {
        return false;
    }

    @Override
    public boolean isPackageInstaller(String packageName) {
        // Only ANDROID_INSTALLER decides the result; the packageName argument is not used.
        return Utils.isPackageInstaller(mContext, ANDROID_INSTALLER);
    }

    @Override
    public boolean isBillingAvailable(String packageName) {
        if (Logger.isLoggable()) {
            Logger.d(TAG + ", isBillingAvailable, packageName: ", packageName);
        }

        //checking if in app billing is available
        if(Utils.uiThread()) {
            // Calling from the UI thread throws here, before any package lookup or helper
            // creation.
            throw new IllegalStateException("Must no be called from UI thread.");
        }

        // When the store package is missing, this returns false without creating the billing
        // helper.
        if(!packageExists(mContext, ANDROID_INSTALLER)) {
            if (Logger.isLoggable()) {
                Logger.d(TAG + ", isBillingAvailable, com.huawei.appmarket is not available.");
            }
            return false;
        }
        return getInAppBillingService().isBillingAvailable();
    }

    @Override
    public AppstoreInAppBillingService getInAppBillingService() {
        if(mBillingService==null) {
            mBillingService = new IabHelper(mContext, mActivity, publicKey, this);
            mBillingService.setSubscriptionsSupported(true);
        }
        return mBillingService;
    }

    @Override
    public int getPackageVersion(String packageName) {
        return -1;
    }

    @Override
    public Intent getProductPageIntent(String packageName) {
        return null;
    }

    @Override
    public Intent getRateItPageIntent(String packageName) {
        return null;
    }

    @Override
    public Intent getSameDeveloperPageIntent(String packageName) {
        return null;
    }

    private boolean packageExists(Context context, String packName) {
        boolean bExists = true;
        try {
            // Flags of 0 ask only whether the package exists; a missing package shows up as
            // NameNotFoundException, not as a null result.
            context.getPackageManager().getPackageInfo(packName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (Logger.isLoggable()) {
                Logger.d(TAG + ", isBillingAvailable: package was not found: " + packName);
            }
            bExists = false;
        }
        return bExists;
    }
}
