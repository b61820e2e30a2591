/*
 * Lists one category's products fetched as a JSON array from a web service, and opens a detail
 * screen for a tapped product. onCreate takes the category name and id from intent extras. With
 * connectivity it requests up to ten products; without it, it shows the no-data image. The
 * response is parsed into products_list, which loadProduct binds to the list and the item listener
 * reads by position. The progress dialog opened by the request is dismissed on both success and
 * error.
 */
package com.norlano.totalcarcare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.norlano.totalcarcare.adapters.ProductAdapter;
import com.norlano.totalcarcare.entities.Product;
import com.norlano.totalcarcare.utils.DataHelper;
import com.norlano.totalcarcare.utils.TransparentProgressDialog;
import com.norlano.totalcarcare.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductActivity extends AppCompatActivity {

    ListView listProduct;
    TransparentProgressDialog dialog;
    List<Product> products_list;
    ProductAdapter adapter;
    ImageView noData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        // The category name extra becomes the coloured action bar title; the id extra, read below,
        // selects the products.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>" + getIntent().getExtras().getString(DataHelper.CATEGORY_KEY) + "</font>"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        noData = (ImageView) findViewById(R.id.no_data);

        listProduct = (ListView) findViewById(R.id.list_category);
        if (Utils.checkConnectivity(this)) {
            // The limit is passed as the text "10" and becomes the last URL path segment.
            getProductBy(getIntent().getExtras().getString(DataHelper.CATEGORY_KEY_ID), "10");
        } else {
            Utils.showMessage(this, "Pas de connexion internet");
            noData.setVisibility(View.VISIBLE);
            listProduct.setVisibility(View.INVISIBLE);
        }

        // Reads products_list at the tapped position, which lines up because the adapter is built
        // on that same list.
        listProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ProductActivity.this, ProductDetailActivity.class);
                intent.putExtra("product_name", products_list.get(position).getName());
                intent.putExtra("product_description", products_list.get(position).getDescription());
                intent.putExtra("id", products_list.get(position).getId());
                intent.putExtra("product_price", products_list.get(position).getPrice());
                intent.putExtra("product_image", products_list.get(position).getImage());
                startActivity(intent);
            }
        });
    }

    /**
     * Replaces products_list and the dialog on each call; Volley delivers both callbacks on the
     * main thread, so they can update views directly.
     */
    private void getProductBy(String category_id, String limit) {
        dialog = new TransparentProgressDialog(this);
        dialog.show();
        products_list = new ArrayList<Product>();
        RequestQueue queue = Volley.newRequestQueue(this);
        // Both path segments are URL-encoded so values containing spaces or slashes stay single
        // segments.
        JsonArrayRequest jsonArray = new JsonArrayRequest("http://www.shop.example/app/index.php/webService/getProductOfCategory/"+Uri.encode(category_id)+"/"+Uri.encode(limit),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // A parse error ends the loop but keeps the products already added, and
                        // loadProduct still runs; a malformed fifth item leaves four products
                        // shown.
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject json_data = response.getJSONObject(i);
                                String idd = json_data.getString("id");
                                String name = json_data.getString("product_name");
                                String description = json_data.getString("product_description");
                                String thumb = json_data.getString("product_thumb");
                                String image = json_data.getString("product_image");
                                String date = json_data.getString("updated_at");
                                String price = json_data.getString("product_price");
                                Product product = new Product(idd, name, description, thumb, image, date, category_id, price);
                                products_list.add(product);

                            }
                        } catch (Exception e) {

                        }
                        loadProduct();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("", "Error: " + error.getMessage());
                        // Only a timeout shows a message; every error hides the list and shows the
                        // no-data image.
                        if (error instanceof TimeoutError) {
                            Utils.showMessage(ProductActivity.this, "Erreur de connexion");
                        }
                        noData.setVisibility(View.VISIBLE);
                        listProduct.setVisibility(View.INVISIBLE);
                        dialog.dismiss();
                    }
                }
        );
        queue.add(jsonArray);
    }

    /**
     * An empty list, from an empty response or a failure on the first item, shows the no-data
     * image instead of the list; the dialog is dismissed either way.
     */
    private void loadProduct() {
        if (products_list.size() != 0) {
            adapter = new ProductAdapter(this, products_list);
            listProduct.setAdapter(adapter);
            listProduct.setVisibility(View.VISIBLE);
            noData.setVisibility(View.INVISIBLE);
        } else {
            noData.setVisibility(View.VISIBLE);
            listProduct.setVisibility(View.INVISIBLE);
        }
        dialog.dismiss();
    }

    /**
     * The up arrow finishes the activity, returning to whichever screen started it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
