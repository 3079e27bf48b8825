/*
 * Binds each recording entry to a reusable row view, then hands the row's holder to the callback,
 * which attaches the button actions. Rows are inflated once and recycled through the view tag, so
 * a holder's fields are overwritten each time its row is bound to another position.
 */
package crbt.mobileapp.itpro.com.crbt669.RbtManager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import crbt.mobileapp.itpro.com.crbt669.R;

import java.util.List;

public class MyRecordingListAdapter extends ArrayAdapter {
    private List<MyRecordingInformation> listRecording;
    private Activity context;
    private int rowResourceID;
    public MyRecordingListAdapterCallBack callback;

    public MyRecordingListAdapter(Activity context, int rowResourceID, List<MyRecordingInformation> listRecording) {
        super(context, rowResourceID, listRecording);
        this.context = context;
        this.rowResourceID = rowResourceID;
        this.listRecording = listRecording;
    }

    public MyRecordingInformation getSongAt(int position) {
        return listRecording.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MyRecordingListHolder holder;
        // A recycled row already carries its holder in its tag; only a new row is inflated and has
        // its views looked up.
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(rowResourceID, parent, false);
            holder = new MyRecordingListHolder();
            holder.txtSongname = (TextView) row.findViewById(R.id.txtSongName);
            holder.pgListMusicItem = (ProgressBar) row.findViewById(R.id.pgListMusicItem);
            row.setTag(holder);
        } else {
            holder = (MyRecordingListHolder) row.getTag();
        }
        MyRecordingInformation song = listRecording.get(position);
        holder.convertView = row;
        holder.txtSongname.setText(song.lname);
        holder.price = song.price;
        holder.path = song.path;
        holder.tone_code = song.tone_code;
        holder.position = position;
        // callback must be set before the list is shown, since every bind calls it; the holder it
        // receives already has the entry's data copied in.
        callback.setupView(holder);
        return row;
    }

    /**
     * Fills the same placeholders as MyRecording's getFormatPrice, using the activity's string
     * resources.
     */
    private String getFormatPrice(String price) {
        String fprice = context.getString(R.string.PRICE_FORMAT);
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

    /**
     * The hosting activity implements this to wire each row's buttons after every bind.
     */
    interface MyRecordingListAdapterCallBack {
        void setupView(MyRecordingListHolder song);
    }

    /**
     * Record for one server list entry; MyRecording's loader fills only id, lname, path, tone_code
     * and price.
     */
    static class MyRecordingInformation {
        public String id;
        public String lname;
        public String path;
        public String tone_code;
        public String price;
        public int active;
        public int downloaded;
        public int listended;
        public String singerimage;
        public String singername;
        public String songImg;
        public String songName;
    }
    /**
     * Per-row state kept in the row's tag: the row's views, a copy of the bound entry's fields,
     * and its list position.
     */
    static class MyRecordingListHolder {
        public TextView txtSongname;
        public String price;
        public String tone_code;
        public String path;
        public int position;
        public View convertView;
        public ProgressBar pgListMusicItem;
    }


}
