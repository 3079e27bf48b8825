/*
 * Exercises the screen that assigns a tone from the user's album to each calling number. Tests
 * seed the server through request with the same acts the app sends, then walk the number list, the
 * detail screen for one number and the album picker, checking both what the screens show and what
 * the server lists. loginWithSongs must run first because it sets main, which openManager starts
 * from. Child screens are built from the intents their parent recorded and their results handed
 * back with returnTo; intents to the picker and results coming back pass through parceled, so song
 * objects arrive as copies. Each builder waits until its loading spinner is hidden or its list is
 * filled.
 */
package crbt.mobileapp.itpro.com.crbt669;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import crbt.mobileapp.itpro.com.crbt669.RbtManager.DetailGroup;
import crbt.mobileapp.itpro.com.crbt669.RbtManager.ListSelectedSongAdapter;
import crbt.mobileapp.itpro.com.crbt669.RbtManager.RbtManager;
import crbt.mobileapp.itpro.com.crbt669.RbtManager.RbtManagerListSongFromAlbum;
import crbt.mobileapp.itpro.com.crbt669.RbtManager.RbtManagerSongInformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The RBT manager: a tone per caller. */
public class RbtManagerTest extends AppTestBase {
    /**
     * The logged-in main screen; set by loginWithSongs and used by openManager to start the
     * manager.
     */
    private MainScreenActivity main;

