/*
 * Each request is parsed by read. A GET under /images/ is served by image, and any other request
 * is dispatched by route while holding the instance's lock, so the handlers share the in-memory
 * maps and sets without further locking. An ApiError, a Gson parse failure or any other
 * RuntimeException becomes a JSON body with code, httpCode and errorDescription, and a null result
 * is sent as a bodiless response. Sessions are reached through their access token and their
 * refresh token, and refreshing replaces both. The static helpers other than main, start and stop
 * lock the instance made by start, so start must have run first.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's REST API server (the host named by the app setting api_base_url): a
 * small working replacement on the loopback address, built on the JDK's HTTP server and Gson.
 * Accounts, tokens (with expiry and refresh), e-mail login PINs, favorites, points, check-ins,
 * survey answers, dismissed quizzes and actions live in memory, seeded from the one data file
 * api-seed.json, whose event dates are day offsets and local times counted from the moment the
 * events are loaded. Answers are computed from that data and the request; dates go out as epoch
 * seconds. A PIN "sent" to the user is printed on stdout and readable through pinFor.
 */
public class ApiServer {

    private static final String DATA = "/api-seed.json";
    private static ApiServer current;

    private HttpServer http;
    private final String base;
    private final JsonObject seed;
    private final JsonObject config;
    private final ZoneId zone;
    private final Random random = new Random();
    private long eventsLoadedAt;
    private long eventsVersion;

    private final Map<Integer, JsonObject> events = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> programs = new LinkedHashMap<>();
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    private final Map<String, Pin> pins = new HashMap<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private final List<JsonObject> ledger = new ArrayList<>();
    private final Set<String> completed = new HashSet<>();
    private final Set<String> answered = new HashSet<>();
    private final Set<String> dismissed = new HashSet<>();
    private final List<JsonObject> actions = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();

    private static final class Session {
        String accountId, accessToken, refreshToken;
        long expiresAt, refreshExpiresAt;
    }

    private static final class Pin {
        int pin, attempts;
        long expiresAt;
    }

    private static final class Req {
        String method, path;
        final Map<String, String> query = new HashMap<>();
        Map<String, List<String>> headers;
        JsonElement body;
    }

    private static final class ApiError extends RuntimeException {
        final int status, code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    // Life cycle

    public static synchronized void start(int port) throws IOException {
        stop();
        current = new ApiServer(port);
    }

