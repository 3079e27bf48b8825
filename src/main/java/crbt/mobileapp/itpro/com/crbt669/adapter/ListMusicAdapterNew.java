/*
 * Binds a list of SongInformation records to recycled list rows, showing name, singer, tone code,
 * price, download and listen counts and a singer image loaded from a URL, plus two per-row states:
 * the selected row and the row with a visible progress bar. getView reuses the SongHolder stored
 * in each row's tag and rewrites every field on each call, so recycled rows carry no stale values.
 * It then hands the holder to the callback so the owning screen can finish the row. Price text
 * comes from getFormatPrice, which fills the [price] and [time] placeholders of the PRICE_FORMAT
 * string. The callback must be assigned before the list is first drawn, and setSelectedRow and
 * setLoadingRow only change what the next getView pass shows.
 */
package crbt.mobileapp.itpro.com.crbt669.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.adapter.holder.SongHolder;
import crbt.mobileapp.itpro.com.crbt669.model.SongInformation;

import java.util.List;

public class ListMusicAdapterNew extends ArrayAdapter {

    /**
     * Backing data, also handed to the superclass, so positions used by getView and getSongAt line
     * up with the adapter's rows.
     */
    private List<SongInformation> listSong;
    private Activity context;
    private int rowResourceID;
    public ListMusicAdapterNewCallBack callback;
    /**
     * Position drawn as selected; -1 matches no position, so no row is selected until
     * setSelectedRow is called.
     */
    private int currentSelect = -1;
    /**
     * Position whose progress bar is shown; -1 means no row shows it.
     */
    private int currentLoading = -1;

    public ListMusicAdapterNew(Activity context, int rowResourceID, List<SongInformation> listSong) {
        super(context, rowResourceID, listSong);
        this.context = context;
        this.rowResourceID = rowResourceID;
        this.listSong = listSong;
    }

    public ListMusicAdapterNew(Activity context, int rowResourceID, List<SongInformation> listSong, String[] idsBack) {
        super(context, rowResourceID, listSong);
        this.context = context;
        this.rowResourceID = rowResourceID;
        this.listSong = listSong;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public SongInformation getSongAt(int position){
        return listSong.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        SongHolder holder;
        // A null convertView means no recycled row is available, so a new row is inflated, its
        // views are looked up once and kept in a SongHolder set as the row's tag.
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(rowResourceID, parent, false);

            holder = new SongHolder();
            holder.txtSongname = (TextView) row.findViewById(R.id.txtSongName);
            holder.imgSinger   = (ImageView) row.findViewById(R.id.imgSinger);
            holder.txtSinger   = (TextView) row.findViewById(R.id.txtSinger);
            holder.txtCode   = (TextView)row.findViewById(R.id.txtCode);
            holder.txtPrice   = (TextView)row.findViewById(R.id.txtPrice);
            holder.txtNumberDownload = (TextView)row.findViewById(R.id.txtNumberDownload);
            holder.txtListened   = (TextView)row.findViewById(R.id.txtListened);
            holder.pgListMusicItem = (ProgressBar) row.findViewById(R.id.pgListMusicItem);
            row.setTag(holder);
        } else {
            holder = (SongHolder) row.getTag();
        }

        SongInformation song = listSong.get(position);

        holder.convertView = row;
        holder.txtSongname.setText(song.lname);
        holder.txtSinger.setText("" + song.singername);
        holder.txtCode.setText(context.getString(R.string.CODE_LABEL) + " " + song.tone_code);
        // Visibility is set in both branches because a recycled row may still hold the previous
        // song's state; INVISIBLE keeps the code's space in the layout.
        if(song.isRecording){
            holder.txtCode.setVisibility(View.INVISIBLE);
        }else{
            holder.txtCode.setVisibility(View.VISIBLE);
        }
        holder.code = song.tone_code;
        String fprice = getFormatPrice(song);
        holder.txtPrice.setText(fprice);
        holder.txtNumberDownload.setText(""+song.downloaded);
        holder.txtListened.setText("" + song.listended);
        holder.path = song.path;
        holder.active = song.active;

        holder.position = position;
        // Hides the progress bar on every row except the one at currentLoading.
        if(currentLoading != position){
            holder.pgListMusicItem.setVisibility(View.GONE);
        }else{
            holder.pgListMusicItem.setVisibility(View.VISIBLE);
        }
        // set image
        UrlImageViewHelper.setUrlDrawable(holder.imgSinger, song.singerimage);

        // The front view's selected state drives its highlight, and only the row at currentSelect
        // is marked selected.
        View frontView = row.findViewById(R.id.front);
        if(position == currentSelect){
            frontView.setSelected(true);
        }else{
            frontView.setSelected(false);
        }

        // Runs after all fields are bound so the callback sees current values; a null callback
        // throws here.
        callback.setupView(holder);
        return row;
    }

