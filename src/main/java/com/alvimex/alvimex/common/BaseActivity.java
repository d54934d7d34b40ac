/*
 * Common base for the app's activities: it routes every permission result to
 * AndroidPermissionManager so the outcome is broadcast app-wide, and it offers empty onAppStart
 * and onAppPause hooks for subclasses.
 */
package com.alvimex.alvimex.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
   
    public void onAppStart(){

    }

    public void onAppPause(){

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AndroidPermissionManager.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
}
