/*
 * Opens the main screen, waits for its song list, and taps the first row's gift button to open
 * SendGiftActivity. Each gift fills in a receiver and accepts the confirmation. The server's reply
 * is checked through the dialog it produces, and also through server.log counts, the receiver's
 * album and server.lastParams. The search tests type into the main screen's search view and open
 * the started search screen from its intent. Both entry points are checked: tapping the only
 * suggestion, and submitting the text with the keyboard's search action.
 */
package crbt.mobileapp.itpro.com.crbt669;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.support.v4.widget.CursorAdapter;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import crbt.mobileapp.itpro.com.crbt669.activity.SendGiftActivity;
import crbt.mobileapp.itpro.com.crbt669.activity.WelcomeScreenActivity;
import crbt.mobileapp.itpro.com.crbt669.fragment.SearchMusicFragment;

import static crbt.mobileapp.itpro.com.crbt669.SongListTest.codes;
import static crbt.mobileapp.itpro.com.crbt669.SongListTest.row;
import static crbt.mobileapp.itpro.com.crbt669.SongListTest.text;
import static crbt.mobileapp.itpro.com.crbt669.SongListTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Sending a tone as a gift, and search. */
public class GiftAndSearchTest extends AppTestBase {

    /**
     * Both fields are set by open(), which each test must call before using the helpers.
     */
    private MainScreenActivity main;
    private ListView list;

    private void open() throws Exception {
        main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        list = (ListView) main.findViewById(R.id.lvListMusic);
        // Polls until the asynchronously loaded list has at least one row.
        waitFor(() -> list.getCount() > 0);
    }

