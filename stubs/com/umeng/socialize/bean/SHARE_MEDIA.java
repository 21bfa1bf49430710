// A stand-in for the UMeng social SDK's platform list (only the sign-in platforms the app uses).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, SINA, WEIXIN
}
