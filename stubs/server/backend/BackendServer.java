package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A stand-in for the app's backend server (the real one is not available), used by the
 * Robolectric tests and by the start command. It keeps users, tales, likes, follows and comments
 * in memory and answers on 127.0.0.1 only:
 * <ul>
 * <li>{@code /th/<service>}: the API that DataManager calls (GET query keys / POST JSON bodies,
 *     headers un, unam, tz, ver). Errors are non-2xx with {@code {"error":..,"code":..}}. The
 *     "ver" header is compared with min_ver (below: 410) and cur_ver (below: header update:true)
 *     of {@code <dataDir>/status/comrallatrobasicapp.json}.</li>
 * <li>{@code /media/user/<un>.jpg}: PUT with the token from getImageToken as query string, GET.</li>
 * <li>{@code /res/status/<name>.json}, {@code /res/apps.json}: files from dataDir, read per request.</li>
 * <li>{@code POST /admin/seed}: loads a seed JSON body (tests and the start command).</li>
 * </ul>
 * Times are UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". Days (getHomeScreen, getMoreTales) start at the
 * client's local midnight, derived from the tz header (local seconds of the day); UTC without it.
 * A day is named by its start time; the home screen cursor is the start of the next day to load.
 * <p>
 * Seed file ({@link #seed}): {@code {"users":[{un,pw,nm,em,bio,loc,url}], "follows":[[fwr,un]],
 * "tales":[{un,tl,tp,su,sn, "ago":hours | "day":days before today (UTC) + "at":0..1 fraction of
 * that day (of its elapsed part for today), "likes":[un], "comments":[{un,cm,rto,"re":index of
 * the comment replied to}]}], "suggestions":[{un,su,tp}]}}.
 * <p>
 * Run: {@code java -cp gson.jar:DIR backend.BackendServer [port=8089] [seed.json]}; the data dir is
 * the system property backend.data (default stubs/server/data).
 */
public final class BackendServer {
    static final long DAY = 86_400_000L;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final String STATUS_FILE = "status/comrallatrobasicapp.json";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static final class User { String id, un, pw, nm = "", em = "", bio = "", loc = "", url = "", did = ""; boolean dp; }
    static final class Tale { String id, un, nm, tl, tp, su, sn; long ct; int cm; final LinkedHashSet<String> likers = new LinkedHashSet<>(); }
    static final class Comment { String id, tid, un, nm, cm, au, rto, rcid; long ct; }

    /** An HTTP error answer. */
    static final class Err extends RuntimeException {
        final int code;
        Err(int code, String message) { super(message); this.code = code; }
    }

    static final Comparator<Tale> NEWEST = Comparator.comparingLong((Tale t) -> -t.ct).thenComparingLong(t -> -Long.parseLong(t.id));
    /** Featured and "top" order: most liked first, ties newest first. */
    static final Comparator<Tale> TOP = Comparator.comparingInt((Tale t) -> -t.likers.size()).thenComparing(NEWEST);

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Tale> tales = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    /** following: fwr -> followed users; followers: un -> its followers; liked: liker id -> tids (oldest first). */
    private final Map<String, LinkedHashSet<String>> following = new HashMap<>(), followers = new HashMap<>(), liked = new HashMap<>();
    private final List<JsonObject> suggestions = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final File dataDir;
    private final HttpServer http;
    private final ExecutorService executor;
    private long nextId = 1;