    public static synchronized void stop() {
        if (current != null) {
            current.http.stop(0);
            current = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("API replacement listening on " + current.base);
    }

    /**
     * Closes the port but keeps the state: the server is out of reach until online().
     */
    public static void offline() {
        synchronized (current) {
            current.http.stop(0);
        }
    }

    public static void online() throws IOException {
        synchronized (current) {
            int port = Integer.parseInt(current.base.substring(current.base.lastIndexOf(':') + 1));
            current.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            current.http.createContext("/", current::handle);
            current.http.start();
        }
    }

    /**
     * The PIN last sent to that e-mail address, or null.
     */
    public static Integer pinFor(String email) {
        synchronized (current) {
            JsonObject account = current.byEmail(email);
            Pin pin = account == null ? null : current.pins.get(str(account, "id"));
            return pin == null ? null : pin.pin;
        }
    }

    /**
     * The actions logged so far (accountId, code, payload, at), oldest first.
     */
    public static List<JsonObject> actions() {
        synchronized (current) {
            return new ArrayList<>(current.actions);
        }
    }

    /**
     * Loads the events again from the data file, dated from now: the events data is newer.
     */
    public static void reloadEvents() {
        synchronized (current) {
            current.loadEvents();
        }
    }

    private ApiServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        try (Reader reader = new InputStreamReader(ApiServer.class.getResourceAsStream(DATA), StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(reader).getAsJsonObject();
        }
        config = seed.getAsJsonObject("config");
        zone = ZoneId.of(str(config, "timezone"));
        loadEvents();
        for (JsonElement a : seed.getAsJsonArray("accounts")) {
            accounts.put(str(a.getAsJsonObject(), "id"), a.getAsJsonObject().deepCopy());
        }
        for (JsonElement f : seed.getAsJsonArray("favorites")) {
            JsonObject o = f.getAsJsonObject();
            favorites(str(o, "accountId")).add(o.get("eventId").getAsInt() + ":" + o.get("programId").getAsInt());
        }
        for (JsonElement l : seed.getAsJsonArray("pointsLedger")) {
            JsonObject o = l.getAsJsonObject().deepCopy();
            o.addProperty("at", eventsLoadedAt - o.remove("daysAgo").getAsLong() * 86400);
            ledger.add(o);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
        http.start();
    }

    /**
     * Programs start on their day offset at their local time, or at the current hour without one.
     */
    private void loadEvents() {
        long now = now();
        eventsVersion = Math.max(now, eventsVersion + 1);
        eventsLoadedAt = now;
        events.clear();
        programs.clear();
        ZonedDateTime t0 = Instant.ofEpochSecond(now).atZone(zone);
        for (JsonElement e : seed.getAsJsonArray("events")) {
            JsonObject def = e.getAsJsonObject();
            events.put(def.get("id").getAsInt(), def);
            if (!def.has("programs")) continue;
            for (JsonElement p : def.getAsJsonArray("programs")) {
                JsonObject o = p.getAsJsonObject();
                int day = o.get("day").getAsInt();
                ZonedDateTime start = o.has("at")
                        ? t0.toLocalDate().plusDays(day).atTime(LocalTime.parse(str(o, "at"))).atZone(zone)
                        : t0.truncatedTo(ChronoUnit.HOURS).plusDays(day);
                JsonObject program = new JsonObject();
                program.addProperty("programId", o.get("programId").getAsInt());
                program.addProperty("eventId", def.get("id").getAsInt());
                program.addProperty("start", start.toEpochSecond());
                program.addProperty("end", start.toEpochSecond() + Math.round(o.get("hours").getAsDouble() * 3600));
                programs.put(o.get("programId").getAsInt(), program);
            }
        }
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement out;
        try {
            Req r = read(exchange);
            if (r.method.equals("GET") && r.path.startsWith("/images/")) {
                image(exchange, r.path);
                return;
            }
            synchronized (this) {
                out = route(r);
            }
        } catch (ApiError e) {
            status = e.status;
            out = error(e.status, e.code, e.getMessage());
        } catch (com.google.gson.JsonParseException e) {
            status = 400;
            out = error(400, 100, "Invalid JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out = error(400, 101, "Invalid request: " + e);
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (out == null || out.isJsonNull()) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private static Req read(HttpExchange exchange) throws IOException {
        Req r = new Req();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        r.headers = exchange.getRequestHeaders();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                r.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        r.body = text.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(text);
        return r;
    }

    private static JsonObject error(int status, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("httpCode", status);
        o.addProperty("errorDescription", message);
        return o;
    }

    private JsonElement route(Req r) {
        String[] p = r.path.split("/");
        switch (r.method + " " + r.path) {
            case "POST /v1/account/refreshToken": return refreshToken(r);
            case "POST /v1/account/login": return login(r);
            case "POST /v1/account/guest": return guest(r);
            case "POST /v1/account/register": return register(r);
            case "POST /v1/account/validatePin": return validatePin(r);
            case "POST /v1/account/signup": return signup(r, "email");
            case "POST /v1/account/signupFacebook": return signup(r, "facebookCode");
            case "GET /v1/account": return accountJson(user(r));
            case "PUT /v1/account": return putAccount(r);
            case "DELETE /v1/account": return deleteAccount(r);
            case "POST /v1/account/logout": return logout(r);
            case "POST /v1/account/picture": return uploadPicture(r);
            case "DELETE /v1/account/picture": user(r).remove("imageUrl"); return null;
            case "POST /v1/account/themes": return themes(r);
            case "GET /v1/account/favorites": return favoritesList(r);
            case "POST /v1/account/favorites": return addFavorite(r);
            case "GET /v1/events/refresh": return refresh(r);
            case "GET /v1/events/byDate": return byDate(lang(r));
            case "GET /v1/events/parents": return parents(lang(r));
            case "GET /v1/events/heroes": return heroes(lang(r));
            case "GET /v1/events/friends": return friendsEvents(r);
            case "GET /v1/events/recommended": return recommended(r);
            case "GET /v1/themes": case "GET /v1/districts": case "GET /v1/venues":
            case "GET /v1/eventTypes": case "GET /v1/languages": case "GET /v1/services":
            case "GET /v1/instagram":
                return localize(seed.get(p[2]), lang(r));
            case "GET /v1/sponsors": return sponsors(r);
            case "GET /v1/challenges": return challenges(r);
            case "GET /v1/challenges/discover": return discover(r);
            case "POST /v1/challenges/checkin/visit": return checkInVisit(r);
            case "POST /v1/challenges/checkin/event": return checkInEvent(r);
            case "POST /v1/challenges/survey/answer": return surveyAnswer(r);
            case "GET /v1/challenges/pointsConfig": return seed.get("pointsConfig");
            case "GET /v1/challenges/reward": return reward(lang(r));
            default:
        }
        if (r.method.equals("DELETE") && p.length == 5 && r.path.startsWith("/v1/account/favorites/")) {
            return deleteFavorite(r, Integer.parseInt(p[4]));
        }
        if (r.method.equals("GET") && p.length == 4 && r.path.startsWith("/v1/events/")) {
            return event(r, Integer.parseInt(p[3]));
        }
        if (r.method.equals("POST") && p.length == 5 && r.path.startsWith("/v1/challenges/") && p[4].equals("dismiss")) {
            return dismiss(r, p[3]);
        }
        if (r.method.equals("POST") && p.length == 4 && r.path.startsWith("/v1/actions/")) {
            return action(r, p[3]);
        }
        throw new ApiError(404, 101, "No such endpoint: " + r.method + " " + r.path);
    }

    // Authentication and language

    private void client(Req r) {
        String key = str(config, "basicKey") + ":" + str(config, "basicSecret");
        String expected = "Basic " + Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(header(r, "Authorization"))) {
            throw new ApiError(403, 101, "Unknown client");
        }
    }

    /**
     * The session of a valid Bearer token, or null; public endpoints ignore a stale token.
     */
    private Session session(Req r) {
        String auth = header(r, "Authorization");
        Session s = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
        return s != null && s.expiresAt > now() && accounts.containsKey(s.accountId) ? s : null;
    }

    private JsonObject user(Req r) {
        Session s = session(r);
        if (s == null) {
            throw new ApiError(401, 101, "Invalid or expired token");
        }
        return accounts.get(s.accountId);
    }

    private String lang(Req r) {
        String language = header(r, "Accept-Language");
        if (language != null && (language.startsWith("fr") || language.startsWith("en"))) {
            return language.substring(0, 2);
        }
        Session s = session(r);
        JsonObject preference = s == null ? null : accounts.get(s.accountId).getAsJsonObject("preference");
        return preference != null && "en".equals(str(preference, "language")) ? "en" : "fr";
    }

    private static String header(Req r, String name) {
        for (Map.Entry<String, List<String>> h : r.headers.entrySet()) {
            if (h.getKey().equalsIgnoreCase(name) && !h.getValue().isEmpty()) return h.getValue().get(0);
        }
        return null;
    }

    private JsonObject issueToken(String accountId) {
        Session s = new Session();
        s.accountId = accountId;
        s.accessToken = UUID.randomUUID().toString().replace("-", "");
        s.refreshToken = UUID.randomUUID().toString().replace("-", "");
        long now = now();
        s.expiresAt = now + config.get("accessTokenTtl").getAsLong();
        s.refreshExpiresAt = now + config.get("refreshTokenTtl").getAsLong();
        sessions.put(s.accessToken, s);
        refreshTokens.put(s.refreshToken, s);
        JsonObject token = new JsonObject();
        token.addProperty("accessToken", s.accessToken);
        token.addProperty("refreshToken", s.refreshToken);
        token.addProperty("expiresIn", config.get("accessTokenTtl").getAsLong());
        token.addProperty("issuedAt", now);
        return token;
    }

    private JsonObject refreshToken(Req r) {
        client(r);
        Session s = refreshTokens.get(str(r.body.getAsJsonObject(), "refreshToken"));
        if (s == null || s.refreshExpiresAt < now() || !accounts.containsKey(s.accountId)) {
            throw new ApiError(400, 101, "Invalid refresh token");
        }
        sessions.remove(s.accessToken);
        refreshTokens.remove(s.refreshToken);
        return issueToken(s.accountId);
    }

    // Accounts

    private JsonObject newAccount(JsonObject request) {
        JsonObject a = new JsonObject();
        a.addProperty("id", "acc-" + UUID.randomUUID().toString().substring(0, 8));
        a.addProperty("isFacebookLogin", false);
        a.addProperty("themesTags", false);
        a.add("themeIds", new JsonArray());
        a.add("friendIds", new JsonArray());
        if (request.has("device")) a.add("device", request.get("device"));
        if (request.has("firstName")) a.add("firstName", request.get("firstName"));
        accounts.put(str(a, "id"), a);
        return a;
    }

    private JsonObject byEmail(String email) {
        for (JsonObject a : accounts.values()) {
            if (email != null && email.equalsIgnoreCase(str(a, "email"))) return a;
        }
        return null;
    }

    private JsonObject loginResponse(JsonObject account) {
        JsonObject o = new JsonObject();
        o.addProperty("email", str(account, "email"));
        o.add("token", issueToken(str(account, "id")));
        return o;
    }

    private JsonObject accountJson(JsonObject a) {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"id", "email", "firstName", "phoneNumber", "imageUrl", "profile", "preference", "isFacebookLogin", "themesTags"}) {
            if (a.has(k)) o.add(k, localize(a.get(k), "fr"));
        }
        o.addProperty("isLiveDebugging", false);
        o.addProperty("points", points(str(a, "id"), false));
        o.addProperty("monthPoints", points(str(a, "id"), true));
        return o;
    }

    /**
     * Facebook codes are opaque keys: a known one signs its account in, an unknown one creates an
     * account. An e-mail signs in its account and sends a new PIN.
     */
    private JsonObject login(Req r) {
        client(r);
        JsonObject b = r.body.getAsJsonObject();
        String facebookCode = str(b, "facebookCode"), email = str(b, "email");
        JsonObject account = null;
        if (facebookCode != null) {
            for (JsonObject a : accounts.values()) {
                if (facebookCode.equals(str(a, "facebookCode"))) account = a;
            }
            if (account == null) {
                account = newAccount(b);
                account.addProperty("facebookCode", facebookCode);
                account.addProperty("isFacebookLogin", true);
            }
        } else if (email != null) {
            account = byEmail(email);
            if (account == null) throw new ApiError(404, 108, "Unknown e-mail address");
            if (bool(account, "locked")) throw new ApiError(403, 112, "Account locked");
            Pin pin = new Pin();
            pin.pin = 1000 + random.nextInt(9000);
            pin.expiresAt = now() + config.get("pinTtl").getAsLong();
            pins.put(str(account, "id"), pin);
            System.out.println("[api] PIN for " + email + ": " + pin.pin);
        } else {
            throw new ApiError(400, 101, "An e-mail or a Facebook code is required");
        }
        return loginResponse(account);
    }

    /**
     * A device keeps its guest account until that account signs up.
     */
    private JsonObject guest(Req r) {
        client(r);
        JsonObject b = r.body.getAsJsonObject();
        String device = b.has("device") ? str(b.getAsJsonObject("device"), "id") : null;
        for (JsonObject a : accounts.values()) {
            if (device != null && !a.has("email") && !bool(a, "isFacebookLogin") && a.has("device")
                    && device.equals(str(a.getAsJsonObject("device"), "id"))) {
                return loginResponse(a);
            }
        }
        return loginResponse(newAccount(b));
    }

    private JsonObject register(Req r) {
        client(r);
        JsonObject b = r.body.getAsJsonObject();
        String email = str(b, "email");
        if (email == null || email.trim().isEmpty()) throw new ApiError(400, 101, "An e-mail is required");
        if (byEmail(email) != null) throw new ApiError(409, 105, "User already exists");
        JsonObject account = newAccount(b);
        account.addProperty("email", email);
        return loginResponse(account);
    }

    private JsonObject validatePin(Req r) {
        JsonObject account = user(r);
        String id = str(account, "id");
        if (bool(account, "locked")) throw new ApiError(403, 112, "Account locked");
        Pin pin = pins.get(id);
        if (pin == null || pin.expiresAt < now()) throw new ApiError(400, 103, "No valid PIN, ask for a new one");
        Integer given = integer(r.body.getAsJsonObject(), "pinNumber");
        if (given == null || given != pin.pin) {
            if (++pin.attempts >= config.get("pinMaxAttempts").getAsInt()) {
                pins.remove(id);
                account.addProperty("locked", true);
                throw new ApiError(403, 112, "Account locked");
            }
            throw new ApiError(400, 103, "Wrong PIN");
        }
        pins.remove(id);
        return accountJson(account);
    }

    /**
     * The signed-in account takes the e-mail (or Facebook code) and keeps its id, points and
     * favorites.
     */
    private JsonObject signup(Req r, String key) {
        JsonObject account = user(r);
        JsonObject b = r.body.getAsJsonObject();
        String value = str(b, key);
        if (value == null) throw new ApiError(400, 101, key + " is required");
        for (JsonObject a : accounts.values()) {
            if (a != account && value.equalsIgnoreCase(str(a, key))) throw new ApiError(409, 105, "User already exists");
        }
        account.addProperty(key, value);
        if (key.equals("facebookCode")) account.addProperty("isFacebookLogin", true);
        if (b.has("firstName")) account.add("firstName", b.get("firstName"));
        return loginResponse(account);
    }

    /**
     * Only the fields a user edits; flags and points stay as the server has them.
     */
    private JsonElement putAccount(Req r) {
        JsonObject account = user(r);
        JsonObject b = r.body.getAsJsonObject();
        JsonObject other = byEmail(str(b, "email"));
        if (other != null && other != account) throw new ApiError(409, 105, "User already exists");
        for (String k : new String[] {"firstName", "email", "phoneNumber", "profile", "preference"}) {
            if (b.has(k) && !b.get(k).isJsonNull()) account.add(k, b.get(k));
        }
        return null;
    }

    private JsonElement deleteAccount(Req r) {
        String id = str(user(r), "id");
        accounts.remove(id);
        favorites.remove(id);
        pins.remove(id);
        ledger.removeIf(l -> id.equals(str(l, "accountId")));
        actions.removeIf(a -> id.equals(str(a, "accountId")));
        completed.removeIf(k -> k.startsWith(id + "|"));
        answered.removeIf(k -> k.startsWith(id + "|"));
        dismissed.removeIf(k -> k.startsWith(id + "|"));
        sessions.values().removeIf(s -> s.accountId.equals(id));
        refreshTokens.values().removeIf(s -> s.accountId.equals(id));
        return null;
    }

    private JsonElement logout(Req r) {
        user(r);
        Session s = session(r);
        sessions.remove(s.accessToken);
        refreshTokens.remove(s.refreshToken);
        return null;
    }

    private JsonElement uploadPicture(Req r) {
        JsonObject account = user(r);
        String image = str(r.body.getAsJsonObject(), "image");
        if (image == null) throw new ApiError(400, 101, "image is required");
        byte[] bytes = Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1));
        String path = "/images/profiles/" + str(account, "id") + "-" + (uploads.size() + 1) + ".jpg";
        uploads.put(path, bytes);
        account.addProperty("imageUrl", path);
        return accountJson(account);
    }

