/*
 * View holder for one distributor row that shows the distributor's name in the row's title text
 * view.
 */
package com.alvimex.alvimex.distributor;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.DistributerVO;

class DistributerHolder extends RecyclerView.ViewHolder {
    TextView nameTv;

    public DistributerHolder(View itemView) {
        super(itemView);
        nameTv = itemView.findViewById(R.id.titleTV);
    }

    /**
     * Sets only the name; no other distributor field is displayed.
     */
    public void setItem(DistributerVO distributerVO) {
        nameTv.setText(distributerVO.name);
    }
}
