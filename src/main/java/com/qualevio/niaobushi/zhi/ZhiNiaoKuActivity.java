/*
 * Shows a pull-to-refresh list of sales fetched from the server and drawn by HotToadyAdapter.
 * reloadNetData runs once from onCreate and again on each pull. On success it swaps the contents
 * of the sales list the adapter was given and asks the adapter to redraw. Network and logical
 * failures keep the rows already shown, and onFinish stops the pull spinner.
 */
package com.qualevio.niaobushi.zhi;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.hot.HotToadyAdapter;
import com.qualevio.niaobushi.models.Sale;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Diaper-sales tab: the server's diaper sales in a pull-to-refresh list of the home screen's
 * rows; a row opens its market.
 */
public class ZhiNiaoKuActivity extends BaseActivity {
	private PullToRefreshListView listView;
	/**
	 * The adapter holds this very list, so a reload refills it in place instead of assigning a new
	 * one.
	 */
	public ArrayList<Sale> sales = new ArrayList<Sale>();
	private HotToadyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhiniaoku);
		// A tab: nothing to go back to
		findViewById(R.id.layout_back).setVisibility(View.GONE);

		listView = (PullToRefreshListView) findViewById(R.id.list_view);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				reloadNetData();
			}
		});
		adapter = new HotToadyAdapter(getContext(), sales);
		listView.setAdapter(adapter);

		reloadNetData();
	}

	@Override
	public String getTitleText() {
		return "纸尿裤";
	}

	private void reloadNetData() {
		NiaoClient.getZhiNiaoKu(getContext(), new SimpleJSONResponseHandler() {
			@Override
			public void success(JSONObject json) {
				// Clearing first means a reload shows just the server's latest rows instead of
				// appending them to the old ones.
				sales.clear();
				sales.addAll((List<Sale>) new Gson().fromJson(json.optString("data"),
						new TypeToken<List<Sale>>() {
				}.getType()));
				adapter.notifyDataSetChanged();
			}

			@Override
			public void networkFail() {
			}

			@Override
			public void logicalFail(int retCode) {
			}

			@Override
			public void onFinish() {
				// The first load from onCreate is not started by a pull, so the spinner is only
				// ended when one is running.
				if (listView.isRefreshing()) {
					listView.onRefreshComplete();
				}
			}
		});
	}
}
