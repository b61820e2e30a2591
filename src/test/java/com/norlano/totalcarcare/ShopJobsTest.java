/*
 * Exercises the shop screens against the local server. It covers the category list opened from a
 * home tile, the product list of a category including the empty and offline cases, and the detail
 * screen of one product. Lists and pictures arrive asynchronously from server replies and image
 * downloads, so the tests poll with TestSupport.idleUntil instead of asserting at once.
 * Robolectric records the activities a click starts without launching them, so each test reads the
 * started Intent and builds the next activity from it.
 */
package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlano.totalcarcare.fragments.ProductCategoryFragment;
import com.norlano.totalcarcare.utils.DataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The shop ("lub advisor"): its categories, the products of one, a product. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        TestSupport.resetStatics();
        // signUpAndLogIn also starts the local server, which every test here needs.
        TestSupport.signUpAndLogIn(app, "shop" + System.nanoTime(), "Karim Shop");
    }

    @Test
    public void homeTileListsTheCategoriesWithTheirImages() {
        MainActivity main = TestSupport.startMain();
        main.findViewById(R.id.ib_lub_advisor).performClick();
        // Idling the main looper commits the fragment transaction the tile click queued, so
        // findFragmentById finds the categories fragment.
        shadowOf(Looper.getMainLooper()).idle();
        ProductCategoryFragment categories = (ProductCategoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = categories.getView().findViewById(R.id.list_category);
        assertEquals(5, list.getAdapter().getCount());
        // getView builds a row straight from the adapter, with no layout pass of the ListView;
        // position 1 is the transmission oils category.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Huiles de transmission", ((TextView) row.findViewById(R.id.tv_category_name)).getText().toString());
        // The row first shows a resource placeholder; showsDownloadedImage turns true only once a
        // bitmap not created from a resource is set.
        TestSupport.idleUntil(() -> TestSupport.showsDownloadedImage((ImageView) row.findViewById(R.id.iv_category_image)));

        list.performItemClick(row, 1, 1);
        // getNextStartedActivity consumes the recorded Intent, so the next call returns the Intent
        // started after it.
        Intent products = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), products.getComponent().getClassName());
        assertEquals("Huiles de transmission", products.getStringExtra(DataHelper.CATEGORY_KEY));
        // The category id travels as a String extra, here "2" for the row at position 1.
        assertEquals("2", products.getStringExtra(DataHelper.CATEGORY_KEY_ID));
    }

    @Test
    public void productsOfACategoryAreListedWithThumbnails() {
        ProductActivity products = Robolectric.buildActivity(ProductActivity.class, category("1")).setup().get();
        ListView list = products.findViewById(R.id.list_category);
        // The adapter is set only when the product reply arrives, so the test waits for it to
        // exist before counting.
        TestSupport.idleUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Huile moteur 5W30", ((TextView) row.findViewById(R.id.tv_product_name)).getText().toString());
        TestSupport.idleUntil(() -> TestSupport.showsDownloadedImage((ImageView) row.findViewById(R.id.iv_product_image)));
        // no_data is INVISIBLE rather than GONE when the category has products.
        assertEquals(View.INVISIBLE, products.findViewById(R.id.no_data).getVisibility());

        // a category with no product
        ProductActivity empty = Robolectric.buildActivity(ProductActivity.class, category("99")).setup().get();
        TestSupport.idleUntil(() -> empty.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        // With no products, the list itself is made INVISIBLE while no_data is shown.
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.list_category).getVisibility());

        // offline
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ProductActivity offline = Robolectric.buildActivity(ProductActivity.class, category("1")).setup().get();
        // The toast and no_data are asserted right after setup, without idling, so both are set
        // during the activity's start-up.
        assertEquals("Pas de connexion internet", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void productShowsNamePictureDescriptionAndPrice() {
        ProductActivity products = Robolectric.buildActivity(ProductActivity.class, category("1")).setup().get();
        ListView list = products.findViewById(R.id.list_category);
        TestSupport.idleUntil(() -> list.getAdapter() != null);
        // The clicked row's view is built by the adapter as in the list, and position 0 selects
        // the 5W30 oil.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ProductDetailActivity product = Robolectric.buildActivity(ProductDetailActivity.class,
                shadowOf(products).getNextStartedActivity()).setup().get();
        assertEquals("Huile moteur 5W30", product.getSupportActionBar().getTitle().toString());
        assertEquals("Prix : 45.000 DT", ((TextView) product.findViewById(R.id.prix_produit)).getText().toString());
        // The description is loaded into a WebView as HTML; the shadow records the last
        // loadDataWithBaseURL data, and contains allows for markup wrapped around the paragraph.
        assertTrue(shadowOf((WebView) product.findViewById(R.id.tv_product_descr)).getLastLoadDataWithBaseURL().data
                .contains("<p>Huile de synthèse pour moteurs essence et diesel.</p>"));
        TestSupport.idleUntil(() -> TestSupport.showsDownloadedImage((ImageView) product.findViewById(R.id.imageView)));

        // a price of "0" is not shown
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ProductDetailActivity free = Robolectric.buildActivity(ProductDetailActivity.class,
                shadowOf(products).getNextStartedActivity()).setup().get();
        // A price of "0" hides the price view with GONE, not INVISIBLE.
        assertEquals(View.GONE, free.findViewById(R.id.prix_produit).getVisibility());
    }

    /**
     * Only the id extra selects the products; the category name is the same fixed text for every
     * call.
     */
    private Intent category(String id) {
        return new Intent(app, ProductActivity.class).putExtra(DataHelper.CATEGORY_KEY, "Huiles moteur")
                .putExtra(DataHelper.CATEGORY_KEY_ID, id);
    }
}
