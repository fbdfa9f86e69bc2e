// Stand-in for the store server (tests and the start only): an HTTPS server on 127.0.0.1 behind a CONNECT proxy on
// the https.proxyPort, so the app's own connections to store.example, 203.0.113.10, files.example,
// app-server.example, image-store.example and updates.example all land here. No real server is reached.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreServer {
    private static final String STOP = "stub.store.stop";
    private static StoreServer running;

    final Accounts accounts = new Accounts(this);
    final Catalog catalog = new Catalog();
    public final Points points = new Points(this);
    final Orders orders = new Orders(this);
    private final Site site = new Site();
    private final Cart cart = new Cart();
    private final Wishes wishes = new Wishes(this);
    private final List<Area> areas = new ArrayList<>();
    private HttpsServer https;
    private ServerSocket proxy;
    private final Runnable stopper = this::stop;

    private StoreServer() {
        areas.add(accounts); // only its own /api/auth paths; invite/status and invite/records fall through
        areas.add(catalog);
        areas.add(site);
        areas.add(cart);
        areas.add(orders);
        areas.add(points);
        areas.add(new Welfare(this));
        areas.add(new Invites(this));
        areas.add(wishes);
    }

    /**
     * Starts the server and its proxy once and returns the running instance. Each Robolectric sandbox
     * loads these classes anew; a start from another sandbox stops the one running and starts its own
     * (with fresh state), since the proxy port is shared by the whole JVM.
     */
    public static synchronized StoreServer start() throws Exception {
        Object current = System.getProperties().get(STOP);
        if (running != null && current == running.stopper) return running;
        if (current instanceof Runnable) ((Runnable) current).run();
        StoreServer server = new StoreServer();
        Throwable[] failure = new Throwable[1];
        // Started from a daemon thread so the server threads are daemons and never keep the JVM alive.
        Thread starter = new Thread(() -> {
            try { server.listen(); } catch (Throwable e) { failure[0] = e; }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        if (failure[0] != null) throw new IllegalStateException("store stand-in did not start", failure[0]);
        running = server;
        System.getProperties().put(STOP, server.stopper);
        return server;
    }

    private void stop() {
        https.stop(0);
        try { proxy.close(); } catch (Exception ignored) { }
    }

    public static synchronized StoreServer get() {
        return running;
    }

    /** The last code the stand-in "sent" by SMS to this phone (+861XXXXXXXXXX), or null. */
    public synchronized String lastSmsCode(String phone) {
        return accounts.lastSmsCode(phone);
    }

    /** The stand-in's id of the user with this name (as registered or renamed), or 0. */
    public synchronized long userId(String name) {
        for (Accounts.User user : accounts.users()) if (user.name.equals(name)) return user.id;
        return 0;
    }

    /** Sets the notice the mine page shows (/api/personal-notice); a null body turns it off. */
    public synchronized void personalNotice(String title, String body) throws Exception {
        site.personalNotice = body == null ? new JSONObject().put("enabled", false).put("body", "")
                : new JSONObject().put("enabled", true).put("title", title).put("body", body);
    }

    /** Publishes this release of the app (/api/app-release and the updates.example fallback). */
    public synchronized void publishRelease(int versionCode, String versionName, String notes) throws Exception {
        site.release = Site.release(versionCode, versionName, notes);
    }

    /** This user's points ledger as "kind delta" lines, newest first, e.g. "checkin +5". */
    public synchronized List<String> ledger(long userId) {
        List<String> lines = new ArrayList<>();
        for (Points.Entry entry : points.ledger(userId)) lines.add(entry.kind + " " + (entry.delta > 0 ? "+" : "") + entry.delta);
        return lines;
    }

    /** The names of this user's character wishes, newest first. */
    public synchronized List<String> wishes(long userId) {
        return wishes.names(userId);
    }

    /** This user's own invite code, or null for no such user. */
    public synchronized String inviteCode(long userId) {
        Accounts.User user = accounts.user(userId);
        return user == null ? null : user.inviteCode;
    }

    /** The stand-in's account object of this user (as the app reads it), or null. */
    public synchronized JSONObject account(String name) throws Exception {
        Accounts.User user = accounts.user(userId(name));
        return user == null ? null : accounts.json(user);
    }

    /** Whether this user has an open session at the stand-in. */
    public synchronized boolean signedIn(long userId) {
        return accounts.signedIn(userId);
    }

    /** Whether this user's password at the stand-in is this one. */
    public synchronized boolean passwordIs(String name, String password) throws Exception {
        Accounts.User user = accounts.user(userId(name));
        return user != null && Accounts.matches(user, password);
    }

    /** This user's cart as /api/cart answers it: {owner, revision, ids}. */
    public synchronized JSONObject cart(long userId) throws Exception {
        return cart.value(userId);
    }

    /** This user's points balance. */
    public synchronized long balance(long userId) {
        return points.balance(userId);
    }

    /** This user's orders as the app reads them, newest first. */
    public synchronized List<JSONObject> orders(long userId) throws Exception {
        return orders.json(userId);
    }

    long now() {
        return System.currentTimeMillis();
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool(daemon()));
        https.createContext("/", this::exchange);
        https.start();
        proxy = new ServerSocket();
        proxy.setReuseAddress(true);
        proxy.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(System.getProperty("https.proxyPort"))), 50);
        Thread accept = daemon().newThread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    daemon().newThread(() -> tunnel(client)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        accept.start();
        System.out.println("[store stand-in] https on 127.0.0.1:" + https.getAddress().getPort()
                + ", proxy on 127.0.0.1:" + proxy.getLocalPort());
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return task -> {
            Thread thread = new Thread(task, "store-stand-in");
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Answers one CONNECT and pipes the tunnel to the local HTTPS server, whatever host was named. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                head.write(b);
                byte[] h = head.toByteArray();
                int n = h.length;
                if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') break;
            }
            if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) return;
            OutputStream out = c.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread back = daemon().newThread(() -> pipe(upstream, c));
            back.start();
            pipe(c, upstream);
            back.join();
        } catch (Exception ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (Exception ignored) {
        }
    }

    private void exchange(HttpExchange e) {
        try {
            byte[] bytes = e.getRequestBody().readAllBytes();
            synchronized (this) {
                Call call = new Call(e, bytes, accounts);
                try {
                    boolean handled = false;
                    for (Area area : areas) {
                        if (area.handle(call)) { handled = true; break; }
                    }
                    if (!handled) call.error(404, "NOT_FOUND", "not found");
                } catch (Exception failure) {
                    failure.printStackTrace();
                    if (!call.replied) call.error(500, "STUB_ERROR", String.valueOf(failure));
                }
            }
        } catch (Exception failure) {
            failure.printStackTrace();
        } finally {
            e.close();
        }
    }
}
