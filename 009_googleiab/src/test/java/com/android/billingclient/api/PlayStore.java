/*
 * Replaces BillingClient's client factory with a store that completes every billing flow at once.
 * Purchases are kept in one static owned list shared by all clients and by tests. own builds the
 * purchase JSON and signs it with the key given to open, or with the literal forged.
 * launchBillingFlow owns the SKU and posts the purchase to the listener, queryPurchases filters
 * owned by SKU type, consume removes a purchase, and acknowledge replaces it with an acknowledged
 * copy. Only clients made after open come from this store.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.server.PaymentHandler;

/**
 * The Play Store's part in tests: every purchase flow is paid; purchases stay owned until consumed
 * (acknowledging marks them acknowledged);
 * each is signed as the stand-in server checks (or forged, when asked).
 */
public class PlayStore extends BillingClient {

    /**
     * A synchronized list; the loops below still lock it explicitly, because iterating a
     * synchronized list requires the caller to hold its lock.
     */
    public static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<Purchase>());
    private static String signingKey;
    private static boolean forged;
    /**
     * Never reset, so order numbers keep counting across open calls within one JVM: the first
     * purchase gets 1, the next 2.
     */
    private static int orders;

    /** Build's clients are this store's from now on, with nothing owned. */
    public static void open(String storeKey, boolean forgeSignatures) {
        signingKey = storeKey;
        forged = forgeSignatures;
        // Clearing here means each open starts with nothing owned; close leaves owned untouched,
        // so tests can still inspect it.
        owned.clear();
        maker = PlayStore::new;
    }

    /** Back to the stand-in's own unpaid clients. */
    public static void close() {
        maker = BillingClient::new;
    }

    /** Records a purchase of the SKU as owned by the account. */
    public static Purchase own(String sku, String accountId, boolean acknowledged) throws JSONException {
        // autoRenewing is true only for SKUs whose type is SUBS. The purchase token is a random
        // UUID, which consume and acknowledge later match on.
        JSONObject json = new JSONObject()
                .put("orderId", "GPA.standin-" + (++orders))
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("obfuscatedAccountId", accountId)
                .put("acknowledged", acknowledged)
                .put("autoRenewing", SkuDetails.fromSku(sku).getType().equals(SkuType.SUBS));
        String data = json.toString();
        // The signature covers this exact JSON string. The forged literal replaces it when asked,
        // and the server then refuses the purchase.
        Purchase purchase = new Purchase(data, forged ? "forged" : PaymentHandler.playSignature(signingKey, data));
        owned.add(purchase);
        return purchase;
    }

    private PlayStore(Context context, PurchasesUpdatedListener listener) {
        super(context, listener);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        try {
            // The purchase is owned before the listener is told, and it starts unacknowledged;
            // launch itself always returns OK.
            final Purchase purchase = own(params.getSkuDetails().getSku(), params.getObfuscatedAccountId(), false);
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        // Locked for the whole scan, so a concurrent consume cannot change the list mid-iteration.
        synchronized (owned) {
            for (Purchase p : owned) {
                if (SkuDetails.fromSku(p.getSku()).getType().equals(skuType)) {
                    found.add(p);
                }
            }
        }
        return new Purchase.PurchasesResult(found);
    }

    @Override
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final String token = params.getPurchaseToken();
        // Removal happens at once on the calling thread, and only the answer is posted. An unknown
        // token, for example from a second consume of the same purchase, answers ITEM_NOT_OWNED.
        final int code = remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> consumeListener.onConsumeResponse(new BillingResult(code, ""), token));
    }

    /** Acknowledging keeps the purchase owned, now acknowledged. */
    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        // Removes and re-adds rather than editing in place, because a Purchase is built from its
        // JSON; the copy moves to the end of owned and keeps the original signature.
        Purchase purchase = remove(params.getPurchaseToken());
        if (purchase != null) {
            try {
                owned.add(new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(),
                        purchase.getSignature()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        final int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(code, "")));
    }

    /**
     * Removing inside the for-each works only because the method returns right after, before the
     * iterator advances again.
     */
    private static Purchase remove(String token) {
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(token)) {
                    owned.remove(p);
                    return p;
                }
            }
        }
        return null;
    }
}
