/*
 * Shows a list of purchase products, either the ones listed under the product name passed in the
 * intent, with retailer details and a dial button, or, when no name is passed, the user's own
 * products with a remove button. onCreate reads the name, setupUI wires the sectioned adapter and
 * starts getProducts, and the request's callback stores productList and rebuilds the adapter's
 * index paths. The adapter then calls back into viewTypeForIndexPath, viewHolderForType and
 * onBindViewHolder for each row. productList is the shared state: preparedIndexes and
 * onBindViewHolder read it, and removeMyProduct shrinks it before rebuilding the indexes.
 */
package com.alvimex.alvimex.products;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.AdapterSectionedList;
import com.alvimex.alvimex.common.BaseActivity;
import com.alvimex.alvimex.common.IndexPath;
import com.alvimex.alvimex.common.PagingVO;
import com.alvimex.alvimex.common.PurchaseProduct;
import com.alvimex.alvimex.services.APIService;
import com.alvimex.alvimex.services.Error;
import com.alvimex.alvimex.utility.Logger;
import com.alvimex.alvimex.widget.WhiteProgressDialog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The adapter asks this activity, through the listener interface, for the view type, holder and
 * binding of every IndexPath.
 */
public class PurchaseProductDetailActivity extends BaseActivity implements AdapterSectionedList.AdpaterListner {

    /**
     * Tag passed to Logger on the error paths.
     */
    private String TAG = "PurchaseProductDetailActivity";
    /**
     * The list has a single section, and every row is in it.
     */
    private static final int SECTION_PRODUCTS = 0;
    private static final int VIEW_TYPE_PRODUCT = 0;

