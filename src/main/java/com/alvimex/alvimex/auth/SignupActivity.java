/*
 * Collects a registration request (store name, mobile, email, address, city and two DL numbers)
 * and posts it through APIService.registerUser. onSubmitTap checks the fields in order and stops
 * at the first failure with a toast, so at most one message shows per tap. On success a dialog
 * thanks the user and closes the activity however the dialog is dismissed. On failure the server
 * message is shown and the form stays filled for another try.
 */
package com.alvimex.alvimex.auth;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.BaseActivity;
import com.alvimex.alvimex.services.APIService;
import com.alvimex.alvimex.utility.Logger;
import com.alvimex.alvimex.utility.Utility;
import com.alvimex.alvimex.widget.WhiteProgressDialog;

import org.json.JSONObject;

public class SignupActivity extends BaseActivity implements View.OnClickListener {
    WhiteProgressDialog progressDialog;

    /**
     * Used as the log tag when a request fails.
     */
    private static final String TAG = "SignupActivity";

    private EditText nameET;
    private EditText mobileET;
    private EditText emailET;
    private EditText addressEt;
    private EditText cityEt;
    private EditText dl1ET;
    private EditText dl2ET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Register");

        nameET = findViewById(R.id.nameET);
        mobileET = findViewById(R.id.mobileET);
        addressEt = findViewById(R.id.addressET);
        cityEt = findViewById(R.id.cityET);
        dl1ET = findViewById(R.id.dl1ET);
        dl2ET = findViewById(R.id.dl2ET);
        emailET = findViewById(R.id.emailET);

        Button doneButton = findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.doneButton) {
            onSubmitTap();
        }
    }

    private void onSubmitTap() {

        // Values are taken as typed. None is trimmed, so text made only of spaces passes the empty
        // checks.
        final String name = nameET.getText().toString();
        String mobile = mobileET.getText().toString();
        String email = emailET.getText().toString();
        String address = addressEt.getText().toString();
        String city = cityEt.getText().toString();
        String dl1 = dl1ET.getText().toString();
        String dl2 = dl2ET.getText().toString();

        if (name.isEmpty()) {
            Toast.makeText(SignupActivity.this, "Please provide store name", Toast.LENGTH_LONG).show();
            return;
        }

        // Empty is tested before isValidNumber, so an empty field gets its own message.
        if (mobile.isEmpty()) {
            Toast.makeText(SignupActivity.this, "Please provide mobile number", Toast.LENGTH_LONG).show();
            return;
        }

        if (!Utility.isValidNumber(mobile, 10)) {
            Toast toast = Toast.makeText(SignupActivity.this, "Please provide a valid mobile number", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 50);
            toast.show();
            return;
        }

        if (address.isEmpty()) {
            Toast.makeText(SignupActivity.this, "Please provide address", Toast.LENGTH_LONG).show();
            return;
        }

        if (city.isEmpty()) {
            Toast.makeText(SignupActivity.this, "Please provide city/town", Toast.LENGTH_LONG).show();
            return;
        }

        // Email and the second DL number are optional: neither is checked, and both are sent as
        // typed, possibly empty.
        if (dl1.isEmpty()) {
            Toast.makeText(SignupActivity.this, "Please provide DL number", Toast.LENGTH_LONG).show();
            return;
        }

        getProgressDialog().show();
        // Address and city are joined into one value, e.g. "12 Main Rd" and "Springfield" give "12
        // Main Rd, Springfield".
        APIService registerUserService = APIService.registerUser(SignupActivity.this, name, mobile, email, address + ", " + city, dl1, dl2);
        registerUserService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService service, Object result, com.alvimex.alvimex.services.Error error, JSONObject metadata) {

                getProgressDialog().dismiss();

                if (error == null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
                    builder.setTitle("Request Sent successfully");
                    builder.setMessage("Thank you for registration. We will inform you within 24 hours through SMS. Please check your message box.");
                    // Cancelable, so back or an outside tap also closes the dialog; the dismiss
                    // listener below then finishes the activity just as the button does.
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "Dismiss",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    SignupActivity.this.finish();

                                }
                            });


                    AlertDialog alert11 = builder.create();
                    // A cancel also ends in a dismiss, so this listener finishes the activity
                    // however the dialog closes, not only through the button.
                    alert11.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            SignupActivity.this.finish();
                        }
                    });
                    alert11.show();

                } else {
                    // The error toast is shown every time; isHandled only decides whether a log
                    // line is also written.
                    if (!error.isHandled())
                        Logger.e(TAG, "Something went wrong!");
                    Toast.makeText(SignupActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        registerUserService.getData();
    }

    /**
     * Creates one spinner on first use that the user cannot cancel, so it stays until the request
     * listener dismisses it.
     */
    private WhiteProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new WhiteProgressDialog(SignupActivity.this, "");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.hideMessage();
        }
        return progressDialog;
    }
}
