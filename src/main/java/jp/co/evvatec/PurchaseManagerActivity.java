/*
 * Runs one in-app billing request in a short-lived full-screen landscape activity and reports the
 * outcome to a Unity object by message. The static entry points store the request kind, item index
 * and observer name in static fields and then start the activity. onCreate builds the billing
 * helper, and once setup succeeds the setup listener reads those fields to launch either a
 * purchase flow or an inventory query. A purchase may be followed by a consume call, and each
 * completion listener closes the activity when its step ends.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.evvatec.util.IabHelper;
import jp.co.evvatec.util.IabResult;
import jp.co.evvatec.util.Inventory;
import jp.co.evvatec.util.Purchase;

public class PurchaseManagerActivity extends Activity
{
	/**
	 * Set by startPurchase and used as the Unity target of every UnitySendMessage call in this
	 * class.
	 */
	public static String observerObjectName  = ""; //オブザーバーオブジェクト名
	/**
	 * Maps "ja" or "en" to its toast strings, indexed by RESTORE_SUCCESS_STRING and
	 * NO_ITEM_STRING; rebuilt on each onCreate.
	 */
	private static HashMap<String,String[]> stringData; //各種言語文字列管理
	private static String language                  = "ja"; //使用言語設定
	/**
	 * Static so that a value set by purchaseRequest or restoreRequest before the activity exists
	 * is still there when the setup listener reads it. Nothing here resets it to NONE, so the next
	 * start repeats the last request kind.
	 */
	private static RequestFlagEnum requestFlag      = RequestFlagEnum.NONE; //リクエストフラグ
	/**
	 * Index into purchaseItems for a purchase; restoreRequest leaves it unchanged.
	 */
	private static int requestParam                 = 0; //パラメーター
	private IabHelper mHelper;
	private final int RESTORE_SUCCESS_STRING        = 0;
	private final int NO_ITEM_STRING                = 1;
	private final String SKU_SPECIAL_QUESTION       = "jp.co.evvatec.physics.00";
	private final String SKU_SECRET_QUESTION        = "jp.co.evvatec.physics.01";
	private final String PURCHASE_SUCCESS_EVENT     = "OnPurchaseFinishedListener"; //購入成功時のイベント名
	private final String PURCHASE_ERROR_EVENT       = "OnPurchaseErrorListener"; //購入失敗時のイベント名
	private final String QUERY_INVENTORY_SUCCESS_EVENT = "OnQueryInventoryFinished"; //在庫調査成功時のイベント名
	private final String QUERY_INVENTORY_ERROR_EVENT   = "OnQueryInventoryErrorListener"; //在庫調査失敗時のイベント名
	
	/**
	 * Position i maps to this SKU, and Unity receives it as "Item" + i, so reordering the array
	 * changes the names Unity sees.
	 */
	private final String[] purchaseItems = 
	{
		SKU_SPECIAL_QUESTION,
		SKU_SECRET_QUESTION
	};
	
	/**
	 * Must have the same length as purchaseItems, because the purchase listener reads both arrays
	 * with the same index.
	 */
	private final boolean[] consumeFlag  = new boolean[]
	{
		false, //デフォルトで false 以外ならば、消費処理を行う
		false
	};
	
	/**
	 * Passed to launchPurchaseFlow; onActivityResult hands every result to the helper so it can
	 * match this code.
	 */
	private final int REQUEST_CODE                  = 10000;
	/**
	 * The pieces are joined in array order by createPublicKey into the key handed to IabHelper.
	 */
	private String[] publicKeySource                =
	{
		"YOUR_BASE64_PUBLIC_KEY_PLACEHOLDER"
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//初期化
		PurchaseManagerActivity.stringData  = new HashMap<String,String[]>();
		PurchaseManagerActivity.stringData.put("ja",new String[]{"リストア完了","購入したアイテムがありません "});
		PurchaseManagerActivity.stringData.put("en",new String[]{"Restore complete","You have not bought any items"});
	    PurchaseManagerActivity.language    = getLanguage();
	    // Window feature and flags are requested before super.onCreate, before any content is
	    // created.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    super.onCreate(savedInstanceState);
	    // Setup is asynchronous; the stored request is started from iabSetupFinishedListener, not
	    // here.
	    this.initializeIabHelper();
	    Log.d("Unity","onCreate called");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy() 
	{
	    super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The helper takes the results of the purchase flow it started; any result it does not
		// handle goes to the default handler.
		if(!mHelper.handleActivityResult(requestCode, resultCode, data))
		{
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	/*
	戻るキー入力を無効にする
	*/
	public boolean dispatchKeyEvent(KeyEvent event)
	{	
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		else
		{
			super.dispatchKeyEvent(event);
		}
		
		return false;
	}	
	
	/*
	購入アクティビティ起動
	@_activity 起動アクティビティ
	@_observerObjectName オブザーバーオブジェクト名
	*/
	public static void startPurchase(Activity _activity,String _observerObjectName)
	{
		// Stored statically before the launch because the new activity instance reads the observer
		// only from this field.
		observerObjectName = _observerObjectName;
		Intent intent      = new Intent(_activity.getApplicationContext(),PurchaseManagerActivity.class);
		_activity.startActivity(intent);
	}
	
	/*
	購入リクエスト
	@_observerObjectName オブザーバーオブジェクト名
	@_activity 起動アクティビティ
	@_itemNumber アイテム番号
	*/
	public static void purchaseRequest(Activity _activity,String _observerObjectName,int _itemNumber)
	{
		// Flag and index must be set before startPurchase, since the setup listener reads them
		// after the activity starts.
		requestFlag  = RequestFlagEnum.REQUEST_PURCHASE;
		requestParam = _itemNumber;
		startPurchase(_activity,_observerObjectName);
	}
	
	/*
	復元リクエスト
	@_activity 起動アクティビティ
	@_observerObjectName オブザーバーオブジェクト名
	*/
	public static void restoreRequest(Activity _activity,String _observerObjectName)
	{
		// requestParam keeps its old value; a restore uses only the flag.
		requestFlag  = RequestFlagEnum.REQUEST_RESTORE;
		startPurchase(_activity,_observerObjectName);
	}
	
	/********************購入処理*********************/
	
	/*
	購入リクエスト
	@_itemNumber アイテム番号
	*/
	private void _purchaseRequest(int _itemNumber)
	{
		// An index of purchaseItems.length or more, e.g. 2 with the two SKUs here, logs and closes
		// the activity without sending any Unity message.
		if(_itemNumber >= purchaseItems.length)
		{
			Log.d("Unity","[##PURCHASE REQUEST ERROR##]");
			this.finish();
		}
		else
		{
			String item = purchaseItems[_itemNumber];
			// The result comes back through onActivityResult into purchaseFinishedListener.
			mHelper.launchPurchaseFlow(this,item, REQUEST_CODE,purchaseFinishedListener);
		}
	}
	
	/*
	復元リクエスト
	*/
	private void _restoreRequest()
	{
		// The inventory query is started on the UI thread through itemCheckAction.
		runOnUiThread(itemCheckAction);
	}
	
	/********************処理*********************/
	
	/*
	起動完了時
	*/
	private IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener()
	{
		public void onIabSetupFinished(IabResult result)
		{
			// The stored request is dispatched only after a successful setup; on failure the
			// activity closes without notifying Unity. With the flag still NONE, no case matches
			// and the activity stays open.
			if(result.isFailure() == false && mHelper != null)
			{
				Log.d("Unity","switch >>");
				switch(requestFlag)
				{
					case REQUEST_PURCHASE:
					{
						_purchaseRequest(requestParam);
						break;
					}
					case REQUEST_RESTORE:
					{
						_restoreRequest();
						break;
					}
				}
			}
			else
			{
				Log.d("Unity","[##PURCHASE ERROR##]IabHelper setup error...");
				PurchaseManagerActivity.this.finish();
			}
		}
	};
	
	/*
	購入完了時
	*/
	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result,Purchase info)
		{
			// Stays -1 unless the bought SKU has its consumeFlag set, which decides between
			// finishing now and consuming first.
			int consume = -1; //消費するアイテム番号
			if(result.isFailure() == false && mHelper != null)
			{
				// Finds the bought SKU's position to report it, e.g. the second SKU is sent as
				// "Item1".
				for(int i = 0; i < purchaseItems.length; i++)
				{
					if(info.getSku().equals(purchaseItems[i]))
					{
						if(consumeFlag[i] == true) consume = i;
						UnityPlayer.UnitySendMessage(observerObjectName,PURCHASE_SUCCESS_EVENT,"Item" + i);
						break;
					}
				}
			}
			else
			{
				Log.d("Unity","[##PURCHASE ERROR##]purchase error...");
				UnityPlayer.UnitySendMessage(observerObjectName,PURCHASE_ERROR_EVENT,"");
			}
			
			// While a consume is pending the activity stays open until consumeFinishedListener
			// finishes it.
			if(consume == -1)
			{
				PurchaseManagerActivity.this.finish();
			}
			else
			{
				mHelper.consumeAsync(info,consumeFinishedListener);
			}
		}
	};
	
	/*
	在庫調査完了時
	*/
	private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result,Inventory inv)
		{
			if(result.isFailure() == false && mHelper != null)
			{
				// Builds a comma-separated list of owned items in purchaseItems order, e.g.
				// "Item0,Item1" when both are owned or "Item1" when only the second is.
				String param = "";
				for(int i = 0; i < purchaseItems.length; i++)
				{
					if(inv.getPurchase(purchaseItems[i]) != null)
					{
						if(param.equals("") == false) param += ",";
						param += "Item" + i;
					}
				}
				
				int resultMessage = RESTORE_SUCCESS_STRING;
				// An empty list selects the no-items toast, in the language chosen in onCreate.
				if(param.equals("") == true) resultMessage = NO_ITEM_STRING;
				showToastMessage(stringData.get(PurchaseManagerActivity.language)[resultMessage],Toast.LENGTH_SHORT);
				Log.d("Unity","[PURCHASE LOG]query inventory success --> " + param);
				// Unity receives the list even when it is empty.
				UnityPlayer.UnitySendMessage(observerObjectName,QUERY_INVENTORY_SUCCESS_EVENT,param);
			}
			else
			{
				Log.d("Unity","[##PURCHASE ERROR##]query inventory error...");
				UnityPlayer.UnitySendMessage(observerObjectName,QUERY_INVENTORY_ERROR_EVENT,"");
			}
			
			// Runs after either outcome, so each query ends the activity.
			PurchaseManagerActivity.this.finish();
		}
	};

	/*
	アイテム消費完了時
	*/
	private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase,IabResult result)
		{
			// The consume outcome is only logged; Unity was already told of the purchase before
			// consuming began.
			if(result.isFailure())
		    {
		        Log.d("Unity","[##PURCHASE ERROR##]consume error...");
		    }
		    else
		    {
		    	Log.d("Unity","[PURCHASE LOG]consume success");
		    }
			
			PurchaseManagerActivity.this.finish();
		}
	};
	
	/*
	アイテム所有確認アクション
	*/
	private Runnable itemCheckAction = new Runnable()
	{
		public void run()
		{
			// When this check fails no query starts, so no listener runs to finish the activity.
			if(observerObjectName != "")
			{
				ArrayList<String> skus = new ArrayList<String>();
				for(int i = 0; i < purchaseItems.length; i++) skus.add(purchaseItems[i]);
				
				// The inventory result is delivered to queryInventoryFinishedListener.
				mHelper.queryInventoryAsync(true,skus,queryInventoryFinishedListener);
			}
		}
	};
	
	private void initializeIabHelper()
	{
		// The key is built before setup, and the startSetup callback drives the rest of the flow.
		this.mHelper = new IabHelper(this,this.createPublicKey(this.publicKeySource));
	    this.mHelper.startSetup(this.iabSetupFinishedListener);
	}
	
	private String createPublicKey(String[] _source)
	{
		// Concatenates the pieces in array order; an empty array gives an empty key.
		String publicKey = "";
		for(int i = 0; i < _source.length; i++)
		{
			publicKey += _source[i];
		}
		
		return publicKey;
	}
	
	private void showToastMessage(final String _message,final int _length)
	{
		final Activity activity = this;
		// Posted to the UI thread so the listeners can call this method directly.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(activity,_message,_length).show();
			}
		});
	}
	
	//使用言語種別取得
	private String getLanguage()
	{
		String stringLang = "ja";
		// Only a default locale equal to Locale.JAPAN (ja_JP) selects "ja"; any other, including
		// "ja" without a country, gives "en".
		if(!Locale.JAPAN.equals(Locale.getDefault()))
		{
			stringLang = "en";
		}
		
		return stringLang;
	}
	
	//リククエストフラグ(enum)
	private enum RequestFlagEnum
	{
		REQUEST_PURCHASE,
		REQUEST_RESTORE,
		/**
		 * The initial value; with it, a successful setup starts no request.
		 */
		NONE
	}
}