    @Test
    public void setsAToneForANewNumberThenDeletesIt() throws Exception {
        String phone = "2055500001";
        loginWithSongs(phone, "6690001", "6690002", "6690003");
        // Status 0 deactivates tone 6690003, so the picker later leaves it out.
        request("act=status-song&phone=" + phone + "&status=0&uuid=" + DEVICE + "&tone_code=6690003", null);
        // psphone 0 is the default entry: it gives the Default row a tone without adding a number
        // row.
        request("act=pset-song&phone=" + phone + "&psphone=0&tone_code=6690002&uuid=" + DEVICE, null);

        RbtManager manager = openManager();
        ListView numbers = (ListView) manager.findViewById(R.id.swListPhoneNumbers);
        assertEquals(1, numbers.getCount());
        assertEquals(manager.getString(R.string.DEFAULT), numbers.getItemAtPosition(0));
        // The add-number menu item is read from the manager's field through reflection.
        assertTrue(((MenuItem) ReflectionHelpers.getField(manager, "addNewPhoneNumber")).isEnabled());

        numbers.performItemClick(null, 0, 0); // the Default row shows psphone 0's tone
        assertEquals("6690002", song(detail(manager), 0).toneCode);

        manager.onOptionsItemSelected(new RoboMenuItem(R.id.addNewPhoneNumber));
        DetailGroup add = detail(manager);
        ((TextView) add.findViewById(R.id.txtPhoneNumber)).setText("2055511111");
        add.findViewById(R.id.btEditlistSong).performClick();
        RbtManagerListSongFromAlbum picker = picker(add);
        ListView albumSongs = (ListView) picker.findViewById(R.id.lvlistSongFromAlbum);
        assertEquals(2, albumSongs.getCount()); // the deactivated 6690003 is left out
        RbtManagerSongInformation chosen = song(albumSongs, 1);
        // ShadowMediaPlayer needs media info for a source before it can play it; the chosen song's
        // path is given a 1000 ms duration here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chosen.path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(albumSongs, 1).findViewById(R.id.btPlay).performClick();
        final MediaPlayer player = ReflectionHelpers.getField(picker, "player");
        // Polls rather than checking once, until the picker's player reports playing.
        waitFor(() -> player.isPlaying());
        assertEquals(DataSource.toDataSource(chosen.path), shadowOf(player).getDataSource());
        // Choosing row 1 and then Done returns that song to the new number's detail screen.
        albumSongs.performItemClick(row(albumSongs, 1), 1, 1);
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_Done));
        returnTo(add, picker);
        // Submit raises a confirmation; confirming it sends the request, and the success dialog
        // follows.
        submit(add);
        confirmAndWaitFor(add.getString(R.string.DOWNLOAD_SUCCESS));
        press(DialogInterface.BUTTON_POSITIVE);
        returnTo(manager, add);
        // The new number is listed after Default.
        assertEquals(2, numbers.getCount());
        assertEquals("2055511111", numbers.getItemAtPosition(1));

        numbers.performItemClick(null, 1, 1);
        DetailGroup shown = detail(manager);
        assertEquals(chosen.toneCode, song(shown, 0).toneCode);
        // Edit switches the selected-song adapter into edit mode, read from its isEditMode field.
        shown.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        assertTrue(((ListSelectedSongAdapter) ReflectionHelpers.getField(shown, "adapter")).isEditMode);
        ListView selected = (ListView) shown.findViewById(R.id.lvListSelectedSong);
        // In edit mode, tapping a selected song opens the album picker.
        selected.performItemClick(row(selected, 0), 0, 0);
        assertEquals(RbtManagerListSongFromAlbum.class.getName(),
                shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        ((View) ReflectionHelpers.getField(shown, "btDelete")).performClick();
        // The screen's Delete asks for confirmation; confirming removes the number's tone.
        confirmAndWaitFor(shown.getString(R.string.DELETE_SONG_SUCCESSFULLY));
        press(DialogInterface.BUTTON_POSITIVE);
        returnTo(manager, shown);
        assertEquals(1, numbers.getCount());
        // The server's list for the phone is empty again, so the delete reached the server and not
        // just the screen.
        assertEquals(0, request("act=pset-list&phone=" + phone + "&page=1&limit=1000", null)
                .getJSONArray("result").length());
    }

    @Test
    public void submitRefusesABlankNumberOrNoSongAndShowsTheServersRefusal() throws Exception {
        loginWithSongs("2055500002", "6690004");
        RbtManager manager = openManager();
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.addNewPhoneNumber));
        DetailGroup add = detail(manager);
        TextView number = (TextView) add.findViewById(R.id.txtPhoneNumber);

        submit(add);
        // With no number typed, submit stops at the phone check before looking at songs.
        assertEquals(add.getString(R.string.PHONE_ERROR), dialogText());

        number.setText("2055522222");
        submit(add);
        // A number but no song is refused locally with its own message.
        assertEquals(add.getString(R.string.NO_SONG_SELECTED), dialogText());

        // 12345 gets past the local checks, so the request reaches the server; its refusal text is
        // shown and the screen stays open.
        number.setText("12345");
        add.findViewById(R.id.btEditlistSong).performClick();
        RbtManagerListSongFromAlbum picker = picker(add);
        ListView albumSongs = (ListView) picker.findViewById(R.id.lvlistSongFromAlbum);
        albumSongs.performItemClick(row(albumSongs, 0), 0, 0);
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_Done));
        returnTo(add, picker);
        submit(add);
        confirmAndWaitFor("Wrong Status");
        assertFalse(add.isFinishing());
    }

    @Test
    public void aNumberWhoseToneIsGoneShowsNoRowNoDeleteAndOneFooter() throws Exception {
        String phone = "2055500003";
        RbtManager manager = managerWithToneOn(phone, "6690005", "2055533333");
        ListView numbers = (ListView) manager.findViewById(R.id.swListPhoneNumbers);
        numbers.performItemClick(null, 1, 1);
        // The server then drops the tone while the manager still holds it.
        detail(manager).finish(); // its tone is now cached
        request("act=pset-rmsong&phone=" + phone + "&psphone=2055533333&tone_code=6690005&uuid=" + DEVICE, null);

        numbers.performItemClick(null, 1, 1);
        DetailGroup shown = detail(manager);
        ListView selected = (ListView) shown.findViewById(R.id.lvListSelectedSong);
        // With the tone gone on the server, the reopened detail lists nothing.
        assertEquals(0, selected.getCount());
        shown.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        // With no song there is nothing to delete, so Delete is hidden in edit mode.
        assertEquals(View.INVISIBLE, ((View) ReflectionHelpers.getField(shown, "btDelete")).getVisibility());
        shown.findViewById(R.id.btEditlistSong).performClick();
        RbtManagerListSongFromAlbum picker = picker(shown);
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_Done));
        returnTo(shown, picker);
        // Returning from the picker with nothing chosen leaves exactly one footer, not a second
        // one added on top.
        assertEquals(1, selected.getFooterViewsCount());
    }

    @Test
    public void deletingTheStoredToneAfterRemovingItsRowReturnsToTheList() throws Exception {
        RbtManager manager = managerWithToneOn("2055500004", "6690006", "2055544444");
        ListView numbers = (ListView) manager.findViewById(R.id.swListPhoneNumbers);
        numbers.performItemClick(null, 1, 1);
        DetailGroup shown = detail(manager);
        shown.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        ListView selected = (ListView) shown.findViewById(R.id.lvListSelectedSong);
        // The row's own delete button takes the song off the list first; the screen's Delete must
        // still remove the stored tone.
        row(selected, 0).findViewById(R.id.btDelete).performClick();
        ((View) ReflectionHelpers.getField(shown, "btDelete")).performClick();
        confirmAndWaitFor(shown.getString(R.string.DELETE_SONG_SUCCESSFULLY));
        press(DialogInterface.BUTTON_POSITIVE);
        returnTo(manager, shown);
        // Only Default remains, so the number was removed from the manager's list.
        assertEquals(1, numbers.getCount());
    }

    @Test
    public void aScrolledAlbumRowPreviewsTheSongItShows() throws Exception {
        // Fourteen songs fill more than one screen of the picker, so scrolling moves rows.
        loginWithSongs("2055500005", "6690001", "6690002", "6690003", "6690004", "6690005", "6690006",
                "6690007", "6690008", "6690009", "6690010", "6690011", "6690012", "6690013", "6690014");
        RbtManager manager = openManager();
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.addNewPhoneNumber));
        DetailGroup add = detail(manager);
        add.findViewById(R.id.btEditlistSong).performClick();
        RbtManagerListSongFromAlbum picker = picker(add);
        ListView albumSongs = (ListView) picker.findViewById(R.id.lvlistSongFromAlbum);
        // This first call lays the list out, so it has a height to scroll by.
        row(albumSongs, 0);
        albumSongs.scrollListBy(albumSongs.getHeight()); // a finger's scroll down by a screen
        int last = albumSongs.getLastVisiblePosition();
        // After scrolling, the last visible row lies past the first screen; its play button must
        // play the song at that position, not one from the row's earlier place.
        RbtManagerSongInformation shown = song(albumSongs, last);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shown.path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(albumSongs, last).findViewById(R.id.btPlay).performClick();
        MediaPlayer player = ReflectionHelpers.getField(picker, "player");
        assertEquals(DataSource.toDataSource(shown.path), shadowOf(player).getDataSource());
    }

    /** Logs phone in and puts tones in its album with the app's own download act. */
    private void loginWithSongs(String phone, String... tones) throws Exception {
        main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        loginAs(main, phone);
        for (String tone : tones) {
            // Each tone is put into the album through the server's download act.
            request("act=download&phone=" + phone + "&tone_code=" + tone + "&uuid=" + DEVICE, null);
        }
    }

    /** Logs phone in with tone in its album, sets tone on number and opens the manager. */
    private RbtManager managerWithToneOn(String phone, String tone, String number) throws Exception {
        loginWithSongs(phone, tone);
        request("act=pset-song&phone=" + phone + "&psphone=" + number + "&tone_code=" + tone + "&uuid=" + DEVICE, null);
        return openManager();
    }

    private RbtManager openManager() throws Exception {
        // navi_menu3 is the drawer entry that starts the manager; its intent is built into the
        // activity.
        pick(main, main.getString(R.string.navi_menu3));
        final RbtManager m = Robolectric.buildActivity(RbtManager.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // Waits for at least the Default row, which appears once loading ends.
        waitFor(() -> ((ListView) m.findViewById(R.id.swListPhoneNumbers)).getCount() > 0);
        return m;
    }

    /**
     * Builds the detail screen from the intent the given activity last started and waits for its
     * loading spinner to hide.
     */
    private static DetailGroup detail(Activity from) throws Exception {
        final DetailGroup d = Robolectric.buildActivity(DetailGroup.class, shadowOf(from).getNextStartedActivity())
                .setup().get();
        waitFor(() -> d.findViewById(R.id.prLoadingMusicList).getVisibility() != View.VISIBLE);
        return d;
    }

    private static RbtManagerListSongFromAlbum picker(Activity from) throws Exception {
        // The picker gets a parceled copy of the intent, so the songs in its extras are new
        // objects.
        final RbtManagerListSongFromAlbum p = Robolectric.buildActivity(RbtManagerListSongFromAlbum.class,
                parceled(shadowOf(from).getNextStartedActivity())).setup().get();
        waitFor(() -> p.findViewById(R.id.prLoadingMusicList).getVisibility() != View.VISIBLE);
        return p;
    }

    private static RbtManagerSongInformation song(DetailGroup d, int position) {
        return song((ListView) d.findViewById(R.id.lvListSelectedSong), position);
    }

    private static RbtManagerSongInformation song(ListView list, int position) {
        return (RbtManagerSongInformation) list.getItemAtPosition(position);
    }

    /** The laid-out row view at position, as the user sees it. */
    private static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Child views exist only for visible rows, so the position is offset by the first visible
        // one: position 12 with row 9 first is child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Hands the finished child's result back to the screen that started it. */
    private static void returnTo(Activity parent, Activity child) {
        // Fails if the child has not finished, since only a finished child has a result to hand
        // back.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                parceled(shadowOf(child).getResultIntent()));
    }

    /** The intent as the system hands it on: a copy through a Parcel, its song lists copied too. */
    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinding to the start is needed before reading back what was just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copy's extras need the app's class loader to unparcel RbtManagerSongInformation
        // objects.
        copy.setExtrasClassLoader(RbtManagerSongInformation.class.getClassLoader());
        return copy;
    }

    /** The edit action mode's submit item. */
    private static void submit(DetailGroup d) {
        // The submit item is in the edit action mode's menu, read from the detail's field; the
        // action mode has to be open.
        ActionMode mode = ReflectionHelpers.getField(d, "editActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_submit, 0);
    }

    /** Confirms the latest dialog and waits, the clock running, for the dialog saying text. */
    private static void confirmAndWaitFor(final String text) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            // Each poll advances the main looper clock by 200 ms, so work posted with a delay gets
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return text.equals(dialogText());
        });
    }

}
