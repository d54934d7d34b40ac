/*
 * Shared holder for app info. setAppInfo keeps the inspired-by name and the developer contacts in
 * memory and writes them through UserSetting. The getters fall back to UserSetting when the
 * in-memory copy is null, as after a restart. It also reads the device's ANDROID_ID from secure
 * settings.
 */
package com.alvimex.alvimex.common;

import android.content.Context;
import android.provider.Settings;

import java.util.AbstractList;
import java.util.ArrayList;

public class SingletonClass {

    

    private ArrayList<ContactVO> developedBy;
    private String inspiredBy;
    private String imagePath;

    private boolean needsToReloadEvent = false;

    private static SingletonClass instance;

    private SingletonClass() {

    }

    /**
     * Created lazily on first call, without locking.
     */
    public static SingletonClass sharedInstance() {
        if (instance == null) {
            instance = new SingletonClass();
        }
        return instance;
    }

    public void setAppInfo(String inspiredBy,
        ArrayList<ContactVO> developedBy) {

        this.inspiredBy = inspiredBy;
        this.developedBy = developedBy;

        UserSetting.saveInspiredBy(this.inspiredBy);
        UserSetting.saveDevelopedBy(this.developedBy);
    }



    public String getInspiredBy() {
        if (this.inspiredBy == null) {

            return UserSetting.getInspiredBy();
        }
        return this.inspiredBy;
    }

    public AbstractList<ContactVO> getDevelopedBy() {
        if (this.developedBy == null) {

            // Storage is read on every call until setAppInfo runs, because the stored result is
            // not cached here.
            return UserSetting.getDevelopedBy();
        }
        return this.developedBy;
    }


    public static String getDeviceUniqueueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
