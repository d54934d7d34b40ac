/*
 * Walks the product, distributor and company screens as a logged-in user. Screens are reached from
 * the main product list, the main menu or the company search, by tapping rows and following each
 * started activity with next. The texts of every row are compared with expected lists, where the
 * texts within a row are joined by '|', as the expected strings show. Some tests first edit the
 * backend's distributors or companies tables, so the screens show the changed data. Searches set
 * the SearchView query directly, the way typing does, and settle before the rows are read.
 */
package com.alvimex.alvimex.distributor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.alvimex.alvimex.AppTestBase;
import com.alvimex.alvimex.MainActivity;
import com.alvimex.alvimex.R;
import com.alvimex.alvimex.company.CompanySearchActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTestBase {

    /**
     * The four distributors in the logged-in user's city, in the order the list shows them.
     */
    private static final List<String> UJJAIN = asList("Avantika Pharma Distributors",
            "Kalidas Pharma", "Mahakal Medical Agencies", "Shipra Drug House");

    /**
     * Logs in before starting MainActivity so it opens on the product list rather than the login
     * screen.
     */
    private MainActivity main() {
        logIn(PHONE, PASSWORD);
        return start(MainActivity.class, null);
    }

    /** Opens a main-menu item as the user does. */
    private <T extends Activity> T fromMenu(int item, Class<T> type) {
        // Each call starts a fresh, logged-in MainActivity before clicking the item.
        MainActivity main = main();
        shadowOf(main).clickMenuItem(item);
        return next(main, type);
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recylerView);
    }

    /** Taps the first row whose texts start with the given text. */
    private static void tap(RecyclerView list, String text) {
        // The row's position in rows is used as the index of the child to click.
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(text)) {
                list.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        // Listing the rows present in the error shows what was there instead.
        throw new AssertionError(text + " not in " + rows);
    }

    private static SearchView search(Activity activity) {
        // The search box is the action view of the search item in the activity's menu.
        return (SearchView) menu(activity).findItem(R.id.search).getActionView();
    }

    @Test
    public void productTapListsItsDistributorsInTheCityAndOpensOne() {
        MainActivity main = main();
        // Tapping a product in the main list opens its details, titled with the product name.
        tap((RecyclerView) main.findViewById(R.id.listEvents), "Azithromycin 250 Tablet");
        ProductDetailsActivity product = next(main, ProductDetailsActivity.class);
        assertEquals("Azithromycin 250 Tablet", product.getSupportActionBar().getTitle());
        assertEquals("Cipla", ((TextView) product.findViewById(R.id.companyTV)).getText().toString());
        // Holkar Pharma Agencies carries it too, but in Indore.
        assertEquals(asList("Avantika Pharma Distributors"), rows(list(product)));
        tap(list(product), "Avantika");
        DistributorDetailsActivity details = next(product, DistributorDetailsActivity.class);
        // The first row of the details holds the distributor's info.
        assertTrue(rows(list(details)).get(0).startsWith("Avantika Pharma Distributors|"));
    }

    @Test
    public void productWithoutDistributorsInTheCitySaysSo() {
        MainActivity main = main();
        // This product has no distributor in the city: its list is empty and a toast names the
        // city.
        tap((RecyclerView) main.findViewById(R.id.listEvents), "Candesartan 8 Tablet");
        ProductDetailsActivity product = next(main, ProductDetailsActivity.class);
        assertEquals(asList(), rows(list(product)));
        assertEquals("No distributors found in Ujjain", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void distributorDetailsShowInfoContactsProductsAndCompanies() {
        DistributorsActivity all = fromMenu(R.id.action_distributors, DistributorsActivity.class);
        tap(list(all), "Avantika");
        DistributorDetailsActivity details = next(all, DistributorDetailsActivity.class);
        assertEquals(asList("Avantika Pharma Distributors|22 Sakhipura, Ujjain\nUjjain|orders@avantikapharma.in"
                        + "|DL No. - MP-UJN-20B-1021, MP-UJN-21B-1022",
                "Contacts", "Ramesh Joshi|9425012345", "Sunil Verma|9826098765",
                "Products", "Paracetamol 500 Tablet|Cipla", "Azithromycin 250 Tablet|Cipla",
                "Amoxicillin 500 Capsule|Lupin", "Cetirizine 10 Tablet|Dr. Reddy's",
                "Pantoprazole 40 Tablet|Sun Pharma", "See all products",
                // 7 companies: an empty cell fills the grid's last row.
                "Companies", "Alkem", "Cipla", "Dr. Reddy's", "Lupin", "Mankind", "Sun Pharma",
                "Zydus Cadila", ""), rows(list(details)));

        // Tapping a contact row opens the dialer with that contact's number.
        tap(list(details), "Ramesh Joshi");
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9425012345", dial.getDataString());

        // A product row opens the product details titled with that product.
        tap(list(details), "Cetirizine 10 Tablet");
        assertEquals("Cetirizine 10 Tablet",
                next(details, ProductDetailsActivity.class).getSupportActionBar().getTitle());

        // The empty cell that fills the grid starts nothing.
        int last = rows(list(details)).size() - 1;
        // The last row is the padding cell, and clicking it must start no activity.
        list(details).getChildAt(last).performClick();
        settle();
        assertEquals(null, shadowOf(details).getNextStartedActivity());

        // A company row opens the distributors in the city that carry that company.
        tap(list(details), "Lupin");
        DistributorsActivity lupin = next(details, DistributorsActivity.class);
        assertEquals(asList("Avantika Pharma Distributors", "Kalidas Pharma"), rows(list(lupin)));
    }

    @Test
    public void dlNumbersJoinOnlyThoseThatExist() {
        // Removes dl1_no from the third distributor; in both lookups a single number is shown
        // after the prefix, with no separator.
        JsonObject shipra = backend.db().getAsJsonArray("distributors").get(2).getAsJsonObject();
        shipra.remove("dl1_no");
        DistributorsActivity all = fromMenu(R.id.action_distributors, DistributorsActivity.class);
        assertEquals("DL No. - MP-UJN-20B-2210", dl(all, "Mahakal"));
        assertEquals("DL No. - MP-UJN-21B-3306", dl(all, "Shipra"));
    }

    /** The DL line of the distributor details a tap on the named row opens. */
    private static String dl(DistributorsActivity all, String name) {
        tap(list(all), name);
        String info = rows(list(next(all, DistributorDetailsActivity.class))).get(0);
        // The DL line is the text after the last '|' of the info row.
        return info.substring(info.lastIndexOf('|') + 1);
    }

    @Test
    public void seeAllProductsLoadsEveryProductAndGoes() {
        DistributorsActivity all = fromMenu(R.id.action_distributors, DistributorsActivity.class);
        tap(list(all), "Avantika");
        DistributorDetailsActivity details = next(all, DistributorDetailsActivity.class);
        // See all products loads every product into the same screen and removes its own row.
        tap(list(details), "See all products");
        List<String> rows = rows(list(details));
        assertFalse(rows.contains("See all products"));
        int first = rows.indexOf("Products") + 1;
        // Twelve product rows now sit between the Products and Companies headers, and the twelfth
        // is checked to show the whole list arrived.
        assertEquals(12, rows.indexOf("Companies") - first);
        assertEquals("Calcium + Vitamin D3 Tablet|Alkem", rows.get(first + 11));
    }

    @Test
    public void fewerThanFiveProductsShowNoSeeAllRow() {
        // Removing index 4 from the second distributor's product ids leaves four products; all
        // four are listed, and no See all products row appears.
        JsonArray carried = backend.db().getAsJsonArray("distributors").get(1).getAsJsonObject()
                .getAsJsonArray("product_ids");
        carried.remove(4);
        DistributorsActivity all = fromMenu(R.id.action_distributors, DistributorsActivity.class);
        tap(list(all), "Mahakal");
        List<String> rows = rows(list(next(all, DistributorDetailsActivity.class)));
        assertEquals(4, rows.indexOf("Companies") - rows.indexOf("Products") - 1);
        assertFalse(rows.contains("See all products"));
    }

    @Test
    public void allDistributorsFilterByNameIgnoringCaseAndSpaces() {
        DistributorsActivity all = fromMenu(R.id.action_distributors, DistributorsActivity.class);
        assertEquals(UJJAIN, rows(list(all)));
        // Case and spaces are ignored when matching: " PHARMA dist" matches one name, and
        // "kalidaspharma" matches a name that has a space in it.
        search(all).setQuery(" PHARMA dist", false);
        assertEquals(asList("Avantika Pharma Distributors"), rows(list(all)));
        search(all).setQuery("kalidaspharma", false);
        assertEquals(asList("Kalidas Pharma"), rows(list(all)));
        // An empty query brings back every distributor.
        search(all).setQuery("", false);
        assertEquals(UJJAIN, rows(list(all)));
    }

    @Test
    public void noDistributorsToastNamesTheCity() {
        // Replacing distributors with an empty array leaves the list empty and makes the screen
        // toast the city.
        backend.db().add("distributors", new JsonArray());
        DistributorsActivity all = fromMenu(R.id.action_distributors, DistributorsActivity.class);
        assertEquals(asList(), rows(list(all)));
        assertEquals("No distributors found in Ujjain", ShadowToast.getTextOfLatestToast());
    }

    private CompanySearchActivity companySearch() {
        CompanySearchActivity activity = fromMenu(R.id.action_companies, CompanySearchActivity.class);
        // Lets main-thread work that is due within the next 100 ms run before the test reads the
        // screen.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return activity;
    }

    private static void type(CompanySearchActivity activity, String text) {
        search(activity).setQuery(text, false);
        settle();
    }

    /**
     * Returns the empty-state text only while it is shown and null otherwise, so tests can assert
     * that it is hidden.
     */
    private static String noItems(Activity activity) {
        TextView text = (TextView) activity.findViewById(R.id.noItemsTV);
        return text.isShown() ? text.getText().toString() : null;
    }

    private static List<String> companies(Activity activity) {
        // Company results sit in recyclerView, a different id from the recylerView that the
        // distributor screens use.
        return rows((RecyclerView) activity.findViewById(R.id.recyclerView));
    }

    @Test
    public void companySearchFindsACompanyAndListsItsDistributors() {
        CompanySearchActivity search = companySearch();
        // The search box opens already expanded, and a hint shows before anything is typed.
        assertTrue(menu(search).findItem(R.id.search).isActionViewExpanded());
        assertEquals("Type a company name to find its distributors", noItems(search));
        // "in" matches two company names, and the hint hides once there are results.
        type(search, "in");
        assertEquals(asList("Lupin", "Mankind"), companies(search));
        assertEquals(null, noItems(search));
        tap((RecyclerView) search.findViewById(R.id.recyclerView), "Mankind");
        DistributorsActivity mankind = next(search, DistributorsActivity.class);
        assertEquals(asList("Avantika Pharma Distributors", "Kalidas Pharma",
                "Mahakal Medical Agencies"), rows(list(mankind)));
    }

    @Test
    public void companySearchPadsOddCountsAndTellsEmptyCases() {
        CompanySearchActivity search = companySearch();
        // A single match gets an empty padding cell; no match shows "No companies found", and
        // clearing the query brings back the hint.
        type(search, "CIP");
        assertEquals(asList("Cipla", ""), companies(search));
        type(search, "xyz");
        assertEquals(asList(), companies(search));
        assertEquals("No companies found", noItems(search));
        type(search, "");
        assertEquals(asList(), companies(search));
        assertEquals("Type a company name to find its distributors", noItems(search));
    }

    @Test
    public void shortSearchTextIsLimitedToFiftyCompanies() {
        JsonArray companies = backend.db().getAsJsonArray("companies");
        // Adds sixty companies sharing one prefix, with ids from 100 to 159.
        for (int i = 0; i < 60; i++) {
            JsonObject company = new JsonObject();
            company.addProperty("id", 100 + i);
            company.addProperty("name", "Qx Labs " + i);
            companies.add(company);
        }
        CompanySearchActivity search = companySearch();
        // The two-character query is capped at 50 results, while the three-character query with
        // its trailing space returns all 60.
        type(search, "qx");
        assertEquals(50, companies(search).size());
        type(search, "qx ");
        assertEquals(60, companies(search).size());
    }

    @Test
    public void companyWithoutDistributorsInTheCityToastNamesBoth() {
        CompanySearchActivity search = companySearch();
        // A company with no distributor in the city gives an empty list and a toast naming both
        // the company and the city.
        type(search, "glen");
        tap((RecyclerView) search.findViewById(R.id.recyclerView), "Glenmark");
        DistributorsActivity glenmark = next(search, DistributorsActivity.class);
        assertEquals(asList(), rows(list(glenmark)));
        assertEquals("No distributors found for Glenmark in Ujjain", ShadowToast.getTextOfLatestToast());
    }
}
