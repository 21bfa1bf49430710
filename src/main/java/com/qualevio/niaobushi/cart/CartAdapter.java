/*
 * Binds each line of CartActivity's shared cart list to a row and handles edits from that row.
 * Deleting, from the delete button after a confirm or from the long-press menu, asks the server
 * first. When the server returns code 0, the item is removed from the list, the rows refresh and
 * CartActivity.resetData recomputes the totals. The plus and minus buttons change the quantity
 * locally at once, then send it through updateNumber. The server's reply then updates the stock
 * flag or makes the activity reload the whole cart.
 */
package com.qualevio.niaobushi.cart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.models.Cart;
import com.qualevio.niaobushi.utils.DialogUtils;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class CartAdapter extends BaseAdapter {

	/**
	 * The owning CartActivity, used for its waiting dialog, resetData and reloadData as well as a
	 * Context.
	 */
	CartActivity context;
	/**
	 * The same list object as CartActivity.data, so a removal here also changes the activity's
	 * list.
	 */
	ArrayList<Cart> data;

	public CartAdapter(CartActivity context, ArrayList<Cart> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	/**
	 * Holds one row's view references and is stored as the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	public static class ViewHolder {
		ImageView image_view;
        TextView text_view_no_quantity;
        TextView text_view_name;
		TextView text_view_price;
		Button button_count;
		ImageButton button_minus, button_plus;
		View button_delete;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {
		ViewHolder holder;
		// A null convertView means inflating a new row; otherwise the holder stored in the tag is
		// reused.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_cart, null);
			holder = new ViewHolder();
			holder.image_view = (ImageView) view.findViewById(R.id.image_view);
			holder.text_view_name = (TextView) view.findViewById(R.id.text_view_name);
			holder.text_view_price = (TextView) view.findViewById(R.id.text_view_price);
			holder.text_view_no_quantity = (TextView) view.findViewById(R.id.text_view_no_quantity);
			holder.button_count = (Button) view.findViewById(R.id.button_count);
			holder.button_minus = (ImageButton) view.findViewById(R.id.button_minus);
			holder.button_plus = (ImageButton) view.findViewById(R.id.button_plus);
			holder.button_delete = view.findViewById(R.id.button_delete);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Listeners capture this Cart object rather than the position, because the list may be
		// reloaded or shifted before they fire.
		final Cart item = data.get(position);

		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader loads asynchronously into the view.
		imageLoader.displayImage(item.getImage(), holder.image_view);

		holder.text_view_name.setText(item.name);
		holder.text_view_price.setText(item.getPrice());
        holder.button_count.setText(item.quantity);
		// The out-of-stock label is shown only when the item's stock flag is false.
		if (item.stock) {
			holder.text_view_no_quantity.setVisibility(View.GONE);
		} else {
			holder.text_view_no_quantity.setVisibility(View.VISIBLE);
        }
		// Listeners are set again on every bind, so a recycled row's buttons act on the item it
		// currently shows.
		holder.button_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View clicked) {
				DialogUtils.showAlertDialog(context, "确实删除该商品？", new OnClickListener() {
					@Override
					public void onClick(View confirm) {
						NiaoClient.removeFromCart(context, item.key, new SimpleJSONResponseHandler() {

							@Override
							public void success(JSONObject response) {
								// The item itself is removed, wherever the list has shifted it since
								// the row was bound. A nonzero code leaves the item in place without
								// a message.
								if (response.optInt("code") == 0) {
									Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
									data.remove(item);
									notifyDataSetChanged();
									context.resetData();
								}
							}

							@Override
							public void networkFail() {
							}

							@Override
							public void logicalFail(int statusCode) {
							}

							@Override
							public void onFinish() {
							}
						});

					}
				}, new OnClickListener() {

					@Override
					public void onClick(View cancel) {
					}
				});
			}
		});

		// The first dialog entry is a header with a listener that does nothing; the second removes
		// the item and shows the server's error text on a nonzero code. Returning false leaves the
		// long click unconsumed.
		view.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View pressed) {
				String[] titles = { "请选择", "删除该商品" };
				OnClickListener[] listeners = { new OnClickListener() {

					@Override
					public void onClick(View clicked) {
					}
				}, new OnClickListener() {

					@Override
					public void onClick(View clicked) {
						// The dialog shown here is dismissed in onFinish, after success or
						// failure.
						context.waitingDialog.show();
						NiaoClient.removeFromCart(context, item.key, new SimpleJSONResponseHandler() {

							@Override
							public void success(JSONObject response) {
								if (response.optInt("code") == 0) {
									Toast.makeText(context, "成功移出购物车", Toast.LENGTH_SHORT).show();
									data.remove(item);
									notifyDataSetChanged();
									context.resetData();
								} else {
									Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void networkFail() {
							}

							@Override
							public void logicalFail(int statusCode) {
							}

							@Override
							public void onFinish() {
								context.waitingDialog.dismiss();
							}
						});
					}
				} };
				DialogUtils.showDialog(context, true, titles, listeners);
				return false;
			}
		});
		holder.button_minus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Minus never goes below 1: quantity "3" becomes 2, while "1" stays 1 and still
				// sends an update for 1.
				int quantity = Integer.parseInt(item.quantity);
				if (--quantity < 1) {
					quantity = 1;
				}
				// The local quantity changes before the server answers; a failed update reloads
				// the server's cart.
				item.quantity = quantity + "";
                notifyDataSetChanged();
				context.resetData();
				// update
				updateNumber(item, quantity);
			}
		});
		holder.button_plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int quantity = Integer.parseInt(item.quantity);
				// Plus has no upper bound here; CartActivity.onClickCheckout refuses lines over 20
				// units.
				item.quantity = ++quantity + "";
				context.resetData();
                notifyDataSetChanged();
				// update
				updateNumber(item, quantity);
			}
		});
		return view;
	}

	/**
	 * Code 0 copies the server's stock flag onto the line. A nonzero code shows the error and
	 * reloads, and a network failure reloads silently; either reload replaces the quantity already
	 * changed locally. A logical failure changes nothing.
	 */
	private void updateNumber(final Cart cart, int number) {

		NiaoClient.updateCartNumber(context, cart.key, number + "", new SimpleJSONResponseHandler() {

			@Override
			public void success(JSONObject response) {
				if (response.optInt("code") == 0) {
					cart.stock = response.optBoolean("stock");
					notifyDataSetChanged();
				} else {
					Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
					context.reloadData(false);
				}
			}

			@Override
			public void networkFail() {
				context.reloadData(false);
			}

			@Override
			public void logicalFail(int statusCode) {
			}

			@Override
			public void onFinish() {
			}
		});
	}
}
