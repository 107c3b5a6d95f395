/*
 * Starts an embedded Jetty server on the port given as the second argument and runs every request
 * through a filter that asks QpsLimitProxy whether to refuse it. The filter passes the consumerId
 * and appId query parameters as Longs. The request reaches HelloServlet only when doLimit returns
 * false. The proxy is built once from the remaining arguments, shared by every request, and
 * released when the filter is destroyed.
 */
package cn.com.talrevex.filter;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * 示例: 用 Jetty 运行一个调用 QpsLimitProxy 的过滤器
 * 参数: zk地址 端口 [缓存秒数]
 */
public class QpsLimitExample {

    public static void main(String[] args) throws Exception {
        // A third argument selects the constructor that also takes the cache seconds; otherwise
        // only the connect string is passed.
        final QpsLimitProxy proxy = args.length > 2
                ? new QpsLimitProxy(args[0], Integer.parseInt(args[2])) : new QpsLimitProxy(args[0]);
        Server server = new Server(Integer.parseInt(args[1]));
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(new Filter() {
            @Override
            public void init(FilterConfig filterConfig) { }

            @Override
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
                // A true result means the proxy has already written the response, so the chain is
                // skipped.
                if (!proxy.doLimit((HttpServletRequest) request, (HttpServletResponse) response,
                        toLong(request.getParameter("consumerId")), toLong(request.getParameter("appId")))) {
                    chain.doFilter(request, response);
                }
            }

            @Override
            public void destroy() {
                // Ties the proxy's lifetime to the filter's, which ends when the server stops,
                // including at JVM shutdown because of setStopAtShutdown.
                proxy.destroy();
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(HelloServlet.class, "/*");
        server.setHandler(context);
        server.setStopAtShutdown(true);
        server.start();
        // Blocks main until the server stops.
        server.join();
    }

    /**
     * An absent parameter becomes null; a non-numeric one throws NumberFormatException out of
     * doFilter.
     */
    private static Long toLong(String value) {
        return value == null ? null : Long.valueOf(value);
    }

    public static class HelloServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().println("ok " + request.getRequestURI());
        }
    }
}
