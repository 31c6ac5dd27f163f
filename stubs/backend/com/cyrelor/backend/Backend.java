// Stand-in for the product's backend server: the REST API of ApiClient, served from stubs/backend/data on 127.0.0.1.
package com.cyrelor.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small HTTP server for the app's ApiClient: catalog, config, accounts and sessions (cookie
 * "session"), password reset, free claims, purchases, subscriptions, search, work packages and
 * device tokens. API paths are under /api/, cover images under /images/.
 */
public final class Backend {

    /** One account, seeded from data/users.json or made by sign-up. */
    static final class Account {
        String id;
        String name;
        String email;
        String password;
        String isAuthor = "false";
        List<String> works = new ArrayList<>();
        List<String> bundles = new ArrayList<>();
        List<JsonObject> subscriptions = new ArrayList<>();

        JsonObject toJson() {
            JsonObject user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("name", name);
            user.addProperty("email", email);
            user.addProperty("isAuthor", isAuthor);
            return user;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final File data;
    private final Catalog catalog;
    private final JsonObject config;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "backend");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<String, Account>());
    private final Map<String, Account> sessions = Collections.synchronizedMap(new HashMap<String, Account>());
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> resets = Collections.synchronizedList(new ArrayList<String>());
    private volatile int minimumVersion;
    private volatile int latestVersion;
    private volatile boolean failing;
    private int nextId = 1;

    private Backend(File data) throws IOException {
        this.data = data;
        catalog = new Catalog(new File(data, "catalog.json"));
        config = JsonParser.parseString(read(new File(data, "config.json"))).getAsJsonObject();
        minimumVersion = config.get("minimumVersion").getAsInt();
        latestVersion = config.get("latestVersion").getAsInt();
        for (Account account : GSON.fromJson(read(new File(data, "users.json")), Account[].class)) {
            accounts.put(key(account.email), account);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at a free port, with the data of stubs/backend/data. */
    public static Backend start() throws IOException {
        return new Backend(findData());
    }

    /** The Retrofit base URL, e.g. http://127.0.0.1:PORT/api/. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Sets the versions that GET config reports, as an admin would. */
    public void setVersions(int minimum, int latest) {
        minimumVersion = minimum;
        latestVersion = latest;
    }

    /** While true, every /api/ request answers 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Device tokens registered through POST devices, oldest first. */
    public List<String> registeredTokens() {
        return copy(tokens);
    }

    /** "METHOD path[?query]" of every request seen, oldest first. */
    public List<String> requests() {
        return copy(requests);
    }

    /** Emails for which a password reset was requested, oldest first. */
    public List<String> resetRequests() {
        return copy(resets);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
            if (path.startsWith("/images/") && !path.contains("..")) {
                File file = new File(data, "images/" + path.substring("/images/".length()));
                if (file.isFile()) {
                    send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
                } else {
                    error(ex, 404, "No such image");
                }
            } else if (!path.startsWith("/api/")) {
                error(ex, 404, "Not found");
            } else if (failing) {
                error(ex, 500, "The server is failing on purpose");
            } else {
                api(ex, path.substring("/api/".length()), query);
            }
        } catch (RuntimeException e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, String query) throws IOException {
        String[] p = path.split("/");
        for (int i = 0; i < p.length; i++) {
            p[i] = decode(p[i]);
        }
        String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + server.getAddress().getPort());
        Account user = signedIn(ex);
        boolean get = "GET".equals(ex.getRequestMethod());
        String type = p.length >= 2 ? typeOf(p[0]) : null;
        if (get && path.equals("config")) {
            JsonObject out = config.deepCopy();
            out.addProperty("minimumVersion", minimumVersion);
            out.addProperty("latestVersion", latestVersion);
            json(ex, 200, out);
        } else if (get && type != null && p.length == 2) {
            JsonObject item = catalog.raw(p[1], type);
            if (item == null) {
                error(ex, 404, "No " + type + " " + p[1]);
            } else {
                json(ex, 200, catalog.full(item, base));
            }
        } else if (get && "work".equals(type) && p.length == 3 && p[2].equals("package")) {
            workPackage(ex, user, p[1]);
        } else if (get && path.equals("search")) {
            search(ex, param(query, "q"), base);
        } else if (get && path.equals("user/purchases")) {
            if (user == null) {
                error(ex, 401, "Sign in first");
            } else {
                json(ex, 200, purchases(user, base));
            }
        } else if (get && path.equals("user/subscriptions")) {
            JsonArray list = new JsonArray();
            if (user != null) {
                synchronized (user) {
                    for (JsonObject s : user.subscriptions) {
                        list.add(s.deepCopy());
                    }
                }
            }
            json(ex, 200, list);
        } else if (!"POST".equals(ex.getRequestMethod())) {
            error(ex, 404, "Not found");
        } else if (path.equals("devices")) {
            String token = param(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), "token");
            if (token != null) {
                tokens.add(token);
            }
            send(ex, 200, null, null);
        } else if (path.startsWith("user/") || path.startsWith("purchases")) {
            JsonElement body = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            JsonObject params = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            account(ex, path, params, user);
        } else {
            error(ex, 404, "Not found");
        }
    }

