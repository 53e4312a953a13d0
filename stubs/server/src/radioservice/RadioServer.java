/*
 * RadioServer - a local stand-in for the radio app's backend service, which can't be had.
 *
 * It answers the HTTP calls the app makes (accounts, home/genre/channel browsing, search, channel
 * pointers, history, favorites, playlists, bans, ratings, track history, deep links, unpaid ads,
 * media, cover/tile images and the "/lt" listening tracker), as the app's ApiService declares
 * them. All state (accounts, pointers, history, favorites, bans,
 * ratings, plays, tracker sessions) lives in memory and is gone when the server stops. The
 * catalogue (seed users, genres, channels, home sections, tracks, ads, deep links) is read from a
 * plain tab-separated data file, and audio from <catalogue dir>/media/<fn>.wav.
 *
 * JDK 17 only, no libraries; binds to 127.0.0.1 only.
 *   java stubs/server/src/radioservice/RadioServer.java [port=8080] [catalogue=stubs/server/catalogue.txt]
 * From code/tests: RadioServer s = RadioServer.start(0, path); s.url(); ... s.stop();
 */
package radioservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class RadioServer {

    static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    static final int DEFAULT_ANDO = 23700;
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final Pattern ZIP = Pattern.compile("\\d{5}(-\\d{4})?");
    static final Pattern MEDIA = Pattern.compile("([A-Za-z0-9_-]+)\\.(m4a|wav)");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    static final Pattern LSID = Pattern.compile("\"lsid\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    static { System.setProperty("java.awt.headless", "true"); }

    // ---------------------------------------------------------------- catalogue records
    record Genre(String param, String name, int order) {}
    record Channel(String id, int oldid, String genre, int ando, boolean disableBans, String name, String description) {}
    record UserChannel(String id, int oldid, String channel, String name, String description) {}
    record Section(String title, List<String> ids) {}
    record Track(String id, String title, String artist, String artistId, String album, String cdcover,
                 String composer, String fn, double duration, String adType, String fnAr, String fnAs, String adSource) {
        boolean isAd() { return adType != null; }
    }
    record DeepLink(String category, String object, String name, String subobject) {}
    record Pointer(String id, String user, String channel, String name, long created) {}
    record User(String username, String email, String password) {}

    // ---------------------------------------------------------------- HTTP plumbing types
    record Req(String method, List<String> seg, Map<String, String> p, String host) {
        String get(String k) { return p.getOrDefault(k, ""); }
        boolean post() { return method.equals("POST"); }
        String base() { return "http://" + host + "/"; }
    }
    record Res(int code, String type, byte[] body, Map<String, String> headers) {}

    // ---------------------------------------------------------------- catalogue (read-only after load)
    final Map<String, Genre> genres = new LinkedHashMap<>();
    final Map<String, Channel> channels = new LinkedHashMap<>();
    final Map<String, UserChannel> userChannels = new LinkedHashMap<>();
    final List<Section> sections = new ArrayList<>();
    final Map<String, List<Track>> tracks = new HashMap<>();      // channel id -> items in play order
    final Map<String, String> unpaidAds = new HashMap<>();        // ad id -> media fn
    final Map<String, DeepLink> deepLinks = new HashMap<>();      // normalised path -> link
    final Path mediaDir;

    // ---------------------------------------------------------------- in-memory state, guarded by 'this'
    final Map<String, User> users = new HashMap<>();              // username -> user
    final Map<String, String> emails = new HashMap<>();           // email -> username
    final Map<String, String> fbIds = new HashMap<>();            // facebook id -> username
    final Map<String, Pointer> pointers = new HashMap<>();        // pointer id -> pointer
    final Map<String, String> pointerOf = new HashMap<>();        // user \n channel -> pointer id
    final Map<String, List<String>> history = new HashMap<>();    // user -> pointer ids, newest first
    final Map<String, Map<String, String>> favorites = new HashMap<>(); // user -> channel -> id the app sent
    final Map<String, Set<String>> bannedTracks = new HashMap<>();  // user \n channel -> track ids
    final Map<String, Set<String>> bannedArtists = new HashMap<>(); // user \n channel -> artist ids
    final Map<String, Map<String, Integer>> ratings = new HashMap<>(); // track -> user -> 1..5
    final Map<String, List<Map<String, Object>>> plays = new HashMap<>(); // user -> track-history entries
    final Set<String> sessions = new HashSet<>();                 // /lt session ids
    final AtomicLong counter = new AtomicLong();
    final SecureRandom random = new SecureRandom();

    private HttpServer server;
    private ExecutorService pool;

    private RadioServer(Path catalogue) throws IOException {
        Path abs = catalogue.toAbsolutePath();
        mediaDir = abs.getParent().resolve("media");
        load(abs);
    }

    // ================================================================ public API
    /** Starts a server on 127.0.0.1:port (0 = any free port) serving the given catalogue file. */
    public static RadioServer start(int port, Path catalogue) {
        try {
            RadioServer rs = new RadioServer(catalogue);
            rs.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            rs.pool = Executors.newFixedThreadPool(16, r -> { Thread t = new Thread(r, "radio-service"); t.setDaemon(true); return t; });
            rs.server.setExecutor(rs.pool);
            rs.server.createContext("/", rs::handle);
            rs.server.start();
            return rs;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    /** The track-history reports the user's app has sent, oldest first. */
    public synchronized List<Map<String, Object>> plays(String user) { return new ArrayList<>(plays.getOrDefault(user, List.of())); }

    public synchronized boolean hasSession(String id) { return sessions.contains(id); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path catalogue = Path.of(args.length > 1 ? args[1] : "stubs/server/catalogue.txt");
        RadioServer s = start(port, catalogue);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("radio service on " + s.url());
    }

    // ================================================================ catalogue loading
    private void load(Path file) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(file, UTF_8)) {
            n++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            try {
                switch (f[0].trim()) {
                    case "user" -> addUser(req(f, 1), req(f, 2).toLowerCase(Locale.ROOT), req(f, 3));
                    case "genre" -> genres.put(req(f, 1), new Genre(req(f, 1), req(f, 2), genres.size() + 1));
                    case "channel" -> channels.put(req(f, 1), new Channel(req(f, 1), Integer.parseInt(req(f, 2)), req(f, 3),
                            opt(f, 4) == null ? DEFAULT_ANDO : Integer.parseInt(opt(f, 4)), "yes".equals(opt(f, 5)), req(f, 6), req(f, 7)));
                    case "userchannel" -> userChannels.put(req(f, 1), new UserChannel(req(f, 1), Integer.parseInt(req(f, 2)), req(f, 3), req(f, 4), req(f, 5)));
                    case "section" -> sections.add(new Section(req(f, 1), List.of(req(f, 2).split("\\s*,\\s*"))));
                    case "track" -> tracks.computeIfAbsent(req(f, 1), k -> new ArrayList<>()).add(new Track(req(f, 2), req(f, 3),
                            opt(f, 4), opt(f, 5), opt(f, 6), opt(f, 7), opt(f, 8), opt(f, 9), Double.parseDouble(req(f, 10)),
                            opt(f, 11), opt(f, 12), opt(f, 13), opt(f, 14)));
                    case "unpaidad" -> unpaidAds.put(req(f, 1), req(f, 2));
                    case "deeplink" -> deepLinks.put(linkKey(req(f, 1)), new DeepLink(req(f, 2), req(f, 3), req(f, 4), opt(f, 5)));
                    default -> throw new IllegalArgumentException("unknown record type '" + f[0] + "'");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + ":" + n + ": " + e.getMessage(), e);
            }
        }
        // Cross-checks, so a typo in the data file fails at start rather than at request time.
        channels.values().forEach(c -> check(genres.containsKey(c.genre), "channel " + c.id + ": unknown genre " + c.genre));
        userChannels.values().forEach(u -> check(channels.containsKey(u.channel), "userchannel " + u.id + ": unknown channel " + u.channel));
        sections.forEach(s -> s.ids.forEach(id -> check(channels.containsKey(id) || userChannels.containsKey(id), "section " + s.title + ": unknown id " + id)));
        tracks.forEach((c, list) -> {
            check(channels.containsKey(c), "track: unknown channel " + c);
            list.forEach(t -> check(t.isAd() || (t.fn != null && t.artistId != null && t.artist != null), "track " + t.id + ": a song needs artist, artist id and fn"));
        });
        deepLinks.values().forEach(d -> check("brand".equals(d.category) ? genres.containsKey(d.object) : channels.containsKey(d.object),
                "deeplink: unknown " + d.category + " " + d.object));
    }

    private static String opt(String[] f, int i) {
        String v = i < f.length ? f[i].trim() : "";
        return v.isEmpty() || v.equals("-") ? null : v;
    }

    private static String req(String[] f, int i) {
        String v = opt(f, i);
        if (v == null) throw new IllegalArgumentException("column " + (i + 1) + " is required");
        return v;
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException("catalogue: " + message);
    }

    private static String linkKey(String path) {
        String p = path.replace("#!/", "").replaceFirst("^https?://[^/]+", "");
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        return p.replaceAll("^/+|/+$", "").toLowerCase(Locale.ROOT);
    }

    // ================================================================ tiny JSON builder
    /** An ordered JSON object from key/value pairs; null values are left out. */
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> oid(String id) { return o("$oid", id); }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else if (v instanceof Map<?, ?> m) {
            String sep = "{";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep); sep = ",";
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append(m.isEmpty() ? "{}" : "}");
        } else if (v instanceof Collection<?> c) {
            String sep = "[";
            for (Object e : c) { sb.append(sep); sep = ","; write(sb, e); }
            sb.append(c.isEmpty() ? "[]" : "]");
        } else {
            sb.append('"');
            for (char ch : v.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        }
    }

    static Res res(int code, Object body) { return new Res(code, JSON, json(body).getBytes(UTF_8), Map.of()); }
    static Res ok(Object body) { return res(200, body); }
    static Res error(int code, String message) { return res(code, o("status", "error", "error", message, "message", message)); }
    static Res text(int code, String body) { return new Res(code, TEXT, body.getBytes(UTF_8), Map.of()); }

    // ================================================================ request handling
    private void handle(HttpExchange ex) {
        try (ex) {
            Res r;
            try {
                String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
                URI uri = ex.getRequestURI();
                String rawPath = uri.getRawPath();   // "//a/b" parses as authority "a": put it back into the path
                if (uri.getScheme() == null && uri.getRawAuthority() != null) rawPath = "/" + uri.getRawAuthority() + rawPath;
                List<String> seg = new ArrayList<>();
                for (String s : rawPath.split("/")) if (!s.isEmpty()) seg.add(URLDecoder.decode(s, UTF_8));
                String path = "/" + String.join("/", seg);
                boolean read = method.equals("GET") || method.equals("HEAD");
                if (seg.size() == 2 && seg.get(0).equals("media")) r = read ? media(ex, seg.get(1)) : error(405, "method not allowed");
                else if (path.startsWith("/static/images/covers155/") || path.startsWith("/static/images/covers300/") || path.contains("/tiles/")) r = read ? png(path) : error(405, "method not allowed");
                else {
                    Map<String, String> p = new HashMap<>(form(uri.getRawQuery()));
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    if (method.equals("POST") && (type == null || type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")))
                        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                    String host = ex.getRequestHeaders().getFirst("Host");
                    Req req = new Req(method, seg, p, host == null || host.isBlank() ? "127.0.0.1:" + port() : host.trim());
                    synchronized (this) { r = route(req); }
                    if (r == null) r = error(404, "not found: " + path);
                }
            } catch (IllegalArgumentException e) {
                r = error(400, "bad request: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                r = error(500, "internal error: " + e);
            }
            send(ex, r);
        } catch (IOException e) {
            // client went away; nothing to do
        }
    }

    private static void send(HttpExchange ex, Res r) throws IOException {
        r.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.getResponseHeaders().set("Content-Type", r.type());
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(r.body().length));
        if (head || r.body().length == 0) {
            ex.sendResponseHeaders(r.code(), -1);
        } else {
            ex.sendResponseHeaders(r.code(), r.body().length);
            ex.getResponseBody().write(r.body());
        }
    }

    /** Parses application/x-www-form-urlencoded text (also used for query strings). */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8);
            m.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return m;
    }

    private Res route(Req r) {
        List<String> s = r.seg();
        String p = String.join("/", s);
        Res notAllowed = error(405, "method not allowed");
        switch (p) {
            case "listener/dj-csrf": return csrf();
            case "listener/dj-login/2014": return r.post() ? login(r) : notAllowed;
            case "listener/dj-register/2014": return r.post() ? register(r) : notAllowed;
            case "listener/fb-login-mobile": return r.post() ? facebookLogin(r) : notAllowed;
            case "listener/dj-nopassword/2014": return r.post() ? forgotPassword(r) : notAllowed;
            case "listener/rating": return r.post() ? setRating(r) : getRating(r);
            case "listener/track-history": return r.post() ? trackHistory(r) : notAllowed;
            case "lt": return tracker(r);
            case "c/m/json/android-home": return home();
            case "c/m/json/featured": return featured();
            case "c/m/json/browser": return genreList();
            case "c/m/json/channel_search": return search(r.get("k"));
            case "c/m/json/deep_link": return deepLink(r.get("path"));
            case "c/m/json/favorites": return favoriteList(r.get("u"));
            case "c/m/json/favorites/add": return r.post() ? favoriteAdd(r.get("u"), r.get("c")) : notAllowed;
            case "c/m/json/favorites/remove": return r.post() ? favoriteRemove(r.get("u"), r.get("c")) : notAllowed;
            case "c/m/json/favorites/status": return favoriteStatus(r.get("u"), r.get("c"));
            case "c/m/json/channel": return r.post() ? pointer(r) : historyList(r.get("u"));
            default: break;
        }
        if (s.size() == 5 && p.startsWith("c/m/json/browser/")) return genreChannels(s.get(4));
        if (s.size() == 5 && p.startsWith("c/m/json/channel/")) return originalChannel(s.get(4));
        if (s.size() == 6 && p.startsWith("c/m/json/channel/")) return channelAction(r, s.get(4), s.get(5));
        if (s.size() == 3 && p.startsWith("playlist/json/")) return playlist(r, s.get(2));
        if (s.size() == 3 && p.startsWith("ads/unpaid/") && s.get(2).endsWith(".json"))
            return unpaidAd(r, s.get(2).substring(0, s.get(2).length() - 5));
        return null;
    }

    // ================================================================ accounts
    private User addUser(String username, String email, String password) {
        User u = new User(username, email, password);
        users.put(username, u);
        if (!email.isEmpty()) emails.put(email, username);
        return u;
    }

    private static String normEmail(String e) { return e.replaceAll("\\s+", "").toLowerCase(Locale.ROOT); }

    private String newUsername(String email) {
        String base = (email.contains("@") ? email.substring(0, email.indexOf('@')) : email)
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (base.isEmpty()) base = "listener";
        String name = base;
        for (int i = 2; users.containsKey(name); i++) name = base + i;
        return name;
    }

    private Res csrf() {
        String token = randomHex(16);
        return new Res(200, TEXT, token.getBytes(UTF_8), Map.of("Set-Cookie", "csrftoken=" + token + "; Path=/"));
    }

    private static Res loggedIn(User u) { return ok(o("status", "ok", "username", u.username, "email", u.email, "error", "")); }

    private Res login(Req r) {
        String email = normEmail(r.get("email"));
        User u = users.get(emails.get(email));
        if (u == null || u.password == null || !u.password.equals(r.get("password")))
            return ok(o("status", "error", "username", "", "email", email, "error", "The e-mail address or password is incorrect."));
        return loggedIn(u);
    }

    private Res facebookLogin(Req r) {
        String fbId = r.get("fb_id").trim(), email = normEmail(r.get("fb_email"));
        if (fbId.isEmpty()) return ok(o("status", "error", "username", "", "email", email, "error", "A Facebook id is required."));
        User u = users.get(fbIds.get(fbId));
        if (u == null && !email.isEmpty()) u = users.get(emails.get(email));   // link to an existing account
        if (u == null) u = addUser(newUsername(email.isEmpty() ? "fb" + fbId : email), email, null);
        fbIds.put(fbId, u.username);
        return loggedIn(u);
    }

    /** Reasons are the names of the app's RegistrationError: email, password, birthYear, birthMonth, birthDay, zip. */
    private static Res registrationError(String email, String reason, String message) {
        return ok(o("status", "error", "username", "", "email", email, "reason", reason, "error", message, "message", message));
    }

    private Res register(Req r) {
        String email = normEmail(r.get("email")), password = r.get("password"), zip = r.get("zipcode").trim();
        if (!EMAIL.matcher(email).matches()) return registrationError(email, "email", "Please enter a valid e-mail address.");
        if (emails.containsKey(email)) return registrationError(email, "email", "This e-mail address is already registered.");
        if (password.length() < 6) return registrationError(email, "password", "The password must be at least 6 characters long.");
        if (r.p().containsKey("password_verify") && !password.equals(r.get("password_verify")))
            return registrationError(email, "password", "The passwords do not match.");
        LocalDate today = LocalDate.now();
        Integer year = parseInt(r.get("birth_year")), month = parseMonth(r.get("birth_month")), day = parseInt(r.get("birth_day"));
        if (year == null || year < 1901 || year > today.getYear()) return registrationError(email, "birthYear", "Please choose your birth year.");
        if (month == null) return registrationError(email, "birthMonth", "Please choose your birth month.");
        LocalDate birth;
        try {
            birth = LocalDate.of(year, month, day == null ? 0 : day);
        } catch (DateTimeException e) {
            return registrationError(email, "birthDay", "Please choose a valid birth date.");
        }
        if (birth.isAfter(today) || Period.between(birth, today).getYears() < 13)
            return registrationError(email, "birthDay", "Registration is not available for listeners under 13.");
        if (!zip.isEmpty() && !ZIP.matcher(zip).matches()) return registrationError(email, "zip", "Please enter a valid 5-digit zip code.");
        User u = addUser(newUsername(email), email, password);
        return loggedIn(u);
    }

    private static Integer parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    private static Integer parseMonth(String s) {
        Integer n = parseInt(s);
        if (n != null) return n >= 1 && n <= 12 ? n : null;
        String t = s.trim().toUpperCase(Locale.ROOT);
        if (t.length() >= 3) for (Month m : Month.values()) if (m.name().startsWith(t)) return m.getValue();
        return null;
    }

    private Res forgotPassword(Req r) {
        String email = normEmail(r.get("email"));
        if (!EMAIL.matcher(email).matches())
            return ok(o("status", "error", "message", "Please enter a valid e-mail address.", "reason", "invalid_email"));
        if (!emails.containsKey(email))
            return ok(o("status", "error", "message", "We could not find an account with that e-mail address.", "reason", "unknown_email"));
        // No e-mail is sent here: the reply announces a reset link that a real password-reset
        // service would mail, but this only checks that the address belongs to an account.
        return ok(o("status", "success", "message", "We have sent an e-mail to " + email + " with a link to reset your password."));
    }

    // ================================================================ channels, home, genres, search
    /** Resolves a catalogue id, a pointer id or a user-channel id to its catalogue channel (or null). */
    private Channel channelOf(String id) {
        Channel c = channels.get(id);
        if (c != null) return c;
        Pointer pt = pointers.get(id);
        if (pt != null) return channels.get(pt.channel);
        UserChannel uc = userChannels.get(id);
        return uc == null ? null : channels.get(uc.channel);
    }

    private String nameOf(String id) {
        Pointer pt = pointers.get(id);
        UserChannel uc = userChannels.get(id);
        return pt != null ? pt.name : uc != null ? uc.name : channelOf(id).name;
    }

    private List<Track> items(Channel c) { return tracks.getOrDefault(c.id, List.of()); }

    private Map<String, Object> item(Channel c) {
        return o("_id", oid(c.id), "name", c.name, "description", c.description, "oldid", c.oldid, "uoldid", c.oldid,
                "andoid", c.ando, "is_user_channel", false, "isSection", false, "disable_bans", c.disableBans);
    }

    private Map<String, Object> item(UserChannel u) {
        Channel c = channels.get(u.channel);
        return o("_id", oid(u.id), "name", u.name, "description", u.description, "oldid", u.oldid, "uoldid", u.oldid,
                "andoid", c.ando, "is_user_channel", true, "isSection", false, "disable_bans", c.disableBans);
    }

    /** A UserChannelsItem (history and favorites rows) for an id the user holds. */
    private Map<String, Object> userItem(String id, String user) {
        Channel c = channelOf(id);
        Map<String, String> favs = favorites.getOrDefault(user, Map.of());
        return o("_id", oid(id), "name", nameOf(id), "description", c.description, "uoldid", c.oldid, "oldid", c.oldid,
                "andoid", c.ando, "disable_bans", c.disableBans, "is_favorite", favs.containsKey(c.id), "playable", true,
                "lcount", songCount(c), "added_channels", List.of(oid(c.id)), "added_channels_names", List.of(c.name),
                "user", user.isEmpty() ? null : oid(user), "visibility", "private");
    }

    private long songCount(Channel c) { return items(c).stream().filter(t -> !t.isAd()).count(); }

    private List<Map<String, Object>> channelsOfGenre(String param) {
        return channels.values().stream().filter(c -> c.genre.equals(param)).map(this::item).toList();
    }

    private Res home() {
        List<Object> out = new ArrayList<>();
        for (Section s : sections)
            out.add(o("title", s.title, "channels", s.ids.stream()
                    .map(id -> channels.containsKey(id) ? item(channels.get(id)) : item(userChannels.get(id))).toList()));
        return ok(o("data", o("sections", out), "meta", o("status", "ok")));
    }

    private Res genreList() {
        return ok(o("status", "ok", "brands", genres.values().stream().map(g -> o("_id", oid("g-" + g.param), "param", g.param,
                "name", g.name, "image", 1, "channelCount", channelsOfGenre(g.param).size(), "order", String.valueOf(g.order))).toList()));
    }

    private Res featured() {
        return ok(o("status", "ok", "collections", genres.values().stream().map(g -> o("id", oid("g-" + g.param), "param", g.param,
                "name", g.name, "description", g.name + " channels", "public", true, "order", String.valueOf(g.order),
                "channels", channelsOfGenre(g.param))).toList()));
    }

    private Res genreChannels(String param) {
        if (!genres.containsKey(param)) return res(404, o("status", "error", "error", "unknown genre", "channels", List.of()));
        return ok(o("status", "ok", "channels", channelsOfGenre(param)));
    }

    /** Case-insensitive match on channel name, description, genre name, then on a track artist. */
    private Res search(String key) {
        String k = key.trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        if (k.isEmpty()) return ok(out);
        for (Channel c : channels.values()) {
            String artistId = null, keyword = key.trim();
            int type = 0;
            boolean hit = (c.name + "\n" + c.description + "\n" + genres.get(c.genre).name).toLowerCase(Locale.ROOT).contains(k);
            if (!hit) for (Track t : items(c)) {
                if (!t.isAd() && t.artist.toLowerCase(Locale.ROOT).contains(k)) {
                    hit = true; artistId = t.artistId; keyword = t.artist; type = 1;
                    break;
                }
            }
            if (hit) out.add(o("channel_name", c.name, "channel_description", c.description, "pcent", "100", "sml", 0,
                    "channel_iid", c.oldid, "id", out.size() + 1, "artist_iid", artistId, "keyword", keyword,
                    "channel_uuid", c.id, "keyword_type", type));
        }
        return ok(out);
    }

    // ================================================================ pointers, original channels, history
    private Pointer pointerFor(String user, Channel c, String name) {
        String key = user + "\n" + c.id;
        Pointer pt = pointers.get(pointerOf.getOrDefault(key, ""));
        if (pt == null) {
            pt = new Pointer(newId(), user, c.id, name.isBlank() ? c.name : name.trim(), System.currentTimeMillis());
            pointers.put(pt.id, pt);
            pointerOf.put(key, pt.id);
        }
        return pt;
    }

    private Res pointer(Req r) {
        Channel c = channelOf(r.get("o"));
        if (c == null) return error(404, "unknown channel " + r.get("o"));
        String user = r.get("u");
        Pointer pt = pointerFor(user, c, r.get("name"));
        List<String> h = history.computeIfAbsent(user, k -> new ArrayList<>());
        h.remove(pt.id);
        h.add(0, pt.id);
        return ok(o("_id", oid(pt.id), "name", pt.name, "original_id", c.id, "ando", c.ando, "spotschedule", "default",
                "disable_bans", c.disableBans));
    }

    private Res originalChannel(String id) {
        Channel c = channelOf(id);
        if (c == null) return error(404, "unknown channel " + id);
        Pointer pt = pointers.get(id);
        UserChannel uc = userChannels.get(id);
        return ok(o("_id", oid(id), "name", nameOf(id), "description", uc != null ? uc.description : c.description,
                "uoldid", uc != null ? uc.oldid : c.oldid, "andoid", c.ando, "lcount", songCount(c),
                "visibility", pt != null || uc != null ? "private" : "public", "user", pt == null ? null : oid(pt.user),
                "added_channels", List.of(oid(c.id)), "added_channels_names", List.of(c.name)));
    }

    private Res historyList(String user) {
        return ok(o("user_channels", history.getOrDefault(user, List.of()).stream().map(id -> userItem(id, user)).toList()));
    }

    // ================================================================ favorites (keyed by catalogue channel)
    private Res favoriteList(String user) {
        return ok(o("status", "ok", "channels", favorites.getOrDefault(user, Map.of()).values().stream().map(id -> userItem(id, user)).toList()));
    }

    private Res favoriteAdd(String user, String id) {
        Channel c = channelOf(id);
        if (c == null) return error(404, "unknown channel " + id);
        favorites.computeIfAbsent(user, k -> new LinkedHashMap<>()).putIfAbsent(c.id, id);
        return ok(o("status", "ok", "message", nameOf(id) + " was added to your favorites."));
    }

    private Res favoriteRemove(String user, String id) {
        Channel c = channelOf(id);
        if (c == null) return error(404, "unknown channel " + id);
        if (favorites.getOrDefault(user, new HashMap<>()).remove(c.id) == null)
            return ok(o("status", "error", "message", nameOf(id) + " is not one of your favorites."));
        return ok(o("status", "ok", "message", nameOf(id) + " was removed from your favorites."));
    }

    private Res favoriteStatus(String user, String id) {
        Channel c = channelOf(id);
        if (c == null) return res(404, o("status", "error", "coid", id, "is_favorite", false));
        return ok(o("status", "ok", "coid", id, "is_favorite", favorites.getOrDefault(user, Map.of()).containsKey(c.id)));
    }

    // ================================================================ per-channel actions: bans, banned lists, history delete
    private Res channelAction(Req r, String id, String action) {
        Channel c = channelOf(id);
        if (c == null) return error(404, "unknown channel " + id);
        String user = r.get("u"), key = user + "\n" + c.id;
        if (action.equals("get_field")) return bannedList(c, key, r.get("f"));
        if (!List.of("mdelete_channel", "remove_track", "remove_artist", "add_track", "add_artist").contains(action)) return null;
        if (!r.post()) return error(405, "method not allowed");
        switch (action) {
            case "mdelete_channel": {
                List<String> h = history.getOrDefault(user, new ArrayList<>());
                boolean removed = h.removeIf(x -> x.equals(id) || (pointers.containsKey(x) && pointers.get(x).channel.equals(id)));
                return removed ? ok(o("status", "ok", "message", "The channel was removed from your history."))
                        : error(404, "channel " + id + " is not in the history");
            }
            case "remove_track": case "remove_artist": {
                if (c.disableBans) return error(403, "bans are disabled on " + c.name);
                String tid = action.equals("remove_track") ? r.get("o") : r.get("t");
                Track t = song(c, tid);
                if (action.equals("remove_track")) {
                    if (t == null) return error(404, "unknown track " + tid + " in " + c.id);
                    bannedTracks.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(t.id);
                } else {
                    // t is a track id; the track's artist is banned (an artist id is accepted too)
                    String artistId = t != null ? t.artistId : artist(c, tid) != null ? tid : null;
                    if (artistId == null) return error(404, "unknown track or artist " + tid + " in " + c.id);
                    bannedArtists.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(artistId);
                }
                return ok(o("status", "ok"));
            }
            default: { // add_track / add_artist: unban the id from the banned list
                Map<String, Set<String>> bans = action.equals("add_track") ? bannedTracks : bannedArtists;
                boolean removed = bans.getOrDefault(key, new HashSet<>()).remove(r.get("o"));
                return ok(removed ? o("status", "ok") : o("status", "error", "message", r.get("o") + " is not banned in " + c.name));
            }
        }
    }

    private Track song(Channel c, String id) {
        return items(c).stream().filter(t -> !t.isAd() && t.id.equals(id)).findFirst().orElse(null);
    }

    /** The first song of the artist (by id) in the channel, or null. */
    private Track artist(Channel c, String artistId) {
        return items(c).stream().filter(t -> !t.isAd() && t.artistId.equals(artistId)).findFirst().orElse(null);
    }

    private Res bannedList(Channel c, String key, String field) {
        if (field.equals("removed_tracks")) {
            List<Object> out = new ArrayList<>();
            for (String tid : bannedTracks.getOrDefault(key, Set.of())) {
                Track t = song(c, tid);
                out.add(o("_id", oid(t.id), "track_id", oid(t.id), "title", t.title, "track_artist", t.artist,
                        "artist", o("_id", oid(t.artistId), "artistdisplay", t.artist), "album", o("title", t.album, "cdcover", t.cdcover),
                        "composer", o("value", t.composer), "fn", t.fn, "duration", t.duration));
            }
            return ok(o("_id", oid(c.id), "removed_tracks", out));
        }
        if (field.equals("removed_artists")) {
            List<Object> out = new ArrayList<>();
            for (String aid : bannedArtists.getOrDefault(key, Set.of()))
                out.add(o("_id", oid(aid), "artistdisplay", artist(c, aid).artist, "artistcat", "artist"));
            return ok(o("_id", oid(c.id), "removed_artists", out));
        }
        return error(400, "unknown field '" + field + "' (removed_tracks or removed_artists)");
    }

    // ================================================================ playlist and unpaid ads
    private Res playlist(Req r, String id) {
        Channel c = channelOf(id);
        if (c == null) return res(404, o("status", "error", "reason", "unknown_channel", "message", "Unknown channel " + id));
        String key = r.get("u") + "\n" + c.id;
        Set<String> bt = bannedTracks.getOrDefault(key, Set.of()), ba = bannedArtists.getOrDefault(key, Set.of());
        List<Track> list = new ArrayList<>();
        for (Track t : items(c)) if (t.isAd() || !(bt.contains(t.id) || ba.contains(t.artistId))) list.add(t);
        if (list.stream().filter(t -> !t.isAd()).count() < 2)
            return ok(o("status", "error", "reason", "not_enough_songs", "message", "There are not enough songs to play on " + c.name + "."));
        String fa = r.get("fa").trim();
        if (!fa.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                Track t = list.get(i);
                if (!t.isAd() && (t.artistId.equals(fa) || t.artist.equalsIgnoreCase(fa))) {
                    list.add(0, list.remove(i));
                    break;
                }
            }
        }
        String base = r.base();
        return ok(list.stream().map(t -> t.isAd()
                ? o("_id", oid(t.id), "title", t.title, "track_artist", t.artist, "ad_type", t.adType, "ad_source", t.adSource,
                    "fn_ar", t.fnAr, "fn_as", t.fnAs, "duration", t.duration,
                    "album", o("title", t.album, "cdcover", t.cdcover == null ? null : base + "static/images/covers155" + t.cdcover))
                : o("_id", oid(t.id), "title", t.title, "track_artist", t.artist, "album", o("title", t.album, "cdcover", t.cdcover),
                    "composer", o("value", t.composer), "artist", o("_id", oid(t.artistId), "artistdisplay", t.artist),
                    "primary", base + "media/", "fn", t.fn, "duration", t.duration)).toList());
    }

    private Res unpaidAd(Req r, String id) {
        String fn = unpaidAds.get(id);
        if (fn == null) return res(404, o("status", "error", "hasCreative", false, "message", "unknown ad " + id));
        return ok(o("status", "ok", "hasCreative", true, "creative", o("_id", oid(id), "audio", r.base() + "media/" + fn + ".m4a",
                "hasAudio", true, "hasBanner", false, "impressions", List.of())));
    }

    // ================================================================ ratings, track history, deep links, tracker
    private Res getRating(Req r) {
        String user = r.get("u"), track = r.get("t");
        if (track.isEmpty()) return error(400, "t (track id) is required");
        Map<String, Integer> m = ratings.getOrDefault(track, Map.of());
        Integer mine = m.get(user);
        return ok(o("rating", mine == null ? -1.0 : mine.doubleValue(),
                "community", o("sum", m.values().stream().mapToInt(Integer::intValue).sum(), "total", m.size())));
    }

    private Res setRating(Req r) {
        String user = r.get("u"), track = r.get("t");
        Integer v = parseInt(r.get("v"));
        if (track.isEmpty() || v == null || v < 1 || v > 5) return error(400, "t and v (1..5) are required");
        Map<String, Integer> m = ratings.computeIfAbsent(track, k -> new HashMap<>());
        m.put(user, v);
        List<Integer> counts = new ArrayList<>(List.of(0, 0, 0, 0, 0));
        m.values().forEach(x -> counts.set(x - 1, counts.get(x - 1) + 1));
        User u = users.get(user);
        return ok(o("ratings", counts, "threshold", List.of(), "user", user, "email", u == null ? null : u.email));
    }

    private Res trackHistory(Req r) {
        String user = r.get("u"), played = r.get("played");
        if (r.get("t").isEmpty()) return error(400, "t (track id) is required");
        Matcher m = LSID.matcher(played);
        String lsid = m.find() ? m.group(1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : "";
        if (lsid.isBlank()) lsid = newId();
        List<Map<String, Object>> list = plays.computeIfAbsent(user, k -> new ArrayList<>());
        list.add(o("t", r.get("t"), "c", r.get("c"), "td", r.get("td"), "userTzOffset", r.get("userTzOffset"),
                "played", played.isEmpty() ? "{}" : played, "lsid", lsid, "at", Instant.now().toString()));
        if (list.size() > 1000) list.remove(0);
        return ok(o("status", "ok", "lsid", lsid));
    }

    private Res deepLink(String path) {
        DeepLink d = deepLinks.get(linkKey(path));
        if (d == null) return ok(o("status", "error", "message", "unknown link"));
        return ok(o("status", "ok", "category", d.category, "object", d.object, "name", d.name,
                "subobject", d.subobject == null ? "" : d.subobject));
    }

    private Res tracker(Req r) {
        if (!r.get("sid").isEmpty()) {
            String session = randomHex(12);
            sessions.add(session);
            return text(200, "60," + session);
        }
        if (!r.get("guid").isEmpty())
            return sessions.contains(r.get("guid")) ? text(200, "") : text(404, "unknown session");
        return text(400, "sid or guid is required");
    }

    // ================================================================ media and images (no shared state)
    private Res media(HttpExchange ex, String name) throws IOException {
        Matcher m = MEDIA.matcher(name);
        // A request for name.m4a is answered with name.wav and typed audio/wav, so the bytes are
        // always WAV, not the MPEG-4 audio an .m4a name stands for.
        Path file = m.matches() ? mediaDir.resolve(m.group(1) + ".wav") : null;
        if (file == null || !Files.isRegularFile(file)) return error(404, "no such media " + name);
        byte[] data = Files.readAllBytes(file);
        int len = data.length, start = 0, end = len - 1, code = 200;
        Map<String, String> headers = new HashMap<>(Map.of("Accept-Ranges", "bytes"));
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher rm = range == null ? null : RANGE.matcher(range.trim());
        if (rm != null && rm.matches() && !(rm.group(1).isEmpty() && rm.group(2).isEmpty())) {
            try {
                if (rm.group(1).isEmpty()) start = (int) Math.max(0, len - Long.parseLong(rm.group(2)));   // bytes=-n
                else {
                    start = (int) Math.min(Long.parseLong(rm.group(1)), Integer.MAX_VALUE);
                    if (!rm.group(2).isEmpty()) end = (int) Math.min(end, Long.parseLong(rm.group(2)));
                }
            } catch (NumberFormatException e) {
                start = len;
            }
            if (start >= len || start > end)
                return new Res(416, TEXT, new byte[0], Map.of("Content-Range", "bytes */" + len));
            code = 206;
            headers.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        return new Res(code, "audio/wav", Arrays.copyOfRange(data, start, end + 1), headers);
    }

    private static Res png(String path) throws IOException {
        // Every cover and tile here is a flat 64x64 colour taken from the path's hash, not the
        // artwork a cover path names; the same path always gives the same colour.
        int h = path.hashCode();
        int rgb = 0x303030 + (h & 0x0000ff) % 0xc0 + (((h >>> 8) & 0xff) % 0xc0 << 8) + (((h >>> 16) & 0xff) % 0xc0 << 16);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Res(200, "image/png", out.toByteArray(), Map.of("Cache-Control", "max-age=86400"));
    }

    // ================================================================ ids
    private String newId() {   // 24 hex digits, like the service's object ids
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, counter.incrementAndGet());
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
