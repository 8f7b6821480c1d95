/*
 * StripeStandIn: a local stand-in for Stripe (api.stripe.com, connect.stripe.com, files.stripe.com and the
 * SDK's side hosts m.stripe.com / q.stripe.com) and for the merchant backend www.merchant-app.example, for
 * the tests and the start command. It serves HTTPS on 127.0.0.1:443 (the build's hosts file and trusted
 * self-signed certificate send the app's unchanged URLs here) and routes by Host header. It keeps its state
 * in memory for its run and computes every answer from what it was sent and what it holds. It answers only
 * the calls the app and the Stripe Android SDK's confirm make, plus the refunds call the tests seed with;
 * anything else gets Stripe's error shape. It holds connected accounts only (live keys), reached with their
 * own keys or with the platform secret and a Stripe-Account header.
 */
package standin;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StripeStandIn {

    private static final String ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Stripe's decline test cards that the tests use: number -> message (code card_declined). */
    private static final Map<String, String> DECLINES = Map.of(
            "4000000000000002", "Your card was declined.",
            "4000000000009995", "Your card has insufficient funds.");
    /** The business icon that every account's file link serves: a plain 1x1 PNG. */
    private static final byte[] LOGO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNIjv4PAALiAb5SZmvMAAAAAElFTkSuQmCC");

    /** A connected account made by the OAuth stand-in: its keys, its account object and its objects by id. */
    static final class Account {
        final String id = "acct_" + rand(16), secret = "sk_live_" + rand(32), publishable = "pk_live_" + rand(32);
        final String refreshToken = "rt_" + rand(32);
        final JsonObject json = new JsonObject();
        final Map<String, JsonObject> objects = new LinkedHashMap<>();
    }

    static final class ApiError extends RuntimeException {
        final int status;
        final JsonObject error = new JsonObject();

        ApiError(int status, String type, String code, String message) {
            super(message, null, false, false);
            this.status = status;
            error.put("type", type);
            error.put("message", message);
            if (code != null) error.put("code", code);
        }
    }

    record Reply(int status, String type, byte[] body, String location) { }

    private final String clientId = System.getenv("STRIPE_CLIENT_ID");
    private final String platformSecret = System.getenv("STRIPE_SECRET_KEY");
    private final Map<String, Account> accounts = new HashMap<>();         // account id -> account
    private final Map<String, Account> keys = new HashMap<>();             // secret or publishable key -> account
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> codes = new HashMap<>();            // OAuth code -> account
    private final Set<String> links = new HashSet<>();                     // public file link tokens
    private final Map<String, String> cardNumbers = new HashMap<>();       // payment method id -> number
    private final Map<String, Map<String, String>> backendAccounts = new HashMap<>();
    private Account defaultAccount;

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
            reply = json(500, obj("error", new ApiError(500, "api_error", null, "Stand-in failure: " + e).error));
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", reply.type);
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
        switch (host) {
            case "api.stripe.com":
                if (path.startsWith("/v1/")) return v1(ex, method, path, form(query, body));
                break;
            case "files.stripe.com":
                if (method.equals("GET") && path.startsWith("/links/") && links.contains(path.substring(7)))
                    return new Reply(200, "image/png", LOGO, null);
                if (path.startsWith("/v1/files/")) return v1(ex, method, path, form(query, body));
                break;
            case "connect.stripe.com":
                if (method.equals("GET") && path.equals("/oauth/authorize")) return authorize(form(query, null));
                if (method.equals("POST") && path.equals("/oauth/token")) return token(jsonParams(body));
                break;
            case "m.stripe.com":
            case "q.stripe.com":
                return json(200, new JsonObject()); // the SDK's analytics and fingerprint calls
            case "www.merchant-app.example":
                if (method.equals("POST") && path.equals("/app/account.php")) return accountPhp(jsonParams(body));
                break;
            default:
        }
        return json(404, obj("error", unrecognized(method, path).error));
    }

    private static ApiError unrecognized(String method, String path) {
        return new ApiError(404, "invalid_request_error", null, "Unrecognized request URL (" + method + ": " + path + ").");
    }

    private static Reply json(int status, Object body) {
        // Like Stripe: "application/json" without a charset, UTF-8 bytes.
        return new Reply(status, "application/json", Jsoner.serialize(body).getBytes(StandardCharsets.UTF_8), null);
    }

    /** Query and form body as one flat map; repeated "x[]" keys become x[0], x[1], ... */
    private static Map<String, String> form(String query, byte[] body) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String s : new String[]{query, body == null ? null : new String(body, StandardCharsets.UTF_8)}) {
            if (s == null) continue;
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
        return p;
    }

    /** A JSON object body as a flat map of strings; empty if the body is not a JSON object. */
    private static Map<String, String> jsonParams(byte[] body) {
        Map<String, String> p = new HashMap<>();
        try {
            Object parsed = Jsoner.deserialize(new String(body, StandardCharsets.UTF_8));
            if (parsed instanceof Map<?, ?> m) m.forEach((k, v) -> p.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        } catch (Exception e) {
            // not JSON: no parameters
        }
        return p;
    }

    // ---------------------------------------------------------------- connect.stripe.com (OAuth)

    private Reply authorize(Map<String, String> q) {
        // The redirect carries only the code, goes to a fixed URL and shows no consent page;
        // Stripe redirects to the application's redirect_uri and also returns scope and any state
        // that was sent.
        if (clientId == null || !clientId.equals(q.get("client_id")))
            return json(400, obj("error", "invalid_client", "error_description", "No such application: '" + q.get("client_id") + "'"));
        // The signing-in merchant: one per e-mail given in stripe_user[email], else one per run.
        String email = q.get("stripe_user[email]");
        Account account = email == null ? defaultAccount : accountsByEmail.get(email);
        if (account == null) {
            account = connectedAccount();
            if (email == null) defaultAccount = account; else accountsByEmail.put(email, account);
        }
        String code = "ac_" + rand(32);
        codes.put(code, account);
        return new Reply(302, "text/html", new byte[0], "https://www.merchant-app.example/?code=" + code);
    }

    private Reply token(Map<String, String> p) {
        // Only a JSON body is read, so a form-encoded request, which Stripe takes, finds no
        // client_secret here; grant_type is not read either, so the refresh_token grant Stripe
        // offers is not available.
        String secret = p.get("client_secret");
        if (secret == null || !secret.equals(platformSecret))
            return json(400, obj("error", "invalid_client", "error_description", "Invalid API Key provided: " + mask(secret)));
        Account account = codes.remove(p.get("code")); // a code works once
        if (account == null)
            return json(400, obj("error", "invalid_grant", "error_description", "Authorization code does not exist: " + p.get("code")));
        return json(200, obj("access_token", account.secret, "refresh_token", account.refreshToken,
                "stripe_user_id", account.id, "stripe_publishable_key", account.publishable));
    }

    /** A new connected account with its business icon: a file whose public link serves the logo. */
    private Account connectedAccount() {
        Account a = new Account();
        String name = "Merchant " + (accounts.size() + 1), token = rand(40);
        links.add(token);
        JsonObject file = newObject(a, "file_", "file");
        file.put("links", listObj(List.of(obj("object", "file_link", "url", "https://files.stripe.com/links/" + token))));
        a.json.putAll(obj("id", a.id, "object", "account", "default_currency", "usd", "business_profile", obj("name", name),
                "settings", obj("branding", obj("icon", file.get("id")), "dashboard", obj("display_name", name))));
        accounts.put(a.id, a);
        keys.put(a.secret, a);
        keys.put(a.publishable, a);
        return a;
    }

    // ---------------------------------------------------------------- merchant backend

    private Reply accountPhp(Map<String, String> p) {
        if (!"account_add".equals(p.get("function")) || p.get("account_id") == null)
            return json(400, obj("status", "error", "message", "Expected function account_add with an account_id"));
        boolean isNew = backendAccounts.put(p.get("account_id"), p) == null;
        return json(200, obj("status", "success", "account_id", p.get("account_id"), "new_account", isNew));
    }

    // ---------------------------------------------------------------- api.stripe.com /v1

    private Reply v1(HttpExchange ex, String method, String path, Map<String, String> p) {
        try {
            Account a = auth(ex.getRequestHeaders());
            String[] s = path.substring(1).split("/");
            int n = s.length;
            if (n < 2) throw unrecognized(method, path);
            boolean get = method.equals("GET"), post = method.equals("POST"), delete = method.equals("DELETE");
            String id = n > 2 ? s[2] : null, action = n > 3 ? s[3] : null;
            p.computeIfPresent("currency", (k, v) -> v.toLowerCase()); // Stripe takes currency codes in any case
            JsonObject result = null;
            switch (s[1]) {
                case "accounts":
                    if (get && n == 3) result = account(a, id);
                    break;
                case "files":
                    if (get && n == 3) result = find(a, "file", id);
                    break;
                case "tax_rates":
                    // Listing ignores the active and inclusive filters Stripe accepts, and
                    // creating reads only percentage, while Stripe also requires display_name and
                    // inclusive and returns them on the tax rate.
                    if (get && n == 2) result = list(a, "tax_rate", p);
                    if (post && n == 2) result = newObject(a, "txr_", "tax_rate", "percentage", Double.valueOf(p.get("percentage")), "active", true);
                    if (post && n == 3) result = set(find(a, "tax_rate", id), p, "active");
                    break;
                case "products":
                    if (post && n == 2) result = newObject(a, "prod_", "product", "name", p.get("name"), "description", p.get("description"), "active", true);
                    if (post && n == 3) result = set(find(a, "product", id), p, "name", "description", "active");
                    break;
                case "prices":
                    // Only currency filters prices here; Stripe also filters by product and
                    // active.
                    if (get && n == 2) result = list(a, "price", p, "currency");
                    if (post && n == 2) result = createPrice(a, p);
                    if (post && n == 3) result = set(find(a, "price", id), p, "active");
                    break;
                case "customers":
                    if (get && n == 2) result = list(a, "customer", p, "email");
                    if (post && n == 2) result = newObject(a, "cus_", "customer", "email", p.get("email"), "currency", null);
                    break;
                case "invoiceitems":
                    if (get && n == 2) result = list(a, "invoiceitem", p, "customer");
                    if (post && n == 2) result = createInvoiceItem(a, p);
                    if (delete && n == 3) result = deleted(a, find(a, "invoiceitem", id));
                    break;
                case "invoices":
                    if (get && n == 2) result = list(a, "invoice", p, "customer", "collection_method");
                    if (post && n == 2) result = createInvoice(a, p);
                    if (get && n == 3) result = find(a, "invoice", id);
                    if (delete && n == 3) result = deleteInvoice(a, id);
                    if (post && n == 4 && action.equals("send")) result = sendInvoice(a, id);
                    if (post && n == 4 && action.equals("pay")) result = payInvoice(a, id, p);
                    if (post && n == 4 && action.equals("void")) result = voidInvoice(a, id);
                    break;
                case "payment_methods":
                    if (post && n == 2) result = cardPaymentMethod(a, p, "card");
                    if (post && n == 4 && action.equals("attach")) result = attach(a, id, p);
                    break;
                case "payment_intents":
                    if (post && n == 2) result = createPaymentIntent(a, p);
                    if (get && n == 3) result = find(a, "payment_intent", id);
                    if (post && n == 4 && action.equals("confirm")) result = confirmPaymentIntent(a, id, p);
                    break;
                case "charges":
                    if (get && n == 2) result = list(a, "charge", p, "payment_intent");
                    break;
                case "refunds": // not called by the app: the merchant's dashboard refund, for tests to seed refunded charges
                    if (post && n == 2) result = createRefund(a, p);
                    break;
                default:
            }
            if (result == null) throw unrecognized(method, path);
            return json(200, expand(a, result, indexed(p, "expand")));
        } catch (ApiError e) {
            return json(e.status, obj("error", e.error));
        }
    }

    /** The account a /v1 call acts for: its own secret or publishable key, or the platform secret with Stripe-Account. */
    private Account auth(Headers h) {
        String authorization = h.getFirst("Authorization");
        String key = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        String onBehalf = h.getFirst("Stripe-Account");
        if (!key.isEmpty() && key.equals(platformSecret)) {
            if (!accounts.containsKey(onBehalf))
                throw new ApiError(401, "invalid_request_error", null, onBehalf == null
                        ? "This stand-in holds connected accounts only: send the account's id in the Stripe-Account header."
                        : "The provided key '" + mask(key) + "' does not have access to account '" + onBehalf + "' (or that account does not exist).");
            return accounts.get(onBehalf);
        }
        // A publishable key passes here for every route, while Stripe lets such a key make only a
        // few client-side calls, such as creating a payment method or confirming an intent with
        // its client_secret, and refuses the rest.
        if (!keys.containsKey(key))
            throw new ApiError(401, "invalid_request_error", null, key.isEmpty()
                    ? "You did not provide an API key. You need to provide your API key in the Authorization header, using Bearer auth."
                    : "Invalid API Key provided: " + mask(key));
        return keys.get(key);
    }

    private static String mask(String key) {
        if (key == null || key.length() < 12) return String.valueOf(key);
        return key.substring(0, 8) + "*".repeat(key.length() - 12) + key.substring(key.length() - 4);
    }

    private static JsonObject account(Account a, String id) {
        if (!a.id.equals(id)) throw missing("account", id);
        return a.json;
    }

    // ---------------------------------------------------------------- prices and invoice items

    private JsonObject createPrice(Account a, Map<String, String> p) {
        Object product = find(a, "product", p.get("product")).get("id");
        long unitAmount = Long.parseLong(p.get("unit_amount"));
        if (unitAmount < 0) throw bad("parameter_invalid_integer", "This value must be greater than or equal to 0.");
        return newObject(a, "price_", "price", "currency", p.get("currency"), "unit_amount", unitAmount, "product", product, "active", true);
    }

    /** An item of amount+currency, or of price+quantity; a customer keeps to one currency. */
    private JsonObject createInvoiceItem(Account a, Map<String, String> p) {
        JsonObject customer = find(a, "customer", p.get("customer"));
        JsonObject price = p.containsKey("price") ? find(a, "price", p.get("price")) : null;
        if (price != null && !Boolean.TRUE.equals(price.get("active")))
            throw bad(null, "The price specified is inactive. This field only accepts active prices.");
        long quantity = price == null ? 1 : Long.parseLong(p.getOrDefault("quantity", "1"));
        long unitAmount = price == null ? Long.parseLong(p.get("amount")) : (Long) price.get("unit_amount");
        String currency = price == null ? p.get("currency") : (String) price.get("currency");
        Object customerCurrency = customer.get("currency");
        if (customerCurrency != null && !customerCurrency.equals(currency))
            throw bad(null, "You cannot combine currencies on a single customer. This customer has had a subscription,"
                    + " coupon, or invoice item with currency " + customerCurrency);
        customer.put("currency", currency);
        return newObject(a, "ii_", "invoiceitem", "customer", customer.get("id"), "amount", unitAmount * quantity,
                "currency", currency, "description", p.get("description"), "price", p.get("price"), "quantity", quantity,
                "invoice", null);
    }

    // ---------------------------------------------------------------- invoices

    /** A draft of the customer's pending items: each line plus its tax at the default tax rates (exclusive, as the app makes them). */
    private JsonObject createInvoice(Account a, Map<String, String> p) {
        JsonObject customer = find(a, "customer", p.get("customer"));
        List<JsonObject> items = select(a, "invoiceitem", i -> customer.get("id").equals(i.get("customer")) && i.get("invoice") == null);
        if (items.isEmpty()) throw bad("invoice_no_customer_line_items", "Nothing to invoice for customer");
        List<JsonObject> rates = new ArrayList<>();
        for (String rateId : indexed(p, "default_tax_rates")) rates.add(find(a, "tax_rate", rateId));
        String method = p.getOrDefault("collection_method", "charge_automatically");
        JsonObject o = newObject(a, "in_", "invoice");
        long due = 0;
        List<JsonObject> lines = new ArrayList<>();
        for (JsonObject item : items) {
            long amount = (Long) item.get("amount");
            due += amount;
            for (JsonObject rate : rates)
                due += BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf((Double) rate.get("percentage")))
                        .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP).longValue();
            item.put("invoice", o.get("id"));
            lines.add(obj("invoice_item", item.get("id"), "amount", amount, "description", item.get("description"), "quantity", item.get("quantity")));
        }
        // Without days_until_due a send_invoice draft fails here on parsing and gets the 500
        // answer, while Stripe accepts due_date in its place.
        o.putAll(obj("customer", customer.get("id"), "customer_email", customer.get("email"), "currency", items.get(0).get("currency"),
                "collection_method", method, "description", null, "lines", listObj(lines), "amount_due", due, "amount_paid", 0L,
                "due_date", method.equals("send_invoice") ? (Long) o.get("created") + Long.parseLong(p.get("days_until_due")) * 86400 : null,
                "hosted_invoice_url", null, "payment_intent", null, "status", "draft"));
        return o;
    }

    /** The invoice, if its status allows the action; else Stripe's wrong-state error. */
    private static JsonObject invoiceIn(Account a, String id, String action, String... statuses) {
        JsonObject o = find(a, "invoice", id);
        if (!List.of(statuses).contains(o.get("status")))
            throw bad("invoice_unexpected_state", "You can only " + action + " an invoice that is " + String.join(" or ", statuses)
                    + ". This invoice is " + o.get("status") + ".");
        return o;
    }

    private JsonObject deleteInvoice(Account a, String id) {
        JsonObject o = invoiceIn(a, id, "delete", "draft");
        for (JsonObject item : select(a, "invoiceitem", i -> id.equals(i.get("invoice")))) item.put("invoice", null);
        return deleted(a, o);
    }

    private JsonObject voidInvoice(Account a, String id) {
        // Only an open invoice can be voided here; Stripe also voids an uncollectible one.
        JsonObject o = invoiceIn(a, id, "void", "open");
        o.put("status", "void");
        return o;
    }

    private JsonObject sendInvoice(Account a, String id) {
        // collection_method is not checked, whereas Stripe refuses to send an invoice that is
        // charged automatically.
        JsonObject o = invoiceIn(a, id, "send", "draft", "open");
        if ("draft".equals(o.get("status"))) finalizeInvoice(a, o);
        return o;
    }

    private JsonObject payInvoice(Account a, String id, Map<String, String> p) {
        JsonObject o = invoiceIn(a, id, "pay", "draft", "open");
        JsonObject pm = find(a, "payment_method", p.get("payment_method"));
        if ("draft".equals(o.get("status"))) finalizeInvoice(a, o);
        if ("open".equals(o.get("status"))) {
            charge(a, find(a, "payment_intent", (String) o.get("payment_intent")), pm);
            o.putAll(obj("status", "paid", "amount_paid", o.get("amount_due")));
        }
        return o;
    }

    /** draft -> open, with its hosted page and a PaymentIntent for the amount due (nothing due: paid). */
    private void finalizeInvoice(Account a, JsonObject o) {
        o.put("status", "open");
        o.put("hosted_invoice_url", "https://pay.stripe.com/invoice/" + a.id + "/invst_" + rand(24));
        long due = (Long) o.get("amount_due");
        if (due == 0) o.put("status", "paid");
        else o.put("payment_intent", intent(a, due, (String) o.get("currency"), null, null).get("id"));
    }

    // ---------------------------------------------------------------- payment methods, intents and charges

    /** A card PaymentMethod from {prefix}[number]: brand from the number's prefix, and last4. */
    private JsonObject cardPaymentMethod(Account a, Map<String, String> p, String prefix) {
        String number = p.get(prefix + "[number]").replace(" ", "");
        JsonObject pm = newObject(a, "pm_", "payment_method", "type", "card", "customer", null,
                "card", obj("brand", brand(number), "last4", number.substring(number.length() - 4)));
        cardNumbers.put((String) pm.get("id"), number);
        return pm;
    }

    private JsonObject attach(Account a, String id, Map<String, String> p) {
        JsonObject pm = find(a, "payment_method", id);
        pm.put("customer", find(a, "customer", p.get("customer")).get("id"));
        return pm;
    }

    private static String brand(String n) {
        if (n.startsWith("4")) return "visa";
        if (n.matches("3[47].*")) return "amex";
        if (n.matches("(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720).*")) return "mastercard";
        if (n.matches("(6011|65|64[4-9]).*")) return "discover";
        if (n.matches("35.*")) return "jcb";
        if (n.matches("(3[0689]).*")) return "diners";
        if (n.matches("62.*")) return "unionpay";
        return "unknown";
    }

    private JsonObject createPaymentIntent(Account a, Map<String, String> p) {
        long amount = Long.parseLong(p.get("amount"));
        String currency = p.get("currency");
        // Any currency other than myr gets 50 here, while Stripe's minimums differ for others,
        // such as 30 pence for gbp.
        long minimum = currency.equals("myr") ? 200 : 50; // Stripe's minimum for the app's currencies (usd, aud, cad, nzd, sgd, myr)
        if (amount < minimum) throw bad("amount_too_small", "Amount must be at least " + BigDecimal.valueOf(minimum, 2) + " " + currency);
        return intent(a, amount, currency, p.get("description"), p.get("receipt_email"));
    }

    private JsonObject intent(Account a, long amount, String currency, String description, String email) {
        JsonObject pi = newObject(a, "pi_", "payment_intent", "amount", amount, "currency", currency, "description", description,
                "receipt_email", email, "status", "requires_payment_method", "last_payment_error", null, "charges", listObj(List.of()));
        pi.put("client_secret", pi.get("id") + "_secret_" + rand(25));
        return pi;
    }

    /** The SDK's confirm: charges the card it sends (or a payment method by id). */
    private JsonObject confirmPaymentIntent(Account a, String id, Map<String, String> p) {
        JsonObject pi = find(a, "payment_intent", id);
        if (!"requires_payment_method".equals(pi.get("status")))
            throw bad("payment_intent_unexpected_state", "You cannot confirm this PaymentIntent because it has a status of "
                    + pi.get("status") + ".");
        charge(a, pi, p.containsKey("payment_method") ? find(a, "payment_method", p.get("payment_method"))
                : cardPaymentMethod(a, p, "payment_method_data[card]"));
        return pi;
    }

    /** Charges the card for the intent: the intent succeeds, or for a decline test card a failed charge and a card_error. */
    private void charge(Account a, JsonObject pi, JsonObject pm) {
        // Only the two numbers in DECLINES fail, so Stripe's other decline test cards, such as
        // 4000000000000069 for an expired card, succeed here; the card_error also lacks the
        // decline_code Stripe adds (generic_decline, insufficient_funds).
        String declined = DECLINES.get(cardNumbers.get(pm.get("id")));
        JsonObject ch = newObject(a, "ch_", "charge", "amount", pi.get("amount"), "amount_refunded", 0L, "refunded", false,
                "currency", pi.get("currency"), "description", pi.get("description"), "receipt_email", pi.get("receipt_email"),
                "payment_intent", pi.get("id"), "payment_method_details", obj("type", "card", "card", pm.get("card")),
                "status", declined == null ? "succeeded" : "failed", "failure_message", declined);
        ((JsonArray) ((JsonObject) pi.get("charges")).get("data")).add(ch);
        if (declined == null) {
            pi.put("status", "succeeded");
            return;
        }
        ApiError e = new ApiError(402, "card_error", "card_declined", declined);
        pi.put("last_payment_error", e.error);
        throw e;
    }

    private JsonObject createRefund(Account a, Map<String, String> p) {
        JsonObject ch = find(a, "charge", p.get("charge"));
        long amount = (Long) ch.get("amount"), refunded = (Long) ch.get("amount_refunded");
        // Nothing stops a refund larger than what remains or one on a failed charge, both of which
        // Stripe refuses; a refund also names only a charge here, where Stripe takes
        // payment_intent too.
        long value = p.containsKey("amount") ? Long.parseLong(p.get("amount")) : amount - refunded;
        ch.putAll(obj("amount_refunded", refunded + value, "refunded", refunded + value == amount));
        return newObject(a, "re_", "refund", "amount", value, "charge", ch.get("id"), "status", "succeeded");
    }

    // ---------------------------------------------------------------- objects and lists

    /** A new object of the account, held by id, with the given fields. */
    private static JsonObject newObject(Account a, String prefix, String type, Object... fields) {
        JsonObject o = obj("id", prefix + rand(24), "object", type, "created", now());
        o.putAll(obj(fields));
        a.objects.put((String) o.get("id"), o);
        return o;
    }

    /** Removes the object; Stripe's deleted-object answer. */
    private static JsonObject deleted(Account a, JsonObject o) {
        a.objects.remove(o.get("id"));
        return obj("id", o.get("id"), "object", o.get("object"), "deleted", true);
    }

    /** The account's object of that type, or Stripe's resource_missing error. */
    private static JsonObject find(Account a, String type, String id) {
        JsonObject o = a.objects.get(id);
        if (o == null || !type.equals(o.get("object"))) throw missing(type, id);
        return o;
    }

    private static ApiError missing(String type, String id) {
        return new ApiError(404, "invalid_request_error", "resource_missing", "No such " + type + ": '" + id + "'");
    }

    /** Copies the named parameters that were sent onto the object ("active" as a boolean). */
    private static JsonObject set(JsonObject o, Map<String, String> p, String... names) {
        for (String name : names)
            if (p.containsKey(name)) o.put(name, name.equals("active") ? (Object) Boolean.valueOf(p.get(name)) : p.get(name));
        return o;
    }

    /** Objects of a type, oldest first. */
    private static List<JsonObject> select(Account a, String type, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : a.objects.values()) if (type.equals(o.get("object")) && keep.test(o)) out.add(o);
        return out;
    }

    /** Objects of a type whose named fields equal the parameters sent, newest first, paged by limit and starting_after. */
    private static JsonObject list(Account a, String type, Map<String, String> p, String... filters) {
        List<JsonObject> all = select(a, type, o -> {
            for (String f : filters) if (p.get(f) != null && !p.get(f).equals(o.get(f))) return false;
            return true;
        });
        Collections.reverse(all);
        int from = 0;
        String after = p.get("starting_after");
        for (int i = 0; after != null && i < all.size(); i++) if (after.equals(all.get(i).get("id"))) from = i + 1;
        if (after != null && from == 0) throw missing(type, after);
        // Any limit is taken here, while Stripe accepts only 1 to 100.
        long limit = p.containsKey("limit") ? Long.parseLong(p.get("limit")) : 10;
        List<String> expand = new ArrayList<>();
        for (String e : indexed(p, "expand")) if (e.startsWith("data.")) expand.add(e.substring(5));
        JsonArray data = new JsonArray();
        for (int i = from; i < all.size() && data.size() < limit; i++) data.add(expand(a, all.get(i), expand));
        return obj("object", "list", "data", data, "has_more", from + data.size() < all.size());
    }

    private static JsonObject listObj(List<JsonObject> data) {
        return obj("object", "list", "data", new JsonArray(data), "has_more", false);
    }

    /** A copy whose named fields that hold the id of one of the account's objects hold that object. */
    private static JsonObject expand(Account a, JsonObject o, List<String> fields) {
        JsonObject v = new JsonObject(o);
        // A field that holds no id of a held object is left as it is, where Stripe answers a
        // request to expand a field it cannot expand with an error.
        for (String f : fields) if (v.get(f) instanceof String id && a.objects.containsKey(id)) v.put(f, a.objects.get(id));
        return v;
    }

    private static List<String> indexed(Map<String, String> p, String base) {
        List<String> out = new ArrayList<>();
        for (int i = 0; p.containsKey(base + "[" + i + "]"); i++) out.add(p.get(base + "[" + i + "]"));
        return out;
    }

    private static ApiError bad(String code, String message) {
        return new ApiError(400, "invalid_request_error", code, message);
    }

    // ---------------------------------------------------------------- small helpers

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
