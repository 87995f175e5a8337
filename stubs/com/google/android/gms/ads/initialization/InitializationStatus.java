// Stand-in for the ads SDK, which is not served here: there is no ad network, so no ad ever loads.
package com.google.android.gms.ads.initialization;

/**
 * This stub has no getAdapterStatusMap, unlike the SDK.
 */
public interface InitializationStatus {
}
