/*
 * Handles subscription purchases for a monthly and a yearly product, using either the Amazon
 * Appstore IAP API or the Google Play Billing library, as chosen by Constants.isAmazon().
 * initProducts must run first, because it stores the context and settings that nearly every other
 * method uses. It also builds the two APGProduct statics, then either registers the Amazon
 * PurchasingListener or connects a BillingClient. Once the platform answers, the local purchase
 * history is put into the feed parameters and an APGServiceManagerGetFeedTask runs. Completed
 * purchases lead to refreshPurhcases, which sends an "ownedskus" request, and updateOwnedSkus
 * rewrites product state from an owned-SKU list and notifies listeners. On Amazon, receipts are
 * kept per user id in a JSON object, encrypted into a private file, so purchaseHistory can report
 * them after a restart.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.talbeto.twit.tv.AccountSignInActvityTV;
import com.talbeto.twit.tv.TVDialogActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APGInAppPurchaseManager {

    /**
     * Set by initProducts and used for file access, listener registration and the TV check, so it
     * is null until that call.
     */
    private static Context mContext;
    /**
     * Rebuilt on every initProducts call; it supplies the bookmark JSON sent with each owned-SKU
     * refresh triggered here.
     */
    private static TALBETOAppSettings mAppSettings;
    private static final String TAG = "APGInAppPurchaseManager";
    /**
     * Name of the app-private file that holds the encrypted Amazon receipt map; initProducts reads
     * it and saveReceiptHistory overwrites it through getFileStreamPath.
     */
    private final static String RecieptsFile = "80d6181e-9caa-4744-b98f-b4b22c5353a8";
    /**
     * Amazon path only: kept so onUserDataResponse can start a feed task later, once a user id is
     * known.
     */
    private static APGServiceManagerGetFeedTaskParameters _APGServiceManagerGetFeedTaskParameters;
    private static APGServiceManagerAsyncListner _MySyncListener;

    private static boolean mGoogleInAppSetup;
    private static boolean mAmazonInAppSetup;

    /**
     * Built only on the non-Amazon path; purchaseHistory and querySkuDetails skip the Play queries
     * while it is null.
     */
    private static BillingClient mBillingClient;

    /**
     * Maps an Amazon user id to a JSONArray of Receipt.toJSON() objects, each with a "receiptId";
     * saveEntitlementPurchase and revokeEntitlement change it and saveReceiptHistory persists it.
     */
    private static JSONObject mAmazonReceipts;

    // Added to on the UI thread while a service task notifies them on its own thread.
    private static List<APGInAppPurchaseManagerPurchasesUpdatedListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Passed to every owned-SKU refresh that a completed purchase triggers; nothing in this class
     * removes entries, so a listener stays registered for all later refreshes.
     */
    private static ArrayList<RefreshOwnedSkusListner> listenersRefreshOwnedSkus = new ArrayList<>();

    /**
     * Stays false until setupAmazonIAPOne has read the SDK mode.
     */
    public static Boolean IsSandboxMode() {
        return mIsSandboxMode;
    }

    /**
     * Null until a successful user-data, purchase or purchase-updates response arrives;
     * initProducts resets it to null on Amazon.
     */
    public static String getAmazonUserId() {
        return mAmazonUserId;
    }
    public static String getAmazonMarketPlace() { return mAmazonMarketPlace; }

    /**
     * Null is ignored but duplicates are not, so adding the same listener twice makes every
     * refresh receive it twice.
     */
    public static void AddRefreshOwnedSkusListner(RefreshOwnedSkusListner listner) {
        if(listner != null) {
            listenersRefreshOwnedSkus.add(listner);
        }

    }

    public static void addAPGInAppPurchaseManagerPurchasesUpdatedListener(APGInAppPurchaseManagerPurchasesUpdatedListener listener) {
        listeners.add(listener);
    }

    /**
     * Each call has its own try, so one listener throwing, or a null entry, does not stop the rest
     * from being notified.
     */
    static void notifyListners() {
        for(APGInAppPurchaseManagerPurchasesUpdatedListener listener : listeners) {
            try {
                listener.onPurchasesUpdated();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Reassigned by every initProducts call with the platform-specific product id; null before the
     * first call.
     */
    public static APGProduct Subscription1Month;
    public static APGProduct Subscription1Year;

    /**
     * Play calls this after a billing flow. On OK, each purchase is acknowledged and then the
     * server is asked for owned SKUs. A cancel also triggers that refresh so state stays in sync.
     * Every other response code is ignored.
     */
    private static PurchasesUpdatedListener purchasesUpdatedListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult,
                                               List<Purchase> purchases) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                        refreshPurhcases(mAppSettings.getBookmarkJSON(), listenersRefreshOwnedSkus);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        refreshPurhcases(mAppSettings.getBookmarkJSON(), listenersRefreshOwnedSkus);
                    }
                }
            };

    /**
     * On Amazon the feed task is not run here: the listener gets onNothingReturned at once, and
     * the feed task runs later, from onUserDataResponse. On Play the feed task runs inside the
     * connection callback, because purchaseHistory needs a connected client.
     */
    public static void initProducts(Context context, APGServiceManagerGetFeedTaskParameters param, APGServiceManagerAsyncListner sListener) {
        mContext = context;
        mAppSettings = new TALBETOAppSettings(mContext);

        if (Constants.isAmazon()) {
            // Cleared so that the next successful user-data response counts as a new user and
            // starts the feed task.
            mAmazonUserId = null;
            try {
                String encryptedReceipts = HelperMethods.readFromFile(mContext, RecieptsFile);
                String decriptString = HelperMethods.decryptText(encryptedReceipts, mContext);
                // Both an empty decrypted string and any exception (missing file, failed
                // decryption, bad JSON) leave an empty receipt map.
                if(decriptString.length() == 0) {
                    mAmazonReceipts = new JSONObject();
                }
                else {
                    mAmazonReceipts = new JSONObject(decriptString);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mAmazonReceipts = new JSONObject();
            }

            _APGServiceManagerGetFeedTaskParameters = param;
            _MySyncListener = sListener;

            Subscription1Month = new APGProduct("com.talbeto.twit.amazon.1month", "c4ee2c74-4166-47f3-be2e-1b3908aad773", mContext);
            Subscription1Year = new APGProduct("com.talbeto.twit.amazon.1year", "7a508075-5a07-462a-beca-a348951381ea", mContext);

            // The set holds a third id besides the two products; onResumeAmazonIAPOne requests
            // product data for the whole set. Repeated initProducts calls add nothing new, because
            // it is a HashSet.
            SKUS.add("com.talbeto.twit.amazon.subs");
            SKUS.add(Subscription1Month.ProductId());
            SKUS.add(Subscription1Year.ProductId());

            // Registration has to come before onResumeAmazonIAPOne sends its requests, so their
            // responses reach mPurchasingListener.
            setupAmazonIAPOne();

            try {
                _MySyncListener.onNothingReturned();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            Subscription1Month = new APGProduct("com.talbeto.twit.google.1month", "c4ee2c74-4166-47f3-be2e-1b3908aad773", mContext);
            Subscription1Year = new APGProduct("com.talbeto.twit.google.1year", "7a508075-5a07-462a-beca-a348951381ea", mContext);

            // The library requires pending purchases to be enabled; purchasesUpdatedListener
            // receives every billing-flow result from this client.
            mBillingClient = BillingClient.newBuilder(mContext).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
            // The connection is asynchronous. Purchases, the feed task and SKU details are fetched
            // only after an OK setup result.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        param.setPurchases(purchaseHistory());
                        APGServiceManagerGetFeedTask myParamTask = new APGServiceManagerGetFeedTask(param);
                        myParamTask.AddListener(sListener);
                        myParamTask.execute();
                        List<String> skuList = new ArrayList<> ();
                        skuList.add("com.talbeto.twit.google.1month");
                        skuList.add("com.talbeto.twit.google.1year");
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        // Only the two subscription ids are queried. The SkuDetails attached here
                        // are what purchaseProduct and the upgrade and downgrade flows hand to the
                        // billing flow.
                        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                        mBillingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                     List<SkuDetails> skuDetailsList) {
                                        // Only the list is checked: if the query yields no list,
                                        // both products stay without details and purchaseProduct
                                        // returns -1 for them.
                                        if (skuDetailsList != null) {
                                            for (SkuDetails skuDetails : skuDetailsList) {
                                                if(skuDetails.getSku().equals(Subscription1Month.ProductId())) {
                                                    Subscription1Month.setSkuDetails(skuDetails);
                                                }
                                                if(skuDetails.getSku().equals(Subscription1Year.ProductId())) {
                                                    Subscription1Year.setSkuDetails(skuDetails);
                                                }
                                            }
                                        }

                                    }
                                });
                    }
                    else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // A cancel result at setup time still asks the server for owned SKUs, but
                        // it starts no feed task and no SKU query.
                        refreshPurhcases(mAppSettings.getBookmarkJSON(), listenersRefreshOwnedSkus);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Server ids are matched by suffix. For example, an entry with id "1month" matches
     * "com.talbeto.twit.google.1month" because it ends with ".1month", but it does not match the
     * yearly id. An entry missing "id" is skipped through the catch.
     */
    public static void updatePorductMetaData(JSONArray products) {
        if(products != null) {
            for (int i = 0; i < products.length(); i++) {
                try {
                    JSONObject product = products.getJSONObject(i);
                    String pId = product.getString("id");
                    if (Subscription1Month.ProductId().endsWith("." + pId)) {
                        Subscription1Month.updateMetaData(product);
                    }
                    if (Subscription1Year.ProductId().endsWith("." + pId)) {
                        Subscription1Year.updateMetaData(product);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * On Amazon the request is fire-and-forget: the result arrives in onPurchaseResponse and this
     * returns -1. On Play it returns launchBillingFlow's response code, or -1 when the product has
     * no SkuDetails yet. The purchase itself is reported later to purchasesUpdatedListener.
     */
    public static int purchaseProduct(APGProduct product, Activity activity) {
        if (Constants.isAmazon()) {
            String requestId = PurchasingService.purchase(product.ProductId()).toString();
            Log.d(TAG, "onBuyOrangeClick: requestId (" + requestId + ")");
        }
        else {
            if (product.SkuDetails() != null) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(product.SkuDetails()).build();
                BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                return billingResult.getResponseCode();
            }
        }
        return -1;
    }

    /**
     * Acknowledges only purchases that are PURCHASED and not yet acknowledged, so pending
     * purchases are left for a later pass. Play refunds purchases that stay unacknowledged. The
     * acknowledge response is read but not acted on.
     */
    static void handlePurchase(Purchase purchase) {
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                billingResult.getDebugMessage();
            }
        };
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

            }
        }

    }

    /**
     * Amazon returns the stored receipts of the current user, or an empty array when there is no
     * user id or no receipts. Play returns the original JSON of every cached subscription and
     * in-app purchase. Those entries carry the "productId" and "purchaseToken" that the upgrade
     * and downgrade methods read.
     */
    public static JSONArray purchaseHistory() {
        JSONArray purchases = new JSONArray();
        if (Constants.isAmazon()) {
            if(getAmazonUserId() != null && mAmazonReceipts != null) {
                if (mAmazonReceipts.has(getAmazonUserId())) {
                    try {
                        purchases = mAmazonReceipts.getJSONArray(getAmazonUserId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            if (mBillingClient != null) {
                // queryPurchases answers synchronously from the library's cache. Each subscription
                // is also acknowledged here as a side effect, while the in-app purchases below are
                // only listed.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if(result.getPurchasesList() != null) {
                    for (Purchase purchase : result.getPurchasesList()) {
                        try {
                            handlePurchase(purchase);
                            purchases.put(new JSONObject(purchase.getOriginalJson()));
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if(result.getPurchasesList() != null) {
                    for (Purchase purchase : result.getPurchasesList()) {
                        try {
                            purchases.put(new JSONObject(purchase.getOriginalJson()));
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return purchases;
    }

    /**
     * Queries owned subscriptions, not SKU details, and acknowledges those that are not yet
     * acknowledged. handlePurchase repeats the purchased-state check.
     */
    public static void querySkuDetails() {
        if (mBillingClient != null) {
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if(result != null && result.getPurchasesList() != null) {
                for (Purchase purchase: result.getPurchasesList()) {
                    if (!purchase.isAcknowledged()) {
                        handlePurchase(purchase);
                    }
                }
            }
        }
    }


    /**
     * Uses an exact id match, unlike the suffix matching in updatePorductMetaData and
     * updateOwnedSkus. An unknown id is ignored.
     */
    public static void provideContent(String productId, JSONObject epids) {
        if(Subscription1Month.ProductId().equals(productId)) {
            Subscription1Month.provideContent(epids);
        }
        else if(Subscription1Year.ProductId().equals(productId)) {
            Subscription1Year.provideContent(epids);
        }
    }

    /**
     * The overloads all reach the list form; with no listener, an empty list is sent.
     */
    public static void refreshPurhcases(JSONObject feed) {
        refreshPurhcases(feed, new ArrayList<RefreshOwnedSkusListner>());
    }

    public static void refreshPurhcases(JSONObject feed,RefreshOwnedSkusListner listner) {
        ArrayList<RefreshOwnedSkusListner> listners = new ArrayList<>();
        if(listner != null) {
            listners.add(listner);
        }
        refreshPurhcases(feed, listners);
    }

    /**
     * Depends on the context and settings stored by initProducts.
     */
    public static void refreshPurhcases(JSONObject feed, ArrayList<RefreshOwnedSkusListner> refershOwnedSkusLoadFeedAfterComplete) {
        HelperMethods.sendRefreshPurhcasesServiceRequest(mContext, mAppSettings, "ownedskus", "ownedskus",  feed, refershOwnedSkusLoadFeedAfterComplete);
    }

    APGVerifyPurchaseTokensListner mMyVerifyPurchaseTokensListener = new APGVerifyPurchaseTokensListner() {
        @Override
        public void onRequestCompleted(String result, JSONObject response) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onBeforeRequestStarts() {
        }

        @Override
        public void onException(Exception ex) {
        }
    };

    private static void verifyPurchaseTokens(List<Purchase> purchases) {
        JSONArray purchaseTokens = new JSONArray();
        for(Purchase p : purchases) {
            purchaseTokens.put(p);
        }

    }

    /**
     * Both products are cleared first, so a SKU missing from the server list ends up unowned.
     * Entries are then matched by the suffix of "epid". For example, [{"epid":"1year"}] restores
     * only the yearly product. An empty array clears both, and listeners are still notified.
     */
    public static void updateOwnedSkus(JSONArray ownedSkus) {
        if (Subscription1Month.hasPurchasedSubscription()) {
            Subscription1Month.deletePurchase();
        }
        if (Subscription1Year.hasPurchasedSubscription()) {
            Subscription1Year.deletePurchase();
        }
        for (int i = 0; i < ownedSkus.length(); i++) {
            try {
                JSONObject epidDetails = ownedSkus.getJSONObject(i);
                String pId = epidDetails.getString("epid");
                if (Subscription1Month.ProductId().endsWith("." + pId)) {
                    Subscription1Month.provideContent(epidDetails);
                }
                if (Subscription1Year.ProductId().endsWith("." + pId)) {
                    Subscription1Year.provideContent(epidDetails);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notifyListners();
    }

    /**
     * False when nothing is active. Otherwise the active product decides.
     */
    public static Boolean hasActiveSubscriptionOnDifferentPlatform() {
        APGProduct activePurchase = ActiveSubscription();
        if (activePurchase == null) {
            return false;
        }
        return activePurchase.PurchaseOnDifferentPlatform();
    }

    public static Boolean hasActiveSubscription() {
        return (ActiveSubscription() != null);
    }

    /**
     * When both products are active, the list is sorted with APGProduct's own ordering and the
     * first one is returned.
     */
    public static APGProduct ActiveSubscription() {
        ArrayList<APGProduct> ret = new ArrayList<APGProduct>();
        if (Subscription1Month != null) {
            if(Subscription1Month.isSubscriptionActive()) {
                ret.add(Subscription1Month);
            }
        }
        if(Subscription1Year != null ) {
            if(Subscription1Year.isSubscriptionActive()) {
                ret.add(Subscription1Year);
            }
        }
        if(ret.size() > 0) {
            Collections.sort(ret);
            return ret.get(0);
        }
        return null;
    }

    /**
     * The loop does not break, so the token of the last monthly entry in the history is used. A
     * missing key or any billing error is caught and printed, and nothing launches then.
     * IMMEDIATE_WITH_TIME_PRORATION switches right away and credits the unused time. The response
     * code is discarded; the outcome reaches purchasesUpdatedListener.
     */
    public static void upgradeToYearly(Activity activity) {
        try {
            JSONArray pHistory = purchaseHistory();
            String token = null;
            for (int i=0; i<pHistory.length(); i++) {
                JSONObject ph = pHistory.getJSONObject(i);
                if(ph.getString("productId").equals(Subscription1Month.ProductId())) {
                    token = ph.getString("purchaseToken");
                }
            }
            // Launching the upgrade flow
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setOldSku(Subscription1Month.ProductId(),token )
                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                    .setSkuDetails(Subscription1Year.SkuDetails())
                    .build();
            BillingResult billingResult = mBillingClient.launchBillingFlow(activity, params);
            billingResult.getResponseCode();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors upgradeToYearly with the products swapped: the last yearly token is replaced by the
     * monthly SkuDetails, with the same proration mode.
     */
    public static void downgradeToMonthly(Activity activity) {
        try {
            JSONArray pHistory = purchaseHistory();
            String token = null;
            for (int i=0; i<pHistory.length(); i++) {
                JSONObject ph = pHistory.getJSONObject(i);
                if(ph.getString("productId").equals(Subscription1Year.ProductId())) {
                    token = ph.getString("purchaseToken");
                }
            }

            // Launching the downgrade flow
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setOldSku(Subscription1Year.ProductId(),token )
                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                    .setSkuDetails(Subscription1Month.SkuDetails())
                    .build();
            BillingResult billingResult = mBillingClient.launchBillingFlow(activity, params);
            billingResult.getResponseCode();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Amazon In App Purchase
    private static boolean mIsSandboxMode;
    /**
     * The current Amazon user. A change seen in onUserDataResponse starts a new feed task, and
     * purchase responses overwrite it without that check.
     */
    private static String mAmazonUserId;
    private static String mAmazonMarketPlace;

    /*
     * The PurchasingListener listens for responses from the Amazon Appstore.
     */
    private static PurchasingListener mPurchasingListener = new PurchasingListener() {
        @Override
        public void onUserDataResponse(final UserDataResponse response) {

            Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId()
                    + ") userIdRequestStatus: " + response.getRequestStatus() + ")");

            // newUser is true when no id was stored or the id differs. A repeated response for the
            // same user, as from each onResume, changes nothing and starts no task.
            Boolean newUser = false;
            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId()
                            + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
                    if(getAmazonUserId() != null) {
                        if(!(getAmazonUserId().equals(response.getUserData().getUserId()))) {
                            newUser = true;
                            // The marketplace is updated only together with a user change.
                            mAmazonUserId = response.getUserData().getUserId();
                            mAmazonMarketPlace = response.getUserData().getMarketplace();
                        }
                    }
                    else {
                        newUser = true;
                        mAmazonUserId = response.getUserData().getUserId();
                        mAmazonMarketPlace = response.getUserData().getMarketplace();
                    }

                    if(newUser) {
                        // The user id is assigned before this, so purchaseHistory reads the
                        // receipts of the new user. The same id is sent as the developer payload.
                        _APGServiceManagerGetFeedTaskParameters.setPurchases(purchaseHistory());
                        _APGServiceManagerGetFeedTaskParameters.setDeveloperpayload(response.getUserData().getUserId());
                        APGServiceManagerGetFeedTask myParamTask = new APGServiceManagerGetFeedTask(_APGServiceManagerGetFeedTaskParameters);
                        myParamTask.AddListener(_MySyncListener);
                        myParamTask.execute();
                    }
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    // With the id cleared, purchaseHistory returns an empty array on Amazon until
                    // a later success.
                    mAmazonUserId = null;
                    mAmazonMarketPlace = null;
                    break;
            }
        }

        @Override
        public void onProductDataResponse(final ProductDataResponse response) {
            // Attaches the Amazon Product to the matching APGProduct by exact SKU. The extra id in
            // SKUS and any other SKU are ignored.
            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

            switch (status) {
                case SUCCESSFUL:
                    final Set<String> unavailableSkus = response.getUnavailableSkus();
                    final Map<String, Product> productData = response.getProductData();
                    if(productData != null) {
                        for(Product p : productData.values()) {
                            if(p.getSku().equals(Subscription1Month.ProductId())) {
                                Subscription1Month.setAmazonProductDetails(p);
                            }
                            if(p.getSku().equals(Subscription1Year.ProductId())) {
                                Subscription1Year.setAmazonProductDetails(p);
                            }
                        }
                    }

                    Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");

                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    break;
            }
        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            // Only SUCCESSFUL changes state; the other statuses just log.
            final String requestId = response.getRequestId().toString();
            final String userId = response.getUserData().getUserId();
            final PurchaseResponse.RequestStatus status = response.getRequestStatus();
            Log.d(TAG, "onPurchaseResponse: requestId (" + requestId
                    + ") userId (" + userId
                    + ") purchaseRequestStatus (" + status + ")");

            switch (status) {
                case SUCCESSFUL:
                    final Receipt receipt = response.getReceipt();

                    // save User Provided User ID
                    mAmazonUserId = response.getUserData().getUserId();
                    mAmazonMarketPlace = response.getUserData().getMarketplace();

                    // Stores or revokes the receipt and, for a receipt that is not canceled,
                    // notifies fulfillment and refreshes the owned SKUs.
                    handlePurchase(response.getRequestId().toString(), receipt, response.getUserData());
                    break;

                case ALREADY_PURCHASED:
                    // No local state changes here, so the entitlement is restored only by purchase
                    // updates or the server.
                    Log.i(TAG, "onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer");
                    break;

                case INVALID_SKU:
                    Log.d(TAG, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                    final Set<String> invalidSkus = new HashSet<String>();
                    invalidSkus.add(response.getReceipt().getSku());
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
                    break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                    + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
                    + ") userId (" + response.getUserData().getUserId() + ")");
            final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    //save User Provided User ID
                    mAmazonUserId = response.getUserData().getUserId();
                    mAmazonMarketPlace = response.getUserData().getMarketplace();

                    // Each receipt takes the same path as a new purchase: canceled receipts are
                    // revoked and others saved. Because saving matches on receiptId, a receipt
                    // delivered again stays a single entry.
                    for (final Receipt receipt : response.getReceipts()) {
                        handlePurchase(response.getRequestId().toString(), receipt, response.getUserData());
                    }
                    // Paging requests pass false, asking only for changes since the last sync. The
                    // next page comes back to this method, so paging goes on until hasMore is
                    // false.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    }
                    break;
            }
        }
    };

    /**
     * Must run before any PurchasingService request. Sandbox mode is true only when the licensing
     * SDK reports exactly "SANDBOX".
     */
    public static void setupAmazonIAPOne() {
        // Register the PurchasingListener to receive callbacks from the Amazon IAP API.
        PurchasingService.registerListener(mContext, mPurchasingListener);
        mIsSandboxMode = "SANDBOX".equals(LicensingService.getAppstoreSDKMode());
    }

    /**
     * The three requests answer asynchronously in mPurchasingListener: the user id first matters
     * for the feed task, then receipt changes since the last sync, then product details for every
     * id in SKUS.
     */
    public static void onResumeAmazonIAPOne() {
        try {
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(false);
            PurchasingService.getProductData(getAllSkus());
        }
        catch (Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Passing true asks for the user's full purchase history instead of only the changes since the
     * last sync.
     */
    public static void ReSyncAllAmazonPurchases() {
        PurchasingService.getPurchaseUpdates(true);
    }

    /**
     * The answer goes to onProductDataResponse, which keeps details only for the two products.
     */
    public static void getProductDetailsFromAmazon(final String sku) {
        Set<String> productSkus = new HashSet<String>();
        productSkus.add(sku);
        PurchasingService.getProductData(productSkus);
    }

    /**
     * Returns the live set, so a caller that changes it also changes what onResumeAmazonIAPOne
     * requests.
     */
    public static Set<String>  getAllSkus() {
        return SKUS;
    }

    private static Set<String> SKUS = new HashSet<String> ();

    public static void onPauseAmazonDeactivate() {

    }

    /**
     * Entitlements and subscriptions get the same handling; receipts of any other product type are
     * ignored.
     */
    static void handlePurchase(String requestId, Receipt receipt, UserData userData){
        switch (receipt.getProductType()) {
            case ENTITLED:
                handleEntitlementPurchase(receipt, userData);
                break;
            case SUBSCRIPTION:
                handleEntitlementPurchase(receipt, userData);
                break;
        }
    }

    /**
     * The receipt is saved before fulfillment is reported. saveEntitlementPurchase catches its own
     * errors, so a failed save still reports FULFILLED. The Throwable catch covers an error from
     * notifyFulfillment.
     */
    static void grantEntitlementPurchase(final Receipt receipt, final UserData userData) {
        try {
            saveEntitlementPurchase(receipt, userData.getUserId());
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        } catch (Throwable th) {
            Log.e(TAG, "Failed to grant entitlement purchase, with error " + th.getMessage());
        }
    }

   /**
    * Keeps one entry per receiptId and user. A receipt seen again is removed and appended, so it
    * moves to the end of the array. The map is updated only for a new array, because an array
    * found in the map is the stored instance and is changed in place. The whole map is written to
    * disk after every call.
    */
   static void saveEntitlementPurchase(final Receipt receipt, final String currentUserId) {
       try {
           if (mAmazonReceipts == null) {
              mAmazonReceipts = new JSONObject();
           }

           JSONArray userIdReceipts;
           if(mAmazonReceipts.has(currentUserId)) {
               userIdReceipts = mAmazonReceipts.getJSONArray(currentUserId);
           }
           else {
               userIdReceipts = new JSONArray();
           }
           Boolean found = false;
           for(int i=0; i<userIdReceipts.length(); i++){
               JSONObject prevReceipt = userIdReceipts.getJSONObject(i);
               if(prevReceipt.getString("receiptId").equals(receipt.getReceiptId())) {
                   found = true;
                   userIdReceipts.remove(i);
                   userIdReceipts.put(receipt.toJSON());
                   break;
               }
           }
           if(!found) {
               userIdReceipts.put(receipt.toJSON());
               mAmazonReceipts.put(currentUserId, userIdReceipts);
           }
           saveReceiptHistory();
       }
       catch (Exception ex) {
           ex.printStackTrace();
       }
     }

    public static void deleteAllEntitlements() {
    }

    /**
     * A canceled receipt only removes the local entry. A live receipt is saved and fulfilled, and
     * the server is asked for owned SKUs using the shared listeners.
     */
    private static void handleEntitlementPurchase(final Receipt receipt, final UserData userData) {
        try {
            if (receipt.isCanceled()) {
                revokeEntitlement(receipt, userData.getUserId());
            }  else {
                grantEntitlementPurchase(receipt, userData);
                refreshPurhcases(mAppSettings.getBookmarkJSON(), listenersRefreshOwnedSkus);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Removes only the first entry with a matching receiptId and writes the file only if something
     * was removed. An unknown user or receipt changes nothing.
     */
    private static void revokeEntitlement(final Receipt receipt, final String currentUserId) {
        try {
            if (mAmazonReceipts != null) { //no receipts so it's already revoked
               if(mAmazonReceipts.has(currentUserId)) {
                    JSONArray userIdReceipts = mAmazonReceipts.getJSONArray(currentUserId);
                    Boolean found = false;
                    for (int i = 0; i < userIdReceipts.length(); i++) {
                        JSONObject prevReceipt = userIdReceipts.getJSONObject(i);
                        if (prevReceipt.getString("receiptId").equals(receipt.getReceiptId())) {
                            found = true;
                            userIdReceipts.remove(i);
                            break;
                        }
                    }
                    if(found) {
                        saveReceiptHistory();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The whole map is encrypted again and overwrites the file, since FileOutputStream truncates
     * it. Any error is printed and the file keeps its last content.
     */
    private static void saveReceiptHistory() {
        try {
            String cryptedString = HelperMethods.encryptText(mAmazonReceipts.toString(), mContext);
            File file = mContext.getFileStreamPath(RecieptsFile);
            OutputStream fo = new FileOutputStream(file);
            fo.write(cryptedString.getBytes(StandardCharsets.UTF_8));
            fo.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void clearReceiptHistory() {
    }

    /**
     * Does nothing while a subscription is active. The options are sign-in (only without an access
     * token) plus each product available for purchase, labelled with title and price. On TV the
     * labels go to TVDialogActivity, and the caller receives the choice under
     * DISPLAYUPGRADE_ACTION_ID.
     */
    public static void displayUpgradeMessage(final Activity activity) {
        if(hasActiveSubscription()) {
            return;
        }
        List<String> accountSignOptions = new ArrayList<>();

        if(!HelperMethods.hasAccessToken()) {
            accountSignOptions.add(activity.getString(R.string.signin));
        }

        if(Subscription1Month.AvailableForPurchase()) {
            accountSignOptions.add(Subscription1Month.ProductTitleWithPrice());
        }

        if(Subscription1Year.AvailableForPurchase()) {
            accountSignOptions.add(Subscription1Year.ProductTitleWithPrice());
        }

        // The click listener looks up the chosen label in this array by its index.
        CharSequence[] items = accountSignOptions.toArray(new CharSequence[accountSignOptions.size()]);

        if (HelperMethods.isTV(mContext)) {
            Intent myIntent = new Intent(activity, TVDialogActivity.class);
            myIntent.putExtra("arg_alert_id", ConstantValues.DISPLAYUPGRADE_ACTION_ID);
            myIntent.putExtra("arg_title", activity.getString(R.string.app_name));
            myIntent.putExtra("arg_desc", activity.getString(R.string.subscriptionrequestmessage));

            myIntent.putExtra("arg_icon", R.mipmap.ic_launcher);
            ArrayList<String> selectableButtons = new ArrayList<String>();
            selectableButtons.addAll(accountSignOptions);
            myIntent.putStringArrayListExtra("arg_buttons", selectableButtons);
            activity.startActivityForResult(myIntent, ConstantValues.DISPLAYUPGRADE_ACTION_ID);
        }
        else {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(R.string.subscriptionrequestmessage);
            alert.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choices are told apart by comparing label text, checking sign-in first, then
                    // monthly, then yearly; the first branch whose text matches wins.
                    if(items[which].equals(activity.getString(R.string.signin))) // setup account
                    {
                        HelperMethods.logAction(activity, mAppSettings, "Tapped Account Button");
                        // On TV the sign-in screen is started for a result under
                        // ACCOUNT_ACTION_ID; elsewhere the plain sign-in activity is started.
                        if (HelperMethods.isTV(activity)) {
                            Intent i = new Intent(activity, AccountSignInActvityTV.class);
                            activity.startActivityForResult(i, ConstantValues.ACCOUNT_ACTION_ID);
                        } else {
                            Intent i = new Intent(activity, AccountSignInActvity.class);
                            activity.startActivity(i);
                        }
                    }
                    else if (items[which].equals(Subscription1Month.ProductTitleWithPrice())) // Monthly
                    {
                        try {
                            JSONObject logData = new JSONObject();
                            logData.put("title", Subscription1Month.ProductTitle());
                            logData.put("id", Subscription1Month.ProductId());
                            HelperMethods.logAction(activity, mAppSettings, "Tapped Subscribe Button: " + Subscription1Month.ProductTitle(), logData.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The launch result is ignored; the outcome comes through
                        // purchasesUpdatedListener or mPurchasingListener.
                        purchaseProduct(Subscription1Month, activity);
                    }
                    else if (items[which].equals(Subscription1Year.ProductTitleWithPrice())) // Yearly
                    {
                        try {
                            JSONObject logData = new JSONObject();
                            logData.put("title", Subscription1Year.ProductTitle());
                            logData.put("id", Subscription1Year.ProductId());
                            HelperMethods.logAction(activity, mAppSettings, "Tapped Subscribe Button: " + Subscription1Year.ProductTitle(), logData.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        purchaseProduct(Subscription1Year, activity);
                    }
                }
            });
            AlertDialog alert11 = alert.create();
            alert11.show();
        }
    }
}
