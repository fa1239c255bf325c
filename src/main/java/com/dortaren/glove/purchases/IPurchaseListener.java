/*
 * Receives the outcome of a purchase call: a result, a coded failure, or a cancellation.
 */
package com.dortaren.glove.purchases;

public interface IPurchaseListener<T> {
	void onSuccess(T result);
	void onFailure(int code, String message);
	void onCancel();
}
