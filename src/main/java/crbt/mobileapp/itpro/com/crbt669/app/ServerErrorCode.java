package crbt.mobileapp.itpro.com.crbt669.app;

import android.app.Activity;

import crbt.mobileapp.itpro.com.crbt669.R;

public class ServerErrorCode {

    /**
     * Only code "1" maps to a localized message; every other code, listed or not, yields "unknown
     * error". errorCode must not be null.
     */
    public static String getMessage(Activity context, String errorCode){
        String meg = "unknown error";
        if(errorCode.equals("1")){
            meg   = context.getString(R.string.PHONE_ERROR);
        }else if(errorCode.equals("2")){
            meg   = "unknown error";
        }else if(errorCode.equals("3")){
            meg   = "unknown error";
        }else if(errorCode.equals("4")){
            meg   = "unknown error";
        }else if(errorCode.equals("5")){
            meg   = "unknown error";
        }else if(errorCode.equals("6")){
            meg   = "unknown error";
        }else if(errorCode.equals("7")){
            meg   = "unknown error";
        }else if(errorCode.equals("8")){
            meg   = "unknown error";
        }else if(errorCode.equals("9")){
            meg   = "unknown error";
        }else if(errorCode.equals("10")){
           meg = "unknown error";
        }

        return meg;
    }
}
