package crbt.mobileapp.itpro.com.crbt669;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import crbt.mobileapp.itpro.com.crbt669.adapter.LeftMenuAdapter;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;
import rbtserver.RbtServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in RBT server on SERVER_HOST's port and plays the device's part: a device id, the
 * phone-state permission, and running the main looper while replies come in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String DEVICE = "350000111122223";
    protected static RbtServer server;
    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
        if (server == null) {
            server = RbtServer.start(Uri.parse(app.getString(R.string.SERVER_HOST)).getPort());
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until done holds; replies arrive from Volley's threads. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Sends one act through the app's VolleyJson and waits for the reply. */
    protected JSONObject request(String data, String postData) throws Exception {
        final JSONObject[] reply = new JSONObject[1];
        VolleyJson.VolleyJsonDoneRequestAction cb = new VolleyJson.VolleyJsonDoneRequestAction() {
            public void onDoneRequest(JSONObject response) { reply[0] = response; }
            public void onDoneRequest(JSONArray response) { }
            public void onErrorRequest(Exception ex) { throw new AssertionError(ex); }
        };
        String key = app.getString(R.string.RSA_PUBLICK_KEY);
        String host = app.getString(R.string.SERVER_HOST);
        if (postData == null) {
            VolleyJson.makeJsonObjectRequest(data, key, host, cb);
        } else {
            VolleyJson.makePostRequest(data, postData, key, host, cb);
        }
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** Logs phone in on the server the way the welcome and login screens do, and saves it. */
    protected void loginAs(Activity activity, String phone) throws Exception {
        request("act=get-access-code&uuid=" + DEVICE + "&phone=" + phone, null);
        request("act=login&uuid=" + DEVICE + "&phone=" + phone + "&code=" + server.accessCode(phone), null);
        SharedpreferencesManager.saveUserInformation(activity, phone);
    }

    protected static ExpandableListView drawer(MainScreenActivity a) {
        return (ExpandableListView) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    /** Taps the drawer row titled title: a group, or a child of an expanded group. */
    protected static void pick(MainScreenActivity a, String title) {
        ExpandableListView lv = drawer(a);
        for (int i = 0; i < lv.getCount(); i++) {
            if (((LeftMenuAdapter.Category) lv.getItemAtPosition(i)).mTitle.equals(title)) {
                lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** Presses a button of the dialog shown last (framework or support AlertDialog). */
    protected static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last (framework or support AlertDialog). */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : (TextView) d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }
}
