package crbt.mobileapp.itpro.com.crbt669.RbtManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import crbt.mobileapp.itpro.com.crbt669.R;

import java.util.List;

/**
 * The swipe-row adapter over the songs set
 * on a number. A row can be swiped open to its delete button only while isEditMode is on.
 */
public class ListSelectedSongAdapter extends BaseSwipeAdapter {
    /**
     * Lets the activity wire the row's delete button for the position it shows.
     */
    public interface ListSelectedSongAdapterCallBack {
        void setupView(int position, View convertView);
    }
    public ListSelectedSongAdapterCallBack callBack;
    public boolean isEditMode = false;

    private Context mContext;
    List<RbtManagerSongInformation> data;
    int row_item_resource_id;
    int row_item_resource_layout;
    public ListSelectedSongAdapter(Context mContext, int row_item_resource_layout, int row_item_resource_id, List<RbtManagerSongInformation> data) {
        this.mContext = mContext;
        this.row_item_resource_id = row_item_resource_id;
        this.row_item_resource_layout = row_item_resource_layout;
        this.data = data;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return row_item_resource_id;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(row_item_resource_layout, null);
    }

    @Override
    public void fillValues(int position, View convertView) {
        TextView t = (TextView) convertView.findViewById(R.id.txtSongName);
        t.setText(data.get(position).songName);
        SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.setSwipeEnabled(isEditMode);
        // A row left open when edit mode ends is closed, so its delete button is hidden again.
        if (!isEditMode && swipeLayout.getOpenStatus() != SwipeLayout.Status.Close) {
            swipeLayout.close(false);
        }

        // Runs on every bind, so the row's buttons always act on the position it now shows.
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
        return position;
    }
}
