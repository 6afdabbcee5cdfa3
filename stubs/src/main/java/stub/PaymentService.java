// Stand-in for the payment backend and the YooKassa payments API (see README).
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the two billing services the plugin takes payments through, on one HTTP server on
 * loopback: the plugin's payment backend ({@code /api/payment/create}, {@code /api/payment/check})
 * and the YooKassa payments API ({@code /v3/payments}). Every payment stays unpaid: only a test's
 * own call to {@link #mark} changes its status.
 */
public class PaymentService {

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final Map<String, String> statuses = new ConcurrentHashMap<>();
    /** The user key or shop that made each payment; nobody else can see it. */
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    private volatile long checkDelay;

    public PaymentService(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        context("/api/payment/", this::backend);
        context("/v3/payments", this::paymentsApi);
        context("/pay/", exchange -> {
            String status = statuses.get(exchange.getRequestURI().getPath().substring(5));
            respond(exchange, status == null ? 404 : 200, "Stand-in payment page; status: " + status);
        });
        http.start();
    }

    public String getUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** For tests only: backend "paid", or the API's "succeeded" or "canceled". */
    public void mark(String id, String status) { statuses.replace(id, status); }

    /** For tests only: how long the backend takes to answer each check, as a slow network would. */
    public void delayChecks(long millis) { checkDelay = millis; }

    private void context(String path, Handler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                respond(exchange, 400, error(e.toString()));
            }
        });
    }

    private void backend(HttpExchange exchange) throws Exception {
        JsonObject request = body(exchange);
        String userKey = request.has("user_key") ? request.get("user_key").getAsString() : "";
        JsonObject response = new JsonObject();
        if (exchange.getRequestURI().getPath().equals("/api/payment/create")) {
            boolean valid = !userKey.isEmpty() && request.has("price") && request.get("price").getAsDouble() > 0;
            response.addProperty("success", valid);
            if (valid) {
                String id = newPayment(userKey);
                response.addProperty("transaction_id", id);
                response.addProperty("payment_url", getUrl() + "/pay/" + id);
                if (request.has("in_game_qr") && request.get("in_game_qr").getAsBoolean()) {
                    response.addProperty("qr_base64", qrDataUri(getUrl() + "/pay/" + id));
                }
            }
        } else if (exchange.getRequestURI().getPath().equals("/api/payment/check")) {
            Thread.sleep(checkDelay);
            String id = request.has("transaction_id") ? request.get("transaction_id").getAsString() : "";
            response.addProperty("success", userKey.equals(owners.get(id)));
            response.addProperty("paid", userKey.equals(owners.get(id)) && "paid".equals(statuses.get(id)));
        } else {
            respond(exchange, 404, error("not found"));
            return;
        }
        respond(exchange, 200, response);
    }

    private void paymentsApi(HttpExchange exchange) throws Exception {
        String shop = shopOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String path = exchange.getRequestURI().getPath();
        if (shop == null) {
            respond(exchange, 401, error("invalid_credentials"));
        } else if (exchange.getRequestMethod().equals("POST") && path.equals("/v3/payments")) {
            String key = exchange.getRequestHeaders().getFirst("Idempotence-Key");
            JsonObject request = body(exchange);
            JsonObject amount = request.getAsJsonObject("amount");
            // Each POST here makes a new payment, even when its Idempotence-Key was already used,
            // unlike YooKassa, which answers a repeated key with the payment it made the first
            // time.
            if (key == null || key.isEmpty() || new BigDecimal(amount.get("value").getAsString()).signum() <= 0) {
                respond(exchange, 400, error("invalid_request"));
                return;
            }
            String id = newPayment(shop);
            JsonObject confirmation = new JsonObject();
            confirmation.addProperty("type", "redirect");
            confirmation.addProperty("confirmation_url", getUrl() + "/pay/" + id);
            // The payment object here holds only its id, status, amount and confirmation, fewer
            // fields than YooKassa returns for a payment.
            JsonObject response = payment(id);
            response.add("amount", amount);
            response.add("confirmation", confirmation);
            respond(exchange, 200, response);
        } else if (exchange.getRequestMethod().equals("GET") && shop.equals(owners.get(path.substring(path.lastIndexOf('/') + 1)))) {
            respond(exchange, 200, payment(path.substring(path.lastIndexOf('/') + 1)));
        } else {
            respond(exchange, 404, error("not_found"));
        }
    }

    private JsonObject body(HttpExchange exchange) throws IOException {
        return gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
    }

    /** The shop id of a Basic authorization whose shop id and secret key are both given. */
    private static String shopOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        // Any non-empty secret key is accepted here, unlike YooKassa, which checks the secret key
        // against the shop and answers 401 to a wrong one.
        return credentials.length == 2 && !credentials[0].isEmpty() && !credentials[1].isEmpty() ? credentials[0] : null;
    }

    private String newPayment(String owner) {
        String id = UUID.randomUUID().toString().replace("-", "");
        owners.put(id, owner);
        statuses.put(id, "pending");
        return id;
    }

    private JsonObject payment(String id) {
        JsonObject payment = new JsonObject();
        payment.addProperty("id", id);
        payment.addProperty("status", statuses.get(id));
        return payment;
    }

    private static JsonObject error(String description) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("description", description);
        return error;
    }

    /** A PNG of the link's QR code, the size of a map, as a data URI. */
    private static String qrDataUri(String text) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 128, 128), "PNG", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static void respond(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof JsonObject ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
