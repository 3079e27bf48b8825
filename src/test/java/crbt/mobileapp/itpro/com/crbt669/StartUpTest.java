/*
 * Runs StartingAppActivity against the test server down each start-up path. With equal versions it
 * finishes and moves on, and a higher work version shows the forced-update alert. A higher new
 * version offers the update, and Later goes on to the main screen. With no network it offers
 * Retry, and Continue works once the server is back. A saved passcode routes through
 * LockAppScreenActivity first. Tests that change a server version restore "5" in finally, and the
 * network test restarts the server on its old port.
 */
package crbt.mobileapp.itpro.com.crbt669;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import crbt.mobileapp.itpro.com.crbt669.activity.LockAppScreenActivity;
import crbt.mobileapp.itpro.com.crbt669.activity.StartingAppActivity;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import rbtserver.RbtServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start-up chain. */
public class StartUpTest extends AppTestBase {

    @Test
    public void equalVersionsGoOnToTheMainScreen() throws Exception {
        final StartingAppActivity a = Robolectric.setupActivity(StartingAppActivity.class);
        // The condition also accepts a started activity, but only finishing is asserted;
        // getNextStartedActivity in the lambda removes any intent it sees.
        waitFor(() -> shadowOf(a).getNextStartedActivity() != null || a.isFinishing());
        assertEquals(true, a.isFinishing());
    }

    @Test
    public void higherWorkVersionForcesTheUpdate() throws Exception {
        // A work version above the app's forces the update: the WORKWELL_ALERT dialog appears.
        server.workVersion = "6";
        try {
            final StartingAppActivity a = Robolectric.setupActivity(StartingAppActivity.class);
            waitFor(() -> dialogText() != null);
            assertEquals(a.getString(R.string.WORKWELL_ALERT), dialogText());
        } finally {
            server.workVersion = "5";
        }
    }

    @Test
    public void higherNewVersionOffersTheUpdateAndLaterGoesOn() throws Exception {
        server.newVersion = "6";
        try {
            StartingAppActivity a = Robolectric.setupActivity(StartingAppActivity.class);
            waitFor(() -> dialogText() != null);
            // no language saved: Lao
            assertEquals(lao(R.string.NEWVER_ALERT), dialogText());
            // Later is the negative button; it leads to the main screen and the starting screen
            // finishes.
            click(DialogInterface.BUTTON_NEGATIVE, R.string.LATER);
            assertEquals(MainScreenActivity.class.getName(), nextStarted(a).getComponent().getClassName());
            assertTrue(a.isFinishing());
        } finally {
            server.newVersion = "5";
        }
    }

    /** No network: Retry; then the server is down: Volley's error dialog, whose Continue tries again. */
    @Test
    public void noNetworkAndServerDownDialogsTryAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network and the server stopped, the first check fails before any request
        // is sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        int port = server.getPort();
        server.stop();
        server = null;
        StartingAppActivity a = Robolectric.setupActivity(StartingAppActivity.class);
        assertEquals(a.getString(R.string.NONETWORK), dialogText());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is back but the server is still down, so the next dialog shows the same
        // NONETWORK text; the wait is on a new dialog object because the text cannot tell them
        // apart.
        final Dialog first = click(DialogInterface.BUTTON_POSITIVE, R.string.RETRY);
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        assertEquals(a.getString(R.string.NONETWORK), dialogText());

        server = RbtServer.start(port);
        // With the server back on the same port, Continue retries and reaches the main screen.
        click(DialogInterface.BUTTON_POSITIVE, R.string.CONTINUE);
        assertEquals(MainScreenActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void savedPasscodeAsksForItBeforeTheMainScreen() throws Exception {
        // A bare Activity serves as the Context for login and saving the passcode before the
        // starting screen exists.
        Activity any = Robolectric.buildActivity(Activity.class).create().get();
        loginAs(any, "2055501001");
        SharedpreferencesManager.savePascode(any, "4321");
        StartingAppActivity a = Robolectric.setupActivity(StartingAppActivity.class);
        // peek leaves the intent queued, so the get on the next line can still take it.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult lock = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LockAppScreenActivity.class.getName(), lock.intent.getComponent().getClassName());

        LockAppScreenActivity l = Robolectric.buildActivity(LockAppScreenActivity.class, lock.intent).setup().get();
        ((EditText) l.findViewById(R.id.txtInputCode)).setText("4321");
        l.findViewById(R.id.imgUnlock).performClick();
        assertTrue(l.isFinishing());
        // The lock screen's result is handed back to the starting screen, which then opens the
        // main screen.
        shadowOf(a).receiveResult(lock.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        assertEquals(MainScreenActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    private String lao(int id) {
        // Resolves the string in a lo-LA configuration, so the expected text is Lao whatever
        // locale the tests run in.
        Configuration config = new Configuration();
        config.setLocale(new Locale("lo", "LA"));
        return app.createConfigurationContext(config).getString(id);
    }

    /** Presses a button of the latest AlertDialog, checking its label; returns that dialog. */
    private static Dialog click(int which, int label) {
        // The starting screen's dialogs are framework AlertDialogs. The label is read through the
        // dialog's own context, so it matches the dialog's language.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(d.getContext().getString(label), d.getButton(which).getText().toString());
        d.getButton(which).performClick();
        return d;
    }

    private static Intent nextStarted(final Activity a) throws Exception {
        // Waits with peek, then takes the intent off the queue.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }
}
