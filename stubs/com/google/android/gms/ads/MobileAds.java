// Stand-in for the ad service's SDK, which is not rebuilt: it takes the app's calls and shows
// no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
