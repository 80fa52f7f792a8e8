/*
 * Stand-in for the network host's URL service (INetworkService): tells IP literals apart and
 * parses URLs with java.net.URI.
 */
package com.heytap.nearx.tap;

import app.common.iinterface.INetworkService;
import app.httpdns.common.util.IpUtils;

import java.net.URI;

/**
 * Null without scheme or host or on bad syntax; unset port becomes 443 for https, else 80.
 */
public class bo implements INetworkService {

    @Override
    public boolean verifyAsIpAddress(String host) {
        return IpUtils.INSTANCE.isIpAddress(host);
    }

    @Override
    public Url parse(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null) {
                return null;
            }
            int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(scheme) ? 443 : 80;
            return new Url() {
                public String scheme() {
                    return scheme;
                }

                public int port() {
                    return port;
                }
            };
        } catch (Exception e) {
            return null;
        }
    }
}
