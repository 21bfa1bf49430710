/*
 * Builds modal button-list dialogs from a custom layout. showDialog inflates one row per string
 * and wires each row to the listener at the same index, and showAlertDialog wraps it as a title
 * row plus OK and Cancel. getPixels converts the title width from dp.
 */
package com.qualevio.niaobushi.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevio.niaobushi.R;

public class DialogUtils {
	
	/**
	 * listeners needs at least as many entries as buttonArrays, since row n calls listeners[n].
	 * With hasTitle, row 0 becomes a 300dp-wide title whose taps are ignored and do not close the
	 * dialog; every other row runs its listener and then dismisses.
	 */
	public static void showDialog(Context context, boolean hasTitle, String[] buttonArrays,
			final View.OnClickListener[] listeners) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.base_custom_dialog, null);

		final LinearLayout layout_content = (LinearLayout) view
				.findViewById(R.id.layout_content);
		
		// 创建自定义样式dialog
		final Dialog dialog = new Dialog(context, R.style.dialog);

		for (int n = 0; n < buttonArrays.length; n++) {
			View dialogItem = inflater.inflate(R.layout.dialog_button_item,
					null);

			final TextView text_view = (TextView) dialogItem
					.findViewById(R.id.text_view);
			final View seperator = dialogItem.findViewById(R.id.seperator);
			final View layout_button = dialogItem.findViewById(R.id.layout_button);
			
			if (hasTitle && n == 0) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						DialogUtils.getPixels(context.getResources(), 300),
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layout_button.setLayoutParams(params);
			}
			
			// The last row drops its separator, so no line shows under the final button.
			if (n == buttonArrays.length - 1) {
				seperator.setVisibility(View.GONE);
			}
			
			layout_content.addView(dialogItem);
		
			final int index = n;
			text_view.setText(buttonArrays[n]);
		
			layout_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A title row does nothing here, so the listener passed for index 0 is never
					// called.
					if (!hasTitle || index != 0) {
						listeners[index].onClick(v);
						// 关闭对话框
						dialog.dismiss();
					}
				}
			});
		}
		
		// 点击对话框之外dialog会自动对话框消失
		dialog.setCanceledOnTouchOutside(true);

		// 将自定义样式设置到对话框中
		dialog.setContentView(view);

		// 展示对话框
		dialog.show();
	}
	
	public static void showDialog(Context context, String[] buttonArrays,
			final View.OnClickListener[] listeners) {
		showDialog(context, false, buttonArrays, listeners);
	}
	
	public static void showAlertDialog(Context context, String title, View.OnClickListener onClickOK, View.OnClickListener onClickCancel) {
		// Index 0 is a placeholder for the title row; OK and Cancel sit at 1 and 2 to match
		// textArray.
		View.OnClickListener[] listeners = new View.OnClickListener[] {
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {}
				}, 
				onClickOK,
				onClickCancel
		};
		
		String[] textArray = new String[] {
				title,
				"确定",
				"取消",
		};
		showDialog(context, true, textArray, listeners);
	}
	
	public static void showAlertDialog(Context context, int title, View.OnClickListener onClickOK, View.OnClickListener onClickCancel) {
		showAlertDialog(context, context.getString(title), onClickOK, onClickCancel);
	}

	/**
	 * Converts dp to pixels using the display density and truncates, e.g. 300dp at density 1.5
	 * gives 450px.
	 */
	public static int getPixels(Resources r, float dipValue) {
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, r.getDisplayMetrics());
		return px;
	}
}
