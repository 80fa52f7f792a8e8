/*
 * Stand-in for the host's trace interceptor (a, an obfuscated name): the one that the initializer
 * keeps on the HTTP client builder, holding the trace store that requests are traced into.
 */
package com.heytap.nearx.okhttp.trace;

import app.common.Logger;
import app.trace.TraceStore;

public final class a {
    final Logger logger;
    final TraceStore traceStore;

    public a(Logger logger, TraceStore traceStore) {
        this.logger = logger;
        this.traceStore = traceStore;
    }
}
