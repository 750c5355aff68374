// Stand-in for the ad service, which is left out: it loads no ad and leaves the ad container empty.
package com.mivorio.dev413647.app930293;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }
}
