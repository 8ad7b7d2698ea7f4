package org.onepf.oms;

/**
 * Stand-in for OpenIAB's in-app billing service interface: only the availability question.
 */
public interface AppstoreInAppBillingService {
    boolean isBillingAvailable();
}
