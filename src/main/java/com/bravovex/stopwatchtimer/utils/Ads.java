/*
 * Static helpers for AdMob: a check of the device's API level and a builder for a plain AdRequest.
 * Neither class can be instantiated.
 */
package com.bravovex.stopwatchtimer.utils;

import android.os.Build;

import com.google.android.gms.ads.AdRequest;

/**
 * The ad networks the app shows ads from.
 */
public final class Ads {

    private Ads() {
    }

    public static final class AdMob {

        private AdMob() {
        }

        /**
         * The AdMob SDK needs API level 9 or later.
         */
        public static boolean isSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }

        public static AdRequest newAdRequest() {
            return new AdRequest.Builder().build();
        }
    }
}
