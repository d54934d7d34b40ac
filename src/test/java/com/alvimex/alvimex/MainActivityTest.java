package com.alvimex.alvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.TextView;

import com.alvimex.alvimex.auth.AuthActivity;
import com.alvimex.alvimex.auth.EditProfile;
import com.alvimex.alvimex.auth.TVAuth;
import com.alvimex.alvimex.common.AboutUsActivity;
import com.alvimex.alvimex.common.ProductVO;
import com.alvimex.alvimex.company.CompanySearchActivity;
import com.alvimex.alvimex.distributor.DistributorsActivity;
import com.alvimex.alvimex.distributor.ProductDetailsActivity;
import com.alvimex.alvimex.products.ProductsFragment;
import com.alvimex.alvimex.products.PurchaseProductActivity;
import com.alvimex.alvimex.products.PurchaseProductDetailActivity;
import com.alvimex.alvimex.products.SellProductActivity;
import com.daimajia.slider.library.SliderLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.listEvents);
    }

    @Test
    public void firstStartOpensTheLoginWithItsPhoneField() {
        MainActivity main = start(MainActivity.class, null);
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        AuthActivity auth = start(AuthActivity.class, login);
        assertTrue(auth.findViewById(R.id.number_et).isShown());

        // leaving the login without logging in closes the app
        auth.onBackPressed();
        shadowOf(main).receiveResult(login, shadowOf(auth).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void productsLoadPageByPageAndRefreshFromTheFirst() {
        logIn(PHONE, PASSWORD);
        MainActivity main = start(MainActivity.class, null);
        RecyclerView list = list(main);
        assertEquals(25, list.getAdapter().getItemCount());

        list.scrollBy(0, 100000);
        assertEquals("footer row while the next page loads", 26, list.getAdapter().getItemCount());
        rows(list);
        assertTrue(list.findViewById(R.id.footerLoadingIndicatior).isShown());
        settle();
        assertEquals(34, list.getAdapter().getItemCount());
        assertNull(list.findViewById(R.id.footerLoadingIndicatior));

        // the last page was short: scrolling on asks for nothing more
        list.scrollBy(0, 100000);
        assertEquals(34, list.getAdapter().getItemCount());

        ((ProductsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        settle();
        assertEquals(25, list.getAdapter().getItemCount());
    }

    @Test
    public void aProductWithoutACompanyIsListedWithoutOne() throws Exception {
        logIn(PHONE, PASSWORD);
        MainActivity main = start(MainActivity.class, null);
        TVAuth.sharedInstance().setRestApiUrl(
                serve(200, "{\"success\":true,\"data\":[{\"id\":7,\"name\":\"Zinc 50 Tablet\",\"company\":null}]}"));
        ((ProductsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        settle();
        assertEquals(Arrays.asList("Zinc 50 Tablet"), rows(list(main)));
    }

    @Test
    public void searchShowsMatchingNamesAndATapOpensTheProduct() {
        logIn(PHONE, PASSWORD);
        MainActivity main = start(MainActivity.class, null);
        SearchView search = (SearchView) menu(main).findItem(R.id.search).getActionView();
        search.setQuery("paracetamol", false);
        settle();
        List<String> rows = rows(list(main));
        assertEquals("Paracetamol 500 Tablet|Cipla", rows.get(0));
        assertEquals(3, rows.size());
        for (String row : rows) {
            assertTrue(row, row.startsWith("Paracetamol"));
        }

        list(main).getChildAt(1).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        ProductVO product = (ProductVO) details.getSerializableExtra(ProductDetailsActivity.EXTRA_PRODCUT_VO);
        assertEquals("Paracetamol 650 Tablet", product.title);
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        logIn(PHONE, PASSWORD);
        MainActivity main = start(MainActivity.class, null);
        int[] items = {R.id.action_companies, R.id.action_distributors, R.id.action_sell, R.id.action_purchase,
                R.id.action_my_gallery, R.id.action_edit_profile, R.id.action_about_us};
        Class<?>[] screens = {CompanySearchActivity.class, DistributorsActivity.class, SellProductActivity.class,
                PurchaseProductActivity.class, PurchaseProductDetailActivity.class, EditProfile.class, AboutUsActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(main).clickMenuItem(items[i]));
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertFalse(started.hasExtra(PurchaseProductDetailActivity.EXTRA_PRODUCT_NAME));
        }
    }

    @Test
    public void sellAndPurchaseItemsFollowTheBackendsConfig() {
        logIn(PHONE, PASSWORD);
        Menu shown = menu(start(MainActivity.class, null));
        assertTrue(shown.findItem(R.id.action_sell).isVisible());
        assertTrue(shown.findItem(R.id.action_my_gallery).isVisible());

        backend.db().getAsJsonObject("config").addProperty("show_sell_purchase", false);
        Menu hidden = menu(start(MainActivity.class, null));
        assertFalse(hidden.findItem(R.id.action_sell).isVisible());
        assertFalse(hidden.findItem(R.id.action_purchase).isVisible());
        assertFalse(hidden.findItem(R.id.action_my_gallery).isVisible());
        assertTrue(hidden.findItem(R.id.action_companies).isVisible());
    }

    @Test
    public void adminMessageShowsOncePerNewId() {
        logIn(PHONE, PASSWORD);
        start(MainActivity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Distributor offices"));
        dialog.dismiss();

        start(MainActivity.class, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        backend.db().getAsJsonObject("message").addProperty("id", 4);
        start(MainActivity.class, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void userDetailsFromTheBackendReplaceTheSessionsUser() {
        logIn(PHONE, PASSWORD);
        backend.db().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("name", "Ganesh Medicals");
        start(MainActivity.class, null);
        assertEquals("Ganesh Medicals", TVAuth.sharedInstance().getActiveSession().getSessionUser().getUserName());
    }

    @Test
    public void pickedCityChangesTheDistributorsListed() {
        logIn(PHONE, PASSWORD);
        MainActivity main = start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_city);
        settle();
        AlertDialog cities = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Indore", cities.getListView().getAdapter().getItem(1));
        shadowOf(cities.getListView()).performItemClick(1);
        settle();

        shadowOf(main).clickMenuItem(R.id.action_distributors);
        Activity distributors = next(main, DistributorsActivity.class);
        assertEquals("[Holkar Pharma Agencies, Malwa Medicos Distributors]",
                rows((RecyclerView) distributors.findViewById(R.id.recylerView)).toString());
    }

    @Test
    public void adsSliderHoldsTheAdsForTheUsersCity() {
        logIn(PHONE, PASSWORD);
        MainActivity main = start(MainActivity.class, null);
        SliderLayout slider = main.findViewById(R.id.addViewPager);
        Set<String> actions = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            slider.getCurrentSlider().getView().performClick();
            actions.add(shadowOf(main).getNextStartedActivity().getAction());
            slider.moveNextPosition(false);
        }
        // the Ujjain ad dials, the ad for every city opens its link; the Indore ad's mail never shows
        assertEquals(new HashSet<>(java.util.Arrays.asList(Intent.ACTION_DIAL, Intent.ACTION_VIEW)), actions);
    }
}
