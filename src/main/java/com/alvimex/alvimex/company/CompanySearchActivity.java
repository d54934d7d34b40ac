/*
 * Searches companies by name as the user types, shows the results in a two-column grid, and opens
 * the distributors screen for a tapped company. Each query change goes to searchCompanies, which
 * cancels a still-loading request, starts a new one, and on completion stores the result in
 * companies and calls preparedIndexes. preparedIndexes turns that list into index paths for the
 * sectioned adapter, which calls back into this activity for view types, holders and binding; the
 * span lookup sizes cells from the same index paths. The companies field is the state shared by
 * binding and click handling.
 */
package com.alvimex.alvimex.company;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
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
import com.alvimex.alvimex.common.CompanyVO;
import com.alvimex.alvimex.common.IndexPath;
import com.alvimex.alvimex.distributor.DistributorsActivity;
import com.alvimex.alvimex.services.APIService;

import java.util.ArrayList;

import org.json.JSONObject;

public class CompanySearchActivity extends AppCompatActivity implements
        AdapterSectionedList.AdpaterListner, SearchView.OnQueryTextListener {

    private final static int SECTION_COMPANIES = 0;

    private ProgressBar progressBar;
    private TextView noItemsTV;

    private final static int VIEW_TYPE_COMPANY = 0;

    /**
     * Sectioned adapter that holds the index path list and asks this activity, as its listener,
     * for view types, holders and bound content.
     */
    AdapterSectionedList listAdapter;
    private ArrayList<CompanyVO> companies;
    /**
     * The request most recently started, kept so that a newer query can cancel it.
     */
    APIService companiesService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        noItemsTV = findViewById(R.id.noItemsTV);
        progressBar = findViewById(R.id.progressBar);
        RecyclerView listView = findViewById(R.id.recyclerView);

        // Two spans per line; the lookup below decides whether an item takes one span or both.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        listView.setLayoutManager(layoutManager);
        listAdapter = new AdapterSectionedList(this, listView);
        listAdapter.setAdpaterListner(this);
        listView.setAdapter(listAdapter);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                IndexPath indexPath = listAdapter.indexPathAtPosition(position);
                // Company cells take one span, so two sit side by side; headers and positions with
                // no index path take the full width of 2.
                if (indexPath != null && indexPath.section == SECTION_COMPANIES && indexPath.row != IndexPath.ROW_INDEX_HEADER) {
                    return 1;
                }
                return 2;
            }
        });

        // Starting with no key loads nothing and shows the empty state with the search
        // description.
        searchCompanies(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.company, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);

        // Collapsing the search view finishes the activity; returning true from both callbacks
        // lets expand and collapse go ahead.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                finish();
                return true;
            }
        });

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.hint_company_search));
        searchView.setOnQueryTextListener(this);

        // Expand the search widget after a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchItem.expandActionView();
            }
        }, 50);

        return true;
    }

    private void searchCompanies(String key) {
        // Only a request that is still loading is cancelled, so its late response cannot overwrite
        // the results for the newer key.
        if (companiesService != null && companiesService.isRequestLoading()) {
            companiesService.cancelRequest();
        }
        // A null or empty key sends no request and sets companies to null, so the description text
        // is shown.
        if (key != null && !key.isEmpty()) {
            companiesService = APIService.searchCompany(this, key);
            companiesService.setServiceListener(new APIService.APIServiceListener() {
                @Override
                public void onCompletion(APIService service, Object data, com.alvimex.alvimex.services.Error error, JSONObject metadata) {
                    // An error is treated like no search: companies becomes null and the
                    // description is shown, not the "no companies" message. On success, data is
                    // cast to a list of companies without a check.
                    if (error == null) {
                        CompanySearchActivity.this.companies = (ArrayList<CompanyVO>) data;
                    } else {
                        CompanySearchActivity.this.companies = null;
                    }
                    progressBar.setVisibility(View.GONE);
                    preparedIndexes();
                }
            });
            progressBar.setVisibility(View.VISIBLE);
            companiesService.getData();
        } else {
            companies = null;
            progressBar.setVisibility(View.GONE);
            preparedIndexes();
        }
    }

    void showDistributersForCompany(CompanyVO selectedCompany) {
        Intent intent = new Intent(this, DistributorsActivity.class);
        intent.putExtra(DistributorsActivity.EXTRA_COMPANY, selectedCompany);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item, including the home-up arrow, finishes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(IndexPath indexPath) {
        // Taps on headers and footers do nothing, and the padding cell at row companies.size()
        // fails the bounds check and is ignored.
        if (indexPath.section == SECTION_COMPANIES && indexPath.row != IndexPath.ROW_INDEX_FOOTER) {
            if (indexPath.row == IndexPath.ROW_INDEX_HEADER) {
                //Do Nothing
            } else if (indexPath.row < companies.size()) {
                CompanyVO selectedCompany = companies.get(indexPath.row);
                showDistributersForCompany(selectedCompany);
            }
        }
    }



    @Override
    public int viewTypeForIndexPath(IndexPath indexPath) {
        if (indexPath.section == SECTION_COMPANIES) {
            return VIEW_TYPE_COMPANY;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder viewHolderForType(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(this);
        switch (viewType) {
            case VIEW_TYPE_COMPANY:
                View view = inflater
                        .inflate(R.layout.row_company, parent, false);
                holder = new CompanyHolder(view);
                break;
            default:
                holder = null;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (viewHolder instanceof CompanyHolder) {
            // The padding cell added for an odd count has a row equal to companies.size() and gets
            // an empty title so that it fills out the grid line.
            if (indexPath.row < companies.size()) {
                ((CompanyHolder) viewHolder).setTitle(companies.get(indexPath.row).getName());
            }else {
                ((CompanyHolder) viewHolder).setTitle("");
            }
        }
    }

    /**
     * Builds one index path per company, plus one padding cell when the count is odd so the last
     * grid line is complete. For example, 3 companies give rows 0, 1 and 2 plus padding row 3,
     * laid out as two lines of two. The label separates the states: a null list shows the search
     * description and an empty list shows the "no companies found" text.
     */
    private void preparedIndexes() {
        ArrayList<IndexPath> indexPathArrayList = new ArrayList<>();
        if (companies != null && !companies.isEmpty()) {
            for (int i = 0; i < companies.size(); i++) {
                indexPathArrayList.add(new IndexPath(i, SECTION_COMPANIES));
            }
            if (companies.size() % 2 != 0) {
                indexPathArrayList.add(new IndexPath(companies.size(), SECTION_COMPANIES));
            }
        }
        if (companies == null) {
            noItemsTV.setVisibility(View.VISIBLE);
            noItemsTV.setText(R.string.company_search_description);
        } else if (companies.isEmpty()) {
            noItemsTV.setVisibility(View.VISIBLE);
            noItemsTV.setText(R.string.no_companies_found);
        } else {
            noItemsTV.setVisibility(View.GONE);
        }

        listAdapter.setIndexPathList(indexPathArrayList);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        searchCompanies(newText);
        return false;
    }

    /**
     * Holder for one company cell; only the title text is bound.
     */
    class CompanyHolder extends RecyclerView.ViewHolder {
        TextView titleTV;

        public CompanyHolder(View itemView) {
            super(itemView);
            titleTV = itemView.findViewById(R.id.titleTV);
        }

        public void setTitle(String title) {
            titleTV.setText(title);
        }
    }
}
