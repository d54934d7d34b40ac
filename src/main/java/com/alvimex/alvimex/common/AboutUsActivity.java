/*
 * Shows an about screen as a sectioned list. On create it sets up a RecyclerView with
 * AdapterSectionedList, registers itself as that adapter's listener, and fetches app info through
 * APIService while a progress dialog shows. When the reply arrives, the "inspired_by" name and the
 * "developed_by" contacts are stored, and preparedIndexes builds the IndexPath list the adapter
 * reads. The adapter then calls back viewTypeForIndexPath, viewHolderForType and onBindViewHolder
 * to draw rows, and onItemClick to dial a tapped contact. Passing EXTRA_TITLE switches to a
 * contacts-only mode with that title.
 */
package com.alvimex.alvimex.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.services.APIService;
import com.alvimex.alvimex.widget.WhiteProgressDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity implements AdapterSectionedList.AdpaterListner {

    /**
     * Intent key for a custom title; its presence alone also turns on contacts-only mode.
     */
    public static String EXTRA_TITLE = "extra_title";
    
    /**
     * Section numbers stored in IndexPath.section; they must differ so that rows are routed to the
     * right view type.
     */
    private static final int SECTION_INSPIRED_BY = 0;
    private static final int SECTION_CONTACTS = 1;

    /**
     * View types handed to RecyclerView; viewHolderForType needs a case for each one.
     */
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_INSPIRED_BY = 2;
    private static final int VIEW_TYPE_CONTACT = 3;

    AdapterSectionedList listAdapter;
    WhiteProgressDialog progressDialog;

    private String inspiredBy;
    /**
     * Filled only from the API reply; it stays null until then, and the list is empty in the
     * meantime.
     */
    private ArrayList<ContactVO> contacts;
    /**
     * True when EXTRA_TITLE was supplied; it drops the inspired-by row and the section header.
     */
    private boolean contactAdmin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String extra = getIntent().getStringExtra(EXTRA_TITLE);
        // Without the extra, the screen keeps the default title and the full layout.
        if (extra == null) {
            extra = "About Us";
        } else {
            contactAdmin = true;
        }
        getSupportActionBar().setTitle(extra);

        RecyclerView recyclerView = this.findViewById(R.id.recylerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        listAdapter = new AdapterSectionedList(this, recyclerView);
        listAdapter.setAdpaterListner(this);
        recyclerView.setAdapter(listAdapter);

        // The request starts only after the adapter is attached, so preparedIndexes can hand rows
        // to it when the reply lands.
        getAppInfo();
    }

    private void getAppInfo() {
        this.getProgressDialog().show();
        APIService appInfoService = APIService.getDevelopedByInfo(this);
        appInfoService.setServiceListener(new APIService.APIServiceListener() {

            @Override
            public void onCompletion(APIService service, Object result, com.alvimex.alvimex.services.Error error,
                    JSONObject metadata) {
                // The dialog is dismissed before the error check, so it closes on failure too; on an
                // error nothing else changes and the list stays as it was.
                AboutUsActivity.this.getProgressDialog().dismiss();
                if (error == null) {
                    if (result instanceof JSONObject) {
                        JSONObject dataObj = (JSONObject)result;
                        JSONObject inspiredByObj = dataObj.optJSONObject("inspired_by");
                        AboutUsActivity.this.inspiredBy = inspiredByObj != null ? inspiredByObj.optString("name") : null;
                        JSONArray developedBy = dataObj.optJSONArray("developed_by");

                        // A missing "developed_by" array skips preparedIndexes, so the list is not
                        // filled at all, not even the inspired-by row.
                        if (developedBy != null) {
                            ArrayList<ContactVO> arrayList = new ArrayList<ContactVO>();
                            for (int i = 0; i < developedBy.length(); i++) {
                                JSONObject jsonObject = developedBy.optJSONObject(i);
                                ContactVO vo = new ContactVO(jsonObject);
                                arrayList.add(vo);
                            }
                            AboutUsActivity.this.contacts = arrayList;

                            // Indexes are built only after contacts is set, since both
                            // preparedIndexes and binding read it.
                            AboutUsActivity.this.preparedIndexes();
                        }
                    }
                }
            }
        });
        appInfoService.getData();
    }

    /**
     * Created once and reused; tapping outside it or pressing back dismisses it.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-as-up arrow, closes the screen.
        finish();
        return true;
    }

    @Override
    public void onItemClick(IndexPath indexPath) {
        if (indexPath.section == SECTION_CONTACTS) {
            // Header and footer rows carry negative row values and must not index into contacts;
            // other rows map directly, so row 2 dials the third contact's phone.
            if (indexPath.row != IndexPath.ROW_INDEX_FOOTER && indexPath.row != IndexPath.ROW_INDEX_HEADER) {
                ContactVO vo = contacts.get(indexPath.row);
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + vo.phone)));
            }
        }
    }

    @Override
    public int viewTypeForIndexPath(IndexPath indexPath) {
        // Any row in the inspired-by section, its header included, uses the inspired-by layout;
        // elsewhere the header and footer markers use the section header layout.
        if (indexPath.section == SECTION_INSPIRED_BY) {
            return VIEW_TYPE_INSPIRED_BY;
        } else if (indexPath.row == IndexPath.ROW_INDEX_FOOTER || indexPath.row == IndexPath.ROW_INDEX_HEADER) {
            return VIEW_TYPE_HEADER;
        } else {
            switch (indexPath.section) {
                case SECTION_CONTACTS:
                    return VIEW_TYPE_CONTACT;
            }
        }

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder viewHolderForType(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this);
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                viewHolder = new HeaderHolder(inflater.inflate(R.layout.row_section_header, parent, false));
                break;
            case VIEW_TYPE_INSPIRED_BY:
                viewHolder = new InspiredByHolder(inflater.inflate(R.layout.row_inspired_by, parent, false));
                break;
            case VIEW_TYPE_CONTACT:
                viewHolder = new ContactHolder(inflater.inflate(R.layout.row_contact, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderGeneric, IndexPath indexPath) {
        if (holderGeneric instanceof ContactHolder) {
            ContactHolder holder = (ContactHolder)holderGeneric;
            // For contact rows, indexPath.row is the position in contacts, as set up by
            // preparedIndexes.
            holder.setItem(contacts.get(indexPath.row));
        } else if (holderGeneric instanceof HeaderHolder) {
            HeaderHolder holder = (HeaderHolder)holderGeneric;
            if (indexPath.section == SECTION_CONTACTS) {
                holder.setTitle("Developed by");
            }
        } else {
            if (holderGeneric instanceof InspiredByHolder) {
                InspiredByHolder holder = (InspiredByHolder)holderGeneric;
                if (indexPath.section == SECTION_INSPIRED_BY) {
                    holder.setTitle(this.inspiredBy);
                }
            }
        }
    }

    /**
     * List order is display order. In normal mode, two contacts give four items: the inspired-by
     * header, the contacts header, row 0 and row 1. Contacts-only mode gives just the two contact
     * rows.
     */
    private void preparedIndexes() {
        ArrayList<IndexPath> list = new ArrayList<IndexPath>();
        if (!contactAdmin) {
            list.add(new IndexPath(IndexPath.ROW_INDEX_HEADER, SECTION_INSPIRED_BY));
        }

        if (contacts != null) {
            if (!contactAdmin) {
                list.add(new IndexPath(IndexPath.ROW_INDEX_HEADER, SECTION_CONTACTS));
            }

            for (int i = 0; i < contacts.size(); i++) {
                list.add(new IndexPath(i, SECTION_CONTACTS));
            }
        }
        listAdapter.setIndexPathList(list);
    }

    class InspiredByHolder extends RecyclerView.ViewHolder {

        TextView titleTV;

        public InspiredByHolder(View itemView) {
            super(itemView);
            titleTV = itemView.findViewById(R.id.titleTV);
        }

        public void setTitle(String title) {
            this.titleTV.setText(title);
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {

        TextView titleTV;

        public HeaderHolder(View itemView) {
            super(itemView);
            titleTV = itemView.findViewById(R.id.titleTV);
        }

        public void setTitle(String title) {
            this.titleTV.setText(title);
        }
    }

    class ContactHolder extends RecyclerView.ViewHolder {

        TextView nameTv;
        TextView phoneTv;

        public ContactHolder(View view) {
            super(view);
            // The contact row reuses titleTV for the name and addressTv for the phone number.
            nameTv = view.findViewById(R.id.titleTV);
            phoneTv = view.findViewById(R.id.addressTv);
        }

        public void setItem(ContactVO vo) {
            nameTv.setText(vo.name);
            phoneTv.setText(vo.phone);
        }
    }

}
