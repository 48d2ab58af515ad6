/*
 * Boots the example application with a recording HttpProxyEngine and drives the proxy manager end
 * to end against a local JDK HttpServer that echoes each request. The target starts once for the
 * class. Each test adds its own proxies on ports from freePort, sends real HTTP calls through the
 * outflux port with send, and deletes what it created, mostly in finally blocks. Together the
 * tests cover loading from the engine at startup, URI and Host rewriting, stop and restart, moving
 * a proxy to another port, temporary proxies, and both bind and 502 failures.
 */
package example;

import cn.ralrevel.proxy.config.AbstractHttpProxyManager;
import cn.ralrevel.proxy.engine.HttpProxyEngine;
import cn.ralrevel.proxy.entity.ProxyEntity;
import cn.ralrevel.proxy.entity.ProxyMsgEntity;
import cn.hutool.core.collection.CollUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 代理管理各项功能的测试，以示例应用的方式加载自动配置
 */
@SpringBootTest(classes = {ProxyExampleApplication.class, HttpProxyManagerTest.EngineConfig.class})
class HttpProxyManagerTest {

    /**
     * 记录收到的更新与删除的代理引擎，启动时加载两个实例
     */
    static class RecordingEngine implements HttpProxyEngine {

        /**
         * Every proxy the manager passes to updateProxy, in call order; tests check the last
         * entry.
         */
        final List<ProxyEntity> updated = new CopyOnWriteArrayList<>();

        /**
         * Ids the manager passes to deleteProxy, in call order.
         */
        final List<String> deleted = new CopyOnWriteArrayList<>();

        @Override
        public List<ProxyEntity> loadingProxys() {
            // Both use hostname localhost, intoflux 1 and 3 and outflux 2 and 4;
            // startupLoadsEngineProxys picks them out by that hostname and expects them listed but
            // not running.
            return CollUtil.newArrayList(new ProxyEntity("loaded-a", "localhost", 1, 2),
                    new ProxyEntity("loaded-b", "localhost", 3, 4));
        }

        @Override
        public void updateProxy(ProxyEntity proxy) {
            updated.add(proxy);
        }

        @Override
        public void deleteProxy(String id) {
            deleted.add(id);
        }
    }

    @TestConfiguration
    static class EngineConfig {
        /**
         * Registered as a bean so the manager uses this engine and the test can autowire the same
         * instance to inspect its calls.
         */
        @Bean
        RecordingEngine recordingEngine() {
            return new RecordingEngine();
        }
    }

    @Autowired
    AbstractHttpProxyManager manager;

    @Autowired
    RecordingEngine engine;

    static HttpServer target;

    static int targetPort;

