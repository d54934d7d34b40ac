/*
 * Shows one distributor's details in a two-column grid: an info block, then contacts, products and
 * companies sections. Each section is built as a flat list of section/row index paths for
 * AdapterSectionedList. onCreate reads the distributor from the intent, installs a span lookup,
 * builds an info-only list and starts three independent service requests. Each completion stores
 * its list on success and calls preparedIndexes, which rebuilds the whole list in a fixed section
 * order, whichever response arrives first. The adapter calls back into viewTypeForIndexPath,
 * viewHolderForType, onBindViewHolder and onItemClick to render and handle each index path.
 */
package com.alvimex.alvimex.distributor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.AdapterSectionedList;
import com.alvimex.alvimex.common.BaseActivity;
import com.alvimex.alvimex.common.CompanyVO;
import com.alvimex.alvimex.common.ContactVO;
import com.alvimex.alvimex.common.DistributerVO;
import com.alvimex.alvimex.common.IndexPath;
import com.alvimex.alvimex.common.ProductVO;
import com.alvimex.alvimex.services.APIService;
import com.alvimex.alvimex.widget.WhiteProgressDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class DistributorDetailsActivity extends BaseActivity implements AdapterSectionedList.AdpaterListner{

    public static final String EXTRA_DISTRIBUTER_VO = "extra_distributer_vo";
    private static final String TAG = "DistributorDetailsActivity";

    /**
     * Section ids stored in each IndexPath; every switch in the class dispatches on them, while
     * the display order comes from preparedIndexes.
     */
    private static final int SECTION_INFO = 0;
    private static final int SECTION_CONTACTS = 1;
    private static final int SECTION_PRODUCTS = 2;
    private static final int SECTION_COMPANIES = 3;

    /**
     * Types returned by viewTypeForIndexPath and consumed by viewHolderForType; the two must
     * agree, since an unmatched type yields a null holder.
     */
    private static final int VIEW_TYPE_INFO = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_CONTACT = 2;
    private static final int VIEW_TYPE_COMPANY = 3;
    private static final int VIEW_TYPE_PRODUCT = 4;

    /**
     * LIMITED_PRODUCTS is the count passed to getProductList before "See all" is chosen, and the
     * size at or above which the "See all products" row is added; ALL_PRODUCTS is passed once it
     * is chosen.
     */
    private static final int LIMITED_PRODUCTS = 5;
    private static final int ALL_PRODUCTS = 10000;
    /**
     * Set to true when the "See all products" row is tapped and never reset here; it picks the
     * fetch size and suppresses that row.
     */
    private boolean showAllProducts = false;

    AdapterSectionedList listAdapter;
    private DistributerVO distributerVO;
    WhiteProgressDialog progressDialog;
    /**
     * Each list stays null until its request succeeds; preparedIndexes omits any section whose
     * list is still null, so a failed first request hides that section.
     */
    private ArrayList<ProductVO> products;
    private ArrayList<ContactVO> contacts;
    private ArrayList<CompanyVO> companies;

    APIService contactsService;
    APIService companiesService;
    APIService productsService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distributor_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        // The caller must supply a DistributerVO under this key; getData reads its id without a
        // null check.
        distributerVO =(DistributerVO) getIntent().getSerializableExtra(EXTRA_DISTRIBUTER_VO);

        RecyclerView recyclerView = findViewById(R.id.recylerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this,2);
        recyclerView.setLayoutManager(layoutManager);
        listAdapter = new AdapterSectionedList(this,recyclerView);
        listAdapter.setAdpaterListner(this);
        recyclerView.setAdapter(listAdapter);
        // Company data rows, including the blank filler row, take one of the two spans so
        // companies sit two per line; headers, info, contacts, products and positions without an
        // index path span the full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                IndexPath indexPath = listAdapter.indexPathAtPosition(position);
                if(indexPath!=null && indexPath.section==SECTION_COMPANIES &&  indexPath.row!=IndexPath.ROW_INDEX_HEADER){
                    return 1;
                }
                return 2;
            }
        });
        // Called before any data arrives so the info block shows at once; all three lists are null
        // here, leaving only the info entry.
        preparedIndexes();
        getData();
    }

    private void getData() {
        // One dialog covers all three requests; the contacts and products callbacks dismiss it and
        // the companies callback does not, so it can close before companies arrive.
        getProgressDialog().show();

        contactsService = APIService.getContactInfo(this,distributerVO.id);
        contactsService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService service, Object items, com.alvimex.alvimex.services.Error error, JSONObject metadata) {
                // On error the previous value (null on first load) is kept, which keeps the
                // contacts section out of the list.
                if(error==null) {
                    contacts = (ArrayList<ContactVO>) items;
                }
              getProgressDialog().dismiss();
                preparedIndexes();
            }
        });
        contactsService.getData();

        // Products go through getProducts so the same request can be rerun with the larger count
        // after "See all products" is tapped.
        getProducts();


        companiesService = APIService.getCompanyList(this,distributerVO.id);
        companiesService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService service, Object items, com.alvimex.alvimex.services.Error error, JSONObject metadata) {
                if(error==null) {
                    companies = (ArrayList<CompanyVO>) items;
                }
                preparedIndexes();
            }
        });
        companiesService.getData();
    }

    /**
     * Created lazily and reused; unlike the list screens' dialogs it can be cancelled by back or
     * an outside touch while requests continue.
     */
    private WhiteProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new WhiteProgressDialog(this, "");
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setCancelable(true);
            progressDialog.hideMessage();
        }
        return progressDialog;
    }

    void getProducts(){
        // Sends LIMITED_PRODUCTS (5) until showAllProducts is set, then ALL_PRODUCTS; on success
        // the new response replaces the products list wholesale.
        productsService = APIService.getProductList(this,distributerVO.id,showAllProducts?ALL_PRODUCTS:LIMITED_PRODUCTS);
        productsService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService service, Object items, com.alvimex.alvimex.services.Error error, JSONObject metadata) {
                // This dismissal also ends the dialog shown by onItemClick before the refetch.
                getProgressDialog().dismiss();
                if(error==null){
                    products = (ArrayList<ProductVO>) items;
                }
                preparedIndexes();
            }
        });
        productsService.getData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected menu item closes the screen, which is how the Up arrow enabled in onCreate
        // returns.
        finish();
        return true;
    }

    @Override
    public void onItemClick(IndexPath indexPath) {
        switch (indexPath.section) {
            case SECTION_COMPANIES:
                // Rows at or past companies.size() are the blank filler cell added for odd counts
                // and are ignored.
                if(indexPath.row!=IndexPath.ROW_INDEX_HEADER && indexPath.row!=IndexPath.ROW_INDEX_FOOTER && indexPath.row<companies.size()){
                    Intent intent = new Intent(this,DistributorsActivity.class);
                    intent.putExtra(DistributorsActivity.EXTRA_COMPANY,companies.get(indexPath.row));
                    startActivity(intent);
                }
                break;
            case SECTION_CONTACTS:
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                if(indexPath.row!=IndexPath.ROW_INDEX_HEADER && indexPath.row!=IndexPath.ROW_INDEX_FOOTER){
                    ContactVO contactVO = contacts.get(indexPath.row);
                    Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+contactVO.phone));
                    startActivity(intent);
                }
                break;
            case SECTION_PRODUCTS:
                if(indexPath.row!=IndexPath.ROW_INDEX_FOOTER) {
                    if (indexPath.row != IndexPath.ROW_INDEX_HEADER) {
                        // A row equal to products.size() is the trailing "See all products" row;
                        // e.g. 5 products give rows 0–4 plus row 5, and tapping row 5 refetches
                        // with ALL_PRODUCTS.
                        if (products.size() > indexPath.row) {
                            ProductVO productVO = products.get(indexPath.row);
                            Intent intent = new Intent(this, ProductDetailsActivity.class);
                            intent.putExtra(ProductDetailsActivity.EXTRA_PRODCUT_VO, productVO);
                            startActivity(intent);
                        } else {
                            showAllProducts = true;
                            getProgressDialog().show();
                            getProducts();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public int viewTypeForIndexPath(IndexPath indexPath) {
        // The info entry is stored with a header row index, so this check must precede the header
        // test or it would get the header layout.
        if(indexPath.section==SECTION_INFO){
            return VIEW_TYPE_INFO;
        }
        if(indexPath.row!=IndexPath.ROW_INDEX_HEADER && indexPath.row!=IndexPath.ROW_INDEX_FOOTER) {
            switch (indexPath.section) {
                case SECTION_CONTACTS:
                    return VIEW_TYPE_CONTACT;
                case SECTION_PRODUCTS:
                    return VIEW_TYPE_PRODUCT;
                case SECTION_COMPANIES:
                    return VIEW_TYPE_COMPANY;
            }
            // Fallback for a data row in an unknown section.
            return VIEW_TYPE_INFO;
        }
        // Header and footer rows of every non-info section share the header layout.
        return VIEW_TYPE_HEADER;
    }

    @Override
    public RecyclerView.ViewHolder viewHolderForType(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(this);
        // Stays null for an unknown view type.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType){
            case VIEW_TYPE_INFO:
                view = inflater.inflate(R.layout.row_distributor_info, parent,false);
                viewHolder = new DistributerInfoHolder(view);
                break;
            case VIEW_TYPE_HEADER:
                view = inflater.inflate(R.layout.row_section_header, parent,false);
                viewHolder = new HeaderHolder(view);
                break;
            case VIEW_TYPE_CONTACT:
                view = inflater.inflate(R.layout.row_contact, parent,false);
                viewHolder = new ContactHolder(view);
                break;
            case VIEW_TYPE_COMPANY:
                view = inflater.inflate(R.layout.row_company, parent,false);
                viewHolder = new CompanyHolder(view);
                break;
            case VIEW_TYPE_PRODUCT:
                view = inflater.inflate(R.layout.row_product, parent,false);
                viewHolder = new ProductHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, IndexPath indexPath) {
        // Dispatch is by holder class, relying on viewTypeForIndexPath having chosen the matching
        // type for this index path.
        if(holder instanceof DistributerInfoHolder){
            ((DistributerInfoHolder)holder).setItem(distributerVO);
        }else if(holder instanceof ProductHolder){
            // The row at products.size() binds null, which ProductHolder renders as the "See all
            // products" entry.
            if(products.size()>indexPath.row){
                ((ProductHolder)holder).setProduct(products.get(indexPath.row));
            }else{
                ((ProductHolder)holder).setProduct(null);
            }

        }else if(holder instanceof CompanyHolder){
            // The filler row for an odd company count gets an empty title.
            if(indexPath.row<companies.size()){
                ((CompanyHolder)holder).setTitle(companies.get(indexPath.row).getName());
            }else{
                ((CompanyHolder)holder).setTitle("");
            }

        }else if(holder instanceof ContactHolder){
            ((ContactHolder)holder).setItem(contacts.get(indexPath.row));
        }else if(holder instanceof HeaderHolder){
            HeaderHolder headerHolder = (HeaderHolder) holder;
            switch (indexPath.section) {
                case SECTION_CONTACTS:
                    // Titles follow the count: 0 gives "No contacts", 1 "Contact", 2 or more
                    // "Contacts"; the same pattern applies to products and companies.
                    headerHolder.setTitle(contacts.isEmpty()?"No contacts":(contacts.size()==1?"Contact":"Contacts"));
                    break;
                case SECTION_PRODUCTS:
                    // Header rows get the counted title and footer rows a blank one.
                    if(indexPath.row==IndexPath.ROW_INDEX_HEADER){
                        headerHolder.setTitle(products.isEmpty()?"No products":(products.size()==1?"Product":"Products"));
                    }else if(indexPath.row==IndexPath.ROW_INDEX_FOOTER){
                        headerHolder.setTitle("");
                    }
                    break;
                case SECTION_COMPANIES:
                    headerHolder.setTitle(companies.isEmpty()?"No companies":(companies.size()==1?"Company":"Companies"));
                    break;
            }

        }
    }

    /**
     * Rebuilds the full index list from scratch and hands it to the adapter, so it can run after
     * each response. Order is fixed: info, contacts, products, companies. A null list omits its
     * section, while an empty list still gets a header so its "No …" title shows.
     */
    private void preparedIndexes(){
        ArrayList<IndexPath> indexPaths = new ArrayList<>();
        //Add distribuer info

        indexPaths.add(new IndexPath(IndexPath.ROW_INDEX_HEADER,SECTION_INFO));

        //Add contacts
        if(contacts!=null){
            indexPaths.add(new IndexPath(IndexPath.ROW_INDEX_HEADER,SECTION_CONTACTS));
            for(int i=0;i<contacts.size();i++){
                indexPaths.add(new IndexPath(i,SECTION_CONTACTS));
            }
        }

        //Add products
        if(products!=null){
            indexPaths.add(new IndexPath(IndexPath.ROW_INDEX_HEADER,SECTION_PRODUCTS));
            for(int i=0;i<products.size();i++){
                indexPaths.add(new IndexPath(i,SECTION_PRODUCTS));
            }
            // The "See all products" row is added only while limited and the response reached the
            // limit: 5 products add row 5, 3 products add none.
            if(!showAllProducts && products.size()>=LIMITED_PRODUCTS){
                indexPaths.add(new IndexPath(products.size(),SECTION_PRODUCTS));
            }
        }

        //Add companies
        if(companies!=null){
            indexPaths.add(new IndexPath(IndexPath.ROW_INDEX_HEADER,SECTION_COMPANIES));
            // An empty company list gets only its header.
            if(!companies.isEmpty()){
                for(int i=0;i<companies.size();i++){
                    indexPaths.add(new IndexPath(i,SECTION_COMPANIES));
                }
                // An odd count gets a filler cell so the last grid line is full: 3 companies give
                // rows 0, 1, 2 plus filler row 3.
                if(companies.size()%2!=0){
                    indexPaths.add(new IndexPath(companies.size(),SECTION_COMPANIES));
                }
            }
        }


        listAdapter.setIndexPathList(indexPaths);
    }

    /**
     * Fills the full-width info block from the distributor passed in the intent.
     */
    class DistributerInfoHolder extends RecyclerView.ViewHolder{
        TextView nameTv,dlTv,addressTv,emailTv;
        public DistributerInfoHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.titleTV);
            addressTv = itemView.findViewById(R.id.addressTv);
            emailTv = itemView.findViewById(R.id.emailTv);
            dlTv = itemView.findViewById(R.id.dlTv);
        }

        public void setItem(DistributerVO distributerVO){
            nameTv.setText(distributerVO.name);
            // Address and city appear on two lines of one view.
            addressTv.setText(distributerVO.address+"\n"+distributerVO.city);
            emailTv.setText(distributerVO.email);
            dlTv.setText("DL No. - "+distributerVO.getDllString());
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder{
        TextView titleTV;
        public HeaderHolder(View itemView) {
            super(itemView);
            titleTV = itemView.findViewById(R.id.titleTV);
        }

        public void setTitle(String title){
            titleTV.setText(title);
        }
    }

    class CompanyHolder extends RecyclerView.ViewHolder{
        TextView titleTV;
        public CompanyHolder(View itemView) {
            super(itemView);
            titleTV = itemView.findViewById(R.id.titleTV);
        }

        public void setTitle(String title){
            titleTV.setText(title);
        }
    }

    /**
     * Uses the row layout's titleTV and addressTv ids for the contact's name and phone.
     */
    class ContactHolder extends RecyclerView.ViewHolder{
        TextView nameTv,phoneTv;
        public ContactHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.titleTV);
            phoneTv = itemView.findViewById(R.id.addressTv);
        }

        public void setItem(ContactVO contactVO){
            nameTv.setText(contactVO.name);
            phoneTv.setText(contactVO.phone);
        }
    }

    class ProductHolder extends RecyclerView.ViewHolder{
        TextView titleTv,companyTv;
        public ProductHolder(View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.titleTV);
            companyTv = itemView.findViewById(R.id.companyTV);
        }

        /**
         * Null selects the "See all products" variant and hides the company line; a real product
         * makes it visible again, needed because recycled holders switch between both kinds.
         */
        public void setProduct(ProductVO productVO){
            if(productVO!=null) {
                titleTv.setText(productVO.title);
                companyTv.setText(productVO.company);
                companyTv.setVisibility(View.VISIBLE);
            }else{
                titleTv.setText("See all products");
                companyTv.setText(null);
                companyTv.setVisibility(View.GONE);
            }
        }
    }
}
