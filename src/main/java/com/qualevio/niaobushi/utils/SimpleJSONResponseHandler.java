/*
 * Callbacks for a JSON request: parsed reply, network or logical failure, completion.
 */
package com.qualevio.niaobushi.utils;

import org.json.JSONObject;

public interface SimpleJSONResponseHandler {

	// 只负责获得JSON数据，业务逻辑都由调用函数来做
	void success(JSONObject jsonObject);
	void networkFail();
	void logicalFail(int error_code);
	void onFinish();
}
