/*
 * List adapter for the address selection screen that draws one row per Address and wires each
 * row's edit, set-default and delete actions. The check mark comes from the owning
 * SelectAddressActivity's currentAddress, which the set-default action updates once the server
 * accepts it. A delete removes the row from the shared list. Both network actions show the
 * activity's waitingDialog and close it in onFinish.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.models.Address;
import com.qualevio.niaobushi.utils.DialogUtils;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddressAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied, so removals here change the list the activity passed in.
	 */
	public ArrayList<Address> addresses;
	private SelectAddressActivity context;

	public AddressAdapter(SelectAddressActivity context, ArrayList<Address> addresses) {
		this.context = context;
		this.addresses = addresses;
	}

	public int getCount() {
		return addresses.size();
	}

	public Object getItem(int pos) {
		return null;
	}

	public long getItemId(int pos) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		// Each recycled row is inflated once, and its child views are cached in a ViewHolder
		// stored as the view's tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_address, null);
			holder = new ViewHolder();
			
			holder.text_view_receiver = (TextView) convertView.findViewById(R.id.text_view_receiver);
			holder.text_view_address = (TextView) convertView.findViewById(R.id.text_view_address);
			holder.layout_edit = convertView.findViewById(R.id.layout_edit);
			holder.layout_set_default = convertView.findViewById(R.id.layout_set_default);
			holder.layout_delete = convertView.findViewById(R.id.layout_delete);
			holder.image_button_check = (ImageButton) convertView.findViewById(R.id.image_button_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every bind sets the listeners again, so a recycled view acts on the item now at this
		// position.
		final Address item = addresses.get(position);
		holder.text_view_receiver.setText("收货人："+item.fullname);
		holder.text_view_address.setText("收货地址："+item.getFullAddres());
		holder.layout_set_default.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the row that is already current does nothing and sends no request.
				if(!isCurrentAddress(item.address_id)) {
					context.waitingDialog.show();
					NiaoClient.setDefaultAddress(getContext(), item.address_id, new SimpleJSONResponseHandler() {
						public void success(JSONObject json) {
							if(json.optInt("code") == 0) {
								// The row becomes the screen's currentAddress, also when there was none.
								context.currentAddress = item;
								notifyDataSetChanged();
							}else {
								context.showShortToast("修改默认地址失败："+json.optString("error"));
							}
						}
						public void networkFail() {
						}
						public void logicalFail(int errCode) {
						}
						public void onFinish() {
							context.waitingDialog.dismiss();
						}
					});
				}
			}
		});
		holder.layout_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts AddAddress in edit mode from the owning activity, so the result returns
				// to that activity under AddAddress's request code.
				AddAddress.startInstance(getContext(), item.address_id, item.fullname, item.mobile_phone, item.province, item.city, item.district, item.address_1);
			}
		});
		
		// The check mark is set on every bind, not only on new rows, because a recycled view keeps
		// its previous image.
		if(isCurrentAddress(item.address_id)) {
			holder.image_button_check.setImageResource(R.drawable.icon_check);
		}else {
			holder.image_button_check.setImageResource(R.drawable.icon_not_check);
		}
		holder.layout_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current address cannot be deleted. When there is no current address, every
				// row goes on to the confirmation dialog.
				if(context.currentAddress != null && item.address_id == context.currentAddress.address_id) {
					Toast.makeText(getContext(), "不能删除默认地址", Toast.LENGTH_SHORT).show();
				}else {
					DialogUtils.showAlertDialog(getContext(), "确定要删除该地址吗？", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							context.waitingDialog.show();
							NiaoClient.deleteAddress(getContext(), item.address_id, new SimpleJSONResponseHandler() {
								@Override
								public void success(JSONObject json) {
									if(json.optInt("code") == 0) {
										Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
										// position is the index captured when this row was bound;
										// notifyDataSetChanged then redraws the rows after the
										// removal.
										addresses.remove(position);
										notifyDataSetChanged();
									}else {
										Toast.makeText(getContext(), "删除失败"+json.optString("error"), Toast.LENGTH_SHORT).show();
									}
								}
								@Override
								public void networkFail() {
								}
								@Override
								public void logicalFail(int errCode) {
								}
								@Override
								public void onFinish() {
									context.waitingDialog.dismiss();
								}
							});
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Returns false when the activity has no current address, so no row is checked.
	 */
	private boolean isCurrentAddress(int address_id) {
		return context.currentAddress != null && context.currentAddress.address_id == address_id;
	}

	public static class ViewHolder {
		 TextView text_view_receiver;
		 TextView text_view_address;
		 View layout_edit;
		 View layout_set_default;
		 View layout_delete;
		 ImageButton image_button_check;
	}

	/**
	 * Returns the owning activity typed as an Activity, which AddAddress.startInstance and the
	 * dialogs take.
	 */
	private Activity getContext() {
		return context;
	}

}
