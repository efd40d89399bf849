// Stand-in for the Briveno platform SDK (not served by any registry): the result callback of every SDK call.
package com.briveno.qknplatform.base;

public interface ISDKListener<T> {
	void onSuccess(T result);

	void onError(String errorMessage);
}
