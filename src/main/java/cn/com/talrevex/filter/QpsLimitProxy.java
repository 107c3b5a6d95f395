/*
 * Throttles servlet requests by counting hits per consumer id and per app id plus URI in Guava
 * caches. Their entries expire a fixed number of seconds after creation, so each counter covers
 * one window. Per-app URI rules come from the ZooKeeper children of /QpsLimit: each child is named
 * by an app id and holds a JSON array of rules. They are read at construction and again whenever
 * /QpsLimit's data changes, into a concurrent map that request threads read. doLimit checks the
 * consumer, then the app's own rules, then the rules under app id 0; on the first rejection it
 * writes a busy HTML page and returns true. destroy must be called at shutdown to drop the
 * ZooKeeper subscription and connection.
 */
package cn.com.talrevex.filter;

import com.alibaba.fastjson.JSONArray;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于uri的流量控制
 *
 */
public class QpsLimitProxy {

    private static Logger log = LoggerFactory.getLogger(QpsLimitProxy.class);

    //默认每个用户的QPS限制
    static final int USER_QPS_LIMIT = 15;
    //zk客户端
    private ZkClient zkClient;
    //记录用户的访问QPS
    private LoadingCache<Long, AtomicInteger> consumerId2QpsCache;
    //缓存的保持时长
    private int qpsDataCacheSeconds;
    //存放应用的uri规则 -> qps 限制对应关系
    private ConcurrentMap<Long, ConcurrentMap<String, AppUriQpsLimit>> appId2uri2qpsLimitMap = new ConcurrentHashMap<>();
    //记录应用的访问QPS
    private LoadingCache<String, AtomicInteger> appIdUri2QpsCache;

    /**
     * 获取流量限制工具,缓存一秒
     * @param zkServers zk地址
     */
    public QpsLimitProxy(String zkServers) {
        // A one-second window makes each count directly comparable with a per-second limit.
        this(zkServers, 1);
    }

    /**
     * 获取流量限制工具,自定义缓存时间,时间范围[1,10]
     * @param zkServers zk 地址
     * @param qpsDataCacheSeconds 缓存秒数
     */
    public QpsLimitProxy(String zkServers, int qpsDataCacheSeconds) {
        // The range is checked before any ZooKeeper client is opened, so an invalid window never
        // leaves a connection behind.
        if (qpsDataCacheSeconds < 1 || qpsDataCacheSeconds > 10) {
            throw new IllegalArgumentException("qpsDataCacheSeconds must between 1 and 10");
        }
        this.qpsDataCacheSeconds = qpsDataCacheSeconds;
        zkClient = new ZkClient(zkServers);
        // Rules are loaded once before subscribing, so the map is filled even if no change event
        // ever arrives. The listener then re-reads every child under the path it is given.
        readQpsLimitData("/QpsLimit");
        zkClient.subscribeDataChanges("/QpsLimit", new IZkDataListener() {
            @Override
            public void handleDataChange(String parentPath, Object parentData) throws Exception {
                readQpsLimitData(parentPath);
            }
            @Override
            public void handleDataDeleted(String dataPath) throws Exception { }
        });

        // Counters are changed in place and never put back, so an entry resets only when it
        // expires qpsDataCacheSeconds after it was loaded. This gives fixed windows, not sliding
        // ones.
        consumerId2QpsCache = CacheBuilder.newBuilder()
                .expireAfterWrite(qpsDataCacheSeconds, TimeUnit.SECONDS)
                .concurrencyLevel(4)
                .initialCapacity(10000)
                .maximumSize(1000000)
                .build(new CacheLoader<Long, AtomicInteger>() {
                    @Override
                    public AtomicInteger load(Long key) throws Exception {
                        return new AtomicInteger(0);
                    }
                });
        // The key is appId + "-" + full request URI, for example "42-/api/order/7". Each distinct
        // URI is counted separately, even when several URIs share one rule prefix.
        appIdUri2QpsCache = CacheBuilder.newBuilder()
                .expireAfterWrite(qpsDataCacheSeconds, TimeUnit.SECONDS)
                .concurrencyLevel(4)
                .initialCapacity(10000)
                .maximumSize(1000000)
                .build(new CacheLoader<String, AtomicInteger>() {
                    @Override
                    public AtomicInteger load(String key) throws Exception {
                        return new AtomicInteger(0);
                    }
                });
    }

