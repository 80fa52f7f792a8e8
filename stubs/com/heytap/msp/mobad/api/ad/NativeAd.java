/* Stand-in for the ad SDK's native template ad: a loaded ad comes as a plain view naming its position id. */
package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.widget.TextView;

import com.heytap.msp.mobad.api.listener.INativeAdListener;

public class NativeAd extends TestModeAd {
    private final Context context;
    private final INativeAdListener listener;

    public NativeAd(Context context, String posId, INativeAdListener listener) {
        super(posId);
        this.context = context;
        this.listener = listener;
    }

    public void loadAd() {
        load();
    }

    @Override
    void onLoaded() {
        TextView view = new TextView(context);
        view.setText("test ad " + posId);
        listener.onAdSuccess(view);
    }

    @Override
    void onFailed(int code, String msg) {
        listener.onAdFailed(code, msg);
    }
}
