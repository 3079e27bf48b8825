/*
 * Plays the songs of a list through one MediaPlayer, with play/pause, next and previous buttons,
 * and marks the selected and loading rows through the list view's ListMusicAdapterNew. playSongAt
 * resets the player, sets the song path and prepares asynchronously; onPrepared starts playback,
 * enables play/pause and clears the loading mark, and each finished song moves on to the next one.
 * setLvListMusic and setSongList must both be called before any play call, since playSongAt uses
 * the list view and song list without null checks. The player is released when the fragment
 * detaches.
 */
package crbt.mobileapp.itpro.com.crbt669.fragment;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.adapter.ListMusicAdapterNew;
import crbt.mobileapp.itpro.com.crbt669.model.SongInformation;

import java.util.List;

/**
 * A small player {@link Fragment} that plays the songs of a list and
 * highlights the playing row in the attached list view.
 */
public class SmallPlayerFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    private List<SongInformation> songList;
    private ImageButton mBtPlayPause;
    private View mbtNext, mBtPrev;
    private TextView mTxtCurrentPlaySongName;
    private MediaPlayer player;

    /**
     * Index of the current song in songList: -1 until setSongList sets 0 or playSongAt sets it. At
     * -1, playNext computes 0.
     */
    private int currentPlaySongIndex = -1;
    private ListView lvListMusic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.small_player_fragment,
                container, false);

        setupView(rootView);
        return rootView;
    }

    /**
     * Creates the player and binds the buttons; every callback works on the player field and
     * currentPlaySongIndex.
     */
    private void setupView(View rootView) {
        // A recreated view gets a new player, so the one of the old view is released.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                return false;
            }
        });

        mBtPlayPause = (ImageButton) rootView.findViewById(R.id.mBtPlayPause);
        mbtNext = rootView.findViewById(R.id.mbtNext);
        mBtPrev = rootView.findViewById(R.id.mBtPrev);
        mTxtCurrentPlaySongName = (TextView) rootView.findViewById(R.id.mTxtCurrentPlaySongName);

        // Stays disabled until the first song is prepared, so play/pause cannot be pressed before
        // the player has a source.
        mBtPlayPause.setEnabled(false);

        mBtPlayPause.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                    mBtPlayPause.setImageResource(R.drawable.ic_play);

                } else {
                    // start on a player not yet in a playable state throws IllegalStateException;
                    // it is swallowed and the play icon stays.
                    try {
                        player.start();
                        mBtPlayPause.setImageResource(R.drawable.ic_pause);
                    } catch (Exception e) {

                    }
                }
            }
        });

        player.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mBtPlayPause.setEnabled(true);
                mBtPlayPause.setImageResource(R.drawable.ic_pause);


                View view = lvListMusic.getChildAt(currentPlaySongIndex
                        - lvListMusic.getFirstVisiblePosition());

                // Only the loading mark is cleared with -1; the selected row set by playSongAt
                // stays highlighted.
                ListMusicAdapterNew adapter = (ListMusicAdapterNew) lvListMusic.getAdapter();
                adapter.setLoadingRow(-1);
                adapter.notifyDataSetChanged();
            }
        });

        player.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Shows the pause icon because playNext starts the following song right away.
                mBtPlayPause.setImageResource(R.drawable.ic_pause);
                playNext();
            }
        });

        mbtNext.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playNext();
            }
        });
        mBtPrev.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                playPrev();
            }
        });
    }

    /**
     * Keeps the given list, points the index at the first song and resets the player, which stops
     * any current playback; it does not start a song.
     */
    public void setSongList(List<SongInformation> data_list) {
        this.songList = data_list;
        currentPlaySongIndex = 0;
        if (player != null) {
            Toast.makeText(getActivity(), "smallerPlayer setSongList", Toast.LENGTH_SHORT).show();
            player.reset();
        }
    }

    public void setLvListMusic(ListView lvListMusic) {
        this.lvListMusic = lvListMusic;
    }

    /**
     * index must lie within songList. The adapter marks the row as selected and loading first;
     * then reset returns the player to idle, which setDataSource needs. If the path cannot be set,
     * the exception is printed and the loading mark is left in place.
     */
    public void playSongAt(int index) {

        currentPlaySongIndex = index;

        lvListMusic.smoothScrollToPosition(index);

        ListMusicAdapterNew adapter = (ListMusicAdapterNew) lvListMusic.getAdapter();
        adapter.setSelectedRow(index);
        adapter.setLoadingRow(index);
        adapter.notifyDataSetChanged();


        player.reset();
        SongInformation song = songList.get(currentPlaySongIndex);
        mTxtCurrentPlaySongName.setText(song.lname);
        try {
            player.setDataSource(song.path);
            player.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps to the start: with 3 songs and current index 2, 2 + 1 >= 3 gives 0. With an empty list
     * index 0 is passed on and songList.get(0) throws.
     */
    public void playNext() {
        int index = currentPlaySongIndex + 1;

        if ((currentPlaySongIndex + 1) >= songList.size()) {
            index = 0;
        }
        playSongAt(index);
    }

    /**
     * Does not wrap: at index 0 or -1 it plays index 0 again.
     */
    public void playPrev() {
        int index = currentPlaySongIndex - 1;

        if (currentPlaySongIndex <= 0) {
            index = 0;
        }
        playSongAt(index);
    }

    /**
     * Forwards the uri only when a listener is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        // Releases the player; setupView creates a new one if the view is built again.
        super.onDetach();
        mListener = null;

        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            PowerManager pm= (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn =pm.isScreenOn();
        }catch (Exception e){

        }


    }

    /**
     * Callback for interaction events from this fragment.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
