/*
 * Turns two parallel string lists into category rows. Each row shows a name and a remote image
 * loaded asynchronously by Universal Image Loader.
 */
package com.norlano.totalcarcare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlano.totalcarcare.R;

import java.util.List;

public class ProductCategoryAdapter extends BaseAdapter {

	Context context;
	/**
	 * categoryList sets the row count, so categoryImage needs at least as many entries; a shorter
	 * list makes getView throw IndexOutOfBoundsException at the image lookup.
	 */
	List<String> categoryList;
	List<String> categoryImage;
	private LayoutInflater inflater = null;

	public ProductCategoryAdapter(Context ctx, List<String> categoryList, List<String> categoryImage) {
		super();
		
		this.categoryList = categoryList;
		this.categoryImage = categoryImage;

		context = ctx;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return categoryList.size();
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
		TextView tv_category_name;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = new Holder();
		View rowView;


		// convertView is not reused, so each call inflates a new row.
		rowView = inflater.inflate(R.layout.item_category, null);


		holder.tv_category_name = (TextView) rowView.findViewById(R.id.tv_category_name);
		holder.image = (ImageView)rowView.findViewById(R.id.iv_category_image);

		holder.tv_category_name.setText(categoryList.get(position));


		// Memory-only caching, with icon_huile shown during loading and on failure.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	    .cacheInMemory(true)
	    .cacheOnDisk(false)
	    .showImageOnFail(R.drawable.icon_huile)
	    .showImageOnLoading(R.drawable.icon_huile)
	    .build();
		// URL is the fixed media base followed by the image name at the same index as the category
		// name.
		ImageLoader.getInstance().displayImage("http://www.autoshop.example/media/"+categoryImage.get(position),
				holder.image,defaultOptions);

		return rowView;
	}
}
