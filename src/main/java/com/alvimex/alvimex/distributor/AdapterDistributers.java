/*
 * Flat list adapter for distributors: setData stores the list, rebuilds indexPathList with one
 * entry per distributor and refreshes the RecyclerView. The item count comes from indexPathList,
 * and binding maps each position through its index path back to data. Binding also wires a click
 * that reports the row and the distributor to the registered listener. Every position uses the
 * single distributor row layout.
 */
package com.alvimex.alvimex.distributor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.DistributerVO;
import com.alvimex.alvimex.common.IndexPath;

import java.util.ArrayList;

public class AdapterDistributers extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static int TYPE_DISTRIBUTOR_ITEM = 0;

    ArrayList<DistributerVO> data = new ArrayList<>();

    private ArrayList<IndexPath> indexPathList = new ArrayList<>();

    private LayoutInflater mInflater;
    private AdpaterListner mAdpaterListner;
    private boolean showFooterLoading = false;
    private RecyclerView recyclerView;
    private Context context;

    public AdapterDistributers(Context context, RecyclerView recyclerView) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.recyclerView = recyclerView;
    }

    /**
     * Receives the row index and the distributor of a tapped row.
     */
    public interface AdpaterListner {
        void onItemClick(int index, DistributerVO item);
    }

    public void setAdpaterEventListner(AdpaterListner adpaterListner) {
        this.mAdpaterListner = adpaterListner;
    }

    /**
     * A null list is accepted: preparedIndexes then yields no index paths and the list shows as
     * empty.
     */
    public void setData(ArrayList<DistributerVO> disributers) {
        data = disributers;
        preparedIndexes();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        View view;
        if (viewType == TYPE_DISTRIBUTOR_ITEM) {
            view = mInflater.inflate(R.layout.row_distributor, parent, false);
            holder = new DistributerHolder(view);
        } else {
            holder = null;
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_DISTRIBUTOR_ITEM;
    }

    /**
     * Replaces indexPathList with a new list rather than changing it; it must run before
     * notifyDataSetChanged so that the count matches data.
     */
    public void preparedIndexes() {
        ArrayList<IndexPath> indexPathArrayList = new ArrayList<IndexPath>();
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                indexPathArrayList.add(new IndexPath(i, 0));
            }
        }

        indexPathList = indexPathArrayList;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final IndexPath indexPath = indexPathList.get(position);

        if (viewHolder instanceof DistributerHolder) {
            final DistributerVO distributerVO = data.get(indexPath.row);
            DistributerHolder distributerHolder = (DistributerHolder) viewHolder;
            distributerHolder.setItem(distributerVO);
            // The click listener is set on every bind, so a recycled row always reports the
            // distributor it currently shows; with no listener set, taps do nothing.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mAdpaterListner != null) {
                        mAdpaterListner.onItemClick(indexPath.row, distributerVO);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return indexPathList.size();
    }

}
