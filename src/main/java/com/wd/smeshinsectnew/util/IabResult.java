package com.wd.smeshinsectnew.util;

/**
 * The outcome of an in-app billing operation: a response code (0 is success, the billing API's
 * codes are positive, the helper's own are negative) and a message for the player or the log.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// An empty or blank message leaves the description alone: new IabResult(0, null) reads
		// "0:OK", and "Success" reads "Success (response: 0:OK)".
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	/**
	 * Only code 0 succeeds; every other code, negative or positive, is a failure.
	 */
	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
