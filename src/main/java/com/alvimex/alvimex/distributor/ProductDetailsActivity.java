/*
 * Shows one product's title and company and lists the distributors returned for its productId in a
 * two-column grid. onCreate reads the ProductVO from the intent, fills the toolbar title and
 * company label, then getList requests the distributors and hands the result to
 * AdapterDistributers. Tapping a distributor opens DistributorDetailsActivity, as the distributor
 * list screen does.
 */
package com.alvimex.alvimex.distributor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.BaseActivity;
import com.alvimex.alvimex.common.DistributerVO;
import com.alvimex.alvimex.common.ProductVO;
import com.alvimex.alvimex.common.UserSetting;
import com.alvimex.alvimex.services.APIService;
import com.alvimex.alvimex.utility.Logger;
import com.alvimex.alvimex.widget.WhiteProgressDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductDetailsActivity extends BaseActivity implements AdapterDistributers.AdpaterListner {
    private static final String TAG = "ProductDetailsActivity";

    public static final String EXTRA_PRODCUT_VO = "extra_product_vo";
    APIService distributerApiService;
    WhiteProgressDialog progressDialog;
    AdapterDistributers adapterDistributers;
    private ProductVO productVO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra is required: title, company and productId are read without a null check.
        productVO = (ProductVO) getIntent().getSerializableExtra(EXTRA_PRODCUT_VO);

        RecyclerView recyclerView = findViewById(R.id.recylerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        adapterDistributers = new AdapterDistributers(this, recyclerView);
        adapterDistributers.setAdpaterEventListner(this);
        recyclerView.setAdapter(adapterDistributers);
        getSupportActionBar().setTitle(productVO.title);
        ((TextView) findViewById(R.id.companyTV)).setText(productVO.company);
        getList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        finish();
        // Any menu item, including the Up arrow, closes the screen.
        return true;
    }

    private WhiteProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new WhiteProgressDialog(this, "");
            progressDialog.setCanceledOnTouchOutside(false);
            // Not cancelable, so the screen stays blocked until the request completes.
            progressDialog.setCancelable(false);
            progressDialog.hideMessage();
        }
        return progressDialog;
    }

    private void getList() {
        getProgressDialog().show();
        distributerApiService = APIService.getDistributers(this, productVO.productId);

        distributerApiService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService service, Object items, com.alvimex.alvimex.services.Error error, JSONObject metadata) {
                getProgressDialog().dismiss();
                if (error == null) {


                    // The result goes straight to the adapter and is not stored in a field.
                    adapterDistributers.setData((ArrayList<DistributerVO>) items);
                    if (((ArrayList<DistributerVO>) items).size() == 0) {
                        // The empty message names only the current city, not the product.
                        Toast.makeText(ProductDetailsActivity.this, "No distributors found in " + UserSetting.getCurrentCity(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Only errors not already marked handled are logged; the message toast shows
                    // either way.
                    if (!error.isHandled()) {
                        Logger.e(TAG, "Error in getting distributors of product");
                    }
                    Toast.makeText(ProductDetailsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
        distributerApiService.getData();
    }

    @Override
    public void onItemClick(int position, DistributerVO data) {
        if (data != null) {
            Intent intent = new Intent(this, DistributorDetailsActivity.class);
            intent.putExtra(DistributorDetailsActivity.EXTRA_DISTRIBUTER_VO, data);
            startActivity(intent);
        }
    }
}