    private BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        http.setExecutor(executor);
        http.start();
    }

    public static BackendServer start(int port, File dataDir) {
        try { return new BackendServer(port, dataDir); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); executor.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                new File(System.getProperty("backend.data", "stubs/server/data")));
        if (args.length > 1) server.seed(new File(args[1]));
        System.out.println("http://127.0.0.1:" + server.port() + "/  (API: http://127.0.0.1:" + server.port() + "/th/)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/th/")) api(ex, path.substring(4));
            else if (path.startsWith("/media/")) media(ex, path.substring(7));
            else if (path.startsWith("/res/")) resource(ex, path.substring(5));
            else if (path.equals("/admin/seed") && "POST".equals(ex.getRequestMethod())) {
                seed(JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject());
                send(ex, 200, "application/json", "{\"done\":true}".getBytes(StandardCharsets.UTF_8));
            }
            else throw new Err(404, "no route " + path);
        } catch (Err e) {
            error(ex, e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void error(HttpExchange ex, int code, String message) {
        try { send(ex, code, "application/json", GSON.toJson(obj("error", message, "code", code)).getBytes(StandardCharsets.UTF_8)); }
        catch (IOException ignored) { }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static JsonObject query(String raw) {
        JsonObject q = new JsonObject();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i <= 0) continue;
            String value = part.substring(i + 1);
            try { value = URLDecoder.decode(value, "UTF-8"); } catch (Exception ignored) { }
            q.addProperty(part.substring(0, i), value);
        }
        return q;
    }

    private void api(HttpExchange ex, String service) throws IOException {
        checkVersion(ex);
        JsonObject q = query(ex.getRequestURI().getRawQuery());
        JsonObject body = new JsonObject();
        if ("POST".equals(ex.getRequestMethod())) {
            String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            try {
                if (!text.trim().isEmpty()) body = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) { throw new Err(400, "body is not a JSON object"); }
        }
        JsonElement out;
        synchronized (this) { out = call(service, q, body, ex.getRequestHeaders()); }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    /** ver below min_ver: 410 (forced update); below cur_ver: response header update: true. */
    private void checkVersion(HttpExchange ex) {
        String ver = ex.getRequestHeaders().getFirst("ver");
        File file = new File(dataDir, STATUS_FILE);
        if (ver == null || !file.isFile()) return;
        double version, min = 0, cur = 0;
        try {
            version = Double.parseDouble(ver.trim());
            JsonObject status = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            if (status.has("min_ver")) min = status.get("min_ver").getAsDouble();
            if (status.has("cur_ver")) cur = status.get("cur_ver").getAsDouble();
        } catch (IOException | RuntimeException e) {
            return;
        }
        if (version < min) throw new Err(410, "This version is no longer supported");
        if (version < cur) ex.getResponseHeaders().set("update", "true");
    }

    private void media(HttpExchange ex, String path) throws IOException {
        if (!path.matches("user/[^/]+\\.jpg")) throw new Err(404, "no such media");
        String un = path.substring(5, path.length() - 4);
        if ("PUT".equals(ex.getRequestMethod())) {
            byte[] data = readAll(ex.getRequestBody());
            synchronized (this) {
                String token = tokens.get(un);
                if (token == null || !token.equals("?" + ex.getRequestURI().getRawQuery())) throw new Err(403, "bad or missing token");
                media.put(un, data);
            }
            send(ex, 201, "application/json", "{\"done\":true}".getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(ex.getRequestMethod())) {
            byte[] data;
            synchronized (this) { data = media.get(un); }
            if (data == null) throw new Err(404, "no picture for " + un);
            send(ex, 200, "image/jpeg", data);
        } else throw new Err(405, "method not allowed");
    }

    private void resource(HttpExchange ex, String path) throws IOException {
        File file = new File(dataDir, path);
        if (!(path.equals("apps.json") || path.matches("status/[A-Za-z0-9_-]+\\.json")) || !file.isFile()) throw new Err(404, "no such resource");
        send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(file.toPath()));
    }

    // ---------------------------------------------------------------- API

    private JsonElement call(String service, JsonObject q, JsonObject b, Headers h) {
        String un = h.getFirst("un");
        switch (service) {
            case "checkUserName": {
                String name = str(q, "uname");
                return obj("av", !blank(name) && !taken(name));
            }
            case "createUser": {
                String name = need(b, "un"), pw = need(b, "pw");
                if (taken(name)) throw new Err(409, "Username already taken");
                User u = new User();
                u.id = id(); u.un = name; u.pw = pw;
                u.nm = or(str(b, "nm"), ""); u.em = or(str(b, "em"), ""); u.did = or(str(b, "did"), "");
                users.put(name, u);
                return userJson(u, null);
            }
            case "loginUser": {
                User u = users.get(or(str(b, "un"), ""));
                if (u == null || !u.pw.equals(str(b, "pw"))) throw new Err(404, "Username or password is incorrect");
                if (!blank(str(b, "did"))) u.did = str(b, "did");
                return userJson(u, null);
            }
            case "getProfile":
                return userJson(user(need(q, "profile")), or(un, ""));
            case "editProfile": {
                User u = user(need(b, "un"));
                if (b.has("dp")) u.dp = bool(b, "dp");
                if (b.has("nm")) u.nm = or(str(b, "nm"), "");
                if (b.has("bio")) u.bio = or(str(b, "bio"), "");
                if (b.has("url")) u.url = or(str(b, "url"), "");
                if (b.has("loc")) u.loc = or(str(b, "loc"), "");
                if (b.has("em")) u.em = or(str(b, "em"), "");
                return obj("done", true);
            }
            case "getImageToken": {
                if (!"user".equals(str(q, "type"))) throw new Err(400, "unknown image type");
                User u = user(need(q, "un"));
                byte[] sig = new byte[16];
                random.nextBytes(sig);
                StringBuilder token = new StringBuilder("?sig=");
                for (byte x : sig) token.append(String.format("%02x", x));
                tokens.put(u.un, token.toString());
                String host = or(h.getFirst("Host"), "127.0.0.1:" + port());
                return obj("uri", "http://" + host + "/media/user/" + u.un + ".jpg", "token", token.toString());
            }
            case "createTale": {
                User u = user(need(b, "un"));
                return taleJson(addTale(u, need(b, "tl"), or(str(b, "tp"), ""), or(str(b, "nm"), u.nm), str(b, "su"), str(b, "sn"), now()));
            }
            case "editTale": {
                Tale t = own(tale(need(b, "tid")), need(b, "un"));
                t.tl = need(b, "tl");
                return obj("done", true);
            }
            case "deleteTale": {
                Tale t = own(tale(need(b, "tid")), need(b, "un"));
                tales.remove(t.id);
                comments.removeIf(c -> c.tid.equals(t.id));
                for (String liker : t.likers) set(liked, liker).remove(t.id);
                return obj("del", true);
            }
            case "likeTale":
                like(need(b, "un"), tale(need(b, "tid")), !bool(b, "liked"));
                return obj("done", true);
            case "getLikers": {
                Tale t = tale(need(q, "tid"));
                List<String> ids = page(reversed(t.likers), q, 10);
                JsonArray list = new JsonArray();
                List<String> followed = new ArrayList<>();
                for (String id : ids) {
                    User u = users.get(id);
                    if (u == null) continue;
                    list.add(userJson(u, null));
                    if (set(following, un).contains(id)) followed.add(id);
                }
                return obj("users", list, "others", ids.size() - list.size(), "followed", followed);
            }
            case "followUser": {
                User target = user(need(b, "un")), me = user(need(b, "fwr"));
                if (me == target) throw new Err(400, "Cannot follow yourself");
                follow(me.un, target.un, !bool(b, "fwd"));
                return obj("done", true);
            }
            case "getFollowers":
            case "getFollowingUsers": {
                LinkedHashSet<String> names = set("getFollowers".equals(service) ? followers : following, or(un, ""));
                String viewer = h.getFirst("unam");
                JsonArray list = new JsonArray();
                List<String> followed = new ArrayList<>();
                for (String name : page(reversed(names), q, 10)) {
                    if (!users.containsKey(name)) continue;
                    list.add(userJson(users.get(name), null));
                    if (set(following, viewer).contains(name)) followed.add(name);
                }
                return obj("users", list, "followed", followed);
            }
            case "getSuggestions": {
                String term = or(str(q, "q"), "").trim().toLowerCase(Locale.ROOT);
                JsonArray list = new JsonArray();
                if (term.isEmpty()) return list;
                List<User> found = users.values().stream()
                        .filter(u -> u.un.toLowerCase(Locale.ROOT).contains(term) || u.nm.toLowerCase(Locale.ROOT).contains(term))
                        .sorted(Comparator.comparing((User u) -> !u.un.toLowerCase(Locale.ROOT).startsWith(term)).thenComparing(u -> u.un.toLowerCase(Locale.ROOT)))
                        .collect(Collectors.toList());
                for (User u : page(found, q, 10)) list.add(userJson(u, un));
                return list;
            }
            case "suggestTopic": {
                User target = user(need(b, "un"));
                JsonObject s = obj("un", target.un, "su", need(b, "su"), "tp", need(b, "tp"), "sn", or(str(b, "sn"), ""), "ct", fmt(now()));
                suggestions.add(s);
                return obj("done", true);
            }
            case "getComments": {
                Tale t = tale(need(q, "tid"));
                return obj("comments", commentsJson(page(comments(c -> c.tid.equals(t.id)), q, 10)));
            }
            case "createComment": {
                Tale t = tale(need(b, "tid"));
                User u = user(need(b, "un"));
                return commentJson(addComment(t, u, need(b, "cm"), or(str(b, "nm"), u.nm), str(b, "rto"), str(b, "rcid"), now()));
            }
            case "deleteComment": {
                Tale t = tale(need(b, "tid"));
                String me = need(b, "un"), cid = need(b, "_id");
                Comment c = comments.stream().filter(x -> x.id.equals(cid) && x.tid.equals(t.id)).findFirst()
                        .orElseThrow(() -> new Err(404, "No such comment"));
                if (!c.un.equals(me) && !(bool(b, "au") && t.un.equals(me))) throw new Err(403, "Not allowed to delete this comment");
                comments.remove(c);
                t.cm--;
                return obj("deleted", true);
            }
            case "getCommentThreads":
                return obj("threads", commentsJson(page(threads(un), q, 15)));
            case "getThreadsCount": {
                long since = blank(str(q, "ts")) ? Long.MIN_VALUE : time(str(q, "ts"));
                return obj("count", threads(un).stream().filter(c -> c.ct > since && !c.un.equals(un)).count());
            }
            case "getTale": {
                Tale t = tale(need(q, "tid"));
                JsonObject o = taleJson(t);
                o.addProperty("liked", t.likers.contains(or(un, "")));
                return o;
            }
            case "getMyTales":
                return taleList(tales(t -> t.un.equals(un), NEWEST), q, un);
            case "getLikedTales": {
                String liker = need(q, "un");
                List<Tale> list = new ArrayList<>();
                for (String tid : reversed(set(liked, liker))) if (tales.containsKey(tid)) list.add(tales.get(tid));
                return taleList(list, q, liker);
            }
            case "getFollowedTales":
                return taleList(tales(t -> set(following, un).contains(t.un), NEWEST), q, un);
            case "getRecentTales":
                return taleList(tales(t -> true, NEWEST), q, un);
            case "getTalesByTopic": {
                String topic = need(q, "tp");
                return taleList(tales(t -> t.tp.equalsIgnoreCase(topic), NEWEST), q, un);
            }
            case "fetchFeaturedTales": {
                JsonObject o = taleList(tales(t -> true, TOP), q, un);
                LinkedHashSet<String> followed = new LinkedHashSet<>();
                for (JsonElement t : o.getAsJsonArray("tales")) {
                    String author = t.getAsJsonObject().get("un").getAsString();
                    if (set(following, un).contains(author)) followed.add(author);
                }
                o.add("followed", GSON.toJsonTree(followed));
                return o;
            }
            case "getMoreTales": {
                long start = time(need(q, "ts")), end = start + Math.max(1, integer(q, "days", 1)) * DAY;
                return taleList(tales(t -> t.ct >= start && t.ct < end, TOP), q, un);
            }
            case "getHomeScreen":
                return homeScreen(q, un, h.getFirst("tz"));
            default:
                throw new Err(404, "Unknown service " + service);
        }
    }

    /** days (default 2) days of up to count (default 5) top tales each, from the cursor day back. */
    private JsonObject homeScreen(JsonObject q, String viewer, String tz) {
        long now = now(), off = tzOffset(tz, now), today = dayStart(now, off);
        String ts = str(q, "ts");
        long cursor = blank(ts) || "0".equals(ts) ? today : dayStart(time(ts), off);
        long last = tales.values().stream().mapToLong(t -> dayStart(t.ct, off)).min().orElse(today);
        int days = Math.max(1, integer(q, "days", 2)), count = integer(q, "count", 5);
        JsonArray screen = new JsonArray();
        LinkedHashSet<String> likes = new LinkedHashSet<>();
        for (int i = 0; i < days; i++) {
            long day = cursor - i * DAY;
            if (i > 0 && day < last) break;
            List<Tale> top = tales(t -> t.ct >= day && t.ct < day + DAY, TOP);
            JsonArray list = new JsonArray();
            for (Tale t : top.subList(0, Math.min(count, top.size()))) {
                list.add(taleJson(t));
                if (t.likers.contains(or(viewer, ""))) likes.add(t.id);
            }
            screen.add(obj("ts", fmt(day), "tales", list));
        }
        return obj("likes", likes, "ts", fmt(cursor - days * DAY), "today", fmt(today), "last", fmt(last), "screen", screen);
    }

    // ---------------------------------------------------------------- operations (API and seed)

    private Tale addTale(User u, String text, String topic, String name, String su, String sn, long ct) {
        Tale t = new Tale();
        t.id = id(); t.un = u.un; t.nm = name; t.tl = text; t.tp = topic; t.ct = ct;
        t.su = blank(su) ? null : su;
        t.sn = blank(sn) ? null : sn;
        tales.put(t.id, t);
        return t;
    }

    private Comment addComment(Tale t, User u, String text, String name, String rto, String rcid, long ct) {
        Comment c = new Comment();
        c.id = id(); c.tid = t.id; c.un = u.un; c.nm = or(name, ""); c.cm = text; c.au = t.un; c.ct = ct;
        c.rto = blank(rto) ? null : rto;
        c.rcid = blank(rcid) ? null : rcid;
        comments.add(c);
        t.cm++;
        return c;
    }

    /** Likes or unlikes; liker is a username or a guest's device id. */
    private void like(String liker, Tale t, boolean on) {
        t.likers.remove(liker);
        set(liked, liker).remove(t.id);
        if (on) { t.likers.add(liker); set(liked, liker).add(t.id); }
    }

    private void follow(String me, String target, boolean on) {
        set(following, me).remove(target);
        set(followers, target).remove(me);
        if (on) { set(following, me).add(target); set(followers, target).add(me); }
    }

    /** Comments on un's tales and replies to un, newest first. */
    private List<Comment> threads(String un) {
        return blank(un) ? new ArrayList<>() : comments(c -> un.equals(c.au) || un.equals(c.rto));
    }

    /** Loads users, follows, tales (with likes and comments) and topic suggestions; see the class comment. */
    public void seed(File json) {
        try { seed(JsonParser.parseString(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Same, from JSON (also POST /admin/seed). Existing users, and tales with the same author and text, are skipped. */
    public synchronized void seed(JsonObject s) {
        long now = now(), today = dayStart(now, 0);
        for (JsonElement e : array(s, "users")) {
            JsonObject u = e.getAsJsonObject();
            if (users.containsKey(str(u, "un"))) continue;
            call("createUser", new JsonObject(), u, new Headers());
            call("editProfile", new JsonObject(), u, new Headers());
        }
        for (JsonElement e : array(s, "follows")) follow(user(e.getAsJsonArray().get(0).getAsString()).un, user(e.getAsJsonArray().get(1).getAsString()).un, true);
        for (JsonElement e : array(s, "tales")) {
            JsonObject o = e.getAsJsonObject();
            User u = user(need(o, "un"));
            if (tales.values().stream().anyMatch(t -> t.un.equals(u.un) && t.tl.equals(str(o, "tl")))) continue;
            long ct;
            if (o.has("ago")) ct = now - (long) (o.get("ago").getAsDouble() * 3_600_000);
            else {
                int day = integer(o, "day", 0);
                ct = today - day * DAY + (long) ((o.has("at") ? o.get("at").getAsDouble() : 0.5) * (day == 0 ? now - today : DAY - 1));
            }
            Tale t = addTale(u, need(o, "tl"), or(str(o, "tp"), ""), or(str(o, "nm"), u.nm), str(o, "su"), str(o, "sn"), ct);
            for (JsonElement liker : array(o, "likes")) like(liker.getAsString(), t, true);
            JsonArray cs = array(o, "comments");
            List<Comment> added = new ArrayList<>();
            for (int i = 0; i < cs.size(); i++) {
                JsonObject c = cs.get(i).getAsJsonObject();
                User cu = user(need(c, "un"));
                String rcid = c.has("re") ? added.get(c.get("re").getAsInt()).id : null;
                added.add(addComment(t, cu, need(c, "cm"), cu.nm, str(c, "rto"), rcid, ct + (now - ct) * (i + 1) / (cs.size() + 1)));
            }
        }
        for (JsonElement e : array(s, "suggestions")) call("suggestTopic", new JsonObject(), e.getAsJsonObject(), new Headers());
    }

    // ---------------------------------------------------------------- JSON and lookups

    private JsonObject userJson(User u, String viewer) {
        JsonObject o = obj("_id", u.id, "un", u.un, "nm", u.nm, "em", u.em, "bio", u.bio, "loc", u.loc, "url", u.url,
                "tl", tales.values().stream().filter(t -> t.un.equals(u.un)).count(),
                "fwd", set(followers, u.un).size(), "fwg", set(following, u.un).size());
        if (viewer != null) o.addProperty("followed", set(following, viewer).contains(u.un));
        return o;
    }

    private static JsonObject taleJson(Tale t) {
        JsonObject o = obj("_id", t.id, "un", t.un, "nm", t.nm, "tl", t.tl, "tp", t.tp, "lk", t.likers.size(), "cm", t.cm, "ct", fmt(t.ct));
        if (t.su != null) o.addProperty("su", t.su);
        if (t.sn != null) o.addProperty("sn", t.sn);
        return o;
    }

    private static JsonObject commentJson(Comment c) {
        JsonObject o = obj("_id", c.id, "tid", c.tid, "un", c.un, "nm", c.nm, "cm", c.cm, "au", c.au, "ct", fmt(c.ct));
        if (c.rto != null) o.addProperty("rto", c.rto);
        if (c.rcid != null) o.addProperty("rcid", c.rcid);
        return o;
    }

    private static JsonArray commentsJson(List<Comment> list) {
        JsonArray a = new JsonArray();
        for (Comment c : list) a.add(commentJson(c));
        return a;
    }

    /** {tales: one page of list, likes: ids of those the viewer liked}. */
    private static JsonObject taleList(List<Tale> list, JsonObject q, String viewer) {
        JsonArray array = new JsonArray();
        List<String> likes = new ArrayList<>();
        for (Tale t : page(list, q, 10)) {
            array.add(taleJson(t));
            if (t.likers.contains(or(viewer, ""))) likes.add(t.id);
        }
        return obj("tales", array, "likes", likes);
    }

    private List<Tale> tales(Predicate<Tale> filter, Comparator<Tale> order) {
        return tales.values().stream().filter(filter).sorted(order).collect(Collectors.toList());
    }

    private List<Comment> comments(Predicate<Comment> filter) {
        return comments.stream().filter(filter)
                .sorted(Comparator.comparingLong((Comment c) -> -c.ct).thenComparingLong(c -> -Long.parseLong(c.id)))
                .collect(Collectors.toList());
    }

    private User user(String un) {
        User u = users.get(un);
        if (u == null) throw new Err(404, "No such user: " + un);
        return u;
    }

    private Tale tale(String tid) {
        Tale t = tales.get(tid);
        if (t == null) throw new Err(404, "This tale has been deleted");
        return t;
    }

    private static Tale own(Tale t, String un) {
        if (!t.un.equals(un)) throw new Err(403, "Only the author can change this tale");
        return t;
    }

    private boolean taken(String un) {
        return users.keySet().stream().anyMatch(n -> n.equalsIgnoreCase(un.trim()));
    }

    private String id() { return String.valueOf(nextId++); }

    private static LinkedHashSet<String> set(Map<String, LinkedHashSet<String>> map, String key) {
        return map.computeIfAbsent(key == null ? "" : key, k -> new LinkedHashSet<>());
    }

    private static <T> List<T> reversed(java.util.Collection<T> items) {
        List<T> list = new ArrayList<>(items);
        Collections.reverse(list);
        return list;
    }

    private static <T> List<T> page(List<T> list, JsonObject q, int defaultCount) {
        int skip = Math.max(0, integer(q, "skip", 0)), count = Math.max(0, integer(q, "count", defaultCount));
        return skip >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(skip, Math.min(list.size(), skip + count)));
    }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String need(JsonObject o, String key) {
        String v = str(o, key);
        if (blank(v)) throw new Err(400, "Missing " + key);
        return v;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && Boolean.parseBoolean(o.get(key).getAsString());
    }

    private static int integer(JsonObject o, String key, int def) {
        try { return blank(str(o, key)) ? def : Integer.parseInt(str(o, key).trim()); }
        catch (NumberFormatException e) { throw new Err(400, "Bad number for " + key); }
    }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    private static String or(String s, String def) { return s == null ? def : s; }

    // ---------------------------------------------------------------- time

    /** Real time (java.time, so Robolectric's fake System clock in the test sandbox does not apply). */
    private static long now() { return Instant.now().toEpochMilli(); }

    static String fmt(long millis) { return ISO.format(Instant.ofEpochMilli(millis)); }

    private static long time(String iso) {
        try { return Instant.parse(iso.trim()).toEpochMilli(); }
        catch (RuntimeException e) { throw new Err(400, "Bad timestamp " + iso); }
    }

    /** The client's UTC offset in ms, from tz = its local time of day in seconds (rounded to 30 min). */
    static long tzOffset(String tz, long now) {
        if (blank(tz)) return 0;
        try {
            long off = Math.round((Long.parseLong(tz.trim()) * 1000 - Math.floorMod(now, DAY)) / 1_800_000.0) * 1_800_000L;
            if (off > 14 * 3_600_000L) off -= DAY;
            else if (off < -12 * 3_600_000L) off += DAY;
            return off;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Start (UTC millis) of the local day, for a client at UTC offset off, that contains t. */
    static long dayStart(long t, long off) { return Math.floorDiv(t + off, DAY) * DAY - off; }
}
