/*
 * Stand-in for the host's network settings that HttpDnsInitializer reads: plain fields that the
 * host sets before it initializes, with the host's defaults.
 */
package com.heytap.nearx.okhttp.extension;

import android.content.Context;

import app.common.LogLevel;
import app.common.Logger;
import app.httpdns.core.DnsDatabase;
import com.heytap.nearx.taphttp.statitics.HttpStatConfig;
import dns.allnet.AllnetDnsConfig;

import java.util.concurrent.ExecutorService;

public class HeyConfig {

    /** Told of a request that failed in a way the host did not expect. */
    public interface UnexpectedCallback {
        void onUnexpected(String url, Throwable error);
    }

    public Context context;
    public LogLevel logLevel = LogLevel.LEVEL_WARNING;
    public Logger.LogHook logHook;
    public String heyTapId;
    public String appId = "";
    public DnsDatabase.EnvType apiEnv = DnsDatabase.EnvType.RELEASE;
    public DnsDatabase.HttpDnsConfig httpDnsConfig = new DnsDatabase.HttpDnsConfig(false, "", false, "", "https", "");
    public AllnetDnsConfig extDnsConf = new AllnetDnsConfig(false, "", "", "", null);
    public HttpStatConfig statConfig = new HttpStatConfig(false, 0);
    public IPv6Config iPv6Config = new IPv6Config(false);
    public AppTraceConfig appTraceConfig = new AppTraceConfig(false);
    public ExecutorService threadPool;
    public String cloudProductId = "";
    public String cloudRegion = "";
    public String channelId = "";
    public String builderNum = "";
    public boolean enableQuic;
    public String defUserAgent;
    public UnexpectedCallback unexpectedCallback;

    @Override
    public String toString() {
        return "HeyConfig(appId=" + appId + ", apiEnv=" + apiEnv + ", cloudProductId=" + cloudProductId
                + ", httpDns=" + httpDnsConfig.isEnabled() + ", allnet=" + extDnsConf.isEnabled()
                + ", quic=" + enableQuic + ")";
    }
}