    /**
     * 从zk中读取应用的QPS设置
     * @param parentPath
     */
    private void readQpsLimitData(String parentPath) {
        // If the root node is missing, the map currently in memory is left unchanged.
        if (zkClient.exists(parentPath)) {
            List<String> list = zkClient.getChildren(parentPath);
            for (String path : list) {
                if (path == null) {
                    continue;
                }
                // With the flag set to true, readData returns null for a child deleted between
                // listing and reading, and that app's rules are then removed.
                String data = zkClient.readData(parentPath+"/"+path, true);
                // Child names must be numeric. A non-numeric name throws NumberFormatException,
                // which stops the rest of this reload.
                Long appId = Long.valueOf(path);
                if (data == null) {
                    appId2uri2qpsLimitMap.remove(appId);
                } else {
                    List<AppUriQpsLimit> limitList = JSONArray.parseArray(data, AppUriQpsLimit.class);
                    if (limitList == null || limitList.isEmpty()) {
                        appId2uri2qpsLimitMap.remove(appId);
                    } else {
                        // A new map is built and then put in whole, so readers never see a partly
                        // filled rule set for an app.
                        ConcurrentMap<String, AppUriQpsLimit> uri2qpsLimitMap = new ConcurrentHashMap<>();
                        Date now = new Date();
                        for (AppUriQpsLimit limit : limitList) {
                            // Rules whose finishTime has already passed are dropped at load. If
                            // two rules share the same URI, the later one in the array wins.
                            if (limit.getFinishTime().after(now)) {
                                uri2qpsLimitMap.put(limit.getLimitUri(), limit);
                            }
                        }
                        appId2uri2qpsLimitMap.put(appId, uri2qpsLimitMap);
                    }
                }
            }
            // Removes apps whose child node is no longer listed. For example, app 42 stays only if
            // the list contains "42".
            appId2uri2qpsLimitMap.keySet().removeIf(appId -> !list.contains(String.valueOf(appId)));
        }
    }

    /**
     * 流量限制过滤器 返回true表示不该访问
     * @param request
     * @param response
     * @param consumerId
     * @param appId
     */
    public boolean doLimit(HttpServletRequest request, HttpServletResponse response, Long consumerId, Long appId) throws IOException, ServletException {
        // A request marked as a performance test skips only the per-consumer limit; the URI limits
        // below still apply.
        if (consumerId != null && !isTestMode(request)) {
            //用户QPS限流
            boolean limited = limitByConsumer(consumerId, response);
            if (limited) {
                return true;
            }
        }
        if (appId != null) {
            String requestUri = request.getRequestURI();
            //指定应用的Uri QPS限流配置
            boolean limited = limitByAppAndUri(appId, requestUri, response);
            if (limited) {
                return true;
            }
            //ALL应用(appId为0)的Uri QPS限流配置
            limited = limitByAppAndUri(0l, requestUri, response);
            if (limited) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否为测试模式
     * @param request
     * @return
     */
    private boolean isTestMode(HttpServletRequest request) {
        boolean isTestMode = false;
        // The request parameter is checked first. Cookies are scanned only if the parameter is
        // absent or not "1" or "true", and any matching cookie sets the flag.
        String testInParameter = request.getParameter("_talrevexPerf");
        if (testInParameter != null && ("1".equals(testInParameter) || "true".equals(testInParameter))) {
            isTestMode = true;
        } else {
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if ("_talrevexPerf".equals(cookie.getName()) && ("1".equals(cookie.getValue()) || "true".equals(cookie.getValue()))) {
                        isTestMode = true;
                    }
                }
            }
        }
        return isTestMode;
    }

    /**
     * 根据应用和Uri进行限流
     * @param appId
     * @param requestUri
     * @param response
     */
    private boolean limitByAppAndUri(Long appId, String requestUri, HttpServletResponse response) throws IOException {
        AppUriQpsLimit qpsLimit = getAppUriQpsLimit(appId, requestUri);
        if (qpsLimit == null) {
            return false;
        }
        Integer qpsLimitInteger = qpsLimit.getQpsLimit();
        // A limit of zero or below blocks the URI outright, without touching the counter.
        if (qpsLimitInteger.intValue() <= 0) {
            //应用被限流
            showBusyPage(response);
            return true;
        }
        try {
            AtomicInteger qpsAtomic = appIdUri2QpsCache.get(appId + "-" + requestUri);
            // getAndIncrement returns the count before this request. With a limit of 10 and a
            // 2-second window, counts 0 to 19 pass and the 21st request is rejected. Rejected
            // requests still raise the counter.
            int qps = qpsAtomic.getAndIncrement();
            if (qps >= qpsLimitInteger * this.qpsDataCacheSeconds) {
                showBusyPage(response);
                log.warn("app:{} qps:{},超出{}", appId, qps, qpsLimitInteger);
                return true;
            }
        } catch (ExecutionException e) {
            // If the loader fails, the error is logged and the request is allowed through.
            log.error("", e);
        }
        return false;
    }

