/*
 * Shows the user's recordings in a swipeable list, plays them through one shared MediaPlayer, and
 * sends download and delete requests for them. Each request method stores a name in
 * currentHttpRequest before calling VolleyJson, and onDoneRequest uses that name to pick the
 * response handler, so only the most recently named request's response is interpreted. The adapter
 * calls setupView for every bound row, and setupView wires that row's play, download and delete
 * buttons back to this activity. Playback state is shared through currentSongHolder: the play
 * button sets it before preparing, and the prepared listener reads it to update the bottom bar and
 * the row's spinner.
 */
package crbt.mobileapp.itpro.com.crbt669.RbtManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.activity.BaseActivity;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyRecording extends BaseActivity implements MyRecordingListAdapter.MyRecordingListAdapterCallBack, SwipeListViewListener {
    private SwipeListView lvMyRecording;
    MyRecordingListAdapter adapter;
    List<MyRecordingListAdapter.MyRecordingInformation> listMyRecording;
    /**
     * Position of the row whose back view is open, or -1 when none is tracked; onOpened uses it to
     * close the previous row.
     */
    public int currentOpenList = -1;
    private ProgressDialog mProgressDialog;
    /**
     * Name of the last request sent; onDoneRequest compares it with "loadListRecording",
     * "rec-download" and "rec-del" to route the response.
     */
    String currentHttpRequest;
    private ProgressBar prLoading;
    /**
     * Row whose song is being prepared or played; the play button sets it before prepareAsync, and
     * the prepared listener reads it.
     */
    private MyRecordingListAdapter.MyRecordingListHolder currentSongHolder;
    /**
     * Row chosen for deletion, kept so onDeleteResponse can remove its list entry and put its
     * title in an error message.
     */
    private MyRecordingListAdapter.MyRecordingListHolder deletingSongHolder;
    /**
     * Single player reused for every song; it is reset before each new data source and released in
     * onDestroy.
     */
    public MediaPlayer player;

    public TextView txtCurrentPlaySongName;
    public ImageView imgCurrentPlayIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.MY_RECORDING));
        setContentView(R.layout.my_recording);
        // One non-cancelable progress dialog is reused for the download and delete requests;
        // onDoneRequest and onErrorRequest dismiss it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.SENDING_DOWN_REQUEST));
        mProgressDialog.setCancelable(false);

        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false makes the platform call the completion listener next, which
                // switches the bar icon back to play.
                return false;
            }
        });

        this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Preparation was started by the play button, so currentSongHolder is the row the
                // user tapped; playback starts first, then the name is shown, the toggle is
                // enabled and the row's spinner is hidden.
                mp.start();
                txtCurrentPlaySongName.setText(currentSongHolder.txtSongname.getText());
                imgCurrentPlayIcon.setEnabled(true);
                imgCurrentPlayIcon.setImageResource(R.drawable.ic_pause);
                currentSongHolder.pgListMusicItem.setVisibility(View.INVISIBLE);
            }
        });
        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only the icon is reset; the song name stays shown and the player keeps its
                // source, so the toggle's start plays the song again from the beginning.
                imgCurrentPlayIcon.setImageResource(R.drawable.ic_play);
            }
        });
        prLoading = (ProgressBar) findViewById(R.id.prLoading);
        lvMyRecording = (SwipeListView) findViewById(R.id.lvMyRecording);
        listMyRecording = new ArrayList<>();
        // The adapter shares listMyRecording, so the load and delete handlers edit this list and
        // then call notifyDataSetChanged.
        adapter = new MyRecordingListAdapter(this, R.layout.my_recording_row, listMyRecording);
        adapter.callback = this;
        lvMyRecording.setSelected(false);
        lvMyRecording.setSwipeMode(3);
        lvMyRecording.setOffsetLeft(getOffsetLeft());
        lvMyRecording.setAnimationTime(300);
        lvMyRecording.setAdapter(adapter);
        lvMyRecording.setFastScrollEnabled(false);
        lvMyRecording.setSwipeListViewListener(this);
        txtCurrentPlaySongName = (TextView) findViewById(R.id.txtCurrentPlaySongName);
        imgCurrentPlayIcon = (ImageView) findViewById(R.id.imgCurrentPlayIcon);
        // Disabled until a song has been prepared, so its click listener does not fire before the
        // player has a data source.
        imgCurrentPlayIcon.setEnabled(false);
        imgCurrentPlayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles pause and resume; if start throws in a state that does not allow it, the
                // empty catch swallows the exception before the icon changes.
                if (player.isPlaying()) {
                    player.pause();
                    imgCurrentPlayIcon.setImageResource(R.drawable.ic_play);
                } else {
                    try {
                        player.start();
                        imgCurrentPlayIcon.setImageResource(R.drawable.ic_pause);
                    } catch (Exception ex) {
                    }
                }
            }
        });

        // The list starts empty and is filled only when the rec-songlist response arrives.
        loadListRecording();
    }

    /**
     * Swipe offset that leaves room for three back-view buttons and two margins. With a 1080 px
     * wide display, 120 px buttons and 10 px margins, the result is 1080 - (360 + 20) = 700.
     */
    protected int getOffsetLeft() {
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int width = d.getWidth();
        float imgButtonWidthPx = getResources().getDimension(R.dimen.list_music_back_button_width);
        float list_music_margin_all = getResources().getDimension(R.dimen.list_music_margin_all);
        float offsetLeft = imgButtonWidthPx * 3 + 2 * list_music_margin_all;
        return (int) (width - offsetLeft);
    }

    /**
     * Load list recording.
     */
    private void loadListRecording() {
        // Set before sending so that onDoneRequest routes the answer to
        // onLoadListRecordingResponse.
        currentHttpRequest = "loadListRecording";
        prLoading.setVisibility(View.VISIBLE);
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        // Plain key=value body; VolleyJson receives it together with the public key and host read
        // from resources.
        String data = "act=" + "rec-songlist"
                + "&" + "phone=" + SharedpreferencesManager.getPhoneNumber(this)
                + "&" + "uuid=" + SharedpreferencesManager.getUuid(this);
        // A tag that is still stored is cancelled before the list request is issued, and the new
        // request's tag then replaces it.
        if(currentTagVolleyJson != null){
            VolleyJson.cancelRequest(currentTagVolleyJson);
            currentTagVolleyJson = null;
        }
        currentTagVolleyJson = VolleyJson.makeJsonObjectRequest(data, rsaPublicKey, server_host, this);
    }
    private void onLoadListRecordingResponse(JSONObject response) {
        try {
            // Does nothing unless the last request sent was the list request; the comparison
            // ignores case.
            if (currentHttpRequest.equalsIgnoreCase("loadListRecording")) {
                currentTagVolleyJson = null;
                if (response.has("result")) {
                    JSONArray result = null;
                    // A "result" value that is not an array leaves result null, which leads to the
                    // empty-list message.
                    try {
                        result = response.getJSONArray("result");
                    } catch (Exception ex) {
                    }
                    if (result != null && result.length() > 0) {
                        // Each successful load replaces the previous entries instead of appending
                        // to them.
                        listMyRecording.clear();
                        for (int i = 0; i < result.length(); i++) {
                            // A missing key reads as "", so every entry is listed and the adapter
                            // is notified.
                            JSONObject obj = (JSONObject) result.get(i);
                            String id = obj.optString("id");
                            String lname = obj.optString("lname");
                            String path = obj.optString("path");
                            String tone_code = obj.optString("tone_code");
                            String price = obj.optString("price");
                            MyRecordingListAdapter.MyRecordingInformation rec = new MyRecordingListAdapter.MyRecordingInformation();
                            rec.id = id;
                            rec.lname = lname;
                            rec.path = path;
                            rec.tone_code = tone_code;
                            rec.price = price;
                            listMyRecording.add(rec);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        CommonMethod.showMessageDialog(this, getString(R.string.RECORDING_LIST_EMPTY), "");
                    }
                } else {
                    // Codes 1, 2, 8 and 15 show an error dialog, and any other code shows the
                    // empty-list message; a response with neither "result" nor "errorcode" shows
                    // nothing.
                    if (response.has("errorcode")) {
                        String errorcode = response.getString("errorcode");
                        String alertText = null;
                        if (errorcode.equals("1")) {
                            alertText = getString(R.string.PHONE_ERROR);
                        } else if (errorcode.equals("2")) {
                            alertText = getString(R.string.DOWNLOAD_SERVER_ERROR);
                        } else if (errorcode.equals("8")) {
                            alertText = getString(R.string.DOWNLOAD_LOGGED_BY_OTHER);
                        } else if (errorcode.equals("15")) {
                            alertText = getString(R.string.YOU_NOT_REGISTER);
                        }
                        if (alertText == null) {
                            CommonMethod.showMessageDialog(this, getString(R.string.RECORDING_LIST_EMPTY), "");
                        } else {
                            CommonMethod.showErrMessageDialog(this, alertText, "");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // JSON failures are only logged, and no dialog is shown.
            ex.printStackTrace();
        }
    }

    private void downloadSongRequest(String songCode) {
        // Routes the reply to onDownloadSongResponse; the progress dialog stays up until
        // onDoneRequest or onErrorRequest dismisses it.
        currentHttpRequest = "rec-download";
        String dataReq = "act=" + "rec-download"
                + "&" + "phone=" + SharedpreferencesManager.getPhoneNumber(this)
                + "&" + "tone_code=" + songCode
                + "&" + "uuid=" + SharedpreferencesManager.getUuid(this);
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        mProgressDialog.show();
        currentTagVolleyJson = VolleyJson.makeJsonObjectRequest(dataReq, rsaPublicKey, server_host, this);
    }

    private void onDownloadSongResponse(JSONObject response){
        try {
            // A missing "success" key throws, as does a missing "errorcode" on failure; the
            // exception is only logged.
            String success = response.getString("success");
            String alertTitle;
            String alertText = "";
            if (success.equals("1")) {
                alertTitle = getString(R.string.SUCCESSFULLY);
                alertText = getString(R.string.DOWNLOAD_SUCCESS);
                CommonMethod.showMessageDialog(this, alertText, alertTitle);
            } else {
                // Codes other than 1, 2, 6, 7, 8 and 9 leave alertText empty, so the error dialog
                // is shown with no text.
                String errorcode = response.getString("errorcode");
                if (errorcode.equals("1")) {
                    alertText = getString(R.string.PHONE_ERROR);
                } else if (errorcode.equals("2")) {
                    alertText = getString(R.string.DOWNLOAD_SERVER_ERROR);
                } else if (errorcode.equals("6")) {
                    alertText = getString(R.string.DOWNLOAD_DOWNLOADED_ALREADY);
                } else if (errorcode.equals("7")) {
                    alertText = getString(R.string.DOWNLOAD_NOT_EXIST_SONG);
                } else if (errorcode.equals("8")) {
                    alertText = getString(R.string.DOWNLOAD_LOGGED_BY_OTHER);
                } else if (errorcode.equals("9")) {
                    alertText = getString(R.string.DOWNLOAD_LIMITATION);
                }
                CommonMethod.showErrMessageDialog(this, alertText);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void deleteSong(final MyRecordingListAdapter.MyRecordingListHolder song) {
        String confirmText = getString(R.string.DELETE_RECORD_CONFIRMATION);
        // [SONGNAME] in the string resource is replaced by the row's displayed title.
        confirmText = confirmText.replace("[SONGNAME]", song.txtSongname.getText());
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.ARE_YOU_SURE));
        alertDialog.setMessage(confirmText);
        alertDialog.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // On confirm, the swiped row is closed and currentOpenList is cleared before the
                // request goes out.
                lvMyRecording.closeOpenedItems();
                currentOpenList = -1;
                deleteSongRequest(song);
            }
        });
        alertDialog.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    private void deleteSongRequest(MyRecordingListAdapter.MyRecordingListHolder song) {
        currentHttpRequest = "rec-del";
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        // The tone code comes from the holder, which getView copies from the bound list entry.
        String data = "act=" + "rec-del"
                + "&" + "phone=" + SharedpreferencesManager.getPhoneNumber(this)
                + "&" + "tone_code=" + song.tone_code
                + "&" + "uuid=" + SharedpreferencesManager.getUuid(this);
        mProgressDialog.show();
        // Stored before sending because the response handler has no other link to the row; the
        // holder's fields are those of its most recent getView binding.
        deletingSongHolder = song;
        currentTagVolleyJson = VolleyJson.makeJsonObjectRequest(data, rsaPublicKey, server_host, this);
    }

    private void onDeleteResponse(JSONObject response){
        try {
            String success = response.getString("success");
            // Only success "1" removes the entry locally; the list is not reloaded from the
            // server.
            if (success.equals("1")) {
                // Index is the holder's bound position in listMyRecording, not the server id.
                listMyRecording.remove(deletingSongHolder.position);
                adapter.notifyDataSetChanged();
                CommonMethod.showMessageDialog(this, getString(R.string.DELETE_SONG_SUCCESSFULLY), "");
            } else {
                String errorcode = response.getString("errorcode");
                String errText = "";
                // Codes are trimmed before comparison. Code 11 uses a literal message, and an
                // unknown code produces an empty message.
                if (errorcode.trim().equals("1")) {
                    errText = getString(R.string.PHONE_ERROR);
                } else if (errorcode.trim().equals("2")) {
                    errText = getString(R.string.GETPIN_ERROR);
                } else if (errorcode.trim().equals("8")) {
                    errText = getString(R.string.DOWNLOAD_LOGGED_BY_OTHER);
                } else if (errorcode.trim().equals("11")) {
                    errText = "This song does not exist in user album";
                } else if (errorcode.trim().equals("23")) {
                    errText = getString(R.string.SONG_NOT_EXIST_IN_RECORD_LIST);
                    // For code 23, the deleting row's title is inserted into the message.
                    errText = errText.replace("[SONGNAME]", deletingSongHolder.txtSongname.getText());
                }
                CommonMethod.showErrMessageDialog(this, errText);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        // Frees the shared player's native resources before the activity is destroyed.
        player.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_recording, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDoneRequest(JSONObject response) {
        // Each branch hides the indicator its request showed before handing on the response; the
        // base class is called for every response.
        if (currentHttpRequest.equals("loadListRecording")){
            prLoading.setVisibility(View.INVISIBLE);
            onLoadListRecordingResponse(response);
        }else
        if (currentHttpRequest.equals("user-status")) {
            prLoading.setVisibility(View.INVISIBLE);
        } else
        if (currentHttpRequest.equals("rec-download")) {
            mProgressDialog.dismiss();
            onDownloadSongResponse(response);
        }else
        if (currentHttpRequest.equals("rec-del")) {
            mProgressDialog.dismiss();
            onDeleteResponse(response);
        }
        super.onDoneRequest(response);
    }

    @Override
    public void onErrorRequest(Exception error) {
        // Hides both the list spinner and the blocking dialog, because the failed request could be
        // any of the three.
        prLoading.setVisibility(View.INVISIBLE);
        mProgressDialog.dismiss();
        super.onErrorRequest(error);
    }

    /**
     * The adapter calls this on every getView, so the three listeners are attached again on each
     * bind and capture that bind's holder.
     */
    @Override
    public void setupView(final MyRecordingListAdapter.MyRecordingListHolder song) {
        ImageView btDownload = (ImageView) song.convertView.findViewById(R.id.btDownload);
        ImageView btPlay = (ImageView) song.convertView.findViewById(R.id.btPlay);
        ImageView btDelete = (ImageView) song.convertView.findViewById(R.id.btDelete);
        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Hides the spinner of the row that was loading before, so the previous row
                    // does not keep showing it.
                    if (currentSongHolder != null) {
                        currentSongHolder.pgListMusicItem.setVisibility(View.INVISIBLE);
                    }

                    // reset returns the player to the idle state that setDataSource needs after an
                    // earlier song; the holder must be set before prepareAsync because the
                    // prepared listener reads it.
                    player.reset();
                    currentSongHolder = song;
                    player.setDataSource(song.path);
                    player.prepareAsync();
                    currentSongHolder.pgListMusicItem.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        btDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String confirmDownload = getString(R.string.DONWLOAD_CONFIRMATION);
                confirmDownload = confirmDownload.replace("[SONGNAME]", song.txtSongname.getText());
                // A price such as "500/7" fills PRICE_FORMAT with 500 and 7; the daily fee
                // placeholder is always filled with the fixed text "200".
                String price = getFormatPrice(song.price);
                confirmDownload = confirmDownload.replace("[FEESONG]", price).replace("[FEEDAILY]", "200");
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MyRecording.this);
                alertDialog.setTitle(getString(R.string.CONFIRMATION_TITLE));
                alertDialog.setMessage(confirmDownload);
                alertDialog.setPositiveButton(getString(R.string.CONTINUE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The request sends the row's tone code, not its id.
                        downloadSongRequest(song.tone_code);
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        });
        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSong(song);
            }
        });
    }

    /**
     * Splits "amount/period" into the [price] and [time] placeholders. "500" becomes "500/1",
     * which gives [price]=500 and an empty [time]; "500/7" gives 500 and 7. A null price throws
     * inside the try, so the template is returned with its placeholders unfilled.
     */
    private String getFormatPrice(String price) {
        String fprice = getString(R.string.PRICE_FORMAT);
        try {
            if (!price.contains("/")) {
                price += "/1";
            }
            fprice = fprice.replace("[price]", price.split("/")[0]);
            String time = price.split("/")[1];
            if (time.equals("1")) {
                fprice = fprice.replace("[time]", "");
            } else {
                fprice = fprice.replace("[time]", time);
            }
        } catch (Exception ex) {
        }
        return fprice;
    }


    @Override
    public void onOpened(int position, boolean toRight) {
        // Closes the previously opened row when a different one opens, so only one back view stays
        // open.
        if (currentOpenList != -1 && currentOpenList != position) {
            lvMyRecording.closeAnimate(currentOpenList);
        }
        currentOpenList = position;
    }

    @Override
    public void onClosed(int position, boolean fromRight) {

    }

    @Override
    public void onListChanged() {

    }

    @Override
    public void onMove(int position, float x) {

    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {

    }

    @Override
    public void onStartClose(int position, boolean right) {

    }

    @Override
    public void onClickFrontView(int pos) {
        // A tap on a row's front view closes every open row and opens the tapped one;
        // currentOpenList is reset here instead of being set to the tapped position.
        lvMyRecording.closeOpenedItems();
        lvMyRecording.openAnimate(pos);
        currentOpenList = -1;
    }

    @Override
    public void onClickBackView(int position) {
        // A tap on the back view closes that row.
        lvMyRecording.closeAnimate(position);
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {

    }

    @Override
    public int onChangeSwipeMode(int position) {
        return -1;
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {

    }

    @Override
    public void onChoiceStarted() {

    }

    @Override
    public void onChoiceEnded() {

    }

    @Override
    public void onFirstListItem() {

    }

    @Override
    public void onLastListItem() {

    }
}
