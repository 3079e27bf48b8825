/*
 * Maps a server error code string to a display message: "1" gives the localized PHONE_ERROR
 * string, and every other code, including 2 through 10 and unlisted ones, gives the literal
 * "unknown error".
 */
package crbt.mobileapp.itpro.com.crbt669.app;

import android.app.Activity;

import crbt.mobileapp.itpro.com.crbt669.R;

public class ServerErrorCode {

    /**
     * errorCode must be non-null because equals is called on it; matching is exact, so "01" or "
     * 1" fall to the default.
     */
    public static String getMessage(Activity context, String errorCode){
        String message = "unknown error";
        if(errorCode.equals("1")){
            message   = context.getString(R.string.PHONE_ERROR);
        }else if(errorCode.equals("2")){
            message   = "unknown error";
        }else if(errorCode.equals("3")){
            message   = "unknown error";
        }else if(errorCode.equals("4")){
            message   = "unknown error";
        }else if(errorCode.equals("5")){
            message   = "unknown error";
        }else if(errorCode.equals("6")){
            message   = "unknown error";
        }else if(errorCode.equals("7")){
            message   = "unknown error";
        }else if(errorCode.equals("8")){
            message   = "unknown error";
        }else if(errorCode.equals("9")){
            message   = "unknown error";
        }else if(errorCode.equals("10")){
           message = "unknown error";
        }

        return message;
    }
}
