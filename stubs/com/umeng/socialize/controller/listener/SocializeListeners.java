// A stand-in for the UMeng social SDK's sign-in listeners, as the app's login screen uses them.
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class SocializeListeners {

	/** Told when an authorisation starts and when it is done; the value holds the "uid". */
	public interface UMAuthListener {
		void onStart(SHARE_MEDIA platform);

		void onComplete(Bundle value, SHARE_MEDIA platform);
	}

	/** Gets the platform's profile: status 200 and "uid", "screen_name", "profile_image_url". */
	public interface UMDataListener {
		void onStart();

		void onComplete(int status, Map<String, Object> info);
	}
}
