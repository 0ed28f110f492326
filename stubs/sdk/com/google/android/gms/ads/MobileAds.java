// Stand-in for the Google Mobile Ads SDK (not served by any registry here): no ad server, every load fails.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * No-op; SDK initializes.
     */
    public static void initialize(Context context) {
    }
}