    private JsonElement themes(Req r) {
        JsonObject account = user(r);
        JsonArray ids = new JsonArray();
        for (JsonElement t : r.body.getAsJsonArray()) ids.add(t.getAsJsonObject().get("id"));
        account.add("themeIds", ids);
        account.addProperty("themesTags", true);
        return null;
    }

    private int points(String accountId, boolean thisMonth) {
        int sum = 0;
        for (JsonObject l : ledger) {
            if (accountId.equals(str(l, "accountId"))
                    && (!thisMonth || YearMonth.from(at(l.get("at").getAsLong())).equals(YearMonth.now(zone)))) {
                sum += l.get("points").getAsInt();
            }
        }
        return sum;
    }

    // Favorites, stored as "eventId:programId" ("eventId:" for a whole event)

    private Set<String> favorites(String accountId) {
        return favorites.computeIfAbsent(accountId, k -> new LinkedHashSet<>());
    }

    private JsonElement favoritesList(Req r) {
        String lang = lang(r);
        List<JsonObject> list = new ArrayList<>();
        for (String key : favorites(str(user(r), "id"))) {
            String[] k = key.split(":", -1);
            JsonObject def = events.get(Integer.parseInt(k[0]));
            JsonObject program = k[1].isEmpty() ? next(def) : programs.get(Integer.parseInt(k[1]));
            if (def == null) continue;
            if (bool(def, "isParent")) list.add(parent(def, lang));
            else if (program != null) list.add(program(program, lang));
        }
        return byDay(list, lang);
    }

