/*
 * Feeds a RecyclerView with product rows and an optional trailing loading-indicator row. setData
 * and setShowFooterLoading both store their input, rebuild indexPathList through preparedIndexes
 * and then notify the view. That makes indexPathList the one source for the item count, the view
 * type and which product each position binds. Product taps are forwarded to the listener set with
 * setAdpaterEventListner.
 */
package com.alvimex.alvimex.products;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.IndexPath;
import com.alvimex.alvimex.common.ProductVO;

import java.util.ArrayList;

public class AdapterProducts extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PRODUCT_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    /**
     * Replaced as a whole by setData, which keeps the caller's list itself rather than a copy;
     * product rows in indexPathList point into it by position.
     */
    ArrayList<ProductVO> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private RecyclerView recyclerView;
    private Context context;

    private ArrayList<IndexPath> indexPathList = new ArrayList<>();
    private AdpaterProductsListner mAdpaterProductsListner;

    /**
     * When true, preparedIndexes appends one footer entry after all product entries.
     */
    private boolean showFooterLoading  = false;

    public AdapterProducts(Context context, RecyclerView recyclerView) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.recyclerView = recyclerView;
    }

    public void setAdpaterEventListner(AdpaterProductsListner adpaterEventsListner) {
        this.mAdpaterProductsListner = adpaterEventsListner;
    }

    public void setData(ArrayList<ProductVO> data) {
        this.data = data;
        preparedIndexes();
        notifyDataSetChanged();
    }

    public void setShowFooterLoading(boolean isShow) {
        this.showFooterLoading = isShow;
        preparedIndexes();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the section of an indexPathList entry, so only the two type constants
        // produce a holder here.
        if(viewType == TYPE_PRODUCT_ITEM) {
            View view = mInflater.inflate(R.layout.row_product, parent,false);
            return new ProductHolder(view);
        } else if(viewType == TYPE_FOOTER) {
            View view = mInflater.inflate(R.layout.footer_loading_indicator, parent,false);
            return new FooterHolder(view);
        } else {
            return null;
        }
    }

    private int sectionHolderForUserInfo() {
        int index = 0;
        return index;
    }

    private int sectionHolderForReferral() {
        int index = sectionHolderForUserInfo();
        return index+1;
    }

    private int sectionHolderForUserPublicEvent() {
        int index = sectionHolderForReferral();
        return index+1;
    }


    @Override
    public int getItemViewType(int position) {
        // The entry's section doubles as the view type: product entries carry TYPE_PRODUCT_ITEM
        // and the footer entry carries TYPE_FOOTER.
        IndexPath indexPath = indexPathList.get(position);

            return indexPath.section;
    }

    /**
     * Rebuilds the position map from scratch. With 3 products and the footer shown it yields rows
     * 0, 1 and 2 as products plus one footer entry, so getItemCount returns 4. A null data list
     * adds no products, leaving at most the footer.
     */
    public void preparedIndexes() {
        ArrayList<IndexPath> list = new ArrayList<>();
        if(data != null) {
            for (int index = 0; index < data.size(); index++) {
                list.add(new IndexPath(index, TYPE_PRODUCT_ITEM));
            }
        }
        if(showFooterLoading) {
            list.add(new IndexPath(IndexPath.ROW_INDEX_FOOTER, TYPE_FOOTER));
        }
        // Assigned only after the new list is complete, so the old map stays in use until then.
        indexPathList = list;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final IndexPath indexPath = indexPathList.get(position);

        // Only product holders are bound; the footer's row is a marker value and is never used to
        // index data.
        if(holder instanceof ProductHolder) {
            ProductHolder productHolder = (ProductHolder)holder;
            final ProductVO productVO = data.get(indexPath.row);
            productHolder.setProduct(productVO);
            // Set again on every bind because holders are recycled. The listener captures this
            // bind's row and product, so a tap reports the item currently shown.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mAdpaterProductsListner != null) {
                        mAdpaterProductsListner.onProductViewClick(indexPath.row,productVO);
                    }
                }
            });
        }

    }


    @Override
    public int getItemCount() {
        return indexPathList.size();
    }


    class FooterHolder extends RecyclerView.ViewHolder {
        ProgressBar loadingIndicator;

        public FooterHolder(View view) {
            super(view);
            loadingIndicator = view.findViewById(R.id.footerLoadingIndicatior);
        }
    }

    /**
     * Receives the tapped product's position in data and the product itself.
     */
    public interface AdpaterProductsListner {
        public void  onProductViewClick(int pos, ProductVO productVO);

    }
}
