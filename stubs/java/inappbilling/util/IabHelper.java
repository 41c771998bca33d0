/*
 * Stand-in for the in-app billing helper (IabHelper of the Play Store's billing sample), whose store
 * this host lacks. It answers as a store would for an account that has bought nothing: setup
 * succeeds, the inventory holds no purchase, and a purchase flow ends without one (cancelled). No
 * key is made or checked. Answers come on the main thread, and none after dispose().
 */
package inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    /** The account's purchases: none unless a test puts some in. */
    final Inventory inventory = new Inventory();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** There is no store screen to buy in, so the flow ends as if the user cancelled it. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
            }
        });
    }

    /** No purchase flow ever waits for an activity result here, so none is handled. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Uses up a purchase: it leaves the inventory. A purchase the account does not hold fails. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        answer(new Runnable() {
            @Override
            public void run() {
                if (purchase != null && inventory.purchases.values().remove(purchase))
                    listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume."));
                else
                    listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned."));
            }
        });
    }

    public void dispose() {
        disposed = true;
    }

    private void answer(final Runnable answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed)
                    answer.run();
            }
        });
    }

    public interface OnIabSetupFinishedListener {

        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {

        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {

        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {

        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