    /** Sign-up, sign-in, sign-out, password reset, free claims and store purchases. */
    private void account(HttpExchange ex, String path, JsonObject params, Account user) throws IOException {
        String email = Catalog.str(params, "email");
        String password = Catalog.str(params, "password");
        Account known = email == null ? null : accounts.get(key(email));
        if (path.equals("user/signup")) {
            if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
                error(ex, 400, "Email and password are required");
                return;
            }
            Account account = new Account();
            account.email = email.trim();
            account.password = password;
            account.name = Catalog.str(params, "name");
            synchronized (accounts) {
                if (accounts.containsKey(key(email))) {
                    error(ex, 400, "An account with that email already exists");
                    return;
                }
                account.id = "u" + (accounts.size() + 1);
                accounts.put(key(email), account);
            }
            startSession(ex, account);
        } else if (path.equals("user/signin")) {
            if (known == null || !known.password.equals(password)) {
                error(ex, 401, "Wrong email or password");
            } else {
                startSession(ex, known);
            }
        } else if (path.equals("user/signout")) {
            String token = cookie(ex);
            if (token != null) {
                sessions.remove(token);
            }
            ex.getResponseHeaders().add("Set-Cookie", "session=; Path=/; Max-Age=0");
            send(ex, 200, null, null);
        } else if (path.equals("user/reset-password")) {
            if (known == null) {
                error(ex, 404, "No account with that email");
            } else {
                resets.add(known.email);
                error(ex, 200, null);
            }
        } else if (path.equals("purchases/free")) {
            record(ex, user, Catalog.str(params, "sku"), true);
        } else if (path.equals("purchases")) {
            record(ex, user, Catalog.str(params, "sku"), false);
        } else {
            error(ex, 404, "Not found");
        }
    }

    /** Gives the user the work or bundle with this SKU: a claim only when it is free. */
    private void record(HttpExchange ex, Account user, String sku, boolean claim) throws IOException {
        if (user == null) {
            error(ex, 401, "Sign in first");
            return;
        }
        JsonObject item = null;
        for (JsonObject candidate : catalog.all()) {
            String type = Catalog.str(candidate, "type");
            JsonArray skus = candidate.getAsJsonArray("skus");
            boolean match = sku != null && (sku.equals(Catalog.str(candidate, "id"))
                    || (skus != null && skus.contains(new JsonPrimitive(sku))));
            if (match && ("work".equals(type) || "bundle".equals(type))) {
                item = candidate;
                break;
            }
        }
        if (item == null) {
            error(ex, 404, "No item with that sku");
            return;
        }
        boolean paid = item.has("paid") && item.get("paid").getAsBoolean();
        boolean tierZero = item.has("priceTier") && item.get("priceTier").getAsInt() == 0;
        if (claim && paid && !tierZero) {
            error(ex, 403, "This item is not free");
            return;
        }
        String id = Catalog.str(item, "id");
        synchronized (user) {
            List<String> owned = "bundle".equals(Catalog.str(item, "type")) ? user.bundles : user.works;
            if (!owned.contains(id)) {
                owned.add(id);
            }
        }
        JsonObject purchase = new JsonObject();
        synchronized (this) {
            purchase.addProperty("id", "p" + nextId++);
        }
        purchase.addProperty("type", "purchase");
        purchase.addProperty("skuId", sku);
        purchase.addProperty("userId", user.id);
        json(ex, 200, purchase);
    }

    /**
     * The user's works (seeded, claimed, bought or held by a bundle of theirs), bundles and the
     * series of those works.
     */
    private JsonObject purchases(Account user, String base) {
        List<String> works = ownedWorks(user);
        List<String> bundles;
        synchronized (user) {
            bundles = new ArrayList<>(user.bundles);
        }
        Set<String> seriesIds = new LinkedHashSet<>();
        JsonArray workList = new JsonArray();
        for (String id : works) {
            JsonObject work = catalog.raw(id, "work");
            if (work != null) {
                workList.add(catalog.plain(work, base));
                if (catalog.raw(Catalog.str(work, "series"), "series") != null) {
                    seriesIds.add(Catalog.str(work, "series"));
                }
            }
        }
        JsonArray seriesList = new JsonArray();
        for (String id : seriesIds) {
            seriesList.add(catalog.plain(catalog.raw(id, "series"), base));
        }
        JsonArray bundleList = new JsonArray();
        for (String id : bundles) {
            JsonObject bundle = catalog.raw(id, "bundle");
            if (bundle != null) {
                bundleList.add(catalog.plain(bundle, base));
            }
        }
        JsonObject out = new JsonObject();
        out.add("series", seriesList);
        out.add("works", workList);
        out.add("bundles", bundleList);
        return out;
    }

    /** The ids of the user's works: seeded, claimed or bought, then those held by their bundles. */
    private List<String> ownedWorks(Account user) {
        List<String> works;
        List<String> bundles;
        synchronized (user) {
            works = new ArrayList<>(user.works);
            bundles = new ArrayList<>(user.bundles);
        }
        for (JsonObject item : catalog.all()) {
            String id = Catalog.str(item, "id");
            for (String bundle : bundles) {
                if (!works.contains(id) && catalog.bundleHolds(bundle, id)) {
                    works.add(id);
                }
            }
        }
        return works;
    }

    private void search(HttpExchange ex, String q, String base) throws IOException {
        JsonObject results = new JsonObject();
        results.addProperty("name", "Results");
        results.addProperty("type", "category");
        JsonArray found = catalog.search(q, base);
        results.add("objects", found);
        JsonArray sections = new JsonArray();
        if (found.size() > 0) {
            sections.add(results);
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", "search");
        out.addProperty("type", "collection");
        out.addProperty("name", "Search");
        out.addProperty("sortableName", "Search");
        out.addProperty("paid", false);
        out.add("skus", new JsonArray());
        out.add("sections", sections);
        json(ex, 200, out);
    }

    /** A zip of data/works/<id>/ for a user who owns or claimed the work or owns a bundle holding it. */
    private void workPackage(HttpExchange ex, Account user, String id) throws IOException {
        if (user == null) {
            error(ex, 401, "Sign in first");
            return;
        }
        if (catalog.raw(id, "work") == null) {
            error(ex, 404, "No work " + id);
            return;
        }
        if (!ownedWorks(user).contains(id)) {
            error(ex, 403, "You do not own this work");
            return;
        }
        Path dir = new File(data, "works/" + id).toPath();
        List<Path> files;
        if (!Files.isDirectory(dir)) {
            error(ex, 404, "No package for work " + id);
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    private void startSession(HttpExchange ex, Account account) throws IOException {
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) {
            token.append(String.format("%02x", b));
        }
        sessions.put(token.toString(), account);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        json(ex, 200, account.toJson());
    }

    private Account signedIn(HttpExchange ex) {
        String token = cookie(ex);
        return token == null ? null : sessions.get(token);
    }

    /** The value of the "session" cookie, or null. */
    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String c = part.trim();
                    if (c.startsWith("session=") && c.length() > "session=".length()) {
                        return c.substring("session=".length());
                    }
                }
            }
        }
        return null;
    }

    private static String typeOf(String segment) {
        switch (segment) {
            case "works": return "work";
            case "series": return "series";
            case "categories": return "category";
            case "collections": return "collection";
            case "bundles": return "bundle";
            default: return null;
        }
    }

    /** A field of a query string or form body, decoded, or null. */
    private static String param(String encoded, String name) {
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && decode(pair.substring(0, eq)).equals(name)) {
                    return decode(pair.substring(eq + 1));
                }
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("errorMessage", message);
        json(ex, code, body);
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> copy(List<String> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** stubs/backend/data: the system property backend.data, or found above the working directory or the classes. */
    private static File findData() throws IOException {
        if (System.getProperty("backend.data") != null) {
            return new File(System.getProperty("backend.data"));
        }
        List<File> starts = new ArrayList<>();
        starts.add(new File("").getAbsoluteFile());
        try {
            starts.add(new File(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
            // no code source: the working directory alone is searched
        }
        for (File start : starts) {
            for (File dir = start; dir != null; dir = dir.getParentFile()) {
                File candidate = new File(dir, "stubs/backend/data");
                if (new File(candidate, "catalog.json").isFile()) {
                    return candidate;
                }
            }
        }
        throw new FileNotFoundException("stubs/backend/data");
    }
}
