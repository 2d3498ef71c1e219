/*
 * Google Play Billing front end for the game. On creation it registers six fixed in-app product
 * ids and builds a BillingManager, whose setup callback queries their SkuDetails into
 * mSkuDetailsList. A pay request from the engine maps its size and price to one of those ids and
 * launches the purchase flow. Completed purchases are signature-checked and posted to the URL held
 * in mLastPayUrl on a background thread. They are consumed on the UI thread when the server
 * answers "success" or "delete". mPurchasedTokens holds unconsumed tokens and blocks new purchases
 * while it is non-empty.
 */
package com.dalvedex.shermange;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalvedex.base.BaseActivity;
import com.dalvedex.util.BillingManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AppActivity extends BaseActivity{

    private static final String TAG = "zyclog";
    private BillingManager mBillingManager;
    /**
     * Target of the verification POST. It is overwritten by login status changes (loginCheckInfo)
     * and by pay requests (userName), so whichever came last wins.
     */
    private String mLastPayUrl = "";
    private boolean iap_is_ok = false;
    private final String mPayCode = "shermange";

    private ArrayList<String> sku_list;
    /**
     * Tokens from the latest purchases update; each one is removed only when its consume succeeds.
     */
    private HashSet<String> mPurchasedTokens;
    private List<SkuDetails> mSkuDetailsList;

    public AppActivity(){
        sku_list = new ArrayList<>();
        mPurchasedTokens = new HashSet<>();
        mSkuDetailsList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"App Activity Start");
        super.onCreate(savedInstanceState);
        // Product ids take the form size_price_paycode, for example "6_0_" plus mPayCode.
        // IntentPayActivity rebuilds the same form to find the matching SkuDetails.
        sku_list.add("6_0_"+ mPayCode);
        sku_list.add("69_0_"+ mPayCode);
        sku_list.add("129_0_"+ mPayCode);
        sku_list.add("327_0_"+ mPayCode);
        sku_list.add("648_0_"+ mPayCode);
        sku_list.add("45_1_"+ mPayCode);

        mBillingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                iap_is_ok = true;
                //当billingClient准备好之后，查询商品详情
                handleManagerAndUiReady();
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {

                Log.d(TAG,"Purchases ok,size: " + purchases.size());
                // The set is rebuilt on each update, so it holds only what Google Play just
                // reported, including pending purchases that handlePurchase then skips.
                mPurchasedTokens.clear();
                // 核对绑定对象，根据支付策略，消耗或是订阅
                for(Purchase res : purchases){
                    mPurchasedTokens.add(res.getPurchaseToken());
                    handlePurchase(res);
                }

            }

            @Override
            public void onConsumeFinished(BillingResult billingResult, String purchaseToken) {
                // Only a successful consume clears the token. On failure the token stays in the
                // set and keeps blocking IntentPayActivity.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    mPurchasedTokens.remove(purchaseToken);
                    Log.d(TAG,"Consumption successful.");
                }else{
                    Log.e(TAG,"Error while consuming:" + billingResult.getResponseCode());
                }
            }
        });
    }

    // 处理一笔交易
    private void handlePurchase(Purchase purchase) {
        // Pending or unspecified purchases are left alone, and their tokens stay in
        // mPurchasedTokens until a later update.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.e(TAG,"Purchase still pending");
            return;
        }

        // 校验签名
        if (!mBillingManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.e(TAG,"Got a purchase: %s : but signature is bad. Skipping...");
            return;
        }

        // Consumption does not happen here; it waits for the server's answer in
        // callGooglePayVerify.
        callGooglePayVerify(purchase,mLastPayUrl);

    }

    // 当Pay内容加载完毕，查询本地产品信息
    private void handleManagerAndUiReady() {

        // Clearing first means a retry replaces entries rather than duplicating them. The list
        // stays empty until the asynchronous response arrives, and an empty or failed response
        // leaves it empty.
        mSkuDetailsList.clear();
        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, sku_list,  new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.d(TAG,"official callback sku details response,details count: " + (skuDetailsList == null ? 0 : skuDetailsList.size()));
                int responseCode = billingResult.getResponseCode();
                if(responseCode == BillingClient.BillingResponseCode.OK){
                    Log.d(TAG,"onSkuDetailsResponse OK");
                    if(skuDetailsList == null || skuDetailsList.isEmpty()){
                        Log.e(TAG,"Found null or empty SkuDetails");
                        return;
                    }
                    mSkuDetailsList.addAll(skuDetailsList);

                }else{
                    //query by android OS fail....
                    Log.e(TAG,"SkuDetailsQuery failed,response code: " + responseCode);
                }
            }
        });
    }

    @Override
    public void androidAccountLoginStatusChanged(final  String channel, final int code, final  String userName, int parame, final String extData, final String info, String loginCheckInfo) {
        Log.d(TAG,"androidAccountLoginStatusChanged");
        // loginCheckInfo becomes the verification URL. A positive code queries purchases on the UI
        // thread, so unconsumed purchases from earlier sessions get verified.
        mLastPayUrl = loginCheckInfo;
        if(code > 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBillingManager.queryPurchases();
                }
            });
        }
    }

    /**
     * Overrides the base failure report, so this login request sends no callback to the native
     * layer.
     */
    @Override
    public void IntentLoginActivity() {
        //用户主动尝试登录，没有预先绑定账户信息

        Log.d(TAG,"IntentLoginActivity");
    }

    @Override
    public void IntentPayActivity(final String devOrderId, final String userName, final int channelId, final String gameName, final String iapItemName, final int sizeIndex, final int price, final String iapSign) {
        Log.d(TAG,"IntentPayActivity start");
        mLastPayUrl = userName;

        if(iap_is_ok == false){
            showDialog("Caution", "Google Play Init failed");
            Log.e(TAG,"!iap_is_ok");
            return;
        }

        // 当没有本地详细数据时，尝试再拉一次
        if(mSkuDetailsList.isEmpty()){
            // With no product details the request fails, and a new query starts so that a later
            // pay attempt can succeed.
            showDialog("Error", "Query item details failed");
            Log.d(TAG,"Empty SkuDetailsList result when start activity,retry when intent pay");
            handleManagerAndUiReady();
            return;
        }

        // Integer division maps the engine's size index to the id prefix. sizeIndex 600 with price
        // 0 gives "6_0_" plus mPayCode; 4500 with price 1 gives "45_1_" plus mPayCode.
        String sku = sizeIndex/100 + "_" + price + "_" + mPayCode;
        // Handed to launchPurchaseFlow. For example, order "A1", channel 3 and price 0 give
        // "A1#3#0".
        String extraData = devOrderId + "#"+channelId + "#" + price;

        //存在未消耗的交易时重新查询
        if(!mPurchasedTokens.isEmpty()){
            // An unconsumed purchase blocks new ones, so purchases are queried again and the
            // second emptiness test below decides. If tokens remain, the request ends without
            // launching a flow or showing a dialog.
            Log.e(TAG,"consuming tokens existed,check...");
            mBillingManager.queryPurchases();
        }

        if(mPurchasedTokens.isEmpty()){
            Log.d(TAG,"purchased tokens empty");
            SkuDetails findRes = null;
            for(SkuDetails detail : mSkuDetailsList){
                if(detail.getSku().equals(sku)){
                    findRes = detail;
                    break;
                }
            }

            // An id with no queried details, such as a size and price pair not in sku_list, ends
            // the request with only a log entry.
            if(findRes == null){
                Log.e(TAG,"intent to pay,but found no relative skuDetails");
                return;
            }

            mBillingManager.launchPurchaseFlow(findRes, extraData);
        }
    }

    // 消费或是订阅，需要主动向你的后台进行确认
    private boolean callGooglePayVerify(Purchase purchase,String uriAPI) {

        // The HTTP round trip runs on a new thread, which keeps network work off the UI thread.
        // The method returns false at once, before any answer arrives.
        final Runnable runnable = new Runnable() {
            public void run() {
                try {
                    HttpPost request = new HttpPost(uriAPI);
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("originalJson", purchase.getOriginalJson()));
                    params.add(new BasicNameValuePair("signature", purchase.getSignature()));
                    // The purchase's original JSON and its signature are posted as UTF-8 form
                    // fields, so the server can check them itself.
                    request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    HttpResponse response = new DefaultHttpClient().execute(request);
                    String result = EntityUtils.toString(response.getEntity());
                    // "success" and "delete", in any letter case, both consume the purchase on the
                    // UI thread. Any other answer, or an I/O error, leaves it unconsumed with its
                    // token still in mPurchasedTokens.
                    if (result.equalsIgnoreCase("success")) {
                        Log.d(TAG,"callGooglePayVerify success");
                        //消耗品等待服务器返回，再进行消去
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBillingManager.consumeAsync(purchase);
                            }
                        });

                    }else if(result.equalsIgnoreCase("delete")){
                        Log.e(TAG,"callGooglePayVerify delete");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBillingManager.consumeAsync(purchase);
                            }
                        });
                    }else {
                        Log.e(TAG,"callGooglePayVerify failed");
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Modal message with a single OK button that only dismisses it.
     */
    public void alert(final String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "activity destroying");
        // The manager is null if the activity is destroyed before onCreate built it, so it is
        // released only when present.
        if(mBillingManager != null)
            mBillingManager.destroy();
        super.onDestroy();
    }
}
