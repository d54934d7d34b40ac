/*
 * Stand-in for the app's REST backend server, which can't be had here. It listens on 127.0.0.1
 * only, keeps its data in memory (a Gson JsonObject loaded fresh from seed.json on each start)
 * and really works on it: logins issue tokens, sells are added and deleted, views are counted.
 * Replies use the app's envelope: {"success":true,"data":...} or, with HTTP status N,
 * {"success":false,"rcode":N,"error":"..."}. Only the JDK's com.sun.net.httpserver and Gson are used.
 */
package com.alvimex.alvimex.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubBackend {

    /** A failed call: becomes HTTP status {@code code} with the error envelope. */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** What a handler gets: the caller (null on open calls without a valid token), params, ids in the path. */
    static class Req {
        JsonObject me;
        String city;
        Map<String, String> params;
        List<Long> ids;

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        int i(String name, int def) throws Fail {
            String v = p(name);
            if (v.isEmpty()) return def;
            try {
                return Math.max(0, Integer.parseInt(v));
            } catch (NumberFormatException e) {
                throw new Fail(400, "Invalid number for " + name);
            }
        }

        long id() {
            return ids.get(0);
        }
    }

    interface Handler {
        JsonElement handle(Req r) throws Fail;
    }

    private static final Comparator<JsonObject> BY_NAME = (a, b) -> str(a, "name").compareToIgnoreCase(str(b, "name"));
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList(
            "POST /user/login", "POST /user/register", "POST /user/feedback", "GET /app/info"));

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Handler> routes = new HashMap<>();
    private final JsonObject db;
    private final HttpServer server;
    private final ExecutorService executor;
    private final byte[] adPng;

    private StubBackend(int port) throws IOException {
        db = loadSeed();
        db.add("sessions", new JsonObject());
        adPng = png(480, 80, 0x2E7D32);
        registerRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    public static StubBackend start(int port) throws IOException {
        return new StubBackend(port);
    }

    public String baseUrl() {
        return root() + "/rest";
    }

    public String adsJsonUrl() {
        return root() + "/things/ads.json";
    }

    public JsonObject db() {
        return db;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.baseUrl());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            backend.stop();
        }
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static JsonObject loadSeed() throws IOException {
        try (InputStream in = StubBackend.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    // ---------------------------------------------------------------- routes

    private void on(String key, Handler h) {
        routes.put(key, h);
    }

    private void registerRoutes() {
        // user and session
        on("POST /user/login", this::login);
        on("GET /user", r -> userJson(r.me));
        on("GET /user/detail", r -> userJson(r.me));
        on("PUT /user/#/self", this::updateSelf);
        on("POST /user/register", this::register);
        on("POST /user/feedback", r -> {
            JsonObject f = new JsonObject();
            f.addProperty("subject", r.p("subject"));
            f.addProperty("msg_body", r.p("msg_body"));
            if (r.me != null) f.addProperty("user_id", lng(r.me, "id"));
            f.addProperty("created", Instant.now().toString());
            db.getAsJsonArray("feedback").add(f);
            return new JsonPrimitive(true);
        });
        on("GET /app/info", r -> db.get("app_info"));
        on("GET /user/message", r -> db.get("message"));
        on("GET /user/sell/purchase/config", r -> db.getAsJsonObject("config").get("show_sell_purchase"));
        on("GET /city", r -> db.get("cities"));

        // products
        on("GET /user/product", r -> page(filter("products", p -> true), r));
        on("GET /user/product/filter", r -> page(filter("products", p -> contains(p, "name", r.p("name"))), r));
        on("GET /user/product/#/distributor", r -> {
            long id = lng(need("products", r.id(), "Product"), "id");
            return distributorsJson(cityDistributors(r, d -> carries(d).contains(id)), Integer.MAX_VALUE);
        });

        // distributors
        on("GET /user/distributor", r -> distributorsJson(cityDistributors(r, d -> true), Integer.MAX_VALUE));
        on("GET /user/distributor/#/contact", r -> {
            JsonElement c = need("distributors", r.id(), "Distributor").get("contacts");
            return c == null ? new JsonArray() : c;
        });
        on("GET /user/distributor/#/product", r -> {
            JsonArray out = new JsonArray();
            int limit = r.i("limit", Integer.MAX_VALUE);
            for (long pid : carries(need("distributors", r.id(), "Distributor"))) {
                JsonObject p = find("products", pid);
                if (p != null && out.size() < limit) out.add(productJson(p));
            }
            return out;
        });
        on("GET /user/distributor/#/company", r -> {
            Map<Long, JsonObject> companies = new HashMap<>();
            for (long pid : carries(need("distributors", r.id(), "Distributor"))) {
                JsonObject p = find("products", pid);
                JsonObject c = p == null ? null : find("companies", lng(p, "company_id"));
                if (c != null) companies.put(lng(c, "id"), c);
            }
            List<JsonObject> list = new ArrayList<>(companies.values());
            list.sort(BY_NAME);
            return companiesJson(list, Integer.MAX_VALUE);
        });
        on("GET /user/distributor/filter/company/#", r -> {
            long cid = lng(need("companies", r.id(), "Company"), "id");
            Set<Long> pids = new HashSet<>();
            for (JsonObject p : filter("products", p -> lng(p, "company_id") == cid)) pids.add(lng(p, "id"));
            List<JsonObject> list = cityDistributors(r, d -> carries(d).stream().anyMatch(pids::contains));
            return distributorsJson(list, r.i("limit", Integer.MAX_VALUE));
        });

        // companies
        on("GET /user/company", r -> companiesJson(filter("companies", c -> true), r.i("limit", Integer.MAX_VALUE)));
        on("GET /user/company/filter", r ->
                companiesJson(filter("companies", c -> contains(c, "name", r.p("name"))), r.i("limit", Integer.MAX_VALUE)));

        // stock for sale ("sells")
        on("POST /user/sell", this::addSell);
        on("GET /user/sell", r -> sellNames(r, ""));
        on("GET /user/sell/filter/name", r -> sellNames(r, r.p("product_name")));
        on("GET /user/sell/filter/name/detail", r -> sellsJson(filter("sells",
                s -> lng(s, "user_id") != lng(r.me, "id") && str(s, "product_name").equalsIgnoreCase(r.p("product_name")))));
        on("GET /user/sell/filter/user", r -> sellsJson(filter("sells", s -> lng(s, "user_id") == lng(r.me, "id"))));
        on("DELETE /user/sell/#", r -> {
            JsonObject s = find("sells", r.id());
            if (s == null || lng(s, "user_id") != lng(r.me, "id")) throw new Fail(404, "Sell not found");
            db.getAsJsonArray("sells").remove(s);
            return new JsonPrimitive(true);
        });
        on("POST /user/sp/count", r -> {
            JsonObject s;
            try {
                s = find("sells", Long.parseLong(r.p("user_sell_purchase_id")));
            } catch (NumberFormatException e) {
                s = null;
            }
            if (s == null) throw new Fail(404, "Sell not found");
            s.addProperty("view_count", lng(s, "view_count") + 1);
            return new JsonPrimitive(true);
        });
    }

    private JsonElement login(Req r) throws Fail {
        List<JsonObject> found = filter("users", u -> str(u, "phone").equals(r.p("phone")));
        JsonObject u = found.isEmpty() ? null : found.get(0);
        if (u == null || !str(u, "password").equals(r.p("password"))) {
            throw new Fail(404, "The phone or password you entered is not correct.");
        }
        String bound = str(u, "device_uuid");
        String device = r.p("device_uuid");
        if (!bound.isEmpty() && !bound.equals(device)) throw new Fail(456, "Account is bound to another device");
        if (bound.isEmpty() && !device.isEmpty()) u.addProperty("device_uuid", device);
        String token = UUID.randomUUID().toString();
        db.getAsJsonObject("sessions").addProperty(token, lng(u, "id"));
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.add("user", userJson(u));
        return data;
    }

    private JsonElement updateSelf(Req r) throws Fail {
        if (r.id() != lng(r.me, "id")) throw new Fail(403, "Not allowed");
        if (r.p("name").isEmpty()) throw new Fail(400, "Name is required");
        r.me.addProperty("name", r.p("name"));
        if (r.params.containsKey("address")) r.me.addProperty("address", r.p("address"));
        return userJson(r.me);
    }

    private JsonElement register(Req r) throws Fail {
        String phone = r.p("phone");
        if (r.p("name").isEmpty() || phone.isEmpty()) throw new Fail(400, "Name and phone are required");
        if (!filter("users", u -> str(u, "phone").equals(phone)).isEmpty()
                || !filter("registrations", u -> str(u, "phone").equals(phone)).isEmpty()) {
            throw new Fail(409, "This phone number is already registered");
        }
        JsonObject reg = new JsonObject();
        reg.addProperty("id", nextId("registrations"));
        for (String k : new String[]{"name", "phone", "email", "address", "dl1_no", "dl2_no"}) {
            if (r.params.containsKey(k)) reg.addProperty(k, r.p(k));
        }
        reg.addProperty("created", Instant.now().toString());
        db.getAsJsonArray("registrations").add(reg);
        return reg;
    }

    private JsonElement addSell(Req r) throws Fail {
        if (r.p("product_name").isEmpty()) throw new Fail(400, "Product name is required");
        JsonObject s = new JsonObject();
        s.addProperty("id", nextId("sells"));
        for (String k : new String[]{"product_name", "mrp", "quantity", "expiry_date"}) {
            if (r.params.containsKey(k)) s.addProperty(k, r.p(k));
        }
        s.addProperty("view_count", 0);
        s.addProperty("user_id", lng(r.me, "id"));
        db.getAsJsonArray("sells").add(s);
        return s;
    }

    /** Distinct names (ignoring case) of other users' sells containing {@code part}, sorted, paged. */
    private JsonElement sellNames(Req r, String part) throws Fail {
        TreeMap<String, String> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (JsonObject s : filter("sells", s -> lng(s, "user_id") != lng(r.me, "id") && contains(s, "product_name", part))) {
            names.putIfAbsent(str(s, "product_name"), str(s, "product_name"));
        }
        List<JsonObject> list = new ArrayList<>();
        for (String n : names.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("product_name", n);
            list.add(o);
        }
        int start = r.i("start", 0), limit = r.i("limit", 25);
        JsonArray out = new JsonArray();
        for (int i = start; i < list.size() && i < (long) start + limit; i++) out.add(list.get(i));
        return out;
    }

    // ---------------------------------------------------------------- data helpers

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long lng(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static boolean contains(JsonObject o, String key, String part) {
        return str(o, key).toLowerCase().contains(part.toLowerCase());
    }

    /** The rows of a table matching {@code keep}; tables with names are sorted by name. */
    private List<JsonObject> filter(String table, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(table)) {
            if (keep.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        }
        if (!out.isEmpty() && out.get(0).has("name")) out.sort(BY_NAME);
        return out;
    }

    private JsonObject find(String table, long id) {
        List<JsonObject> found = filter(table, o -> lng(o, "id") == id);
        return found.isEmpty() ? null : found.get(0);
    }

    private JsonObject need(String table, long id, String what) throws Fail {
        JsonObject o = find(table, id);
        if (o == null) throw new Fail(404, what + " not found");
        return o;
    }

    private long nextId(String table) {
        long max = 0;
        for (JsonElement e : db.getAsJsonArray(table)) max = Math.max(max, lng(e.getAsJsonObject(), "id"));
        return max + 1;
    }

    private static List<Long> carries(JsonObject distributor) {
        List<Long> ids = new ArrayList<>();
        JsonArray a = distributor.getAsJsonArray("product_ids");
        if (a != null) for (JsonElement e : a) ids.add(e.getAsLong());
        return ids;
    }

    /** Distributors in the request's city (the city header, else the caller's city), by name. */
    private List<JsonObject> cityDistributors(Req r, Predicate<JsonObject> keep) {
        return filter("distributors", d -> str(d, "city").equalsIgnoreCase(r.city) && keep.test(d));
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            JsonElement v = from.get(k);
            if (v != null && !v.isJsonNull()) o.add(k, v.deepCopy());
        }
        return o;
    }

    private static JsonObject userJson(JsonObject u) {
        return copy(u, "id", "phone", "name", "city", "address");
    }

    private JsonObject productJson(JsonObject p) {
        JsonObject o = copy(p, "id", "name");
        JsonObject c = find("companies", lng(p, "company_id"));
        if (c != null) o.add("company", copy(c, "id", "name"));
        return o;
    }

    private JsonArray page(List<JsonObject> products, Req r) throws Fail {
        int start = r.i("start", 0), limit = r.i("limit", 25);
        JsonArray out = new JsonArray();
        for (int i = start; i < products.size() && i < (long) start + limit; i++) out.add(productJson(products.get(i)));
        return out;
    }

    private static JsonArray distributorsJson(List<JsonObject> list, int limit) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < list.size() && i < limit; i++) {
            out.add(copy(list.get(i), "id", "name", "address", "city", "email", "dl1_no", "dl2_no"));
        }
        return out;
    }

    private static JsonArray companiesJson(List<JsonObject> list, int limit) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < list.size() && i < limit; i++) out.add(copy(list.get(i), "id", "name"));
        return out;
    }

    private JsonArray sellsJson(List<JsonObject> sells) {
        JsonArray out = new JsonArray();
        for (JsonObject s : sells) {
            JsonObject o = copy(s, "id", "product_name", "mrp", "quantity", "expiry_date", "view_count", "user_id");
            JsonObject owner = find("users", lng(s, "user_id"));
            if (owner != null) o.add("user", userJson(owner));
            out.add(o);
        }
        return out;
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/things/ads.json") && method.equals("GET")) {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(adsJson()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/things/ad.png") && method.equals("GET")) {
                send(ex, 200, "image/png", adPng);
            } else if (path.startsWith("/rest/")) {
                Map<String, String> params = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), params);
                if (!method.equals("GET")) parseForm(new String(body, StandardCharsets.UTF_8), params);
                JsonElement data;
                try {
                    data = call(method, path.substring("/rest".length()), params,
                            ex.getRequestHeaders().getFirst("token"), ex.getRequestHeaders().getFirst("city"));
                } catch (Fail f) {
                    sendError(ex, f.code, f.getMessage());
                    return;
                }
                JsonObject env = new JsonObject();
                env.addProperty("success", true);
                env.add("data", data);
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
            } else {
                sendError(ex, 404, "Not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(ex, 500, "Internal error: " + e);
        } finally {
            ex.close();
        }
    }

    /** Routes "METHOD /path" (numeric segments become "#") to its handler, checking the token first. */
    private JsonElement call(String method, String path, Map<String, String> params, String token, String city) throws Fail {
        Req r = new Req();
        r.params = params;
        r.ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(method).append(' ');
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            if (seg.matches("\\d{1,18}")) {
                key.append("/#");
                r.ids.add(Long.parseLong(seg));
            } else {
                key.append('/').append(seg);
            }
        }
        Handler h = routes.get(key.toString());
        if (h == null) throw new Fail(404, "Not found");
        synchronized (db) {
            JsonElement uid = token == null ? null : db.getAsJsonObject("sessions").get(token);
            r.me = uid == null ? null : find("users", uid.getAsLong());
            if (r.me == null && !OPEN.contains(key.toString())) throw new Fail(401, "Invalid session");
            r.city = city != null && !city.trim().isEmpty() ? city.trim() : r.me == null ? "" : str(r.me, "city");
            JsonElement data = h.handle(r);
            return data == null ? JsonNull.INSTANCE : data.deepCopy(); // copied: serialized outside the lock
        }
    }

    private JsonObject adsJson() {
        synchronized (db) {
            JsonObject ads = db.getAsJsonObject("ads").deepCopy();
            for (JsonElement e : ads.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                if (str(item, "img_url").startsWith("/")) item.addProperty("img_url", root() + str(item, "img_url"));
            }
            return ads;
        }
    }

    private void sendError(HttpExchange ex, int code, String message) throws IOException {
        JsonObject env = new JsonObject();
        env.addProperty("success", false);
        env.addProperty("rcode", code);
        env.addProperty("error", message);
        send(ex, code, "application/json; charset=utf-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** A solid-colour RGB PNG built by hand (no AWT). */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w]; // filter byte 0, then RGB triples
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit depth, truecolour, default compression/filter/interlace
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
