/*
 * Callbacks a cache clear reports to: success, failure, and onFinish, which SettingsActivity uses
 * to close its dialog.
 */
package com.qualevio.niaobushi.user;

public interface ClearCacheListener {
	void onSuccess();
	void onFail();
	void onFinish();
}
