/*
 * Edits the logged-in user's name and address. onCreate fills the fields from the active session's
 * UserVO, and the done button validates them and sends them through APIService.updateUser. Only
 * after the server accepts them is the local UserVO updated and stored back on the session, so a
 * failed request leaves the session unchanged; the activity then closes.
 */
package com.alvimex.alvimex.auth;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.BaseActivity;
import com.alvimex.alvimex.services.APIService;
import com.alvimex.alvimex.utility.Logger;
import com.alvimex.alvimex.widget.WhiteProgressDialog;

import org.json.JSONObject;

public class EditProfile extends BaseActivity implements View.OnClickListener {
    WhiteProgressDialog progressDialog;

    private static final String TAG = "EditProfile";

    private EditText nameET, addressEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Edit Profile");

        nameET = findViewById(R.id.nameET);
        addressEt = findViewById(R.id.addressET);

        // Needs an active session holding a user when the screen opens.
        UserVO user = TVAuth.sharedInstance().getActiveSession().getSessionUser();
        nameET.setText(user.getUserName());
        addressEt.setText(user.getAddress());

        Button doneButton = findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);
    }

    /**
     * Every options item, including the up arrow, just closes the screen without saving.
     */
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

        final String name = nameET.getText().toString();
        final String address = addressEt.getText().toString();

        // An empty field stops the submit before any request. Nothing is trimmed, so text made
        // only of spaces counts as filled.
        if (name.isEmpty()) {
            Toast.makeText(EditProfile.this, "Please provide store name", Toast.LENGTH_LONG).show();
            return;
        }

        if (address.isEmpty()) {
            Toast.makeText(EditProfile.this, "Please provide address", Toast.LENGTH_LONG).show();
            return;
        }

        getProgressDialog().show();
        APIService updateProfileService = APIService.updateUser(EditProfile.this, name, address);
        updateProfileService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService service, Object result, com.alvimex.alvimex.services.Error error, JSONObject metadata) {

                getProgressDialog().dismiss();

                if (error == null) {
                    // The session user is changed only after success, so the session holds only
                    // values the server accepted.
                    UserVO user = TVAuth.sharedInstance().getActiveSession().getSessionUser();
                    user.setName(name);
                    user.setAddress(address);
                    TVAuth.sharedInstance().getActiveSession().setSessionUser(user);
                    EditProfile.this.finish();
                } else {
                    // The toast is shown for every error; isHandled only decides whether a log
                    // line is also written.
                    if (!error.isHandled())
                        Logger.e(TAG, "Something went wrong!");
                    Toast.makeText(EditProfile.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        updateProfileService.getData();
    }

    /**
     * Creates the spinner on first use and reuses it afterwards. Back and outside taps cannot
     * cancel it, so only the request listener closes it.
     */
    private WhiteProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new WhiteProgressDialog(EditProfile.this, "");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.hideMessage();
        }
        return progressDialog;
    }
}
