/*
 * Parsed once at construction. JSON without productId throws JSONException, while a missing
 * purchaseToken becomes an empty string. token stays package-private for IabHelper.consumeAsync.
 */
package jp.co.evvatec.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought in the store, read from the purchase data that the store signed.
 */
public class Purchase
{
	private final String sku;
	final String token;

	Purchase(String purchaseData) throws JSONException
	{
		JSONObject json = new JSONObject(purchaseData);
		sku = json.getString("productId");
		token = json.optString("purchaseToken");
	}

	public String getSku()
	{
		return sku;
	}
}
