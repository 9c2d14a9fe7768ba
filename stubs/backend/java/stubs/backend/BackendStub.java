/*
 * Stand-in for the app's backend (part 1 of 3): the HTTP server. It stands in for the app's own
 * servers (the account and course APIs, the offline-media pages and the CDN), which cannot be had
 * here. One JDK HttpServer on 127.0.0.1 answers every path the app calls, whatever host the app
 * spelled: the app is pointed here with -Dmath.backend=http://127.0.0.1:<port> (see Helpers).
 *
 *   java ... stubs.backend.BackendStub [port]     (default 18765; content from stubs/backend/content,
 *                                                  or -Dmath.backend.content=<folder>)
 *   BackendStub.start(port) / BackendStub.stop()   for tests; reset() and account(id) for their setup.
 *
 * Parameters are read from the form body, the query and the headers, in that order, names in any
 * case (the app sends its map both as query and as headers). Errors are a 4xx status with
 * {"Error": ..., "Message": ...}. JSON answers are gzipped when the request accepts gzip.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public final class BackendStub {

    public static final int DEFAULT_PORT = 18765;
    public static final String DEMO_USER = "demo@example.com";
    public static final String DEMO_PASSWORD = "123456";
    public static final int DEMO_USER_ID = 1001;
    /** Where a running server is noted, so a second class loader (another test sandbox) can stop it. */
    private static final String RUNNING_KEY = "stubs.backend.running.";

    private static BackendStub running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final CourseContent content;
    private final BackendStore store;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private BackendStub(int port, File contentDir) throws IOException {
        content = new CourseContent(contentDir);
        store = new BackendStore(content);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port), or returns the one already running. */
    public static synchronized BackendStub start(int port) {
        if (running != null && (port == 0 || running.port() == port)) return running;
        stop();
        Object other = System.getProperties().get(RUNNING_KEY + port);
        if (other instanceof AutoCloseable) {
            try {
                ((AutoCloseable) other).close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            running = new BackendStub(port, contentDir());
        } catch (BindException e) {
            throw new IllegalStateException("Port " + port + " is taken: is another stand-in running?", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final BackendStub started = running;
        System.getProperties().put(RUNNING_KEY + started.port(), new AutoCloseable() {
            @Override
            public void close() {
                started.shutdown();
            }
        });
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.shutdown();
            running = null;
        }
    }

    private void shutdown() {
        System.getProperties().remove(RUNNING_KEY + port());
        server.stop(0);
        executor.shutdownNow();
        if (running == this) running = null;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base the app's -Dmath.backend must name, e.g. http://127.0.0.1:18765. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Forgets every change: accounts, tokens and records go back to the seeded ones. */
    public void reset() {
        store.seed();
    }

    /** An account as the server keeps it. Billing answers unpaid: only a test's own code sets paid. */
    public BackendStore.Account account(int userId) {
        return store.account(userId);
    }

    /** Makes every token of the account expire now. */
    public void expireTokens(int userId) {
        store.expireTokens(userId);
    }

    private static File contentDir() {
        String set = System.getProperty("math.backend.content");
        if (set != null && !set.isEmpty()) return new File(set);
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/backend/content");
            if (f.isDirectory()) return f;
        }
        return new File("stubs/backend/content");
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendStub stub = start(port);
        System.out.println("Backend stand-in on " + stub.baseUrl() + " (content " + stub.content.root()
                + "); run the app with -Dmath.backend=" + stub.baseUrl());
    }

    /* ------------------------------------------ routing ------------------------------------------ */

    private static final class Call {
        String method;
        String path;
        String base;
        final Map<String, String> form = new HashMap<>();
        final Map<String, String> query = new HashMap<>();
        Headers headers;
        boolean gzip;

        /** Form body first, then query, then header; names in any case. Null when absent. */
        String param(String name) {
            String key = name.toLowerCase(Locale.US);
            if (form.containsKey(key)) return form.get(key);
            if (query.containsKey(key)) return query.get(key);
            return headers.getFirst(name);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Call call = new Call();
        try {
            call.method = exchange.getRequestMethod().toUpperCase(Locale.US);
            call.path = exchange.getRequestURI().getPath();
            call.headers = exchange.getRequestHeaders();
            String host = call.headers.getFirst("Host");
            call.base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
            String accept = call.headers.getFirst("Accept-Encoding");
            call.gzip = accept != null && accept.toLowerCase(Locale.US).contains("gzip");
            parse(exchange.getRequestURI().getRawQuery(), call.query);
            byte[] body = readAll(exchange.getRequestBody());
            String type = call.headers.getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.toLowerCase(Locale.US).contains("x-www-form-urlencoded")))
                parse(new String(body, StandardCharsets.UTF_8), call.form);
            route(exchange, call);
        } catch (BackendStore.ApiError e) {
            error(exchange, call, e.status, e.error, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(exchange, call, 500, "ServerError", "Đã xảy ra lỗi, vui lòng thử lại.");
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange ex, Call call) throws IOException {
        String p = call.path.length() > 1 && call.path.endsWith("/") ? call.path.substring(0, call.path.length() - 1) : call.path;
        String path = p.toLowerCase(Locale.US);
        if (path.startsWith("/data/")) {
            media(ex, call);
        } else if (path.equals("/v1/account/login")) {
            method(call, "POST");
            json(ex, call, 200, store.tokenJson(store.login(call.param("UserName"), call.param("Password"), call.param("appId"))));
        } else if (path.equals("/v1/account/oauth/login")) {
            method(call, "POST");
            json(ex, call, 200, store.tokenJson(store.oauthLogin(call.param("AccessToken"), call.param("ProviderName"), call.param("appId"))));
        } else if (path.equals("/v1/account/signup")) {
            method(call, "POST");
            json(ex, call, 200, store.tokenJson(store.signUp(call.param("UserName"), call.param("Password"), call.param("appId"))));
        } else if (path.equals("/v1/account/profile")) {
            method(call, "GET", "POST");
            BackendStore.Account a = store.requireAccount(token(call));
            if (call.method.equals("POST")) store.updateProfile(a, call.form.get("name"), call.form.get("birthday"), call.form.get("gender"));
            json(ex, call, 200, store.profileJson(a, call.base));
        } else if (path.equals("/v1/courses/sections")) {
            method(call, "GET");
            json(ex, call, 200, content.sections(course(call.param("courseId")), call.param("type")));
        } else if (path.equals("/v1/courses/usercourses")) {
            method(call, "GET");
            userCourses(ex, call);
        } else if (path.equals("/v1/courses/usercourse")) {
            method(call, "POST");
            saveUserCourse(ex, call);
        } else if (path.equals("/v1/courses/wallets")) {
            method(call, "GET");
            wallets(ex, call);
        } else if (path.equals("/v1/courses/shop/subscriptions")) {
            method(call, "GET");
            json(ex, call, 200, array(store.subscriptions(store.requireAccount(token(call)))));
        } else if (path.equals("/hoc/offline/getofflinemedia")) {
            method(call, "POST");
            CourseContent.Course c = course(call.param("courseId"));
            byte[] zip = content.zipSection(section(c, call.param("sectionId")));
            send(ex, 200, "application/zip", zip, false);
        } else if (path.equals("/hoc/offline/getofflinemediainfo")) {
            method(call, "POST");
            CourseContent.Course c = course(call.param("courseId"));
            JsonObject info = new JsonObject();
            info.addProperty("Status", 1);
            info.addProperty("LastUpdateTime", BackendStore.msDate(content.lastUpdate(c, section(c, call.param("sectionId")))));
            info.addProperty("Message", "");
            json(ex, call, 200, info);
        } else if (path.equals("/account/recovery")) {
            method(call, "GET");
            String page = "<!DOCTYPE html><html lang=\"vi\"><head><meta charset=\"utf-8\"><title>Khôi phục mật khẩu</title></head>"
                    + "<body><h1>Khôi phục mật khẩu</h1><p>Máy chủ thay thế không gửi thư đặt lại mật khẩu. "
                    + "Hãy đăng ký tài khoản mới hoặc đăng nhập bằng tài khoản đã có.</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), false);
        } else {
            throw new BackendStore.ApiError(404, "NotFound", "Không tìm thấy địa chỉ " + call.path + ".");
        }
    }

    private static void method(Call call, String... allowed) {
        for (String m : allowed) if (m.equals(call.method)) return;
        throw new BackendStore.ApiError(405, "MethodNotAllowed", "Phương thức " + call.method + " không được hỗ trợ.");
    }

    private static String token(Call call) {
        String t = call.param("token");
        return t != null ? t : call.param("tokenId");
    }

    private static int integer(String value, String name) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            throw new BackendStore.ApiError(400, "InvalidRequest", "Tham số " + name + " không hợp lệ.");
        }
    }

    private CourseContent.Course course(String courseId) {
        CourseContent.Course c = content.course(integer(courseId, "courseId"));
        if (c == null) throw new BackendStore.ApiError(404, "CourseNotFound", "Không tìm thấy khóa học.");
        return c;
    }

    private static JsonObject section(CourseContent.Course c, String sectionId) {
        JsonObject s = c.topLevel.get(integer(sectionId, "sectionId"));
        if (s == null) throw new BackendStore.ApiError(404, "SectionNotFound", "Không tìm thấy chương học.");
        return s;
    }

    /** User (IsAuthenticated false for a missing or expired token), Wallets, UserCourses, Course. */
    private void userCourses(HttpExchange ex, Call call) throws IOException {
        CourseContent.Course c = course(call.param("courseId"));
        BackendStore.Account a = store.accountOf(token(call));
        JsonObject o = new JsonObject();
        o.add("User", store.userJson(a, call.base));
        o.add("Wallets", array(a == null ? null : store.wallets(a, c, call.base)));
        o.add("UserCourses", array(a == null ? null : store.records(a.userId, c.courseId, call.param("type"))));
        o.add("Course", store.courseJson(c, a));
        json(ex, call, 200, o);
    }

    private void saveUserCourse(HttpExchange ex, Call call) throws IOException {
        BackendStore.Account a = store.requireAccount(token(call));
        CourseContent.Course c = course(call.param("courseId"));
        int key = integer(call.param("key"), "key");
        int value = integer(call.param("value"), "value");
        String type = call.param("type");
        if (BackendStore.isBlank(type)) throw new BackendStore.ApiError(400, "InvalidType", "Thiếu loại dữ liệu.");
        if (!c.nodes.containsKey(key)) throw new BackendStore.ApiError(400, "InvalidKey", "Không tìm thấy bài học " + key + ".");
        json(ex, call, 200, BackendStore.recordJson(store.saveRecord(a.userId, c.courseId, key, value, type)));
    }

    /** With userId: that user's wallets. Otherwise with courseId: the course's board. */
    private void wallets(HttpExchange ex, Call call) throws IOException {
        String userId = call.param("userId");
        if (!BackendStore.isBlank(userId)) {
            json(ex, call, 200, array(store.userWallets(integer(userId, "userId"), call.param("courseType"), call.param("type"), call.base)));
        } else if (!BackendStore.isBlank(call.param("courseId"))) {
            json(ex, call, 200, array(store.board(course(call.param("courseId")), call.param("type"), call.param("sort"), call.base)));
        } else {
            throw new BackendStore.ApiError(400, "InvalidRequest", "Thiếu mã khóa học hoặc mã người dùng.");
        }
    }

    /** The CDN: files under content/data. */
    private void media(HttpExchange ex, Call call) throws IOException {
        method(call, "GET", "HEAD");
        File f = content.mediaFile(URLDecoder.decode(call.path, "UTF-8"));
        if (f == null) throw new BackendStore.ApiError(404, "FileNotFound", "Không tìm thấy tệp " + call.path + ".");
        String name = f.getName().toLowerCase(Locale.US);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        if (call.method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, 200, type, Files.readAllBytes(f.toPath()), false);
        }
    }

    /* ------------------------------------------ replies ------------------------------------------ */

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        if (list != null) for (JsonObject o : list) a.add(o);
        return a;
    }

    private void json(HttpExchange ex, Call call, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8), call.gzip);
    }

    private void error(HttpExchange ex, Call call, int status, String error, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("Error", error);
        o.addProperty("Message", message);
        if (status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        json(ex, call, status, o);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void parse(String raw, Map<String, String> into) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(k.toLowerCase(Locale.US), v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
