// Stand-in for the real file server. The real server cannot be had here; this one was written
// from what the app's client code (src/main/java/it/minnow/foldr) sends and expects, and nothing
// else. It serves a folder over HTTPS on localhost: each subfolder is a share. Users come from
// stubs/server/users.txt; all other state (tokens, codes, devices, changed passwords) is in memory.
//
//   java stubs/server/stubserver/FileServer.java FOLDER PORT [USERS-FILE]
//
// Tests: FileServer s = FileServer.start(root, 0); ... s.port() ... s.stop();
// Kept to the Java 8 language level: the app's tests compile this file as a test source.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FileServer {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/server/stubserver/FileServer.java FOLDER PORT [USERS-FILE]");
            System.exit(2);
        }
        FileServer server = start(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? new File(args[2]) : null);
        System.out.println("Serving " + server.root + " at https://" + server.address() + " (Ctrl-C stops)");
    }

    // ---- public API for tests ------------------------------------------------------------------

    /** Starts on localhost; port 0 picks a free port. Users from stubs/server/users.txt. */
    public static FileServer start(File root, int port) throws IOException {
        return start(root, port, null);
    }

    public static FileServer start(File root, int port, File usersFile) throws IOException {
        if (usersFile == null) {
            String property = System.getProperty("stubserver.users");
            usersFile = new File(property != null ? property : "stubs/server/users.txt");
        }
        if (!root.isDirectory()) throw new IOException("not a folder: " + root);
        if (!usersFile.isFile()) throw new IOException("no users file at " + usersFile.getAbsolutePath() + " (give one, or -Dstubserver.users=FILE)");
        FileServer server = new FileServer(root.toPath().toAbsolutePath().normalize(), usersFile);
        server.listen(port);
        return server;
    }

    public int port() { return https.getAddress().getPort(); }

    /** What a user types as the server address: "localhost:PORT". */
    public String address() { return "localhost:" + port(); }

    /** The share named target shows as a folder (a pointer) at the root of the share named share. */
    public void addPointer(String share, String target) {
        pointers.computeIfAbsent(share, k -> new ArrayList<>()).add(target);
    }

    public void stop() {
        https.stop(0);
        executor.shutdownNow();
    }

    /** Every access token issued so far becomes expired (401 TOKEN_EXPIRED). */
    public void expireAccessTokens() {
        for (Map.Entry<String, Access> e : accessTokens.entrySet()) e.setValue(new Access(e.getValue().user, 0));
    }

    /** Lifetime of access tokens issued from now on (default 3600 s). */
    public void setAccessTokenLifetime(long seconds) { tokenLifetime = seconds; }

    /** Every refresh token issued so far becomes invalid (401 REFRESH_TOKEN_INVALID). */
    public void revokeRefreshTokens() { refreshTokens.clear(); }

    /** Whether /auth/mechanisms offers web sign-in (default yes); without it the app uses its own sign-in forms. */
    public void setWebSignIn(boolean offered) { webSignIn = offered; }

    /** Last verification code sent (printed) for an email address / a mobile number. */
    public String lastEmailCode() { return lastEmailCode; }
    public String lastMobileCode() { return lastMobileCode; }

    /** TOTP secret of a user's pending two-factor enrolment (created if the user must enrol), else null. */
    public String enrolmentSecret(String username) {
        User u = users.get(username);
        if (u == null || !u.enrol) return null;
        pendingEnrolment(u);
        return u.enrolSecret;
    }

    /** Current 6-digit TOTP code (SHA-1, 30 s) for a base32 secret, as an authenticator shows it. */
    public static String totpCode(String base32Secret) {
        return totp(base32Secret, System.currentTimeMillis() / 30000);
    }

    // ---- state ---------------------------------------------------------------------------------

    static final class User {
        final String name;
        String password, display, email, mobile, totp, backup;
        boolean enrol, mustChange, sso, ssoStored;
        String enrolSecret, enrolBackup, enrolPayload;
        String emailPending, emailCode, mobilePending, mobileCode;
        final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
        User(String name) { this.name = name; }
    }

    static final class Share {
        final long id; final String name; final Path dir;
        Share(long id, String name, Path dir) { this.id = id; this.name = name; this.dir = dir; }
    }

    static final class Access {
        final String user; final long expires;
        Access(String user, long expires) { this.user = user; this.expires = expires; }
    }

    /** A refresh token or trusted-device token: valid for one user on one device. */
    static final class Grant {
        final String user, device;
        Grant(String user, String device) { this.user = user; this.device = device; }
    }

    /** An error reply: status and {"code","extra"}. */
    static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final String code; final Map<String, Object> extra;
        Reply(int status, String code) { this(status, code, map()); }
        Reply(int status, String code, Map<String, Object> extra) {
            super(code, null, false, false);
            this.status = status; this.code = code; this.extra = extra;
        }
    }

    private final Path root;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Access> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> trustedDevices = new ConcurrentHashMap<>();
    private final Map<String, String> signingKeys = new ConcurrentHashMap<>();   // device id -> key
    private final Map<String, User> webPending = new ConcurrentHashMap<>();      // web sign-in step 2
    private final Map<String, String[]> googleLinks = new ConcurrentHashMap<>(); // id -> share id, path
    private final Map<String, List<String>> pointers = new ConcurrentHashMap<>(); // share name -> target share names
    private final byte[] tokenSecret = randomBytes(32);
    private volatile long tokenLifetime = 3600;
    private volatile boolean webSignIn = true;
    private volatile String lastEmailCode, lastMobileCode;
    private HttpsServer https;
    private ExecutorService executor;

    private FileServer(Path root, File usersFile) throws IOException {
        this.root = root;
        for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", 4);
            if (f.length < 3) throw new IOException("bad line in " + usersFile + ": " + line);
            User u = new User(f[0].trim());
            u.password = f[1].trim();
            u.display = f[2].trim();
            for (String option : (f.length > 3 ? f[3].trim() : "").split("\\s+")) {
                int eq = option.indexOf('=');
                String key = eq < 0 ? option : option.substring(0, eq), value = eq < 0 ? null : option.substring(eq + 1);
                if (key.equals("email")) u.email = value;
                else if (key.equals("mobile")) u.mobile = value;
                else if (key.equals("totp")) u.totp = value;
                else if (key.equals("backup")) u.backup = value;
                else if (key.equals("enrol")) u.enrol = true;
                else if (key.equals("change-password")) u.mustChange = true;
                else if (key.equals("sso")) u.sso = true;
                else if (!key.isEmpty()) throw new IOException("unknown option " + option + " in " + usersFile);
            }
            users.put(u.name, u);
        }
    }

    private void listen(int port) throws IOException {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(executor);
        https.createContext("/", this::handle);
        https.start();
    }

    /** A self-signed certificate for localhost, made by keytool into a temporary keystore. */
    private static SSLContext selfSignedContext() throws IOException {
        char[] pass = "stubserver".toCharArray();
        Path dir = Files.createTempDirectory("stubserver");
        Path store = dir.resolve("server.p12");
        try {
            String exe = File.separatorChar == '\\' ? "keytool.exe" : "keytool";
            File keytool = new File(new File(System.getProperty("java.home"), "bin"), exe);
            if (!keytool.canExecute() && System.getenv("JAVA_HOME") != null)
                keytool = new File(new File(System.getenv("JAVA_HOME"), "bin"), exe);
            Process p = new ProcessBuilder(keytool.canExecute() ? keytool.getPath() : "keytool",
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", new String(pass), "-keypass", new String(pass))
                    .redirectErrorStream(true).start();
            String output = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) { keys.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot make the certificate: " + e, e);
        } finally {
            Files.deleteIfExists(store);
            Files.deleteIfExists(dir);
        }
    }

    // ---- request plumbing ----------------------------------------------------------------------

    final class Req {
        final HttpExchange ex;
        final String method, path, signedPath, signedQuery;
        final Map<String, String> query, form;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            URI uri = ex.getRequestURI();
            signedPath = percentDecode(uri.getRawPath());
            signedQuery = uri.getRawQuery() == null ? "" : percentDecode(uri.getRawQuery());
            path = signedPath.replaceAll("/{2,}", "/").replaceAll("(.)/$", "$1");
            query = pairs(uri.getRawQuery(), false);
            form = method.equals("POST") ? pairs(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), true)
                                         : Collections.<String, String>emptyMap();
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        List<String> headers(String name) {
            List<String> values = ex.getRequestHeaders().get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        String host() {
            String host = header("Host");
            return host == null ? address() : host;
        }

        String deviceId() {
            String id = header("FOLDR-DEVICE-UUID");
            return id != null ? id : form.get("device_id");
        }
    }

    private void handle(HttpExchange ex) {
        try {
            route(new Req(ex));
        } catch (Reply e) {
            sendJson(ex, e.status, map("code", e.code, "extra", e.extra));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, map("code", "SERVER_ERROR", "extra", map()));
        } finally {
            System.out.println("[stubserver] " + ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    private void route(Req r) throws IOException {
        String m = r.method, p = r.path;
        checkSignature(r);
        if (p.equals("/login") && m.equals("GET")) { ping(r); return; }
        if (p.equals("/login") && m.equals("POST")) { login(r); return; }
        if (p.equals("/auth/mechanisms") && m.equals("GET")) { sendJson(r.ex, 200, webSignIn ? Arrays.asList("web", "password") : Arrays.asList("password")); return; }
        if (p.equals("/delegation") && m.equals("POST")) { delegation(r); return; }
        if (p.equals("/external/signin")) { webSignIn(r); return; }
        if (p.equals("/external/signin/done")) { webDone(r); return; }
        if (p.startsWith("/services/gdrive/view/") && m.equals("GET")) { googleView(r); return; }

        User u = authenticate(r);
        if (m.equals("GET") && p.equals("/user/profile")) sendJson(r.ex, 200, profile(u));
        else if (p.equals("/sso/credentials")) ssoCredentials(r, u);
        else if (m.equals("GET") && p.equals("/shares")) {
            List<Object> list = new ArrayList<>();
            for (Share s : shares()) list.add(shareJson(s));
            sendJson(r.ex, 200, list);
        }
        else if (m.equals("GET") && p.equals("/files/search")) search(r);
        else if (m.equals("GET") && p.startsWith("/metadata/")) metadata(r, p.substring("/metadata".length()));
        else if (m.equals("GET") && p.startsWith("/files/")) download(r, p.substring("/files".length()));
        else if (m.equals("PUT") && p.startsWith("/files/")) upload(r, p.substring("/files".length()));
        else if (m.equals("GET") && p.startsWith("/peeks/")) peek(r, p.substring("/peeks".length()));
        else if (m.equals("POST") && p.startsWith("/fileops/")) fileOperation(r, p.substring("/fileops/".length()));
        else if (m.equals("POST") && p.startsWith("/services/gdrive/files/edit/")) googleEdit(r, p.substring("/services/gdrive/files/edit".length()));
        else if (m.equals("POST") && p.equals("/user/password/check")) {
            if (!u.password.equals(r.form.get("password"))) throw new Reply(400, "PASSWORD_INCORRECT");
            sendJson(r.ex, 200, map());
        }
        else if (m.equals("POST") && p.equals("/user/password/reset")) changePassword(r, u);
        else if (p.matches("/user/(email|mobile)(/link|/verify)?")) personalDetail(r, u);
        else if (m.equals("GET") && p.equals("/user/devices")) sendJson(r.ex, 200, new ArrayList<Object>(u.devices.values()));
        else if (m.equals("POST") && p.equals("/two-factor/authenticate")) twoFactorAuthenticate(r, u);
        else if (m.equals("POST") && p.equals("/two-factor/setup")) twoFactorSetup(r, u);
        else throw new Reply(404, "NOT_FOUND");
    }

    // ---- authentication ------------------------------------------------------------------------

    /** Bearer token or HTTP Basic; Basic repeats the sign-in verdict (two-factor, password change). */
    private User authenticate(Req r) {
        String auth = r.header("Authorization");
        User u;
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            Access access = accessTokens.get(auth.substring(7).trim());
            if (access == null || access.expires < System.currentTimeMillis() || !users.containsKey(access.user))
                throw new Reply(401, "TOKEN_EXPIRED");
            u = users.get(access.user);
        } else if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                credentials = "";
            }
            int colon = credentials.indexOf(':');
            u = colon < 0 ? null : checkPassword(credentials.substring(0, colon), credentials.substring(colon + 1));
            verdict(u, r, r.path);
        } else {
            throw new Reply(401, "INVALID_CREDENTIALS");
        }
        seen(u, r.deviceId(), r.header("FOLDR-DEVICE-NAME"), r.header("FOLDR-DEVICE-PLATFORM"),
             r.header("FOLDR-DEVICE-KIND"), r.header("FOLDR-DEVICE-APP-VERSION"), r);
        return u;
    }

    private User checkPassword(String username, String password) {
        User u = username == null ? null : users.get(username);
        return u != null && u.password.equals(password) ? u : null;
    }

    /** What a password sign-in gets before tokens: each step may be skipped by the endpoint that answers it. */
    private void verdict(User u, Req r, String endpoint) {
        if (u == null) throw new Reply(401, "INVALID_CREDENTIALS");
        if (u.mustChange && !endpoint.equals("/user/password/reset")) throw new Reply(403, "PASSWORD_CHANGE_REQUIRED");
        if (u.enrol && !endpoint.equals("/two-factor/setup")) throw setupRequired(u);
        if (u.totp != null && !endpoint.equals("/two-factor/authenticate") && !trusted(u, r)) throw challenge();
    }

    private boolean trusted(User u, Req r) {
        String token = r.header("FOLDR-OTP-TRUSTED-DEVICE");
        Grant g = token == null ? null : trustedDevices.get(token);
        return g != null && g.user.equals(u.name) && g.device.equals(String.valueOf(r.deviceId()));
    }

    private static Reply challenge() {
        return new Reply(401, "TWOFACTOR_REQUIRED", map("provider", "foldr", "allow_trusted_devices", true,
                "trust_default", true, "allow_backup_codes", true));
    }

    private Reply setupRequired(User u) {
        pendingEnrolment(u);
        return new Reply(401, "TWOFACTOR_SETUP_REQUIRED", map("provider", "foldr", "secret", u.enrolSecret,
                "backup", u.enrolBackup, "payload", u.enrolPayload, "allow_trusted_devices", true,
                "trust_default", true, "allow_backup_codes", true));
    }

    private synchronized void pendingEnrolment(User u) {
        if (u.enrolSecret != null) return;
        u.enrolSecret = randomText("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 32);
        u.enrolBackup = randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 16);
        u.enrolPayload = UUID.randomUUID().toString();
        System.out.println("[stubserver] two-factor enrolment for " + u.name + ": secret " + u.enrolSecret + ", backup code " + u.enrolBackup);
    }

    /** Tokens for a signed-in user; the signing key is one per device and stays the same. */
    private Map<String, Object> envelope(User u, String device, String host, boolean withRefresh, boolean trust) {
        device = device == null ? "-" : device;
        long now = System.currentTimeMillis() / 1000;
        String header = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        // The client decodes the middle part with the standard Base64 alphabet.
        String payload = Base64.getEncoder().encodeToString(json(map("sub", u.name, "iss", "https://" + host,
                "iat", now, "nbf", now, "exp", now + tokenLifetime, "jti", UUID.randomUUID().toString())).getBytes(StandardCharsets.UTF_8));
        String token = header + "." + payload + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(hmac("HmacSHA256", tokenSecret, header + "." + payload));
        accessTokens.put(token, new Access(u.name, (now + tokenLifetime) * 1000));
        Map<String, Object> extra = map("token", token);
        if (withRefresh) {
            String refresh = randomText(null, 40);
            refreshTokens.put(refresh, new Grant(u.name, device));
            extra.put("refresh_token", refresh);
        }
        String key = signingKeys.get(device);
        if (key == null) signingKeys.put(device, key = randomText(null, 40));
        extra.put("signing_key", key);
        if (trust) {
            String trusted = randomText(null, 40);
            trustedDevices.put(trusted, new Grant(u.name, device));
            extra.put("trusted-device", trusted);
        }
        return map("extra", extra);
    }

    /**
     * Checks Authorization-Signature when the request carries one whose device id has a key here.
     * The client may sign a request twice (two signature headers, one or two timestamps): any
     * signature with any timestamp that verifies is enough.
     */
    private void checkSignature(Req r) {
        List<String> signatures = new ArrayList<>(), timestamps = new ArrayList<>();
        for (String value : r.headers("Authorization-Signature")) signatures.addAll(Arrays.asList(value.split("\"foldr-http-hmac\"")));
        for (String value : r.headers("Authorization-Timestamp")) for (String t : value.split(",")) timestamps.add(t.trim());
        boolean known = false;
        Pattern param = Pattern.compile("(\\w+)=\"([^\"]*)\"");
        for (String signature : signatures) {
            Map<String, String> params = new HashMap<>();
            Matcher matcher = param.matcher(signature);
            while (matcher.find()) params.put(matcher.group(1), matcher.group(2));
            String key = params.get("id") == null ? null : signingKeys.get(params.get("id"));
            if (key == null || params.get("signature") == null) continue;
            known = true;
            String host = r.host().replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            for (String timestamp : timestamps) {
                String text = r.method + "\n" + host + "\n" + r.signedPath + "\n" + r.signedQuery + "\n"
                        + "id=" + params.get("id") + "&nonce=" + params.get("nonce") + "&realm=" + params.get("realm")
                        + "&version=" + params.get("version") + "\n" + timestamp;
                byte[] expected = hmac("HmacSHA256", key.getBytes(StandardCharsets.UTF_8), text);
                if (MessageDigest.isEqual(Base64.getEncoder().encodeToString(expected).getBytes(StandardCharsets.UTF_8),
                                          params.get("signature").getBytes(StandardCharsets.UTF_8))) return;
            }
        }
        if (known) {
            System.out.println("[stubserver] request signature does not verify: " + r.method + " " + r.signedPath);
            throw new Reply(403, "MISSING_REQUEST_SIGNATURE");
        }
    }

    private void seen(User u, String id, String name, String platform, String kind, String version, Req r) {
        if (id == null) return;
        String now = date(System.currentTimeMillis());
        synchronized (u.devices) {
            Map<String, Object> d = u.devices.get(id);
            if (d == null) u.devices.put(id, d = map("id", id, "date_created", now));
            d.put("name", name != null ? name : "Unknown device");
            d.put("platform", platform != null ? platform : "unknown");
            d.put("kind", kind);
            d.put("client_version", version);
            d.put("ip_address", r.ex.getRemoteAddress().getAddress().getHostAddress());
            d.put("date_updated", now);
        }
    }

    // ---- sign-in endpoints ---------------------------------------------------------------------

    private void ping(Req r) {
        String auth = r.header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) authenticate(r);
        sendJson(r.ex, 200, map());
    }

    private void login(Req r) {
        User u = checkPassword(r.form.get("username"), r.form.get("password"));
        verdict(u, r, "/login");
        seen(u, r.deviceId(), r.header("FOLDR-DEVICE-NAME"), r.header("FOLDR-DEVICE-PLATFORM"),
             r.header("FOLDR-DEVICE-KIND"), r.header("FOLDR-DEVICE-APP-VERSION"), r);
        sendJson(r.ex, 200, envelope(u, r.deviceId(), r.host(), "offline".equals(r.form.get("scope")), false));
    }

    private void delegation(Req r) {
        String refresh = r.form.get("refresh_token");
        Grant g = refresh == null ? null : refreshTokens.get(refresh);
        String device = r.deviceId();
        if (g == null || !users.containsKey(g.user) || (device != null && !device.equals(g.device)))
            throw new Reply(401, "REFRESH_TOKEN_INVALID");
        seen(users.get(g.user), g.device, r.header("FOLDR-DEVICE-NAME"), r.header("FOLDR-DEVICE-PLATFORM"),
             r.header("FOLDR-DEVICE-KIND"), r.header("FOLDR-DEVICE-APP-VERSION"), r);
        Map<String, Object> envelope = envelope(users.get(g.user), g.device, r.host(), false, false);
        extra(envelope).put("refresh_token", refresh);
        sendJson(r.ex, 200, envelope);
    }

    private void twoFactorAuthenticate(Req r, User u) {
        if (u.totp == null) throw new Reply(400, "TWOFACTOR_NOT_ENABLED");
        String backup = r.form.get("backup");
        boolean ok;
        if (backup != null) {
            ok = useBackupCode(u, backup);
        } else {
            ok = totpOk(u.totp, r.form.get("otp"));
        }
        if (!ok) throw challenge();
        sendJson(r.ex, 200, envelope(u, r.deviceId(), r.host(), true, "1".equals(r.form.get("trust_device"))));
    }

    /** A backup code signs in once; the user then has to set up two-factor again. */
    private synchronized boolean useBackupCode(User u, String code) {
        if (u.backup == null || code == null || !u.backup.equalsIgnoreCase(code.replaceAll("\\s", ""))) return false;
        u.backup = null;
        u.totp = null;
        u.enrol = true;
        System.out.println("[stubserver] backup code used by " + u.name + ": two-factor must be set up again");
        return true;
    }

    private void twoFactorSetup(Req r, User u) {
        if (!u.enrol) throw new Reply(400, "TWOFACTOR_ALREADY_SET_UP");
        pendingEnrolment(u);
        if (!u.enrolPayload.equals(r.form.get("payload")) || !totpOk(u.enrolSecret, r.form.get("otp"))) throw setupRequired(u);
        enrol(u);
        sendJson(r.ex, 200, envelope(u, r.deviceId(), r.host(), true, "1".equals(r.form.get("trust_device"))));
    }

    private synchronized void enrol(User u) {
        u.totp = u.enrolSecret;
        u.backup = u.enrolBackup;
        u.enrol = false;
        u.enrolSecret = u.enrolBackup = u.enrolPayload = null;
    }

    private void ssoCredentials(Req r, User u) {
        if (r.method.equals("GET")) {
            if (!u.ssoStored) throw new Reply(404, "NOT_FOUND");
            sendJson(r.ex, 200, map());
        } else if (r.method.equals("POST")) {
            if (!u.password.equals(r.form.get("password"))) throw new Reply(400, "PASSWORD_INCORRECT");
            u.ssoStored = true;
            sendJson(r.ex, 200, map());
        } else {
            throw new Reply(405, "METHOD_NOT_ALLOWED");
        }
    }

    private static final Set<String> PWNED = new HashSet<>(Arrays.asList(
            "password", "password1", "12345678", "123456789", "1234567890", "qwertyuiop", "iloveyou", "letmein123"));

    private void changePassword(Req r, User u) {
        Map<String, String> f = r.form;
        String old = f.get("password"), fresh = f.get("new_password");
        if (f.get("username") != null && !f.get("username").equals(u.name)) throw new Reply(400, "INVALID_USERNAME");
        if (!u.password.equals(old)) throw new Reply(400, "PASSWORD_INCORRECT");
        if (fresh == null || !fresh.equals(f.get("new_password_confirmation"))) throw new Reply(400, "PASSWORD_CONFIRMATION");
        if (fresh.length() < 8 || fresh.equals(old)) throw new Reply(400, "PASSWORD_POLICY");
        if (PWNED.contains(fresh.toLowerCase(Locale.ROOT))) throw new Reply(400, "PASSWORD_PWNED");
        u.password = fresh;
        u.mustChange = false;
        System.out.println("[stubserver] password changed for " + u.name);
        sendJson(r.ex, 200, map());
    }

    private void personalDetail(Req r, User u) {
        boolean email = r.path.startsWith("/user/email");
        String what = email ? "email" : "mobile";
        if (r.method.equals("DELETE") && r.path.equals("/user/" + what)) {
            if (email) u.email = null; else u.mobile = null;
        } else if (r.method.equals("POST") && r.path.endsWith("/link")) {
            String value = r.form.get(email ? "address" : "number");
            if (value == null || value.trim().isEmpty() || (email && !value.contains("@"))) throw new Reply(400, "INVALID_" + what.toUpperCase(Locale.ROOT));
            String code = randomText("0123456789", 6);
            if (email) { u.emailPending = value.trim(); u.emailCode = code; lastEmailCode = code; }
            else { u.mobilePending = value.trim(); u.mobileCode = code; lastMobileCode = code; }
            System.out.println("[stubserver] " + what + " verification code for " + u.name + " (" + value.trim() + "): " + code);
        } else if (r.method.equals("POST") && r.path.endsWith("/verify")) {
            String code = r.form.get("code") == null ? "" : r.form.get("code").trim();
            String expected = email ? u.emailCode : u.mobileCode;
            if (expected == null || !expected.equals(code)) throw new Reply(400, "CODE_INVALID");
            if (email) { u.email = u.emailPending; u.emailPending = u.emailCode = null; }
            else { u.mobile = u.mobilePending; u.mobilePending = u.mobileCode = null; }
        } else {
            throw new Reply(404, "NOT_FOUND");
        }
        sendJson(r.ex, 200, map());
    }

    private Map<String, Object> profile(User u) {
        String twoFactor = u.totp != null ? "enabled" : u.enrol ? "required" : "optional";
        return map("username", u.name, "displayname", u.display, "config", map(
                "api", 1,
                "security", map("change_password", true, "twofactor", map("setting", twoFactor, "status", u.totp != null,
                        "allow_trusted_devices", true, "allow_backup_codes", true)),
                "groups", map("create", false, "join", false),
                "me", map("email", map("user", u.email), "phone", map("user", u.mobile)),
                "services", map(),
                "search", map("enabled", true),
                "sso", map("sp", map("enabled", u.sso, "use_credentials", u.sso))));
    }

    // ---- web sign-in (a page in the app's WebView) ---------------------------------------------

    private static final List<String> DEVICE_FIELDS = Arrays.asList(
            "device_name", "device_id", "device_kind", "device_platform", "device_os_version", "device_app_version");

    private void webSignIn(Req r) throws IOException {
        if (r.method.equals("GET")) { sendHtml(r.ex, signInPage(r.query, r.query.get("username"), null)); return; }
        Map<String, String> f = r.form;
        String pendingId = f.get("pending");
        User u;
        if (pendingId != null) {
            u = webPending.get(pendingId);
            if (u == null) { sendHtml(r.ex, signInPage(f, null, "Please sign in again.")); return; }
            String code = f.get("otp") == null ? "" : f.get("otp").replaceAll("\\s", "");
            boolean ok;
            if (u.enrol) {
                ok = totpOk(u.enrolSecret, code);
                if (ok) enrol(u);
            } else {
                ok = code.length() == 16 ? useBackupCode(u, code) : totpOk(u.totp, code);
            }
            if (!ok) { sendHtml(r.ex, codePage(f, u, pendingId, "Code not accepted.")); return; }
            webPending.remove(pendingId);
        } else {
            u = checkPassword(f.get("username"), f.get("password"));
            if (u == null) { sendHtml(r.ex, signInPage(f, f.get("username"), "Wrong user name or password.")); return; }
            if (u.mustChange) {
                redirect(r, "result=error&status=403&code=PASSWORD_CHANGE_REQUIRED");
                return;
            }
            if (u.enrol || u.totp != null) {
                if (u.enrol) pendingEnrolment(u);
                String id = UUID.randomUUID().toString();
                webPending.put(id, u);
                sendHtml(r.ex, codePage(f, u, id, null));
                return;
            }
        }
        seen(u, f.get("device_id"), f.get("device_name"), f.get("device_platform"), f.get("device_kind"), f.get("device_app_version"), r);
        Map<String, Object> extra = extra(envelope(u, f.get("device_id"), r.host(), true, f.get("trust") != null));
        redirect(r, "result=success&token=" + enc(extra.get("token")) + "&refresh_token=" + enc(extra.get("refresh_token"))
                + "&signing_key=" + enc(extra.get("signing_key"))
                + (extra.containsKey("trusted-device") ? "&trust_token=" + enc(extra.get("trusted-device")) : ""));
    }

    private void redirect(Req r, String query) throws IOException {
        r.ex.getResponseHeaders().set("Location", "https://" + r.host() + "/external/signin/done?" + query);
        r.ex.sendResponseHeaders(303, -1);
    }

    private void webDone(Req r) {
        String result = String.valueOf(r.query.get("result"));
        String text = result.equals("success") ? "Signed in." : result.equals("cancelled") ? "Sign-in cancelled."
                : "Sign-in failed (" + r.query.get("code") + ").";
        sendHtml(r.ex, page("<p>" + esc(text) + "</p>"));
    }

    private String signInPage(Map<String, String> fields, String username, String error) {
        return page((error == null ? "" : "<p class=e>" + esc(error) + "</p>")
                + "<form method=post action=/external/signin>" + hiddenDeviceFields(fields)
                + "<p><label>User name<br><input name=username autocapitalize=none value=\"" + esc(username == null ? "" : username) + "\"></label></p>"
                + "<p><label>Password<br><input name=password type=password></label></p>"
                + "<p><button type=submit>Sign in</button> <a href=\"/external/signin/done?result=cancelled\">Cancel</a></p></form>");
    }

    private String codePage(Map<String, String> fields, User u, String pendingId, String error) {
        String intro = u.enrol
                ? "<p>Set up two-factor authentication: add this secret to your authenticator app</p><p><code>" + esc(u.enrolSecret)
                  + "</code></p><p>Your backup code: <code>" + esc(u.enrolBackup) + "</code></p><p>then enter the code it shows.</p>"
                : "<p>Enter the code from your authenticator app, or a backup code.</p>";
        return page((error == null ? "" : "<p class=e>" + esc(error) + "</p>") + intro
                + "<form method=post action=/external/signin>" + hiddenDeviceFields(fields)
                + "<input type=hidden name=pending value=\"" + esc(pendingId) + "\">"
                + "<p><label>Code<br><input name=otp autocomplete=one-time-code></label></p>"
                + "<p><label><input type=checkbox name=trust value=1 checked> Trust this device</label></p>"
                + "<p><button type=submit>Continue</button> <a href=\"/external/signin/done?result=cancelled\">Cancel</a></p></form>");
    }

    private static String hiddenDeviceFields(Map<String, String> fields) {
        StringBuilder b = new StringBuilder();
        for (String name : DEVICE_FIELDS)
            if (fields.get(name) != null) b.append("<input type=hidden name=").append(name).append(" value=\"").append(esc(fields.get(name))).append("\">");
        return b.toString();
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset=utf-8><meta name=viewport content=\"width=device-width\">"
                + "<title>Sign in</title><style>body{font-family:sans-serif;margin:2em}.e{color:#b00}</style></head><body>"
                + "<h1>Sign in</h1>" + body + "</body></html>";
    }

    // ---- shares and files ----------------------------------------------------------------------

    /** Subfolders of the root, with ids kept in ROOT/.share-ids so they stay the same across starts. */
    private synchronized List<Share> shares() throws IOException {
        Path idFile = root.resolve(".share-ids");
        Map<String, Long> ids = new LinkedHashMap<>();
        long next = 1;
        if (Files.exists(idFile)) {
            for (String line : Files.readAllLines(idFile, StandardCharsets.UTF_8)) {
                int space = line.indexOf(' ');
                if (space <= 0) continue;
                long id = Long.parseLong(line.substring(0, space));
                ids.put(line.substring(space + 1), id);
                next = Math.max(next, id + 1);
            }
        }
        List<Path> dirs;
        try (Stream<Path> list = Files.list(root)) {
            dirs = list.filter(Files::isDirectory).filter(d -> !d.getFileName().toString().startsWith("."))
                       .sorted().collect(Collectors.toList());
        }
        boolean changed = false;
        List<Share> shares = new ArrayList<>();
        for (Path dir : dirs) {
            String name = dir.getFileName().toString();
            if (!ids.containsKey(name)) { ids.put(name, next++); changed = true; }
            shares.add(new Share(ids.get(name), name, dir));
        }
        if (changed) {
            List<String> lines = new ArrayList<>();
            for (Map.Entry<String, Long> e : ids.entrySet()) lines.add(e.getValue() + " " + e.getKey());
            try { Files.write(idFile, lines, StandardCharsets.UTF_8); } catch (IOException ignored) { }
        }
        return shares;
    }

    private Share share(String id) throws IOException {
        for (Share s : shares()) if (String.valueOf(s.id).equals(id == null ? null : id.trim())) return s;
        throw new Reply(404, "NOT_FOUND");
    }

    private Map<String, Object> shareJson(Share s) throws IOException {
        List<Object> pointerIds = new ArrayList<>();
        for (Share target : shares()) {
            if (pointers.getOrDefault(s.name, Collections.<String>emptyList()).contains(target.name)) pointerIds.add(map("id", target.id));
        }
        return map("id", s.id, "name", s.name, "hidden", false, "show_hidden", false, "icon", "folder",
                "writable", Files.isWritable(s.dir), "enable_thumbnails", true,
                "extra", map("show_for_search", true), "pointers", pointerIds);
    }

    /** A path inside a share; "//", "." and a trailing "/" are ignored, ".." is refused. */
    private static Path resolve(Share s, String path) {
        Path f = s.dir;
        for (String part : (path == null ? "" : path).split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..") || part.indexOf('\\') >= 0 || part.indexOf('\0') >= 0) throw new Reply(400, "INVALID_PATH");
            f = f.resolve(part);
        }
        return f;
    }

    /** "/7/docs/a.txt" -> share 7 and its file docs/a.txt (must exist). */
    private Object[] locate(String rest) throws IOException {
        String trimmed = rest.startsWith("/") ? rest.substring(1) : rest;
        int slash = trimmed.indexOf('/');
        Share s = share(slash < 0 ? trimmed : trimmed.substring(0, slash));
        Path f = resolve(s, slash < 0 ? "" : trimmed.substring(slash));
        if (!Files.exists(f)) throw new Reply(404, "NOT_FOUND");
        return new Object[] { s, f };
    }

    private static String rel(Share s, Path f) {
        return "/" + s.dir.relativize(f).toString().replace(File.separatorChar, '/');
    }

    private static Map<String, Object> item(Share s, Path f) throws IOException {
        boolean dir = Files.isDirectory(f);
        String name = f.equals(s.dir) ? s.name : f.getFileName().toString();
        return map("name", name, "path", rel(s, f), "is_dir", dir, "size", dir ? 0L : Files.size(f),
                "modified", date(Files.getLastModifiedTime(f).toMillis()),
                "mimetype", dir ? "directory" : mime(name), "hidden", name.startsWith("."), "extra", map());
    }

    private void metadata(Req r, String rest) throws IOException {
        Object[] at = locate(rest);
        Share s = (Share) at[0];
        Path f = (Path) at[1];
        Map<String, Object> result = item(s, f);
        if (Files.isDirectory(f)) {
            List<Path> children;
            try (Stream<Path> list = Files.list(f)) {
                children = list.sorted(Comparator.comparing((Path c) -> !Files.isDirectory(c))
                        .thenComparing(c -> c.getFileName().toString().toLowerCase(Locale.ROOT))).collect(Collectors.toList());
            }
            List<Object> contents = new ArrayList<>();
            for (Path c : children) contents.add(item(s, c));
            result.put("contents", contents);
        }
        sendJson(r.ex, 200, result);
    }

    private void download(Req r, String rest) throws IOException {
        Object[] at = locate(rest);
        Path f = (Path) at[1];
        if (Files.isDirectory(f)) throw new Reply(400, "IS_A_FOLDER");
        long length = Files.size(f), start = 0, end = length - 1;
        int status = 200;
        String range = r.header("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, length - Long.parseLong(spec.substring(1)));
                } else {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) end = Math.min(length - 1, Long.parseLong(spec.substring(dash + 1)));
                }
                if (start > end || start >= length) {
                    r.ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    r.ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                r.ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            } catch (NumberFormatException ignored) {
                start = 0;
                end = length - 1;
            }
        }
        String name = f.getFileName().toString();
        r.ex.getResponseHeaders().set("Content-Type", mime(name));
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("true".equals(r.query.get("download")))
            r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + enc(name).replace("+", "%20"));
        long count = end - start + 1;
        r.ex.sendResponseHeaders(status, count > 0 ? count : -1);
        if (count <= 0) return;
        try (RandomAccessFile in = new RandomAccessFile(f.toFile(), "r"); OutputStream out = r.ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[65536];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    private void upload(Req r, String rest) throws IOException {
        String trimmed = rest.startsWith("/") ? rest.substring(1) : rest;
        int slash = trimmed.indexOf('/');
        Share s = share(slash < 0 ? trimmed : trimmed.substring(0, slash));
        Path f = resolve(s, slash < 0 ? "" : trimmed.substring(slash));
        writable(s);
        if (f.equals(s.dir)) throw new Reply(400, "INVALID_PATH");
        if (!Files.isDirectory(f.getParent())) throw new Reply(404, "NOT_FOUND");
        if (Files.isDirectory(f)) throw new Reply(409, "FILE_EXISTS");
        boolean overwrite = "true".equalsIgnoreCase(r.header("FOLDR-FILE-OVERWRITE"));
        if (Files.exists(f) && !overwrite) f = freeName(f);
        Path part = Files.createTempFile(f.getParent(), ".upload-", ".part");
        try (InputStream in = r.ex.getRequestBody()) {
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            Files.move(part, f, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(part);
        }
        sendJson(r.ex, 200, item(s, f));
    }

    /** "a.txt" -> "a (1).txt", "a (2).txt", ... whichever is free. */
    private static Path freeName(Path f) {
        String name = f.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            Path candidate = f.resolveSibling(base + " (" + i + ")" + ext);
            if (!Files.exists(candidate)) return candidate;
        }
    }

    private static void writable(Share s) throws IOException {
        // The owner's write bit too: the server may run as root, for whom every folder is writable.
        if (!Files.isWritable(s.dir) || !Files.getPosixFilePermissions(s.dir).contains(PosixFilePermission.OWNER_WRITE)) throw new Reply(403, "PERMISSION_DENIED");
    }

    private void fileOperation(Req r, String operation) throws IOException {
        Share s = share(r.form.get("share"));
        Path f = resolve(s, r.form.get("path"));
        writable(s);
        if (operation.equals("create_folder")) {
            if (f.equals(s.dir) || Files.exists(f)) throw new Reply(409, "FILE_EXISTS");
            if (!Files.isDirectory(f.getParent())) throw new Reply(404, "NOT_FOUND");
            Files.createDirectory(f);
            sendJson(r.ex, 200, item(s, f));
        } else if (operation.equals("move")) {
            Path to = resolve(s, r.form.get("to_path"));
            if (!Files.exists(f)) throw new Reply(404, "NOT_FOUND");
            if (f.equals(s.dir) || to.equals(s.dir) || (to.startsWith(f) && !to.equals(f))) throw new Reply(400, "INVALID_PATH");
            if (Files.exists(to) && !Files.isSameFile(f, to)) throw new Reply(409, "FILE_EXISTS");
            if (!Files.isDirectory(to.getParent())) throw new Reply(404, "NOT_FOUND");
            Files.move(f, to);
            sendJson(r.ex, 200, item(s, to));
        } else if (operation.equals("delete")) {
            if (f.equals(s.dir)) throw new Reply(400, "INVALID_PATH");
            if (!Files.exists(f)) throw new Reply(404, "NOT_FOUND");
            List<Path> all;
            try (Stream<Path> walk = Files.walk(f)) { all = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList()); }
            for (Path p : all) Files.delete(p);
            sendJson(r.ex, 200, map());
        } else {
            throw new Reply(404, "NOT_FOUND");
        }
    }

    private void search(Req r) throws IOException {
        Map<String, String> q = r.query;
        final String text = q.get("q") == null ? "" : q.get("q").trim().toLowerCase(Locale.ROOT);
        int page = Math.max(1, number(q.get("page"), 1)), perPage = Math.max(1, number(q.get("rpp"), 20));
        final List<Object[]> hits = new ArrayList<>();
        for (final Share s : shares()) {
            if (q.get("share") != null && !q.get("share").equals(String.valueOf(s.id))) continue;
            if (text.isEmpty()) continue;
            try (Stream<Path> walk = Files.walk(s.dir)) {
                walk.filter(f -> !f.equals(s.dir) && f.getFileName().toString().toLowerCase(Locale.ROOT).contains(text))
                    .forEach(f -> hits.add(new Object[] { s, f }));
            }
        }
        Comparator<Object[]> order;
        if ("name".equals(q.get("order"))) {
            order = Comparator.comparing(h -> ((Path) h[1]).getFileName().toString().toLowerCase(Locale.ROOT));
        } else if ("modified".equals(q.get("order"))) {
            order = Comparator.comparing(h -> ((Path) h[1]).toFile().lastModified());
        } else {   // relevance: exact name, then names starting with the text, then the rest
            order = Comparator.comparing(h -> {
                String name = ((Path) h[1]).getFileName().toString().toLowerCase(Locale.ROOT);
                return name.equals(text) ? 0 : name.startsWith(text) ? 1 : 2;
            });
            order = order.thenComparing(h -> ((Path) h[1]).toString());
        }
        if ("desc".equals(q.get("sort"))) order = order.reversed();
        Collections.sort(hits, order);
        List<Object> data = new ArrayList<>();
        for (int i = (page - 1) * perPage; i < Math.min(hits.size(), page * perPage); i++) {
            Share s = (Share) hits.get(i)[0];
            Map<String, Object> item = item(s, (Path) hits.get(i)[1]);
            item.put("share", shareJson(s));
            data.add(item);
        }
        int lastPage = Math.max(1, (hits.size() + perPage - 1) / perPage);
        sendJson(r.ex, 200, map("data", data, "current_page", page, "last_page", lastPage, "per_page", perPage, "total", hits.size()));
    }

    private void peek(Req r, String rest) throws IOException {
        Path f = (Path) locate(rest)[1];
        BufferedImage image = Files.isRegularFile(f) && mime(f.getFileName().toString()).startsWith("image/") ? readImage(f) : null;
        if (image == null) throw new Reply(404, "NOT_FOUND");
        double scale = Math.min(1.0, 128.0 / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale)), h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", png);
        send(r.ex, 200, "image/png", png.toByteArray());
    }

    private static BufferedImage readImage(Path f) {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        try {
            return ImageIO.read(f.toFile());
        } catch (IOException e) {
            return null;
        }
    }

    /** A Google-suite file gets a link to a page the app opens in its web view (no sign-in needed). */
    private void googleEdit(Req r, String rest) throws IOException {
        Object[] at = locate(rest);
        Share s = (Share) at[0];
        Path f = (Path) at[1];
        if (!Files.isRegularFile(f) || !mime(f.getFileName().toString()).startsWith("application/vnd.google-apps."))
            throw new Reply(404, "NOT_FOUND");
        String id = randomText(null, 24);
        googleLinks.put(id, new String[] { String.valueOf(s.id), rel(s, f) });
        sendJson(r.ex, 200, map("extra", map("link", "https://" + r.host() + "/services/gdrive/view/" + id)));
    }

    private void googleView(Req r) throws IOException {
        String[] target = googleLinks.get(r.path.substring("/services/gdrive/view/".length()));
        if (target == null) throw new Reply(404, "NOT_FOUND");
        Path f = resolve(share(target[0]), target[1]);
        if (!Files.isRegularFile(f)) throw new Reply(404, "NOT_FOUND");
        String content = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
        send(r.ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=utf-8><title>" + esc(target[1])
                + "</title></head><body><h1>" + esc(f.getFileName().toString()) + "</h1><pre>" + esc(content)
                + "</pre></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- small helpers -------------------------------------------------------------------------

    private static final Map<String, String> MIME = new HashMap<>();
    static {
        String[] table = {
            "txt", "text/plain", "log", "text/plain", "md", "text/markdown", "csv", "text/csv", "html", "text/html",
            "htm", "text/html", "xml", "text/xml", "json", "application/json", "pdf", "application/pdf",
            "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "bmp", "image/bmp",
            "webp", "image/webp", "svg", "image/svg+xml", "heic", "image/heic", "mp3", "audio/mpeg", "m4a", "audio/mp4",
            "aac", "audio/aac", "wav", "audio/wav", "ogg", "audio/ogg", "flac", "audio/flac", "mp4", "video/mp4",
            "m4v", "video/x-m4v", "mov", "video/quicktime", "avi", "video/x-msvideo", "webm", "video/webm",
            "mkv", "video/x-matroska", "3gp", "video/3gpp", "zip", "application/zip",
            "doc", "application/msword", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ppt", "application/vnd.ms-powerpoint", "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "url", "application/internet-shortcut", "website", "application/internet-shortcut",
            "gdoc", "application/vnd.google-apps.document", "gsheet", "application/vnd.google-apps.spreadsheet",
            "gslides", "application/vnd.google-apps.presentation", "gslide", "application/vnd.google-apps.presentation",
        };
        for (int i = 0; i < table.length; i += 2) MIME.put(table[i], table[i + 1]);
    }

    static String mime(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MIME.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx", Locale.ROOT).withZone(ZoneOffset.UTC);

    static String date(long millis) { return DATE.format(Instant.ofEpochMilli(millis)); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> extra(Map<String, Object> envelope) { return (Map<String, Object>) envelope.get("extra"); }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        json(b, o);
        return b.toString();
    }

    private static void json(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else if (o instanceof Map) {
            b.append('{');
            String comma = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(comma);
                json(b, String.valueOf(e.getKey()));
                b.append(':');
                json(b, e.getValue());
                comma = ",";
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('[');
            String comma = "";
            for (Object e : (Collection<?>) o) { b.append(comma); json(b, e); comma = ","; }
            b.append(']');
        } else {
            b.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(Object s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange ex, int status, Object body) {
        send(ex, status, "application/json; charset=utf-8", json(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange ex, String html) {
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } catch (IOException e) {
            System.out.println("[stubserver] cannot send the reply: " + e);
        }
    }

    /** Percent-decoding as for a URL path or query: UTF-8, and "+" stays "+". */
    static String percentDecode(String s) {
        if (s == null || s.indexOf('%') < 0) return s;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int lo = i + 2 < s.length() ? Character.digit(s.charAt(i + 2), 16) : -1;
            if (c == '%' && hi >= 0 && lo >= 0) {
                bytes.write(hi * 16 + lo);
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** "a=1&b=2" -> map; a form body (plusIsSpace) decodes "+" as a space. */
    private static Map<String, String> pairs(String s, boolean plusIsSpace) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(formDecode(key, plusIsSpace), formDecode(value, plusIsSpace));
        }
        return m;
    }

    private static String formDecode(String s, boolean plusIsSpace) {
        if (!plusIsSpace) return percentDecode(s);
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** Random text from an alphabet (null: letters and digits). */
    private static String randomText(String alphabet, int length) {
        if (alphabet == null) alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return b.toString();
    }

    private static byte[] hmac(String algorithm, byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 6238 TOTP: HMAC-SHA1 over the 30-second step, 6 digits. */
    static String totp(String base32Secret, long step) {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : base32Secret.toUpperCase(Locale.ROOT).toCharArray()) {
            int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (v < 0) continue;
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) { key.write((buffer >> (bits - 8)) & 0xff); bits -= 8; }
        }
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int o = h[h.length - 1] & 0xf;
        int code = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1000000;
        return String.format(Locale.ROOT, "%06d", code);
    }

    /** Accepts the code of the current 30-second step and of the steps either side of it. */
    private static boolean totpOk(String secret, String code) {
        if (secret == null || code == null) return false;
        code = code.replaceAll("\\s", "");
        long step = System.currentTimeMillis() / 30000;
        for (long d = -1; d <= 1; d++) if (totp(secret, step + d).equals(code)) return true;
        return false;
    }
}
