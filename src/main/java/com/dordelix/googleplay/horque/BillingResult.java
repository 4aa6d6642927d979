/*
 * Wraps a billing response code: 0 alone is success, and any other value, including the negative
 * local codes BillingHelper sets, is failure.
 */
package com.dordelix.googleplay.horque;

public class BillingResult {
	private final int response;

	public BillingResult(int response) { this.response = response; }

	public int getResponse() { return response; }
	public boolean isSuccess() { return response == 0; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "billing response " + response; }
}
