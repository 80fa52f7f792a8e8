/* Stand-in for the ad SDK's native ad listener; a loaded ad comes as its view. */
package com.heytap.msp.mobad.api.listener;

import android.view.View;

public interface INativeAdListener {
    void onAdSuccess(View adView);

    void onAdFailed(int code, String msg);
}
