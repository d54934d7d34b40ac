/*
 * Wraps runtime permission checks and requests behind one shared instance. hasPermission treats
 * every permission as granted below Android M and otherwise asks ContextCompat. askForPermission
 * requests a missing permission with a fixed request code, showing a toast for storage or camera
 * when no rationale is due. Results come back through BaseActivity, which forwards them to
 * onRequestPermissionsResult. That method rebroadcasts the first permission and its outcome
 * locally under BROADCAST_ON_PERMISSION_RESULT for any receiver to pick up.
 */
package com.alvimex.alvimex.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.alvimex.alvimex.App;

public class AndroidPermissionManager {

    /**
     * Every request uses the same code, so results are told apart by the permission string in the
     * broadcast, not by this code.
     */
    private static final int PERMISSION_REQ_CODE = 100;

    /**
     * Action and extra keys that receivers use: EXTRA_PERMISSION holds the permission name, and
     * EXTRA_PERMISSION_RESULT holds a PackageManager grant constant.
     */
    public static final String BROADCAST_ON_PERMISSION_RESULT = "BROADCAST_ON_PERMISSION_RESULT";
    public static final String EXTRA_PERMISSION = "EXTRA_PERMISSION";
    public static final String EXTRA_PERMISSION_RESULT = "EXTRA_PERMISSION_RESULT";

    private static AndroidPermissionManager permissionManager = null;

    /**
     * Created lazily on first call, without locking.
     */
    public static AndroidPermissionManager sharedInstance() {
        if (permissionManager == null) {
            permissionManager = new AndroidPermissionManager();
        }
        return permissionManager;
    }

    public boolean hasPermission(Context context, String permission) {
        // Below API 23, permissions are granted at install time, so true is returned without a
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        } else {
            return true;
        }

    }

    public void askForPermission(Activity activity, String accessPermission) {
        // A permission that is already granted does nothing.
        if (ContextCompat.checkSelfPermission(activity, accessPermission) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, accessPermission);

            // The user has denied the permission previously
            if (shouldProvideRationale) {
                ActivityCompat.requestPermissions(activity, new String[]{accessPermission}, PERMISSION_REQ_CODE);
            } else {
                // Only the toast wording depends on the permission; the request itself is made in
                // either branch.
                if (accessPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || 
                        accessPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(activity, "Please enable Storage permission", Toast.LENGTH_LONG).show();
                } else if (accessPermission.equals(Manifest.permission.CAMERA)) {
                    Toast.makeText(activity, "Please Enable Camera Permission", Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions(activity, new String[]{accessPermission}, PERMISSION_REQ_CODE);
            }
        }
    }

    private void goToSettings() {
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + App.getAppContext()
            .getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getAppContext().startActivity(myAppSettings);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intent intent = new Intent(BROADCAST_ON_PERMISSION_RESULT);
        // Only the first permission is reported; an interrupted request has none.
        if (permissions.length > 0)
            intent.putExtra(EXTRA_PERMISSION, permissions[0]);

        // An empty grant array, which happens when the request is interrupted, is reported as
        // denied.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                intent.putExtra(EXTRA_PERMISSION_RESULT, PackageManager.PERMISSION_GRANTED);
            } else {
                intent.putExtra(EXTRA_PERMISSION_RESULT, PackageManager.PERMISSION_DENIED);
            }
        } else {
            intent.putExtra(EXTRA_PERMISSION_RESULT, PackageManager.PERMISSION_DENIED);
        }

        LocalBroadcastManager.getInstance(App.getAppContext())
            .sendBroadcast(intent);
    }
}
