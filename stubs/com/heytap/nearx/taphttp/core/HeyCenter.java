/*
 * Stand-in for the network host program that loads this stack (HeyCenter). It keeps the components
 * and services that the stack registers, and drives the interceptors it is handed: a lookup runs
 * through the lookup interceptors down to the system resolver, request headers are gathered from
 * the header handles, and a response's headers are handed to the response interceptors.
 */
package com.heytap.nearx.taphttp.core;

import android.content.Context;

import app.common.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HeyCenter {

    /** One link of a lookup: answers the host itself or hands it on with chain.proceed(). */
    public interface LookupInterceptor {
        List<InetAddress> intercept(LookupChain chain) throws UnknownHostException;
    }

    public interface LookupChain {
        String host();

        List<InetAddress> proceed() throws UnknownHostException;

        /** Values that the links of one lookup hand down to the next ones. */
        Map<String, Object> extras();
    }

    /** Adds headers to a request for the url. */
    public interface RequestHeaderHandle {
        Map<String, String> headers(String url);
    }

    /** Sees the headers of a response to the url. */
    public interface ResponseHeaderInterceptor {
        void intercept(String url, Map<String, String> headers);
    }

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private static final ExecutorService ioPool = Executors.newCachedThreadPool();

    private final Context context;
    private final Logger logger;
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
    private final List<LookupInterceptor> lookupInterceptors = new CopyOnWriteArrayList<>();
    private final List<RequestHeaderHandle> requestHeaderHandles = new CopyOnWriteArrayList<>();
    private final List<ResponseHeaderInterceptor> responseInterceptors = new CopyOnWriteArrayList<>();

    public HeyCenter(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    public Context getContext() {
        return context;
    }

    public Logger getLogger() {
        return logger;
    }

    public <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }

    public <T> void regComponent(Class<T> type, T component) {
        components.put(type, component);
    }

    public static <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public static ExecutorService getIOExcPool() {
        return ioPool;
    }

    public void addLookupInterceptors(LookupInterceptor interceptor) {
        lookupInterceptors.add(interceptor);
    }

    public void addRequestHeaderHandle(RequestHeaderHandle handle) {
        requestHeaderHandles.add(handle);
    }

    public void addResponseHeaderInterceptors(ResponseHeaderInterceptor interceptor) {
        responseInterceptors.add(interceptor);
    }

    /** Resolves the host through the lookup interceptors in the order they were added. */
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        return chain(host, 0, new HashMap<>()).proceed();
    }

    private LookupChain chain(String host, int index, Map<String, Object> extras) {
        return new LookupChain() {
            public String host() {
                return host;
            }

            public List<InetAddress> proceed() throws UnknownHostException {
                if (index < lookupInterceptors.size()) {
                    return lookupInterceptors.get(index).intercept(chain(host, index + 1, extras));
                }
                return Arrays.asList(InetAddress.getAllByName(host));
            }

            public Map<String, Object> extras() {
                return extras;
            }
        };
    }

    /** The headers that the handles add to a request for the url. */
    public Map<String, String> requestHeaders(String url) {
        Map<String, String> headers = new HashMap<>();
        for (RequestHeaderHandle handle : requestHeaderHandles) {
            headers.putAll(handle.headers(url));
        }
        return headers;
    }

    /** Hands a response's headers to each response interceptor. */
    public void handleResponse(String url, Map<String, String> headers) {
        for (ResponseHeaderInterceptor interceptor : responseInterceptors) {
            interceptor.intercept(url, headers);
        }
    }
}
