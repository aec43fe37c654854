/*
 * Receives error reports as a message or an exception, plus onNotRoot.
 */
package com.valvotec.Shutdown;

public interface OnErrorListener
{

	void onError(String message);
	void onError(Exception e);
	void onNotRoot();
}
