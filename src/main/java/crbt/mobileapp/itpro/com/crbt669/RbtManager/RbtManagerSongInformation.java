/*
 * Serializable song record passed in intent extras. Equality depends only on tone code and song
 * name and ignores path.
 */
package crbt.mobileapp.itpro.com.crbt669.RbtManager;

import java.io.Serializable;

public class RbtManagerSongInformation implements Serializable {
    public String path;
    public String songName;
    public String toneCode;

    @Override
    public int hashCode() {
        // A constant hash keeps hashing consistent with equals, because every equal pair hashes
        // alike.
        return 1;
    }

    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        if(obj instanceof RbtManagerSongInformation){
            if(obj == this)
                res = true;
            else{
                RbtManagerSongInformation other = (RbtManagerSongInformation)obj;
                if(other.toneCode.equals(this.toneCode) && other.songName.equals(this.songName))
                    res = true;
            }
        }
        return res;
    }
}
