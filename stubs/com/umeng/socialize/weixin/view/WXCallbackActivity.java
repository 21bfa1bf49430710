// A stand-in for the UMeng social SDK's WeChat callback screen. The stand-in sign-in never goes
// through the WeChat app, so nothing calls back here: the screen closes as soon as it opens.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
