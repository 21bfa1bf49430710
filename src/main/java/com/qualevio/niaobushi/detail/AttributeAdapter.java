/*
 * Feeds name/value attributes into a ListView, with one row per attribute showing the name, then
 * ": ", then its text. The constructor scans every name once to find the longest. getView then
 * left-pads each shorter name with one full-width space per missing character, so the names line
 * up on their right edge. Rows are recycled through a ViewHolder kept in each row view's tag.
 */
package com.qualevio.niaobushi.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.models.Attribute;

import java.util.ArrayList;

/**
 * 属性列表Adapter
 *
 */
public class AttributeAdapter extends BaseAdapter {

	Context context;
	ArrayList<Attribute> data;
	/**
	 * Character count of the longest name, set only in the constructor, so items added to the list
	 * later are padded against the old width.
	 */
	private int maxLength;

	public AttributeAdapter(Context context, ArrayList<Attribute> attributes) {
		this.context = context;
		this.data = attributes;

		maxLength = 0;
		// For example, names "产地" (2 characters) and "商品名称" (4 characters) leave maxLength at 4.
		for (int i = 0; i < attributes.size(); i++) {
			if (maxLength < attributes.get(i).name.length()) {
				maxLength = attributes.get(i).name.length();
			}
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A fresh row is inflated and its two TextViews are cached in the tag; a recycled row
		// skips the findViewById lookups.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_attribute, null);
			holder = new ViewHolder();
			holder.text_view_text = (TextView) convertView.findViewById(R.id.text_view_text);
			holder.text_view_name = (TextView) convertView.findViewById(R.id.text_view_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Attribute attribute = data.get(position);
		holder.text_view_name.setText(getName(position) + ": ");
		holder.text_view_text.setText(attribute.text);
		return convertView;
	}

	private String getName(int position) {
		String name = data.get(position).name;
		// With maxLength 4, "产地" gives countBlank 2, so two pad characters come before it; the
		// longest name gets none.
		int countBlank = maxLength - name.length();

		String blank = "";
		for (int i = 0; i < countBlank; i++) {
			blank += "　";
		}
		return (blank + name);
	}

	public static class ViewHolder {
		TextView text_view_name;
		TextView text_view_text;
	}

}
