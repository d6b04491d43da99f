/*
 * Stand-in for Google Play's in-app billing service interface, version 3, which is not served:
 * only the calls that IabHelper makes. Stub.asInterface hands back the service object itself, as
 * for a service in the same process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder service) {
            // A plain cast, unlike the generated AIDL stub, which wraps a binder from another
            // process in a proxy; here such a binder throws ClassCastException.
            return (IInAppBillingService) service;
        }
    }
}