    @BeforeAll
    static void startTarget() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into targetPort after start.
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", exchange -> {
            // The reply is method, URI and body joined by spaces, so an empty body leaves a
            // trailing space, as in "GET /b ".
            byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            // Echoes the Host header the proxy sent, so tests can check that it names the backend.
            exchange.getResponseHeaders().add("X-Host", exchange.getRequestHeaders().getFirst("Host"));
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        target.start();
        targetPort = target.getAddress().getPort();
    }

    @AfterAll
    static void stopTarget() {
        target.stop(0);
    }

    // Binds port 0, reads the port the system picked and closes the socket, giving a port that was
    // free at that moment.
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> send(String method, int port, String uri, String body) throws Exception {
        // A null body sends no body, which the target echoes as an empty string.
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + uri))
                .method(method, publisher).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void startupLoadsEngineProxys() {
        // Filtering on localhost keeps only the two engine-loaded proxies, since proxies added by
        // the tests use 127.0.0.1.
        List<ProxyMsgEntity> loaded = CollUtil.filter(manager.getProxys(), p -> p.getHostname().equals("localhost"));
        assertEquals(List.of("loaded-a", "loaded-b"), CollUtil.map(loaded, ProxyMsgEntity::getName, true));
        assertTrue(loaded.stream().noneMatch(ProxyMsgEntity::isActive));
    }

    @Test
    void addStartAndList() throws Exception {
        int outflux = freePort();
        ProxyEntity proxy = new ProxyEntity("api", "127.0.0.1", targetPort, "/api", outflux, "测试");
        manager.updateProxy(proxy);
        try {
            assertTrue(manager.startProxy(proxy.getId()));
            HttpResponse<String> get = send("GET", outflux, "/a?x=1", null);
            assertEquals(200, get.statusCode());
            // Path /api is put in front of the client's /a?x=1; the trailing space comes from the
            // empty body.
            assertEquals("GET /api/a?x=1 ", get.body());
            // Host was rewritten to the backend address instead of the outflux port.
            assertEquals("127.0.0.1:" + targetPort, get.headers().firstValue("X-Host").orElse(null));
            assertEquals("POST /api/a hello", send("POST", outflux, "/a", "hello").body());
            ProxyMsgEntity msg = manager.getProxyByName("127.0.0.1");
            assertEquals(proxy.getId(), msg.getId());
            assertTrue(msg.isActive());
            assertEquals("http://127.0.0.1:" + targetPort + "/api", msg.getUrl());
            assertEquals(outflux, manager.getProxyById(proxy.getId()).getOutflux());
        } finally {
            manager.deleteProxy(proxy.getId());
        }
    }

    @Test
    void stopAndStartAgain() throws Exception {
        int outflux = freePort();
        ProxyEntity proxy = new ProxyEntity("again", "127.0.0.1", targetPort, outflux);
        manager.updateProxy(proxy);
        try {
            manager.startProxy(proxy.getId());
            manager.stopProxy(proxy.getId());
            assertFalse(manager.getProxyById(proxy.getId()).isActive());
            // With the listener closed, the client's connect is refused.
            assertThrows(ConnectException.class, () -> send("GET", outflux, "/b", null));
            // Starting the same instance again must bind the port again.
            assertTrue(manager.startProxy(proxy.getId()));
            assertEquals("GET /b ", send("GET", outflux, "/b", null).body());
        } finally {
            manager.deleteProxy(proxy.getId());
        }
    }

    @Test
    void updateAndDelete() throws Exception {
        int first = freePort();
        int second = freePort();
        ProxyEntity proxy = new ProxyEntity("moved", "127.0.0.1", targetPort, first);
        manager.updateProxy(proxy);
        manager.startProxy(proxy.getId());
        // Same id with a new outflux and path; the next assertion expects the manager to have
        // closed the listener on first.
        ProxyEntity moved = new ProxyEntity(proxy.getId(), "moved", "127.0.0.1", targetPort, "/", second, "测试");
        manager.updateProxy(moved);
        assertThrows(ConnectException.class, () -> send("GET", first, "/", null));
        // The engine receives the exact object passed to updateProxy.
        assertSame(moved, CollUtil.getLast(engine.updated));
        assertTrue(manager.startProxy(proxy.getId()));
        // Path / adds nothing, so /c reaches the target unchanged.
        assertEquals("GET /c ", send("GET", second, "/c", null).body());
        manager.deleteProxy(proxy.getId());
        // Deleting closes the listener and also removes the entry from the lookups and from the
        // engine.
        assertThrows(ConnectException.class, () -> send("GET", second, "/", null));
        assertNull(manager.getProxyById(proxy.getId()));
        assertTrue(manager.getProxys().stream().noneMatch(p -> p.getId().equals(proxy.getId())));
        assertEquals(proxy.getId(), CollUtil.getLast(engine.deleted));
    }

    /**
     * 临时实例没有停止的接口，到期前随测试进程结束
     */
    @Test
    void temporaryProxy() throws Exception {
        int outflux = freePort();
        String id = manager.launchTemporaryProxy("127.0.0.1", targetPort, outflux);
        assertEquals("GET /t ", send("GET", outflux, "/t", null).body());
        // Launching again with the same hostname, intoflux and outflux returns the same id.
        assertEquals(id, manager.launchTemporaryProxy("127.0.0.1", targetPort, outflux));
    }

    @Test
    void errorPaths() throws Exception {
        // Keeping this socket open holds the port for the whole block.
        try (ServerSocket taken = new ServerSocket(0)) {
            int port = taken.getLocalPort();
            ProxyEntity proxy = new ProxyEntity("taken", "127.0.0.1", targetPort, port);
            manager.updateProxy(proxy);
            // A failed bind makes startProxy return false, while launchTemporaryProxy reports it
            // as a RuntimeException.
            assertFalse(manager.startProxy(proxy.getId()));
            manager.deleteProxy(proxy.getId());
            assertThrows(RuntimeException.class, () -> manager.launchTemporaryProxy("127.0.0.1", targetPort, port));
        }
        int outflux = freePort();
        // The intoflux is a freshly probed port with nothing listening, so the forwarded connect
        // fails and the proxy answers 502.
        ProxyEntity down = new ProxyEntity("down", "127.0.0.1", freePort(), outflux);
        manager.updateProxy(down);
        try {
            manager.startProxy(down.getId());
            assertEquals(502, send("GET", outflux, "/", null).statusCode());
        } finally {
            manager.deleteProxy(down.getId());
        }
    }

}