    AdapterSectionedList listAdapter;
    /**
     * Intent key for the product name; when the extra is absent the screen switches to
     * own-products mode.
     */
    public static String EXTRA_PRODUCT_NAME = "extra_productName";
    private ProgressBar progressBar;
    private PagingVO pagingVO = new PagingVO();
    private String productName;
    /**
     * Null until the first load finishes and again after a failed load; row i of the adapter is
     * element i of this list.
     */
    private ArrayList<PurchaseProduct> productList;
    /**
     * Created lazily by getProgressDialog and used only while a remove request runs.
     */
    WhiteProgressDialog progressDialog;
    TextView noItemTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_purchase_product_detail);
        productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
        setupUI();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, just closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void setupUI()
    {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (productName != null) {
            this.getSupportActionBar().setTitle(productName);
        }
        else
        {
            this.getSupportActionBar().setTitle("My Gallery");
        }

        progressBar = findViewById(R.id.progressBar);
        RecyclerView rv = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);

        noItemTV = findViewById(R.id.noItemsTV);
        // The listener is set before the adapter is attached, so the adapter's first callbacks
        // already reach this activity.
        listAdapter = new AdapterSectionedList(this, rv);
        listAdapter.setAdpaterListner(this);

        rv.setAdapter(listAdapter);

        // Loading starts only after progressBar, noItemTV and listAdapter are assigned, because
        // the completion callback uses all three.
        this.getProducts();
    }

    // Without a product name the screen shows the user's own products
    private boolean forMyProducts()
    {
        return productName == null;
    }

    private void removeMyProduct(final PurchaseProduct product)
    {
        // The delete is keyed by productId; the row's object is removed locally only after the
        // server succeeds.
        APIService apiService = APIService.deleteMyProduct(this, product.productId);
        apiService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService sender, Object result, Error error, JSONObject metadata)
            {
                // The blocking dialog shown below is dismissed first on both outcomes, so the
                // screen never stays locked.
                getProgressDialog().dismiss();
                if (error == null) {
                    // Removal is by object, then the indexes are rebuilt so row numbers match list
                    // positions again: with three products, removing the middle one leaves rows 0
                    // and 1.
                    productList.remove(product);
                    if (productList.isEmpty())
                    {
                        noItemTV.setVisibility(View.VISIBLE);
                    }
                    preparedIndexes();
                }
                else {
                    if (!error.isHandled()) {
                        Logger.e(TAG, "Error in getting products");
                    }
                    Toast.makeText(PurchaseProductDetailActivity.this, "Error in removing product from your list",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The dialog is shown before the request starts, so the callback always has one to
        // dismiss.
        getProgressDialog().show();
        apiService.getData();
    }

    private void getProducts()
    {
        // productName is null in own-products mode and is passed as is.
        APIService apiService = APIService.getPurchaseProductDetail(this, productName);
        apiService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService sender, Object result, Error error, JSONObject metadata) {
                progressBar.setVisibility(View.GONE);
                if (error == null) {
                    // Unchecked cast: this request's result is taken to be the product list.
                    productList = (ArrayList<PurchaseProduct>) result;

                    noItemTV.setVisibility(productList.isEmpty() ? View.VISIBLE : View.GONE);
                    preparedIndexes();

                    // Record a view for each product shown to other users
                    if (!forMyProducts()) {
                        for (PurchaseProduct product : productList) {
                            // One view request per listed product, e.g. five requests for five
                            // products; no listener is set, so their results are ignored.
                            APIService apiService = APIService.recordPurchaseProductView(PurchaseProductDetailActivity.this, product.productId);
                            apiService.getData();
                        }
                    }
                }
                else {
                    // On failure the list is cleared to null and the adapter emptied before the
                    // screen closes.
                    productList = null;
                    preparedIndexes();
                    if (!error.isHandled()) {
                        Logger.e(TAG, "Error in getting products");
                    }
                    finish();
                }
            }
        });
        // The bar is hidden again at the top of the callback on both outcomes.
        progressBar.setVisibility(View.VISIBLE);
        apiService.getData();
    }

    /**
     * Lets a row hand the product it currently shows back to the activity when its button is
     * pressed.
     */
    interface ProductViewHolderListener
    {
        void onContactButtonClick(PurchaseProduct product);
    }

    @Override
    public void onItemClick(IndexPath ip)
    {
        if (ip.section == SECTION_PRODUCTS && ip.row != IndexPath.ROW_INDEX_FOOTER)
        {
            int row = ip.row;
        }
    }

    @Override
    public int viewTypeForIndexPath(IndexPath ip)
    {
        // Every index path, in any section, maps to the one product view type.
        int viewType = VIEW_TYPE_PRODUCT;
        if (ip.section != SECTION_PRODUCTS)
        {
            viewType = VIEW_TYPE_PRODUCT;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder viewHolderForType(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Stays null for any view type other than VIEW_TYPE_PRODUCT, which is the only type
        // viewTypeForIndexPath returns.
        RecyclerView.ViewHolder holder = null;
        if (viewType == VIEW_TYPE_PRODUCT) {
            ProductViewHolder pvh = new ProductViewHolder(inflater.inflate(R.layout.row_purchase_detail, parent, false));
            // The mode is checked at click time, so the same holder removes in own-products mode
            // and dials otherwise.
            pvh.listener = new ProductViewHolderListener() {
                @Override
                public void onContactButtonClick(PurchaseProduct product)
                {
                    if (forMyProducts())
                    {
                        removeMyProduct(product);
                    }
                    else if (product.retailer != null && product.retailer.getPhone() != null) {
                        // ACTION_DIAL only opens the dialer with the number filled in; if the
                        // retailer or phone is missing, the click does nothing.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + product.retailer.getPhone()));
                        startActivity(intent);
                    }
                }
            };
            holder = pvh;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, IndexPath ip)
    {
        if (holder instanceof ProductViewHolder)
        {
            ProductViewHolder pvh = (ProductViewHolder) holder;
            // A row at or past the end of the list binds nothing, and the holder keeps whatever it
            // showed before.
            if (ip.row < productList.size()) {
                pvh.setItem(productList.get(ip.row));

                // Both branches set the label and the retailer rows, because a recycled holder
                // keeps the state of its last bind.
                if (forMyProducts())
                {
                    pvh.actionButton.setText("Remove");
                    pvh.retailerNameTV.setVisibility(View.GONE);
                    pvh.retailerAddressTV.setVisibility(View.GONE);
                    pvh.pTitleTV.setTextSize(17);
                }
                else {
                    pvh.actionButton.setText("Contact Retailer");
                    pvh.retailerNameTV.setVisibility(View.VISIBLE);
                    pvh.retailerAddressTV.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Caches the row's views and the product last bound, and forwards button presses to the
     * listener.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {

        TextView pTitleTV;
        TextView pQTV;
        TextView pExpiryTV;
        TextView pPriceTV;
        TextView retailerNameTV;
        TextView visitTV;
        TextView retailerAddressTV;
        Button actionButton;
        /**
         * Set by setItem and read on click, so a press always reports the product that was bound
         * most recently.
         */
        PurchaseProduct purchaseProduct;
        public ProductViewHolderListener listener;

        public ProductViewHolder(View itemView) {
            super(itemView);

            pTitleTV = itemView.findViewById(R.id.productNameTV);
            pQTV = itemView.findViewById(R.id.productQuantityTV);
            pExpiryTV = itemView.findViewById(R.id.productExpiryTV);
            pPriceTV = itemView.findViewById(R.id.productPriceTV);
            retailerNameTV = itemView.findViewById(R.id.retailerNameTV);
            visitTV = itemView.findViewById(R.id.productVisitTV);
            retailerAddressTV = itemView.findViewById(R.id.retailerAddressTV);
            actionButton = itemView.findViewById(R.id.contactButton);
            // Registered once per holder; listener and purchaseProduct are read only when the
            // click happens.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (listener != null)
                    {
                        listener.onContactButtonClick(purchaseProduct);
                    }
                }
            });
        }

        public void setItem(PurchaseProduct item)
        {
            purchaseProduct = item;

            pTitleTV.setText(item.title);
            pQTV.setText(item.quantity);
            pExpiryTV.setText("Expiry: " + item.expiry);
            pPriceTV.setText("MRP: " + item.price);
            retailerNameTV.setText(item.retailer.getUserName());
            retailerAddressTV.setText(item.retailer.getAddress());

            // Visits show only when positive: 0 hides the row, 3 shows "Total visits: 3".
            if (item.visitCount > 0)
            {
                visitTV.setText("Total visits: " + item.visitCount);
                visitTV.setVisibility(View.VISIBLE);
            }
            else {
                visitTV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds row indexes 0 to n-1 in the product section; a null or empty list gives an empty
     * index list, which clears the adapter.
     */
    private void preparedIndexes()
    {
        ArrayList<IndexPath>list = new ArrayList<>();
        if (productList != null && !productList.isEmpty()) {
            for (int i = 0; i < productList.size(); i++) {
                IndexPath ip = new IndexPath(i, SECTION_PRODUCTS);
                list.add(ip);
            }
        }
        listAdapter.setIndexPathList(list);
    }

    /**
     * Created on first use as a non-cancelable dialog with no message, so the user cannot dismiss
     * it while a remove request runs.
     */
    private WhiteProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new WhiteProgressDialog(this, "");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.hideMessage();
        }
        return progressDialog;
    }
}