    private JsonElement addFavorite(Req r) {
        JsonObject account = user(r);
        JsonObject b = r.body.getAsJsonObject();
        Integer eventId = integer(b, "eventId"), programId = integer(b, "programId");
        JsonObject program = programId == null ? null : programs.get(programId);
        if (eventId == null || !events.containsKey(eventId) || (programId != null && (program == null || program.get("eventId").getAsInt() != eventId))) {
            throw new ApiError(404, 101, "Unknown event");
        }
        favorites(str(account, "id")).add(eventId + ":" + (programId == null ? "" : programId));
        return null;
    }

    private JsonElement deleteFavorite(Req r, int eventId) {
        String programId = r.query.get("programId");
        favorites(str(user(r), "id")).removeIf(k -> programId == null ? k.startsWith(eventId + ":") : k.equals(eventId + ":" + programId));
        return null;
    }

    // Events

    private JsonObject refresh(Req r) {
        String last = r.query.get("lastRefreshDate");
        Long lastRefresh = last == null ? null : Long.parseLong(last);
        if (lastRefresh != null && lastRefresh > 100000000000L) lastRefresh /= 1000;
        JsonObject o = new JsonObject();
        o.addProperty("isNew", lastRefresh == null || lastRefresh < eventsVersion);
        o.addProperty("date", eventsVersion);
        o.addProperty("url", base + "/v1/events/byDate");
        return o;
    }

