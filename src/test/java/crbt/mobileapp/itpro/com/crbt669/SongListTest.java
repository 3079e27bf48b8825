/*
 * Opens the main screen, whose first fragment loads the first music category from the test server.
 * The tests then check row contents and prices, the order toggle and category switch,
 * pull-to-refresh with paging, and recovery after a page fails. They also cover the preview
 * player's next/previous stepping and the three download paths: logged in, refused by the server,
 * and logged out through SMS. The helpers at the end act for the device. settle advances the main
 * looper 300 ms, row reads the laid-out child for an adapter position, and pull drags the refresh
 * layout and then calls its listener. The paging tests shrink the page size to three by
 * reflection, so the eight songs of category one come in pages of 3, 3 and 2.
 */
package crbt.mobileapp.itpro.com.crbt669;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.fragment.ListMusicBaseFragment;
import crbt.mobileapp.itpro.com.crbt669.model.SongInformation;
import rbtserver.RbtServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing a music category, previewing a song and downloading a tone. */
public class SongListTest extends AppTestBase {

    /**
     * Tone codes of category one in the default order, newest first.
     */
    private static final List<String> LAO_NEWEST_FIRST = Arrays.asList("6690008", "6690007", "6690006", "6690005",
            "6690004", "6690003", "6690002", "6690001");
    private MainScreenActivity main;
    private ListView list;

    /** The main screen, with the first category ("Lao songs", type 1) loaded at start. */
    private ListMusicBaseFragment open() throws Exception {
        // main and list are set here for the helpers and assertions; the method returns once the
        // first rows have arrived.
        main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        ListMusicBaseFragment f = (ListMusicBaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        list = (ListView) f.getView().findViewById(R.id.lvListMusic);
        waitFor(() -> list.getCount() > 0);
        return f;
    }

    /** The main screen, its list then asking three rows a page. */
    private void openInPagesOfThree() throws Exception {
        ListMusicBaseFragment f = open();
        // data_limit is private, so it is changed by reflection after the first load; only
        // requests sent afterwards ask for three rows.
        Field limit = ListMusicBaseFragment.class.getDeclaredField("data_limit");
        limit.setAccessible(true);
        limit.setInt(f, 3);
    }

    @Test
    public void categoryRowsReloadOnNewHotAndOnAnotherCategory() throws Exception {
        open();
        View r0 = row(list, 0);
        assertEquals("ລົມພັດພູ", text(r0, R.id.txtSongName));
        assertEquals("Sisouk Band", text(r0, R.id.txtSinger));
        assertEquals(main.getString(R.string.CODE_LABEL) + " 6690008", text(r0, R.id.txtCode));
        // price fills PRICE_FORMAT's [price] and [time] placeholders, here 500 for 7.
        assertEquals(price("500", "7"), text(r0, R.id.txtPrice));
        assertEquals("14", text(r0, R.id.txtNumberDownload));
        assertEquals("45", text(r0, R.id.txtListened));
        // logged out, a song whose carrier prices differ shows both
        assertEquals("ETL: " + price("500", "") + "\nUnitel: " + price("600", ""), text(row(list, 1), R.id.txtPrice));
        assertEquals(LAO_NEWEST_FIRST, codes(list));

        RadioGroup order = (RadioGroup) main.findViewById(R.id.smgOrderByChoose);
        // The second order button reorders the same eight songs; the expected sequence is the
        // server's order for that choice.
        order.getChildAt(1).performClick();
        waitFor(() -> codes(list).equals(Arrays.asList("6690003", "6690005", "6690001", "6690007", "6690002",
                "6690004", "6690006", "6690008")));

        // The navi_menu9 category holds seven songs: its first code is 6690009 in the current
        // second ordering and 6690015 after switching back to the first.
        pick(main, main.getString(R.string.navi_menu9));
        settle();
        waitFor(() -> list.getCount() == 7 && codes(list).get(0).equals("6690009"));
        order.getChildAt(0).performClick();
        waitFor(() -> list.getCount() == 7 && codes(list).get(0).equals("6690015"));
    }

    @Test
    public void pullToRefreshReloadsAndTheEndOfTheListLoadsTheNextPage() throws Exception {
        openInPagesOfThree();
        // song-list requests already sent by open() are counted first, so only those caused by the
        // refresh are measured; the log is copied before counting.
        int before = Collections.frequency(new ArrayList<String>(server.log), "song-list");

        pull((View) list.getParent());
        // Each round scrolls to the last row, which asks for the next page, until all eight codes
        // have loaded.
        waitFor(() -> {
            list.setSelection(Math.max(0, list.getCount() - 1));
            return list.getCount() == 8;
        });
        settle();
        assertEquals(LAO_NEWEST_FIRST, codes(list));
        // pages 1, 2 and 3 (short, so the last)
        assertEquals(3, Collections.frequency(new ArrayList<String>(server.log), "song-list") - before);
    }

    @Test
    public void aPageThatFailsIsLoadedWhenTheEndOfTheListIsReachedAgain() throws Exception {
        openInPagesOfThree();
        pull((View) list.getParent());
        // After the refresh, with a limit of three, only the first page is shown.
        waitFor(() -> list.getCount() == 3);

        int port = server.getPort();
        server.stop(); // no network
        // Selecting row 2, the last loaded row, asks for the next page; with the server stopped it
        // fails with NONETWORK and the loading spinner is hidden.
        list.setSelection(2);
        waitForDialog(main.getString(R.string.NONETWORK));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.prLoadingMusicList).getVisibility());

