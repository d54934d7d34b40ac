/*
 * Drives the app's stock-for-sale screens end to end against the in-memory backend: one store
 * lists stock, another finds and views it, and the owner sees the visits and removes the listing.
 * Each test logs a user in and opens a screen from MainActivity's menu through fromMenu. It then
 * checks the visible rows, and reads or changes the backend's "sells" table directly through
 * sells, sell and addStock. Both the screens and those helpers work on the same live JSON rows, so
 * a change made by a request shows up in objects fetched earlier.
 */
package com.alvimex.alvimex.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.alvimex.alvimex.AppTestBase;
import com.alvimex.alvimex.MainActivity;
import com.alvimex.alvimex.R;
import com.alvimex.alvimex.auth.TVAuth;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StockTest extends AppTestBase {

    @Test
    public void aSellPostedByOneStoreIsFoundViewedAndRemovedByItsOwner() {
        logIn(PHONE, PASSWORD);
        SellProductActivity sell = fromMenu(R.id.action_sell, SellProductActivity.class);
        ((EditText) sell.findViewById(R.id.name)).setText("Ibuprofen 400 Tablet");
        ((EditText) sell.findViewById(R.id.price)).setText("25.00");
        ((EditText) sell.findViewById(R.id.quantity)).setText("10");
        ((EditText) sell.findViewById(R.id.expiry)).setText("06/2027");
        sell.findViewById(R.id.doneButton).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(sell.isFinishing());
        // New sells are appended to the end of the table, so the last row is the one just posted.
        JsonObject kept = sells().get(sells().size() - 1);
        // The fields are joined into one string so a single assertion checks all five; user_id 1
        // is the id of the user logged in with PHONE.
        assertEquals("Ibuprofen 400 Tablet|25.00|10|06/2027|1", kept.get("product_name").getAsString() + "|"
                + kept.get("mrp").getAsString() + "|" + kept.get("quantity").getAsString() + "|"
                + kept.get("expiry_date").getAsString() + "|" + kept.get("user_id").getAsLong());

        // The other store has to log in, because the purchase list leaves out the caller's own
        // sells.
        switchTo(OTHER_PHONE, OTHER_PASSWORD);
        PurchaseProductActivity purchase = fromMenu(R.id.action_purchase, PurchaseProductActivity.class);
        // The search matches any part of the name regardless of case, so "ibu" finds "Ibuprofen
        // 400 Tablet".
        search(purchase, "ibu");
        assertEquals(Arrays.asList("Ibuprofen 400 Tablet"), rows(list(purchase)));
        list(purchase).getChildAt(0).performClick();
        PurchaseProductDetailActivity listings = next(purchase, PurchaseProductDetailActivity.class);
        // No "Total visits" part appears here because the listing had 0 views when it was loaded.
        assertEquals(Arrays.asList("Ibuprofen 400 Tablet|10|Expiry: 06/2027|MRP: 25.00|Shree Ganesh Medical Store"
                + "|12 Freeganj, Ujjain|Contact Retailer"), rows(list(listings)));
        // kept is the same live row the backend edits, so opening the listings shows up here as a
        // count that went from 0 to 1.
        assertEquals(1, kept.get("view_count").getAsInt());
        button(listings, 0).performClick();
        Intent dial = shadowOf(listings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + PHONE, dial.getDataString());

        switchTo(PHONE, PASSWORD);
        // My gallery reuses the listings activity, but its rows show no store details and end in
        // Remove instead of Contact Retailer.
        PurchaseProductDetailActivity gallery = fromMenu(R.id.action_my_gallery, PurchaseProductDetailActivity.class);
        assertEquals(Arrays.asList("Ibuprofen 400 Tablet|10|Expiry: 06/2027|MRP: 25.00|Total visits: 1|Remove"),
                rows(list(gallery)));
        button(gallery, 0).performClick();
        settle();
        // contains compares the JSON by value, so this passes only if no row equal to the removed
        // sell is left.
        assertFalse(sells().contains(kept));
        assertEquals(Collections.emptyList(), rows(list(gallery)));
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.noItemsTV).getVisibility());
    }

    @Test
    public void sellNeedsANameSuggestsNamesOnSaleAndShowsTheBackendsError() {
        logIn(PHONE, PASSWORD);
        SellProductActivity sell = fromMenu(R.id.action_sell, SellProductActivity.class);
        sell.findViewById(R.id.doneButton).performClick();
        settle();
        // The empty name is rejected in the app with a toast, so the table keeps its 4 seeded
        // sells.
        assertEquals("Please provide name", ShadowToast.getTextOfLatestToast());
        assertEquals(4, sells().size());

        AutoCompleteTextView name = sell.findViewById(R.id.name);
        name.requestFocus();
        name.setText("P");
        settle();
        // A single letter brings no suggestions, while two letters bring some.
        assertEquals(0, name.getAdapter().getCount());
        name.setText("Pa");
        settle();
        assertTrue(name.isPopupShowing());
        assertEquals(1, name.getAdapter().getCount());
        // Only names that other stores have on sale are suggested, so "Pa" matches Paracetamol
        // alone.
        assertEquals("Paracetamol 500 Tablet", name.getAdapter().getItem(0));

        // Blank spaces get past the app's empty-name check, but the backend trims them and replies
        // 400. The app then shows that error text as a toast and stays open.
        name.setText("  ");
        sell.findViewById(R.id.doneButton).performClick();
        settle();
        assertEquals("Product name is required", ShadowToast.getTextOfLatestToast());
        assertFalse(sell.isFinishing());
        assertEquals(4, sells().size());
    }

    /** 30 more names on sale by another store, "Stock 01" to "Stock 30". */
    private void addStock() {
        // Ids 101 to 130 stay clear of the seeded ids, and user 3 is neither test user, so both
        // users see these names.
        for (int i = 1; i <= 30; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("id", 100 + i);
            // The zero padding keeps the alphabetic order equal to the numeric order: without it,
            // "Stock 10" would sort before "Stock 2".
            s.addProperty("product_name", String.format("Stock %02d", i));
            s.addProperty("mrp", "10.00");
            s.addProperty("quantity", "5 strips");
            s.addProperty("expiry_date", "01/2028");
            s.addProperty("view_count", 0);
            s.addProperty("user_id", 3);
            backend.db().getAsJsonArray("sells").add(s);
        }
    }

    @Test
    public void purchaseShowsNamesOnSaleByPagesAndSearchesFromTheFirstPage() {
        addStock();
        logIn(OTHER_PHONE, OTHER_PASSWORD);
        PurchaseProductActivity purchase = fromMenu(R.id.action_purchase, PurchaseProductActivity.class);
        RecyclerView list = list(purchase);
        // The first page holds 25 names, out of the 32 on sale.
        assertEquals(25, list.getAdapter().getItemCount());
        // Scrolling to the last row of the first page loads the next page.
        list.scrollToPosition(24);
        settle();
        List<String> all = rows(list);
        // 32 = 30 added names + Cetirizine + Paracetamol; Azithromycin is missing because it is
        // this user's own sell.
        assertEquals(32, all.size());
        assertEquals(Arrays.asList("Cetirizine 10 Tablet", "Paracetamol 500 Tablet", "Stock 01"), all.subList(0, 3));
        assertEquals("Stock 30", all.get(31));

        search(purchase, "stock 3");
        // "stock 3" matches only "Stock 30", because in "stock 03" the 0 comes between "stock "
        // and "3".
        assertEquals(Arrays.asList("Stock 30"), rows(list));
        search(purchase, "zzz");
        assertEquals(Collections.emptyList(), rows(list));
        TextView noItems = purchase.findViewById(R.id.noItemsTV);
        assertEquals(View.VISIBLE, noItems.getVisibility());
        assertEquals("No products on sale found", noItems.getText().toString());

        search(purchase, ""); // cleared: the whole list again
        // Clearing the query loads from the first page again, so only the first 25 of the 32 names
        // come back.
        assertEquals(all.subList(0, 25), rows(list));
    }

    @Test
    public void purchaseLoadsAnewAfterAPageFails() {
        addStock();
        logIn(OTHER_PHONE, OTHER_PASSWORD);
        PurchaseProductActivity purchase = fromMenu(R.id.action_purchase, PurchaseProductActivity.class);
        RecyclerView list = list(purchase);
        // Requests under the "/gone" prefix match no route and get a 404, so the page request
        // fails.
        TVAuth.sharedInstance().setRestApiUrl(backend.baseUrl() + "/gone"); // the next page fails
        list.scrollToPosition(24);
        settle();
        assertEquals("Error is getting products", ((TextView) purchase.findViewById(R.id.noItemsTV)).getText().toString());
        assertEquals(Collections.emptyList(), rows(list));

        TVAuth.sharedInstance().setRestApiUrl(backend.baseUrl());
        // With the URL restored, loadMoreData starts again from the first page rather than from
        // the page that failed.
        purchase.loadMoreData();
        settle();
        List<String> shown = rows(list);
        assertEquals(25, shown.size());
        assertEquals(Arrays.asList("Cetirizine 10 Tablet", "Paracetamol 500 Tablet", "Stock 01"), shown.subList(0, 3));
    }

    @Test
    public void listingsShowOtherStoresSellsRecordAViewEachAndDialTheRetailer() {
        logIn(PHONE, PASSWORD);
        PurchaseProductActivity purchase = fromMenu(R.id.action_purchase, PurchaseProductActivity.class);
        // Sorted by name ignoring case; the list includes Paracetamol because a store other than
        // this user has it on sale.
        assertEquals(Arrays.asList("Azithromycin 500 Tablet", "Cetirizine 10 Tablet", "Paracetamol 500 Tablet"),
                rows(list(purchase)));
        list(purchase).getChildAt(2).performClick();
        PurchaseProductDetailActivity listings = next(purchase, PurchaseProductDetailActivity.class);
        // Each row is another store's sell with exactly this name. The visit counts shown are
        // those from before this opening.
        assertEquals(Arrays.asList(
                "Paracetamol 500 Tablet|200 strips|Expiry: 08/2028|MRP: 12.50|Mahakal Pharmacy|45 Nanakheda, Ujjain"
                        + "|Total visits: 3|Contact Retailer",
                "Paracetamol 500 Tablet|150 strips|Expiry: 11/2027|MRP: 12.00|Rajwada Medicos|8 MG Road, Indore"
                        + "|Total visits: 1|Contact Retailer"), rows(list(listings)));
        // Opening the listings counted one view for each listed sell: 3→4 for sell 1 and 1→2 for
        // sell 3.
        assertEquals(4, sell(1).get("view_count").getAsInt());
        assertEquals(2, sell(3).get("view_count").getAsInt());
        button(listings, 1).performClick();
        // Row 1 is Rajwada Medicos, so its contact button dials that store's phone.
        assertEquals("tel:9827012345", shadowOf(listings).getNextStartedActivity().getDataString());
    }

    @Test
    public void myGalleryListsOwnSellsAndRemoveDeletesOnlyThatOne() {
        logIn(OTHER_PHONE, OTHER_PASSWORD);
        PurchaseProductDetailActivity gallery = fromMenu(R.id.action_my_gallery, PurchaseProductDetailActivity.class);
        // Azithromycin had 0 views, so its row has no visits part.
        assertEquals(Arrays.asList(
                "Paracetamol 500 Tablet|200 strips|Expiry: 08/2028|MRP: 12.50|Total visits: 3|Remove",
                "Azithromycin 500 Tablet|40 strips|Expiry: 03/2028|MRP: 71.00|Remove"), rows(list(gallery)));
        // Opening one's own gallery does not count views; the count stays at 3.
        assertEquals(3, sell(1).get("view_count").getAsInt());
        button(gallery, 0).performClick();
        settle();
        assertEquals(Arrays.asList("Azithromycin 500 Tablet|40 strips|Expiry: 03/2028|MRP: 71.00|Remove"),
                rows(list(gallery)));
        assertEquals(null, sell(1));
        // 4 seeded sells minus the one removed; the other seeded rows are left as they were.
        assertEquals(3, sells().size());
        // The empty-list message stays hidden while at least one row remains.
        assertEquals(View.GONE, gallery.findViewById(R.id.noItemsTV).getVisibility());
    }

    private <T extends Activity> T fromMenu(int item, Class<T> type) {
        MainActivity main = start(MainActivity.class, null);
        // The test fails here if the menu item is hidden, for example when the sell/purchase menu
        // is turned off for the user.
        assertTrue(menu(main).findItem(item).isVisible());
        shadowOf(main).clickMenuItem(item);
        return next(main, type);
    }

    private void switchTo(String phone, String password) {
        // The logout comes first, so the new login replaces the previous user's session.
        TVAuth.logout();
        logIn(phone, password);
    }

    private static void search(Activity activity, String text) {
        ((SearchView) menu(activity).findItem(R.id.search).getActionView()).setQuery(text, false);
        settle();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    private static View button(Activity activity, int row) {
        // The result of rows is dropped; the call is made before getChildAt so that the row views
        // can be read.
        rows(list(activity));
        // Both Contact Retailer and Remove use the id contactButton, so the same helper finds
        // either one.
        return list(activity).getChildAt(row).findViewById(R.id.contactButton);
    }

    private List<JsonObject> sells() {
        // A new list on each call, holding the backend's live row objects, so it reflects edits
        // and deletions made since.
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : backend.db().getAsJsonArray("sells")) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private JsonObject sell(long id) {
        for (JsonObject s : sells()) {
            if (s.get("id").getAsLong() == id) {
                return s;
            }
        }
        // null when no row has the id, which lets a test check that a sell was deleted.
        return null;
    }
}
