/*
 * The Application: keeps its context so that classes without one (UserSetting,
 * AndroidPermissionManager) can reach preferences and broadcasts.
 */
package com.alvimex.alvimex;

import android.app.Application;
import android.content.Context;

public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
