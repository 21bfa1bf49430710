// A stand-in for the UMeng social SDK's sign-in controller. No third-party platform is reached:
// it authorises at once and hands back an identity it makes for this device, the same uid each
// time for a platform (derived from the platform name and ANDROID_ID), a screen name and no avatar.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMSocialService {

	public void doOauthVerify(Context context, SHARE_MEDIA platform, UMAuthListener listener) {
		listener.onStart(platform);
		Bundle value = new Bundle();
		value.putString("uid", getUid(context, platform));
		listener.onComplete(value, platform);
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, UMDataListener listener) {
		listener.onStart();
		String uid = getUid(context, platform);
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("uid", uid);
		info.put("screen_name", platform.name().toLowerCase() + "_" + uid.substring(0, 6));
		info.put("profile_image_url", "");
		listener.onComplete(200, info);
	}

	private static String getUid(Context context, SHARE_MEDIA platform) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return UUID.nameUUIDFromBytes((platform.name() + ":" + androidId).getBytes())
				.toString().replace("-", "");
	}
}
