// A stand-in for the UMeng social SDK's service factory: hands out the sign-in controller.
package com.umeng.socialize.controller;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}
