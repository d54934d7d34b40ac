/*
 * Shows a form for posting a product for sale: a name field with server suggestions, plus price,
 * quantity and expiry. The done button calls send, which requires a name, posts all four values,
 * and on success shows a dialog whose dismissal closes the screen. Each edit of the name runs
 * afterTextChanged, which may call search; search cancels any lookup still running, starts a new
 * one and refills the adapter's resultList. autoCompleteService holds the current lookup so that
 * the next keystroke or a loss of focus can cancel it.
 */
package com.alvimex.alvimex.products;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.BaseActivity;
import com.alvimex.alvimex.services.APIService;
import com.alvimex.alvimex.services.Error;
import com.alvimex.alvimex.utility.Logger;
import com.alvimex.alvimex.widget.APIAutoCompleteAdapter;
import com.alvimex.alvimex.widget.WhiteProgressDialog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The activity itself is the done button's click listener and the name field's text watcher.
 */
public class SellProductActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private static final String TAG = "SellProductActivity";
    private AutoCompleteTextView nameET;
    private EditText priceET;
    private EditText quantityET;
    private EditText expiryET;

    WhiteProgressDialog progressDialog;
    /**
     * Holds the most recent post request.
     */
    APIService apiService;
    /**
     * The lookup started last; search replaces it, and search and the focus listener may cancel
     * it.
     */
    APIService autoCompleteService;
    /**
     * Its resultList is written by search and read by afterTextChanged.
     */
    APIAutoCompleteAdapter adapter;
    ProgressBar autoCompleteProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_product);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle("Clear your stock");

        nameET = findViewById(R.id.name);
        priceET = findViewById(R.id.price);
        quantityET = findViewById(R.id.quantity);
        expiryET = findViewById(R.id.expiry);

        Button doneButton = findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);

        nameET.addTextChangedListener(this);
        nameET.setThreshold(0);

        autoCompleteProgress = findViewById(R.id.pb_loading_indicator);
        adapter = new APIAutoCompleteAdapter( this);
        adapter.getFilter().filter(null);
        nameET.setAdapter(adapter);
        // Stop a pending suggestion request once the name field loses focus
        nameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false && autoCompleteService != null && autoCompleteService.isRequestLoading()) {
                    autoCompleteService.cancelRequest();
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        finish();
        // Returns true after finishing, so every menu item counts as handled.
        return true;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.doneButton)
        {
            send();
        }
    }

    private void send()
    {
        String name = nameET.getText().toString();
        // Price, quantity and expiry are sent exactly as typed, empty or not; only the name is
        // checked.
        String price = priceET.getText().toString();
        String quantity = quantityET.getText().toString();
        String expiry = expiryET.getText().toString();

        if (name.isEmpty())
        {
            Toast.makeText(this, "Please provide name", Toast.LENGTH_LONG).show();
            return;
        }

        // Shown before the request and dismissed first in the callback.
        getProgressDialog().show();
        apiService = APIService.postASell(this, name, price, quantity, expiry);
        apiService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService sender, Object result, Error error, JSONObject metadata) {
                getProgressDialog().dismiss();

                if (error == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SellProductActivity.this);
                    builder.setTitle("Medicine added successfully");
                    builder.setMessage("");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    // Finishing on dismiss closes the screen however the dialog goes away,
                    // including a cancel, since the dialog is cancelable.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    dialog.show();
                }
                else {
                    // Logging happens only for errors not already handled, but the toast with the
                    // error's message always shows.
                    if (!error.isHandled()) {
                        Logger.e(TAG, "Something went wrong!");
                    }
                    Toast.makeText(SellProductActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        apiService.getData();
    }

    private WhiteProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new WhiteProgressDialog(this, "");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.hideMessage();
        }
        return progressDialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // A one-character name never searches, and a name equal to a current suggestion does not
        // either, so picking a suggestion does not fire a new lookup; typing "pa" when it is not
        // in the list does.
        if (s.toString().length() > 1 && !adapter.resultList.contains(s.toString())) {
            search(nameET.getText().toString());
        }
    }

    private void search(final String keyword)
    {
        // Cancelling the lookup still running keeps an older response from overwriting the
        // suggestions for newer text.
        if (autoCompleteService != null && autoCompleteService.isRequestLoading()) {
            autoCompleteService.cancelRequest();
        }

        autoCompleteService = APIService.getPurchaseProducts(this, keyword, 0, 100);
        autoCompleteService.setServiceListener(new APIService.APIServiceListener() {
            @Override
            public void onCompletion(APIService sender, Object result, Error error, JSONObject metadata) {
                // The spinner hides on both outcomes; after an error the old suggestions stay.
                autoCompleteProgress.setVisibility(View.GONE);
                if (error == null) {
                    // The list is refilled in place because the adapter reads this same list
                    // object.
                    adapter.resultList.clear();
                    adapter.resultList.addAll((ArrayList) result);
                    adapter.notifyDataSetChanged();

                    // The dropdown opens only if the field still has focus, so a late response
                    // does not pop it up after the user has moved on.
                    if (nameET.hasFocus()) {
                        nameET.showDropDown();
                    }
                }
            }
        });
        autoCompleteProgress.setVisibility(View.VISIBLE);
        autoCompleteService.getData();
    }
}
