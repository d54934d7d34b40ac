/*
 * Keeps a context and a toolbar for navigation bar setup; the title and app-bar methods leave both
 * untouched, and the search text is read from whatever getSearchView returns.
 */
package com.alvimex.alvimex.common;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.widget.SearchView;

public class NavBarHolder {
    private Toolbar toolbar;
    
    private Context context;
    
    public NavBarHolder(Context context,Toolbar toolbar) {
        this.context = context; 
        this.toolbar = toolbar;
    }
    
    public void setAppImageOnTitle(){
    }
    
    public void setBlankAppBar() {
    }
    
    public void setNavigationTitle(String title) {
    }
    
    public String getSeachbarText() {
        return getSearchView().getQuery().toString();
    }
    
    public SearchView getSearchView(){
        return null;
    }
}
