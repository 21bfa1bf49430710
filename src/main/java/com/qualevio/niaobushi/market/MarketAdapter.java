/*
 * Binds the activity's shared product list to grid cells, each showing an image, name, sold count,
 * struck-through old price and current price on the market's background color. Cells are reused
 * through a ViewHolder kept in the view tag. Tapping a cell opens ProductDetailActivity with the
 * sale id, the product id and the market's start and end dates, read from MarketActivity at click
 * time, so it depends on the activity having loaded its market.
 */
package com.qualevio.niaobushi.market;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevio.niaobushi.R;
import com.qualevio.niaobushi.detail.ProductDetailActivity;
import com.qualevio.niaobushi.models.MarketProduct;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MarketAdapter extends BaseAdapter {
    /**
     * Typed as MarketActivity because getView reads its color, market and isAboutOnline fields.
     */
    MarketActivity context;
    /**
     * The same list object as MarketActivity.data, so getCount and getView follow the activity's
     * refills after notifyDataSetChanged.
     */
    private ArrayList<MarketProduct> data;
    /**
     * The market id fixed at construction and passed to the detail screen as the sale id.
     */
    int saleId;

    public MarketAdapter(MarketActivity context, ArrayList<MarketProduct> data, int saleId) {
        this.context = context;
        this.data = data;
        this.saleId = saleId;
    }

    @Override
    public int getCount() {
        // Counts products only; the header row is added by the grid view, not by this adapter.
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

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A new cell is inflated only when no recycled view is offered; a recycled cell keeps its
        // earlier visibility state, so every visibility below is set again on each bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_market, null);

            holder = new ViewHolder();
            holder.image_view = (ImageView) convertView.findViewById(R.id.image_view);
            holder.text_view_title = (TextView) convertView.findViewById(R.id.text_view_title);
            holder.text_view_number = (TextView) convertView.findViewById(R.id.text_view_number);
            holder.text_view_old_price = (TextView) convertView.findViewById(R.id.text_view_old_price);
            holder.text_view_price = (TextView) convertView.findViewById(R.id.text_view_price);
            holder.layout_top = convertView.findViewById(R.id.layout_top);
            holder.layout_left = convertView.findViewById(R.id.layout_left);
            holder.layout_right = convertView.findViewById(R.id.layout_right);
            holder.image_view_sold_out = convertView.findViewById(R.id.image_view_sold_out);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Read on every bind so that cells follow the most recently parsed market color.
        convertView.setBackgroundColor(context.color);

        final MarketProduct item = data.get(position);
        holder.layout_left.setVisibility(View.VISIBLE);
        // With two columns, even positions sit in the left column and hide layout_right; for
        // example position 4 hides it and position 5 shows it.
        if (position % 2 == 0) {
            holder.layout_right.setVisibility(View.GONE);
        } else {
            holder.layout_right.setVisibility(View.VISIBLE);
        }
        // Only a quantity of exactly 0 shows the sold-out overlay; any other value hides it.
        if (item.quantity == 0) {
            holder.image_view_sold_out.setVisibility(View.VISIBLE);
        } else {
            holder.image_view_sold_out.setVisibility(View.GONE);
        }
        if (position == 0 || position == 1) {
            holder.layout_top.setVisibility(View.GONE);
        } else {
            holder.layout_top.setVisibility(View.VISIBLE);
        }

        holder.layout_top.setVisibility(View.GONE);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(item.getImage(), holder.image_view);
        holder.text_view_title.setText(item.name);
        holder.text_view_number.setText("已售" + item.purchased + "件");
        holder.text_view_old_price.setText(item.getOldPrice());
        holder.text_view_price.setText(item.getPrice());
        // The strike-through flag is ORed onto the existing paint flags so that the other flags
        // are kept.
        holder.text_view_old_price.getPaint().setFlags(holder.text_view_old_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // A new listener is set on each bind because a recycled cell now stands for a different
        // product; it captures the final item.
        convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProductDetailActivity.startInstance(context, saleId, item.product_id,
                                context.market.date_start, context.market.date_end, context.isAboutOnline);
                    }
                }
        );

        return convertView;
    }

    /**
     * Caches the child view lookups so recycled cells skip findViewById.
     */
    public static class ViewHolder {
        ImageView image_view;
        TextView text_view_title;
        TextView text_view_number;
        TextView text_view_old_price;
        TextView text_view_price;
        View layout_top;
        View layout_left;
        View layout_right;
        View image_view_sold_out;
    }
}
