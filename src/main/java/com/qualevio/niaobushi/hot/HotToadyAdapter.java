/*
 * Binds each Sale in a shared list to a row showing its image, name, discount text and days left,
 * recycling row views through a ViewHolder kept in the view's tag. Tapping a row opens the market
 * screen for that sale's id and passes whether the sale is about to go online. The same flag
 * decides whether the about-to-go-online layout shows.
 */
package com.qualevio.niaobushi.hot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.market.MarketActivity;
import com.qualevio.niaobushi.models.Sale;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class HotToadyAdapter extends BaseAdapter {
	Context context;
	/**
	 * This is the same list object HotActivity refills, so getCount reads its current size.
	 */
	ArrayList<Sale> data;

	public HotToadyAdapter(Context context, ArrayList<Sale> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int i) {
		return data.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids change whenever the list is reloaded.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflation and view lookups happen only for new rows; recycled rows reuse the holder
		// stored in their tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_hot_today, null);
			holder = new ViewHolder();
			holder.image_view_image = (ImageView) convertView
					.findViewById(R.id.image_view_image);
			holder.text_view_title = (TextView) convertView
					.findViewById(R.id.text_view_title);
			holder.text_view_price = (TextView) convertView
					.findViewById(R.id.text_view_price);
			holder.text_view_left_days = (TextView) convertView
					.findViewById(R.id.text_view_left_days);
			holder.text_view_about_to_online = (TextView) convertView
					.findViewById(R.id.text_view_about_to_online);
			holder.layout_about_to_online = convertView
					.findViewById(R.id.layout_about_to_online);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Sale item = data.get(position);
		// The image is reset to the placeholder first, so a recycled row does not show the
		// previous sale's image while the new one loads.
		holder.image_view_image.setImageResource(R.drawable.loading);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(item.getBanner_sm(), holder.image_view_image);
		holder.text_view_title.setText(item.name);
		holder.text_view_price.setText(item.discount);
		holder.text_view_left_days.setText("剩余" + item.getLeftDays());

		// The listener is replaced on every bind; otherwise a recycled row would open the sale it
		// showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarketActivity.startInstance(context, item.sale_id,
						item.isAboutToOnLine());
			}
		});
		// Both branches set visibility, because a recycled row keeps whatever state it had last.
		if (item.isAboutToOnLine()) {
			holder.layout_about_to_online.setVisibility(View.VISIBLE);
		} else {
			holder.layout_about_to_online.setVisibility(View.GONE);
		}

		return convertView;
	}

	public static class ViewHolder {
		ImageView image_view_image;
		TextView text_view_title;
		TextView text_view_price;
		TextView text_view_left_days;
		TextView text_view_about_to_online;
		View layout_about_to_online;
	}
}
