// Stands in for the app's HTTP service (what APGServiceManagerGetFeedTask and
// APGServiceManagerLogActionTask post to), for tests and local runs; it is not that service.
// Accounts, device ids, bookmarks, downloads, action logs and TV links are kept in memory; the
// feed comes from stubs/service/data/feed.json ("{base}" becomes this stand-in's base URL). No
// email is sent: GET /verify?email=... stands in for the emailed link. Google and Amazon tokens
// cannot be checked here, so those sign-ins always fail. Owned SKUs are empty unless a test's own
// addOwnedSku call adds one; no request can grant one. The .mp4 files in data/media are a few
// kilobytes of placeholder bytes (an MP4 file-type box and filler), not playable video.
package com.talbeto.twit.standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class TwitServiceStandIn {

    static final int MIN_PWD = 8;
    static final int MIN_UID = 8;
    static final long UPGRADE_NOTIFICATION_FREQ = 7 * 24 * 3600;
    static final long INTERSTITIAL_FREQ = 300;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** Whoever a call is made for: a device id or an account. */
    static class Owner {
        final Map<String, Map<String, Object>> bookmarks = new LinkedHashMap<>();
        final Set<String> downloads = new LinkedHashSet<>();
        final List<Map<String, String>> actions = new ArrayList<>();
    }

    static final class Account extends Owner {
        String email, password, first, last;
        boolean verified;
    }

    private final HttpServer server;
    private final Path dataDir;
    private final Map<String, Object> data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> flags = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();        // by lower-case email
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Owner> devices = new HashMap<>();
    private final Map<String, List<Object>> ownedSkus = new HashMap<>();  // by lower-case email
    private final Map<String, Map<String, Object>> links = new HashMap<>(); // code -> session, empty while waiting
    private final List<Map<String, String>> requests = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private TwitServiceStandIn(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        flags.put("livecontentenabled", "1");
        flags.put("downloadenabled", "0");
        flags.put("contentrequiresub", "0");
        flags.put("showsuboptionsondetails", "1");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String feed = new String(Files.readAllBytes(dataDir.resolve("feed.json")), UTF_8);
        data = (Map<String, Object>) Json.parse(feed.replace("{base}", baseUrl()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0: any free port); data from -Dtwit.standin.data or stubs/service/data. */
    public static TwitServiceStandIn start(int port) throws IOException {
        return new TwitServiceStandIn(port, Paths.get(System.getProperty("twit.standin.data", "stubs/service/data")));
    }

    public static void main(String[] args) throws IOException {
        TwitServiceStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("TWiT service stand-in at " + s.url());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String url() {
        return baseUrl() + "/service";
    }

    public void stop() {
        server.stop(0);
    }

    /** Gives the account with this email an owned SKU, a JSON object such as {"epid":"1month","ed":...,"platform":"google"}. */
    public synchronized void addOwnedSku(String email, String skuJson) {
        Object sku = Json.parse(skuJson);
        if (!(sku instanceof Map)) throw new IllegalArgumentException("not a JSON object: " + skuJson);
        ownedSkus.computeIfAbsent(key(email), k -> new ArrayList<>()).add(sku);
    }

    /** Sets livecontentenabled, downloadenabled, contentrequiresub or showsuboptionsondetails. */
    public synchronized void setFlag(String name, boolean on) {
        if (!flags.containsKey(name)) throw new IllegalArgumentException("unknown flag " + name);
        flags.put(name, on ? "1" : "0");
    }

    /** The form fields of every /service request so far, in order; a sent Authorization header is under "Authorization". */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equals("POST");
            Map<String, String> f = form(post ? new String(ex.getRequestBody().readAllBytes(), UTF_8)
                    : ex.getRequestURI().getRawQuery());
            if (path.equals("/service") && post) {
                byte[] reply = Json.write(service(f, ex.getRequestHeaders().getFirst("Authorization"))).getBytes(UTF_8);
                send(ex, 200, "application/json; charset=utf-8", reply);
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring(7));
            } else if (path.equals("/verify")) {
                Account a = accounts.get(key(f.get("email")));
                if (a != null) a.verified = true;
                html(ex, a != null ? 200 : 404, a != null ? "Email verified" : "Unknown email",
                        a != null ? "<p>You can sign in now.</p>" : "<p>No account uses this email address.</p>");
            } else if (path.equals("/link")) {
                link(ex, post, f);
            } else if (path.equals("/siwa") || path.equals("/siwg")) {
                providerSignIn(ex, post, f, path.equals("/siwa") ? "apple" : "google");
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> service(Map<String, String> f, String auth) {
        Map<String, String> logged = new LinkedHashMap<>(f);
        if (auth != null) logged.put("Authorization", auth);
        requests.add(logged);

        String token = auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7) ? auth.substring(7).trim() : "";
        Account account = auth == null ? null : tokens.get(token);
        Owner device = devices.get(f.get("apgdid"));
        Owner caller = account != null ? account : device;
        String episode = f.getOrDefault("episodeid", "");
        Map<String, Object> r = new LinkedHashMap<>();
        String action = f.getOrDefault("action", "");
        switch (action) {
            case "FeedAndExtras":
                if (device == null) {
                    String id = UUID.randomUUID().toString();
                    devices.put(id, device = new Owner());
                    r.put("apgdid", id);
                }
                Owner owner = account != null ? account : device;
                mergeBookmarks(owner, f.get("AndroidBookmarks"));
                recordDownloads(owner, f.get("downloads"));
                r.put("feed", data.get("feed"));
                r.put("settings", data.get("settings"));
                r.put("products", data.get("products"));
                r.put("os", skus(account));
                r.put("bookmarks", new ArrayList<>(owner.bookmarks.values()));
                r.put("minpwd", MIN_PWD);
                r.put("minuid", MIN_UID);
                r.put("upgradenotificationfreq", UPGRADE_NOTIFICATION_FREQ);
                r.putAll(flags);
                r.put("siwaurl", baseUrl() + "/siwa");
                r.put("siwgurl", baseUrl() + "/siwg");
                r.put("interstitialfreq", INTERSTITIAL_FREQ);
                break;
            case "ownedskus":
                r.put("os", skus(account));
                break;
            case "signup":
                signUp(f, r);
                break;
            case "signin": {
                Account a = accounts.get(key(f.get("981cc81b39c7")));
                String issue = loginIssue(a, f.get("b86b9ce3e2c3"));
                if (issue == null) {
                    r.putAll(session(a));
                } else if (a != null && a.password.equals(f.get("b86b9ce3e2c3"))) {
                    r.put("enyv", "1");
                    r.put("message", issue + " Open the link in the email we sent to " + a.email + ", or ask for a new one.");
                } else {
                    r.put("issues", List.of(issue));
                }
                break;
            }
            case "resendverifyemail": {
                Account a = accounts.get(key(f.get("ea86ef90004c")));
                if (a != null && !a.verified) {
                    r.put("message", "We sent a new verification email to " + emailVerification(a) + ".");
                } else {
                    r.put("issues", List.of(a != null ? "This email address is already verified." : emailIssue(f)));
                }
                break;
            }
            case "resetpasswordemail": {
                Account a = accounts.get(key(f.get("ea86ef90004c")));
                if (a != null) {
                    r.put("message", "We sent instructions for resetting your password to " + a.email + ".");
                } else {
                    r.put("issues", List.of(emailIssue(f)));
                }
                break;
            }
            case "startaccountdelete":
                if (account == null) {
                    r.put("invalidtoken", "1");
                    r.put("message", "Please sign in again before deleting your account.");
                } else {
                    // deletion only starts here; the account is removed later, outside the app
                    r.put("message", "We received your request to delete your account. It will be deleted within 30 days.");
                }
                break;
            case "signinwithgoogle":
            case "signinwithamazon":
                r.put("issues", List.of("The " + (action.endsWith("google") ? "Google" : "Amazon")
                        + " sign-in could not be verified. Please sign in with your email and password."));
                break;
            case "rendezvouslinkingstart": {
                String code;
                do {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < 6; i++) b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                    code = b.toString();
                } while (links.containsKey(code));
                links.put(code, new LinkedHashMap<>());
                r.put("rendezvoulinkingid", code);
                r.put("url", baseUrl() + "/link");
                r.put("qr", qrPng(baseUrl() + "/link?code=" + code));
                break;
            }
            case "rendezvouslinkingcompleted": {
                Map<String, Object> linked = links.get(f.get("rendezvoulinkingid"));
                if (linked == null) {
                    r.put("status", "error");
                    r.put("errormessage", "This code is unknown. Please start linking again.");
                } else if (linked.isEmpty()) {
                    r.put("status", "waiting");
                } else {
                    r.put("status", "complete");
                    r.putAll(linked);
                }
                break;
            }
            case "updatebookmark":
                if (caller != null && !episode.isEmpty()) {
                    long position;
                    try {
                        position = (long) Double.parseDouble(f.getOrDefault("EpisodePosition", ""));
                    } catch (NumberFormatException e) {
                        r.put("issues", List.of("EpisodePosition is not a number."));
                        break;
                    }
                    caller.bookmarks.put(episode, bookmark(episode, position, System.currentTimeMillis() / 1000));
                    r.put("processed", episode);
                }
                break;
            case "adddownload":
            case "flagdownloaddeleted":
                if (caller != null && !episode.isEmpty()) {
                    if (action.equals("adddownload")) caller.downloads.add(episode);
                    else caller.downloads.remove(episode);
                    r.put("processed", episode);
                }
                break;
            case "logaction":
                if (caller != null) {
                    Map<String, String> entry = new LinkedHashMap<>();
                    for (String k : List.of("actiontolog", "actionid", "actiontologadditionaldetails")) {
                        if (f.containsKey(k)) entry.put(k, f.get(k));
                    }
                    entry.put("t", "" + System.currentTimeMillis() / 1000);
                    caller.actions.add(entry);
                    r.put("processed", f.getOrDefault("actionid", ""));
                }
                break;
            case "getbookmarks":
                if (caller != null) r.put("bookmarks", new ArrayList<>(caller.bookmarks.values()));
                break;
            default:
                r.put("issues", List.of("Unknown action"));
        }
        if (auth != null && account == null) r.put("invalidtoken", "1");
        return r;
    }

    private void signUp(Map<String, String> f, Map<String, Object> r) {
        String email = f.getOrDefault("ea86ef90004c", "").trim();
        String password = f.getOrDefault("b86b9ce3e2c3", "");
        List<String> issues = new ArrayList<>();
        if (email.isEmpty()) issues.add("An email address is required.");
        else if (!EMAIL.matcher(email).matches()) issues.add("The email address is not valid.");
        if (!email.equalsIgnoreCase(f.getOrDefault("bd2431562f8b", "").trim())) issues.add("The email addresses do not match.");
        if (password.length() < MIN_PWD) issues.add("The password must be at least " + MIN_PWD + " characters long.");
        if (!password.equals(f.get("bbc6aeeb57ec"))) issues.add("The passwords do not match.");
        if (accounts.containsKey(key(email))) issues.add("An account already uses this email address.");
        if (!issues.isEmpty()) {
            r.put("issues", issues);
            return;
        }
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.first = f.getOrDefault("6e5c1f91", "").trim();
        a.last = f.getOrDefault("85930950", "").trim();
        accounts.put(key(email), a);
        r.put("message", "Your account has been created. We sent an email to " + emailVerification(a)
                + "; open the link in it to verify your address, then sign in.");
    }

    /** Stands in for sending the verification email: prints the link and returns the address. */
    private String emailVerification(Account a) {
        System.out.println("Verification link for " + a.email + ": " + baseUrl() + "/verify?email=" + enc(a.email));
        return a.email;
    }

    private static String emailIssue(Map<String, String> f) {
        return f.getOrDefault("ea86ef90004c", "").trim().isEmpty() ? "An email address is required."
                : "No account uses this email address.";
    }

    /** Why these credentials can't sign in, or null when they can. */
    private static String loginIssue(Account a, String password) {
        if (a == null || !a.password.equals(password)) return "The email address or password is incorrect.";
        return a.verified ? null : "Your email address has not been verified yet.";
    }

    /** A new token for the account and the t, n, e, p members the app saves. */
    private Map<String, Object> session(Account a) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), a);
        String name = (a.first + " " + a.last).trim();
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("t", token.toString());
        s.put("n", name.isEmpty() ? a.email : name);
        s.put("e", a.email);
        s.put("p", baseUrl() + "/media/avatar.png");
        return s;
    }

    private List<Object> skus(Account a) {
        return a == null ? List.of() : ownedSkus.getOrDefault(key(a.email), List.of());
    }

    private static Map<String, Object> bookmark(String id, long position, long t) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("id", id);
        b.put("position", position);
        b.put("t", t);
        return b;
    }

    /** Takes in the app's own bookmarks ({id: {p: ms, t}}) where they are newer than the stored ones. */
    private static void mergeBookmarks(Owner owner, String json) {
        if (json == null) return;
        try {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) Json.parse(json)).entrySet()) {
                Map<?, ?> v = (Map<?, ?>) e.getValue();
                long t = ((Number) v.get("t")).longValue();
                t = t > 100_000_000_000L ? t / 1000 : t; // milliseconds to seconds
                Map<String, Object> old = owner.bookmarks.get((String) e.getKey());
                if (old == null || (Long) old.get("t") < t) {
                    owner.bookmarks.put((String) e.getKey(), bookmark((String) e.getKey(), ((Number) v.get("p")).longValue() / 1000, t));
                }
            }
        } catch (RuntimeException e) {
            System.out.println("Ignored AndroidBookmarks: " + e);
        }
    }

    /** The app sends its whole list of downloads: episode ids, or objects with an "id". */
    private static void recordDownloads(Owner owner, String json) {
        if (json == null) return;
        try {
            Set<String> ids = new LinkedHashSet<>();
            for (Object o : (List<?>) Json.parse(json)) {
                ids.add(o instanceof Map ? (String) ((Map<?, ?>) o).get("id") : (String) o);
            }
            owner.downloads.clear();
            owner.downloads.addAll(ids);
        } catch (RuntimeException e) {
            System.out.println("Ignored downloads: " + e);
        }
    }

    private static String qrPng(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The TV-linking page: a person types the code from the TV and signs in, which completes the link. */
    private void link(HttpExchange ex, boolean post, Map<String, String> f) throws IOException {
        String code = f.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT);
        String issue = null;
        if (post) {
            Map<String, Object> linked = links.get(code);
            issue = linked == null ? "That code is unknown. Check the code shown on your TV."
                    : !linked.isEmpty() ? "That code has already been used."
                    : loginIssue(accounts.get(key(f.get("email"))), f.get("password"));
            if (issue == null) {
                Account a = accounts.get(key(f.get("email")));
                linked.putAll(session(a));
                html(ex, 200, "Device linked", "<p>Your TV is now signed in as " + esc(a.email) + ".</p>");
                return;
            }
        }
        html(ex, issue == null ? 200 : 400, "Link your TV", (issue == null ? "" : "<p>" + esc(issue) + "</p>")
                + "<form method=\"post\" action=\"/link\"><p>Code <input name=\"code\" value=\"" + esc(code) + "\"></p>"
                + credentialFields() + "<p><button type=\"submit\">Link</button></p></form>");
    }

    /** Sign in with Apple or Google, as the app's web view sees it: success and failure both end at a twitauth: link. */
    private void providerSignIn(HttpExchange ex, boolean post, Map<String, String> f, String provider) throws IOException {
        String title = "Sign in with " + (provider.equals("apple") ? "Apple" : "Google");
        if (!post) {
            html(ex, 200, title, "<form method=\"post\">" + credentialFields()
                    + "<p><button type=\"submit\">Sign in</button></p></form><p><a href=\"twitauth://auth?issuemessage="
                    + enc("Sign in was cancelled.") + "\">Cancel</a></p>");
            return;
        }
        Account a = accounts.get(key(f.get("email")));
        String issue = loginIssue(a, f.get("password"));
        StringBuilder to = new StringBuilder("twitauth://auth?");
        if (issue != null) {
            to.append("issuemessage=").append(enc(issue));
        } else {
            for (Map.Entry<String, Object> e : session(a).entrySet()) {
                to.append(e.getKey()).append('=').append(enc((String) e.getValue())).append('&');
            }
            to.append("s=").append(provider);
        }
        ex.getResponseHeaders().set("Location", to.toString());
        ex.sendResponseHeaders(302, -1);
    }

    private static String credentialFields() {
        return "<p>Email <input name=\"email\" type=\"email\"></p><p>Password <input name=\"password\" type=\"password\"></p>";
    }

    private void media(HttpExchange ex, String name) throws IOException {
        Path file = dataDir.resolve("media").resolve(name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = Map.of("png", "image/png", "jpg", "image/jpeg", "wav", "audio/wav", "mp3", "audio/mpeg",
                "mp4", "video/mp4").getOrDefault(ext, "application/octet-stream");
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        send(ex, status, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) return f;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            f.put(URLDecoder.decode(k, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return f;
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Just enough JSON: objects become LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            if (p.skip() < text.length()) throw p.error("trailing text");
            return v;
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(o, b);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(v); // Number, Boolean or null
            }
        }

        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        private boolean take(char c) {
            if (skip() < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) throw error("expected '" + c + "'");
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        private Object value() {
            if (skip() >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (take('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (take('}')) return m;
                do {
                    skip();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (take(','));
                expect('}');
                return m;
            }
            if (take('[')) {
                List<Object> l = new ArrayList<>();
                if (take(']')) return l;
                do l.add(value()); while (take(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
            } catch (NumberFormatException e) {
                throw error("bad value");
            }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error("expected string");
            StringBuilder b = new StringBuilder();
            for (i++; ; i++) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i);
                if (c == '"') break;
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(++i);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            i++;
            return b.toString();
        }
    }
}
