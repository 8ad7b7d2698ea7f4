package org.onepf.oms;

import android.content.Intent;

/**
 * Stand-in for OpenIAB's store interface (billing library, not served by any registry): the
 * members AppGallery implements.
 */
public interface Appstore {
    String getAppstoreName();

    boolean areOutsideLinksAllowed();

    boolean isPackageInstaller(String packageName);

    boolean isBillingAvailable(String packageName);

    AppstoreInAppBillingService getInAppBillingService();

    int getPackageVersion(String packageName);

    Intent getProductPageIntent(String packageName);

    Intent getRateItPageIntent(String packageName);

    Intent getSameDeveloperPageIntent(String packageName);
}
