/*
 * Lists the shop categories from DataHelper in a ListView, each drawn with its image by
 * ProductCategoryAdapter. A tap opens ProductActivity with both the name and the id of the tapped
 * category as extras. The three DataHelper lists (names, images, ids) are read by the same
 * position, so they must stay the same length and in the same order, or a tap would pass the wrong
 * id or go past the end of a list.
 */
package com.norlano.totalcarcare.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlano.totalcarcare.ProductActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.adapters.ProductCategoryAdapter;
import com.norlano.totalcarcare.utils.DataHelper;

/**
 * Shop ("lub advisor") categories, from DataHelper. A tap opens the products of that category.
 */
public class ProductCategoryFragment extends Fragment {

    ListView listCategory;
    ProductCategoryAdapter adapter;

    public ProductCategoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_category, container, false);
        listCategory = (ListView) rootView.findViewById(R.id.list_category);
        // Names and images are given to the adapter together; row i shows name i with image i.
        adapter = new ProductCategoryAdapter(getActivity(), DataHelper.CATEGORIES, DataHelper.CATEGORY_IMAGES);
        listCategory.setAdapter(adapter);
        listCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ProductActivity.class);
                // The row position picks both extras, the name from CATEGORIES and the id from
                // CATEGORY_IDS, under DataHelper's keys.
                intent.putExtra(DataHelper.CATEGORY_KEY, DataHelper.CATEGORIES.get(position));
                intent.putExtra(DataHelper.CATEGORY_KEY_ID, DataHelper.CATEGORY_IDS.get(position));
                startActivity(intent);
            }
        });
        return rootView;
    }
}
