/*
 * Stand-in for the host's trace database (a.b, an obfuscated name): one in-memory trace table a
 * product, kept for the life of the process.
 */
package com.heytap.nearx.tap.a;

import app.common.Logger;
import app.trace.TraceDao;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class b {
    private static final Map<String, Traces> tables = new ConcurrentHashMap<>();

    /** The trace table of the product. */
    public static Object a(String productId, Logger logger) {
        return tables.computeIfAbsent(productId, id -> new Traces(logger));
    }

    public static final class Traces implements TraceDao {
        public final List<String> rows = new CopyOnWriteArrayList<>();
        private final Logger logger;

        Traces(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void insert(String url, boolean success, long costMs, long time) {
            rows.add(time + " " + url + " " + (success ? "ok" : "failed") + " " + costMs + "ms");
            logger.d("Trace", url + " success:" + success);
        }
    }
}
