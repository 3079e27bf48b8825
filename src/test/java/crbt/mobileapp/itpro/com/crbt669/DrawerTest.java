/*
 * Drives MainScreenActivity's navigation drawer against the local server that AppTestBase starts.
 * start builds the screen, logging a phone in first when one is given. The tests tap drawer rows
 * with pick and then check one of three things: which fragment fills the container, which activity
 * was started, or which dialog appeared. assertListShows checks a music list against a direct
 * server request for the same page. The remaining tests cover logging out and quitting with a
 * double back press.
 */
package crbt.mobileapp.itpro.com.crbt669;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import crbt.mobileapp.itpro.com.crbt669.RbtManager.MyRecording;
import crbt.mobileapp.itpro.com.crbt669.RbtManager.RbtManager;
import crbt.mobileapp.itpro.com.crbt669.SettingApp.SettingListFragment;
import crbt.mobileapp.itpro.com.crbt669.activity.RecordActivity;
import crbt.mobileapp.itpro.com.crbt669.activity.WelcomeScreenActivity;
import crbt.mobileapp.itpro.com.crbt669.adapter.LeftMenuAdapter;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.fragment.CopyRbtFragment;
import crbt.mobileapp.itpro.com.crbt669.fragment.ListMusicFragment;
import crbt.mobileapp.itpro.com.crbt669.fragment.MyAlbumFragment;
import crbt.mobileapp.itpro.com.crbt669.model.SongInformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer, log out and quit. */
public class DrawerTest extends AppTestBase {

    /** Starts the main screen, logged in as phone first when phone is not null. */
    private MainScreenActivity start(String phone) throws Exception {
        // The login runs before setup, using the not-yet-created activity only as a Context. The
        // drawer is therefore built with the phone already saved, and the first group title
        // includes it.
        ActivityController<MainScreenActivity> c = Robolectric.buildActivity(MainScreenActivity.class);
        if (phone != null) {
            loginAs(c.get(), phone);
        }
        MainScreenActivity a = c.setup().get();
        // Runs work posted while the activity was created, so the drawer and the first fragment
        // exist before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String title(MainScreenActivity a, int group) {
        // Reads the title from the adapter rather than from the row views, so it works for groups
        // that are not on screen. The cast requires every group to be a LeftMenuAdapter.Category.
        return ((LeftMenuAdapter.Category) drawer(a).getExpandableListAdapter().getGroup(group)).mTitle;
    }

    private static Fragment shown(MainScreenActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the shown music list holds the server's first page of song-list type. */
    private void assertListShows(MainScreenActivity a, int type) throws Exception {
        // Throws ClassCastException, failing the test, when the container holds any other
        // fragment. The fragment's category field must equal type.
        ListMusicFragment f = (ListMusicFragment) shown(a);
        assertEquals(type, f.data_current_cat);
        // Fetches the expected list separately: page 1, limit 30, newest posted first. The shown
        // list must match it in row count and in the first row's tone_code.
        JSONArray want = request("act=song-list&type=" + type + "&orderby=posted_date&ordertype=desc&page=1&limit=30",
                null).getJSONArray("result");
        final ListView lv = (ListView) f.getView().findViewById(R.id.lvListMusic);
        // The list fills from an asynchronous reply, so this polls; waitFor gives up after 10 s.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        assertEquals(want.length(), lv.getAdapter().getCount());
        assertEquals(want.getJSONObject(0).getString("tone_code"), ((SongInformation) lv.getAdapter().getItem(0)).tone_code);
    }

    private static String started(MainScreenActivity a) {
        // Removes the started intent it reads. If nothing was started, it throws a
        // NullPointerException and the test fails.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void drawerMenuOpensFirstCategoryAndRunsEachEntry() throws Exception {
        MainScreenActivity a = start("2055510001");
        // When logged in there are 13 groups. Group 0 reads navi_CAT1 followed by the phone in
        // parentheses and a trailing space, for example " (2055510001) ". Group 12 is navi_menu13,
        // the entry that the log-out test taps.
        assertEquals(13, drawer(a).getExpandableListAdapter().getGroupCount());
        assertEquals(a.getString(R.string.navi_CAT1) + " (2055510001) ", title(a, 0));
        assertEquals(a.getString(R.string.navi_menu8), title(a, 7));
        assertEquals(a.getString(R.string.navi_menu13), title(a, 12));
        assertListShows(a, 1);

        // This row expands group 9 instead of switching screens. Its child sub1 then shows the
        // list for song type 3.
        pick(a, a.getString(R.string.navi_menu10));
        assertTrue(drawer(a).isGroupExpanded(9));
        pick(a, a.getString(R.string.navi_menu10_sub1));
        assertListShows(a, 3);

        pick(a, a.getString(R.string.navi_menu2));
        assertTrue(shown(a) instanceof MyAlbumFragment);
        pick(a, a.getString(R.string.navi_menu6));
        assertTrue(shown(a) instanceof CopyRbtFragment);
        pick(a, a.getString(R.string.navi_menu12));
        assertTrue(shown(a) instanceof SettingListFragment);
        pick(a, a.getString(R.string.navi_menu9));
        assertListShows(a, 2);

        // These three entries start activities rather than replacing the fragment.
        pick(a, a.getString(R.string.navi_menu3));
        assertEquals(RbtManager.class.getName(), started(a));
        pick(a, a.getString(R.string.navi_menu4));
        assertEquals(MyRecording.class.getName(), started(a));
        pick(a, a.getString(R.string.navi_menu5));
        assertEquals(RecordActivity.class.getName(), started(a));
    }

    @Test
    public void loggedOutLoginOnlyEntriesAskToLogIn() throws Exception {
        MainScreenActivity a = start(null);
        // Logged out, group 12 becomes the log-in entry instead of navi_menu13.
        assertEquals(a.getString(R.string.NAV_LOGIN), title(a, 12));

        // A login-only entry shows the login prompt and leaves the list fragment in place.
        // Positive opens the welcome screen, and negative starts nothing.
        pick(a, a.getString(R.string.navi_menu2));
        assertEquals(a.getString(R.string.LOGIN_REQUIREMEN_MSG), dialogText());
        assertTrue(shown(a) instanceof ListMusicFragment);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WelcomeScreenActivity.class.getName(), started(a));

        pick(a, a.getString(R.string.navi_menu5));
        assertEquals(a.getString(R.string.LOGIN_REQUIREMEN_MSG), dialogText());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());

