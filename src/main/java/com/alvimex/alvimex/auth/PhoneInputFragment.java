/*
 * Shows the login form and passes the user's actions to its host through Callbacks. The initial
 * phone number and password arrive as arguments read in onCreate, or later through updateFragment,
 * and initialize puts them into the views. On send, the number is stripped to digits and both
 * values are checked before createSession is called. Reset, admin contact, registration and the
 * privacy page are handled in onClick. The callback is set both by the host and in onAttach, and
 * cleared in onDetach.
 */
package com.alvimex.alvimex.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.AboutUsActivity;
import com.alvimex.alvimex.utility.Utility;
import com.alvimex.alvimex.widget.WhiteProgressDialog;

/**
 * Login screen fragment where the user enters phone number and password.
 * Activities that contain this fragment must implement {@link PhoneInputFragment.Callbacks}.
 */
public class PhoneInputFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys the host uses when it builds this fragment; onCreate reads both back as
     * strings.
     */
    public static final String EXTRA_PASSWORD = "extra_password";
    public static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
    private EditText numberET;
    private EditText passwordET;
    private Button sendButton;
    private Button resetPasswordButton;
    private Callbacks mCallbacks;
    private String phoneNumber;
    private String password;

    public PhoneInputFragment() {
    }

    /**
     * Lets the host register itself before the fragment is attached; onAttach then replaces the
     * callback with the attaching context.
     */
    public void setCallBackListner(Callbacks callbackListner) {
        mCallbacks = callbackListner;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Throws if the host activity does not implement Callbacks, so a wrong host fails at
            // attach time rather than on the first tap.
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            password = getArguments().getString(EXTRA_PASSWORD);
            phoneNumber = getArguments().getString(EXTRA_PHONE_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

//      Showing options menu item
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_phone_number, container, false);
        initialize(rootView);
        return rootView;
    }

    private void initialize(View rootView) {

        numberET = rootView.findViewById(R.id.number_et);
        passwordET = rootView.findViewById(R.id.password_et);
        sendButton = rootView.findViewById(R.id.send_button);
        resetPasswordButton = rootView.findViewById(R.id.reset_password);

        numberET.setText(phoneNumber);
        passwordET.setText(password);

        // Places the cursor after the pre-filled number so typing continues at its end.
        if (phoneNumber != null)
            numberET.setSelection(phoneNumber.length());

        sendButton.setOnClickListener(this);
        resetPasswordButton.setOnClickListener(this);
        rootView.findViewById(R.id.textView2).setOnClickListener(this);
        rootView.findViewById(R.id.register_button).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pp).setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * First, lighter check that only rejects a number field that is empty after trimming;
     * sendCredentials does the stricter checks.
     */
    private boolean checkValidation() {
        boolean isValidData = true;

        Toast toast = null;
        if (numberET.getText().toString().trim().isEmpty()) {
            toast = Toast.makeText(getActivity(), "Please enter a valid phone number", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            isValidData = false;
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 50);
            toast.show();
        }

        return isValidData;
    }

    /**
     * Reads the fields and removes every non-digit from the number. The number must then pass
     * Utility.isValidNumber with 10 and the password must be non-empty. Only then is createSession
     * called, with the cleaned number; the cleaned values stay in the fields.
     */
    private void sendCredentials() {
        phoneNumber = numberET.getText().toString().trim();
        phoneNumber = getCleanedPhoneNumber(phoneNumber);
        password = passwordET.getText().toString();

        if (!Utility.isValidNumber(phoneNumber, 10)) {
            Toast toast = Toast.makeText(getActivity(), "Please enter a valid phone number", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 50);
            toast.show();
            return;
        }
        // The password is not trimmed, so a single space passes this check.
        if (password.length() < 1) {
            Toast toast = Toast.makeText(getActivity(), "Please enter a valid password", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 50);
            toast.show();
            return;
        }


        if (mCallbacks != null) {
            mCallbacks.createSession(phoneNumber, password);
        }
    }

    private void register() {
        Intent intent = new Intent(getActivity(), SignupActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * The send button and the R.id.text view take the same path: first checkValidation, then
     * sendCredentials.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_button:
                boolean isOkayToRequest = checkValidation();
                if (isOkayToRequest) {
                    sendCredentials();
                }
                break;

            case R.id.register_button:
                register();
                break;

            case R.id.text:
                boolean isOK = checkValidation();
                if (isOK) {
                    sendCredentials();
                }
                break;

            case R.id.textView2:
                Intent contact = new Intent(getActivity(), AboutUsActivity.class);
                contact.putExtra(AboutUsActivity.EXTRA_TITLE, "Contact admin");
                startActivity(contact);
                break;

            case R.id.reset_password:
                // Passes the raw text of the number field, not the cleaned digits; the host's
                // dialog lets the user edit it.
                mCallbacks.askResetPassword(numberET.getText().toString());
                break;

            case R.id.btn_pp:
                // Opens the privacy policy page in whatever app handles web links.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://pharmacy-app.example:8085/privacy-policy.html")));
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface Callbacks {
        WhiteProgressDialog getProgressDialog();

        /**
         * Called only after the checks in sendCredentials pass, with a digits-only number and a
         * non-empty password.
         */
        void createSession(String number, String password);

        void callAdmin();

        void askResetPassword(String phoneNumber);
    }

    /**
     * Keeps the fields in step with the given values, and the views too when they already exist.
     * If the views are not built yet, initialize later reads these fields.
     */
    public void updateFragment(String phoneNumber, String password) {
        this.phoneNumber = phoneNumber;
        this.password = password;
        if (passwordET != null)
            passwordET.setText(password);
        if (numberET != null)
            numberET.setText(phoneNumber);
    }

    /**
     * Removes every character that is not 0-9, e.g. "(987) 654-3210" becomes "9876543210". A null
     * argument is returned unchanged.
     */
    public String getCleanedPhoneNumber(String number) {
        if (number != null)
            number = number.replaceAll("[^0-9]", "");

        return number;
    }

    /**
     * Drops the reference to the host; sendCredentials checks it for null before calling
     * createSession.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
