/*
 * Lets the user pick one song from their album and returns the choice to the calling screen.
 * onCreate builds a MediaPlayer for previews, restores any songs passed in "selectedSongs", and
 * sends the "user-album" request. onDoneRequest passes the reply to onGetAlbumResponse, which
 * fills listMyAlbumSong. The adapter reads listMyAlbumSong and listSelectedSong, and it calls back
 * into setupView to wire each row's play button to the shared player. The Done item puts
 * listSelectedSong back as the result and finishes.
 */
package crbt.mobileapp.itpro.com.crbt669.RbtManager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.activity.BaseActivity;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RbtManagerListSongFromAlbum extends BaseActivity implements RbtManagerListSongFromAlbumAdapter.RbtManagerListSongFromAlbumAdapterCallBack{
    /**
     * Rows shown by the adapter. Only onGetAlbumResponse fills it, and it only appends.
     */
    List<RbtManagerSongInformation> listMyAlbumSong;
    ListView lvListSongFromAlbum;
    RbtManagerListSongFromAlbumAdapter adapter;
    /**
     * The same list object the adapter checks to draw ticks. Row taps keep it at one entry or
     * none, but the list passed in may hold more.
     */
    List<RbtManagerSongInformation> listSelectedSong;
    /**
     * Spinner of the row whose preview is being prepared. It stays null until the first play tap.
     */
    ProgressBar prLoadingMusicItem, prLoadingMusicList;
    /**
     * One player serves every row's preview. Starting a new preview resets it, so only one plays
     * at a time.
     */
    MediaPlayer player;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.EDIT_SONG_LIST));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false makes MediaPlayer call the completion listener after an error,
                // and that listener does nothing.
                return false;
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins only here, after prepareAsync in setupView has finished.
                mp.start();
                if(prLoadingMusicItem != null)
                    prLoadingMusicItem.setVisibility(View.INVISIBLE);
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });


        // The extra must be an ArrayList of RbtManagerSongInformation or absent. When it is absent
        // the result is null, and an empty list is used instead.
        listSelectedSong = (ArrayList<RbtManagerSongInformation>)getIntent().getSerializableExtra("selectedSongs");

        if(listSelectedSong == null)
            listSelectedSong = new ArrayList<RbtManagerSongInformation>();

        setContentView(R.layout.activity_rbt_manager_list_song_from_album);
        lvListSongFromAlbum = (ListView)findViewById(R.id.lvlistSongFromAlbum);
        listMyAlbumSong = new ArrayList<RbtManagerSongInformation>();
        adapter = new RbtManagerListSongFromAlbumAdapter(this, R.layout.rbt_manager_list_music_from_my_album_swipe_item, R.id.swipe, listMyAlbumSong, listSelectedSong);
        adapter.callBack = this;
        lvListSongFromAlbum.setAdapter(adapter);
        lvListSongFromAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView cbChoosed = (ImageView) view.findViewById(R.id.cbChoosed);
                // Any preview is paused on each tap, whether the row is being selected or cleared.
                if(player.isPlaying())
                    player.pause();
                // The tick's visibility on the tapped row is taken as its selection state.
                if(cbChoosed.getVisibility() == View.INVISIBLE) {
                    cbChoosed.setVisibility(View.VISIBLE);
                    // only one song can be selected at a time
                    listSelectedSong.clear();
                    // Emptying the list and refreshing makes fillValues hide the ticks on every
                    // other row, which enforces a single selection.
                    adapter.notifyDataSetChanged();
                    listSelectedSong.add(listMyAlbumSong.get(position));
                    Log.i("", "listSelectedSong:" + listSelectedSong.size());
                }else{
                    cbChoosed.setVisibility(View.INVISIBLE);
                    // remove matches through RbtManagerSongInformation.equals, that is by tone
                    // code and song name.
                    listSelectedSong.remove(listMyAlbumSong.get(position));
                    Log.i("","listSelectedSong:"+listSelectedSong.size());
                }
            }
        });

        prLoadingMusicList = (ProgressBar)findViewById(R.id.prLoadingMusicList);

        getMyAlbumRequest();
    }

    private void getMyAlbumRequest(){
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        // Asks for the user's album ordered by posted date, newest first.
        String data = "act=user-album&phone=" + SharedpreferencesManager.getPhoneNumber(this) + "&orderby=posted_date&ordertype=desc";
        prLoadingMusicList.setVisibility(View.VISIBLE);
        currentTagVolleyJson = VolleyJson.makeJsonObjectRequest(data, rsaPublicKey, server_host, this);
    }

    private void onGetAlbumResponse(JSONObject response){
        // The spinner is hidden before parsing, so it also disappears when parsing fails.
        prLoadingMusicList.setVisibility(View.INVISIBLE);
        try {

            if (response.has("result")) {
                JSONArray result = response.getJSONArray("result");
                if (result != null && result.length() > 0) {
                    for (int i = 0; i < result.length(); ++i) {
                        // A non-object element throws here. The catch below then keeps the songs
                        // already added and drops the rest.
                        JSONObject obj = (JSONObject) result.get(i);
                        String setting_type = obj.getString("setting_type");
                        int intsetting_type = Integer.parseInt(setting_type);
                        // Only entries with a positive setting type are listed. For example, "0"
                        // is skipped and "2" is kept. A non-numeric value throws in parseInt and
                        // ends the loop.
                        if (intsetting_type > 0) {
                            // Each getString and getInt throws if its key is missing, which aborts
                            // the remaining entries.
                            String id = obj.getString("id");
                            String lname = obj.getString("lname");
                            String path = obj.getString("path");
                            String tone_code = obj.getString("tone_code");
                            int downloaded = obj.getInt("downloaded");
                            int listended = obj.getInt("listended");
                            String singername = obj.getString("singername");
                            String singerimage = obj.getString("singerimage");
                            String price = obj.getString("price");
                            RbtManagerSongInformation songinfo = new RbtManagerSongInformation();
                            songinfo.songName = lname;
                            songinfo.toneCode = tone_code;
                            songinfo.path = path;
                            listMyAlbumSong.add(songinfo);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            // Refreshes anyway so that songs parsed before the failure still appear.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rbt_list_song_from_album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        int id = item.getItemId();
        if (id == R.id.action_Done) {
            Intent returnIntent = new Intent();
            // The cast holds because onCreate either received an ArrayList or created one. The
            // ArrayList type is what lets the list travel as a Serializable extra.
            returnIntent.putExtra("selectedSongs",(ArrayList<RbtManagerSongInformation>)listSelectedSong);
            setResult(Activity.RESULT_OK,returnIntent);
            needCheckPascode = false;
            finish();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        // Releasing frees the player's resources. The player must not be used after this.
        player.release();
        super.onDestroy();
    }

    @Override
    public void onDoneRequest(JSONObject response) {
        // Every reply is treated as the album reply because this screen sends only that request.
        onGetAlbumResponse(response);
        super.onDoneRequest(response);
    }

    @Override
    public void setupView(final int position,final View convertView) {
        View btPlay  = convertView.findViewById(R.id.btPlay);
        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the spinner of the row that was previewing before.
                if(prLoadingMusicItem != null)
                    prLoadingMusicItem.setVisibility(View.INVISIBLE);
                // reset returns the player to its idle state, stopping any current preview, which
                // setDataSource requires.
                player.reset();
                prLoadingMusicItem =(ProgressBar)convertView.findViewById(R.id.pgListMusicItem);
                prLoadingMusicItem.setVisibility(View.VISIBLE);
                RbtManagerSongInformation song = listMyAlbumSong.get(position);
                try {
                    player.setDataSource(song.path);
                    // prepareAsync returns at once; the prepared listener later starts playback
                    // and hides this row's spinner.
                    player.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the source cannot be set, the spinner is hidden again and nothing plays.
                    prLoadingMusicItem.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
