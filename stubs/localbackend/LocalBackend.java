// Local replacement of the app's backend (the HTTP API under /api/v1 that ApiService calls), with the
// translation stand-in (TranslationStandIn) on the same port, bound to 127.0.0.1 only. Everything is
// kept in memory: login codes (printed to System.out, as there is no mail or SMS here), tokens, users
// with balances in seconds (monthly benefit and time packages), billing sessions charged by elapsed
// time (4001 at start and 4002 at a heartbeat once the balance is spent), redeem codes it is given,
// products, payment parameters (a payment never completes), languages and configs.
// Run on its own: java localbackend.LocalBackend [port]
package localbackend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class LocalBackend {

    // Kept in a field so the quieter level is not lost when the logger is collected.
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final Duration CODE_VALIDITY = Duration.ofMinutes(10);
    private static final int TIME_PACKAGE = 1;
    private static final int SOURCE_REDEEM = 2;
    private static final int SOURCE_GIFT = 3;
    private static final Set<String> AUTHED = Set.of("GET /user/profile", "GET /user/packages",
            "POST /payment/app/params", "POST /billing/start", "POST /billing/heartbeat",
            "POST /billing/end", "POST /user/exchange");

    private record Product(int id, String type, String name, String title, String description, String price,
                           String originalPrice, String discountLabel, int minutes, int days) {}

    private record Lang(String code, String name, String english, String nativeName, String chinese,
                        String flag, String lanCode) {}

    private static final List<Product> PRODUCTS = List.of(
            new Product(1, "vip", "monthly", "月度会员", "每月2400分钟翻译时长，支持所有功能", "68", "88", "限时优惠", 2400, 30),
            new Product(2, "vip", "quarterly", "季度会员", "每季度7200分钟翻译时长，支持所有功能", "188", "204", "推荐", 7200, 90),
            new Product(3, "vip", "yearly", "年度会员", "每年28800分钟翻译时长，支持所有功能", "588", "816", "最划算", 28800, 365));

    private static final List<Lang> LANGUAGES = List.of(
            new Lang("zh-CN", "Chinese", "Chinese (Simplified)", "中文（普通话）", "中文", "🇨🇳", "zh-CN"),
            new Lang("en", "English", "English", "English", "英语", "🇺🇸", "en-US"),
            new Lang("ja", "Japanese", "Japanese", "日本語", "日语", "🇯🇵", "ja-JP"),
            new Lang("ko", "Korean", "Korean", "한국어", "韩语", "🇰🇷", "ko-KR"),
            new Lang("fr", "French", "French", "Français", "法语", "🇫🇷", "fr-FR"),
            new Lang("de", "German", "German", "Deutsch", "德语", "🇩🇪", "de-DE"),
            new Lang("es", "Spanish", "Spanish", "Español", "西班牙语", "🇪🇸", "es-ES"));

    private static final class Package {
        final long id;
        final int source;
        final long total;
        long remaining;
        final Instant created;
        Instant updated;
        final Instant expires;

        Package(long id, int source, long total, Instant now) {
            this.id = id;
            this.source = source;
            this.total = total;
            this.remaining = total;
            this.created = now;
            this.updated = now;
            this.expires = now.plus(Duration.ofDays(365));
        }
    }

    private static final class User {
        final long id;
        final String email;
        final String phone;
        final String nickname;
        final Instant created;
        Instant updated;
        Instant lastLogin;
        // VIP users have a monthly benefit (seconds) and an expiry; others have neither.
        Instant vipUntil;
        long benefitTotal;
        long benefitUsed;
        final List<Package> packages = new ArrayList<>();

        User(long id, String email, String phone, String nickname, Instant now) {
            this.id = id;
            this.email = email;
            this.phone = phone;
            this.nickname = nickname;
            this.created = now;
            this.updated = now;
            this.lastLogin = now;
        }
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final User user;
        long lastChargeNanos = System.nanoTime();
        long billed;
        boolean open = true;

        Session(User user) {
            this.user = user;
        }
    }

    private record Code(String code, Instant expires) {}

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Integer> redeemCodes = new HashMap<>();
    private final Set<String> usedRedeemCodes = new HashSet<>();
    private final Set<String> usedLoginCodes = new HashSet<>();
    private final Map<String, Code> loginCodes = new HashMap<>();
    private final Map<String, User> usersByLogin = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final byte[] signingKey = new byte[32];
    private long nextUserId = 10001;
    private long nextPackageId = 1;
    private long nextOrder = 1;

    /** redeemCodes: code (case-insensitive) to the seconds it adds; each can be redeemed once. */
    public LocalBackend(Map<String, Integer> redeemCodes) {
        redeemCodes.forEach((code, seconds) -> this.redeemCodes.put(code.trim().toUpperCase(Locale.ROOT), seconds));
        RANDOM.nextBytes(signingKey);
        Instant now = Instant.now();
        User demo = newUser("email:demo@example.com", "demo@example.com", "", "演示用户", now);
        demo.vipUntil = now.plus(Duration.ofDays(30));
        demo.benefitTotal = 3600;
        demo.benefitUsed = 600;
        demo.packages.add(new Package(nextPackageId++, SOURCE_GIFT, 600, now));
        SERVER_LOG.setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (RuntimeException e) {
                    return json(500, envelope(500, "服务器错误: " + e, null));
                }
            }
        });
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException e) {
            System.out.println("[LocalBackend] shutdown: " + e);
        }
    }

    /** The app's API base URL; ApiService calls baseUrl() + "/api/v1/...". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The login code pending for an email or phone, or null when none is (or it was used). */
    public synchronized String lastCode(String contact) {
        Code c = loginCodes.get(normalize(contact));
        return c == null ? null : c.code;
    }

    public static void main(String[] args) throws Exception {
        LocalBackend backend = new LocalBackend(Map.of("WELCOME600", 600));
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::shutdown));
        System.out.println("[LocalBackend] base URL: " + backend.baseUrl());
        System.out.println("[LocalBackend] translation socket: ws://127.0.0.1:" + backend.server.getPort()
                + "/api/websocket/ws and /api/websocket/auto-translate");
        System.out.println("[LocalBackend] seeded user: demo@example.com (VIP, 600 s package + 3000 s of a 3600 s"
                + " monthly benefit); log in by email code, the code is printed here");
        System.out.println("[LocalBackend] redeem codes: WELCOME600 (600 s, once)");
        Thread.currentThread().join();
    }

    private MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        if (path.equals("/api/websocket/ws")) {
            return new MockResponse().withWebSocketUpgrade(new TranslationStandIn(false));
        }
        if (path.equals("/api/websocket/auto-translate")) {
            return new MockResponse().withWebSocketUpgrade(new TranslationStandIn(true));
        }
        if (!path.startsWith("/api/v1/")) {
            return json(404, envelope(404, "接口不存在", null));
        }
        String route = request.getMethod() + " " + path.substring("/api/v1".length());
        JsonObject body;
        try {
            String text = request.getBody().readUtf8();
            body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return json(400, envelope(400, "请求格式错误", null));
        }
        synchronized (this) {
            switch (route) {
                case "POST /auth/send-code": return sendCode(body);
                case "POST /auth/code-login": return codeLogin(body);
                case "POST /auth/wechat-login": return thirdPartyLogin("wechat", str(body, "code"), body);
                case "POST /auth/google-login": return thirdPartyLogin("google", str(body, "access_token"), body);
                case "GET /products": return ok("success", products());
                case "GET /languages/source": return ok("success", languages(true));
                case "GET /languages/target": return ok("success", languages(false));
                case "GET /configs": return ok("success", configs());
                default: break;
            }
            if (!AUTHED.contains(route)) {
                return json(404, envelope(404, "接口不存在", null));
            }
            User user = userFor(request);
            if (user == null) {
                return json(401, envelope(401, "未授权，请先登录", null));
            }
            switch (route) {
                case "GET /user/profile": return ok("success", profile(user));
                case "GET /user/packages": return json(200, packages(user, url));
                case "POST /payment/app/params": return paymentParams(body);
                case "POST /billing/start": return billingStart(user);
                case "POST /billing/heartbeat": return billingHeartbeat(user, str(body, "session_id"));
                case "POST /billing/end": return billingEnd(user, str(body, "session_id"));
                default: return exchange(user, str(body, "code"));
            }
        }
    }

    // ---- auth ----

    private MockResponse sendCode(JsonObject body) {
        String type = str(body, "type");
        String contact = normalize("phone".equals(type) ? str(body, "phone") : str(body, "email"));
        if (contact.isEmpty() || !("phone".equals(type) || "email".equals(type))) {
            return fail(400, "请提供邮箱或手机号");
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        loginCodes.put(contact, new Code(code, Instant.now().plus(CODE_VALIDITY)));
        System.out.println("[LocalBackend] login code for " + contact + ": " + code);
        return ok("验证码已发送", obj("contact", contact, "type", type));
    }

    private MockResponse codeLogin(JsonObject body) {
        String type = str(body, "type");
        String contact = normalize("phone".equals(type) ? str(body, "phone") : str(body, "email"));
        if (contact.isEmpty()) {
            return fail(400, "请提供邮箱或手机号");
        }
        Code pending = loginCodes.get(contact);
        if (pending == null || Instant.now().isAfter(pending.expires) || !pending.code.equals(str(body, "code").trim())) {
            return fail(400, "验证码错误或已过期");
        }
        loginCodes.remove(contact);
        boolean phone = "phone".equals(type);
        String key = (phone ? "phone:" : "email:") + contact;
        User user = usersByLogin.get(key);
        if (user == null) {
            String nickname = phone ? "用户" + contact.substring(Math.max(0, contact.length() - 4))
                    : contact.substring(0, Math.max(1, contact.indexOf('@')));
            user = newUser(key, phone ? "" : contact, phone ? contact : "", nickname, Instant.now());
        }
        return login(user);
    }

    /** WeChat: a code "wechat-<state>" from the WeChat stand-in; Google: a server auth code. Each once. */
    private MockResponse thirdPartyLogin(String kind, String code, JsonObject body) {
        // A code is accepted on its form alone: for WeChat, "wechat-" followed by at least one
        // character, which the WeChat SDK's WXAPIFactory here produces; for Google, any non-empty
        // server auth code. Real WeChat and Google sign-in instead require the server to exchange
        // the code with WeChat's or Google's OAuth servers, and that exchange is what proves the
        // account.
        if (code.isEmpty() || ("wechat".equals(kind) && (!code.startsWith("wechat-") || code.length() == 7))) {
            return fail(400, "授权码无效");
        }
        if (!usedLoginCodes.add(kind + ":" + code)) {
            return fail(400, "授权码已使用，请重新授权");
        }
        // The stand-ins name no account, so the account is the one signed in on that device.
        JsonElement device = body.get("device_info");
        String deviceId = device != null && device.isJsonObject() ? str(device.getAsJsonObject(), "device_id") : "";
        String key = kind + ":" + (deviceId.isEmpty() ? code : deviceId);
        User user = usersByLogin.get(key);
        if (user == null) {
            String nickname = ("wechat".equals(kind) ? "微信用户" : "Google用户") + nextUserId;
            user = newUser(key, "", "", nickname, Instant.now());
        }
        return login(user);
    }

    private MockResponse login(User user) {
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        String token = HexFormat.of().formatHex(raw);
        usersByToken.put(token, user);
        user.lastLogin = Instant.now();
        return ok("登录成功", obj("token", token, "user", obj(
                "id", user.id, "public_id", "LB" + user.id, "username", "user" + user.id,
                "email", user.email, "country_code", user.phone.isEmpty() ? "" : "86", "phone", user.phone,
                "nickname", user.nickname, "avatar", "", "is_guest", false, "status", 1,
                "last_login_at", iso(user.lastLogin), "created_at", iso(user.created), "updated_at", iso(user.updated))));
    }

    private User newUser(String key, String email, String phone, String nickname, Instant now) {
        User user = new User(nextUserId++, email, phone, nickname, now);
        usersByLogin.put(key, user);
        return user;
    }

    private User userFor(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        return usersByToken.get(header.substring(7).trim());
    }

    // ---- balances ----

    private static boolean vip(User u) {
        return u.vipUntil != null && Instant.now().isBefore(u.vipUntil);
    }

    private static boolean usable(Package p, Instant now) {
        return p.remaining > 0 && now.isBefore(p.expires);
    }

    private static long packageBalance(User u) {
        Instant now = Instant.now();
        return u.packages.stream().filter(p -> usable(p, now)).mapToLong(p -> p.remaining).sum();
    }

    private static long balance(User u) {
        return (vip(u) ? u.benefitTotal - u.benefitUsed : 0) + packageBalance(u);
    }

    /** Takes up to seconds from the monthly benefit, then from the packages expiring first; returns what was taken. */
    private static long charge(User u, long seconds) {
        long left = seconds;
        if (vip(u)) {
            long take = Math.min(left, u.benefitTotal - u.benefitUsed);
            u.benefitUsed += take;
            left -= take;
        }
        Instant now = Instant.now();
        List<Package> order = u.packages.stream().filter(p -> usable(p, now))
                .sorted(Comparator.comparing((Package p) -> p.expires)).toList();
        for (Package p : order) {
            if (left == 0) break;
            long take = Math.min(left, p.remaining);
            p.remaining -= take;
            p.updated = now;
            left -= take;
        }
        return seconds - left;
    }

    private Map<String, Object> profile(User u) {
        long packages = packageBalance(u);
        List<Object> benefits = new ArrayList<>();
        if (vip(u)) {
            long available = u.benefitTotal - u.benefitUsed;
            benefits.add(obj("package_type", TIME_PACKAGE, "total", u.benefitTotal, "available", available,
                    "used", u.benefitUsed, "total_str", duration(u.benefitTotal), "available_str", duration(available)));
        }
        Map<String, Object> m = obj("id", String.valueOf(u.id), "username", "user" + u.id, "email", u.email,
                "country_code", u.phone.isEmpty() ? "" : "86", "phone", u.phone, "nickname", u.nickname, "avatar", "",
                "is_guest", false, "status", 1, "is_vip", vip(u),
                "package_balances", List.of(obj("package_type", TIME_PACKAGE, "package_type_name", "翻译时长",
                        "total_balance", packages, "total_balance_str", duration(packages))),
                "monthly_benefits", benefits);
        if (vip(u)) {
            m.put("vip_level", 1);
            m.put("vip_status", 1);
            m.put("vip_date", iso(u.vipUntil));
        }
        return m;
    }

    private static Map<String, Object> packages(User u, HttpUrl url) {
        int limit = Math.max(1, Math.min(100, intParam(url, "limit", 20)));
        int offset = Math.max(0, intParam(url, "offset", 0));
        List<Package> all = new ArrayList<>(u.packages);
        all.sort(Comparator.comparing((Package p) -> p.created).reversed());
        Instant now = Instant.now();
        List<Object> page = new ArrayList<>();
        for (Package p : all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))) {
            long used = p.total - p.remaining;
            String status = !now.isBefore(p.expires) ? "expired" : p.remaining == 0 ? "used_up" : "active";
            page.add(obj("id", p.id, "package_type", TIME_PACKAGE, "package_type_name", "翻译时长",
                    "total_time", p.total, "remaining_time", p.remaining, "used_time", used, "source", p.source,
                    "source_name", p.source == SOURCE_REDEEM ? "兑换码" : "赠送", "expires_at", iso(p.expires),
                    "created_at", iso(p.created), "updated_at", iso(p.updated), "status", status,
                    "total_time_str", duration(p.total), "remaining_str", duration(p.remaining),
                    "used_time_str", duration(used), "expires_at_str", day(p.expires)));
        }
        return obj("has_more", offset + page.size() < all.size(), "limit", limit, "offset", offset,
                "total", all.size(), "packages", page);
    }

    private MockResponse exchange(User u, String code) {
        String key = code.trim().toUpperCase(Locale.ROOT);
        String error = !redeemCodes.containsKey(key) ? "兑换码无效" : usedRedeemCodes.contains(key) ? "兑换码已被使用" : null;
        if (error != null) {
            return json(200, obj("code", 400, "message", error, "error", error));
        }
        usedRedeemCodes.add(key);
        int seconds = redeemCodes.get(key);
        u.packages.add(new Package(nextPackageId++, SOURCE_REDEEM, seconds, Instant.now()));
        u.updated = Instant.now();
        return ok("兑换成功", obj("success", true, "reward", "兑换成功，获得" + duration(seconds) + "翻译时长"));
    }

    // ---- billing ----

    private MockResponse billingStart(User u) {
        if (balance(u) <= 0) {
            return fail(4001, "剩余时长不足，请购买会员或兑换时长后再开始");
        }
        Session s = new Session(u);
        sessions.put(s.id, s);
        return ok("会话已开始", obj("session_id", s.id));
    }

    private MockResponse billingHeartbeat(User u, String sessionId) {
        Session s = sessions.get(sessionId);
        if (s == null || s.user != u || !s.open) {
            return fail(404, "会话不存在或已结束");
        }
        long now = System.nanoTime();
        long elapsed = (now - s.lastChargeNanos) / 1_000_000_000L;
        s.lastChargeNanos += elapsed * 1_000_000_000L;
        s.billed += charge(u, elapsed);
        long remaining = balance(u);
        if (remaining <= 0) {
            s.open = false;
            String message = "剩余时长已用完，会话已结束";
            return json(200, envelope(4002, message, obj("success", false, "remaining_time", 0,
                    "balance_str", duration(0), "billed_time", s.billed, "message", message,
                    "session_status", 2, "error", "insufficient_balance")));
        }
        return ok("success", obj("success", true, "remaining_time", remaining, "balance_str", duration(remaining),
                "billed_time", s.billed, "message", "计费成功", "session_status", 1));
    }

    private MockResponse billingEnd(User u, String sessionId) {
        Session s = sessions.get(sessionId);
        if (s == null || s.user != u) {
            return fail(404, "会话不存在");
        }
        if (s.open) {
            long elapsed = Math.round((System.nanoTime() - s.lastChargeNanos) / 1e9);
            s.billed += charge(u, elapsed);
            s.open = false;
        }
        return ok("会话已结束", obj("session_id", s.id, "message", "会话已结束，共计费" + duration(s.billed)));
    }

    // ---- products, payment, languages, configs ----

    private static List<Object> products() {
        List<Object> list = new ArrayList<>();
        for (Product p : PRODUCTS) {
            list.add(obj("id", p.id, "product_type", p.type, "name", p.name, "title", p.title,
                    "description", p.description, "price", p.price, "original_price", p.originalPrice,
                    "discount_label", p.discountLabel, "amount", p.minutes, "duration", p.days,
                    "product_id", "vip_" + p.name));
        }
        return list;
    }

    /** Signed parameters for an order that is never paid: no payment service is reachable from here. */
    private MockResponse paymentParams(JsonObject body) {
        int productId = body.has("product_id") && body.get("product_id").isJsonPrimitive()
                ? body.get("product_id").getAsInt() : -1;
        Product product = PRODUCTS.stream().filter(p -> p.id == productId).findFirst().orElse(null);
        if (product == null) {
            return fail(404, "商品不存在");
        }
        String orderNo = "LB" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(Instant.now().atZone(ZoneId.systemDefault()))
                + String.format("%06d", nextOrder++);
        String timestamp = String.valueOf(Instant.now().getEpochSecond());
        switch (str(body, "payment_method")) {
            case "wechat": {
                Map<String, String> p = new TreeMap<>();
                p.put("appid", "wxlocalbackend0001");
                p.put("noncestr", HexFormat.of().formatHex(randomBytes(16)));
                p.put("package", "Sign=WXPay");
                p.put("partnerid", "1000000001");
                p.put("prepayid", "wx" + orderNo);
                p.put("timestamp", timestamp);
                // The WeChat Pay sign here is an uppercase HMAC-SHA256 over the sorted, unencoded
                // parameters. It is keyed by signingKey, which is drawn at random on each run, so
                // WeChat Pay would not accept it, since WeChat Pay checks the sign against the
                // merchant's API key. The WeChat SDK's sendReq here accepts any PayReq without
                // looking at it.
                String sign = sign(query(p, false)).toUpperCase(Locale.ROOT);
                return ok("success", obj("order_no", orderNo, "pay_params", obj("appId", p.get("appid"),
                        "partnerId", p.get("partnerid"), "prepayId", p.get("prepayid"), "package", p.get("package"),
                        "nonceStr", p.get("noncestr"), "timeStamp", timestamp, "sign", sign, "signType", "HMAC-SHA256")));
            }
            case "alipay": {
                Map<String, String> p = new TreeMap<>();
                p.put("app_id", "2021000000000001");
                p.put("biz_content", GSON.toJson(obj("out_trade_no", orderNo, "total_amount", product.price,
                        "subject", product.title, "product_code", "QUICK_MSECURITY_PAY")));
                p.put("charset", "utf-8");
                p.put("method", "alipay.trade.app.pay");
                // Alipay app payments take RSA or RSA2 signatures made with the merchant's private
                // key. This HMAC-SHA256 sign, keyed by the per-run random key, only fills the same
                // place in orderInfo. The PayTask here ignores orderInfo entirely and always
                // answers 6001.
                p.put("sign_type", "HMAC-SHA256");
                p.put("timestamp", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.now().atZone(ZoneId.systemDefault())));
                p.put("version", "1.0");
                String orderInfo = query(p, true) + "&sign=" + sign(query(p, false));
                return ok("success", obj("order_no", orderNo, "pay_params", obj("orderInfo", orderInfo)));
            }
            default:
                return fail(400, "不支持的支付方式");
        }
    }

    private static List<Object> languages(boolean source) {
        List<Object> list = new ArrayList<>();
        for (Lang l : LANGUAGES) {
            Map<String, Object> m = obj("code", l.code, "name", l.name, "english_name", l.english,
                    "native_name", l.nativeName, "chinese_name", l.chinese, "flag", l.flag);
            if (source) m.put("lan_code", l.lanCode);
            list.add(m);
        }
        return list;
    }

    private List<Object> configs() {
        // The app strips one scheme and adds wss:// unless a scheme is left, so the doubled ws:// keeps plain ws.
        Map<String, String> c = new LinkedHashMap<>();
        c.put("translation_api_url", "ws://ws://127.0.0.1:" + server.getPort());
        c.put("contact_email", "support@service.example");
        c.put("contact_website", "https://www.service.example");
        c.put("contact_wechat", "lormemex_service");
        c.put("contact_weibo", "@同传翻译官方");
        c.put("contact_xiaohongshu", "同传翻译官方");
        c.put("contact_douyin", "lormemex_official");
        List<Object> list = new ArrayList<>();
        c.forEach((k, v) -> list.add(obj("key", k, "value", v)));
        return list;
    }

    // ---- helpers ----

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String query(Map<String, String> params, boolean encode) {
        StringBuilder sb = new StringBuilder();
        params.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "&").append(k).append('=')
                .append(encode ? URLEncoder.encode(v, StandardCharsets.UTF_8) : v));
        return sb.toString();
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String normalize(String contact) {
        return contact == null ? "" : contact.trim().toLowerCase(Locale.ROOT);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static int intParam(HttpUrl url, String name, int fallback) {
        try {
            String v = url.queryParameter(name);
            return v == null ? fallback : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** 3725 → "1小时2分钟", 90 → "1分钟30秒", 0 → "0秒". */
    private static String duration(long seconds) {
        long h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        if (h > 0) return h + "小时" + (m > 0 ? m + "分钟" : "");
        if (m > 0) return m + "分钟" + (s > 0 ? s + "秒" : "");
        return s + "秒";
    }

    private static String iso(Instant t) {
        return ISO.format(t.atZone(ZoneId.systemDefault()));
    }

    private static String day(Instant t) {
        return DateTimeFormatter.ISO_LOCAL_DATE.format(t.atZone(ZoneId.systemDefault()));
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> envelope(int code, String message, Object result) {
        return obj("code", code, "message", message, "result", result);
    }

    private static MockResponse ok(String message, Object result) {
        return json(200, envelope(200, message, result));
    }

    /** A refusal the app reads from the body: HTTP 200 with the code and message in the envelope. */
    private static MockResponse fail(int code, String message) {
        return json(200, envelope(code, message, null));
    }

    private static MockResponse json(int status, Object body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(GSON.toJson(body));
    }
}
