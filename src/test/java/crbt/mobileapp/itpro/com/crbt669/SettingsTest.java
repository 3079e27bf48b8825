/*
 * Checks the settings screen on the main screen against the test RbtServer. The first three
 * settings rows start About, PascoceManager and ChangeLanguage. The cancel-service button confirms
 * and cancels, is disabled when logged out, and is refused once the server session is gone. About
 * shows the server's text for the saved language, and picking Lao restarts the main screen in Lao.
 * Each test builds its own MainScreenActivity through start, and server state is checked with
 * direct requests after the UI acts. The test that raises workVersion restores "5" in finally so
 * later tests see equal versions.
 */
package crbt.mobileapp.itpro.com.crbt669;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import crbt.mobileapp.itpro.com.crbt669.SettingApp.About;
import crbt.mobileapp.itpro.com.crbt669.SettingApp.ChangeLanguage;
import crbt.mobileapp.itpro.com.crbt669.SettingApp.PascoceManager;
import crbt.mobileapp.itpro.com.crbt669.SettingApp.SettingListFragment;
import crbt.mobileapp.itpro.com.crbt669.activity.StartingAppActivity;
import crbt.mobileapp.itpro.com.crbt669.adapter.LeftMenuAdapter;
import crbt.mobileapp.itpro.com.crbt669.app.AppController;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings list and cancelling the service, About, and changing the language. */
public class SettingsTest extends AppTestBase {

    /**
     * The language is saved and the login done before setup() runs onCreate, so the activity is
     * created already reading both; c.get() hands the not-yet-created activity to loginAs only as
     * a Context.
     */
    private MainScreenActivity start(String phone, String language) throws Exception {
        ActivityController<MainScreenActivity> c = Robolectric.buildActivity(MainScreenActivity.class);
        SharedpreferencesManager.saveLanguage(app, language);
        if (phone != null) {
            loginAs(c.get(), phone);
        }
        return c.setup().get();
    }

    /**
     * The title is read from the drawer's adapter rather than its laid-out rows, so any group
     * index works whether or not that group is on screen.
     */
    private static String drawerTitle(MainScreenActivity a, int group) {
        return ((LeftMenuAdapter.Category) drawer(a).getExpandableListAdapter().getGroup(group)).mTitle;
    }

