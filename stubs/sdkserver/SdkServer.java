/*
 * Stand-in for the SDK's account and info-collection servers (not the real service): a small
 * in-memory HTTP server on this machine. The client reaches it through the JVM's proxy settings
 * (http.proxyHost/http.proxyPort), so the domains the code names stay as they are. It keeps
 * accounts, captchas, activation codes, sessions, coupons, binds, roles and reports in memory and
 * answers each request from what it was sent and what it holds.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkServer {

    /** An account the server holds. */
    public static final class Account {
        public int uid;
        public String username;
        public String password;
        public boolean activated;
        public boolean banned;
        public boolean couponPending = true;
        public final Set<String> binds = new HashSet<String>();
    }

    private static final class Session {
        final Account account;
        final long expiresAt;

        Session(final Account account, final long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    /** While non-empty, new accounts need one of these codes, each used once. */
    public final Set<String> activationCodes = ConcurrentHashMap.newKeySet();
    /** The captcha last issued for each device id. */
    public final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
    /** Login codes sent to phones: phone number to code. */
    public final Map<String, String> phoneCodes = new ConcurrentHashMap<String, String>();
    /** Third-party tokens: "source:token" to the user name they stand for. */
    public final Map<String, String> thirdTokens = new ConcurrentHashMap<String, String>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    /** Every report the collection endpoint got, as its parameters. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Every role submitted. */
    public final List<Map<String, String>> roles = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Hosts that answer 503, as a failing domain would. */
    public final Set<String> downHosts = ConcurrentHashMap.newKeySet();
    /** Seconds a new token lives. */
    public volatile long tokenSeconds = 30 * 24 * 3600;
    /** Added to this machine's clock for the server time. */
    public volatile long clockOffset = 0;
    /** The config it hands out. */
    public volatile int configHttps = 0;
    public volatile String configHttpList = "";

    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private int nextUid = 1000;

    private SdkServer() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public static SdkServer start() throws IOException {
        return new SdkServer();
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
    }

    public long now() {
        return System.currentTimeMillis() + this.clockOffset;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        if (this.downHosts.contains(host)) {
            reply(exchange, 503, "unavailable");
            return;
        }
        final Map<String, String> params = parseQuery(uri.getRawQuery());
        if (host.startsWith("game-infoc.")) {
            this.reports.add(params);
            reply(exchange, 200, "ok");
            return;
        }
        final String path = uri.getPath();
        if (!path.startsWith("/api/")) {
            reply(exchange, 404, "not found");
            return;
        }
        JSONObject answer;
        try {
            answer = this.answer(path.substring(5), params);
        } catch (final Refused e) {
            answer = new JSONObject();
            try {
                answer.put("code", e.code).put("message", e.getMessage());
            } catch (final JSONException e1) {
                throw new IOException(e1);
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        reply(exchange, 200, answer.toString());
    }

    private synchronized JSONObject answer(final String action, final Map<String, String> p) throws JSONException {
        final JSONObject ok = new JSONObject().put("code", 0);
        switch (action) {
        case "config":
            return ok.put("timestamp", now()).put("config_https", this.configHttps).put("http_list", this.configHttpList);
        case "captcha": {
            final String code = String.valueOf(1000 + this.random.nextInt(9000));
            this.captchas.put(need(p, "device_id"), code);
            return ok.put("image", drawCaptcha(code));
        }
        case "register": {
            final String username = need(p, "username");
            final String captcha = this.captchas.get(need(p, "device_id"));
            if (captcha == null || !captcha.equals(p.get("captcha"))) {
                throw new Refused(500003, "验证码错误");
            }
            this.captchas.remove(p.get("device_id"));
            if (this.accounts.containsKey(username)) {
                throw new Refused(500004, "用户名已存在");
            }
            final Account account = this.addAccount(username, need(p, "password"));
            account.activated = this.activationCodes.isEmpty();
            return this.auth(account);
        }
        case "login": {
            final Account account = this.accounts.get(need(p, "username"));
            if (account == null || !account.password.equals(p.get("password"))) {
                throw new Refused(500001, "用户名或密码错误");
            }
            return this.auth(account);
        }
        case "activate": {
            final Account account = this.session(p.get("access_token"), false).account;
            if (!this.activationCodes.remove(need(p, "activation"))) {
                throw new Refused(500005, "激活码错误");
            }
            account.activated = true;
            return ok;
        }
        case "login/token":
            return this.auth(this.session(p.get("access_token"), false).account);
        case "login/cookie":
            for (final String cookie : need(p, "cookies").split(";")) {
                final String value = cookie.substring(cookie.indexOf('=') + 1).trim();
                if (this.sessions.containsKey(value)) {
                    return this.auth(this.session(value, false).account);
                }
            }
            throw new Refused(-101, "登录已失效");
        case "token/refresh": {
            final Session old = this.session(p.get("refresh_token"), true);
            this.sessions.remove(p.get("refresh_token"));
            this.sessions.remove(p.get("access_token"));
            return this.auth(old.account);
        }
        case "login/phone": {
            final String phone = need(p, "phone");
            if (!need(p, "code").equals(this.phoneCodes.get(phone))) {
                throw new Refused(500006, "手机验证码错误");
            }
            this.phoneCodes.remove(phone);
            final Account account = this.accountFor(phone);
            account.binds.add("phone");
            return this.auth(account);
        }
        case "login/third": {
            final String username = this.thirdTokens.get(need(p, "source") + ":" + need(p, "token"));
            if (username == null) {
                throw new Refused(500007, "第三方授权无效");
            }
            final Account account = this.accountFor(username);
            account.binds.add(p.get("source"));
            return this.auth(account);
        }
        case "logout":
            this.session(p.get("access_token"), true);
            this.sessions.remove(p.get("access_token"));
            return ok;
        case "bind/check":
            return ok.put("bound", this.session(p.get("access_token"), false).account.binds.contains(need(p, "bind")));
        case "role/submit":
            this.session(p.get("access_token"), false);
            this.roles.add(p);
            return ok;
        case "coupon": {
            final Account account = this.session(p.get("access_token"), false).account;
            if (account.couponPending) {
                account.couponPending = false;
                final long day = 24L * 3600 * 1000;
                ok.put("coupon", new JSONObject().put("title", "新手礼包").put("amount", 10).put("unit", "元")
                        .put("start_date", new java.sql.Date(now()).toString()).put("end_date", new java.sql.Date(now() + 30 * day).toString()));
            }
            return ok;
        }
        default:
            throw new Refused(-404, "unknown api " + action);
        }
    }

    /** Adds an account, as if it had registered and been activated. */
    public synchronized Account addAccount(final String username, final String password) {
        final Account account = new Account();
        account.uid = this.nextUid++;
        account.username = username;
        account.password = password;
        account.activated = true;
        this.accounts.put(username, account);
        return account;
    }

    private Account accountFor(final String username) {
        final Account account = this.accounts.get(username);
        return account != null ? account : this.addAccount(username, UUID.randomUUID().toString());
    }

    /** A session of a token this server issued; expired ones only where allowExpired. */
    private Session session(final String token, final boolean allowExpired) {
        final Session session = token == null ? null : this.sessions.get(token);
        if (session == null || (!allowExpired && session.expiresAt < now())) {
            throw new Refused(-101, "登录已失效");
        }
        if (session.account.banned) {
            throw new Refused(500002, "账号已被封禁");
        }
        return session;
    }

    private JSONObject auth(final Account account) throws JSONException {
        if (account.banned) {
            throw new Refused(500002, "账号已被封禁");
        }
        final String token = UUID.randomUUID().toString().replace("-", "");
        this.sessions.put(token, new Session(account, now() + this.tokenSeconds * 1000));
        return new JSONObject().put("code", 0).put("uid", account.uid).put("access_token", token)
                .put("expires", this.tokenSeconds).put("uname", account.username)
                .put("face", "http://face.sdk.example/" + account.uid + ".png")
                .put("big_face", "http://face.sdk.example/" + account.uid + "_big.png")
                .put("need_activate", !account.activated);
    }

    private static String need(final Map<String, String> p, final String key) {
        final String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw new Refused(-400, "missing " + key);
        }
        return value;
    }

    /** Draws the code as seven-segment digits into a PNG, Base64-encoded. */
    private static String drawCaptcha(final String code) throws JSONException {
        final int[] segments = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };
        final int[][] rects = { { 2, 0, 8, 2 }, { 10, 2, 2, 8 }, { 10, 12, 2, 8 }, { 2, 20, 8, 2 }, { 0, 12, 2, 8 }, { 0, 2, 2, 8 }, { 2, 10, 8, 2 } };
        final BufferedImage image = new BufferedImage(16 * code.length() + 4, 26, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0xffffff);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            final int bits = segments[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((bits & (1 << s)) != 0) {
                    for (int x = 0; x < rects[s][2]; x++) {
                        for (int y = 0; y < rects[s][3]; y++) {
                            image.setRGB(4 + 16 * i + rects[s][0] + x, 2 + rects[s][1] + y, 0x202020);
                        }
                    }
                }
            }
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (final IOException e) {
            throw new JSONException(e.toString());
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static Map<String, String> parseQuery(final String rawQuery) throws UnsupportedEncodingException {
        final Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (final String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static final class Refused extends RuntimeException {
        final int code;

        Refused(final int code, final String message) {
            super(message);
            this.code = code;
        }
    }
}
