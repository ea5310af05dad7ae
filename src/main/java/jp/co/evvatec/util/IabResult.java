/*
 * Wraps one int; isFailure() is true for every code but 0, store errors and IabHelper's negative
 * codes alike.
 */
package jp.co.evvatec.util;

/**
 * Outcome of a billing call: the store's response code, 0 on success, or one of IabHelper's own
 * negative codes.
 */
public class IabResult
{
	private final int response;

	IabResult(int response)
	{
		this.response = response;
	}

	public boolean isFailure()
	{
		return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
