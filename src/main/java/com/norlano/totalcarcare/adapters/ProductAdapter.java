/*
 * Turns a list of Product entries into rows that show each product's name and a thumbnail.
 * Universal Image Loader loads the thumbnail asynchronously from a fixed remote media path joined
 * to the product's thumb value.
 */
package com.norlano.totalcarcare.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.entities.Product;

import java.util.List;

public class ProductAdapter extends BaseAdapter {

	Context context;
	/**
	 * Shared field that each getView call overwrites, so it refers only to the most recently built
	 * row.
	 */
	Holder holder;
	List<Product> product;
	private LayoutInflater inflater = null;

	public ProductAdapter(Context ctx, List<Product> product) {
		super();
		
		this.product = product;

		Log.e("CustomAdapter_Products", "constructor");

		context = ctx;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return product.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class Holder
	{

		ImageView image;
		TextView tv_product_name;
		TextView tv_product_category;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = new Holder();
		View rowView;


		// convertView is ignored, so a new row is inflated on every call.
		rowView = inflater.inflate(R.layout.item_product, null);


		holder.tv_product_name = (TextView) rowView.findViewById(R.id.tv_product_name);
		holder.tv_product_category = (TextView) rowView.findViewById(R.id.tv_product_category);
		holder.image = (ImageView)rowView.findViewById(R.id.iv_product_image);

		holder.tv_product_name.setText(product.get(position).getName());


		// Images are cached in memory only, and icon_huile is shown while loading and when the
		// download fails.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	    .cacheInMemory(true)
	    .cacheOnDisk(false)
	    .showImageOnFail(R.drawable.icon_huile)
	    .showImageOnLoading(R.drawable.icon_huile)
	    .build();
		// Universal Image Loader needs its singleton initialised with a configuration before
		// displayImage is called.
		ImageLoader.getInstance().displayImage("http://www.autoshop.example/media/"+product.get(position).getThumb(),
				holder.image,defaultOptions);

		return rowView;
	}
}
