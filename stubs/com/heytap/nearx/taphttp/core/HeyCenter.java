// Stand-in for the network stack's centre: context, logger, components, services, the DNS lookup chain and header hooks.
package com.heytap.nearx.taphttp.core;

import android.content.Context;
import com.heytap.common.Logger;
import com.heytap.common.bean.DnsRequest;
import com.heytap.common.bean.DnsResponse;
import com.heytap.common.bean.DnsType;
import com.heytap.common.interfaces.LookupInterceptor;
import com.heytap.common.interfaces.RequestHeaderHandler;
import com.heytap.common.interfaces.ResponseHeaderInterceptor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.httpdns.IpInfo;

public class HeyCenter {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "HeyCenter-io");
        t.setDaemon(true);
        return t;
    });
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private final Context context;
    private final Logger logger;
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
    private final List<LookupInterceptor> lookupInterceptors = new CopyOnWriteArrayList<>();
    private final List<RequestHeaderHandler> reqHeaderInterceptors = new CopyOnWriteArrayList<>();
    private final List<ResponseHeaderInterceptor> rspHeaderInterceptors = new CopyOnWriteArrayList<>();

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

    public <T> void regComponent(Class<T> type, T component) {
        components.put(type, component);
    }

    public <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }

    public static <T> void addService(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    public static ExecutorService getIOExcPool() {
        return IO_POOL;
    }

    public void addLookupInterceptors(LookupInterceptor interceptor) {
        lookupInterceptors.add(interceptor);
    }

    public void addRequestHeaderHandle(RequestHeaderHandler handler) {
        reqHeaderInterceptors.add(handler);
    }

    public List<RequestHeaderHandler> getReqHeaderInterceptors() {
        return reqHeaderInterceptors;
    }

    public void addResponseHeaderInterceptors(ResponseHeaderInterceptor interceptor) {
        rspHeaderInterceptors.add(interceptor);
    }

    public List<ResponseHeaderInterceptor> getRspHeaderInterceptors() {
        return rspHeaderInterceptors;
    }

    /** Runs the lookup interceptors in registration order; the system resolver answers last. */
    public DnsResponse lookup(String host, Integer port, String url) {
        DnsRequest request = new DnsRequest(host, port, url);
        return new Chain(0, request).proceed(request);
    }

    private DnsResponse systemLookup(DnsRequest request) {
        List<IpInfo> ips = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(request.getHost())) {
                IpInfo info = new IpInfo();
                info.setHost(request.getHost());
                info.setDnsType(DnsType.TYPE_LOCAL.getValue());
                info.setIp(address.getHostAddress());
                info.setPort(request.getPort() == null ? 0 : request.getPort());
                info.setInetAddress(address);
                info.setInetAddressList(new CopyOnWriteArrayList<>(Collections.singletonList(address)));
                ips.add(info);
            }
        } catch (UnknownHostException e) {
            logger.warn("HeyCenter", "system lookup failed for " + request.getHost(), e);
        }
        return new DnsResponse(DnsType.TYPE_LOCAL, ips, null);
    }

    private final class Chain implements LookupInterceptor.Chain {
        private final int index;
        private final DnsRequest request;

        Chain(int index, DnsRequest request) {
            this.index = index;
            this.request = request;
        }

        @Override
        public DnsRequest request() {
            return request;
        }

        @Override
        public DnsResponse proceed(DnsRequest next) {
            if (index < lookupInterceptors.size()) {
                return lookupInterceptors.get(index).intercept(new Chain(index + 1, next));
            }
            return systemLookup(next);
        }
    }
}
