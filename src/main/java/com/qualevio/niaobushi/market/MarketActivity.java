/*
 * Shows one market as a two-column pull-to-refresh grid of its products, under a header with the
 * market's image, name and countdown. onCreate takes the market id from the intent extras, or from
 * a link URI with host "niaobushi", which overrides the extras. It then builds the views and loads
 * the market through NiaoClient.getSingleMarket. On success the "sale" object is parsed with Gson
 * into market, the header is filled by resetData, and the shared data list read by MarketAdapter
 * is refilled in place. A Handler tick rewrites the countdown each second once market is set, and
 * a broadcast of "action_return_to_market" closes the screen.
 */
package com.qualevio.niaobushi.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.SplashActivity;
import com.qualevio.niaobushi.cart.CartActivity;
import com.qualevio.niaobushi.models.Market;
import com.qualevio.niaobushi.models.MarketProduct;
import com.qualevio.niaobushi.utils.DataUtils;
import com.qualevio.niaobushi.utils.NiaoClient;
import com.qualevio.niaobushi.utils.SimpleJSONResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public class MarketActivity extends BaseActivity {
    /**
     * Int extra read in onCreate; it defaults to 0 when absent, and a niaobushi link URI
     * overwrites it.
     */
    public static final String EXTRA_MARKET_ID = "extra_market_id";
    public static final String EXTRA_IS_ABOUT_ONLINE = "extra_about_online";

    private GridViewWithHeaderAndFooter actualView;
    private View layout_root;
    private View layout_root_header;
    private TextView text_view_description;
    private TextView text_view_time_left;
    private ImageView image_view;
    private View layout_move_to_top;
    private View layout_home;

    /**
     * Null until the first successful load; the countdown tick checks for null, but
     * MarketAdapter's click handler reads it without a check.
     */
    Market market;
    private Handler handler; // the countdown's, stopped in onDestroy
    private PullToRefreshGridView grid_view;

    private View headerView;
    MarketAdapter adapter;
    /**
     * The same list instance is handed to MarketAdapter, so it must be refilled in place rather
     * than reassigned or the adapter would keep showing the old list.
     */
    ArrayList<MarketProduct> data = new ArrayList<MarketProduct>();
    private int marketId;
    /**
     * 1 when opened from a link (set by getIntentData or by the "extra_launch_type" extra);
     * otherwise 0, and only 1 reopens the splash screen in onDestroy.
     */
    private int launchType;
    /**
     * When true, the countdown is computed from date_start with an extra leading label instead of
     * from date_end alone; the adapter also forwards it to the detail screen.
     */
    public boolean isAboutOnline = false;

    /**
     * Passes no launch type, so a market opened this way does not return to the splash screen on
     * exit.
     */
    public static void startInstance(Context context, int marketId, boolean about) {
        Intent intent = new Intent(context, MarketActivity.class);
        intent.putExtra(EXTRA_MARKET_ID, marketId);
        intent.putExtra(EXTRA_IS_ABOUT_ONLINE, about);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Opened from a link: go back to the splash screen on exit
        if (launchType == 1) {
            openActivity(SplashActivity.class);
        }

        // Removing callbacks with a null token drops every pending tick, which stops the
        // self-reposting runnable from touching the header after the activity is gone.
        unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so other screens can close
     * this market by sending that action.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_return_to_market")) {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);
        // Extras are read before getIntentData so that a link URI can overwrite marketId and
        // launchType.
        marketId = getIntent().getIntExtra(EXTRA_MARKET_ID, 0);
        launchType = getIntent().getIntExtra("extra_launch_type", 0);
        isAboutOnline = getIntent().getBooleanExtra(EXTRA_IS_ABOUT_ONLINE, false);

        getIntentData();

        // Created before initViews because initViews attaches it to the grid; it receives marketId
        // after any link override.
        adapter = new MarketAdapter(this, data, marketId);
        initViews();
        // Only the first load shows the waiting dialog; pull-to-refresh reloads without it.
        reloadData(true);

        // Refresh the countdown every second
        handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (market != null) {
                    text_view_time_left.setText(DataUtils.getLeftDays(market.date_end, "已过期"));
                }
                // When both conditions hold this overwrites the text set just above in the same
                // tick, so pre-sale markets show the date_start countdown.
                if (isAboutOnline && market != null) {
                    text_view_time_left.setText(DataUtils.getLeftDays("即将开售", market.date_start, "已过期"));
                }
                // The runnable schedules itself again each time, so ticks continue at one-second
                // intervals until onDestroy.
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(runnable, 1000);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_return_to_market");
        registerReceiver(receiver, intentFilter);
    }

    void initViews() {
        layout_move_to_top = findViewById(R.id.layout_move_to_top);
        layout_home = findViewById(R.id.layout_home);
        View image_view_home = findViewById(R.id.image_view_home);
        View image_view_cart = findViewById(R.id.image_view_cart);
        image_view_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        image_view_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CartActivity.startInstantce(getContext());
            }
        });
        findViewById(R.id.text_view_title).setVisibility(View.GONE);
        findViewById(R.id.logo).setVisibility(View.VISIBLE);

        // Inflated without a parent and added as a grid header so it scrolls with the products;
        // resetData fills its views.
        headerView = inflater.inflate(R.layout.header_market, null);
        layout_root_header = headerView.findViewById(R.id.layout_root_header);
        text_view_description = (TextView) headerView.findViewById(R.id.text_view_description);
        text_view_time_left = (TextView) headerView.findViewById(R.id.text_view_time_left);
        image_view = (ImageView)headerView.findViewById(R.id.image_view);
        // Left blank until the first load delivers a market.
        text_view_description.setText("");
        text_view_time_left.setText("");

        layout_root = findViewById(R.id.layout_root);
        grid_view = (PullToRefreshGridView) findViewById(R.id.grid_view);
        actualView = grid_view.getRefreshableView();
        // MarketAdapter's even/odd layout logic relies on exactly two columns.
        actualView.setNumColumns(2);
        actualView.addHeaderView(headerView);
        grid_view.setAdapter(adapter);
        grid_view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The back-to-top button appears as soon as the first visible item is anything
                // other than the first row.
                if (firstVisibleItem == 0) {
                    layout_move_to_top.setVisibility(View.GONE);
                } else {
                    layout_move_to_top.setVisibility(View.VISIBLE);
                }
            }
        });
        grid_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridViewWithHeaderAndFooter>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
                reloadData(false);
            }
        });
    }

    /**
     * Background parsed from market.bg_color and read by MarketAdapter for every cell; it stays 0
     * (transparent) until a value parses, and an unparsable value keeps the previous one.
     */
    public int color;

    /**
     * Requires market to be non-null; it is called only from the load success callback.
     */
    void resetData() {
        // Color.parseColor throws on strings it cannot read; catching that keeps the header and
        // grid on their previous background while the rest of the header still updates.
        try {
            color = Color.parseColor(market.bg_color);
            headerView.setBackgroundColor(color);
            grid_view.setBackgroundColor(color);
        } catch (Exception e) {
        }

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(market.getImage(), image_view);

        text_view_description.setText(market.name);
        // As in the tick, the pre-sale case replaces this end-date text right after it is set.
        text_view_time_left.setText(DataUtils.getLeftDays(market.date_end, "已过期"));

        if (isAboutOnline) {
            text_view_time_left.setText(DataUtils.getLeftDays("即将开售", market.date_start, "已过期"));
        }
    }

    void reloadData(final boolean hasWaitingDialog) {
        if (hasWaitingDialog) {
            waitingDialog.show();
        }
        // The "sale" object carries both the market fields and its "products" array, so one
        // request fills the header and the grid.
        NiaoClient.getSingleMarket(getContext(), marketId, new SimpleJSONResponseHandler() {
            @Override
            public void success(JSONObject jsonObject) {
                Gson gson = new Gson();
                market = gson.fromJson(jsonObject.optJSONObject("sale").toString(), Market.class);
                resetData();

                // Clearing before addAll replaces the products instead of appending duplicates on
                // each refresh.
                data.clear();
                data.addAll((Collection<? extends MarketProduct>) gson.fromJson(jsonObject.optJSONObject("sale").optJSONArray("products").toString(), new TypeToken<List<MarketProduct>>(){}.getType()));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void networkFail() {
            }

            @Override
            public void logicalFail(int errCode) {
            }

            @Override
            public void onFinish() {
                // The dialog is dismissed only when this call showed it, and the pull spinner is
                // ended only if a pull started the load.
                if (hasWaitingDialog) {
                    waitingDialog.dismiss();
                }
                if (grid_view.isRefreshing()) {
                    grid_view.onRefreshComplete();
                }
            }
        });
    }

    public void onClickMoveToTop(View v) {
        // setSelection jumps to the first item, and scrollTo also resets any leftover scroll
        // offset.
        grid_view.getRefreshableView().setSelection(0);
        grid_view.getRefreshableView().scrollTo(0, 0);
    }

    private void getIntentData() {
        Uri uri = getIntent().getData();
        // The host must be "niaobushi"; other URIs leave the extras in effect.
        if (uri != null && uri.getHost().equals("niaobushi")) {
            // The market id follows the fixed-length path prefix
            String path = uri.getPath();
            // Drops the first six characters of the path and parses the rest, for example
            // "/xxxxx42" becomes 42; launchType 1 then routes exit to the splash screen.
            marketId = Integer.parseInt(path.substring(6, path.length()));
            launchType = 1;
        }
    }
}
