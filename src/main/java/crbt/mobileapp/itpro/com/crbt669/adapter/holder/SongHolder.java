/*
 * Per-row cache of a song row's views plus the song's code, path, active flag and position, kept
 * in the row's tag so recycled rows skip view lookups.
 */
package crbt.mobileapp.itpro.com.crbt669.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SongHolder {
    public TextView txtSongname;
    public ImageView imgSinger;
    public TextView txtSinger;
    public TextView txtCode;
    public TextView txtPrice;
    public TextView txtNumberDownload;
    public TextView txtListened;
    public String code;
    public String path;
    public int active;
    public boolean isRecording;
    public int position;
    public View convertView;
    public ProgressBar pgListMusicItem;
}
