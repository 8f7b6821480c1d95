/*
 * StripeStandIn: a local stand-in for Stripe (api.stripe.com, connect.stripe.com, files.stripe.com and the
 * SDK's side hosts m.stripe.com / q.stripe.com) and for the merchant backend www.merchant-app.example, for
 * the tests and the start command. It serves HTTPS on 127.0.0.1:443 (the build's hosts file and trusted
 * self-signed certificate send the app's unchanged URLs here) and routes by Host header. It keeps its state
 * in memory for its run and computes every answer from what it was sent and what it holds. It answers only
 * the calls the app and the Stripe Android SDK's confirm make; anything else gets Stripe's error shape.
 */
package standin;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StripeStandIn {

    private static final String SITE = "https://www.merchant-app.example";
    private static final String ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] LIST = {"limit", "starting_after"};
    private static final Set<String> ZERO_DECIMAL = Set.of("bif", "clp", "djf", "gnf", "jpy", "kmf", "krw",
            "mga", "pyg", "rwf", "ugx", "vnd", "vuv", "xaf", "xof", "xpf");
    /** Stripe's documented decline test cards: code, decline_code, message. */
    private static final Map<String, String[]> DECLINES = Map.of(
            "4000000000000002", new String[]{"card_declined", "generic_decline", "Your card was declined."},
            "4000000000009995", new String[]{"card_declined", "insufficient_funds", "Your card has insufficient funds."},
            "4000000000000069", new String[]{"expired_card", "expired_card", "Your card has expired."},
            "4000000000000127", new String[]{"incorrect_cvc", "incorrect_cvc", "Your card's security code is incorrect."});

    /** A Stripe account: the platform, or a connected account made by the OAuth stand-in. */
    static final class Account {
        final String id = "acct_" + rand(16);
        final JsonObject json = new JsonObject();
        final Map<String, JsonObject> live = new LinkedHashMap<>(), test = new LinkedHashMap<>();
        final Map<String, JsonObject> files = new LinkedHashMap<>();
        final String[] secret = new String[2], publishable = new String[2]; // [0] test, [1] live
        final String refreshToken = "rt_" + rand(32);
    }

    /** An API key this stand-in issued to a connected account. */
    record Key(Account account, boolean live, boolean publishable) { }

    /** Who a /v1 call acts for: account, mode, and whether it came with a publishable key. */
    record Ctx(Account account, boolean live, boolean publishable) {
        Map<String, JsonObject> book() { return live ? account.live : account.test; }
    }

    static final class ApiError extends RuntimeException {
        final int status;
        final JsonObject error = new JsonObject();

        ApiError(int status, String type, String code, String message, String param) {
            super(message, null, false, false);
            this.status = status;
            error.put("type", type);
            error.put("message", message);
            if (code != null) {
                error.put("code", code);
                error.put("doc_url", "https://stripe.com/docs/error-codes/" + code.replace('_', '-'));
            }
            if (param != null) error.put("param", param);
        }
    }

    record Reply(int status, String type, byte[] body, String location) { }

    private final String clientId = System.getenv("STRIPE_CLIENT_ID");
    private final String liveSecret = System.getenv("STRIPE_SECRET_KEY");
    private final String testSecret = System.getenv("STRIPE_TEST_SECRET_KEY");
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Key> keys = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();       // code -> account id, scope
    private final Map<String, byte[]> fileContents = new HashMap<>();  // file id -> bytes
    private final Map<String, byte[]> linkContents = new HashMap<>();  // public file link token -> bytes
    private final Map<String, String> cardNumbers = new HashMap<>();   // payment method id -> number
    private final Map<String, JsonObject> backendAccounts = new LinkedHashMap<>();
    private final Account platform = new Account();
    private Account defaultAccount;

    private StripeStandIn() {
        platform.json.put("id", platform.id);
        platform.json.put("object", "account");
        platform.json.put("default_currency", "usd");
        accounts.put(platform.id, platform);
    }

    /** Starts the stand-in once per JVM: HTTPS on 127.0.0.1:443 with the keystore in -Dtest.tls.keystore. */
    public static synchronized void start() {
        // The JVM-wide property also guards against a second copy of this class in another class loader.
        synchronized (System.getProperties()) {
            if (System.getProperty("standin.running") != null) return;
            String keystore = System.getProperty("test.tls.keystore");
            if (keystore == null) throw new IllegalStateException("-Dtest.tls.keystore is not set");
            try (InputStream in = new FileInputStream(keystore)) {
                char[] password = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, password);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                StripeStandIn standIn = new StripeStandIn();
                server.createContext("/", standIn::serve);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stripe-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                // Started from a daemon thread so that the server's dispatcher thread is a daemon too.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in could not start on 127.0.0.1:443", e);
            }
            System.setProperty("standin.running", "127.0.0.1:443");
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stripe stand-in listening on https://127.0.0.1:443");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = json(500, errorBody(new ApiError(500, "api_error", null, "Stand-in failure: " + e, null)));
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", reply.type);
        h.set("Request-Id", "req_" + rand(14));
        if (reply.location != null) h.set("Location", reply.location);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] body) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        switch (host) {
            case "api.stripe.com":
                if (path.startsWith("/v1/")) return v1(ex, method, path, form(query, body, contentType));
                break;
            case "files.stripe.com":
                if (method.equals("GET") && path.startsWith("/links/") && linkContents.containsKey(path.substring(7)))
                    return new Reply(200, "image/png", linkContents.get(path.substring(7)), null);
                if (path.startsWith("/v1/files/")) return v1(ex, method, path, form(query, body, contentType));
                break;
            case "connect.stripe.com":
                if (method.equals("GET") && path.equals("/oauth/authorize")) return authorize(form(query, null, ""));
                if (method.equals("POST") && path.equals("/oauth/token"))
                    return token(contentType.contains("json") ? jsonParams(body) : form(query, body, contentType));
                break;
            case "m.stripe.com":
            case "q.stripe.com":
                return json(200, new JsonObject()); // the SDK's analytics and fingerprint calls
            case "www.merchant-app.example":
                if (method.equals("POST") && path.equals("/app/account.php")) return accountPhp(body);
                if (method.equals("GET") && path.equals("/")) {
                    String code = form(query, null, "").get("code");
                    String page = "<html><body><p>" + (code == null ? "Merchant site" : "Stripe account connected.") + "</p></body></html>";
                    return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
                }
                break;
            default:
        }
        return json(404, errorBody(unrecognized(method, path)));
    }

    private static ApiError unrecognized(String method, String path) {
        return new ApiError(404, "invalid_request_error", null, "Unrecognized request URL (" + method + ": " + path
                + "). Please see https://stripe.com/docs or we can help at https://support.stripe.com/.", null);
    }

    private static Reply json(int status, Object body) {
        // Like Stripe: "application/json" without a charset, UTF-8 bytes.
        return new Reply(status, "application/json", Jsoner.serialize(body).getBytes(StandardCharsets.UTF_8), null);
    }

    private static JsonObject errorBody(ApiError e) {
        return obj("error", e.error);
    }

    /** Query and form body as one flat map; repeated "x[]" keys become x[0], x[1], ... */
    private static Map<String, String> form(String query, byte[] body, String contentType) {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(query, p);
        if (body != null && body.length > 0 && !contentType.contains("json"))
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (k.endsWith("[]")) {
                String base = k.substring(0, k.length() - 2);
                int i = 0;
                while (p.containsKey(base + "[" + i + "]")) i++;
                k = base + "[" + i + "]";
            }
            p.put(k, v);
        }
    }

    private static Map<String, String> jsonParams(byte[] body) {
        Map<String, String> p = new LinkedHashMap<>();
        try {
            Object parsed = Jsoner.deserialize(new String(body, StandardCharsets.UTF_8));
            if (parsed instanceof Map<?, ?> m) m.forEach((k, v) -> p.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        } catch (Exception e) {
            return null;
        }
        return p;
    }

    // ---------------------------------------------------------------- connect.stripe.com (OAuth)

    private Reply authorize(Map<String, String> q) {
        if (clientId == null || clientId.isEmpty() || !clientId.equals(q.get("client_id")))
            return json(400, obj("error", "invalid_client", "error_description", "No such application: '" + q.get("client_id") + "'"));
        String redirect = q.getOrDefault("redirect_uri", SITE + "/");
        if (!redirect.startsWith(SITE))
            return json(400, obj("error", "invalid_redirect_uri", "error_description", "Invalid redirect URI '" + redirect + "'"));
        String scope = q.getOrDefault("scope", "read_only");
        String state = q.get("state") == null ? "" : "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8);
        String location;
        if (!"code".equals(q.get("response_type"))) {
            location = redirect + "?error=unsupported_response_type&error_description="
                    + URLEncoder.encode("Only 'code' response_type is supported", StandardCharsets.UTF_8) + state;
        } else if (!scope.equals("read_write") && !scope.equals("read_only")) {
            location = redirect + "?error=invalid_scope&error_description="
                    + URLEncoder.encode("Invalid scope: " + scope, StandardCharsets.UTF_8) + state;
        } else {
            // The signing-in merchant: one per e-mail given in stripe_user[email], else one per run.
            String email = q.get("stripe_user[email]");
            Account account = email == null ? defaultAccount : accountsByEmail.get(email.toLowerCase());
            if (account == null) {
                account = connectedAccount(q.get("stripe_user[business_name]"), email,
                        q.getOrDefault("stripe_user[country]", "US"), q.getOrDefault("stripe_user[currency]", "usd"));
                if (email == null) defaultAccount = account; else accountsByEmail.put(email.toLowerCase(), account);
            }
            String code = "ac_" + rand(32);
            codes.put(code, new String[]{account.id, scope});
            location = redirect + "?code=" + code + "&scope=" + scope + state;
        }
        byte[] page = ("<html><body><a href=\"" + location + "\">Continue</a></body></html>").getBytes(StandardCharsets.UTF_8);
        return new Reply(302, "text/html; charset=utf-8", page, location);
    }

    private Reply token(Map<String, String> p) {
        if (p == null) return json(400, obj("error", "invalid_request", "error_description", "Invalid JSON body"));
        String secret = p.get("client_secret");
        if (secret == null || secret.isEmpty() || !(secret.equals(liveSecret) || secret.equals(testSecret)))
            return json(400, obj("error", "invalid_client", "error_description", "Invalid API Key provided: " + mask(secret)));
        if (!"authorization_code".equals(p.get("grant_type")))
            return json(400, obj("error", "unsupported_grant_type", "error_description", "Unsupported grant type: " + p.get("grant_type")));
        String code = p.get("code");
        if (code == null || code.isEmpty())
            return json(400, obj("error", "invalid_request", "error_description", "No authorization code provided"));
        String[] grant = codes.remove(code); // a code works once
        if (grant == null)
            return json(400, obj("error", "invalid_grant", "error_description", "Authorization code does not exist: " + code));
        Account account = accounts.get(grant[0]);
        int mode = secret.equals(liveSecret) ? 1 : 0;
        return json(200, obj("access_token", account.secret[mode], "livemode", mode == 1, "refresh_token", account.refreshToken,
                "scope", grant[1], "stripe_publishable_key", account.publishable[mode], "stripe_user_id", account.id,
                "token_type", "bearer"));
    }

    private Account connectedAccount(String name, String email, String country, String currency) {
        Account a = new Account();
        for (int mode = 0; mode < 2; mode++) {
            String m = mode == 1 ? "live" : "test";
            a.secret[mode] = "sk_" + m + "_" + rand(32);
            a.publishable[mode] = "pk_" + m + "_" + rand(32);
            keys.put(a.secret[mode], new Key(a, mode == 1, false));
            keys.put(a.publishable[mode], new Key(a, mode == 1, true));
        }
        if (name == null || name.isEmpty()) name = "Merchant " + (accounts.size());
        long now = now();
        // The business icon: a small PNG drawn for this account, with a public file link.
        byte[] png = logo(a.id);
        String fileId = "file_" + rand(24), token = rand(40);
        fileContents.put(fileId, png);
        linkContents.put(token, png);
        JsonObject link = obj("id", "link_" + rand(24), "object", "file_link", "created", now, "expired", false,
                "expires_at", null, "file", fileId, "livemode", true, "metadata", new JsonObject(),
                "url", "https://files.stripe.com/links/" + token);
        a.files.put(fileId, obj("id", fileId, "object", "file", "created", now, "filename", "icon.png",
                "links", listObj(List.of(link), "/v1/file_links?file=" + fileId), "purpose", "business_icon",
                "size", (long) png.length, "title", null, "type", "png",
                "url", "https://files.stripe.com/v1/files/" + fileId + "/contents"));
        a.json.putAll(obj("id", a.id, "object", "account", "charges_enabled", true, "country", country.toUpperCase(),
                "created", now, "default_currency", currency.toLowerCase(), "email", email, "type", "standard",
                "business_profile", obj("name", name, "support_email", email),
                "settings", obj("branding", obj("icon", fileId, "logo", null),
                        "dashboard", obj("display_name", name, "timezone", "Etc/UTC"))));
        accounts.put(a.id, a);
        return a;
    }

    private static byte[] logo(String seed) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int colour = seed.hashCode() & 0x7F7F7F;
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                img.setRGB(x, y, ((x / 16 + y / 16) % 2 == 0) ? colour : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- merchant backend

    private Reply accountPhp(byte[] body) {
        Map<String, String> p = jsonParams(body);
        if (p == null) return json(400, obj("status", "error", "message", "Invalid JSON"));
        if (!"account_add".equals(p.get("function")))
            return json(400, obj("status", "error", "message", "Unknown function: " + p.get("function")));
        String accountId = p.get("account_id");
        if (accountId == null || accountId.isEmpty())
            return json(400, obj("status", "error", "message", "account_id is required"));
        boolean isNew = !backendAccounts.containsKey(accountId);
        JsonObject record = backendAccounts.computeIfAbsent(accountId, k -> obj("account_id", k, "devices", new JsonObject()));
        record.put("account_name", p.get("account_name"));
        record.put("version", p.get("version"));
        JsonObject devices = (JsonObject) record.get("devices");
        String deviceToken = p.getOrDefault("device_token", "");
        if (deviceToken != null && !deviceToken.isEmpty())
            devices.put(deviceToken, obj("device_type", p.get("device_type"), "version", p.get("version")));
        return json(200, obj("status", "success", "function", "account_add", "account_id", accountId,
                "account_name", p.get("account_name"), "new_account", isNew, "devices", (long) devices.size()));
    }

    // ---------------------------------------------------------------- api.stripe.com /v1

    private Reply v1(HttpExchange ex, String method, String path, Map<String, String> p) {
        try {
            Ctx c = auth(ex.getRequestHeaders());
            String[] s = path.substring(1).split("/");
            int n = s.length;
            if (n < 2) throw unrecognized(method, path);
            boolean get = method.equals("GET"), post = method.equals("POST"), delete = method.equals("DELETE");
            boolean sdkCall = s[1].equals("payment_intents") && n >= 3 && (get && n == 3 || post && n == 4 && s[3].equals("confirm"));
            if (c.publishable && !sdkCall)
                throw new ApiError(401, "invalid_request_error", "secret_key_required", "This API call cannot be made with a"
                        + " publishable API key. Please use a secret API key.", null);
            List<String> expand = indexed(p, "expand");
            Object result = null;
            switch (s[1]) {
                case "accounts":
                    if (get && n == 3) result = account(c, s[2]);
                    break;
                case "files":
                    if (get && n == 3) result = file(c, s[2]);
                    if (get && n == 4 && s[3].equals("contents")) {
                        file(c, s[2]);
                        return new Reply(200, "image/png", fileContents.get(s[2]), null);
                    }
                    break;
                case "tax_rates":
                    if (get && n == 2) result = listTaxRates(c, p);
                    if (post && n == 2) result = createTaxRate(c, p);
                    if (post && n == 3) result = updateTaxRate(c, s[2], p);
                    break;
                case "products":
                    if (post && n == 2) result = createProduct(c, p);
                    if (post && n == 3) result = updateProduct(c, s[2], p);
                    break;
                case "prices":
                    if (get && n == 2) result = listPrices(c, p);
                    if (post && n == 2) result = createPrice(c, p);
                    if (post && n == 3) result = updatePrice(c, s[2], p);
                    break;
                case "customers":
                    if (get && n == 2) result = listCustomers(c, p);
                    if (post && n == 2) result = createCustomer(c, p);
                    break;
                case "invoiceitems":
                    if (get && n == 2) result = listInvoiceItems(c, p);
                    if (post && n == 2) result = createInvoiceItem(c, p);
                    if (delete && n == 3) result = deleteInvoiceItem(c, s[2]);
                    break;
                case "invoices":
                    if (get && n == 2) result = listInvoices(c, p);
                    if (post && n == 2) result = createInvoice(c, p);
                    if (get && n == 3) result = find(c, "invoice", s[2], "invoice", null);
                    if (delete && n == 3) result = deleteInvoice(c, s[2]);
                    if (post && n == 4 && s[3].equals("send")) result = sendInvoice(c, s[2], p);
                    if (post && n == 4 && s[3].equals("pay")) result = payInvoice(c, s[2], p);
                    if (post && n == 4 && s[3].equals("void")) result = voidInvoice(c, s[2], p);
                    break;
                case "payment_methods":
                    if (post && n == 2) result = createPaymentMethod(c, p);
                    if (post && n == 4 && s[3].equals("attach")) result = attachPaymentMethod(c, s[2], p);
                    break;
                case "payment_intents":
                    if (post && n == 2) result = createPaymentIntent(c, p);
                    if (get && n == 3) result = getPaymentIntent(c, s[2], p);
                    if (post && n == 4 && s[3].equals("confirm")) result = confirmPaymentIntent(c, s[2], p);
                    break;
                case "charges":
                    if (get && n == 2) result = listCharges(c, p);
                    break;
                case "refunds": // not called by the app: the merchant's dashboard refund, for tests to seed refunded charges
                    if (post && n == 2) result = createRefund(c, p);
                    break;
                default:
            }
            if (result == null) throw unrecognized(method, path);
            JsonObject out = (JsonObject) result;
            if (!"list".equals(out.get("object"))) out = view(c, out, expand);
            return json(200, out);
        } catch (ApiError e) {
            return json(e.status, errorBody(e));
        }
    }

    private Ctx auth(Headers h) {
        String authorization = h.getFirst("Authorization");
        String key = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        if (key.isEmpty())
            throw new ApiError(401, "invalid_request_error", null, "You did not provide an API key. You need to provide"
                    + " your API key in the Authorization header, using Bearer auth (e.g. 'Authorization: Bearer"
                    + " YOUR_SECRET_KEY'). See https://stripe.com/docs/api#authentication for details.", null);
        String onBehalf = h.getFirst("Stripe-Account");
        if (key.equals(liveSecret) || key.equals(testSecret)) {
            Account account = onBehalf == null ? platform : accounts.get(onBehalf);
            if (account == null) throw noAccess(key, onBehalf);
            return new Ctx(account, key.equals(liveSecret), false);
        }
        Key k = keys.get(key);
        if (k == null)
            throw new ApiError(401, "invalid_request_error", null, "Invalid API Key provided: " + mask(key), null);
        if (onBehalf != null && !onBehalf.equals(k.account.id)) throw noAccess(key, onBehalf);
        return new Ctx(k.account, k.live, k.publishable);
    }

    private static ApiError noAccess(String key, String account) {
        return new ApiError(401, "invalid_request_error", null, "The provided key '" + mask(key)
                + "' does not have access to account '" + account + "' (or that account does not exist).", null);
    }

    private static String mask(String key) {
        if (key == null) return "null";
        int keep = key.matches("[sp]k_(live|test)_.*") ? 8 : key.matches("[sp]k_.*") ? 3 : 0;
        int tail = key.length() - keep > 8 ? 4 : 0;
        return key.substring(0, keep) + "*".repeat(key.length() - keep - tail) + key.substring(key.length() - tail);
    }

    // ---------------------------------------------------------------- accounts and files

    private JsonObject account(Ctx c, String id) {
        Account a = accounts.get(id);
        if (a == null || (a != c.account && c.account != platform))
            throw new ApiError(404, "invalid_request_error", "resource_missing", "No such account: '" + id + "'", "id");
        return a.json;
    }

    private JsonObject file(Ctx c, String id) {
        for (Account a : accounts.values())
            if (a.files.containsKey(id) && (a == c.account || c.account == platform)) return a.files.get(id);
        throw new ApiError(404, "invalid_request_error", "resource_missing", "No such file upload: '" + id + "'", "id");
    }

    // ---------------------------------------------------------------- tax rates

    private JsonObject listTaxRates(Ctx c, Map<String, String> p) {
        allow(p, LIST, "active", "inclusive");
        String active = bool(p, "active"), inclusive = bool(p, "inclusive");
        return list(c, "tax_rate", t -> (active == null || active.equals(String.valueOf(t.get("active"))))
                && (inclusive == null || inclusive.equals(String.valueOf(t.get("inclusive")))), p, "/v1/tax_rates");
    }

    private JsonObject createTaxRate(Ctx c, Map<String, String> p) {
        allow(p, "display_name", "percentage", "inclusive", "active", "description", "jurisdiction", "metadata[");
        noEmpty(p);
        JsonObject t = newObject(c, "txr_", "tax_rate", p);
        t.put("display_name", required(p, "display_name"));
        required(p, "percentage");
        t.put("percentage", percentage(p.get("percentage")));
        required(p, "inclusive");
        t.put("inclusive", Boolean.valueOf(bool(p, "inclusive")));
        t.put("active", !"false".equals(bool(p, "active")));
        t.put("description", p.get("description"));
        t.put("jurisdiction", p.get("jurisdiction"));
        return save(c, t);
    }

    private JsonObject updateTaxRate(Ctx c, String id, Map<String, String> p) {
        JsonObject t = find(c, "tax_rate", id, "tax rate", null);
        allow(p, "active", "display_name", "description", "jurisdiction", "metadata[");
        if (bool(p, "active") != null) t.put("active", Boolean.valueOf(bool(p, "active")));
        if (p.containsKey("display_name")) t.put("display_name", notUnset(p, "display_name"));
        unsetOrPut(t, p, "description");
        unsetOrPut(t, p, "jurisdiction");
        mergeMetadata(t, p);
        return t;
    }

    private static Double percentage(String value) {
        BigDecimal v;
        try {
            v = new BigDecimal(value);
        } catch (NumberFormatException e) {
            throw bad("parameter_invalid_decimal", "Invalid decimal: " + value, "percentage");
        }
        if (v.signum() < 0 || v.compareTo(BigDecimal.valueOf(100)) > 0)
            throw bad("parameter_invalid_decimal", "percentage must be between 0 and 100.", "percentage");
        return v.doubleValue();
    }

    // ---------------------------------------------------------------- products and prices

    private JsonObject createProduct(Ctx c, Map<String, String> p) {
        allow(p, "name", "description", "active", "metadata[");
        noEmpty(p);
        JsonObject o = newObject(c, "prod_", "product", p);
        o.put("name", required(p, "name"));
        o.put("description", p.get("description"));
        o.put("active", !"false".equals(bool(p, "active")));
        o.put("updated", o.get("created"));
        return save(c, o);
    }

    private JsonObject updateProduct(Ctx c, String id, Map<String, String> p) {
        JsonObject o = find(c, "product", id, "product", null);
        allow(p, "name", "description", "active", "metadata[");
        if (p.containsKey("name")) o.put("name", notUnset(p, "name"));
        unsetOrPut(o, p, "description");
        if (bool(p, "active") != null) o.put("active", Boolean.valueOf(bool(p, "active")));
        mergeMetadata(o, p);
        o.put("updated", now());
        return o;
    }

    private JsonObject createPrice(Ctx c, Map<String, String> p) {
        allow(p, "currency", "product", "unit_amount", "active", "nickname", "metadata[");
        noEmpty(p);
        JsonObject o = newObject(c, "price_", "price", p);
        o.put("currency", currency(p, "currency"));
        o.put("product", find(c, "product", required(p, "product"), "product", "product").get("id"));
        long unitAmount = integer(p, "unit_amount", true);
        if (unitAmount < 0) throw bad("parameter_invalid_integer", "This value must be greater than or equal to 0.", "unit_amount");
        o.put("unit_amount", unitAmount);
        o.put("unit_amount_decimal", String.valueOf(unitAmount));
        o.put("active", !"false".equals(bool(p, "active")));
        o.put("nickname", p.get("nickname"));
        o.put("type", "one_time");
        return save(c, o);
    }

    private JsonObject updatePrice(Ctx c, String id, Map<String, String> p) {
        JsonObject o = find(c, "price", id, "price", null);
        allow(p, "active", "nickname", "metadata[");
        if (bool(p, "active") != null) o.put("active", Boolean.valueOf(bool(p, "active")));
        unsetOrPut(o, p, "nickname");
        mergeMetadata(o, p);
        return o;
    }

    private JsonObject listPrices(Ctx c, Map<String, String> p) {
        allow(p, LIST, "currency", "active", "product", "type");
        String cur = p.containsKey("currency") ? currency(p, "currency") : null;
        String active = bool(p, "active");
        return list(c, "price", o -> (cur == null || cur.equals(o.get("currency")))
                && (active == null || active.equals(String.valueOf(o.get("active"))))
                && (p.get("product") == null || p.get("product").equals(o.get("product")))
                && (p.get("type") == null || p.get("type").equals(o.get("type"))), p, "/v1/prices");
    }

    // ---------------------------------------------------------------- customers and invoice items

    private JsonObject listCustomers(Ctx c, Map<String, String> p) {
        allow(p, LIST, "email");
        return list(c, "customer", o -> p.get("email") == null || p.get("email").equals(o.get("email")), p, "/v1/customers");
    }

    private JsonObject createCustomer(Ctx c, Map<String, String> p) {
        allow(p, "email", "name", "description", "phone", "metadata[");
        noEmpty(p);
        String email = p.get("email");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw bad("email_invalid", "Invalid email address: " + email, "email");
        JsonObject o = newObject(c, "cus_", "customer", p);
        o.putAll(obj("email", email, "name", p.get("name"), "description", p.get("description"), "phone", p.get("phone"),
                "balance", 0L, "currency", null, "invoice_prefix", rand(8).toUpperCase(), "next_invoice_sequence", 1L,
                "invoice_settings", obj("default_payment_method", null)));
        return save(c, o);
    }

    private JsonObject listInvoiceItems(Ctx c, Map<String, String> p) {
        allow(p, LIST, "customer", "invoice", "pending");
        String pending = bool(p, "pending");
        return list(c, "invoiceitem", o -> (p.get("customer") == null || p.get("customer").equals(o.get("customer")))
                && (p.get("invoice") == null || p.get("invoice").equals(o.get("invoice")))
                && (pending == null || pending.equals(String.valueOf(o.get("invoice") == null))), p, "/v1/invoiceitems");
    }

    private JsonObject createInvoiceItem(Ctx c, Map<String, String> p) {
        allow(p, "customer", "amount", "currency", "description", "price", "quantity", "unit_amount", "discountable", "metadata[");
        noEmpty(p);
        JsonObject customer = find(c, "customer", required(p, "customer"), "customer", "customer");
        String currency, priceId = p.get("price");
        long quantity = p.containsKey("quantity") ? integer(p, "quantity", true) : 1, unitAmount;
        if (quantity < 0) throw bad("parameter_invalid_integer", "This value must be greater than or equal to 0.", "quantity");
        if (priceId != null) {
            if (p.containsKey("amount") || p.containsKey("unit_amount"))
                throw bad(null, "You may only specify one of these parameters: amount, price.", "price");
            JsonObject price = find(c, "price", priceId, "price", "price");
            if (!Boolean.TRUE.equals(price.get("active")))
                throw bad(null, "The price specified is inactive. This field only accepts active prices.", "price");
            currency = (String) price.get("currency");
            unitAmount = (Long) price.get("unit_amount");
        } else if (p.containsKey("unit_amount")) {
            if (p.containsKey("amount")) throw bad(null, "You may only specify one of these parameters: amount, unit_amount.", "amount");
            unitAmount = integer(p, "unit_amount", true);
            currency = currency(p, "currency");
        } else {
            if (p.containsKey("quantity")) throw bad(null, "You may only specify quantity with price or unit_amount.", "quantity");
            unitAmount = integer(p, "amount", true);
            currency = currency(p, "currency");
        }
        String customerCurrency = (String) customer.get("currency");
        if (customerCurrency != null && !customerCurrency.equals(currency))
            throw bad(null, "You cannot combine currencies on a single customer. This customer has had a subscription,"
                    + " coupon, or invoice item with currency " + customerCurrency, "currency");
        customer.put("currency", currency);
        JsonObject o = newObject(c, "ii_", "invoiceitem", p);
        long now = (Long) o.get("created");
        o.remove("created");
        o.putAll(obj("amount", unitAmount * quantity, "currency", currency, "customer", customer.get("id"), "date", now,
                "description", p.get("description"), "discountable", !"false".equals(bool(p, "discountable")),
                "invoice", null, "period", obj("start", now, "end", now), "price", priceId, "quantity", quantity,
                "unit_amount", unitAmount, "unit_amount_decimal", String.valueOf(unitAmount)));
        return save(c, o);
    }

    private JsonObject deleteInvoiceItem(Ctx c, String id) {
        JsonObject o = find(c, "invoiceitem", id, "invoiceitem", null);
        Object invoice = o.get("invoice");
        if (invoice != null && !"draft".equals(c.book().get(invoice).get("status")))
            throw bad("invoice_not_editable", "This invoice item cannot be deleted because it is attached to an invoice that"
                    + " is no longer a draft.", null);
        c.book().remove(id);
        return obj("id", id, "object", "invoiceitem", "deleted", true);
    }

    // ---------------------------------------------------------------- invoices

    private JsonObject listInvoices(Ctx c, Map<String, String> p) {
        allow(p, LIST, "customer", "status", "collection_method");
        return list(c, "invoice", o -> (p.get("customer") == null || p.get("customer").equals(o.get("customer")))
                && (p.get("status") == null || p.get("status").equals(o.get("status")))
                && (p.get("collection_method") == null || p.get("collection_method").equals(o.get("collection_method"))),
                p, "/v1/invoices");
    }

    private JsonObject createInvoice(Ctx c, Map<String, String> p) {
        allow(p, "customer", "collection_method", "days_until_due", "default_tax_rates[", "application_fee_amount",
                "description", "auto_advance", "metadata[");
        noEmpty(p);
        JsonObject customer = find(c, "customer", required(p, "customer"), "customer", "customer");
        String method = p.getOrDefault("collection_method", "charge_automatically");
        if (!method.equals("charge_automatically") && !method.equals("send_invoice"))
            throw bad("parameter_invalid_string", "Invalid collection_method: must be one of charge_automatically or send_invoice",
                    "collection_method");
        Long days = null;
        if (method.equals("send_invoice")) {
            if (!p.containsKey("days_until_due"))
                throw bad("parameter_missing", "Missing required param: days_until_due.", "days_until_due");
            days = integer(p, "days_until_due", true);
            if (days < 0) throw bad("parameter_invalid_integer", "This value must be greater than or equal to 0.", "days_until_due");
        } else if (p.containsKey("days_until_due")) {
            throw bad(null, "You can only set days_until_due if collection_method is send_invoice.", "days_until_due");
        }
        JsonArray taxRates = new JsonArray();
        for (String rateId : indexed(p, "default_tax_rates")) {
            JsonObject rate = find(c, "tax_rate", rateId, "tax rate", "default_tax_rates");
            if (!Boolean.TRUE.equals(rate.get("active")))
                throw bad(null, "The tax rate " + rateId + " is inactive and cannot be applied.", "default_tax_rates");
            taxRates.add(rateId);
        }
        Long fee = applicationFee(c, p, null);
        List<JsonObject> pending = select(c, "invoiceitem", i -> customer.get("id").equals(i.get("customer")) && i.get("invoice") == null);
        if (pending.isEmpty())
            throw bad("invoice_no_customer_line_items", "Nothing to invoice for customer", "customer");
        JsonObject o = newObject(c, "in_", "invoice", p);
        long now = (Long) o.get("created");
        o.putAll(obj("account_country", c.account.json.get("country"), "account_name", businessName(c.account),
                "amount_paid", 0L, "application_fee_amount", fee, "attempt_count", 0L, "attempted", false,
                "auto_advance", !"false".equals(bool(p, "auto_advance")), "billing_reason", "manual", "charge", null,
                "collection_method", method, "currency", pending.get(0).get("currency"), "customer", customer.get("id"),
                "customer_email", customer.get("email"), "customer_name", customer.get("name"),
                "default_tax_rates", taxRates, "description", p.get("description"),
                "due_date", days == null ? null : now + days * 86400, "hosted_invoice_url", null, "invoice_pdf", null,
                "number", null, "paid", false, "payment_intent", null, "status", "draft", "status_transitions", obj("finalized_at", null, "marked_uncollectible_at", null, "paid_at", null, "voided_at", null)));
        for (JsonObject item : pending) item.put("invoice", o.get("id"));
        return save(c, o);
    }

    private JsonObject deleteInvoice(Ctx c, String id) {
        JsonObject o = find(c, "invoice", id, "invoice", null);
        if (!"draft".equals(o.get("status")))
            throw bad("invoice_not_editable", "You can only delete draft invoices. This invoice is " + o.get("status")
                    + ("open".equals(o.get("status")) ? "; you may void it instead." : "."), null);
        for (JsonObject item : select(c, "invoiceitem", i -> id.equals(i.get("invoice")))) item.put("invoice", null);
        c.book().remove(id);
        return obj("id", id, "object", "invoice", "deleted", true);
    }

    private JsonObject sendInvoice(Ctx c, String id, Map<String, String> p) {
        JsonObject o = find(c, "invoice", id, "invoice", null);
        allow(p);
        if (!"send_invoice".equals(o.get("collection_method")))
            throw bad("invoice_not_editable", "You can only manually send an invoice if its collection method is 'send_invoice'.", null);
        if ("draft".equals(o.get("status"))) finalizeInvoice(c, o);
        else if (!"open".equals(o.get("status")))
            throw bad("invoice_unexpected_state", "You can only send an invoice that is draft or open. This invoice is "
                    + o.get("status") + ".", null);
        return o;
    }

    private JsonObject payInvoice(Ctx c, String id, Map<String, String> p) {
        JsonObject o = find(c, "invoice", id, "invoice", null);
        allow(p, "payment_method", "off_session");
        if ("paid".equals(o.get("status"))) throw bad("invoice_unexpected_state", "Invoice is already paid", null);
        if (!"draft".equals(o.get("status")) && !"open".equals(o.get("status")))
            throw bad("invoice_unexpected_state", "You can only pay an invoice that is draft or open. This invoice is "
                    + o.get("status") + ".", null);
        JsonObject customer = c.book().get(o.get("customer"));
        String pmId = p.get("payment_method");
        if (pmId == null) pmId = (String) ((JsonObject) customer.get("invoice_settings")).get("default_payment_method");
        if (pmId == null)
            throw bad("invoice_no_payment_method_types", "This customer has no attached payment source or default payment method.", null);
        JsonObject pm = find(c, "payment_method", pmId, "PaymentMethod", "payment_method");
        if (!customer.get("id").equals(pm.get("customer")))
            throw bad(null, "The PaymentMethod " + pmId + " does not belong to the Customer " + customer.get("id") + ".", "payment_method");
        if ("draft".equals(o.get("status"))) finalizeInvoice(c, o);
        if ("paid".equals(o.get("status"))) return o; // nothing was due
        JsonObject pi = c.book().get(o.get("payment_intent"));
        JsonObject charge = chargeIntent(c, pi, pm);
        o.put("attempted", true);
        o.put("attempt_count", (Long) o.get("attempt_count") + 1);
        if (!"succeeded".equals(charge.get("status"))) throw declined(c, charge, null);
        o.put("charge", charge.get("id"));
        markPaid(o, (Long) charge.get("amount"));
        return o;
    }

    private JsonObject voidInvoice(Ctx c, String id, Map<String, String> p) {
        JsonObject o = find(c, "invoice", id, "invoice", null);
        allow(p);
        if (!"open".equals(o.get("status")))
            throw bad("invoice_unexpected_state", "You can only void an open invoice. This invoice is " + o.get("status") + ".", null);
        o.put("status", "void");
        ((JsonObject) o.get("status_transitions")).put("voided_at", now());
        JsonObject pi = c.book().get(o.get("payment_intent"));
        if (pi != null) {
            pi.put("status", "canceled");
            pi.put("canceled_at", now());
            pi.put("cancellation_reason", "void_invoice");
        }
        return o;
    }

    /** draft -> open: number, hosted page and the PaymentIntent for the amount due. */
    private void finalizeInvoice(Ctx c, JsonObject o) {
        JsonObject customer = c.book().get(o.get("customer"));
        long sequence = (Long) customer.get("next_invoice_sequence");
        customer.put("next_invoice_sequence", sequence + 1);
        String number = customer.get("invoice_prefix") + "-" + String.format("%04d", sequence);
        String page = "https://pay.stripe.com/invoice/" + c.account.id + "/invst_" + rand(24);
        long total = (Long) view(c, o, List.of()).get("total");
        o.putAll(obj("number", number, "status", "open", "hosted_invoice_url", page, "invoice_pdf", page + "/pdf"));
        ((JsonObject) o.get("status_transitions")).put("finalized_at", now());
        if (total <= 0) {
            markPaid(o, 0L);
            return;
        }
        JsonObject pi = intent(c, total, (String) o.get("currency"), "Invoice " + number, null, (Long) o.get("application_fee_amount"));
        pi.put("customer", o.get("customer"));
        pi.put("invoice", o.get("id"));
        o.put("payment_intent", pi.get("id"));
    }

    private static void markPaid(JsonObject o, long amount) {
        o.putAll(obj("status", "paid", "paid", true, "amount_paid", amount));
        ((JsonObject) o.get("status_transitions")).put("paid_at", now());
    }

    /** Totals as Stripe computes them: per line tax from the default tax rates, exclusive tax added on top. */
    private void invoiceTotals(Ctx c, JsonObject o, JsonObject v) {
        List<JsonObject> items = select(c, "invoiceitem", i -> o.get("id").equals(i.get("invoice")));
        Collections.reverse(items);
        long subtotal = 0, tax = 0, exclusive = 0;
        Map<String, long[]> perRate = new LinkedHashMap<>();
        JsonArray lines = new JsonArray();
        for (JsonObject item : items) {
            long amount = (Long) item.get("amount");
            subtotal += amount;
            JsonArray taxAmounts = new JsonArray();
            for (Object rateId : (JsonArray) o.get("default_tax_rates")) {
                JsonObject rate = c.book().get(rateId);
                boolean inclusive = (Boolean) rate.get("inclusive");
                BigDecimal pct = BigDecimal.valueOf((Double) rate.get("percentage"));
                BigDecimal base = BigDecimal.valueOf(amount).multiply(pct);
                long t = base.divide(inclusive ? pct.add(BigDecimal.valueOf(100)) : BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP).longValue();
                tax += t;
                if (!inclusive) exclusive += t;
                perRate.computeIfAbsent((String) rateId, k -> new long[1])[0] += t;
                taxAmounts.add(obj("amount", t, "inclusive", inclusive, "tax_rate", rateId));
            }
            lines.add(obj("id", "il_" + ((String) item.get("id")).substring(3), "object", "line_item", "amount", amount,
                    "currency", item.get("currency"), "description", item.get("description"), "invoice_item", item.get("id"),
                    "livemode", c.live, "metadata", item.get("metadata"), "period", item.get("period"),
                    "price", item.get("price") == null ? null : c.book().get(item.get("price")),
                    "quantity", item.get("quantity"), "tax_amounts", taxAmounts, "type", "invoiceitem"));
        }
        JsonArray totalTax = new JsonArray();
        perRate.forEach((rateId, t) -> totalTax.add(obj("amount", t[0], "inclusive", c.book().get(rateId).get("inclusive"), "tax_rate", rateId)));
        long total = subtotal + exclusive;
        JsonArray rates = new JsonArray();
        for (Object rateId : (JsonArray) o.get("default_tax_rates")) rates.add(c.book().get(rateId));
        v.putAll(obj("lines", listObj(lines, "/v1/invoices/" + o.get("id") + "/lines"), "subtotal", subtotal,
                "tax", rates.isEmpty() ? null : tax, "total", total, "total_tax_amounts", totalTax, "amount_due", total,
                "amount_remaining", "void".equals(o.get("status")) ? 0L : total - (Long) o.get("amount_paid"),
                "default_tax_rates", rates));
    }

    // ---------------------------------------------------------------- payment methods

    private JsonObject createPaymentMethod(Ctx c, Map<String, String> p) {
        allow(p, "type", "card[", "billing_details[", "metadata[");
        if (!"card".equals(required(p, "type")))
            throw bad("parameter_invalid_string", "Invalid type: only card payment methods are available.", "type");
        return cardPaymentMethod(c, p, "card");
    }

    /** A card PaymentMethod from {prefix}[number], [exp_month], [exp_year], [cvc]; bad cards are card errors. */
    private JsonObject cardPaymentMethod(Ctx c, Map<String, String> p, String prefix) {
        String number = required(p, prefix + "[number]").replace(" ", "");
        if (!number.matches("\\d{12,19}") || !luhn(number))
            throw new ApiError(402, "card_error", "incorrect_number", "Your card number is incorrect.", "number");
        long month = integer(p, prefix + "[exp_month]", true), year = integer(p, prefix + "[exp_year]", true);
        if (year < 100) year += 2000;
        if (month < 1 || month > 12)
            throw new ApiError(402, "card_error", "invalid_expiry_month", "Your card's expiration month is invalid.", "exp_month");
        ZonedDateTime today = ZonedDateTime.now(ZoneOffset.UTC);
        if (year < today.getYear() || year == today.getYear() && month < today.getMonthValue())
            throw new ApiError(402, "card_error", "invalid_expiry_year", "Your card's expiration year is invalid.", "exp_year");
        String cvc = p.get(prefix + "[cvc]");
        if (cvc != null && !cvc.matches("\\d{3,4}"))
            throw new ApiError(402, "card_error", "invalid_cvc", "Your card's security code is invalid.", "cvc");
        String brand = brand(number);
        JsonObject pm = newObject(c, "pm_", "payment_method", p);
        pm.putAll(obj("type", "card", "customer", null,
                "billing_details", obj("address", null, "email", null, "name", null, "phone", null),
                "card", obj("brand", brand, "checks", obj("cvc_check", cvc == null ? null : "pass"), "country", "US",
                        "exp_month", month, "exp_year", year, "fingerprint", fingerprint(number), "funding", "credit",
                        "last4", number.substring(number.length() - 4), "three_d_secure_usage", obj("supported", true))));
        cardNumbers.put((String) pm.get("id"), number);
        return save(c, pm);
    }

    private JsonObject attachPaymentMethod(Ctx c, String id, Map<String, String> p) {
        JsonObject pm = find(c, "payment_method", id, "PaymentMethod", null);
        allow(p, "customer");
        JsonObject customer = find(c, "customer", required(p, "customer"), "customer", "customer");
        if (pm.get("customer") != null && !pm.get("customer").equals(customer.get("id")))
            throw bad(null, "The payment method you provided has already been attached to a customer.", null);
        pm.put("customer", customer.get("id"));
        return pm;
    }

    private static String brand(String n) {
        int two = Integer.parseInt(n.substring(0, 2)), four = Integer.parseInt(n.substring(0, 4));
        int three = Integer.parseInt(n.substring(0, 3));
        if (n.startsWith("4")) return "visa";
        if (two == 34 || two == 37) return "amex";
        if (two >= 51 && two <= 55 || four >= 2221 && four <= 2720) return "mastercard";
        if (four == 6011 || two == 65 || three >= 644 && three <= 649) return "discover";
        if (two == 35) return "jcb";
        if (two == 36 || two == 38 || two == 39 || three >= 300 && three <= 305) return "diners";
        if (two == 62) return "unionpay";
        return "unknown";
    }

    private static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String fingerprint(String number) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(number.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 16; i++) b.append(ALNUM.charAt((digest[i] & 0xFF) % ALNUM.length()));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- payment intents and charges

    private JsonObject createPaymentIntent(Ctx c, Map<String, String> p) {
        allow(p, "amount", "currency", "description", "application_fee_amount", "receipt_email", "customer",
                "payment_method_types[", "metadata[");
        noEmpty(p);
        long amount = integer(p, "amount", true);
        String currency = currency(p, "currency");
        if (amount < 1) throw bad("parameter_invalid_integer", "This value must be greater than or equal to 1.", "amount");
        long minimum = ZERO_DECIMAL.contains(currency) ? 1 : currency.equals("myr") ? 200 : currency.equals("gbp") ? 30 : 50;
        if (amount < minimum)
            throw bad("amount_too_small", "Amount must be at least " + (ZERO_DECIMAL.contains(currency) ? String.valueOf(minimum)
                    : BigDecimal.valueOf(minimum, 2).toPlainString()) + " " + currency, "amount");
        String email = p.get("receipt_email");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw bad("email_invalid", "Invalid email address: " + email, "receipt_email");
        String customer = p.get("customer") == null ? null : (String) find(c, "customer", p.get("customer"), "customer", "customer").get("id");
        for (String type : indexed(p, "payment_method_types"))
            if (!type.equals("card")) throw bad("parameter_invalid_string", "Invalid payment_method_types: " + type, "payment_method_types");
        JsonObject pi = intent(c, amount, currency, p.get("description"), email, applicationFee(c, p, amount));
        pi.put("customer", customer);
        pi.put("metadata", metadata(p));
        return pi;
    }

    private JsonObject intent(Ctx c, long amount, String currency, String description, String email, Long fee) {
        JsonObject pi = newObject(c, "pi_", "payment_intent", Map.of());
        String id = (String) pi.get("id");
        pi.putAll(obj("amount", amount, "amount_capturable", 0L, "amount_received", 0L,
                "application", c.account == platform ? null : clientId, "application_fee_amount", fee,
                "canceled_at", null, "cancellation_reason", null, "capture_method", "automatic",
                "client_secret", id + "_secret_" + rand(25), "confirmation_method", "automatic", "currency", currency,
                "customer", null, "description", description, "invoice", null, "last_payment_error", null,
                "next_action", null, "payment_method", null, "payment_method_types", new JsonArray(List.of("card")),
                "receipt_email", email, "setup_future_usage", null, "status", "requires_payment_method"));
        return save(c, pi);
    }

    private JsonObject getPaymentIntent(Ctx c, String id, Map<String, String> p) {
        JsonObject pi = find(c, "payment_intent", id, "payment_intent", null);
        allow(p, "client_secret");
        checkClientSecret(c, pi, p);
        return pi;
    }

    private JsonObject confirmPaymentIntent(Ctx c, String id, Map<String, String> p) {
        JsonObject pi = find(c, "payment_intent", id, "payment_intent", null);
        checkClientSecret(c, pi, p); // the SDK also sends payment_method_data[...], return_url, use_stripe_sdk, muid/guid
        String status = (String) pi.get("status");
        if (!status.equals("requires_payment_method") && !status.equals("requires_confirmation")) {
            ApiError e = bad("payment_intent_unexpected_state", "You cannot confirm this PaymentIntent because it has a status of "
                    + status + ". Only a PaymentIntent with one of the following statuses may be confirmed:"
                    + " requires_confirmation, requires_payment_method.", null);
            e.error.put("payment_intent", view(c, pi, List.of()));
            throw e;
        }
        JsonObject pm;
        if (p.get("payment_method") != null) {
            pm = find(c, "payment_method", p.get("payment_method"), "PaymentMethod", "payment_method");
        } else if (p.get("payment_method_data[type]") != null) {
            if (!"card".equals(p.get("payment_method_data[type]")))
                throw bad("parameter_invalid_string", "Invalid payment_method_data[type]: only card payment methods are available.",
                        "payment_method_data[type]");
            try {
                pm = cardPaymentMethod(c, p, "payment_method_data[card]");
            } catch (ApiError e) {
                if (e.status == 402) {
                    pi.put("last_payment_error", new JsonObject(e.error));
                    pi.put("status", "requires_payment_method");
                    e.error.put("payment_intent", view(c, pi, List.of()));
                }
                throw e;
            }
        } else {
            throw bad("payment_intent_unexpected_state", "You cannot confirm this PaymentIntent because it's missing a payment"
                    + " method. You can either update the PaymentIntent with a payment method and then confirm it again,"
                    + " or confirm it again directly with a payment method.", null);
        }
        JsonObject charge = chargeIntent(c, pi, pm);
        if (!"succeeded".equals(charge.get("status"))) throw declined(c, charge, pi);
        return pi;
    }

    private void checkClientSecret(Ctx c, JsonObject pi, Map<String, String> p) {
        String secret = p.get("client_secret");
        if (secret == null && c.publishable)
            throw bad("parameter_missing", "Missing required param: client_secret.", "client_secret");
        if (secret != null && !secret.equals(pi.get("client_secret")))
            throw bad(null, "The client_secret provided does not match the client_secret associated with the PaymentIntent.",
                    "client_secret");
    }

    /** Charges the card for the intent: a succeeded or failed charge; the intent follows it. */
    private JsonObject chargeIntent(Ctx c, JsonObject pi, JsonObject pm) {
        String[] decline = DECLINES.get(cardNumbers.get(pm.get("id")));
        boolean ok = decline == null;
        JsonObject card = (JsonObject) pm.get("card");
        JsonObject ch = newObject(c, "ch_", "charge", Map.of());
        ch.putAll(obj("amount", pi.get("amount"), "amount_refunded", 0L, "application_fee_amount", pi.get("application_fee_amount"),
                "balance_transaction", ok ? "txn_" + rand(24) : null, "captured", ok, "currency", pi.get("currency"), "customer", pi.get("customer"), "description", pi.get("description"),
                "failure_code", ok ? null : decline[0], "failure_message", ok ? null : decline[2], "invoice", pi.get("invoice"),
                "metadata", new JsonObject((JsonObject) pi.get("metadata")),
                "outcome", obj("network_status", ok ? "approved_by_network" : "declined_by_network", "reason", ok ? null : decline[1],
                        "risk_level", "normal", "seller_message", ok ? "Payment complete." : "The bank did not return any further details with this decline.",
                        "type", ok ? "authorized" : "issuer_declined"),
                "paid", ok, "payment_intent", pi.get("id"), "payment_method", pm.get("id"),
                "payment_method_details", obj("card", obj("brand", card.get("brand"), "checks", card.get("checks"),
                        "country", card.get("country"), "exp_month", card.get("exp_month"), "exp_year", card.get("exp_year"),
                        "fingerprint", card.get("fingerprint"), "funding", card.get("funding"), "last4", card.get("last4"),
                        "network", card.get("brand")), "type", "card"),
                "receipt_email", pi.get("receipt_email"), "refunded", false, "source", null,
                "status", ok ? "succeeded" : "failed"));
        ch.put("refunds", listObj(new JsonArray(), "/v1/charges/" + ch.get("id") + "/refunds"));
        save(c, ch);
        pi.put("payment_method", pm.get("id"));
        if (ok) {
            pi.putAll(obj("status", "succeeded", "amount_received", pi.get("amount"), "last_payment_error", null));
        } else {
            pi.put("status", "requires_payment_method");
            pi.put("last_payment_error", obj("charge", ch.get("id"), "code", decline[0], "decline_code", decline[1],
                    "doc_url", "https://stripe.com/docs/error-codes/" + decline[0].replace('_', '-'), "message", decline[2],
                    "payment_method", view(c, pm, List.of()), "type", "card_error"));
        }
        return ch;
    }

    private ApiError declined(Ctx c, JsonObject charge, JsonObject pi) {
        ApiError e = new ApiError(402, "card_error", (String) charge.get("failure_code"), (String) charge.get("failure_message"), null);
        e.error.put("charge", charge.get("id"));
        e.error.put("decline_code", ((JsonObject) charge.get("outcome")).get("reason"));
        if (pi != null) {
            e.error.put("payment_intent", view(c, pi, List.of()));
            e.error.put("payment_method", view(c, c.book().get(charge.get("payment_method")), List.of()));
        }
        return e;
    }

    private JsonObject listCharges(Ctx c, Map<String, String> p) {
        allow(p, LIST, "customer", "payment_intent");
        return list(c, "charge", o -> (p.get("customer") == null || p.get("customer").equals(o.get("customer")))
                && (p.get("payment_intent") == null || p.get("payment_intent").equals(o.get("payment_intent"))), p, "/v1/charges");
    }

    private JsonObject createRefund(Ctx c, Map<String, String> p) {
        allow(p, "charge", "amount", "reason", "metadata[");
        JsonObject ch = find(c, "charge", required(p, "charge"), "charge", "charge");
        long amount = (Long) ch.get("amount"), refunded = (Long) ch.get("amount_refunded");
        long value = p.containsKey("amount") ? integer(p, "amount", true) : amount - refunded;
        if (!"succeeded".equals(ch.get("status")) || value < 1 || refunded + value > amount)
            throw bad(null, "Refund amount (" + value + ") is greater than the unrefunded amount on charge ("
                    + ("succeeded".equals(ch.get("status")) ? amount - refunded : 0) + ")", "amount");
        JsonObject re = newObject(c, "re_", "refund", p);
        re.putAll(obj("amount", value, "charge", ch.get("id"), "currency", ch.get("currency"), "payment_intent",
                ch.get("payment_intent"), "reason", p.get("reason"), "status", "succeeded"));
        save(c, re);
        ch.putAll(obj("amount_refunded", refunded + value, "refunded", refunded + value == amount, "refunds",
                listObj(select(c, "refund", r -> ch.get("id").equals(r.get("charge"))), "/v1/charges/" + ch.get("id") + "/refunds")));
        return re;
    }

    private Long applicationFee(Ctx c, Map<String, String> p, Long amount) {
        if (!p.containsKey("application_fee_amount")) return null;
        long fee = integer(p, "application_fee_amount", true);
        if (c.account == platform)
            throw bad(null, "Can only apply an application_fee_amount when the request is made on behalf of another account"
                    + " (using an OAuth key, the Stripe-Account header, or the destination parameter).", "application_fee_amount");
        if (fee < 0 || amount != null && fee > amount)
            throw bad("parameter_invalid_integer", "application_fee_amount must be between 0 and the amount.", "application_fee_amount");
        return fee;
    }

    // ---------------------------------------------------------------- objects, lists, expansion

    private JsonObject newObject(Ctx c, String prefix, String type, Map<String, String> p) {
        return obj("id", prefix + rand(24), "object", type, "created", now(), "livemode", c.live, "metadata", metadata(p));
    }

    private static JsonObject save(Ctx c, JsonObject o) {
        c.book().put((String) o.get("id"), o);
        return o;
    }

    /** The object of that type, or resource_missing: 404 for the path's id, 400 for a parameter's. */
    private static JsonObject find(Ctx c, String type, String id, String label, String param) {
        JsonObject o = c.book().get(id);
        if (o == null || !type.equals(o.get("object")))
            throw new ApiError(param == null ? 404 : 400, "invalid_request_error", "resource_missing",
                    "No such " + label + ": '" + id + "'", param == null ? "id" : param);
        return o;
    }

    /** Objects of a type, newest first. */
    private static List<JsonObject> select(Ctx c, String type, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : c.book().values()) if (type.equals(o.get("object")) && keep.test(o)) out.add(o);
        Collections.reverse(out);
        return out;
    }

    private JsonObject list(Ctx c, String type, Predicate<JsonObject> keep, Map<String, String> p, String url) {
        long limit = p.containsKey("limit") ? integer(p, "limit", true) : 10;
        if (limit < 1 || limit > 100)
            throw bad("parameter_invalid_integer", "Invalid limit: must be between 1 and 100", "limit");
        List<JsonObject> all = select(c, type, keep);
        int from = 0;
        String after = p.get("starting_after");
        if (after != null) {
            from = -1;
            for (int i = 0; i < all.size(); i++) if (after.equals(all.get(i).get("id"))) from = i + 1;
            if (from < 0) throw bad("resource_missing", "No such " + type + ": '" + after + "'", "starting_after");
        }
        List<String> itemExpand = new ArrayList<>();
        for (String e : indexed(p, "expand")) {
            if (!e.startsWith("data.")) throw bad(null, "This property cannot be expanded (" + e + ").", "expand");
            itemExpand.add(e.substring(5));
        }
        JsonArray data = new JsonArray();
        for (int i = from; i < all.size() && data.size() < limit; i++) data.add(view(c, all.get(i), itemExpand));
        return obj("object", "list", "data", data, "has_more", from + data.size() < all.size(), "url", url);
    }

    private static JsonObject listObj(List<?> data, String url) {
        return obj("object", "list", "data", new JsonArray(data), "has_more", false, "total_count", (long) data.size(), "url", url);
    }

    /** The object as sent: computed parts (charges, invoice totals and lines, item prices) and expansions. */
    private JsonObject view(Ctx c, JsonObject o, List<String> expand) {
        JsonObject v = new JsonObject(o);
        if (o.containsKey("deleted")) return v;
        switch (String.valueOf(o.get("object"))) {
            case "payment_intent" -> {
                JsonArray charges = new JsonArray();
                for (JsonObject ch : select(c, "charge", ch -> o.get("id").equals(ch.get("payment_intent")))) charges.add(view(c, ch, List.of()));
                v.put("charges", listObj(charges, "/v1/charges?payment_intent=" + o.get("id")));
            }
            case "invoice" -> invoiceTotals(c, o, v);
            case "invoiceitem" -> v.put("price", o.get("price") == null ? null : c.book().get(o.get("price")));
            default -> { }
        }
        for (String e : expand) {
            int dot = e.indexOf('.');
            String head = dot < 0 ? e : e.substring(0, dot);
            if (!v.containsKey(head)) throw bad(null, "This property cannot be expanded (" + head + ").", "expand");
            Object ref = v.get(head);
            if (ref instanceof String id && c.book().containsKey(id))
                v.put(head, view(c, c.book().get(id), dot < 0 ? List.of() : List.of(e.substring(dot + 1))));
        }
        return v;
    }

    // ---------------------------------------------------------------- parameters

    /** Rejects parameters the call does not take ("x[" admits x[...]); expand[] is always taken. */
    private static void allow(Map<String, String> p, Object... names) {
        outer:
        for (String key : p.keySet()) {
            if (key.startsWith("expand[")) continue;
            for (Object n : names) {
                for (String name : n instanceof String[] a ? a : new String[]{(String) n})
                    if (key.equals(name) || name.endsWith("[") && key.startsWith(name)) continue outer;
            }
            throw bad("parameter_unknown", "Received unknown parameter: " + key, key);
        }
    }

    private static void noEmpty(Map<String, String> p) {
        for (Map.Entry<String, String> e : p.entrySet())
            if (e.getValue() != null && e.getValue().isEmpty() && !e.getKey().startsWith("metadata["))
                throw emptyString(e.getKey());
    }

    private static ApiError emptyString(String key) {
        return bad("parameter_invalid_empty", "You passed an empty string for '" + key + "'. We assume empty values are an"
                + " attempt to unset a parameter; however '" + key + "' cannot be unset. You should remove '" + key
                + "' from your request or supply a non-empty value.", key);
    }

    private static String notUnset(Map<String, String> p, String key) {
        if (p.get(key).isEmpty()) throw emptyString(key);
        return p.get(key);
    }

    private static void unsetOrPut(JsonObject o, Map<String, String> p, String key) {
        if (p.containsKey(key)) o.put(key, p.get(key).isEmpty() ? null : p.get(key));
    }

    private static String required(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) throw bad("parameter_missing", "Missing required param: " + key + ".", key);
        return v;
    }

    private static long integer(Map<String, String> p, String key, boolean required) {
        String v = required ? required(p, key) : p.get(key);
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw bad("parameter_invalid_integer", "Invalid integer: " + v, key);
        }
    }

    private static String bool(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v != null && !v.equals("true") && !v.equals("false")) throw bad(null, "Invalid boolean: " + v, key);
        return v;
    }

    private static String currency(Map<String, String> p, String key) {
        String v = required(p, key).toLowerCase();
        if (!v.matches("[a-z]{3}")) throw bad(null, "Invalid currency: " + v + ".", key);
        return v;
    }

    private static List<String> indexed(Map<String, String> p, String base) {
        List<String> out = new ArrayList<>();
        for (int i = 0; p.containsKey(base + "[" + i + "]"); i++) out.add(p.get(base + "[" + i + "]"));
        return out;
    }

    private static JsonObject metadata(Map<String, String> p) {
        JsonObject m = new JsonObject();
        p.forEach((k, v) -> {
            if (k.startsWith("metadata[") && k.endsWith("]") && !v.isEmpty()) m.put(k.substring(9, k.length() - 1), v);
        });
        return m;
    }

    private static void mergeMetadata(JsonObject o, Map<String, String> p) {
        JsonObject m = (JsonObject) o.get("metadata");
        p.forEach((k, v) -> {
            if (!k.startsWith("metadata[") || !k.endsWith("]")) return;
            if (v.isEmpty()) m.remove(k.substring(9, k.length() - 1)); else m.put(k.substring(9, k.length() - 1), v);
        });
    }

    private static ApiError bad(String code, String message, String param) {
        return new ApiError(400, "invalid_request_error", code, message, param);
    }

    // ---------------------------------------------------------------- small helpers

    private static String businessName(Account a) {
        Object profile = a.json.get("business_profile");
        return profile == null ? null : (String) ((JsonObject) profile).get("name");
    }

    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }

    private static String rand(int length) {
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) b.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        return b.toString();
    }
}
