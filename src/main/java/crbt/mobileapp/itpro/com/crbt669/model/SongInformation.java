/*
 * Plain mutable holder for one song's data, with every field public and no behaviour of its own.
 * The two constructors fill separate sets of fields, so an object built with one leaves the other
 * constructor's fields at Java defaults: null strings, zero counters and isRecording false.
 */
package crbt.mobileapp.itpro.com.crbt669.model;

public class SongInformation {
    public String id;
    public String lname;
    public int downloaded;
    public int listended;
    public int active;
    public String singerimage;
    public String price;
    public String price_etl;
    public String path;
    public String tone_code;
    public boolean isRecording;
    public String singername;
    public String songImg;
    public String songName;
    public String price_unitel;

    /**
     * The argument order differs from the field order: path and tone_code follow lname, and
     * price_unitel follows price_etl, so callers must match this signature and not the field list.
     */
    public SongInformation(String id, String lname, String path, String tone_code, int downloaded, int listended, String singername, String singerimage, String price, String price_etl,String price_unitel, int active, boolean isRecording ) {
        this.id = id;
        this.lname = lname;
        this.path = path;
        this.tone_code = tone_code;
        this.downloaded = downloaded;
        this.listended = listended;
        this.singername = singername;
        this.singerimage = singerimage;
        this.price = price;
        this.price_etl = price_etl;
        this.price_unitel = price_unitel;
        this.active = active;
        this.isRecording = isRecording; }

    /**
     * Only the display name and image are set here; id, prices, path and tone_code stay null.
     */
    public SongInformation(String songName, String songImg) {
        this.songName = songName;
        this.songImg = songImg;
    }

}
