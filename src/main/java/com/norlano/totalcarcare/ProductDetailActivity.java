/*
 * Shows one product whose fields all arrive as intent extras. The name becomes the action bar
 * title, and the image is loaded from a path relative to the shop's server. The HTML description
 * renders in a transparent WebView. The price appears with the currency from default preferences,
 * and a zero price hides that line.
 */
package com.norlano.totalcarcare;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProductDetailActivity extends AppCompatActivity{
    String desc;
    String image;
    WebView tv_product_descr;
    String price;
    TextView priceView;
    ImageView image_product;
    String title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        title = getIntent().getExtras().getString("product_name");
        desc = getIntent().getExtras().getString("product_description");
        image = getIntent().getExtras().getString("product_image");
        price = getIntent().getExtras().getString("product_price");

        // Wraps the description fragment in a minimal HTML document for the WebView.
        String htmlStart = "<html><head></head><body>";
        String htmlEnd = "</body></html>";
        String descHtml = htmlStart + desc + htmlEnd;

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33ffffff")));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>" + title+ "</font>"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        image_product = (ImageView) findViewById(R.id.imageView);
        tv_product_descr = (WebView) findViewById(R.id.tv_product_descr);
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .showImageOnFail(R.drawable.icon_huile)
                .showImageOnLoading(R.drawable.icon_huile).build();
        // The image extra is a relative path, so the shop's base address is prefixed; caching is
        // off and a default icon shows while loading or on failure.
        ImageLoader.getInstance().displayImage("http://www.shop.example/app/" + image, image_product, defaultOptions);
        tv_product_descr.setBackgroundColor(Color.TRANSPARENT);
        // Loads the string itself as UTF-8 HTML instead of fetching a URL; the transparent
        // background lets the layout show through.
        tv_product_descr.loadDataWithBaseURL(null, descHtml, "text/html", "UTF-8", null);


        priceView = (TextView) findViewById(R.id.prix_produit);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "devise" falls back to "DT" when no currency has been stored.
        String devise = prefs.getString("devise", "DT");
        // A price of exactly "0" hides the line; "12.5" with the default currency shows as "Prix :
        // 12.5 DT".
        if(!price.equals("0")) {
            priceView.setText("Prix : " + price + " "+devise);
            priceView.setVisibility(View.VISIBLE);
        }
        else
            priceView.setVisibility(View.GONE);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
