/*
 * Binds album songs to swipeable rows for the song-picking screen. The activity supplies both
 * lists and keeps them; the adapter reads them on each bind. generateView inflates a row and makes
 * tapping its bottom view close the swipe. fillValues sets the song name and shows the tick when
 * the song is in the selected list. It then hands the row to callBack so the activity can wire the
 * play button.
 */
package crbt.mobileapp.itpro.com.crbt669.RbtManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import crbt.mobileapp.itpro.com.crbt669.R;

import java.util.ArrayList;
import java.util.List;

public class RbtManagerListSongFromAlbumAdapter extends BaseSwipeAdapter {
    /**
     * Implemented by the activity that owns the player, so the adapter never touches playback
     * itself.
     */
    interface RbtManagerListSongFromAlbumAdapterCallBack{
        public void setupView(final int position, final View convertView);
    }
    RbtManagerListSongFromAlbumAdapterCallBack callBack;

    List<String> selectedToneCode = new ArrayList<String>();
    List<RbtManagerSongInformation> listSelectedSong;
    private Context mContext;
    List<RbtManagerSongInformation> data;
    int row_item_resource_id;
    int row_item_resource_layout;
    /**
     * Both lists are kept by reference, so the activity's changes show after notifyDataSetChanged.
     */
    public RbtManagerListSongFromAlbumAdapter(Context mContext, int row_item_resource_layout, int row_item_resource_id, List<RbtManagerSongInformation> data,List<RbtManagerSongInformation> listSelectedSong) {
        this.mContext = mContext;
        this.row_item_resource_id = row_item_resource_id;
        this.row_item_resource_layout = row_item_resource_layout;
        this.data = data;
        this.listSelectedSong = listSelectedSong;
    }



    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every position uses the same swipe layout id.
        return row_item_resource_id;
    }

    @Override
    public View generateView(final int position, ViewGroup parent) {

        View v = LayoutInflater.from(mContext).inflate(row_item_resource_layout, null);
        final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.getCurrentBottomView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the revealed bottom view closes the row again.
                swipeLayout.close();
            }
        });

        return v;
    }


    @Override
    public void fillValues(int position, View convertView) {
        TextView t = (TextView) convertView.findViewById(R.id.txtSongName);
        RbtManagerSongInformation song = data.get(position);
        t.setText(song.songName);
        ImageView cbChoosed = (ImageView)convertView.findViewById(R.id.cbChoosed);
        // contains uses equals on tone code and song name, so a song passed in from another screen
        // still shows as ticked.
        if(listSelectedSong.contains(song))
            cbChoosed.setVisibility(View.VISIBLE);
        else cbChoosed.setVisibility(View.INVISIBLE);

        // Runs on every bind, so a recycled row's play button previews the song it now shows.
        // callBack must be set before the list is shown, or this throws NullPointerException.
        callBack.setupView(position, convertView);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable if the list changes.
        return position;
    }
}
