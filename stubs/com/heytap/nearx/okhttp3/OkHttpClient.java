/*
 * Stand-in for the host's HTTP client: only its Builder's interceptor list, which the initializer
 * edits.
 */
package com.heytap.nearx.okhttp3;

import java.util.ArrayList;
import java.util.List;

public class OkHttpClient {

    public static class Builder {
        private final List<Object> interceptors = new ArrayList<>();

        public List<Object> interceptors() {
            return interceptors;
        }

        public Builder addInterceptor(Object interceptor) {
            interceptors.add(interceptor);
            return this;
        }
    }
}
