/*
 * Turns a flat list of IndexPath values into RecyclerView rows and leaves every layout decision to
 * an AdpaterListner. The position picks an IndexPath, the listener maps it to a view type, builds
 * the holder for that type, binds it, and receives taps. The owner supplies the list through
 * setIndexPathList, which replaces it and redraws everything.
 */
package com.alvimex.alvimex.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class AdapterSectionedList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 before any list is set.
     */
    private ArrayList<IndexPath> indexPathList = new ArrayList<IndexPath>();

    private LayoutInflater mInflater;
    private Context context;
    private AdpaterListner mAdpaterListner;

    private RecyclerView recyclerView;

    public AdapterSectionedList(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.recyclerView = recyclerView;
    }

    public void setAdpaterListner(AdpaterListner listner) {
        mAdpaterListner = listner;
    }

    public IndexPath indexPathAtPosition(int position) {
        // Out-of-range positions give null instead of throwing.
        if ((indexPathList != null) && (indexPathList.size() > position)) {
            return indexPathList.get(position);
        }
        return null;
    }

    public void setIndexPathList(ArrayList<IndexPath> indexPathList) {
        this.indexPathList = indexPathList;
        // A full refresh, because the whole list is swapped rather than edited.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (mAdpaterListner != null) {
            viewHolder = mAdpaterListner.viewHolderForType(parent, viewType);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        IndexPath indexPath = this.indexPathList.get(position);
        // Without a listener every row reports type 0.
        if (mAdpaterListner != null) {
            return mAdpaterListner.viewTypeForIndexPath(indexPath);
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final IndexPath indexPath = this.indexPathList.get(position);
        if (mAdpaterListner != null) {
            mAdpaterListner.onBindViewHolder(holder, indexPath);
            // The click listener is set on each bind, so a recycled view always reports the
            // IndexPath it now shows, captured as final.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mAdpaterListner.onItemClick(indexPath);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.indexPathList.size();
    }

    /**
     * Callbacks the owner implements; viewTypeForIndexPath and viewHolderForType must agree on the
     * type numbers.
     */
    public static interface AdpaterListner {

        public int viewTypeForIndexPath(IndexPath indexPath);

        public RecyclerView.ViewHolder viewHolderForType(ViewGroup parent, int viewType);

        public void onBindViewHolder(RecyclerView.ViewHolder holderGeneric, IndexPath indexPath);

        public void onItemClick(IndexPath indexPath);
    }

}
