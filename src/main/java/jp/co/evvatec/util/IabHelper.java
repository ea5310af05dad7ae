/*
 * startSetup must finish first, because onServiceConnected sets mService, which every other call
 * uses. Before that, or after a disconnect, mService is null, and the try blocks turn the
 * resulting NullPointerException into IABHELPER_SEND_INTENT_FAILED or IABHELPER_REMOTE_EXCEPTION.
 * A purchase takes two steps: launchPurchaseFlow stores mRequestCode and mPurchaseListener, and
 * the owning Activity must pass its onActivityResult to handleActivityResult. queryInventoryAsync
 * and consumeAsync each start a new thread and post their answer to the UI thread through
 * mHandler.
 */
package jp.co.evvatec.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3 of its interface): binds it, checks that
 * in-app billing is supported, launches a purchase, reads the owned items and consumes them.
 * A purchase counts only when the store's signature of it verifies against the app's public key.
 * The async calls do their work on a thread of their own and answer on the UI thread.
 */
public class IabHelper
{
	/**
	 * 0 and 3 are response codes from the store; the negative codes are set only by this class.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	private final Context mContext;
	/**
	 * A Base64 X.509 public key, decoded again at every verification.
	 */
	private final String mSignatureBase64;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService mService;
	/**
	 * Request code of the purchase in flight; together with mPurchaseListener it ties a result to
	 * that purchase.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Keeps the application context, so the helper holds no Activity; bindService and
		// getPackageName go through it.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/*
	課金サービスに接続し、アプリ内課金に対応しているか確認する
	*/
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		ServiceConnection connection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try
				{
					// Answers on the thread that delivers onServiceConnected, the main thread on
					// Android. Any exception becomes IABHELPER_REMOTE_EXCEPTION.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (Exception e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response));
			}

			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};
		// The package is set because bindService rejects implicit service intents on newer Android
		// versions.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// False when no service matches, for example when the store is absent. In that case the
		// listener is called before startSetup returns, whereas success is reported later from
		// onServiceConnected.
		if(!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
		}
	}

	/*
	購入画面を起動する。結果は handleActivityResult から listener に届く
	*/
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		try
		{
			// The developer payload is an empty string.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			// A missing RESPONSE_CODE counts as OK, and a null bundle as IABHELPER_BAD_RESPONSE.
			int response = getResponseCode(buyIntentBundle);
			if(response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only once the buy intent is in hand; a non-OK response returns without
			// touching an earlier pending listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The store's screen reports back to act.onActivityResult with this requestCode, which
			// handleActivityResult checks.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (Exception e)
		{
			// Cleared so a later result for this request code is not delivered to a purchase that
			// never started.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED), null);
		}
	}

	/*
	購入画面の結果を処理する。自分の要求でなければ false
	*/
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// False lets the caller handle the result itself. This also happens when no purchase is
		// pending, for example on a second delivery after the listener was cleared.
		if(requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the callback, so each purchase is answered once and the listener may
		// start a new purchase.
		mPurchaseListener = null;
		// Any result other than RESULT_OK, or missing data, is reported as
		// IABHELPER_USER_CANCELLED.
		if(resultCode != Activity.RESULT_OK || data == null)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
			return true;
		}
		int response = getResponseCode(data.getExtras());
		Purchase purchase = null;
		if(response == BILLING_RESPONSE_RESULT_OK)
		{
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			// Example: the store says OK but the signature fails, so the listener gets -1003 and a
			// null purchase.
			if(purchase == null) response = IABHELPER_VERIFICATION_FAILED;
		}
		listener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	/*
	所有アイテムを調べる。querySkuDetails が true ならアイテム情報も問い合わせる
	*/
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				final Inventory inv = new Inventory();
				int response;
				try
				{
					String packageName = mContext.getPackageName();
					// The continuation token is null and no continuation is followed, so only the
					// items this one call returns are read.
					Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
					response = getResponseCode(owned);
					if(response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
					{
						Bundle query = new Bundle();
						// A null moreSkus throws here and ends up as IABHELPER_REMOTE_EXCEPTION.
						query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
						// Only the response code of the details query is used; nothing from it
						// goes into the inventory. A failure here replaces the result even though
						// the owned items were read successfully.
						response = getResponseCode(mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query));
					}
					if(response == BILLING_RESPONSE_RESULT_OK)
					{
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// Items whose signature fails are dropped after verifiedPurchase logs
						// them. The listener always receives inv, possibly partly filled, whatever
						// the result.
						for(int i = 0; i < data.size(); i++)
						{
							Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
							if(purchase != null) inv.addPurchase(purchase);
						}
					}
				}
				catch (Exception e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response);
				// Posted to the main looper so the listener runs on the UI thread.
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/*
	アイテムを消費する
	*/
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				int response;
				try
				{
					// Uses the token read from the purchase data; a response of 0 means the store
					// consumed it.
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.token);
				}
				catch (Exception e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response);
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private static int getResponseCode(Bundle bundle)
	{
		// Example: a bundle without RESPONSE_CODE gives 0, and a null bundle gives -1002.
		return bundle == null ? IABHELPER_BAD_RESPONSE : bundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
	}

	/*
	署名を公開鍵で検証し、正しければ購入情報を返す。正しくなければ null
	*/
	private Purchase verifiedPurchase(String purchaseData, String signature)
	{
		try
		{
			// Any failure, such as bad Base64, a bad key or a null signature, goes to the catch,
			// and the method returns null after logging.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the UTF-8 bytes of the purchase JSON exactly as received, so
			// the string must reach here unaltered.
			verifier.update(purchaseData.getBytes("UTF-8"));
			if(verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				// The Purchase constructor throws JSONException on unreadable data, caught below,
				// so that case also gives null.
				return new Purchase(purchaseData);
			}
		}
		catch (Exception e)
		{
			// a key, signature or purchase data that cannot be read fails as well
		}
		// Reached both when verify() is false and after any exception.
		Log.w("IabHelper", "signature verification failed: " + purchaseData);
		return null;
	}
}
