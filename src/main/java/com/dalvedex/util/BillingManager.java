package com.dalvedex.util;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store ("the Google Play Billing Library"), as well as retries
 * connecting to the service in case the connection is lost.
 */
public class BillingManager implements PurchasesUpdatedListener {
	/**
	 * Base64 text of the Play Console licensing public key, handed to Security.verifyPurchase; a
	 * wrong value makes every signature check return false.
	 */
	private static final String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArIXWtYNhuNaKRsNGbgmj7XAcZAGEzXWqhIjsVAEe07koWrDjTAJMNlIV359rZroFdyn5dFDl8xvyBqrkomiDRu1+kJIlRLTiRTy2DQfm/PgfrnjEJ4cTlGrkpeHCkj46vP5s0fEeNx37xzc1AFUWMlwCCoh/7++Ks9iEfUYf2OoufBO8EkaPjndC+wcdAL9R+/1mfIVu8WO3B6NpE82rVJlcf5BqyUgRrE7ZAEyZ13fB8r2wCTiT9QH9+UN3EPieJbXmS4vnwBSkjRymJdYjp+rwBBlYiqvFznxmmLOsRx8+DU+FbR2gQpa2i0PGKhp8D3TJ4xMj6A1IAUlZRegmIQIDAQAB";
	private static final String TAG = "zyclog";

	/**
	 * A reference to BillingClient
	 **/
	private BillingClient mBillingClient;

	/**
	 * True if billing service is connected now.
	 */
	private boolean mIsServiceConnected;

	private final BillingUpdatesListener mBillingUpdatesListener;

	private final Activity mActivity;

	/*
	 * Tokens of the purchases that are already scheduled to be consumed,
	 * so each purchase is consumed only once.
	 */
	private Set<String> mTokensToBeConsumed = new HashSet<>();

	public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;
	/**  For result of billing client setup finished */
	private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;


	/**
	 * Listener to the updates that happen when purchases list was updated or consumption of the
	 * item was finished
	 */
	public interface BillingUpdatesListener {
		void onPurchasesUpdated(List<Purchase> purchases);
		void onBillingClientSetupFinished();
		void onConsumeFinished(BillingResult result, String token);
	}

	public BillingManager(Activity activity,final BillingUpdatesListener updatesListener) {
		mActivity = activity;
		mBillingUpdatesListener = updatesListener;
		// Pending purchases must be enabled for build() to succeed; purchases then reach
		// onPurchasesUpdated below.
		mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
		startServiceConnection(new Runnable() {
			@Override
			public void run() {
				mBillingUpdatesListener.onBillingClientSetupFinished();
				Log.d(TAG, "Google Play Connection Setup successful");

			}
		});
	}

