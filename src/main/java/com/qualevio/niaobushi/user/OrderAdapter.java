/*
 * Binds a list of orders to list rows. Recycled rows are reused through a ViewHolder, and each
 * row's product sub-rows are rebuilt on every bind.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.models.Order;
import com.qualevio.niaobushi.models.Product;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Order rows for BaseOrdersActivity: number, date, status, total and the order's products; a row
 * opens the order's detail screen (for a result, which the list reloads on).
 */
public class OrderAdapter extends BaseAdapter {

	/**
	 * An Activity rather than a plain Context, passed on to OrderDetailActivity.startInstance.
	 */
	private Activity context;
	/**
	 * The caller's list itself, so changes to it show after notifyDataSetChanged.
	 */
	private ArrayList<Order> orders;

	public OrderAdapter(Activity context, ArrayList<Order> orders) {
		this.context = context;
		this.orders = orders;
	}

	public int getCount() {
		return orders.size();
	}

	public Object getItem(int pos) {
		return orders.get(pos);
	}

	public long getItemId(int pos) {
		return orders.get(pos).order_id;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		LayoutInflater inflater = LayoutInflater.from(context);
		if (convertView == null) {
			// Inflated without a parent, so the root layout params from item_order are not
			// applied.
			convertView = inflater.inflate(R.layout.item_order, null);
			holder = new ViewHolder();
			holder.text_view_order_no = (TextView) convertView.findViewById(R.id.text_view_order_no);
			holder.text_view_time = (TextView) convertView.findViewById(R.id.text_view_time);
			holder.text_view_status = (TextView) convertView.findViewById(R.id.text_view_status);
			holder.text_view_total = (TextView) convertView.findViewById(R.id.text_view_total);
			holder.layout_products = (LinearLayout) convertView.findViewById(R.id.layout_products);
			convertView.setTag(holder);
		} else {
			// A recycled row carries its holder in the tag, so the findViewById lookups run once
			// per row view.
			holder = (ViewHolder) convertView.getTag();
		}
		// Final so the click listener below opens the order bound now, not a later one.
		final Order item = orders.get(position);
		holder.text_view_order_no.setText("订单编号：" + item.order_no);
		holder.text_view_time.setText("下单时间：" + item.date_added);
		holder.text_view_status.setText(item.status);
		holder.text_view_total.setText("合计：" + item.getTotal());
		// A recycled row still holds the product rows of the order it showed before.
		holder.layout_products.removeAllViews();
		for (Product product : item.products) {
			// Inflated against the product layout without attaching it, so its layout params fit
			// that LinearLayout before addView.
			View productView = inflater.inflate(R.layout.item_cart_order, holder.layout_products, false);
			ImageLoader.getInstance().displayImage(product.getImage(), (ImageView) productView.findViewById(R.id.image_view));
			((TextView) productView.findViewById(R.id.text_view_name)).setText(product.name);
			((TextView) productView.findViewById(R.id.text_view_price)).setText(product.getTotal());
			((TextView) productView.findViewById(R.id.text_view_count)).setText("数量：" + product.quantity);
			holder.layout_products.addView(productView);
		}
		// The listener is replaced on every bind; otherwise a recycled row would open the order it
		// showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderDetailActivity.startInstance(context, item.order_id);
			}
		});
		return convertView;
	}

	/**
	 * Caches one row's views; the fields are package-visible so getView can set them directly.
	 */
	public static class ViewHolder {
		TextView text_view_order_no;
		TextView text_view_time;
		TextView text_view_status;
		TextView text_view_total;
		LinearLayout layout_products;
	}

}
