// Stand-in for the game's payment server (not the real one), under /payment/: Google Play purchase
// verification, Alipay order signing and the third-party gateway list, each answered from the
// request and the config file's "payment" section. Purchases credited are kept in memory, so one
// purchase is credited once. Purchase signatures stand in for Play's: see playSignature.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentHandler implements HttpHandler {

    private final GameServer server;
    private final Set<String> creditedTokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong orders = new AtomicLong();

    public PaymentHandler(GameServer server) {
        this.server = server;
    }

    /** The signature of data: Base64 of its HMAC-SHA256 under the key (a purchase's JSON under the store_key). */
    public static String playSignature(String key, String signedData) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(signedData.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject payment = server.configSet().optJSONObject("payment");
        if (payment == null) {
            Http.text(ex, 404, "payment is not enabled");
        } else if (path.startsWith("/payment/googleiab/")) {
            verifyGooglePurchase(ex, payment.getJSONObject("googleiab"));
        } else if (path.equals("/payment/alipay_sign_data/")) {
            signAlipayOrder(ex, payment.getJSONObject("alipay"));
        } else if (path.startsWith("/payment/thirdparty/")) {
            listGateways(ex, payment.getJSONObject("thirdparty"));
        } else {
            Http.text(ex, 404, "no such payment call");
        }
    }

    /**
     * POST appid, uid, product_id, signature, signed_data, [through_cargo, amount, currency_code,
     * appservid, google_publisher]: {"status":1,"data":{...}} or {"status":0,"error":...}.
     */
    private void verifyGooglePurchase(HttpExchange ex, JSONObject config) throws IOException {
        Map<String, String> p = Http.params(ex);
        String signedData = p.getOrDefault("signed_data", "");
        JSONObject purchase = null;
        String refusal = null;
        if (!config.optString("payment_app_id").equals(p.get("appid"))) {
            refusal = "unknown appid";
        } else if (!playSignature(server.storeKey(), signedData).equals(p.get("signature"))) {
            refusal = "bad signature";
        } else {
            purchase = new JSONObject(signedData);
            if (!purchase.optString("productId").equals(p.get("product_id"))) {
                refusal = "product_id does not match the purchase";
            } else if (purchase.has("obfuscatedAccountId") && !purchase.optString("obfuscatedAccountId").equals(p.get("uid"))) {
                refusal = "the purchase is another user's";
            } else if (!creditedTokens.add(purchase.optString("purchaseToken"))) {
                refusal = "already credited";
            }
        }
        if (refusal != null) {
            Http.json(ex, 200, new JSONObject().put("status", 0).put("error", refusal));
            return;
        }
        String productId = p.get("product_id");
        JSONObject data = new JSONObject()
                .put("order_id", purchase.optString("orderId"))
                .put("product_id", productId)
                .put("through_cargo", p.getOrDefault("through_cargo", ""))
                .put("real_amount", p.getOrDefault("amount", ""))
                .put("real_currency", p.getOrDefault("currency_code", ""))
                .put("virtual_currency", productId.split("[._-]")[0])
                .put("product_type", purchase.optBoolean("autoRenewing") ? "subs" : "inapp")
                .put("title", productId);
        Http.json(ex, 200, new JSONObject().put("status", 1).put("data", data));
    }

    /**
     * POST appid, uid, product_id, through_cargo, amount (a whole number above 0), [appservid]:
     * {"status":"ok","data":"<signed order info>","order_id":...} or status "error".
     */
    private void signAlipayOrder(HttpExchange ex, JSONObject config) throws IOException {
        Map<String, String> p = Http.params(ex);
        JSONObject reply = new JSONObject().put("status", "error").put("data", "").put("order_id", "");
        if (config.optString("payment_app_id").equals(p.get("appid")) && !p.getOrDefault("uid", "").isEmpty()
                && !p.getOrDefault("product_id", "").isEmpty() && p.getOrDefault("amount", "").matches("0*[1-9][0-9]*")) {
            String orderId = "alipay-" + orders.incrementAndGet();
            String orderInfo = "app_id=" + enc(p.get("appid")) + "&out_trade_no=" + orderId
                    + "&subject=" + enc(p.get("product_id")) + "&total_amount=" + enc(p.getOrDefault("amount", ""))
                    + "&passback_params=" + enc(p.getOrDefault("through_cargo", ""));
            reply.put("status", "ok").put("order_id", orderId)
                    .put("data", orderInfo + "&sign=" + enc(playSignature(server.gameKey(), orderInfo)));
        }
        Http.json(ex, 200, reply);
    }

    /** GET ?appid&uid&api_version=1.0: {"status":1,"data":{"channels":[...]}} from the config. */
    private void listGateways(HttpExchange ex, JSONObject config) throws IOException {
        Map<String, String> q = Http.query(ex);
        if (!config.optString("payment_app_id").equals(q.get("appid")) || q.getOrDefault("uid", "").isEmpty()
                || !"1.0".equals(q.get("api_version"))) {
            Http.json(ex, 200, new JSONObject().put("status", 0).put("error", "unknown appid, uid or api_version"));
            return;
        }
        JSONArray channels = config.optJSONArray("channels");
        JSONObject data = new JSONObject().put("channels", channels == null ? new JSONArray() : channels);
        Http.json(ex, 200, new JSONObject().put("status", 1).put("data", data));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
