package com.qualevio.niaobushi.utils;

import org.json.JSONObject;

public abstract interface SimpleJSONResponseHandler {

	// 只负责获得JSON数据，业务逻辑都由调用函数来做
	public abstract void success(JSONObject jsonObject);
	public abstract void networkFail();
	public abstract void logicalFail(int error_code);
	public abstract void onFinish();
}