        // Copy RBT needs no login; the "Log in" entry opens the welcome screen.
        pick(a, a.getString(R.string.navi_menu6));
        assertTrue(shown(a) instanceof CopyRbtFragment);
        pick(a, a.getString(R.string.NAV_LOGIN));
        assertEquals(WelcomeScreenActivity.class.getName(), started(a));
    }

    @Test
    public void logOutClearsPreferencesAndRestartsLoggedOut() throws Exception {
        final MainScreenActivity a = start("2055510002");
        // A passcode is saved first so the test can check that logging out clears it as well.
        SharedpreferencesManager.savePascode(a, "1234");
        pick(a, a.getString(R.string.navi_menu13));
        assertEquals(a.getString(R.string.LOGOUT_CONFIRM), dialogText());

        // Declining keeps the activity running and the phone saved.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        assertEquals("2055510002", SharedpreferencesManager.getPhoneNumber(a));

        pick(a, a.getString(R.string.navi_menu13));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming ends with the activity finishing, possibly after a server reply, so this
        // polls. Afterwards the phone and the passcode read "" and the server reports status "0"
        // for that phone.
        waitFor(() -> a.isFinishing());
        assertEquals("", SharedpreferencesManager.getPhoneNumber(a));
        assertEquals("", SharedpreferencesManager.getSavedPascode(a));
        assertEquals("0", request("act=login-status&uuid=" + DEVICE + "&phone=2055510002", null).getString("status"));

        Intent next = shadowOf(a).getNextStartedActivity();
        // The main screen is rebuilt from the intent the log-out started. Its first title now has
        // empty parentheses, " () ".
        MainScreenActivity b = Robolectric.buildActivity(MainScreenActivity.class, next).setup().get();
        assertEquals(a.getString(R.string.NAV_LOGIN), title(b, 12));
        assertEquals(a.getString(R.string.navi_CAT1) + " () ", title(b, 0));
    }

    @Test
    public void backTwiceWithinASecondQuits() throws Exception {
        MainScreenActivity a = start(null);
        // The first back press only shows the quit toast. After waiting 1.1 s, the next press
        // again counts as a first press and the activity does not finish. A third press right
        // after it, within a second, finishes the activity.
        a.onBackPressed();
        assertEquals(a.getString(R.string.CONFIRM_QUIT_APP), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        Thread.sleep(1100);
        // Clears the earlier toast, so the next assertion can only pass on a newly shown one.
        ShadowToast.reset();
        a.onBackPressed();
        assertEquals(a.getString(R.string.CONFIRM_QUIT_APP), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