    /**
     * The event as the client shows it: localized texts, absolute image URLs, venue and tags.
     */
    private JsonObject detail(JsonObject def, String lang) {
        JsonObject e = localize(def, lang).getAsJsonObject();
        e.remove("programs");
        e.addProperty("locale", lang);
        JsonObject venue = venue(def);
        if (venue != null) {
            e.add("venue", localize(venue, lang));
            e.add("venues", ints(venue.get("id").getAsInt()));
            e.add("districts", ints(venue.get("districtId").getAsInt()));
            for (JsonElement d : seed.getAsJsonArray("districts")) {
                if (d.getAsJsonObject().get("id").equals(venue.get("districtId"))) e.add("districtName", d.getAsJsonObject().get("name"));
            }
        }
        return e;
    }

    private JsonObject venue(JsonObject def) {
        for (JsonElement v : seed.getAsJsonArray("venues")) {
            if (v.getAsJsonObject().get("id").equals(def.get("venueId"))) return v.getAsJsonObject();
        }
        return null;
    }

    private JsonObject program(JsonObject program, String lang) {
        int eventId = program.get("eventId").getAsInt();
        JsonObject e = detail(events.get(eventId), lang);
        long start = program.get("start").getAsLong(), end = program.get("end").getAsLong();
        e.add("programId", program.get("programId"));
        e.addProperty("start", start);
        e.addProperty("end", end);
        e.addProperty("startLocaleStr", label(start, lang, true));
        e.addProperty("endLocaleStr", label(end, lang, true));
        int count = programsOf(eventId).size();
        e.addProperty("dateStr", lang.equals("fr")
                ? (count > 1 ? count + " représentations" : "Une seule représentation")
                : (count > 1 ? count + " showings" : "One showing only"));
        return e;
    }

    /**
     * An event with its programs, dated by the next one.
     */
    private JsonObject withPrograms(JsonObject def, String lang) {
        JsonObject e = detail(def, lang);
        JsonArray list = new JsonArray();
        for (JsonObject p : programsOf(def.get("id").getAsInt())) list.add(program(p, lang));
        e.add("events", list);
        JsonObject next = next(def);
        if (next != null) {
            e.add("start", next.get("start"));
            e.add("end", next.get("end"));
        }
        return e;
    }

    /**
     * A festival with its children, dated from its first program to its last.
     */
    private JsonObject parent(JsonObject def, String lang) {
        JsonObject e = detail(def, lang);
        JsonArray children = new JsonArray();
        long start = Long.MAX_VALUE, end = Long.MIN_VALUE;
        for (JsonObject child : events.values()) {
            if (!def.get("id").equals(child.get("parentId"))) continue;
            children.add(withPrograms(child, lang));
            for (JsonObject p : programsOf(child.get("id").getAsInt())) {
                start = Math.min(start, p.get("start").getAsLong());
                end = Math.max(end, p.get("end").getAsLong());
            }
        }
        e.add("events", children);
        if (children.size() > 0) {
            e.addProperty("start", start);
            e.addProperty("end", end);
        }
        return e;
    }

    private List<JsonObject> programsOf(int eventId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : programs.values()) {
            if (p.get("eventId").getAsInt() == eventId) list.add(p);
        }
        list.sort(Comparator.comparingLong(p -> p.get("start").getAsLong()));
        return list;
    }

    /**
     * The first program not yet over, or null.
     */
    private JsonObject next(JsonObject def) {
        if (def == null) return null;
        for (JsonObject p : programsOf(def.get("id").getAsInt())) {
            if (p.get("end").getAsLong() > now()) return p;
        }
        return null;
    }

