/*
 * Tests QpsLimitProxy against an in-process ZooKeeper that is started fresh for each test. Rules
 * are JSON arrays of limitUri, qpsLimit and finishTime, written with a ZkClient under
 * /QpsLimit/<appId>. As the tests show, rules present at construction are loaded at once, while
 * later child changes take effect only after the data of /QpsLimit itself is written. The limit
 * helper wraps doLimit and checks the busy page, and await polls until an asynchronous reload
 * shows.
 */
package cn.com.talrevex.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.I0Itec.zkclient.ZkClient;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class QpsLimitProxyTest {

    /**
     * qpsLimit 0 with a far-off finishTime refuses every /order request for the app it is stored
     * under.
     */
    private static final String REFUSE_ALL = "[{\"limitUri\":\"/order\",\"qpsLimit\":0,\"finishTime\":\"2099-01-01 00:00:00\"}]";

    private TestingServer zkServer;
    private ZkClient writer;

    @Before
    public void startZooKeeper() throws Exception {
        zkServer = new TestingServer();
        writer = new ZkClient(zkServer.getConnectString());
        // The root node must exist before any proxy is built or any app node is written.
        writer.createPersistent("/QpsLimit", true);
    }

    @After
    public void stopZooKeeper() throws Exception {
        writer.close();
        zkServer.close();
    }

    @Test
    public void startChecksWindowAndLoadsRules() throws Exception {
        // Both 0 and 11 seconds are rejected, while 10 is accepted in later tests.
        for (int seconds : new int[] {0, 11}) {
            try {
                new QpsLimitProxy(zkServer.getConnectString(), seconds);
                fail("window " + seconds + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        // Written before construction, so the rule must be read during start-up.
        writer.createPersistent("/QpsLimit/7", REFUSE_ALL);
        QpsLimitProxy proxy = new QpsLimitProxy(zkServer.getConnectString());
        try {
            assertTrue(limit(proxy, request("/order/pay"), null, 7L));
            assertFalse(limit(proxy, request("/home"), null, 7L));
            // App 8 has no node, so the same URI passes.
            assertFalse(limit(proxy, request("/order/pay"), null, 8L));
        } finally {
            proxy.destroy();
        }
    }

    @Test
    public void rulesChangedApplyOnceQpsLimitIsWritten() throws Exception {
        QpsLimitProxy proxy = new QpsLimitProxy(zkServer.getConnectString());
        try {
            writer.createPersistent("/QpsLimit/7", REFUSE_ALL);
            // The node was created after construction, so it is not seen until /QpsLimit's data
            // changes on the next line.
            assertFalse(limit(proxy, request("/order/pay"), null, 7L));
            writer.writeData("/QpsLimit", "changed");
            await(true, proxy, request("/order/pay"), 7L);

            // Moving the rule to /other and then seeing /order pass shows that a reload replaces
            // an app's rules rather than adding to them.
            writer.writeData("/QpsLimit/7", REFUSE_ALL.replace("/order", "/other"));
            writer.writeData("/QpsLimit", "changed again");
            await(true, proxy, request("/other/x"), 7L);
            assertFalse(limit(proxy, request("/order/pay"), null, 7L));
            // Deleting the app node and signalling drops its rules.
            writer.delete("/QpsLimit/7");
            writer.writeData("/QpsLimit", "deleted");
            await(false, proxy, request("/other/x"), 7L);
        } finally {
            proxy.destroy();
        }
    }

    @Test
    public void consumerLimitAndPerfMode() throws Exception {
        QpsLimitProxy proxy = new QpsLimitProxy(zkServer.getConnectString(), 10);
        try {
            // Consumer 1 is admitted 150 times with a 10-second window and refused on the 151st.
            // Consumer 2 still passes, so the count is per consumer.
            for (int i = 0; i < 150; i++) {
                assertFalse("request " + i, limit(proxy, request("/home"), 1L, null));
            }
            assertTrue(limit(proxy, request("/home"), 1L, null));
            assertFalse(limit(proxy, request("/home"), 2L, null));

            HttpServletRequest byParameter = request("/home");
            // The perf marker, as parameter value "1" or cookie value "true", lets consumer 1
            // through even though it is over its limit.
            when(byParameter.getParameter("_talrevexPerf")).thenReturn("1");
            assertFalse(limit(proxy, byParameter, 1L, null));
            HttpServletRequest byCookie = request("/home");
            when(byCookie.getCookies()).thenReturn(new Cookie[] {new Cookie("_talrevexPerf", "true")});
            assertFalse(limit(proxy, byCookie, 1L, null));
        } finally {
            proxy.destroy();
        }
    }

    @Test
    public void appUriRules() throws Exception {
        // The /old rule's finishTime is already past.
        writer.createPersistent("/QpsLimit/7", "[{\"limitUri\":\"/api\",\"qpsLimit\":2,\"finishTime\":\"2099-01-01 00:00:00\"},"
                + "{\"limitUri\":\"/old\",\"qpsLimit\":0,\"finishTime\":\"2000-01-01 00:00:00\"}]");
        // App 0's rules apply to other apps too: app 8 is refused on /all.
        writer.createPersistent("/QpsLimit/0", "[{\"limitUri\":\"/all\",\"qpsLimit\":0,\"finishTime\":\"2099-01-01 00:00:00\"}]");
        QpsLimitProxy proxy = new QpsLimitProxy(zkServer.getConnectString(), 10);
        try {
            // Twenty admissions equal qpsLimit 2 times the 10-second window. Afterwards /api/b and
            // app 8 still pass, so the count is kept per request URI and per app.
            for (int i = 0; i < 20; i++) {
                assertFalse("request " + i, limit(proxy, request("/api/a"), null, 7L));
            }
            assertTrue(limit(proxy, request("/api/a"), null, 7L));
            assertFalse(limit(proxy, request("/api/b"), null, 7L));
            assertFalse(limit(proxy, request("/api/a"), null, 8L));

            assertTrue(limit(proxy, request("/all/x"), null, 8L));
            assertFalse(limit(proxy, request("/old/x"), null, 7L));
        } finally {
            proxy.destroy();
        }
    }

    @Test
    public void destroyStopsWatchingRules() throws Exception {
        QpsLimitProxy destroyed = new QpsLimitProxy(zkServer.getConnectString());
        QpsLimitProxy running = new QpsLimitProxy(zkServer.getConnectString());
        try {
            destroyed.destroy();
            writer.createPersistent("/QpsLimit/7", REFUSE_ALL);
            writer.writeData("/QpsLimit", "changed");
            await(true, running, request("/order/pay"), 7L);
            // Checked only after the running proxy has reloaded, so the destroyed one had the same
            // time to notice the change.
            assertFalse(limit(destroyed, request("/order/pay"), null, 7L));
        } finally {
            running.destroy();
        }
    }

    /**
     * Unstubbed methods return null, so the request has no parameters or cookies.
     */
    private static HttpServletRequest request(String uri) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRequestURI()).thenReturn(uri);
        return request;
    }

    /** doLimit, checking that a refusal, and only a refusal, writes the busy page */
    private static boolean limit(QpsLimitProxy proxy, HttpServletRequest request, Long consumerId, Long appId) throws Exception {
        StringWriter body = new StringWriter();
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        boolean limited = proxy.doLimit(request, response, consumerId, appId);
        // Each refusal must write the busy page, and each admission must leave the body empty.
        assertEquals(limited, body.toString().contains("<h1>系统繁忙，请稍后再试</h1>"));
        return limited;
    }

    /**
     * Every poll is a real doLimit call and counts toward limits. The loop retries every 20 ms and
     * fails after 10 seconds.
     */
    private static void await(boolean refused, QpsLimitProxy proxy, HttpServletRequest request, Long appId) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (limit(proxy, request, null, appId) != refused) {
            assertTrue("rules not read again in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