	/**
	 * Handle a callback that purchases were updated from the Billing library
	 */
	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// Receives both live purchase-flow results and query results routed from
		// onQueryPurchasesFinished; only OK reaches the listener.
		Log.d(TAG, "Query purchases or google pay flow finished");
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			mBillingUpdatesListener.onPurchasesUpdated(purchases);

		} else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// Handle an error caused by a user cancelling the purchase flow.
			Log.e(TAG, "user cancelled the purchase flow");
		} else {
			// Handle any other error codes.
			Log.e(TAG, "purchase flow failed:" + result.getResponseCode());
		}
	}

	/**
	 * Start a purchase flow
	 */
	public void launchPurchaseFlow(SkuDetails details, String orderId) {
		Log.d(TAG, "launch google pay flow");
		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
		builder.setObfuscatedAccountId(orderId);//Specifies an optional obfuscated string that is uniquely associated with the user's account in your app.
		BillingFlowParams purchaseParams = builder.setSkuDetails(details).build();
		BillingResult response = mBillingClient.launchBillingFlow(mActivity, purchaseParams);
		if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.e(TAG, "Unable to buy item,launchBillingFlow response error");
		}

	}

	/**
	 * Query in-app purchases and deliver the result through the listener
	 */
	public void queryPurchases() {
		Runnable queryToExecute = new Runnable() {
			@Override
			public void run() {
				// Listener that's called when we finish querying the purchases
				PurchasesResponseListener listener = new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
						onQueryPurchasesFinished(billingResult, list);
					}
				};
				Log.d(TAG, "Querying inApp purchases");
				mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
			}
		};
		executeServiceRequest(queryToExecute);
	}

	/**
	 * Handle the result of querying purchases
	 */
	private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases) {


		// purchases must be non-null here, since size() is read before the response code is
		// checked.
		Log.d(TAG, "Query Purchases finished response,purchases count:" + purchases.size());
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.e(TAG, "Query purchases result was bad,error code:" + result.getResponseCode());
		} else {
			// Report the list of purchases
			onPurchasesUpdated(result, purchases);
		}

	}

	/**
	 * Start a connection to Google Play Billing service.
	 */
	private void startServiceConnection(final Runnable executeOnSuccess) {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				final int responseCode = billingResult.getResponseCode();
				Log.d(TAG, "Setup finished. Response code: " + responseCode);
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					// Set before the callback runs so requests issued from inside it execute
					// directly instead of starting another connection.
					mIsServiceConnected = true;
					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				}
				// Stored after the success callback has run, so the code stays
				// BILLING_MANAGER_NOT_INITIALIZED while onBillingClientSetupFinished executes.
				mBillingClientResponseCode = responseCode;
			}

			@Override
			public void onBillingServiceDisconnected() {
				mIsServiceConnected = false;
			}

		});
	}

	/**
	 * Verify a purchase.
	 *
	 * @param signedData is a string of json data for the purchase.
	 * @param signature  signature of the signed data.
	 * @return true if the signature is valid
	 */
	public boolean verifyValidSignature(String signedData, String signature) {
		try {

			// Any exception, including bad Base64 or a malformed signature, is reported as an
			// invalid purchase rather than thrown.
			return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);

		} catch (Exception e) {
			Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
			return false;
		}
	}

	/**
	 * Retrieves the details of an in-app item.
	 *
	 * @param itemType    in-app item type. Either "inapp" or "subs"
	 * @param skuList     sku list item of item type
	 * @param listener    listener to execute logic when query finished
	 */
	public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList,
									 final SkuDetailsResponseListener listener) {
		Runnable queryRequest = new Runnable() {
			@Override
			public void run() {
				// Creates a new SkuDetailsParams.Builder instance
				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				// Specify a list of sku names and the product type of the skus.
				params.setSkusList(skuList).setType(itemType);
				mBillingClient.querySkuDetailsAsync(params.build(),
						new SkuDetailsResponseListener() {
							@Override
							public void onSkuDetailsResponse(BillingResult billingResult,
															 List<SkuDetails> skuDetailsList) {
								listener.onSkuDetailsResponse(billingResult, skuDetailsList);
							}
						});
			}
		};
		executeServiceRequest(queryRequest);
	}

	/**
	 * Consumes a purchase once; repeat calls with a token still pending are ignored until the
	 * consume response arrives.
	 */
	public void consumeAsync(final Purchase purchase) {
		// If we've already scheduled to consume this purchase - we're done.
		if (mTokensToBeConsumed.contains(purchase.getPurchaseToken())) {
			Log.e(TAG, "Token was already scheduled to be consumed - skipping...");
			return;
		}
		// Mark this token as pending consumption
		mTokensToBeConsumed.add(purchase.getPurchaseToken());
		ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult result, String purchaseToken) {
				// The token is released on any result, including failure, so a later call may
				// retry the same purchase.
				mTokensToBeConsumed.remove(purchaseToken);
				mBillingUpdatesListener.onConsumeFinished(result, purchaseToken);
			}
		};

		// Creating a runnable with the request to execute in the connection established callback
		Runnable executeServiceRequest = new Runnable() {
			@Override
			public void run() {
				ConsumeParams params =
						ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
				mBillingClient.consumeAsync(params, onConsumeListener);
			}
		};

		// If billing service was connected, we execute the request immediately
		// Otherwise, we make the connection first, and then execute the request
		executeServiceRequest(executeServiceRequest);
	}

	/**
	 * Runs the request now when connected; otherwise it becomes the success callback of a new
	 * connection, so it is dropped if that setup does not return OK.
	 */
	private void executeServiceRequest(Runnable runnable) {
		if (mIsServiceConnected) {
			runnable.run();
		} else {
			// If billing service was disconnected, we try to reconnect 1 time
			startServiceConnection(runnable);
		}
	}
	/**
	 * Clear the resources
	 */
	public void destroy() {
		Log.d(TAG, "Destroying the manager.");
		// The client is cleared only when it was ready; a client that never connected stays set
		// and endConnection is not called.
		if (mBillingClient != null && mBillingClient.isReady()) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}


}
