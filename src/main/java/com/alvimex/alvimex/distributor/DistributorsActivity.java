/*
 * Lists distributors in a two-column grid and lets the user filter them by name. With a CompanyVO
 * in the intent the list is fetched for that company, otherwise the general list is fetched. The
 * response is kept in allDistributers as the unfiltered source. The options-menu SearchView
 * reports each text change, and onQueryTextChange filters that source in memory and passes the
 * result to AdapterDistributers without new requests. Tapping a distributor opens
 * DistributorDetailsActivity with it.
 */
package com.alvimex.alvimex.distributor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.BaseActivity;
import com.alvimex.alvimex.common.CompanyVO;
import com.alvimex.alvimex.common.DistributerVO;
import com.alvimex.alvimex.common.UserSetting;
import com.alvimex.alvimex.services.APIService;
import com.alvimex.alvimex.utility.Logger;
import com.alvimex.alvimex.widget.WhiteProgressDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class DistributorsActivity extends BaseActivity implements AdapterDistributers.AdpaterListner,SearchView.OnQueryTextListener
{
    private static final String TAG ="DistributorsActivity" ;
    public static final String EXTRA_COMPANY = "extra_company";
    APIService distributerApiService;
    WhiteProgressDialog progressDialog;
    AdapterDistributers adapterDistributers;
    ArrayList<DistributerVO> allDistributers;
    CompanyVO companyVO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distributors);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without the extra companyVO stays null, which getList and the empty-result message treat
        // as the unfiltered case.
        if(getIntent().hasExtra(EXTRA_COMPANY)){
        companyVO = (CompanyVO) getIntent().getSerializableExtra(EXTRA_COMPANY);
        }
        RecyclerView recyclerView = findViewById(R.id.recylerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this,2);
        recyclerView.setLayoutManager(layoutManager);
        adapterDistributers = new AdapterDistributers(this,recyclerView);
        adapterDistributers.setAdpaterEventListner(this);
        recyclerView.setAdapter(adapterDistributers);

        getList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.distributers, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.hint_distributers_search));

        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.search) {
            // Returning true for the search item keeps it from reaching finish below.
            return true;
        }

        // Any other item, such as the Up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private WhiteProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new WhiteProgressDialog(this, "");
            // Not cancelable, so the screen stays blocked until the request completes.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.hideMessage();
        }
        return progressDialog;
    }

    private void getList(){
        getProgressDialog().show();
        if(companyVO==null){
            distributerApiService = APIService.getDistributers(this);
        }else{
            distributerApiService = APIService.getAllDistributersForCompany(this,companyVO.getId());
        }

        distributerApiService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService service, Object items, com.alvimex.alvimex.services.Error error, JSONObject metadata) {
                getProgressDialog().dismiss();
                if(error==null){

                    allDistributers = (ArrayList<DistributerVO>) items;
                    adapterDistributers.setData(allDistributers);
                    // The empty-result toast names the current city, plus the company when one was
                    // passed in.
                    if(allDistributers.size()==0) {
                        String message = "No distributors found in " + UserSetting.getCurrentCity();
                        if(companyVO!=null){
                            message = "No distributors found for "+companyVO.getName()+" in "+UserSetting.getCurrentCity();
                        }
                        Toast.makeText(DistributorsActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                }else{
                    // Only errors not already marked handled are logged; the message toast shows
                    // either way.
                    if (!error.isHandled()){
                        Logger.e(TAG,"Error in getting distributors");
                    }
                    Toast.makeText(DistributorsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }

            }
        });
        distributerApiService.getData();
    }

    @Override
    public void onItemClick(int position, DistributerVO data) {
        if(data!=null) {
            Intent intent = new Intent(this, DistributorDetailsActivity.class);
            intent.putExtra(DistributorDetailsActivity.EXTRA_DISTRIBUTER_VO, data);
            startActivity(intent);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Both sides are lowercased and stripped of spaces, so "Med Plus" matches "MEDPLUS Store"
        // ("medplus" inside "medplusstore"). Before the first response allDistributers is null and
        // a non-empty query changes nothing. Clearing the text restores the full list, and a null
        // name never matches.
        if(!newText.isEmpty()){
            if(allDistributers!=null){
                ArrayList<DistributerVO> nameContainData = new ArrayList<>();

                for(DistributerVO distributerVO:allDistributers){
                    if(distributerVO.name!=null && distributerVO.name.toLowerCase().replaceAll(" ","").contains(newText.toLowerCase().replaceAll(" ",""))){
                        nameContainData.add(distributerVO);
                    }
                }
                adapterDistributers.setData(nameContainData);

            }
        }else{
            adapterDistributers.setData(allDistributers);
        }
        return false;
    }
}
