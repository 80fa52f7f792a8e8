/*
 * Stand-in for the host's request handler (q, an obfuscated name): it stamps requests with the
 * app's package and version from the IApkInfo service.
 */
package com.heytap.nearx.tap;

import app.common.iinterface.IApkInfo;
import app.common.iinterface.IRequestHandler;
import com.heytap.nearx.taphttp.core.HeyCenter;

import java.util.HashMap;
import java.util.Map;

public final class q implements IRequestHandler {
    @Override
    public Map<String, String> requestHeaders(String url) {
        Map<String, String> headers = new HashMap<>();
        IApkInfo apkInfo = HeyCenter.getService(IApkInfo.class);
        if (apkInfo != null) {
            headers.put("Package-Name", apkInfo.packageName());
            headers.put("App-Version", apkInfo.versionName());
        }
        return headers;
    }
}