    /** Taps the first row's gift button and opens the screen it starts. */
    private SendGiftActivity giftScreen() {
        // Needs a logged-in phone; logged out, this tap shows the login prompt instead of starting
        // the gift screen.
        row(list, 0).findViewById(R.id.btSendGiff).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SendGiftActivity.class, i).setup().get();
    }

    /**
     * Leaves the period spinner as it is, taps gift and accepts the confirmation dialog.
     */
    private void gift(SendGiftActivity gift, String receiver) {
        ((EditText) gift.findViewById(R.id.txtReceiveNumber)).setText(receiver);
        gift.findViewById(R.id.btGift).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void giftNeedsLoginRefusesABlankNumberAndRepliesByCode() throws Exception {
        open();
        // Before login the gift button only asks to log in, and positive opens the welcome screen.
        row(list, 0).findViewById(R.id.btSendGiff).performClick();
        assertEquals(main.getString(R.string.LOGIN_REQUIREMEN_MSG), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WelcomeScreenActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        loginAs(main, "2055500101");
        // Counts "gift-song" entries, taken from a copy of the log, before any gift. After the one
        // confirmed gift below, the count must be exactly one higher.
        int sent = Collections.frequency(new ArrayList<String>(server.log), "gift-song");
        SendGiftActivity gift = giftScreen();
        // With a blank receiver, the blank-number message appears without waiting for the server.
        gift.findViewById(R.id.btGift).performClick();
        assertEquals(gift.getString(R.string.GIFT_PHONE_NUMBER_BLANK), dialogText());

        ((EditText) gift.findViewById(R.id.txtReceiveNumber)).setText("2055500199");
        ((Spinner) gift.findViewById(R.id.spPeriod)).setSelection(1);
        gift.findViewById(R.id.btGift).performClick();
        // The expected text is the GIFT_CONFIRMATION template with [SONGNAME], [FEESONG] and
        // [PHONENUMBER] filled in. The fee is read from the first row's price view, and the number
        // is the one typed above.
        assertEquals(gift.getString(R.string.GIFT_CONFIRMATION).replace("[SONGNAME]", "ລົມພັດພູ")
                .replace("[FEESONG]", text(row(list, 0), R.id.txtPrice)).replace("[PHONENUMBER]", "2055500199"),
                dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        // This receiver was not logged in on the server during this test, so the reply is the
        // not-registered message.
        waitForDialog(gift.getString(R.string.GIFT_RECEIVER_NOT_REG));
        assertEquals(sent + 1, Collections.frequency(new ArrayList<String>(server.log), "gift-song"));
    }

    @Test
    public void giftReachesAReceiverOnceAndNeverAnotherCarrier() throws Exception {
        // Logs the receiver in under its own uuid first, so it counts as registered and the first
        // gift can succeed.
        request("act=get-access-code&uuid=RECEIVER&phone=2055500103", null);
        request("act=login&uuid=RECEIVER&phone=2055500103&code=" + server.accessCode("2055500103"), null);
        open();
        loginAs(main, "2055500102");
        SendGiftActivity gift = giftScreen();

        gift(gift, "2055500103");
        waitForDialog(gift.getString(R.string.GIFT_SONG_SUCCESSFULLY));
        JSONArray album = request("act=user-album&phone=2055500103&orderby=posted_date&ordertype=desc", null)
                .getJSONArray("result");
        // The receiver's newest album entry must be tone 6690008.
        assertEquals("6690008", album.getJSONObject(0).getString("tone_code"));

        // A second gift of the same tone to the same receiver gets the already-downloaded message.
        // A number with another prefix gets the other-carrier message. The formatted "+856 …"
        // number gets not-registered, and the server received it unchanged under the "reciver"
        // key.
        gift(gift, "2055500103");
        waitForDialog(gift.getString(R.string.GIFT_SONG_DOWNLOADED));
        gift(gift, "2030123456");
        waitForDialog(gift.getString(R.string.GIFT_NOT_SAME_CARRIER));
        gift(gift, "+856 20 5550 0103");
        waitForDialog(gift.getString(R.string.GIFT_RECEIVER_NOT_REG));
        assertEquals("+856 20 5550 0103", server.lastParams.get("reciver"));
    }

    @Test
    public void typingShowsHintsAndTappingOneListsItsSongs() throws Exception {
        open();
        // search_src_text is the id of the SearchView's inner text box.
        AutoCompleteTextView box = (AutoCompleteTextView) main.mSearchView.findViewById(R.id.search_src_text);
        box.setText("champa");
        final CursorAdapter hints = main.mSearchView.getSuggestionsAdapter();
        // Suggestions arrive asynchronously; "champa" must yield exactly one, with a Lao name and
        // an English name.
        waitFor(() -> hints.getCount() > 0);
        assertEquals(1, hints.getCount());
        // A null convertView makes the adapter create a new row, and the FrameLayout serves only
        // as a parent for inflation.
        View hint = hints.getView(0, null, new FrameLayout(main));
        assertEquals("ດອກຈຳປາບານ", text(hint, R.id.txtSearchHintLname));
        assertEquals("Blooming Champa", text(hint, R.id.txtSearchHintsname));

        // what the suggestion drop-down does on a tap of its first row
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Intent i = shadowOf(main).getNextStartedActivity();
        // The search value passed on is the suggestion's Lao name, not the typed "champa".
        assertEquals("ດອກຈຳປາບານ", i.getStringExtra("search_value"));
        SearchMusicFragment search = Robolectric.buildActivity(SearchMusicFragment.class, i).setup().get();
        final ListView results = (ListView) search.findViewById(R.id.lvListMusic);
        waitFor(() -> results.getCount() > 0);
        // The single result is 6690001, and the ordering bar stays hidden.
        assertEquals(Arrays.asList("6690001"), codes(results));
        assertEquals(View.GONE, search.findViewById(R.id.smgOrderByChoose).getVisibility());
    }

    @Test
    public void submittedTextListsEverySongMatchingIt() throws Exception {
        open();
        AutoCompleteTextView box = (AutoCompleteTextView) main.mSearchView.findViewById(R.id.search_src_text);
        box.setText("joy rivers");
        // IME_ACTION_SEARCH submits the typed text as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent i = shadowOf(main).getNextStartedActivity();
        SearchMusicFragment search = Robolectric.buildActivity(SearchMusicFragment.class, i).setup().get();
        final ListView results = (ListView) search.findViewById(R.id.lvListMusic);
        waitFor(() -> results.getCount() > 0);
        // Both matching songs are listed in this order, and the action bar title shows the typed
        // text.
        assertEquals(Arrays.asList("6690012", "6690009"), codes(results));
        assertEquals("joy rivers", search.getSupportActionBar().getTitle().toString());
    }
}