    /**
     * 从QpsLimit中获取限流对象
     * @param appId
     * @param requestUri
     * @return
     */
    private AppUriQpsLimit getAppUriQpsLimit(Long appId, String requestUri) {
        ConcurrentMap<String, AppUriQpsLimit> uri2qpsLimitMap = appId2uri2qpsLimitMap.get(appId);
        if (uri2qpsLimitMap != null) {
            for (Map.Entry<String, AppUriQpsLimit> entry : uri2qpsLimitMap.entrySet()) {
                // Prefixes are matched in the map's iteration order, which ConcurrentHashMap
                // leaves unspecified. With overlapping prefixes such as "/api" and "/api/order",
                // either rule may be chosen.
                if (requestUri.startsWith(entry.getKey())) {
                    AppUriQpsLimit qpsLimit = entry.getValue();
                    if (qpsLimit.isExpired()) {
                        // The two-argument remove deletes the entry only while it still maps to
                        // this rule object.
                        uri2qpsLimitMap.remove(entry.getKey(), qpsLimit);
                        if (uri2qpsLimitMap.isEmpty()) {
                            // Once an app's last rule expires, the app is dropped, so later
                            // lookups for it return null at once.
                            appId2uri2qpsLimitMap.remove(appId);
                        }
                        continue;
                    } else {
                        return qpsLimit;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 通过用户Id进行限流
     * @param consumerId
     * @param response
     *
     * @throws IOException
     */
    private boolean limitByConsumer(Long consumerId, HttpServletResponse response) throws IOException {
        try {
            AtomicInteger qpsAtomic = consumerId2QpsCache.get(consumerId);
            int qps = qpsAtomic.getAndIncrement();
            // The budget scales with the window: at 15 per second, a 3-second window lets counts 0
            // to 44 pass, and the 46th request, seeing 45, is rejected.
            int limit = qpsDataCacheSeconds * USER_QPS_LIMIT;
            if (qps >= limit) {
                showBusyPage(response);
                // The log shows the count for the whole window next to the per-second limit.
                log.warn("user:{} qps:{},超出{}", consumerId, qps, USER_QPS_LIMIT);
                return true;
            }
        } catch (ExecutionException e) {
            log.error("",e);
        }
        return false;
    }

    /**
     * 关闭流量控制模块，系统关闭钩子下必须调用。
     */
    public void destroy() {
        // Unsubscribing first stops change events from calling readQpsLimitData on a client that
        // is about to close.
        zkClient.unsubscribeAll();
        zkClient.close();
    }

    /**
     * 显示系统繁忙界面
     */
    private void showBusyPage(HttpServletResponse response) throws IOException {
        // The content type and encoding are set before getWriter is called, so the Chinese text is
        // written as UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        response.setCharacterEncoding("utf-8");

        String str = "<!DOCTYPE html>\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<head>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no\" />\n" +
                "<meta name=\"apple-mobile-web-app-capable\" content=\"yes\">\n" +
                "<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black-translucent\">\n" +
                "<meta content=\"telephone=no\" name=\"format-detection\" />\n" +
                "<title>系统繁忙，请稍后再试</title>\n" +
                "<link rel=\"apple-touch-icon\" href=\"images/app-icon.png\"/>\n" +
                "<link href=\"//static.example/webapp/css/404.css\" rel=\"stylesheet\" type=\"text/css\" />\n" +
                "</head>\n" +
                "<body>\n" +
                "<div class=\"content\">\n" +
                "\t<img name=\"\" src=\"//static.example/assets/images/error.png\" alt=\"\">\n" +
                "\t<h1>系统繁忙，请稍后再试</h1>\n" +
                "</div>\n" +
                "</body>\n" +
                "</html>\n\n";

        PrintWriter out = null;
        try {
            out = response.getWriter();
            out.write(str);
        } finally {
            if(out != null){
                // Closing the writer ends the response, so nothing further can be written after a
                // rejection.
                out.close();
            }
        }
    }

    /**
     * appId对某些uri的QPS限制
     */
    private static class AppUriQpsLimit {

        /**
         * 过期时间
         */
        private Date finishTime;

        /**
         * 限制的QPS上限
         */
        private Integer qpsLimit;

        /**
         * 被限制的Uri
         */
        private String limitUri;

        /**
         * 创建一个appId对uri的限流规则
         * @param finishTime 过期时间
         * @param qpsLimit 每秒限制的QPS
         * @param limitUri 限制访问的Uri
         */
        public AppUriQpsLimit(Date finishTime, Integer qpsLimit, String limitUri) {
            this.finishTime = finishTime;
            this.qpsLimit = qpsLimit;
            this.limitUri = limitUri;
        }

        /**
         * The no-arg constructor and the setters let JSONArray.parseArray build rules from the
         * fields finishTime, qpsLimit and limitUri.
         */
        public AppUriQpsLimit() {
        }

        /**
         * 判断是否过期
         * @return true 过期，需要删除这条限流规则
         */
        public boolean isExpired() {
            // Checked on every lookup, because rules that were valid when loaded can pass their
            // finishTime between reloads. A rule counts as expired only once the current time is
            // strictly after finishTime.
            return this.finishTime.before(new Date());
        }

        public Date getFinishTime() {
            return finishTime;
        }

        public void setFinishTime(Date finishTime) {
            this.finishTime = finishTime;
        }

        public Integer getQpsLimit() {
            return qpsLimit;
        }

        public void setQpsLimit(Integer qpsLimit) {
            this.qpsLimit = qpsLimit;
        }

        public String getLimitUri() {
            return limitUri;
        }

        public void setLimitUri(String limitUri) {
            this.limitUri = limitUri;
        }
    }
}