    /**
     * One group per local day, in order, each with its programs in order.
     */
    private JsonArray byDay(List<JsonObject> list, String lang) {
        TreeMap<LocalDate, JsonArray> days = new TreeMap<>();
        list.sort(Comparator.comparingLong(e -> e.get("start").getAsLong()));
        for (JsonObject e : list) {
            days.computeIfAbsent(at(e.get("start").getAsLong()).toLocalDate(), d -> new JsonArray()).add(e);
        }
        JsonArray groups = new JsonArray();
        for (Map.Entry<LocalDate, JsonArray> day : days.entrySet()) {
            JsonObject group = new JsonObject();
            long start = day.getKey().atStartOfDay(zone).toEpochSecond();
            group.addProperty("start", start);
            group.addProperty("eventDateLocale", label(start, lang, false));
            group.add("events", day.getValue());
            groups.add(group);
        }
        return groups;
    }

    private JsonArray byDate(String lang) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : programs.values()) list.add(program(p, lang));
        return byDay(list, lang);
    }

    private JsonArray parents(String lang) {
        JsonArray list = new JsonArray();
        for (JsonObject def : events.values()) {
            if (bool(def, "isParent")) list.add(parent(def, lang));
        }
        return list;
    }

    /**
     * Festivals, events with a program to come, and promotions (id 0), in the data's order.
     */
    private JsonArray heroes(String lang) {
        JsonArray list = new JsonArray();
        for (JsonElement h : seed.getAsJsonArray("heroes")) {
            JsonObject def = h.getAsJsonObject().has("eventId") ? events.get(h.getAsJsonObject().get("eventId").getAsInt()) : null;
            if (def == null) list.add(localize(h, lang));
            else if (bool(def, "isParent")) list.add(parent(def, lang));
            else if (next(def) != null) list.add(withPrograms(def, lang));
        }
        return list;
    }

    private JsonElement event(Req r, int id) {
        JsonObject def = events.get(id);
        if (def == null) throw new ApiError(404, 101, "Unknown event");
        String programId = r.query.get("programId");
        JsonObject program = programId == null ? null : programs.get(Integer.parseInt(programId));
        if (program == null || program.get("eventId").getAsInt() != id) program = next(def);
        if (bool(def, "isParent") || program == null) return bool(def, "isParent") ? parent(def, lang(r)) : withPrograms(def, lang(r));
        return program(program, lang(r));
    }

    /**
     * Programs to come that the account's friends marked as favorites, with those friends.
     */
    private JsonArray friendsEvents(Req r) {
        JsonObject account = user(r);
        String lang = lang(r);
        Map<String, JsonObject> found = new LinkedHashMap<>();
        for (JsonElement friendId : account.getAsJsonArray("friendIds")) {
            JsonObject friend = accounts.get(friendId.getAsString());
            if (friend == null) continue;
            for (String key : favorites(friendId.getAsString())) {
                String[] k = key.split(":", -1);
                JsonObject program = k[1].isEmpty() ? null : programs.get(Integer.parseInt(k[1]));
                if (program == null || program.get("start").getAsLong() <= now()) continue;
                JsonObject e = found.computeIfAbsent(key, x -> program(program, lang));
                JsonObject who = new JsonObject();
                who.add("firstName", friend.get("firstName"));
                if (friend.has("imageUrl")) who.add("imageUrl", localize(friend.get("imageUrl"), lang));
                if (!e.has("friends")) e.add("friends", new JsonArray());
                e.getAsJsonArray("friends").add(who);
            }
        }
        List<JsonObject> list = new ArrayList<>(found.values());
        list.sort(Comparator.comparingLong(e -> e.get("start").getAsLong()));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    /**
     * Programs to come on the account's themes, or all programs to come without a match; 15 at most.
     */
    private JsonArray recommended(Req r) {
        JsonObject account = user(r);
        List<JsonObject> matching = new ArrayList<>(), upcoming = new ArrayList<>();
        for (JsonObject p : programs.values()) {
            if (p.get("start").getAsLong() <= now()) continue;
            upcoming.add(p);
            for (JsonElement theme : events.get(p.get("eventId").getAsInt()).getAsJsonArray("themes")) {
                if (account.getAsJsonArray("themeIds").contains(theme)) {
                    matching.add(p);
                    break;
                }
            }
        }
        List<JsonObject> list = matching.isEmpty() ? upcoming : matching;
        list.sort(Comparator.comparingLong(p -> p.get("start").getAsLong()));
        JsonArray out = new JsonArray();
        for (JsonObject p : list.subList(0, Math.min(15, list.size()))) out.add(program(p, lang(r)));
        return out;
    }

    private JsonArray sponsors(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement s : seed.getAsJsonArray("sponsors")) {
            if (str(s.getAsJsonObject(), "type").equals(r.query.get("type"))) out.add(localize(s, lang(r)));
        }
        return out;
    }

    /**
     * The reward whose month (counted from when the events were loaded) is the current one.
     */
    private JsonElement reward(String lang) {
        for (JsonElement w : seed.getAsJsonArray("rewards")) {
            YearMonth month = YearMonth.from(at(eventsLoadedAt)).plusMonths(w.getAsJsonObject().get("monthOffset").getAsInt());
            if (month.equals(YearMonth.now(zone))) return localize(w, lang);
        }
        return null;
    }

    // Challenges

    private JsonObject challenge(JsonObject def, String lang) {
        JsonObject c = localize(def, lang).getAsJsonObject();
        JsonObject pointsConfig = seed.getAsJsonObject("pointsConfig");
        if (!c.has("points")) c.add("points", pointsConfig.get(str(def, "type")));
        if (c.has("question") && !c.getAsJsonObject("question").has("points")) c.getAsJsonObject("question").add("points", pointsConfig.get("survey"));
        c.addProperty("completed", false);
        return c;
    }

    private List<JsonObject> challengeDefs(String type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement c : seed.getAsJsonArray("challenges")) {
            if (type.equals(str(c.getAsJsonObject(), "type"))) list.add(c.getAsJsonObject());
        }
        return list;
    }

    private boolean open(String accountId, JsonObject def) {
        String code = str(def, "code");
        switch (str(def, "type")) {
            case "survey": return !answered.contains(accountId + "|" + code + "|" + str(def.getAsJsonObject("question"), "code"));
            case "event":
                JsonObject program = programs.get(def.get("programId").getAsInt());
                return program != null && program.get("end").getAsLong() > now() && !completed.contains(accountId + "|" + code);
            default: return !completed.contains(accountId + "|" + code);
        }
    }

    /**
     * Visits not done yet, surveys not answered yet and events still to come.
     */
    private JsonArray challenges(Req r) {
        String id = str(user(r), "id");
        JsonArray out = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("challenges")) {
            if (open(id, c.getAsJsonObject())) out.add(challenge(c.getAsJsonObject(), lang(r)));
        }
        return out;
    }

    /**
     * The one challenge to propose here: an event today close by, else the nearest visit around,
     * else a survey neither answered nor dismissed, else nothing.
     */
    private JsonElement discover(Req r) {
        String id = str(user(r), "id");
        Double lat = r.query.containsKey("latitude") ? Double.valueOf(r.query.get("latitude")) : null;
        Double lng = r.query.containsKey("longitude") ? Double.valueOf(r.query.get("longitude")) : null;
        if (lat != null && lng != null) {
            for (JsonObject def : challengeDefs("event")) {
                JsonObject program = programs.get(def.get("programId").getAsInt());
                JsonObject venue = venue(events.get(def.get("eventId").getAsInt()));
                if (!open(id, def) || !at(program.get("start").getAsLong()).toLocalDate().equals(LocalDate.now(zone))) continue;
                double distance = distance(lat, lng, venue.get("latitude").getAsDouble(), venue.get("longitude").getAsDouble());
                if (distance <= 1000) return located(challenge(def, lang(r)), distance <= config.get("eventRadius").getAsDouble() ? 0 : distance);
            }
            JsonObject best = null;
            double bestDistance = config.get("discoverRadius").getAsDouble();
            for (JsonObject def : challengeDefs("visit")) {
                JsonObject visit = def.getAsJsonObject("visit");
                double distance = inside(visit, lat, lng) ? 0 : distance(lat, lng, visit.get("latitude").getAsDouble(), visit.get("longitude").getAsDouble());
                if (open(id, def) && distance <= bestDistance) {
                    best = def;
                    bestDistance = distance;
                }
            }
            if (best != null) return located(challenge(best, lang(r)), bestDistance);
        }
        for (JsonObject def : challengeDefs("survey")) {
            if (open(id, def) && !dismissed.contains(id + "|" + str(def, "code"))) return challenge(def, lang(r));
        }
        return null;
    }

    private static JsonObject located(JsonObject challenge, double distance) {
        challenge.addProperty("distance", distance);
        return challenge;
    }

    private JsonObject findChallenge(String type, JsonObject b) {
        for (JsonObject def : challengeDefs(type)) {
            boolean sameVisit = def.has("visit") && str(def.getAsJsonObject("visit"), "code").equals(str(b, "visit"));
            boolean sameProgram = def.has("programId") && def.get("programId").equals(b.get("programId")) && def.get("eventId").equals(b.get("eventId"));
            if (str(def, "code").equals(str(b, "code")) || sameVisit || sameProgram) return def;
        }
        throw new ApiError(404, 101, "Unknown challenge");
    }

    private void award(JsonObject account, String source, int points) {
        JsonObject entry = new JsonObject();
        entry.add("accountId", account.get("id"));
        entry.addProperty("source", source);
        entry.addProperty("points", points);
        entry.addProperty("at", now());
        ledger.add(entry);
    }

    /**
     * Done once, at the place: inside its area, or within the radius of its point.
     */
    private JsonElement checkInVisit(Req r) {
        JsonObject account = user(r), b = r.body.getAsJsonObject();
        JsonObject def = findChallenge("visit", b);
        String key = str(account, "id") + "|" + str(def, "code");
        if (completed.contains(key)) return null;
        Double lat = dbl(b, "latitude"), lng = dbl(b, "longitude");
        if (lat == null || lng == null || !inside(def.getAsJsonObject("visit"), lat, lng)) throw new ApiError(400, 101, "Not at the place");
        completed.add(key);
        award(account, str(def, "code"), challenge(def, "fr").get("points").getAsInt());
        return null;
    }

    /**
     * Done once, near the venue, from a little before the program starts until it ends.
     */
    private JsonElement checkInEvent(Req r) {
        JsonObject account = user(r), b = r.body.getAsJsonObject();
        JsonObject def = findChallenge("event", b);
        String key = str(account, "id") + "|" + str(def, "code");
        if (completed.contains(key)) return null;
        JsonObject program = programs.get(def.get("programId").getAsInt());
        JsonObject venue = venue(events.get(def.get("eventId").getAsInt()));
        long now = now();
        if (now < program.get("start").getAsLong() - config.get("eventEarlyCheckIn").getAsLong() || now > program.get("end").getAsLong()) {
            throw new ApiError(400, 101, "Not during the event");
        }
        Double lat = dbl(b, "latitude"), lng = dbl(b, "longitude");
        if (lat == null || lng == null || distance(lat, lng, venue.get("latitude").getAsDouble(), venue.get("longitude").getAsDouble())
                > config.get("eventRadius").getAsDouble()) {
            throw new ApiError(400, 101, "Not at the place");
        }
        completed.add(key);
        award(account, str(def, "code"), challenge(def, "fr").get("points").getAsInt());
        return null;
    }

    /**
     * Right when the chosen answers are exactly the correct ones; only a right answer earns the
     * question's points, and a question counts once.
     */
    private JsonElement surveyAnswer(Req r) {
        JsonObject account = user(r), b = r.body.getAsJsonObject();
        JsonObject def = null;
        for (JsonObject c : challengeDefs("survey")) {
            if (str(c, "code").equals(str(b, "code")) && str(c.getAsJsonObject("question"), "code").equals(str(b, "question"))) def = c;
        }
        if (def == null) throw new ApiError(404, 101, "Unknown question");
        if (!open(str(account, "id"), def)) return null;
        Set<String> given = new HashSet<>(), right = new HashSet<>();
        for (JsonElement a : b.getAsJsonArray("answer")) given.add(a.getAsString());
        for (JsonElement a : def.getAsJsonObject("question").getAsJsonArray("answers")) {
            if (bool(a.getAsJsonObject(), "correct")) right.add(str(a.getAsJsonObject(), "code"));
        }
        answered.add(str(account, "id") + "|" + str(def, "code") + "|" + str(b, "question"));
        if (given.equals(right)) {
            award(account, str(b, "question"), challenge(def, "fr").getAsJsonObject("question").get("points").getAsInt());
        }
        return null;
    }

    private JsonElement dismiss(Req r, String code) {
        JsonObject account = user(r);
        JsonObject b = new JsonObject();
        b.addProperty("code", code);
        findChallenge("survey", b);
        dismissed.add(str(account, "id") + "|" + code);
        return null;
    }

    private JsonElement action(Req r, String code) {
        JsonObject entry = new JsonObject();
        entry.add("accountId", user(r).get("id"));
        entry.addProperty("code", code);
        entry.add("payload", r.body);
        entry.addProperty("at", now());
        actions.add(entry);
        return null;
    }

    // Geometry: GeoJSON positions are [longitude, latitude]

    private boolean inside(JsonObject visit, double lat, double lng) {
        JsonObject location = visit.getAsJsonObject("location");
        if ("Polygon".equals(str(location, "type"))) {
            JsonArray ring = location.getAsJsonArray("coordinates").get(0).getAsJsonArray();
            boolean in = false;
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                double xi = ring.get(i).getAsJsonArray().get(0).getAsDouble(), yi = ring.get(i).getAsJsonArray().get(1).getAsDouble();
                double xj = ring.get(j).getAsJsonArray().get(0).getAsDouble(), yj = ring.get(j).getAsJsonArray().get(1).getAsDouble();
                if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
            }
            return in;
        }
        return distance(lat, lng, visit.get("latitude").getAsDouble(), visit.get("longitude").getAsDouble())
                <= config.get("visitRadius").getAsDouble();
    }

    /**
     * Metres between two points (haversine).
     */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // Images: uploaded pictures, and a plain colour for every other image path

    private void image(HttpExchange exchange, String path) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = uploads.get(path);
        }
        String format = path.endsWith(".png") ? "png" : "jpg";
        if (bytes == null) {
            int width = path.contains("/large/") ? 640 : path.contains("/medium/") ? 320 : 120;
            int height = path.contains("/large/") ? 360 : width;
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) img.setRGB(x, y, rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            bytes = out.toByteArray();
        }
        exchange.getResponseHeaders().set("Content-Type", format.equals("png") ? "image/png" : "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // Data helpers

    /**
     * Picks the request's language in {"fr","en"} pairs and makes image paths absolute.
     */
    private JsonElement localize(JsonElement element, String lang) {
        if (element.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) out.add(localize(e, lang));
            return out;
        }
        if (element.isJsonObject()) {
            JsonObject o = element.getAsJsonObject();
            if (o.size() == 2 && o.has("fr") && o.has("en")) return o.get(lang);
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) out.add(e.getKey(), localize(e.getValue(), lang));
            return out;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("/images/")) {
            return new JsonPrimitive(base + element.getAsString());
        }
        return element;
    }

    private String label(long epochSecond, String lang, boolean withTime) {
        boolean fr = lang.equals("fr");
        String pattern = fr ? "EEEE d MMMM yyyy" + (withTime ? ", H 'h' mm" : "") : "EEEE, MMMM d, yyyy" + (withTime ? ", h:mm a" : "");
        return DateTimeFormatter.ofPattern(pattern, fr ? Locale.CANADA_FRENCH : Locale.ENGLISH).format(at(epochSecond));
    }

    private ZonedDateTime at(long epochSecond) {
        return Instant.ofEpochSecond(epochSecond).atZone(zone);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JsonArray ints(int value) {
        JsonArray a = new JsonArray();
        a.add(value);
        return a;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Integer integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    private static Double dbl(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }
}
