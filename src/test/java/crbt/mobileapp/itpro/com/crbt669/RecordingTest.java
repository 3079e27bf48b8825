/*
 * Covers the My recordings list and the record-and-upload screen against the server. Recordings
 * are seeded with the app's own upload task. The list is opened from the drawer, and each row's
 * play, download and delete buttons are checked through the dialogs and the server's replies.
 * login sets main, which fromDrawer needs. openMyRecording keeps the activity's controller in
 * recording, so a test can take the screen through destroy.
 */
package crbt.mobileapp.itpro.com.crbt669;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import crbt.mobileapp.itpro.com.crbt669.RbtManager.MyRecording;
import crbt.mobileapp.itpro.com.crbt669.activity.RecordActivity;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.upload_file.SendHttpRequestTask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** My recordings, and recording and uploading a clip. */
public class RecordingTest extends AppTestBase {
    /**
     * Set by login; fromDrawer starts screens from it, so login must come first.
     */
    private MainScreenActivity main;
    /**
     * Controller of the last opened My recordings screen, kept to drive its lifecycle.
     */
    private ActivityController<MyRecording> recording;

    @Test
    public void myRecordingsPlaysDownloadsAndDeletes() throws Exception {
        String phone = "2055600001";
        login(phone);
        upload(phone, "Hello");
        upload(phone, "Bye");
        // The path of the server's first entry is the source that row 0 is expected to play.
        String path = request("act=rec-songlist&phone=" + phone + "&uuid=" + DEVICE, null)
                .getJSONArray("result").getJSONObject(0).getString("path");

        final MyRecording rec = openMyRecording();
        final ListView list = (ListView) rec.findViewById(R.id.lvMyRecording);
        assertEquals(2, list.getCount());
        assertEquals("Hello", name(list, 0));

        // The player needs media info for this path before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(list, 0).findViewById(R.id.btPlay).performClick();
        // Waits until the player is playing before checking its source and the now-playing name.
        waitFor(() -> rec.player.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(rec.player).getDataSource());
        assertEquals("Hello", rec.txtCurrentPlaySongName.getText().toString());

        row(list, 0).findViewById(R.id.btDownload).performClick();
        // Download asks for confirmation first; confirming sends it and the success dialog
        // follows.
        confirmAndWaitFor(rec.getString(R.string.DOWNLOAD_SUCCESS));

        // Deleting row 1, Bye, leaves Hello as the only row.
        row(list, 1).findViewById(R.id.btDelete).performClick();
        confirmAndWaitFor(rec.getString(R.string.DELETE_SONG_SUCCESSFULLY));
        assertEquals(1, list.getCount());
        assertEquals("Hello", name(list, 0));

        // Destroying the screen leaves its player in END, so the player was released.
        recording.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(rec.player).getState());
    }

    @Test
    public void myRecordingsShowsEmptyListAndRefusals() throws Exception {
        login("2055600002");
        MyRecording empty = openMyRecording();
        // An account with no recordings shows the empty-list dialog.
        assertEquals(app.getString(R.string.RECORDING_LIST_EMPTY), dialogText());
        // an entry without a price is listed with the ones after it
        empty.onDoneRequest(new JSONObject("{result:[{id:'1',lname:'A',path:'a',tone_code:'1',price:'500'},"
                + "{id:'2',lname:'B',path:'b',tone_code:'2'},{id:'3',lname:'C',path:'c',tone_code:'3',price:'500'}]}"));
        ListView emptyList = (ListView) empty.findViewById(R.id.lvMyRecording);
        // All three entries are listed, and C keeps its place as the third row.
        assertEquals(3, emptyList.getCount());
        assertEquals("C", name(emptyList, 2));

        String phone = "2055600003";
        login(phone);
        upload(phone, "Song");
        MyRecording rec = openMyRecording();
        ListView list = (ListView) rec.findViewById(R.id.lvMyRecording);
        row(list, 0).findViewById(R.id.btDownload).performClick();
        confirmAndWaitFor(rec.getString(R.string.DOWNLOAD_SUCCESS));
        row(list, 0).findViewById(R.id.btDownload).performClick();
        // A second download of the same recording is answered with the already-downloaded message.
        confirmAndWaitFor(rec.getString(R.string.DOWNLOAD_DOWNLOADED_ALREADY));

        String tone = request("act=rec-songlist&phone=" + phone + "&uuid=" + DEVICE, null)
                .getJSONArray("result").getJSONObject(0).getString("tone_code");
        // Deleting on the server first makes the app's delete meet a recording that no longer
        // exists; the message names the song and the row stays.
        request("act=rec-del&phone=" + phone + "&tone_code=" + tone + "&uuid=" + DEVICE, null);
        row(list, 0).findViewById(R.id.btDelete).performClick();
        confirmAndWaitFor(rec.getString(R.string.SONG_NOT_EXIST_IN_RECORD_LIST).replace("[SONGNAME]", "Song"));
        assertEquals(1, list.getCount());
    }

    @Test
    public void recordedClipIsUploadedAndListed() throws Exception {
        login("2055600004");
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, fromDrawer(R.string.navi_menu5)).setup().get();
        record.findViewById(R.id.btRecord).performClick();
        // Without the permission, the first tap only requests RECORD_AUDIO.
        assertEquals(android.Manifest.permission.RECORD_AUDIO,
                shadowOf(record).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // With it granted, these taps start and stop recording, and the clip file is written
        // between them.
        record.findViewById(R.id.btRecord).performClick();
        writeClip(new File(record.getFilesDir(), "record.3gp"));
        record.findViewById(R.id.btRecord).performClick();
        ((EditText) record.findViewById(R.id.txtRecordName)).setText("My voice");
        record.findViewById(R.id.btUpload).performClick();
        // Upload reports success once the server has taken the clip.
        waitFor(() -> record.getString(R.string.RECORD_UPLOAD_SUCCESS).equals(dialogText()));

        ListView list = (ListView) openMyRecording().findViewById(R.id.lvMyRecording);
        assertEquals(1, list.getCount());
        // The new recording is listed under the name typed before upload.
        assertEquals("My voice", name(list, 0));
    }

    @Test
    public void uploadRefusesNoClipAndAPhoneNotLoggedIn() throws Exception {
        login("2055600005");
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, fromDrawer(R.string.navi_menu5)).setup().get();
        record.findViewById(R.id.btUpload).performClick();
        // With no clip file, upload is refused before any request.
        assertEquals(record.getString(R.string.RECORD_NOTHING_TO_UPLOAD), dialogText());

        // Saving a number that was never logged in makes the server refuse the upload with the
        // phone error.
        SharedpreferencesManager.saveUserInformation(record, "2055600099");
        writeClip(new File(record.getFilesDir(), "record.3gp"));
        record.findViewById(R.id.btUpload).performClick();
        waitFor(() -> record.getString(R.string.PHONE_ERROR).equals(dialogText()));
    }

    private void login(String phone) throws Exception {
        main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        loginAs(main, phone);
    }

    /** Picks the drawer entry on the main screen; returns the screen it starts. */
    private Intent fromDrawer(int entry) {
        pick(main, main.getString(entry));
        return shadowOf(main).getNextStartedActivity();
    }

    private MyRecording openMyRecording() throws Exception {
        // navi_menu4 is the drawer entry for My recordings; the controller is kept for later
        // lifecycle calls.
        recording = Robolectric.buildActivity(MyRecording.class, fromDrawer(R.string.navi_menu4)).setup();
        final MyRecording rec = recording.get();
        // The list is read only after the loading spinner hides.
        waitFor(() -> rec.findViewById(R.id.prLoading).getVisibility() != View.VISIBLE);
        return rec;
    }

    /** Uploads a clip for phone with the app's upload task, as RecordActivity does. */
    private void upload(String phone, String name) throws Exception {
        File clip = new File(app.getCacheDir(), "clip.3gp");
        writeClip(clip);
        // A one-element array lets the callback pass the reply out of the anonymous class.
        final JSONObject[] reply = new JSONObject[1];
        new SendHttpRequestTask(app.getString(R.string.SERVER_HOST) + "rec-upload", phone, DEVICE, name, clip,
                new SendHttpRequestTask.SendHttpRequestTaskCallBack() {
                    public void onUploadDone(JSONObject response) { reply[0] = response; }
                }).execute();
        waitFor(() -> reply[0] != null);
        // A success value of 1 marks an accepted upload.
        assertEquals("1", reply[0].getString("success"));
    }

    /** What the device's recorder would have written. */
    private static void writeClip(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // Writes a short file starting with the AMR header, followed by a few ASCII digits.
        out.write("#!AMR\n0123456789".getBytes("US-ASCII"));
        out.close();
    }

    private static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Child views exist only for visible rows, so the position is offset by the first visible
        // one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.txtSongName)).getText().toString();
    }

    /** Confirms the latest dialog and waits for the dialog saying text. */
    private static void confirmAndWaitFor(final String text) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls without advancing the looper clock, until the latest dialog shows text.
        waitFor(() -> text.equals(dialogText()));
    }
}
