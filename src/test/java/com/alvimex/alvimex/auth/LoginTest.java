/*
 * Drives the login screen, its reset-password and contact-admin links, and the signup screen
 * through Robolectric. Each test checks toasts, dialogs, started intents, and the rows kept in the
 * backend's sessions, feedback and registrations tables. Forms are filled by typing into their
 * fields and clicking their button, and settle then lets the request and its callback finish
 * before anything is asserted. Dialog checks read the latest dialog shown, so reading again after
 * a button press sees whatever dialog that press opened. One test points TVAuth at a local server
 * through serve to get a reply the backend would not give.
 */
package com.alvimex.alvimex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.alvimex.alvimex.AppTestBase;
import com.alvimex.alvimex.MainActivity;
import com.alvimex.alvimex.R;
import com.alvimex.alvimex.common.AboutUsActivity;
import com.alvimex.alvimex.common.UserSetting;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    /**
     * Starts AuthActivity on its own, without the MainActivity that normally launches it for a
     * result.
     */
    private AuthActivity openLogin() {
        return start(AuthActivity.class, null);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Settle after the click lets the login request and its callback run before the caller
     * asserts.
     */
    private static void submit(AuthActivity auth, String phone, String password) {
        type(auth, R.id.number_et, phone);
        type(auth, R.id.password_et, password);
        auth.findViewById(R.id.send_button).performClick();
        settle();
    }

    /**
     * The latest dialog shown, so a call made after a button press returns whatever dialog that
     * press opened.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the given button on the latest dialog and lets any request it starts finish.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    /**
     * A backend table read live as a JSON array, so rows added during the test appear.
     */
    private JsonArray kept(String table) {
        return backend.db().getAsJsonArray(table);
    }

    @Test
    public void rightLoginStoresTheSessionAndMainGoesOn() {
        MainActivity main = start(MainActivity.class, null);
        // Without a session MainActivity starts login for a result; that intent is kept so the
        // result can be fed back to it later.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        AuthActivity auth = start(AuthActivity.class, login);
        // The number is typed with brackets, spaces and a dash, yet the session's user phone has
        // to equal PHONE.
        submit(auth, "(987) 654-3210", PASSWORD);

        TVSession session = TVAuth.sharedInstance().getActiveSession();
        assertTrue(backend.db().getAsJsonObject("sessions").has(session.getSessionId()));
        assertEquals(PHONE, session.getSessionUser().getPhone());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(auth.isFinishing());

        // Feeding RESULT_OK back must keep MainActivity open and make it load its product list.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        settle();
        assertFalse(main.isFinishing());
        String products = rows((RecyclerView) main.findViewById(R.id.listEvents)).toString();
        settle(); // laying the list out asks for the next page
        assertTrue(products.contains("Aceclofenac 100 Tablet"));
    }

    @Test
    public void invalidNumberOrEmptyPasswordOnlyToasts() {
        AuthActivity auth = openLogin();
        // An empty number, a short one with a dash and an eleven-digit one all fail the number
        // check.
        for (String number : new String[]{"", "98765-4321", "98765432100"}) {
            submit(auth, number, PASSWORD);
            assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
        }
        submit(auth, PHONE, "");
        assertEquals("Please enter a valid password", ShadowToast.getTextOfLatestToast());
        // login saves the number before it sends anything: nothing was sent.
        assertNull(UserSetting.getUserSetting(UserSetting.USER_SETTING_LAST_ENTERED_PHONE_NUMBER, null));
        // No session was made and the screen stays open.
        assertFalse(TVAuth.hasValidSession());
        assertFalse(auth.isFinishing());
    }

    @Test
    public void wrongPasswordShowsItsTextAndTheNumberIsFilledInNextTime() {
        AuthActivity auth = openLogin();
        submit(auth, OTHER_PHONE, "wrong");
        // The toast shows the backend's error text for a wrong password.
        assertEquals("The phone or password you entered is not correct.", ShadowToast.getTextOfLatestToast());
        assertFalse(TVAuth.hasValidSession());
        assertFalse(auth.isFinishing());

        // A fresh login screen fills the number field with the number saved by the failed attempt.
        AuthActivity again = openLogin();
        assertEquals(OTHER_PHONE, ((EditText) again.findViewById(R.id.number_et)).getText().toString());
    }

    @Test
    public void aLoginReplyWithoutAnObjectMakesNoSession() throws Exception {
        AuthActivity auth = openLogin();
        // The local server answers success with data as an array, not as the object that login
        // reads a session from.
        TVAuth.sharedInstance().setRestApiUrl(serve(200, "{\"success\":true,\"data\":[]}"));
        submit(auth, PHONE, PASSWORD);
        assertEquals("An unexpected error occured. Please try again after some time.", ShadowToast.getTextOfLatestToast());
        assertFalse(TVAuth.hasValidSession());
        assertFalse(auth.isFinishing());
    }

    @Test
    public void numberBoundToAnotherDeviceCanRequestAccess() {
        AuthActivity auth = openLogin();
        // The backend answers this account with Access Denied, which the app shows as a dialog
        // rather than a toast.
        submit(auth, "9009876543", "secret4");
        assertEquals("Access Denied", text(dialog(), android.support.v7.appcompat.R.id.alertTitle));
        assertFalse(TVAuth.hasValidSession());

        // The positive button files a Request Access feedback row carrying the phone, then shows a
        // thank-you dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        JsonObject request = kept("feedback").get(0).getAsJsonObject();
        assertEquals("Request Access", request.get("subject").getAsString());
        assertEquals("Phone:9009876543", request.get("msg_body").getAsString());
        assertEquals("Thank you!", text(dialog(), android.support.v7.appcompat.R.id.alertTitle));
        assertFalse(auth.isFinishing());
    }

    @Test
    public void resetPasswordSendsTheNumberInTheDialog() {
        AuthActivity auth = openLogin();
        // Spaces around the number are trimmed, because the feedback body has to hold the bare
        // number.
        type(auth, R.id.number_et, " " + OTHER_PHONE + " ");
        // The reset link opens a confirm dialog, and its positive button sends the request.
        auth.findViewById(R.id.reset_password).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, kept("feedback").size());
        JsonObject request = kept("feedback").get(0).getAsJsonObject();
        assertEquals("Reset Password", request.get("subject").getAsString());
        assertEquals("Phone:" + OTHER_PHONE, request.get("msg_body").getAsString());
        assertTrue(text(dialog(), android.R.id.message).startsWith("We have received your request."));
    }

    @Test
    public void resetPasswordWithAnInvalidNumberOnlyToasts() {
        AuthActivity auth = openLogin();
        type(auth, R.id.number_et, "98765");
        auth.findViewById(R.id.reset_password).performClick();
        AlertDialog reset = dialog();
        // A five-digit number fails the check on the positive press: a toast appears, nothing is
        // sent, and assertSame shows that no new dialog opened.
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
        assertEquals(0, kept("feedback").size());
        assertSame(reset, dialog());
    }

    @Test
    public void contactAdminListsTheBackendsContactsAndDials() {
        AuthActivity auth = openLogin();
        // textView2 opens AboutUsActivity titled Contact admin; unlike the menu's about screen, it
        // lists only the contacts, without the inspired-by and header rows.
        auth.findViewById(R.id.textView2).performClick();
        AboutUsActivity contacts = next(auth, AboutUsActivity.class);

        assertEquals("Contact admin", contacts.getSupportActionBar().getTitle());
        RecyclerView list = contacts.findViewById(R.id.recylerView);
        assertEquals(Arrays.asList("Alvimex Support|9424098765", "Priya Mehta|9981234567"), rows(list));
        list.getChildAt(1).performClick();
        Intent dial = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9981234567", dial.getDataString());
    }

    @Test
    public void privacyPolicyOpensTheLink() {
        AuthActivity auth = openLogin();
        // The privacy policy button starts a VIEW intent for the policy page.
        auth.findViewById(R.id.btn_pp).performClick();
        Intent page = shadowOf(auth).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://pharmacy-app.example:8085/privacy-policy.html", page.getDataString());
    }

    /**
     * Signup is reached from the login screen's register button.
     */
    private SignupActivity openSignup() {
        AuthActivity auth = openLogin();
        auth.findViewById(R.id.register_button).performClick();
        return next(auth, SignupActivity.class);
    }

    @Test
    public void registerIsKeptAndTheSuccessDialogClosesTheScreen() {
        SignupActivity signup = openSignup();
        type(signup, R.id.nameET, "Nagar Medical");
        type(signup, R.id.mobileET, "9000000001");
        type(signup, R.id.emailET, "nagar@example.com");
        type(signup, R.id.addressET, "3 Tower Chowk");
        type(signup, R.id.cityET, "Ujjain");
        type(signup, R.id.dl1ET, "DL-1");
        signup.findViewById(R.id.doneButton).performClick();
        settle();

        JsonObject reg = kept("registrations").get(0).getAsJsonObject();
        assertEquals("Nagar Medical", reg.get("name").getAsString());
        assertEquals("9000000001", reg.get("phone").getAsString());
        assertEquals("nagar@example.com", reg.get("email").getAsString());
        // The stored address is the address and the city joined by a comma and a space.
        assertEquals("3 Tower Chowk, Ujjain", reg.get("address").getAsString());
        assertEquals("DL-1", reg.get("dl1_no").getAsString());
        assertEquals("Request Sent successfully", text(dialog(), android.support.v7.appcompat.R.id.alertTitle));
        // OK on the success dialog finishes the signup screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(signup.isFinishing());
    }

    @Test
    public void registerChecksFieldsInOrderThenShowsTheBackendsError() {
        SignupActivity signup = openSignup();
        // Each step types one field (0 means type nothing) and expects the toast for the next
        // missing or invalid field, which fixes the check order: name, mobile, valid mobile,
        // address, city, DL; email is never typed, so it is not required.
        Object[][] steps = {
                {0, "", "Please provide store name"},
                {R.id.nameET, "Nagar Medical", "Please provide mobile number"},
                {R.id.mobileET, "12345", "Please provide a valid mobile number"},
                {R.id.mobileET, PHONE, "Please provide address"},
                {R.id.addressET, "3 Tower Chowk", "Please provide city/town"},
                {R.id.cityET, "Ujjain", "Please provide DL number"},
        };
        for (Object[] step : steps) {
            // step[0] is an Integer stored as Object, and the cast unboxes it.
            if ((int) step[0] != 0) {
                type(signup, (int) step[0], (String) step[1]);
            }
            signup.findViewById(R.id.doneButton).performClick();
            settle();
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the locally refused attempts reached the backend.
        assertEquals(0, kept("registrations").size());

        type(signup, R.id.dl1ET, "DL-1");
        signup.findViewById(R.id.doneButton).performClick();
        settle();
        // With every field valid the request goes out; PHONE already belongs to a user, so the
        // backend's error is toasted and nothing is stored.
        assertEquals("This phone number is already registered", ShadowToast.getTextOfLatestToast());
        assertEquals(0, kept("registrations").size());
        assertFalse(signup.isFinishing());
    }
}
