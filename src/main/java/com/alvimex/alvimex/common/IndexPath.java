/*
 * A row and section pair; a negative row value marks a section's header (-1) or footer (-2)
 * instead of a data row.
 */
package com.alvimex.alvimex.common;

public class IndexPath {
    public int row;
    public int section;
    
    public final static int ROW_INDEX_FOOTER = -2;
    public final static int ROW_INDEX_HEADER = -1;
    
    public IndexPath(int row,int section) {
        this.row = row;
        this.section = section;
    }
    

}
