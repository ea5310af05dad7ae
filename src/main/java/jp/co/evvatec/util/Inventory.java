/*
 * Keyed by getSku(): a second purchase with the same SKU replaces the first. getPurchase gives
 * null for an SKU not owned or dropped by verification.
 */
package jp.co.evvatec.util;

import java.util.HashMap;

/**
 * Items owned in the store, by SKU.
 */
public class Inventory
{
	private final HashMap<String,Purchase> purchases = new HashMap<String,Purchase>();

	void addPurchase(Purchase purchase)
	{
		purchases.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku)
	{
		return purchases.get(sku);
	}
}
