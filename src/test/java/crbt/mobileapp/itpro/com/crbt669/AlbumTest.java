/*
 * Robolectric tests that drive MainScreenActivity against the test server from AppTestBase. They
 * cover the My album screen (navi_menu2) and the copy-from-number screen (navi_menu6). open logs a
 * phone in, seeds its album through download requests, picks a drawer entry and finds the song
 * list. Assertions compare the rows on screen with serverAlbum's view of the server, and list
 * helpers are shared from SongListTest. Each server change the app makes is checked both on screen
 * and on the server.
 */
package crbt.mobileapp.itpro.com.crbt669;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static crbt.mobileapp.itpro.com.crbt669.SongListTest.codes;
import static crbt.mobileapp.itpro.com.crbt669.SongListTest.name;
import static crbt.mobileapp.itpro.com.crbt669.SongListTest.row;
import static crbt.mobileapp.itpro.com.crbt669.SongListTest.settle;
import static crbt.mobileapp.itpro.com.crbt669.SongListTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** My album and copy RBT. */
public class AlbumTest extends AppTestBase {

    /**
     * open sets both fields, so each test calls open before using them.
     */
    private MainScreenActivity main;
    private ListView list;

    /** Logs phone in on this device, gives it the tones on the server, and picks the drawer entry. */
    private void open(String phone, int entry, String... tones) throws Exception {
        // setup() takes the activity through create, start and resume before the login is applied.
        main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        loginAs(main, phone);
        for (String tone : tones) {
            // Tones are downloaded in argument order; this order decides the newest-first order of
            // the album later.
            request("act=download&phone=" + phone + "&tone_code=" + tone + "&uuid=" + DEVICE, null);
        }
        pick(main, main.getString(entry));
        settle();
        // The list is looked up in whatever fragment now fills R.id.container, because each drawer
        // entry replaces that fragment.
        list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.lvListMusic);
    }

    /** A second user with its own device and album. */
    private void otherUser(String phone, String... tones) throws Exception {
        // The second user logs in under uuid OTHER, with the access code read back from the
        // server, so the device's own saved login is not touched.
        request("act=get-access-code&uuid=OTHER&phone=" + phone, null);
        request("act=login&uuid=OTHER&phone=" + phone + "&code=" + server.accessCode(phone), null);
        for (String tone : tones) {
            request("act=download&phone=" + phone + "&tone_code=" + tone + "&uuid=OTHER", null);
        }
    }

    /** tone_code:setting_type of each album song on the server. */
    private List<String> serverAlbum(String phone) throws Exception {
        // Sorting by posted_date descending puts the newest first: downloads of 6690001, 6690009
        // and 6690016 come back as 6690016, 6690009, 6690001.
        JSONArray result = request("act=user-album&phone=" + phone + "&orderby=posted_date&ordertype=desc", null)
                .getJSONArray("result");
        List<String> songs = new ArrayList<String>();
        for (int i = 0; i < result.length(); i++) {
            // Per the assertions below, setting_type 1 is an active song and 0 a deactivated one.
            songs.add(result.getJSONObject(i).getString("tone_code") + ":" + result.getJSONObject(i).getString("setting_type"));
        }
        return songs;
    }

    private int rowColour(int position) {
        // The colour comes from the row's front view background; the cast requires that background
        // to be a plain ColorDrawable.
        return ((ColorDrawable) row(list, position).findViewById(R.id.front).getBackground()).getColor();
    }

    private String say(int id, int position) {
        // The expected text is the string resource with [SONGNAME] replaced by that row's
        // displayed name.
        return main.getString(id).replace("[SONGNAME]", name(list, position));
    }

    @Test
    public void albumRowsSwitchStatusPlayAndDelete() throws Exception {
        open("2055500201", R.string.navi_menu2, "6690001", "6690009", "6690016");
        waitFor(() -> list.getCount() == 3);
        assertEquals(Arrays.asList("6690016", "6690009", "6690001"), codes(list));
        int active = main.getResources().getColor(R.color.list_music_row_active);
        int inactive = main.getResources().getColor(R.color.list_music_row_deactive);
        // Newly downloaded songs start active, which the server shows as setting_type 1.
        assertEquals(active, rowColour(0));

        row(list, 0).findViewById(R.id.btStatus).performClick();
        assertEquals(say(R.string.DEACTIVATE_CONFIRMATION, 0), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(say(R.string.DEACTIVATE_SUCCESS, 0));
        assertEquals(inactive, rowColour(0));
        // Only the switched song, 6690016, becomes 0 on the server; the others keep 1.
        assertEquals(Arrays.asList("6690016:0", "6690009:1", "6690001:1"), serverAlbum("2055500201"));

        // a tap plays the song; the row keeps its colour
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.SERVER_HOST)
                + "media/song/6690016.wav"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        row(list, 0).findViewById(R.id.front).performClick();
        // The play/pause button is enabled only once the player has prepared, so it serves as the
        // sign that playback started.
        waitFor(() -> main.findViewById(R.id.mBtPlayPause).isEnabled());
        assertEquals(name(list, 0), ((TextView) main.findViewById(R.id.mTxtCurrentPlaySongName)).getText().toString());
        assertEquals(inactive, rowColour(0));

        row(list, 0).findViewById(R.id.btStatus).performClick();
        assertEquals(say(R.string.ACTIVATE_CONFIRMATION, 0), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(say(R.string.ACTIVATE_SUCCESS, 0));
        assertEquals(active, rowColour(0));

        // Row 1 is 6690009, the middle song, so the delete must remove exactly that one from both
        // the list and the server.
        row(list, 1).findViewById(R.id.btDelete).performClick();
        assertEquals(say(R.string.DELETE_CONFIRMATION, 1), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(main.getString(R.string.DELETE_SONG_SUCCESSFULLY));
        assertEquals(Arrays.asList("6690016", "6690001"), codes(list));
        assertEquals(Arrays.asList("6690016:1", "6690001:1"), serverAlbum("2055500201"));
    }

    @Test
    public void aSongGoneFromTheAlbumCanNeitherSwitchNorDeleteAndItsRowStays() throws Exception {
        open("2055500202", R.string.navi_menu2, "6690002");
        waitFor(() -> list.getCount() == 1);
        // The song is removed on the server only, so the app still shows a row for it.
        request("act=del-song&phone=2055500202&tone_code=6690002&uuid=" + DEVICE, null);

        row(list, 0).findViewById(R.id.btStatus).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(say(R.string.SONG_NOT_EXIST_IN_ALBUM, 0));
        // A failed switch leaves the row's colour as it was.
        assertEquals(main.getResources().getColor(R.color.list_music_row_active), rowColour(0));

        row(list, 0).findViewById(R.id.btDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(say(R.string.SONG_NOT_EXIST_IN_ALBUM, 0));
        // A failed delete keeps the row in the list.
        assertEquals(1, list.getCount());
    }

    @Test
    public void copyListsAnotherNumbersAlbumAndDownloadsFromIt() throws Exception {
        // The other user downloads 6690010 and then 6690003, so the list shows 6690003 first.
        otherUser("2055500302", "6690010", "6690003");
        open("2055500301", R.string.navi_menu6);
        ((EditText) main.findViewById(R.id.txtPhoneNumber)).setText("2055500302");
        main.findViewById(R.id.btSearchByNumber).performClick();
        waitFor(() -> list.getCount() == 2);
        assertEquals(Arrays.asList("6690003", "6690010"), codes(list));
        assertEquals(View.GONE, main.findViewById(R.id.llNoResult).getVisibility());

        row(list, 0).findViewById(R.id.btDownload).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(main.getString(R.string.DOWNLOAD_SUCCESS));
        // Only the downloaded song lands in 2055500301's album, and it arrives active.
        assertEquals(Arrays.asList("6690003:1"), serverAlbum("2055500301"));
    }

    @Test
    public void copyFromANumberWithAnEmptyOrNoAlbumShowsTheNoResultView() throws Exception {
        otherUser("2055500303");
        open("2055500304", R.string.navi_menu6);
        final View loading = main.findViewById(R.id.prLoadingMusicList);
        // The numbers cover an existing user with an empty album, an unknown number, and a
        // formatted number. The check on lastParams shows the number reaches the server exactly as
        // typed.
        for (String number : new String[]{"2055500303", "2055500399", "+856 20 5550 0399"}) {
            ((EditText) main.findViewById(R.id.txtPhoneNumber)).setText(number);
            main.findViewById(R.id.btSearchByNumber).performClick();
            // The test waits for the spinner to hide instead of for a row count, because the
            // expected count is 0 from the start.
            waitFor(() -> loading.getVisibility() != View.VISIBLE);
            assertEquals(0, list.getCount());
            assertEquals(number, server.lastParams.get("phone"));
            ViewGroup noResult = (ViewGroup) main.findViewById(R.id.llNoResult);
            assertEquals(View.VISIBLE, noResult.getVisibility());
            assertEquals(main.getString(R.string.NO_TONE_FOR_NUMBER), ((TextView) noResult.getChildAt(0)).getText().toString());
        }
        // the unknown number (errorcode 1) is silent
        assertNull(ShadowDialog.getLatestDialog());
    }
}