    /**
     * Only stored; the highlight moves when rows are next redrawn, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedRow(int position){
        this.currentSelect = position;
    }

    public void setLoadingRow(int position){
        this.currentLoading = position;
    }

    /**
     * Prices are strings of the form amount or amount/period, and a missing period counts as 1,
     * which blanks the [time] placeholder. Example: "5000/7" fills [price] with 5000 and [time]
     * with 7, while "5000" becomes "5000/1" and gives 5000 with [time] removed.
     */
    private String getFormatPrice(SongInformation song){
        String fprice = context.getString(R.string.PRICE_FORMAT);
        // if same price

        boolean isLogin = CommonMethod.checkLogin(context);

        // One price is shown when the user is logged in or both per-carrier prices match ignoring
        // case; a null price_unitel throws here, outside the try block.
        if(isLogin || song.price_unitel.equalsIgnoreCase(song.price_etl) ){
            // get unique price
            try{
                // This writes back to the song, so later calls find the slash and leave the price
                // unchanged.
                if(!song.price.contains("/")){
                    song.price = song.price+"/1";
                }
                fprice = fprice.replace("[price]", song.price.split("/")[0]);
                String time = song.price.split("/")[1];

                if(time.equals("1")){
                    fprice = fprice.replace("[time]","");
                }else{
                    fprice = fprice.replace("[time]",time);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }else{
            // get double price
            String etl_price;
            // Each carrier price is filled into its own copy of the template; this branch has no
            // try, so a malformed carrier price throws out of getView.
            String unitel_price;
            {
                // price etl
                etl_price = song.price_etl;
                if(!etl_price.contains("/")){
                    etl_price = etl_price+"/1";
                }
                String time = etl_price.split("/")[1];
                etl_price = fprice.replace("[price]",etl_price.split("/")[0]);

                if(time.equals("1")){
                    etl_price = etl_price.replace("[time]", "");
                }else{
                    etl_price = etl_price.replace("[time]", time);
                }

            }
            {

                unitel_price = song.price_unitel;
                // price unitel
                if(!unitel_price.contains("/")){
                    unitel_price = unitel_price+"/1";
                }
                String time = unitel_price.split("/")[1];
                unitel_price = fprice.replace("[price]",unitel_price.split("/")[0]);
                if(time.equals("1")){
                    unitel_price = unitel_price.replace("[time]","");
                }else{
                    unitel_price = unitel_price.replace("[time]",time);
                }
            }
            // The two filled templates are joined on separate lines, each with its carrier label.
            fprice = "ETL: "+etl_price+"\nUnitel: "+unitel_price;
        }
        return fprice;
    }

    private String getFormatPriceOld(String price){
        String fprice = context.getString(R.string.PRICE_FORMAT);
        try{
            if(!price.contains("/")){
                price = price+"/1";
            }
            fprice = fprice.replace("[price]", price.split("/")[0]);
            String time = price.split("/")[1];
            if(time.equals("1")){
                fprice = fprice.replace("[time]","");
            }else{
                fprice = fprice.replace("[time]",time);
            }
        }catch (Exception ex){

        }
        return fprice;
    }

    /**
     * Lets the owning screen adjust each row through its holder after the adapter has bound it.
     */
    public interface ListMusicAdapterNewCallBack{
        public void setupView(SongHolder holder);
    }

}
