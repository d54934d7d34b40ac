/*
 * Lists purchasable product names from a paged, searchable API and opens a detail screen for the
 * tapped name. Loading runs through getProducts, which tracks paging in pagingVO and either
 * replaces productList with a first page or appends a later one. Both scrolling to the end and
 * changing the search text call it. This class drives the generic sectioned adapter:
 * preparedIndexes hands it one index entry per product, and the AdpaterListner callbacks choose
 * view types, create holders and bind names from productList.
 */
package com.alvimex.alvimex.products;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.AdapterSectionedList;
import com.alvimex.alvimex.common.BaseActivity;
import com.alvimex.alvimex.common.IndexPath;
import com.alvimex.alvimex.common.PagingVO;
import com.alvimex.alvimex.services.APIService;
import com.alvimex.alvimex.utility.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class PurchaseProductActivity extends BaseActivity implements SearchView.OnQueryTextListener, AdapterSectionedList.AdpaterListner{
    private String TAG = "PurchaseProductActivity";
    private static final int VIEW_TYPE_PRODUCT = 0;
    private static final int SECTION_PRODUCTS = 0;

    /**
     * startIndex is the offset of the next page, limit is the page size, and hasMoreData says
     * whether another page may exist.
     */
    private PagingVO pagingVO = new PagingVO();

    /**
     * Null until the first successful page and again after an error; the adapter's rows index into
     * it by position.
     */
    private ArrayList<String> productList;
    private APIService productsAPIService;
    /**
     * Null means no filter. Only onQueryTextChange resets paging when the value changes.
     */
    private String searchText;
    AdapterSectionedList  listAdapter;
    private TextView noItemsTV;
    private ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_product);
        setupUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.hint_product_search));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { //back
        int id = item.getItemId();
        if (id == R.id.search) {
            return true;
        }

        finish();
        return super.onOptionsItemSelected(item);
    }

    private void setupUI() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Purchase");

        this.noItemsTV = findViewById(R.id.noItemsTV);
        this.progressBar = findViewById(R.id.progressBar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        listAdapter = new AdapterSectionedList(this, recyclerView);
        listAdapter.setAdpaterListner(this);
        recyclerView.setAdapter(listAdapter);
        // The first load runs while searchText is still null, so it fetches the unfiltered list.
        this.getProducts();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                int visibleItemCount = recyclerView.getChildCount();
                // This end-of-list test can fire on many scroll events. getProducts drops the call
                // when no more data exists or a page is already loading.
                if (layoutManager.getItemCount() == layoutManager.findFirstVisibleItemPosition() + visibleItemCount) {
                    getProducts();
                }
            }
        });
    }

    /**
     * Starts at most one request at a time. With no filter, a call made while a request is running
     * is dropped. With a filter, a call at startIndex 0 follows a paging reset for new text, so
     * the running request is cancelled and replaced. At any later offset the running page is left
     * to finish.
     */
    private void getProducts() {

        if(!pagingVO.hasMoreData) {
            return;
        }

        if (productsAPIService != null) {
            if(productsAPIService.isRequestLoading()){
                if(searchText == null || searchText.isEmpty()) {
                    return;
                } else {
                    if(pagingVO.startIndex == 0) { // cancel old and load new
                        productsAPIService.cancelRequest();
                    } else {
                        return; // Old request still active
                    }
                }

            }
        }

        productsAPIService = APIService.getPurchaseProducts(this, searchText, pagingVO.startIndex, pagingVO.limit);

        productsAPIService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService service, Object result, com.alvimex.alvimex.services.Error error, JSONObject metadata) {
                progressBar.setVisibility(View.GONE);
                if (error == null) {
                    ArrayList<String> page = (ArrayList<String>)result;
                    // startIndex 0 marks a first page, so earlier results are discarded instead of
                    // appended to.
                    if(pagingVO.startIndex == 0) { // If first load then start a new list
                        PurchaseProductActivity.this.productList  = new ArrayList<>();
                    }

                    // With a limit of 20, a full page of 20 moves startIndex to 20. A following
                    // page of 7 then stops paging and leaves startIndex at 20, giving 27 names in
                    // total.
                    if(page.size() < pagingVO.limit) { // API send less data then limit
                        pagingVO.hasMoreData = false;
                    } else {
                        pagingVO.startIndex += page.size();
                    }

                    PurchaseProductActivity.this.productList.addAll(page); // Add to old list

                    // Rebuilds the adapter's rows for the new list before the empty check, so an
                    // empty first page also clears the old rows.
                    preparedIndexes();
                    if(PurchaseProductActivity.this.productList.isEmpty()) {
                        noItemsTV.setVisibility(View.VISIBLE);
                        noItemsTV.setText(R.string.no_purchase_product_found);
                    }

                } else {
                    productList = null;
                    pagingVO.resetPagingData(); // the list is dropped, so the next load starts it anew
                    preparedIndexes();
                    noItemsTV.setVisibility(View.VISIBLE);
                    noItemsTV.setText("Error is getting products");
                    if(!error.isHandled()) {
                        Logger.e(TAG, "Error in getting products");
                    }
                }
            }
        });
        // Shown before the request starts and hidden in the completion handler on both success and
        // error.
        progressBar.setVisibility(View.VISIBLE);
        noItemsTV.setVisibility(View.GONE);
        productsAPIService.getData(); // Trigger execution
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Only stores the text and starts no reload; returning false leaves the submit to the
        // SearchView's default handling.
        searchText = query;
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A null searchText counts as empty, so an empty box triggers nothing. Any real change
        // resets paging and reloads from offset 0.
        if(!newText.equals(searchText == null ? "" : searchText)) {
            searchText = newText; // set new text
            refreshData();
        }
        return false;
    }

    public void loadMoreData() {
        getProducts();
    }

    private void refreshData() {
        pagingVO.resetPagingData();
        getProducts();
    }

    @Override
    public void onItemClick(IndexPath indexPath) {
        int section = indexPath.section;
        // Header and footer marker rows carry no product, so only real rows open the detail screen
        // with that row's name.
        if(section == SECTION_PRODUCTS && indexPath.row != IndexPath.ROW_INDEX_FOOTER && indexPath.row != IndexPath.ROW_INDEX_HEADER){

            Intent intent = new Intent(this, PurchaseProductDetailActivity.class);
            intent.putExtra(PurchaseProductDetailActivity.EXTRA_PRODUCT_NAME, productList.get(indexPath.row));
            startActivity(intent);

        }
    }

    @Override
    public int viewTypeForIndexPath(IndexPath indexPath) {
        // Any section other than SECTION_PRODUCTS also falls back to type 0.
        int type = 0;
        int section = indexPath.section;
        switch (section) {
            case SECTION_PRODUCTS:
                type = VIEW_TYPE_PRODUCT;
                break;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder viewHolderForType(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        switch (viewType) {
            case VIEW_TYPE_PRODUCT:
                View view = layoutInflater.inflate(R.layout.row_product_purchase_search, parent, false);
                viewHolder = new ProductViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, IndexPath indexPath) {
        // The size check skips any row whose index lies past the current list.
        if (holder instanceof PurchaseProductActivity.ProductViewHolder && indexPath.row < productList.size()) {
            ProductViewHolder productHolder = (ProductViewHolder) holder;
            productHolder.setTitle(productList.get(indexPath.row));
        }
    }

    private void preparedIndexes() {
            ArrayList<IndexPath> localIndexArray = new ArrayList<>();
            // A null or empty list gives the adapter an empty list of rows.
            if (productList != null && ! productList.isEmpty() ) {
                for (int index=0; index < productList.size(); index++) {
                    IndexPath indexPath = new IndexPath(index, SECTION_PRODUCTS);
                    localIndexArray.add(indexPath);
                }
            }
            listAdapter.setIndexPathList(localIndexArray);
    }

    class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV;

        public ProductViewHolder(View view) {
            super(view);
            titleTV = view.findViewById(R.id.titleTV);
        }

        public void setTitle(String title) {
            titleTV.setText(title);
        }
    }
}
