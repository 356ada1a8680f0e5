package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's web services on this machine: one HTTP (:80) and HTTPS (:443) server on loopback that
 * the hosts the code names reach through -Djdk.net.hosts.file=target/stubserver-hosts (stubs/server/hosts, with
 * 127.0.0.1 turned into this checkout's own 127.x.y.z, so test runs of several checkouts don't meet). The HTTPS key
 * is the build's keystore (target/stubserver.p12), which the JVM also trusts via -Djavax.net.ssl.trustStore.
 */
public final class StubServer {

    /**
     * One line per area: the Api classes that register that area's routes. A name with no class yet is skipped, so
     * each area can take the name listed for it (or add its own line).
     */
    static final String[] APIS = {
        "stubserver.CoreApi",          // data layer (clickstream logger, medication updates, news, directory)
        "stubserver.MyDocumentsApi",   // document store sync
        "stubserver.AuthApi",          // accounts, sign-in, appointment server's accounts
        "stubserver.AppointmentsApi",  // appointment books, slots, appointments, open requests
        "stubserver.AnalyticsApi",     // analytics, tracking, messaging
        "stubserver.StartApi",         // launcher home (news ticker, co-brand)
        "stubserver.SymptomsApi",      // symptom checker classifier
        "stubserver.FindCareApi",      // provider directory, where to get care, ER check-in
        "stubserver.HelpApi",          // help and web screens (media, advice lines, help pages)
        "stubserver.CostEstimateApi",  // token server and cost-estimate gateway
        "stubserver.SmcApi",           // device commands
        "stubserver.DeviceCheckApi",   // device-check registration
        "stubserver.HubApi",           // insurance carriers, plans, employers, validation, co-brand, account link
        "stubserver.InboxNewsApi",     // clinical inbox and news alerts
    };

    /** Named collections the areas keep posted data and sessions in. Keep JDK types in it (String, Map, List). */
    public final Store store = new Store();

    private final List<Route> routes = new CopyOnWriteArrayList<>();

    private static final long WAIT_FOR_PORTS_MS = 180_000;

    private static StubServer running;
    private static boolean checked;

    /** Registers a handler for a host, a method and a path regex (matched against the whole path). */
    public void route(String host, String method, String pathRegex, Handler handler) {
        routes.add(new Route(host, method, Pattern.compile(pathRegex), handler));
    }

    /**
     * Starts the server once per JVM. The copy in the system class loader is the one that runs, so Robolectric
     * sandboxes (each with its own copy of this class) share one server and one store. Ports bound by another JVM:
     * waits for them; still bound after 3 minutes, the server is running there (e.g. `main`), nothing to do.
     */
    public static void ensureStarted() {
        Class<?> home = home();
        if (home != StubServer.class) {
            call(home, "ensureStarted");
            return;
        }
        startHere();
    }

    /** The store of the running server (JDK types only, readable from any class loader); null if it runs elsewhere. */
    @SuppressWarnings("unchecked")
    public static ConcurrentMap<String, Object> sharedStore() {
        Class<?> home = home();
        if (home != StubServer.class) {
            return (ConcurrentMap<String, Object>) call(home, "sharedStore");
        }
        synchronized (StubServer.class) {
            return running == null ? null : running.store;
        }
    }

    /** Parses a file of stubs/server/data/. */
    public static JsonElement data(String file) throws IOException {
        File dir = new File(System.getProperty("stubserver.data", "stubs/server/data"));
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("stub server on " + InetAddress.getByName("localhost").getHostAddress() + ":80 and :443");
        Thread.currentThread().join();
    }

    private static synchronized void startHere() {
        if (checked) {
            return;
        }
        checked = true;
        HttpServer http = null;
        HttpsServer https = null;
        // Another JVM (a test run of another checkout of this machine) may hold the ports for a while: wait for them.
        long deadline = System.currentTimeMillis() + WAIT_FOR_PORTS_MS;
        while (https == null) {
            try {
                // The build's hosts file points localhost, like every host the code names, at this checkout's address.
                InetAddress address = InetAddress.getByName("localhost");
                http = HttpServer.create(new InetSocketAddress(address, 80), 0);
                https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            } catch (BindException e) {
                if (http != null) {
                    http.stop(0);
                    http = null;
                }
                if (System.currentTimeMillis() > deadline) {
                    return;
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } catch (Exception e) {
                if (http != null) {
                    http.stop(0);
                }
                throw new IllegalStateException(e);
            }
        }
        StubServer server = new StubServer();
        for (String name : APIS) {
            Class<?> api;
            try {
                api = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                ((Api) api.getDeclaredConstructor().newInstance()).register(server);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", server::serve);
            s.setExecutor(pool);
        }
        // Started from a daemon thread, so the servers' dispatcher threads are daemons and don't hold the JVM.
        HttpServer[] servers = {http, https};
        Thread starter = new Thread(() -> {
            for (HttpServer s : servers) {
                s.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        running = server;
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (path == null || password == null) {
            throw new IllegalStateException("run with -Djavax.net.ssl.trustStore=target/stubserver.p12 and its password");
        }
        KeyStore keys = KeyStore.getInstance(new File(path), password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Reply reply = Reply.text(404, "no route for " + method + " " + host + path);
            for (Route route : routes) {
                Matcher m = route.path.matcher(path);
                if (route.host.equalsIgnoreCase(host) && route.method.equalsIgnoreCase(method) && m.matches()) {
                    try {
                        reply = route.handler.handle(new Request(method, host, path, m,
                                exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body));
                    } catch (Exception e) {
                        e.printStackTrace();
                        reply = Reply.text(500, String.valueOf(e));
                    }
                    break;
                }
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            for (String[] h : reply.headers) {
                exchange.getResponseHeaders().add(h[0], h[1]);
            }
            boolean empty = reply.body.length == 0 || "HEAD".equals(method);
            exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        }
    }

    /** This class as the system class loader holds it (the test class path), else this very class. */
    private static Class<?> home() {
        try {
            return Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return StubServer.class;
        }
    }

    private static Object call(Class<?> home, String name) {
        try {
            Method m = home.getMethod(name);
            return m.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A thread-safe map of named collections. */
    public static final class Store extends ConcurrentHashMap<String, Object> {
        /** The named list (created empty on first use); synchronized. */
        @SuppressWarnings("unchecked")
        public List<Object> list(String name) {
            return (List<Object>) computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
        }

        /** The named map (created empty on first use); concurrent. */
        @SuppressWarnings("unchecked")
        public Map<String, Object> map(String name) {
            return (Map<String, Object>) computeIfAbsent(name, k -> new ConcurrentHashMap<String, Object>());
        }
    }

    private static final class Route {
        final String host;
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String host, String method, Pattern path, Handler handler) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }
}
