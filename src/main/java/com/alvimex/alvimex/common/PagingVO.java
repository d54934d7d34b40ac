/*
 * Tracks paging for list loads: where the next page starts, how many items a page holds, and
 * whether more items remain.
 */
package com.alvimex.alvimex.common;

import java.io.Serializable;

/**
 * Model class for pagination's data 
 */
public class PagingVO implements Serializable {
    
    private static final long serialVersionUID = 1L;

    public int startIndex = 0;
    public int limit = 25;
    public boolean hasMoreData = true;
    
    public PagingVO() {
    }
    
    /**
     * Resets for a fresh first page; limit keeps whatever value was set.
     */
    public void resetPagingData(){
        this.startIndex = 0;
        this.hasMoreData = true;
    }
    
    
}
