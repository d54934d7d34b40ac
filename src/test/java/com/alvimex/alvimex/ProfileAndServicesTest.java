/*
 * Drives the profile editor, the about screen, push messages, token refresh, session expiry,
 * permission results and the REST client through Robolectric, then checks both the screens and the
 * backend data that AppTestBase keeps. Screens are reached the way a user reaches them: main()
 * logs in and starts MainActivity, and editProfile() clicks its menu item and picks up the
 * activity that click starts. Local broadcasts land in the shared broadcasts list once listen
 * registers the single receiver for an action. The @After method unregisters that receiver after
 * each test. Assertions read the users table, TVAuth's active session, UserSetting's stored
 * session and the latest toast after settle().
 */
package com.alvimex.alvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.alvimex.alvimex.auth.EditProfile;
import com.alvimex.alvimex.auth.TVAuth;
import com.alvimex.alvimex.auth.UserVO;
import com.alvimex.alvimex.common.AboutUsActivity;
import com.alvimex.alvimex.common.AndroidPermissionManager;
import com.alvimex.alvimex.common.UserSetting;
import com.alvimex.alvimex.services.FCMMessagingService;
import com.alvimex.alvimex.services.FCMService;
import com.alvimex.alvimex.services.RestClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ProfileAndServicesTest extends AppTestBase {

    /**
     * Holds every intent the receiver gets, in arrival order; tests index into it and assert its
     * size, so an extra broadcast also fails them.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One receiver instance serves every action registered through listen, so intents for
     * different actions would land in the same list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * Unregistering here stops a receiver left over from one test from collecting intents that
     * later code broadcasts.
     */
    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    /**
     * Must run before the code that broadcasts, because intents sent earlier are not delivered to
     * a receiver registered later.
     */
    private void listen(String action) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * Logs in first so MainActivity opens with a session; without one it starts the login screen
     * instead, as LoginTest shows.
     */
    private MainActivity main() {
        logIn(PHONE, PASSWORD);
        return start(MainActivity.class, null);
    }

    /**
     * The menu click is what starts the editor, and next picks up that started intent as an
     * EditProfile screen.
     */
    private EditProfile editProfile() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_edit_profile);
        return next(main, EditProfile.class);
    }

    private static String text(EditProfile screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /**
     * Both fields are set before the click; settle afterwards lets the request and its callback
     * run, so the assertions see the outcome.
     */
    private static void submit(EditProfile screen, String name, String address) {
        ((EditText) screen.findViewById(R.id.nameET)).setText(name);
        ((EditText) screen.findViewById(R.id.addressET)).setText(address);
        screen.findViewById(R.id.doneButton).performClick();
        settle();
    }

    /**
     * The first row of the backend's users table, which these tests treat as the logged-in
     * account; it is read fresh on each call, so it reflects any update.
     */
    private JsonObject user1() {
        return backend.db().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /**
     * Reads the user in UserSetting's stored session rather than TVAuth's active session; the
     * tests check both because a save has to update each.
     */
    private static String stored(boolean address) {
        UserVO user = UserSetting.getTVSession().getSessionUser();
        return address ? user.getAddress() : user.getUserName();
    }

    @Test
    public void editProfileSavesToBackendAndSession() {
        EditProfile screen = editProfile();
        // The form opens already filled from the session user.
        assertEquals("Shree Ganesh Medical Store", text(screen, R.id.nameET));
        assertEquals("12 Freeganj, Ujjain", text(screen, R.id.addressET));

        // A successful save finishes the screen and writes the new values to the backend row, the
        // active session and the stored session.
        submit(screen, "Ganesh Medicals", "14 Freeganj, Ujjain");
        assertTrue(screen.isFinishing());
        assertEquals("Ganesh Medicals", user1().get("name").getAsString());
        assertEquals("14 Freeganj, Ujjain", user1().get("address").getAsString());
        assertEquals("Ganesh Medicals", TVAuth.sharedInstance().getActiveSession().getSessionUser().getUserName());
        assertEquals("Ganesh Medicals", stored(false));
        assertEquals("14 Freeganj, Ujjain", stored(true));
    }

    @Test
    public void editProfileEmptyFieldsToastAndSendNothing() {
        EditProfile screen = editProfile();
        // Each empty field is refused locally with its own toast.
        submit(screen, "", "14 Freeganj, Ujjain");
        assertEquals("Please provide store name", ShadowToast.getTextOfLatestToast());
        submit(screen, "Ganesh Medicals", "");
        assertEquals("Please provide address", ShadowToast.getTextOfLatestToast());

        // Neither submit changed anything: the screen is still open, and the backend row and
        // stored session keep their seeded values.
        assertFalse(screen.isFinishing());
        assertEquals("Shree Ganesh Medical Store", user1().get("name").getAsString());
        assertEquals("12 Freeganj, Ujjain", user1().get("address").getAsString());
        assertEquals("Shree Ganesh Medical Store", stored(false));
    }

    @Test
    public void editProfileBackendErrorShowsItsMessageAndChangesNothing() {
        EditProfile screen = editProfile();
        submit(screen, "   ", "14 Freeganj, Ujjain"); // the app sends blanks; the backend refuses them
        // The toast shows the backend's own error text, not an app string.
        assertEquals("Name is required", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("12 Freeganj, Ujjain", user1().get("address").getAsString());
        // A refused save also leaves the active session's name unchanged.
        assertEquals("Shree Ganesh Medical Store", TVAuth.sharedInstance().getActiveSession().getSessionUser().getUserName());
        assertEquals("12 Freeganj, Ujjain", stored(true));
    }

    @Test
    public void aboutUsShowsInspiredByAndDevelopersAndTapDials() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_about_us);
        AboutUsActivity about = next(main, AboutUsActivity.class);
        RecyclerView list = about.findViewById(R.id.recylerView);
        // Expected order: the inspired-by line, a header, then each contact as name and number.
        assertEquals(Arrays.asList("Ujjain Chemists & Druggists Association", "Developed by",
                "Alvimex Support|9424098765", "Priya Mehta|9981234567"), rows(list));

        // Child 3 is the last contact; tapping it opens the dialer with a tel: URI for that number
        // rather than placing the call.
        list.getChildAt(3).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9981234567", dial.getDataString());

        // With inspired_by removed from app_info, the first row stays in place with empty text, so
        // the rows after it keep their positions.
        backend.db().getAsJsonObject("app_info").remove("inspired_by");
        shadowOf(main).clickMenuItem(R.id.action_about_us);
        list = next(main, AboutUsActivity.class).findViewById(R.id.recylerView);
        assertEquals(Arrays.asList("", "Developed by", "Alvimex Support|9424098765", "Priya Mehta|9981234567"), rows(list));
    }

    /**
     * Every notification posted through the shadowed NotificationManager during the test.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushMessagesPostNotificationsThatEachOpenMain() throws Exception {
        // The service is built and created through Robolectric so it has a context, then
        // onMessageReceived is called directly with each message.
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Stock update", "New offers in Ujjain")));
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Admin", "Office closed")));

        List<String> shown = new ArrayList<>();
        // Each notification must carry an activity PendingIntent; sending it and then reading the
        // application's next started activity shows that a tap opens MainActivity.
        for (Notification tapped : notifications()) {
            shown.add(tapped.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + tapped.extras.getCharSequence(Notification.EXTRA_TEXT));
            assertTrue(shadowOf(tapped.contentIntent).isActivityIntent());
            tapped.contentIntent.send();
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        }
        // Sorting makes the check independent of the order in which the notifications come back.
        Collections.sort(shown);
        assertEquals(Arrays.asList("Admin: Office closed", "Stock update: New offers in Ujjain"), shown);
    }

    @Test
    public void dataOnlyPushPostsNoNotification() {
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        // A message without a notification part must post nothing.
        service.onMessageReceived(new RemoteMessage(null));
        assertEquals(0, notifications().size());
    }

    @Test
    public void tokenRefreshIsLogged() {
        // The loop passes if any log entry under the FCMService tag equals the refresh line for
        // the token that FirebaseInstanceId currently returns.
        Robolectric.buildService(FCMService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FCMService")) {
            logged |= item.msg.equals("Refreshed token: " + token);
        }
        assertTrue(logged);
    }

    @Test
    public void callAnswered401BroadcastsLogsOutAndExits() {
        EditProfile screen = editProfile();
        // Registered before the submit so the invalid-session broadcast is captured.
        listen("Invalid_Session_Error_Broadcast_Receiver");
        // Replacing sessions with an empty object removes every token, so the next authenticated
        // call is refused with a 401.
        backend.db().add("sessions", new JsonObject()); // the backend no longer knows the token
        final List<Integer> exits = new ArrayList<>();
        SecurityManager old = System.getSecurityManager();
        // The manager records each exit status and throws, so the app's exit does not end the test
        // JVM; checkPermission is emptied so every other check passes, including putting the old
        // manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        // The exception can escape submit, and finally restores the previous manager either way.
        try {
            submit(screen, "Ganesh Medicals", "14 Freeganj, Ujjain");
        } catch (SecurityException e) {
            // the app's System.exit(0), stopped by the security manager
        } finally {
            System.setSecurityManager(old);
        }
        // Runs the work still queued on the main looper after the exception cut submit short,
        // including delivery of the local broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one exit, with status 0, one broadcast, both session stores cleared and the
        // backend name untouched.
        assertEquals(Arrays.asList(0), exits);
        assertEquals(1, broadcasts.size());
        assertFalse(TVAuth.hasValidSession());
        assertNull(UserSetting.getTVSession());
        assertEquals("Shree Ganesh Medical Store", user1().get("name").getAsString());
    }

    @Test
    public void grantedPermissionResultIsBroadcast() {
        MainActivity main = main();
        listen(AndroidPermissionManager.BROADCAST_ON_PERMISSION_RESULT);
        // askForPermission must request CAMERA and nothing else; the request code the shadow
        // records is reused for the answer below.
        AndroidPermissionManager.sharedInstance().askForPermission(main, Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));

        // Simulates the system answering the request through the activity's callback.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Local broadcasts are delivered from the main looper, so it is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(Manifest.permission.CAMERA, broadcasts.get(0).getStringExtra(AndroidPermissionManager.EXTRA_PERMISSION));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                broadcasts.get(0).getIntExtra(AndroidPermissionManager.EXTRA_PERMISSION_RESULT, 99));
    }

    @Test
    public void deniedAndEmptyPermissionResultsAreBroadcastAsDenied() {
        MainActivity main = main();
        listen(AndroidPermissionManager.BROADCAST_ON_PERMISSION_RESULT);
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Three answers: the first permission denied and the second granted, an empty result
        // array, and a request with no permissions at all; each has to yield one broadcast
        // reporting denied.
        main.onRequestPermissionsResult(100, both,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        main.onRequestPermissionsResult(100, both, new int[0]);
        main.onRequestPermissionsResult(100, new String[0], new int[0]); // an interrupted request
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, broadcasts.size());
        for (Intent result : broadcasts) {
            assertEquals(PackageManager.PERMISSION_DENIED,
                    result.getIntExtra(AndroidPermissionManager.EXTRA_PERMISSION_RESULT, 99));
        }
        // With an empty result array the broadcast still names the first requested permission,
        // while the request with no permissions sends no name.
        assertEquals(Manifest.permission.CAMERA, broadcasts.get(1).getStringExtra(AndroidPermissionManager.EXTRA_PERMISSION));
        assertNull(broadcasts.get(2).getStringExtra(AndroidPermissionManager.EXTRA_PERMISSION));
    }

    @Test
    public void anErrorStatusWithoutABodyIsReportedAsThatStatus() throws Exception {
        // serve answers with the given status and body; a 500 with an empty body must record the
        // status, leave the response null and end the loading state.
        RestClient client = new RestClient(serve(500, ""));
        client.Execute(RestClient.RequestMethod.GET);
        assertEquals(500, client.getResponseCode());
        assertNull(client.getResponse());
        assertFalse(client.isRequestLoading());
    }

    @Test
    public void multipartPostSendsEachPartWhole() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), "video bytes".getBytes(StandardCharsets.ISO_8859_1));
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The test expects the photo part to hold exactly these bytes: the bitmap compressed as
        // JPEG at quality 100.
        photo.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);

        RestClient client = new RestClient(serve(200, "{\"success\":true}"));
        client.addParam("note", "two files");
        client.addImageParam("photo", photo, null);
        // The video is given by path with no bitmap, so its part must hold the file's bytes.
        client.addImageParam("clip", null, video.getPath());
        client.Execute(RestClient.RequestMethod.POST);

        // ISO-8859-1 maps each byte to one char, so binary JPEG bytes survive the trip into a
        // String and can be compared exactly.
        String body = new String(served.get(0), StandardCharsets.ISO_8859_1);
        // The boundary the client writes between parts; the body must open with it and close with
        // it followed by two dashes.
        String delimiter = "--XXXXdbasHDBHDBVHFBJBAHISBQEXXXXXXXUBIBasckjsabcsabdXXXX";
        assertTrue(body.startsWith(delimiter + "\r\n"));
        assertTrue(body.endsWith("\r\n" + delimiter + "--\r\n"));
        Map<String, String> parts = new HashMap<>();
        // Cuts the opening delimiter and its CRLF (delimiter length + 2) and the closing CRLF,
        // delimiter, dashes and CRLF (length + 6), then splits on the delimiters between parts;
        // with a 10-char delimiter and a 100-char body, the kept span is chars 12 to 84.
        for (String part : body.substring(delimiter.length() + 2, body.length() - delimiter.length() - 6)
                .split("\r\n" + delimiter + "\r\n")) {
            // The first quoted value in a part's headers is its name, and its content starts after
            // the first blank line.
            parts.put(part.split("\"")[1], part.substring(part.indexOf("\r\n\r\n") + 4)); // by the part's name
        }
        assertEquals("two files", parts.get("note"));
        assertEquals(new String(jpeg.toByteArray(), StandardCharsets.ISO_8859_1), parts.get("photo"));
        assertEquals("video bytes", parts.get("clip"));
        // Exactly three parts, so nothing was sent twice and nothing extra was added.
        assertEquals(3, parts.size());
    }
}
