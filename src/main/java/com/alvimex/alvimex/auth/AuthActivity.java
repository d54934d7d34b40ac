/*
 * Runs the login screen. It hosts PhoneInputFragment in R.id.container and acts as its Callbacks,
 * so the fragment gathers the phone number and password while this activity makes the network
 * calls. createSession stores the credentials and calls login, which posts them with the
 * device id through APIService.confirmPasword. On success, the returned token and user become the
 * active TVSession on TVAuth and the activity finishes with RESULT_OK. Dialogs here send
 * password-reset or access requests through send, or open the dialer with an admin number.
 */
package com.alvimex.alvimex.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.BaseActivity;
import com.alvimex.alvimex.common.ContactVO;
import com.alvimex.alvimex.common.SingletonClass;
import com.alvimex.alvimex.common.UserSetting;
import com.alvimex.alvimex.services.APIService;
import com.alvimex.alvimex.services.Error;
import com.alvimex.alvimex.utility.Utility;
import com.alvimex.alvimex.widget.WhiteProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends BaseActivity implements PhoneInputFragment.Callbacks {

    private String TAG = AuthActivity.class.getSimpleName();
    /**
     * Last phone number and password the user submitted. They survive recreation through
     * onSaveInstanceState and are passed to a newly built fragment as its arguments.
     */
    private String phoneNumber;
    private String password;
    /**
     * One non-cancellable spinner shared by every request in this activity and handed to the
     * fragment through getProgressDialog. Each request shows it and its listener hides it.
     */
    private WhiteProgressDialog loadingIndicator;
    private APIService resetPasswordService;
    private APIService userProfileAPIService;
    private APIService confirmationCodeApiService;
    private static final String SAVED_PASSWORD = "saved_password";
    private static final String SAVED_PHONE_NUMBER = "saved_phone_no";
    PhoneInputFragment phoneInputFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        // Lays content out behind the system bars, with stable insets so the layout does not shift
        // when the bars show or hide.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        loadingIndicator = new WhiteProgressDialog(this, "");
        loadingIndicator.setCancelable(false);
        loadingIndicator.setCanceledOnTouchOutside(false);
        loadingIndicator.hideMessage();

        // Keeps the soft keyboard hidden when the screen opens and resizes the window when the
        // keyboard appears, so the form stays visible above it.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (savedInstanceState == null) {
            // Read before getPhoneInputFragment builds the fragment, so the last number entered is
            // pre-filled. With the two steps reversed, the fragment's arguments would carry a null
            // number.
            phoneNumber = UserSetting.getUserSetting(UserSetting.USER_SETTING_LAST_ENTERED_PHONE_NUMBER, null);
            // Create the phone input fragment and add it to the activity
            // using a fragment transaction.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, getPhoneInputFragment(), PhoneInputFragment.class.getSimpleName())
                    .commit();
        } else {
            // After recreation the fragment manager already holds the fragment. This re-binds the
            // field and its callback instead of adding a second copy.
            phoneInputFragment = getPhoneInputFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Only non-null values are stored, so onRestoreInstanceState leaves the fields as they are
        // when nothing was entered.
        if (password != null)
            outState.putSerializable(SAVED_PASSWORD, password);

        if (phoneNumber != null)
            outState.putSerializable(SAVED_PHONE_NUMBER, phoneNumber);

        //call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        //call superclass to restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.getString(SAVED_PHONE_NUMBER) != null)
            phoneNumber = savedInstanceState.getString(SAVED_PHONE_NUMBER);

        if (savedInstanceState.getSerializable(SAVED_PASSWORD) != null)
            password = savedInstanceState.getString(SAVED_PASSWORD);

        // Pushes the restored values into the fragment. The field was set in onCreate's restore
        // branch, which runs before this callback.
        if (phoneInputFragment != null)
            phoneInputFragment.updateFragment(phoneNumber, password);
    }

    /**
     * Looks the fragment up by its class-name tag and builds a new one only when none exists,
     * carrying the current phone number and password as arguments. Either way it is stored in the
     * field and given this activity as its callback.
     */
    private PhoneInputFragment getPhoneInputFragment() {
        Fragment phoneInputFragment = getSupportFragmentManager().findFragmentByTag(PhoneInputFragment.class.getSimpleName());
        if (phoneInputFragment == null) {
            // No existing fragment, create a new one with the current values
            phoneInputFragment = new PhoneInputFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable(PhoneInputFragment.EXTRA_PASSWORD, password);
            arguments.putString(PhoneInputFragment.EXTRA_PHONE_NUMBER, phoneNumber);
            phoneInputFragment.setArguments(arguments);
        }
        this.phoneInputFragment = (PhoneInputFragment) phoneInputFragment;
        this.phoneInputFragment.setCallBackListner(this);
        return this.phoneInputFragment;
    }

    @Override
    public void createSession(String number, String password) {
        // Stored before the request, so a rotation during the call keeps the entered credentials.
        this.password = password;
        this.phoneNumber = number;
        loadingIndicator.show();
        login();
    }

    @Override
    public void callAdmin() {
        getAppInfo();
    }

    @Override
    public void askResetPassword(String phoneNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Your mobile number");

// Set up the input
        final EditText input = new EditText(this);
        // The number comes from the fragment's number field and is trimmed so the dialog starts
        // with the bare text.
        input.setText(phoneNumber.trim());
// Specify the type of input expected; here a phone number
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("Reset Password", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The user may edit the number in the dialog. The edited, trimmed text is what
                // gets sent, not the value passed in.
                resetPassword(input.getText().toString().trim());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    public WhiteProgressDialog getProgressDialog() {
        return loadingIndicator;
    }

    /**
     * Dismisses the shared spinner when the activity stops. Listeners that complete later only
     * call hide on it.
     */
    @Override
    protected void onStop() {
        if (loadingIndicator != null)
            loadingIndicator.dismiss();
        super.onStop();
    }

    /**
     * Saves the number as the last one entered, then verifies phone and password together with
     * this device's id. The listener turns the reply, which may arrive as a JSONObject or as a
     * JSON string, into a session, or else reports the error.
     */
    public void login() {

        Utility.hideKeyboard(this);

        loadingIndicator.show();

        // Saved before the request, so the number is pre-filled next time even when the login
        // fails.
        UserSetting.saveUserSetting(UserSetting.USER_SETTING_LAST_ENTERED_PHONE_NUMBER, phoneNumber);

        APIService loginUserCloudService = APIService.confirmPasword(this, phoneNumber, password, SingletonClass.getDeviceUniqueueId(this));
        loginUserCloudService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService service, Object result, com.alvimex.alvimex.services.Error error, JSONObject metadata) {

                loadingIndicator.hide();

                if (error == null) {

                    JSONObject responseJSON = null;
                    if (result instanceof JSONObject) {
                        responseJSON = (JSONObject) result;
                    } else if (result instanceof String) {
                        try {
                            responseJSON = new JSONObject(result.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (responseJSON == null) {
                        Toast.makeText(AuthActivity.this, "An unexpected error occured. Please try again after some time.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A reply without "user" still creates a session, with a null user and
                    // whatever token optString returns, which is "" when the key is absent.
                    String token = responseJSON.optString("token");
                    UserVO user = null;
                    if (responseJSON.has("user")) {
                        user = new UserVO(responseJSON.optJSONObject("user"));
                    }
                    TVSession newSession = new TVSession(token, user);
                    // The session is installed before finishing, so the caller that receives
                    // RESULT_OK finds it active on TVAuth.
                    TVAuth.sharedInstance().setActiveSession(newSession);

                    loginSucceeded();
                } else {
                    // On failure the keyboard comes back so the user can correct the input
                    // straight away.
                    Utility.showKeyBoard(AuthActivity.this);
                    // Errors flagged as handled show nothing here. Otherwise the server message is
                    // shown, except that code 404 gets a wrong-credentials text and code 456 opens
                    // the access-request dialog instead of a toast.
                    if (!error.isHandled()) {
                        String errorMsg = error.getMessage();

                        if (error.getCode() == Error.ObjectNotFound) {
                            errorMsg = "The phone or password you entered is not correct.";
                        } else if (error.getCode() == Error.DuplicateSession) {
                            // Account is bound to another device
                            showDuplicateSessionError();
                            return;
                        }
                        Toast.makeText(AuthActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        loginUserCloudService.getData();
    }

    /**
     * Offers to send an access request for the current number through send, with "Request Access"
     * as the message.
     */
    private void showDuplicateSessionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Access Denied");
        builder.setMessage("It seems you have changed your device or upgraded your OS.\n\n" +
                "In order to continue using Alvimex, please request for access your account from this device.");
        builder.setPositiveButton("Request Access", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // A null number becomes "", so send never receives null.
                String phone = AuthActivity.this.phoneNumber == null ? "" : AuthActivity.this.phoneNumber;

                send(phone, "Request Access");
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        getSupportFragmentManager().popBackStack();
        Utility.hideKeyboard(this);
        return true;
    }

    /**
     * Reached only after a session has been installed; RESULT_OK tells the starting activity that
     * the login succeeded.
     */
    private void loginSucceeded() {
        setResult(RESULT_OK);
        AuthActivity.this.finish();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Fetches the developer contact list and opens the dialer with the first entry's phone. A
     * request error falls back to the number in R.string.admin_display_phone. A reply with a
     * missing or empty "developed_by" array dials nothing.
     */
    private void getAppInfo() {

        loadingIndicator.show();
        APIService getDeveloperInfoService = APIService.getDevelopedByInfo(this);
        getDeveloperInfoService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService service, Object result, com.alvimex.alvimex.services.Error error, JSONObject metadata) {

                loadingIndicator.hide();

                if (error == null) {
                    if (result instanceof JSONObject) {
                        JSONObject responseJSON = (JSONObject) result;
                        JSONArray developers = responseJSON.optJSONArray("developed_by");
                        if (developers != null) {
                            if (developers.length() > 0) {
                                JSONObject devOb = developers.optJSONObject(0);
                                ContactVO contact = new ContactVO(devOb);
                                call(contact.phone);
                            }
                        }
                    }

                } else {
                    call(getResources().getString(R.string.admin_display_phone));
                }
            }
        });

        getDeveloperInfoService.getData();
    }

    private void call(String phoneNumber) {
        // ACTION_DIAL only opens the dialer pre-filled with the number; the user still places the
        // call, so no call permission is needed.
        startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + phoneNumber)));
    }

    private void resetPassword(String phoneNumber) {
        send(phoneNumber, "Reset Password");
    }

    /**
     * Shared by password reset and access requests. message names the request, and the number goes
     * in as "Phone:" plus the number, e.g. "Phone:9876543210".
     */
    private void send(String phoneNumber, final String message) {
        // The number is checked before the spinner is shown, so an invalid number only produces a
        // toast and no request.
        if (!Utility.isValidNumber(phoneNumber, 10)) {
            Toast toast = Toast.makeText(this, "Please enter a valid phone number", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 50);
            toast.show();
            return;
        }

        loadingIndicator.show();
        resetPasswordService = APIService.postEmail(this, message, "Phone:" + phoneNumber);
        resetPasswordService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService service, Object result, com.alvimex.alvimex.services.Error error, JSONObject metadata) {

                if (error == null) {
                    Utility.showAlert(AuthActivity.this, "Thank you!", "We have received your request. We will inform you within 24 hours through SMS.\n Please check your message box.");
                } else {
                    Utility.showAlert(AuthActivity.this, "Something went wrong!", "Please try later.");
                }

                // Hidden after the alert in both branches, so the spinner closes whether the
                // request succeeded or failed.
                loadingIndicator.hide();
            }
        });

        resetPasswordService.getData();
    }
}
