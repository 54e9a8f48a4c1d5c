/*
 * A stand-in for the shop's server, which can't be had here. The real one is a WordPress
 * (WooCommerce) shop with the vendor's PHP endpoints: wp-content/uploads/altavex/android/
 * {encode,decode,comments,coupons}.php on the shop's host and android/{update,info}.php on the
 * vendor's. This one answers the app's requests with the same JSON shapes, computed from a small
 * data file (shop-data.json) and the request; new comments and orders are kept in memory.
 *
 *   java stubs/server/ShopServer.java <port> [data file]     (default stubs/server/shop-data.json)
 *
 * The app reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so
 * requests carry absolute URIs; contexts match by path, and links in answers use the requested
 * host. HTTPS goes through a second port, as a proxy tunnels it (-Dhttps.proxyHost/-Dhttps.proxyPort),
 * to a TLS server with the same routes, whose certificate stand-in.p12 beside this file holds for
 * shop.example and vendor.example; its clients trust that file (-Djavax.net.ssl.trustStore).
 * Tests call start(port, dataFile) and stop(server). The key/password params are not checked.
 * JDK only, and Java 8 source level: Maven compiles this file with the test sources.
 */
package com.altavex.shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.zip.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One instance serves both the plain and the TLS server, and every endpoint runs under its monitor
 * (see route), so the product, comment and order maps and the id counters are touched by one
 * request at a time.
 */
public class ShopServer {
    static final String DEFAULT_DATA = "stubs/server/shop-data.json";
    static final String KEY_STORE = "stubs/server/stand-in.p12";
    static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();
    /**
     * Maps each plain server that start returned to its HTTPS tunnel, so httpsProxyPort and stop
     * can find the TLS side from the HttpServer alone; a concurrent map, so starts and stops on
     * different threads can share it.
     */
    private static final Map<HttpServer, Tunnel> TUNNELS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Path prefix of the shop's endpoints; route compares whole paths, so only this prefix plus
     * the exact file name reaches an endpoint.
     */
    static final String API = "/wp-content/uploads/altavex/android/";
    /**
     * Stored dates and times are Tehran wall-clock time; gmt converts them to UTC and couponJson
     * takes expiry days at Tehran midnight.
     */
    static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** AppConfig.salt, one of the app's hidden strings, which are "" here. */
    static final String SALT = "";
    /**
     * The only values decode accepts when an order's status is changed; matching is exact, so case
     * must agree.
     */
    static final List<String> ORDER_STATUSES = Arrays.asList("wc-pending", "wc-processing",
            "wc-on-hold", "wc-completed", "wc-cancelled", "wc-refunded", "wc-failed");
    /**
     * main turns this on to print each request and each tunnel's CONNECT line; start alone leaves
     * it off.
     */
    static boolean log = false;

    /**
     * The parsed data file, read on each request; nothing writes into it, only the collections
     * below change while the server runs.
     */
    private final Map<String, Object> data;
    /**
     * Products and posts by id, in data-file order; a later entry with the same id replaces the
     * earlier one but keeps its place, and an entry without an id lands under 0.
     */
    private final Map<Long, Map<String, Object>> products = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> posts = new LinkedHashMap<>();
    /**
     * The file's comments plus those posted since start, kept only in memory, so a restart loses
     * the new ones.
     */
    private final List<Map<String, Object>> comments = new ArrayList<>();
    private final Map<Long, Map<String, Object>> orders = new LinkedHashMap<>();
    /**
     * Next ids to hand out; nextOrderId is set by the constructor, and both only grow, always
     * under the server lock.
     */
    private long nextOrderId, nextCommentId = 1;
    /**
     * Built once, so the size update reports is exactly the length a download of it returns.
     */
    private final byte[] updateFile = notAnApk();

    ShopServer(Map<String, Object> data) {
        this.data = data;
        for (Object p : list(data.get("products"))) products.put(num(map(p).get("id")), map(p));
        for (Object p : list(data.get("posts"))) posts.put(num(map(p).get("id")), map(p));
        for (Object c : list(data.get("comments"))) {
            comments.add(map(c));
            // Posted comments continue after the highest id in the file: ids 3 and 7 make the next
            // one 8; with no comments it stays 1.
            nextCommentId = Math.max(nextCommentId, num(map(c).get("id")) + 1);
        }
        // A missing, zero or negative next_order_id starts orders at 1.
        nextOrderId = Math.max(1, num(data.get("next_order_id")));
    }

