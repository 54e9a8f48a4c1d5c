/*
 * Base for tests that need the shop server. Before each test it starts ShopServer on a free port
 * with the JSON data file, then sets the JVM's http and https proxy properties so the app's
 * requests reach it; after each test it stops the server and any relay. relayPosts puts a
 * recording forwarder in front of the server for plain http only. The static helpers drive the
 * Robolectric main looper while real threads run, open activities, build cart products, open the
 * app's database and collect on-screen text.
 */
package com.altavex.asranehshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altavex.asranehshop.database.ShopDatabase;
import com.altavex.shopserver.ShopServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs each test against a fresh shop-server stand-in, reached the way a device's proxy setting
 * would send the app's requests.
 */
public abstract class ShopTest {

    /**
     * Set with -Dshop.data; the default path is relative to the working directory.
     */
    protected static final Path DATA = Paths.get(System.getProperty("shop.data", "stubs/server/shop-data.json"));
    protected HttpServer server;
    private HttpServer relay;

    @Before
    public void startServer() throws IOException {
        startServer(DATA);
    }

    /** Restarts the stand-in on the default data with one piece of text replaced. */
    protected void startServer(String text, String replacement) throws IOException {
        // The data is written to a temp file so the default file stays unchanged. String.replace
        // swaps every occurrence of the text.
        Path data = Files.createTempFile("shop-data", ".json");
        Files.write(data, new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8)
                .replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        startServer(data);
    }

    private void startServer(Path data) throws IOException {
        // Stops any earlier server and relay first, so a restart within a test never leaves two
        // running.
        stopServer();
        // Port 0 lets the system choose a free port, read back below.
        server = ShopServer.start(0, data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        // https is sent to the separate proxy port that ShopServer.httpsProxyPort reports, not to
        // the server's own port.
        System.setProperty("https.proxyPort", String.valueOf(ShopServer.httpsProxyPort(server)));
    }

    @After
    public void stopServer() {
        // Both checks let this run when nothing was started, as it does from startServer on the
        // first call.
        if (server != null)
            ShopServer.stop(server);
        server = null;
        if (relay != null)
            relay.stop(0);
        relay = null;
    }

    /**
     * Puts a relay between the app and the stand-in; it keeps each post the app makes, decoded,
     * with the stand-in's answer on the lines after it.
     */
    protected List<String> relayPosts() throws IOException {
        // The relay's handler adds entries on the server's threads while the test reads them,
        // hence a copy-on-write list.
        final List<String> posts = new CopyOnWriteArrayList<>();
        final Proxy standIn = new Proxy(Proxy.Type.HTTP, server.getAddress());
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            // Requests that come through a proxy carry an absolute URI, so it can be turned
            // straight into a URL.
            HttpURLConnection connection = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(standIn);
            connection.setRequestMethod(exchange.getRequestMethod());
            // Only requests with a body are given its Content-Type and forwarded with an output
            // stream.
            if (body.length > 0) {
                connection.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                connection.setDoOutput(true);
                connection.getOutputStream().write(body);
            }
            // HttpURLConnection throws from getInputStream for status 400 and above, so the error
            // stream is read there.
            byte[] answer = readAll(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (body.length > 0)
                posts.add(URLDecoder.decode(new String(body, "UTF-8"), "UTF-8") + "\n" + new String(answer, "UTF-8"));
            exchange.getResponseHeaders().set("Content-Type", connection.getContentType());
            // The answer's length is sent as a fixed Content-Length before the body is written.
            exchange.sendResponseHeaders(connection.getResponseCode(), answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        relay.start();
        System.setProperty("http.proxyPort", String.valueOf(relay.getAddress().getPort()));
        return posts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Runs the main looper in 100 ms steps, giving the network threads real time to answer. */
    public static void run(int millis) {
        // millis is rounded up to whole 100 ms steps: run(150) runs two steps.
        for (int i = 0; i < millis; i += 100) {
            try {
                // The 20 ms of real sleep gives background network threads time to deliver what
                // the next looper step will process.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Runs the looper until the condition holds: for 15 s of clock, or longer while less than 10 s
     * of real time has passed, so that a slow machine's network threads can answer too.
     */
    public static boolean runUntil(Callable<Boolean> condition) throws Exception {
        long start = System.currentTimeMillis();
        // Runs at least 150 steps, or 15 s of looper time at about 20 ms real time each, and keeps
        // going past that while under 10 s of wall time. The condition is checked once more after
        // the last step.
        for (int i = 0; i < 150 || System.currentTimeMillis() - start < 10000; i++) {
            if (condition.call())
                return true;
            run(100);
        }
        return condition.call();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through creation, start and resume until it is visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that the given one started last. */
    public static Activity openNext(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so each start is
        // opened only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** A cart line as the product page stores it, titled "p" and its id. */
    public static Product product(long id, long price, long regularPrice, int quantity, int... categories) {
        Product product = new Product();
        product.productId = id;
        product.title = "p" + id;
        product.imageUrl = "http://shop.example/" + id + ".jpg";
        product.price = price;
        product.regularPrice = regularPrice;
        product.quantity = quantity;
        // Stores the categories array as given.
        product.categoryIds = categories;
        return product;
    }

    /** The app's database, opened the way its screens open it. */
    public static SQLiteDatabase db() {
        // Uses the same file name as the app, so tests see and change the app's own rows.
        return RuntimeEnvironment.getApplication().openOrCreateDatabase(ShopDatabase.databaseFileName, Context.MODE_PRIVATE, null);
    }

    /** The text of one TextView on the screen. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every visible text under the view, one a line. */
    public static String texts(View view) {
        // A view that is GONE or INVISIBLE is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder out = new StringBuilder();
        // Empty texts add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
