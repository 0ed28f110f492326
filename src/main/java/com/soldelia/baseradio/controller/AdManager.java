/*
 * Lazily created single instance. It reports whether the build is a debug build and builds plain
 * ad requests with the builder's defaults.
 */
package com.soldelia.baseradio.controller;

import com.google.android.gms.ads.AdRequest;
import com.soldelia.radioindia.BuildConfig;

public class AdManager {

    private static AdManager instance;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    // Test ad units only in a debug build
    public boolean isATestDevice() {
        return BuildConfig.DEBUG;
    }

    public AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }
}