    /** Taps the drawer's Settings entry and returns the settings list shown. */
    private static SettingListFragment openSettings(MainScreenActivity a) {
        // The entry is found by its localized title, so this works for either saved language.
        pick(a, a.getString(R.string.navi_menu12));
        return (SettingListFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps row position of the settings list and returns the intent the main screen started. */
    private static ShadowActivity.IntentForResult tapSetting(MainScreenActivity a, SettingListFragment f, int position) {
        // getView with a null convertView builds the row to click, so the tap does not depend on
        // the list having laid out that position.
        ListView lv = (ListView) f.getView().findViewById(R.id.lvSettingList);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        // getNextStartedActivityForResult removes the intent from the queue, so consecutive taps
        // each return their own intent.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Runs action, then the main looper until every request it sent has been answered. */
    private static void runAndSettle(Runnable action) throws Exception {
        // Listens on the app's single queue: each request is added when queued and removed when
        // finished. The wait also needs sent[0], or it could return before the action queues its
        // first request. An action that sends nothing fails after waitFor's ten-second limit.
        RequestQueue q = AppController.getInstance().getRequestQueue();
        // The set is synchronized because Volley can report events from its own dispatcher threads
        // while the test thread reads isEmpty.
        final Set<Request<?>> open = Collections.synchronizedSet(new HashSet<Request<?>>());
        final boolean[] sent = {false};
        RequestQueue.RequestEventListener l = (r, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                open.add(r);
                sent[0] = true;
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                open.remove(r);
            }
        };
        q.addRequestEventListener(l);
        action.run();
        waitFor(() -> sent[0] && open.isEmpty());
        // Removed after settling so later requests on the shared queue do not feed this set.
        q.removeRequestEventListener(l);
    }

    @Test
    public void settingsOpenTheirScreensAndCancelTheService() throws Exception {
        // Clicking is deferred until the button has become enabled.
        MainScreenActivity a = start("2055520001", "la");
        SettingListFragment f = openSettings(a);
        final Button bt = (Button) f.getView().findViewById(R.id.btCancelService);
        waitFor(() -> bt.isEnabled());

        assertEquals(About.class.getName(), tapSetting(a, f, 0).intent.getComponent().getClassName());
        assertEquals(PascoceManager.class.getName(), tapSetting(a, f, 1).intent.getComponent().getClassName());
        ShadowActivity.IntentForResult lang = tapSetting(a, f, 2);
        assertEquals(ChangeLanguage.class.getName(), lang.intent.getComponent().getClassName());
        // ChangeLanguage is started for a result with request code 103; the language test feeds
        // that result back to the main screen.
        assertEquals(103, lang.requestCode);

        bt.performClick();
        assertEquals(a.getString(R.string.CANCEL_SERVICE_CONFIRM), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> a.getString(R.string.CANCEL_SERVICE_SUCCESSFULLY).equals(dialogText()));
        assertFalse(bt.isEnabled());
        // Status "0" confirms the server really cancelled the service, not just that the success
        // dialog appeared.
        assertEquals("0", request("act=user-status&phone=2055520001", null).getString("status"));
    }

    @Test
    public void cancelServiceOffWhenLoggedOutAndRefusedWhenLoggedInElsewhere() throws Exception {
        final MainScreenActivity out = start(null, "la");
        final SettingListFragment[] f = new SettingListFragment[1];
        // runAndSettle waits for every request the settings screen sends, so the disabled state
        // checked next is the one after all replies, not the one before them.
        runAndSettle(() -> f[0] = openSettings(out));
        assertFalse(f[0].getView().findViewById(R.id.btCancelService).isEnabled());

        MainScreenActivity a = start("2055520002", "la");
        final Button bt = (Button) openSettings(a).getView().findViewById(R.id.btCancelService);
        waitFor(() -> bt.isEnabled());
        // The server session is ended for this device while the app keeps its saved phone, so the
        // cancel is refused with DOWNLOAD_LOGGED_BY_OTHER and the status stays "1".
        request("act=logout&uuid=" + DEVICE + "&phone=2055520002", null);
        bt.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> a.getString(R.string.DOWNLOAD_LOGGED_BY_OTHER).equals(dialogText()));
        assertEquals("1", request("act=user-status&phone=2055520002", null).getString("status"));
    }

    @Test
    public void aboutShowsTheServersTextForTheSavedLanguage() throws Exception {
        // Each language gets a fresh main screen, and the About text must equal the server's about
        // result for that same lang.
        for (String language : new String[] {"en", "la"}) {
            MainScreenActivity a = start(null, language);
            Intent i = tapSetting(a, openSettings(a), 0).intent;
            final About about = Robolectric.buildActivity(About.class, i).setup().get();
            final TextView txt = (TextView) about.findViewById(R.id.txtAbout);
            waitFor(() -> txt.getText().length() > 0);
            assertEquals(request("act=about&lang=" + language, null).getString("result"), txt.getText().toString());
            assertEquals(View.INVISIBLE, about.findViewById(R.id.prProgress).getVisibility());
        }
    }

    @Test
    public void pickingTheOtherLanguageRestartsTheMainScreenInIt() throws Exception {
        MainScreenActivity a = start(null, "en");
        // Group 11 is Settings; after the switch, the restarted screen must show the Lao titles
        // for groups 11 and 7.
        assertEquals("Settings", drawerTitle(a, 11));
        ShadowActivity.IntentForResult started = tapSetting(a, openSettings(a), 2);
        ActivityController<ChangeLanguage> c = Robolectric.buildActivity(ChangeLanguage.class, started.intent).setup();
        ChangeLanguage lang = c.get();

        // Tapping English while English is already saved leaves the screen open; tapping Lao
        // finishes it and saves "la".
        lang.findViewById(R.id.layoutEnglish).performClick();
        assertFalse(lang.isFinishing());
        lang.findViewById(R.id.layoutLao).performClick();
        assertTrue(lang.isFinishing());
        assertEquals("la", SharedpreferencesManager.getLanguage(lang));

        // Passing ChangeLanguage's result to the main screen makes it finish and start a new
        // MainScreenActivity, which is built from that intent to read its drawer.
        shadowOf(a).receiveResult(started.intent, shadowOf(lang).getResultCode(), shadowOf(lang).getResultIntent());
        assertTrue(a.isFinishing());
        MainScreenActivity b = Robolectric.buildActivity(MainScreenActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("ການຕັ້ງຄ່າ", drawerTitle(b, 11));
        assertEquals("ເພງລາວ", drawerTitle(b, 7));
    }

    @Test
    public void startingScreenDialogsComeOutInLao() throws Exception {
        // A work version above the app's makes the starting screen show its forced-update dialog,
        // checked here in Lao; finally puts "5" back.
        server.workVersion = "6";
        try {
            SharedpreferencesManager.saveLanguage(app, "la");
            Robolectric.buildActivity(StartingAppActivity.class).setup();
            waitFor(() -> dialogText() != null);
            assertEquals("ແອັບເວີຊັນນີ້ໃຊ້ບໍ່ໄດ້ອີກແລ້ວ. ກະລຸນາອັບເດດເພື່ອໃຊ້ງານຕໍ່.", dialogText());
        } finally {
            server.workVersion = "5";
        }
    }
}
