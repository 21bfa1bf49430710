/*
 * Turns a notification JSON payload into a dialog titled with "msg", whose "去看看" button opens the
 * sale or product named in "args". args is split on "-": "sale-12" opens sale 12, "product-5-12"
 * opens product 5 in sale 12, and "product-5" uses 5 for both ids. Malformed JSON or a missing or
 * non-numeric id is caught, and no dialog is shown.
 */
package com.qualevio.niaobushi.utils;

import android.content.Context;
import android.view.View;

import com.qualevio.niaobushi.detail.ProductDetailActivity;
import com.qualevio.niaobushi.market.MarketActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtils {

	public static void showNotificationDialog(final Context context, String jsonText) {
		try {
			JSONObject jsonObject = new JSONObject(jsonText);
			
			String title = jsonObject.optString("msg");
			String[] titleArray = new String[] {
				title, "去看看", "取消" 
			};
			
			final String args = jsonObject.optString("args");
			
			final String type;
			final int saleid;
			final int productid;
			String[] textArray = args.split("-");
			type = textArray[0];
			// Any type other than "sale" takes the product path.
			if (type.equals("sale")) {
				saleid = Integer.parseInt(textArray[1]);
				productid = 0;
			} else {
				productid = Integer.parseInt(textArray[1]);
				saleid = Integer.parseInt(textArray.length > 2 ? textArray[2] : textArray[1]);
			}
			
			
			View.OnClickListener[] listeners = new View.OnClickListener[] {
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							
						}
					},
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (type.equals("sale")) {
								MarketActivity.startInstance(context, saleid, false);
							} else {
								ProductDetailActivity.startInstance(context, saleid, productid, "", "", false);
							}
						}
					},
					new View.OnClickListener() {	
						@Override
						public void onClick(View view) {
							
						}
					}
			};
			DialogUtils.showDialog(context, true, titleArray, listeners);
		} catch (JSONException | ArrayIndexOutOfBoundsException | NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