    /** Starts the server on 127.0.0.1 (port 0: a free port) with the given data file. */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        // The data file is read whole as UTF-8; a malformed file fails here with Json's
        // IllegalArgumentException rather than an IOException.
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        ShopServer shop = new ShopServer(map(Json.parse(text)));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The TLS side always takes a free loopback port; clients reach it only through the tunnel
        // whose port httpsProxyPort reports.
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        // Both servers get routes bound to the same ShopServer, so a comment or order made over
        // HTTPS is seen over HTTP too.
        for (HttpServer s : Arrays.asList(server, tls)) {
            shop.route(s, API + "encode.php", shop::encode);
            shop.route(s, API + "comments.php", shop::comments);
            shop.route(s, API + "coupons.php", shop::coupons);
            shop.route(s, API + "decode.php", shop::decode);
            shop.route(s, "/android/update.php", shop::update);
            shop.route(s, "/android/info.php", shop::info);
            // HttpServer picks the context with the longest matching path prefix, so "/" gets only
            // requests no other route claims, whatever the order here.
            shop.route(s, "/", shop::files);
            s.start();
        }
        // The tunnel's accept thread starts in its constructor, once both servers are listening.
        TUNNELS.put(server, new Tunnel(tls));
        return server;
    }

    /** The port that tunnels HTTPS to the started server's TLS side. */
    public static int httpsProxyPort(HttpServer server) {
        // A server this class did not start, or has stopped, has no tunnel in the map and gives a
        // NullPointerException here.
        return TUNNELS.get(server).socket.getLocalPort();
    }

    /** Stops the server with its HTTPS side. */
    public static void stop(HttpServer server) {
        // A delay of 0 stops at once without waiting for exchanges in progress; the tunnel entry
        // is removed, so each server is stopped once.
        server.stop(0);
        TUNNELS.remove(server).close();
    }

    /**
     * KEY_STORE is a relative path, so it resolves against the working directory and start must
     * run from the project root; null trust managers and random take the JDK defaults.
     */
    static SSLContext tlsContext() throws IOException {
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            // Wrapped so that start only has to declare IOException.
            throw new IOException(e);
        }
    }

    /**
     * A proxy's HTTPS tunnel: a CONNECT request is answered with 200, and the bytes then go both
     * ways between the client and the TLS server, which does the handshake itself.
     */
    static final class Tunnel extends Thread {
        /**
         * Bound to a free loopback port while the Tunnel is built, so its port is known before the
         * accept thread runs.
         */
        final ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        final HttpsServer tls;

        Tunnel(HttpsServer tls) throws IOException {
            this.tls = tls;
            // A daemon, so an accept loop still waiting never keeps the JVM alive.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    final Socket client = socket.accept();
                    // Each connection gets its own thread, so a long-lived tunnel does not hold up
                    // the next accept.
                    daemon(() -> connect(client));
                }
            } catch (IOException closed) {
                // stop() closed the socket
            }
        }

        void connect(Socket client) {
            // The connection to the TLS server opens before the request is read, even for a
            // request that is then refused; the try closes both sockets once both copy directions
            // are done.
            try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort())) {
                InputStream in = client.getInputStream();
                String request = line(in);
                while (!line(in).isEmpty()) ; // the headers
                if (!request.startsWith("CONNECT ")) {
                    // Anything but CONNECT, including a plain GET sent to this port, is refused
                    // with 405.
                    client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                if (log) System.out.println(request);
                // From here on the bytes are opaque: the TLS handshake runs between the client and
                // the HttpsServer.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread back = daemon(() -> copy(server, client));
                // Server-to-client copying runs on its own thread while this one copies
                // client-to-server; the join keeps the try from closing the sockets while the
                // other direction is still copying.
                copy(client, server);
                back.join();
            } catch (IOException | InterruptedException e) {
                // either side went away
            }
        }

        static Thread daemon(Runnable task) {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            thread.start();
            return thread;
        }

        /**
         * Reads one byte at a time with no buffer, so nothing after the blank line (the start of
         * the TLS handshake) is taken from the stream; CR is dropped, each byte becomes one char,
         * and end of stream before LF throws EOFException.
         */
        static String line(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) throw new EOFException();
                if (c != '\r') sb.append((char) c);
            }
            return sb.toString();
        }

        static void copy(Socket from, Socket to) {
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                // At end of stream only the output side of the other socket is shut, so its peer
                // sees the end while bytes can still flow the other way.
                to.shutdownOutput();
            } catch (IOException e) {
                // either side went away
            }
        }

        /**
         * Closing the server socket makes the blocked accept throw, which ends run; the TLS server
         * is then stopped at once.
         */
        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
            tls.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        // Exits with status 2 when no port is given; a port of 0 picks a free one, and the line
        // printed below shows which.
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/ShopServer.java <port> [data file]");
            System.exit(2);
        }
        log = true;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        HttpServer server = start(Integer.parseInt(args[0]), dataFile);
        System.out.println("shop stand-in on 127.0.0.1:" + server.getAddress().getPort()
                + ", https on 127.0.0.1:" + httpsProxyPort(server) + ", data " + dataFile);
    }

    // ---- requests and answers ----

    /** One request: its decoded path, its host, and the query and form params merged. */
    static final class Req {
        /**
         * path is decoded by URI.getPath; host keeps the port when the request gave one, e.g.
         * "shop.example:8080".
         */
        String path, host;
        /**
         * Query params first, then form params, each key keeping all its values in order; as get
         * returns the first, a key in both the query and the form gets the query's value.
         */
        final Map<String, List<String>> params = new LinkedHashMap<>();

        String get(String key) {
            List<String> v = params.get(key);
            // A key sent with no value, as b in "b&c=1", has one empty value and returns "", not
            // null.
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        long num(String key, long fallback) {
            // At most 18 digits, so Long.parseLong cannot overflow; " 5 " gives 5, while "5.0",
            // "abc", an empty value or a missing key give the fallback.
            return get(key) != null && get(key).trim().matches("-?\\d{1,18}") ? Long.parseLong(get(key).trim()) : fallback;
        }
    }

    /**
     * A finished response; route sends status, type and body as they are.
     */
    static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status; this.type = type; this.body = body;
        }
    }

    interface Endpoint {
        /**
         * Any exception thrown here becomes a 500 answer carrying its text.
         */
        Answer handle(Req r) throws Exception;
    }

    /**
     * Wraps an endpoint in a handler: read the request, check the path, run the endpoint under the
     * lock, then send the answer.
     */
    private void route(HttpServer server, final String path, final Endpoint endpoint) {
        server.createContext(path, ex -> {
            Answer a;
            try {
                Req r = read(ex);
                // Contexts match by prefix; only "/" takes the paths under it.
                if (!path.equals("/") && !r.path.equals(path)) a = notFound();
                else synchronized (this) {
                    // The lock is the shared ShopServer across both servers, so endpoints run one
                    // at a time; reading the request happens outside it.
                    a = endpoint.handle(r);
                }
            } catch (Exception e) {
                // Every failure, bad input included, ends as a 500 with the exception's text
                // rather than reaching HttpServer.
                e.printStackTrace();
                a = new Answer(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + a.status);
            ex.getResponseHeaders().set("Content-Type", a.type);
            boolean head = ex.getRequestMethod().equals("HEAD");
            // For HEAD, -1 sends headers with no body; otherwise the exact length is given, since
            // HttpExchange treats 0 as chunked transfer.
            ex.sendResponseHeaders(a.status, head ? -1 : a.body.length);
            if (!head) try (OutputStream out = ex.getResponseBody()) {
                out.write(a.body);
            }
            // Closing the exchange ends the response and frees the connection for the next
            // request.
            ex.close();
        });
    }

    /**
     * Builds a Req from the exchange, reading the whole request body even when it is not parsed.
     */
    static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        URI uri = ex.getRequestURI();
        r.path = uri.getPath() == null ? "/" : uri.getPath();
        // Through the proxy the request URI is absolute and its authority names the host; a direct
        // request falls back to the Host header, and with neither the host is "shop.example".
        String host = uri.getRawAuthority() != null ? uri.getRawAuthority()
                : ex.getRequestHeaders().getFirst("Host");
        r.host = host == null || host.isEmpty() ? "shop.example" : host;
        parseForm(uri.getRawQuery(), r.params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // Only a missing or form-urlencoded Content-Type has its body parsed; a JSON or multipart
        // body adds no params.
        if (type == null || type.startsWith("application/x-www-form-urlencoded"))
            parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), r.params);
        return r;
    }

    /**
     * "a=1&b&a=2" gives a: ["1", "2"] and b: [""]; empty pairs from "&&" are skipped, and
     * URLDecoder turns + into a space.
     */
    static void parseForm(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = urlDecode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : urlDecode(pair.substring(eq + 1));
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /**
     * A malformed escape such as "%zz" throws IllegalArgumentException, so the text is kept as
     * sent.
     */
    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Always status 200: endpoints report failures inside the JSON, with success false.
     */
    static Answer json(Object value) {
        StringBuilder sb = new StringBuilder();
        Json.write(sb, value);
        return new Answer(200, "application/json; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * title and body go into the page unchanged, so a page body in the data file is HTML.
     */
    static Answer html(int status, String title, String body) {
        String page = "<!DOCTYPE html>\n<html lang=\"fa\" dir=\"rtl\"><head><meta charset=\"UTF-8\"><title>" + title
                + "</title></head>\n<body><h1>" + title + "</h1>\n" + body + "\n</body></html>\n";
        return new Answer(status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Answer notFound() {
        return html(404, "Not Found", "<p>The requested URL was not found on this server.</p>");
    }

    /** A site path from the data as an absolute URL on the requested host. */
    static String abs(String host, Object path) {
        String p = str(path);
        return p.isEmpty() || p.startsWith("http://") || p.startsWith("https://") ? p : "http://" + host + p;
    }

    // ---- vendor: update.php and info.php ----

    /** [{name, version, version_name, essential_version, download, file_size}], or [] for an unknown name. */
    Answer update(Req r) {
        String name = str(r.get("name"));
        // An app name not in the data's apps gives an empty array rather than an error; the
        // download link points at files() on the requested host, and file_size is the length that
        // download serves.
        Map<String, Object> app = map(map(data.get("apps")).get(name));
        if (app.isEmpty()) return json(arr());
        return json(arr(obj("name", name, "version", num(app.get("version")),
                "version_name", str(app.get("version_name")),
                "essential_version", num(app.get("essential_version")),
                "download", "http://" + r.host + "/android/download/" + str(app.get("download")),
                "file_size", updateFile.length)));
    }

    /** [{image, link}]: the vendor's banner that DeveloperInfoActivity shows. */
    Answer info(Req r) {
        // Looked up by name in the data's info map, as update does in apps; the image path is made
        // absolute, the link is passed as written.
        Map<String, Object> info = map(map(data.get("info")).get(str(r.get("name"))));
        if (info.isEmpty()) return json(arr());
        return json(arr(obj("name", str(r.get("name")), "image", abs(r.host, info.get("image")),
                "link", str(info.get("link")))));
    }

    // ---- encode.php: main page, categories, posts ----

    Answer encode(Req r) {
        // data_type picks the answer; a missing or unknown type falls through to the 400 at the
        // end.
        String type = str(r.get("data_type"));
        if (type.equals("main_page")) return json(arr(mainPage(r.host)));
        if (type.equals("category")) {
            // Without an id the answer lists every category, each count computed from the products
            // that name it.
            if (r.get("id") == null) {
                List<Object> cats = new ArrayList<>();
                for (Object c : list(data.get("categories"))) {
                    Map<String, Object> cat = map(c);
                    cats.add(obj("id", num(cat.get("id")), "name", str(cat.get("name")), "slug", str(cat.get("slug")),
                            "icon", abs(r.host, cat.get("icon")), "count", productsOf(num(cat.get("id"))).size()));
                }
                return json(arr(obj("category", cats)));
            }
            List<Object> contents = new ArrayList<>();
            // A non-numeric id becomes -1, which no product's categories name, so the list is
            // empty.
            for (Map<String, Object> p : productsOf(r.num("id", -1))) contents.add(summary(p, r.host));
            return json(arr(obj("category_contents", contents)));
        }
        if (type.equals("post")) {
            List<String> ids = r.params.get("ids[]");
            if (ids != null) { // the cart refresh: known products only, in the asked order
                List<Object> found = new ArrayList<>();
                for (String id : ids) {
                    // Ids that are not products, or not numbers (toLong gives 0), are dropped; a
                    // repeated id is listed each time.
                    Map<String, Object> p = products.get(toLong(id));
                    if (p != null) found.add(summary(p, r.host));
                }
                return json(arr(obj("post", found)));
            }
            long id = r.num("id", -1);
            // Products are looked up first, so an id used by both a product and a post opens the
            // product.
            Map<String, Object> post = products.containsKey(id) ? products.get(id) : posts.get(id);
            // An unknown id still answers 200, with empty post and comment arrays.
            if (post == null) return json(arr(obj("post", arr(), "comments", arr())));
            // The post carries its first comment page (part 0); later pages come from
            // comments.php.
            return json(arr(obj("post", arr(fullPost(post, products.containsKey(id), r.host)),
                    "comments", commentPage(id, 0))));
        }
        return new Answer(400, "application/json; charset=UTF-8",
                "{\"error\":\"unknown data_type\"}".getBytes(StandardCharsets.UTF_8));
    }

    /** {slideshow: [{id, title, image}], list: [{id, name, type, icon, image, items}]} */
    Map<String, Object> mainPage(String host) {
        Map<String, Object> home = map(data.get("home"));
        List<Object> slides = new ArrayList<>();
        for (Object s : list(home.get("slides"))) {
            long id = num(map(s).get("id"));
            // A slide's title comes from the product or post with its id, or "" when neither
            // exists.
            Map<String, Object> target = products.containsKey(id) ? products.get(id) : posts.get(id);
            slides.add(obj("id", id, "title", target == null ? "" : str(target.get("title")),
                    "image", abs(host, map(s).get("image"))));
        }
        List<Object> sections = new ArrayList<>();
        for (Object o : list(home.get("sections"))) {
            Map<String, Object> s = map(o);
            String type = str(s.get("type"));
            List<Object> items = new ArrayList<>();
            if (type.equals("vitrin")) { // a category's products, or the section's own list
                long catId = num(s.get("category"));
                // A missing category gives an empty map, so its name and icon read as "".
                Map<String, Object> cat = category(catId);
                // An explicit products list wins over the category's products, kept in the list's
                // order and skipping ids that are not products.
                if (s.containsKey("products")) {
                    for (Object id : list(s.get("products")))
                        if (products.containsKey(num(id))) items.add(summary(products.get(num(id)), host));
                } else {
                    for (Map<String, Object> p : productsOf(catId)) items.add(summary(p, host));
                }
                // The section's own name is used when given, else the category's; the icon always
                // comes from the category.
                sections.add(obj("id", catId, "name", s.containsKey("name") ? str(s.get("name")) : str(cat.get("name")),
                        "type", type, "icon", abs(host, cat.get("icon")), "image", abs(host, s.get("image")), "items", items));
            } else { // banner, bigbanner: the id is the post the banner opens
                // Nothing is added to items for these types, so they always send an empty list.
                sections.add(obj("id", num(s.get("id")), "name", str(s.get("name")), "type", type,
                        "icon", abs(host, s.get("icon")), "image", abs(host, s.get("image")), "items", items));
            }
        }
        return obj("slideshow", slides, "list", sections);
    }

    Map<String, Object> category(long id) {
        // First category with that id; none gives a fresh empty map, which callers read as empty
        // fields.
        for (Object c : list(data.get("categories"))) if (num(map(c).get("id")) == id) return map(c);
        return new LinkedHashMap<>();
    }

    List<Map<String, Object>> productsOf(long categoryId) {
        List<Map<String, Object>> found = new ArrayList<>();
        // In product-map order; the break adds a product once even if it names the category twice.
        for (Map<String, Object> p : products.values())
            for (Object c : list(p.get("categories"))) if (num(c) == categoryId) { found.add(p); break; }
        return found;
    }

    /** The current price: the sale price when there is one, else the regular price. */
    static long price(Map<String, Object> p) {
        long sale = num(p.get("sale_price"));
        // A missing, zero or negative sale price falls back to the regular one: sale 0 with
        // regular 120000 gives 120000, sale 95000 gives 95000.
        return sale > 0 ? sale : num(p.get("regular_price"));
    }

    /** {id, title, image, price, regular_price, _stock_status}: a product in lists. */
    static Map<String, Object> summary(Map<String, Object> p, String host) {
        // Both the current price and the regular one are sent, and the data's stock_status goes
        // out as _stock_status.
        return obj("id", num(p.get("id")), "title", str(p.get("title")), "image", abs(host, p.get("image")),
                "price", price(p), "regular_price", num(p.get("regular_price")),
                "_stock_status", str(p.get("stock_status")));
    }

    /** A product or post as WordPress's row plus the product fields ViewProductActivity reads. */
    Map<String, Object> fullPost(Map<String, Object> p, boolean isProduct, String host) {
        long id = num(p.get("id"));
        // Products start from their summary, posts from id, title and image; the WordPress-style
        // fields below are added on top, so id and ID both appear.
        Map<String, Object> o = isProduct ? summary(p, host)
                : obj("id", id, "title", str(p.get("title")), "image", abs(host, p.get("image")));
        // modified defaults to the post date when the data has none.
        String date = str(p.get("date")), modified = p.containsKey("modified") ? str(p.get("modified")) : date;
        List<Map<String, Object>> cs = commentsOf(id);
        long[] counts = new long[6];
        long sum = 0, rated = 0;
        for (Map<String, Object> c : cs) {
            long rate = num(c.get("rate"));
            // Only rates 1 to 5 count, for both the per-star counts and the average, and counts[0]
            // stays 0: rates 5, 4, 4 give [0,0,0,0,2,1] and 13 over 3, rounded to 4.33.
            if (rate >= 1 && rate <= 5) { counts[(int) rate]++; sum += rate; rated++; }
        }
        List<Object> ratingCount = new ArrayList<>();
        for (long n : counts) ratingCount.add(n);
        List<Object> gallery = new ArrayList<>(), similar = new ArrayList<>();
        for (Object g : list(p.get("gallery"))) gallery.add(obj("image", abs(host, g)));
        for (Object s : list(p.get("similar")))
            if (products.containsKey(num(s))) similar.add(summary(products.get(num(s)), host));
        // comment_count counts all the post's comments, unrated ones too; the average is 0.0 when
        // nothing is rated, and the content comes from description for products and content for
        // posts.
        o.putAll(obj("ID", id, "post_author", "1", "post_date", date, "post_date_gmt", gmt(date),
                "post_content", str(p.get(isProduct ? "description" : "content")), "post_title", str(p.get("title")),
                "post_excerpt", str(p.get("excerpt")), "post_status", "publish", "comment_status", "open",
                "post_name", str(p.get("slug")), "post_modified", modified, "post_modified_gmt", gmt(modified),
                "guid", "http://" + host + "/?" + (isProduct ? "post_type=product&" : "") + "p=" + id,
                "post_type", isProduct ? "product" : "post", "comment_count", cs.size(),
                "_stock_status", str(p.get("stock_status")), "product_categories", list(p.get("categories")),
                "rating_count", ratingCount, // index n: how many rated n stars; 0 unused
                "average_rating", rated == 0 ? 0.0 : Math.round(100.0 * sum / rated) / 100.0,
                "gallery", gallery, "similar_products", similar));
        return o;
    }

    // ---- comments.php ----

    /** A new comment (comment_author, comment_content, rating) or a page (part) of comment_post_id's comments. */
    Answer comments(Req r) {
        // A missing or non-numeric post id becomes -1, which is never a known post.
        long postId = r.num("comment_post_id", -1);
        boolean known = products.containsKey(postId) || posts.containsKey(postId);
        // Either posting field marks a new comment; a request with neither asks for a page.
        if (r.get("comment_content") != null || r.get("comment_author") != null) {
            String author = str(r.get("comment_author")).trim();
            // Tags are stripped before the emptiness check: "<b>hi</b>" keeps "hi", while "<br>"
            // alone is empty and refused.
            String content = str(r.get("comment_content")).replaceAll("<[^>]*>", "").trim();
            long rate = r.num("rating", 0);
            // Checks run in this order and the first failure is the message: unknown post, author
            // under 3 chars, empty text, then a rating outside 1 to 5 (a missing rating reads as 0
            // and fails).
            String problem = !known ? "محصول مورد نظر یافت نشد."
                    : author.length() < 3 ? "نام نمی تواند کمتر از ۳ کاراکتر باشد."
                    : content.isEmpty() ? "متن نظر خالی است."
                    : rate < 1 || rate > 5 ? "امتیاز باید بین ۱ و ۵ باشد." : null;
            if (problem != null) return json(arr(obj("success", false, "message", problem)));
            // Stamped with the current Tehran time, so it sorts first in commentsOf; it lives only
            // in the in-memory list.
            Map<String, Object> c = obj("id", nextCommentId++, "post", postId, "author", author,
                    "date", ZonedDateTime.now(TEHRAN).format(DATE_TIME), "rate", rate, "parent", 0L, "content", content);
            comments.add(c);
            return json(arr(obj("success", true, "message", "نظر شما ثبت شد. سپاس از همراهی شما.",
                    "details", arr(commentJson(c)))));
        }
        // A missing part reads as -1 and is refused; a part past the last comment succeeds with
        // empty details.
        long part = r.num("part", -1);
        if (!known) return json(arr(obj("success", false, "message", "محصول مورد نظر یافت نشد.", "details", arr())));
        if (part < 0) return json(arr(obj("success", false, "message", "شماره بخش نامعتبر است.", "details", arr())));
        return json(arr(obj("success", true, "message", "", "details", commentPage(postId, part))));
    }

    /** A post's comments, newest first. */
    List<Map<String, Object>> commentsOf(long postId) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> c : comments) if (num(c.get("post")) == postId) found.add(c);
        // Dates in "yyyy-MM-dd HH:mm:ss" order correctly as text; reversing the whole comparator
        // puts the newest first and, for equal dates, the higher id first.
        found.sort(Comparator.comparing((Map<String, Object> c) -> str(c.get("date")))
                .thenComparing(c -> num(c.get("id"))).reversed());
        return found;
    }

    /** Part n (from 0) of the comments, comments_per_part each; the post itself carries part 0. */
    List<Object> commentPage(long postId, long part) {
        List<Map<String, Object>> all = commentsOf(postId);
        // At least 1 when comments_per_part is missing or 0.
        long size = Math.max(1, num(data.get("comments_per_part")));
        List<Object> page = new ArrayList<>();
        // Part p covers indexes p*size up to (p+1)*size, cut at the end: 7 comments, size 3, part
        // 2 gives index 6 only; a part past the end gives an empty page.
        for (long i = part * size; i < Math.min(all.size(), (part + 1) * size); i++)
            page.add(commentJson(all.get((int) i)));
        return page;
    }

    static Map<String, Object> commentJson(Map<String, Object> c) {
        String date = str(c.get("date"));
        // gmt and jalali derive the extra dates from the stored Tehran date; a 10-character start
        // that is not a valid day makes jalali throw, which route turns into a 500.
        return obj("comment_ID", num(c.get("id")), "comment_post_ID", num(c.get("post")),
                "comment_author", str(c.get("author")), "comment_date", date, "comment_date_gmt", gmt(date),
                "comment_date_jalali", jalali(date), "comment_content", str(c.get("content")),
                "comment_approved", "1", "comment_parent", num(c.get("parent")), "rate", num(c.get("rate")));
    }

    // ---- coupons.php ----

    /** coupon=CODE: {success, message, details: coupon}; coupons=[{id, coupon_title}]: {success, message, details: [coupon]}. */
    Answer coupons(Req r) {
        // A single code is matched ignoring case and surrounding spaces, and the first match wins;
        // unlike the other endpoints, these answers are one object, not an array.
        String code = r.get("coupon");
        if (code != null) {
            for (Object c : list(data.get("coupons")))
                if (str(map(c).get("code")).equalsIgnoreCase(code.trim()))
                    return json(obj("success", true, "message", "", "details", couponJson(map(c))));
            // When the code is not found, details is an empty object, where the list form below
            // uses arrays.
            return json(obj("success", false, "message", "کد تخفیف «" + code.trim() + "» معتبر نیست.", "details", obj()));
        }
        String asked = r.get("coupons");
        if (asked == null) return json(obj("success", false, "message", "کد تخفیفی فرستاده نشد.", "details", arr()));
        List<Object> found = new ArrayList<>();
        try {
            // coupons must be a JSON array of objects with ids; the answer follows the request's
            // order, a coupon asked for twice is sent twice, and unknown ids are left out.
            for (Object a : list(Json.parse(asked)))
                for (Object c : list(data.get("coupons")))
                    if (num(map(c).get("id")) == num(map(a).get("id"))) found.add(couponJson(map(c)));
        } catch (IllegalArgumentException e) {
            return json(obj("success", false, "message", "فهرست کدهای تخفیف نامعتبر است.", "details", arr()));
        }
        return json(obj("success", true, "message", "", "details", found));
    }

    /** The keys Coupon.fromJson reads; usability from the expiry date and the usage limit. */
    static Map<String, Object> couponJson(Map<String, Object> c) {
        String expiry = str(c.get("expiry_date"));
        // The coupon stops at Tehran midnight at the start of its expiry day, given as epoch
        // seconds; no expiry gives 0, and a malformed day throws, which route answers with 500.
        long expires = expiry.isEmpty() ? 0 : LocalDate.parse(expiry).atStartOfDay(TEHRAN).toEpochSecond();
        long limit = num(c.get("usage_limit")), used = num(c.get("usage_count"));
        // A usage limit of 0 means no limit; limit 5 with 5 uses is no longer usable.
        boolean usable = (expires == 0 || System.currentTimeMillis() / 1000 < expires) && (limit == 0 || used < limit);
        return obj("id", num(c.get("id")), "coupon_title", str(c.get("code")), "usability", usable,
                "expiry_date", expiry, "date_expires", expires, "discount_type", str(c.get("discount_type")),
                "coupon_amount", num(c.get("amount")), "individual_use", bool(c.get("individual_use")),
                "usage_limit", limit, "usage_count", used, "usage_limit_per_user", num(c.get("usage_limit_per_user")),
                "limit_usage_to_x_items", num(c.get("limit_usage_to_x_items")),
                "free_shipping", bool(c.get("free_shipping")), "exclude_sale_items", bool(c.get("exclude_sale_items")),
                "minimum_amount", num(c.get("minimum_amount")), "maximum_amount", num(c.get("maximum_amount")),
                "product_ids", list(c.get("product_ids")), "exclude_product_ids", list(c.get("exclude_product_ids")),
                "product_categories", list(c.get("product_categories")),
                "exclude_product_categories", list(c.get("exclude_product_categories")));
    }

    // ---- decode.php: orders ----

    /** data=order JSON: places an order; order_id, order_password, order_status: sets its status. */
    Answer decode(Req r) {
        // A data param always means a new order, whatever else is sent.
        if (r.get("data") != null) return placeOrder(r.get("data"), r.get("firebase_token"));
        if (r.get("order_id") == null) return orderAnswer(false, "اطلاعات سفارش دریافت نشد.", null);
        Map<String, Object> order = orders.get(r.num("order_id", -1));
        String status = str(r.get("order_status"));
        if (order == null) return orderAnswer(false, "سفارش یافت نشد.", null);
        // The password is the MD5 hex of the order's date and time joined by a space, followed by
        // SALT, the same date and time placeOrder saved.
        if (!md5(order.get("date") + " " + order.get("time") + SALT).equals(r.get("order_password")))
            return orderAnswer(false, "رمز سفارش نادرست است.", null);
        // The checks run in this order, so a wrong password is reported before a bad status.
        if (!ORDER_STATUSES.contains(status)) return orderAnswer(false, "وضعیت سفارش نامعتبر است.", null);
        // The saved order's own map is changed, so later answers for it carry the new status.
        order.put("status", status);
        return orderAnswer(true, "وضعیت سفارش به روز شد.", order);
    }

    Answer placeOrder(String raw, String firebaseToken) {
        // The app URL-encodes the JSON itself before the form encoding, so it may come encoded once more.
        String text = raw.trim().startsWith("[") || raw.trim().startsWith("{") ? raw : urlDecode(raw);
        Map<String, Object> order;
        try {
            Object parsed = Json.parse(text);
            // An array gives its first element; an empty array or a non-object leaves an empty
            // order, which is refused below as an empty cart.
            order = map(parsed instanceof List && !list(parsed).isEmpty() ? list(parsed).get(0) : parsed);
        } catch (IllegalArgumentException e) {
            return orderAnswer(false, "اطلاعات سفارش نامعتبر است.", null);
        }
        List<Object> items = list(order.get("order_items"));
        if (items.isEmpty()) return orderAnswer(false, "سبد خرید خالی است.", null);
        long total = 0;
        // Every item is checked before anything is saved, so a refused order leaves nothing behind
        // and uses no id.
        for (Object o : items) {
            Map<String, Object> item = map(o);
            Map<String, Object> p = products.get(num(item.get("_product_id")));
            long qty = num(item.get("qty"));
            if (p == null) return orderAnswer(false, "محصول «" + str(item.get("order_item_name")) + "» در فروشگاه نیست.", null);
            // Only products whose stock_status is exactly "instock" and whose current price is
            // above 0 can be ordered.
            if (!str(p.get("stock_status")).equals("instock") || price(p) <= 0)
                return orderAnswer(false, "محصول «" + str(p.get("title")) + "» موجود نیست.", null);
            if (qty < 1) return orderAnswer(false, "تعداد محصول «" + str(p.get("title")) + "» نادرست است.", null);
            // The total uses this server's current prices, not the client's: 2 at 95000 and 1 at
            // 120000 give 310000.
            total += qty * price(p);
        }
        ZonedDateTime now = ZonedDateTime.now(TEHRAN);
        // The id is taken only after all checks pass.
        long id = nextOrderId++;
        // The client's status is kept as sent; none becomes wc-on-hold.
        String status = str(order.get("status"));
        // date and time are stored apart because decode hashes them into the order password; the
        // client's order JSON, its cart discount and firebase_token are kept as they came.
        Map<String, Object> saved = obj("id", id, "date", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
                "time", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                "jalali_date", jalali(now.format(DATE_TIME)), "status", status.isEmpty() ? "wc-on-hold" : status,
                "items_total", total, "cart_discount", num(order.get("_cart_discount")),
                "firebase_token", str(firebaseToken), "order", order);
        orders.put(id, saved);
        return orderAnswer(true, "سفارش شما با شماره " + id + " ثبت شد.", saved);
    }

    /** [{success, message, details: [{id, date, jalali_date, time, status}]}]; the app reads details[0] even on failure. */
    static Answer orderAnswer(boolean success, String message, Map<String, Object> order) {
        // A failure still gets one details entry, with id 0 and empty strings, so details[0]
        // always exists.
        Map<String, Object> o = order == null ? obj("id", 0L, "date", "", "jalali_date", "", "time", "", "status", "")
                : obj("id", order.get("id"), "date", order.get("date"), "jalali_date", order.get("jalali_date"),
                "time", order.get("time"), "status", order.get("status"));
        return json(arr(obj("success", success, "message", message, "details", arr(o))));
    }

    // ---- "/": images, pages, the update file ----

    Answer files(Req r) throws IOException {
        String path = r.path, lower = path.toLowerCase();
        // Any image extension, matched on the whole lowercased path, gets a generated PNG, whether
        // or not the data names such a file.
        if (lower.matches(".*\\.(png|jpe?g|gif|webp)")) return new Answer(200, "image/png", png(path));
        // A download name not in apps falls through to the page lookup below.
        if (path.startsWith("/android/download/")) {
            String name = path.substring("/android/download/".length());
            for (Object app : map(data.get("apps")).values())
                if (str(map(app).get("download")).equals(name))
                    return new Answer(200, "application/vnd.android.package-archive", updateFile);
        }
        // Pages are keyed without leading or trailing slashes: "/about/" and "/about" both look up
        // "about".
        Map<String, Object> page = map(map(data.get("pages")).get(path.replaceAll("^/+|/+$", "")));
        if (!page.isEmpty()) return html(200, str(page.get("title")), str(page.get("body")));
        return notFound();
    }

    /** A 64x64 PNG of one colour, picked by the path's hash. */
    static byte[] png(String key) throws IOException {
        int[] palette = {0xE57373, 0x81C784, 0x64B5F6, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0xA1887F};
        // floorMod keeps a negative hashCode inside the palette, so the same path always gets the
        // same colour.
        int rgb = palette[Math.floorMod(key.hashCode(), palette.length)], size = 64, row = 1 + 3 * size;
        // 64 rows of 1 + 3 * 64 = 193 bytes, 12352 in all; the filter bytes stay 0 because new
        // arrays start zeroed.
        byte[] raw = new byte[size * row]; // each row: filter byte 0, then RGB pixels
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                raw[y * row + 1 + 3 * x] = (byte) (rgb >> 16);
                raw[y * row + 2 + 3 * x] = (byte) (rgb >> 8);
                raw[y * row + 3 + 3 * x] = (byte) rgb;
            }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format that IDAT expects; closing it before
        // toByteArray writes the final block.
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed 8-byte PNG signature.
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // Width and height are 4-byte big-endian with only the low byte set, so size must stay
        // under 256; then bit depth 8, colour type 2 (RGB), and default compression, filter and
        // interlace.
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Each chunk is length, type, data and a CRC-32 over type and data only; DataOutputStream
     * writes ints big-endian, as PNG needs, and has no buffer, so nothing needs flushing.
     */
    static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        d.writeInt(body.length);
        d.write(name);
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    /** The "update": a small zip with a note, not an Android package, so the app's check rejects it. */
    static byte[] notAnApk() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the zip writes its central directory, so the bytes are taken only after the
            // try.
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("README.txt"));
                zip.write(("Served by the stand-in shop server in place of the app's update.\n"
                        + "This is not a build of the app and carries no signature.\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Wrapped unchecked so this can run in a field initializer.
            throw new IllegalStateException(e);
        }
    }

    // ---- dates ----

    /** "yyyy-MM-dd HH:mm:ss" in Tehran time to GMT, as WordPress's *_gmt columns. */
    static String gmt(String tehran) {
        try {
            // The Tehran offset is applied for that instant, so "... 12:00:00" at +03:30 becomes
            // "... 08:30:00".
            return LocalDateTime.parse(tehran, DATE_TIME).atZone(TEHRAN)
                    .withZoneSameInstant(ZoneOffset.UTC).format(DATE_TIME);
        } catch (RuntimeException e) {
            // Empty or malformed dates give this all-zero value instead of an exception.
            return "0000-00-00 00:00:00";
        }
    }

    /** The Jalali (Solar Hijri) date "yyyy/MM/dd" of a "yyyy-MM-dd..." date. */
    static String jalali(String date) {
        // Only the first 10 characters are read; shorter input gives "", and a bad day throws
        // DateTimeParseException.
        if (date.length() < 10) return "";
        LocalDate d = LocalDate.parse(date.substring(0, 10));
        int[] before = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        // gy2 is the next year from March on, so the leap-day terms count the year's own 29
        // February only once it has passed.
        int gy = d.getYear(), gm = d.getMonthValue(), gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + d.getDayOfMonth() + before[gm - 1];
        // The day count is split into blocks of 12053 days, then of 1461 (4 × 365 + 1), each
        // adding its years; the remainder is the day of the year from 0, and a remainder past 365
        // means the 366-day first year of the four is over.
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // Months 1 to 6 have 31 days and the rest 30: a day index of 200 gives month 7 + 14 / 30 =
        // 7 and day 1 + 14 = 15.
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format("%04d/%02d/%02d", jy, jm, jd);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            // b & 0xFF makes each byte 0 to 255, so it prints as two lowercase hex digits.
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            // Every Java platform must provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    // ---- data helpers ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        // Anything not a Map, null included, reads as a new empty map, so missing keys look empty;
        // writes to that map reach nothing.
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        // As map: anything not a List reads as a new empty list.
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    static long num(Object o) {
        // Numbers are truncated: 4.9 gives 4.
        if (o instanceof Number) return ((Number) o).longValue();
        // Strings are parsed after trimming; anything else gives 0.
        return o instanceof String ? toLong((String) o) : 0;
    }

    static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            // "abc", "" or a number outside long's range give 0.
            return 0;
        }
    }

    static String str(Object o) {
        // null becomes ""; numbers print plainly, 5 as "5".
        return o == null ? "" : String.valueOf(o);
    }

    static boolean bool(Object o) {
        // Only true, "true" and "yes" count; "1" and 1 are false.
        return Boolean.TRUE.equals(o) || "true".equals(o) || "yes".equals(o);
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments pair up as key, value: a trailing key without a value is dropped, and a
        // non-String key throws ClassCastException. Insertion order becomes the JSON key order.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static List<Object> arr(Object... items) {
        // A new ArrayList, so callers may add to it.
        return new ArrayList<>(Arrays.asList(items));
    }

    // ---- JSON ----

    /** A small JSON reader (into Map, List, String, Long, Double, Boolean, null) and writer. */
    static final class Json {
        /**
         * s is the whole text and i the read position, moved forward by every reader method.
         */
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json r = new Json(text);
            Object v = r.value();
            r.space();
            // Only whitespace may follow the value: "{} x" fails.
            if (r.i < r.s.length()) throw r.error("text after the value");
            return v;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    space();
                    String key = string();
                    expect(':');
                    // A repeated key keeps the last value.
                    m.put(key, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            // Matched as a prefix, so "nullx" reads null and then fails on the x.
            for (String word : new String[]{"true", "false", "null"})
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            // Takes the longest run of number characters; an empty run, as at an unexpected
            // letter, fails in Double.valueOf and is reported as a bad value.
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                // Integers of up to 18 digits are Long; more digits, a fraction or an exponent
                // give Double, so 20 digits lose precision.
                return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
            } catch (NumberFormatException e) {
                throw error("bad value");
            }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error("expected a string");
            i++;
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                // Any other char, raw control chars included, is taken as it is.
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw error("unterminated string");
                char e = s.charAt(i++);
                if (e == 'u') {
                    if (i + 4 > s.length()) throw error("bad escape");
                    // Exactly four hex digits; a surrogate pair arrives as two escapes whose chars
                    // join into one character, and bad hex throws NumberFormatException, itself an
                    // IllegalArgumentException.
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else { // \" \\ \/ \b \f \n \r \t
                    int k = "\"\\/bfnrt".indexOf(e);
                    if (k < 0) throw error("bad escape");
                    b.append("\"\\/\b\f\n\r\t".charAt(k));
                }
            }
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        /**
         * Skips whitespace first, so callers need not.
         */
        private boolean eat(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) throw error("expected '" + c + "'");
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        static void write(StringBuilder sb, Object v) {
            if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep);
                    // Keys are written as strings whatever their type.
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object item : (List<?>) v) {
                    sb.append(sep);
                    write(sb, item);
                    sep = ",";
                }
                sb.append(']');
            } else if (v instanceof Double) {
                double d = (Double) v;
                // NaN and infinities have no JSON form and go out as null.
                sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : String.valueOf(d));
            } else {
                // StringBuilder.append writes "null" for null and toString for the rest, unquoted.
                sb.append(v); // Long, Integer, Boolean, null
            }
        }
    }
}