        // The same port is reused so SERVER_HOST points at the new server.
        server = RbtServer.start(port);
        waitFor(() -> { // scrolled up, then to the end again
            list.setSelection(0);
            settle();
            list.setSelection(list.getCount() - 1);
            settle();
            return list.getCount() == 8;
        });
    }

    @Test
    public void playButtonPreviewsTheSongAndThePlayerStepsThroughTheList() throws Exception {
        String host = app.getString(R.string.SERVER_HOST);
        // Registers each song's preview URL, codes 6690001 to 6690008, with ShadowMediaPlayer: a
        // 600000 ms duration and no preparation delay, so playback can start.
        for (int i = 1; i <= 8; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host + "media/song/669000" + i + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        open();
        View r1 = row(list, 1);
        // The row's front is tapped and the looper settled before btPlay is clicked.
        r1.findViewById(R.id.front).performClick();
        settle();
        r1.findViewById(R.id.btPlay).performClick();
        final ImageButton playPause = (ImageButton) main.findViewById(R.id.mBtPlayPause);
        waitFor(() -> playPause.isEnabled());
        assertEquals(name(list, 1), playing());
        // Play/pause swaps its icon: ic_play after pausing, ic_pause after resuming.
        playPause.performClick();
        assertEquals(R.drawable.ic_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertEquals(R.drawable.ic_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        View next = main.findViewById(R.id.mbtNext);
        View prev = main.findViewById(R.id.mBtPrev);
        // Stepping from row 2 by three prevs gives 1, 0, then stays at 0, so prev does not wrap.
        // Seven nexts from 0 reach row 7, and one more wraps to row 0.
        next.performClick();
        assertEquals(name(list, 2), playing());
        prev.performClick();
        prev.performClick();
        prev.performClick();
        assertEquals(name(list, 0), playing());
        for (int i = 0; i < 7; i++) {
            next.performClick();
        }
        assertEquals(name(list, 7), playing());
        next.performClick();
        assertEquals(name(list, 0), playing());
    }

    @Test
    public void loggedInDownloadConfirmsThenRepliesByCode() throws Exception {
        open();
        // Logging in after the list has loaded. The confirmation is the DONWLOAD_CONFIRMATION
        // template filled with row 0's name, its price and a daily fee of 200.
        loginAs(main, "2055500001");
        row(list, 0).findViewById(R.id.btDownload).performClick();
        assertEquals(main.getString(R.string.DONWLOAD_CONFIRMATION).replace("[SONGNAME]", "ລົມພັດພູ")
                .replace("[FEESONG]", price("500", "7")).replace("[FEEDAILY]", "200"), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(main.getString(R.string.DOWNLOAD_SUCCESS));
        // Downloading the same tone again is answered with DOWNLOAD_DOWNLOADED_ALREADY.
        download(0);
        waitForDialog(main.getString(R.string.DOWNLOAD_DOWNLOADED_ALREADY));
    }

    @Test
    public void downloadByAnUnknownNumberOrOneLoggedInElsewhereIsRefused() throws Exception {
        open();
        // A phone saved only on the device, never logged in on the server, is refused with
        // PHONE_ERROR.
        SharedpreferencesManager.saveUserInformation(main, "2055500002");
        download(0);
        waitForDialog(main.getString(R.string.PHONE_ERROR));

        loginAs(main, "2055500003");
        // Logging the same number in from OTHERDEVICE takes over the session, so this device's
        // download gets DOWNLOAD_LOGGED_BY_OTHER.
        request("act=get-access-code&uuid=OTHERDEVICE&phone=2055500003", null);
        request("act=login&uuid=OTHERDEVICE&phone=2055500003&code=" + server.accessCode("2055500003"), null);
        download(0);
        waitForDialog(main.getString(R.string.DOWNLOAD_LOGGED_BY_OTHER));
    }

    @Test
    public void loggedOutDownloadOpensTheSmsAppTo669WithTheToneCode() throws Exception {
        open();
        download(0);
        assertEquals(main.getString(R.string.CONFIRM_DOWNLOAD_VIA_SMS), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming opens the SMS app: a VIEW intent of the mms-sms type addressed to 669, with
        // row 0's tone code as the body.
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("669", sms.getStringExtra("address"));
        assertEquals("6690008", sms.getStringExtra("sms_body"));
    }

    private void download(int position) throws Exception {
        // Taps the row's download button and confirms the dialog it opens.
        row(list, position).findViewById(R.id.btDownload).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private String price(String amount, String days) {
        return main.getString(R.string.PRICE_FORMAT).replace("[price]", amount).replace("[time]", days);
    }

    private String playing() {
        return ((TextView) main.findViewById(R.id.mTxtCurrentPlaySongName)).getText().toString();
    }

    // ---- helpers (the device's part) ----

    /** Runs the main looper a little past now, so layout passes and row slides finish. */
    static void settle() {
        // idleFor runs every main-looper task due within the next 300 ms, including delayed ones
        // such as layout passes and row slides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static View row(ListView list, int position) {
        settle();
        // ListView children are only the visible rows, so the adapter position is offset by the
        // first visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String name(ListView list, int position) {
        return ((SongInformation) list.getItemAtPosition(position)).lname;
    }

    static List<String> codes(ListView list) {
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Reads the adapter's items, so rows not on screen are included.
            codes.add(((SongInformation) list.getItemAtPosition(i)).tone_code);
        }
        return codes;
    }

    static void waitForDialog(final String text) throws Exception {
        waitFor(() -> text.equals(dialogText()));
    }

    /** A finger dragged down from the top of the view. */
    static void pull(View v) {
        // The drag goes down at y=10, moves in 40-pixel steps to 630 with rising times, and lifts
        // at 630. v must be the SwipeRefreshLayout itself, as the cast below requires.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 630; y += 40) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 630, 0));
        // The spinner's settle animation (whose end calls the listener) is not run by Robolectric.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) v;
        // The drag must already have put the layout into refreshing before the listener is invoked
        // by hand.
        assertTrue(swipe.isRefreshing());
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Lets the refresh's request be sent and its rows be bound.
        settle();
    }
}
