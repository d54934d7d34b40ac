/*
 * Caches the title and company text views of one inflated product row and fills them from a
 * ProductVO on each bind, so the view lookups happen once per holder.
 */
package com.alvimex.alvimex.products;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.ProductVO;

class ProductHolder extends RecyclerView.ViewHolder {
    TextView titleTv;
    TextView companyTv;

    public ProductHolder(View view) {
        super(view);

        titleTv = view.findViewById(R.id.titleTV);
        companyTv = view.findViewById(R.id.companyTV);
    }

    public void setProduct(ProductVO productVO) {
        titleTv.setText(productVO.title);
        companyTv.setText(productVO.company);
    }
}
