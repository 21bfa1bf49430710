package com.qualevio.niaobushi.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.qualevio.niaobushi.Constants;

import org.json.JSONObject;

/**
 * Asks the server for the newest version and offers its download when it is above the installed
 * one. A check given a dialog is a manual one: it shows the dialog while it runs and says so when
 * the app is already the newest.
 */
public class VersionUtil {

	private Context context;

	public VersionUtil(Context context) {
		this.context = context;
	}

	/**
	 * Pass null for a silent check: no waiting dialog and no message when already newest.
	 */
	public void check(final ProgressDialog dialog) {
		if (dialog != null) {
			dialog.show();
		}
		NiaoClient.appGetVersion(context, new SimpleJSONResponseHandler() {
			@Override
			public void success(JSONObject jsonObject) {
				// A missing version_code reads as 0.
				Constants.serverVersion = jsonObject.optInt("version_code");
				Constants.versionName = jsonObject.optString("version_name");
				Constants.DOWNLOAD_URL = jsonObject.optString("url");
				// Only a strictly higher server version is offered; an equal one counts as newest.
				if (Constants.serverVersion > Constants.localVersion) {
					DialogUtils.showAlertDialog(context, "发现新版本" + Constants.versionName + "，是否更新？",
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									context.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse(Constants.DOWNLOAD_URL)));
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							});
				} else if (dialog != null) {
					Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void networkFail() {
			}

			@Override
			public void logicalFail(int error_code) {
			}

			@Override
			public void onFinish() {
				// The dialog is closed here, not in success, so a failed check does not leave it
				// open.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}
}
