/*
 * Shows a product's attribute list on its own screen. startInstance packs the list into the Intent
 * as a parcelable extra, onCreate copies it into this activity's list, and initViews hands that
 * list to an AttributeAdapter on the ListView.
 */
package com.qualevio.niaobushi.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.models.Attribute;

import java.util.ArrayList;

/**
 * 商品参数界面
 *
 */
public class ProductAttributeActivity extends BaseActivity {

	public static final String EXTRA_ATTIBUTES = "extra_attributes";

	private ArrayList<Attribute> data = new ArrayList<Attribute>();
	private AttributeAdapter adapter;

	public static void startInstance(Context context, ArrayList<Attribute> attributes) {
		Intent intent = new Intent(context, ProductAttributeActivity.class);
		intent.putParcelableArrayListExtra(EXTRA_ATTIBUTES, attributes);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_attribute);

		ArrayList<Attribute> attributes = getIntent().getParcelableArrayListExtra(EXTRA_ATTIBUTES);
		// The extra must be present, because addAll throws on a null list.
		data.addAll(attributes);
		initViews();
	}

	void initViews() {
		TextView text_view_title = (TextView) findViewById(R.id.text_view_title);
		text_view_title.setText("商品参数");

		ListView list_view = (ListView) findViewById(R.id.list_view);
		// The adapter works out its name padding when it is constructed, so data has to be filled
		// before this call, as onCreate does.
		adapter = new AttributeAdapter(getContext(), data);
		list_view.setAdapter(adapter);
	}

}
