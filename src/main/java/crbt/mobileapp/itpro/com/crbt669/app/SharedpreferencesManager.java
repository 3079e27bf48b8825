/*
 * Static helpers that keep the phone number, pascode and language in one private preferences file,
 * com.itpro.shareddata, and also hold device and display utilities: reading the telephony device
 * id, looking up a string resource by name, and converting dp values to pixels. Each preference
 * method opens the same file by name, so reads see values written by any other method here.
 */
package crbt.mobileapp.itpro.com.crbt669.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class SharedpreferencesManager {
    public static boolean isDebug = false;

    public static int currentAppVersion = 5;

    /**
     * Returns false only when an exception is thrown while editing; the result of commit itself is
     * not consulted.
     */
    public static boolean saveUserInformation(Activity activity, String phoneNumber){

        boolean succ =false;
        {
            try {
                SharedPreferences sharedPref = activity.getSharedPreferences("com.itpro.shareddata", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("phoneNumber", phoneNumber);
                // commit writes synchronously, so the number is on disk before this returns.
                editor.commit();
                succ = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

           return succ;
        }

    }

    /**
     * Returns an empty string when no number is saved, as after clearSharedPreferences.
     */
    public static String getPhoneNumber(Context activity){
        SharedPreferences sharedPref = activity.getSharedPreferences("com.itpro.shareddata", Context.MODE_PRIVATE);
        return sharedPref.getString("phoneNumber", "");
    }

    public static String getUuid(Context activity){
        TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Looks the name up among this app package's string resources; getIdentifier returns 0 when
     * none exists, and null is returned in that case.
     */
    public static String getResource(Context _context, String name)
    {
        int nResId = _context.getResources().getIdentifier(name, "string", "crbt.mobileapp.itpro.com.crbt669");
        return nResId != 0 ?  _context.getResources().getString(nResId) : null;
    }


    public static String getSavedPascode(Context activity){
        SharedPreferences sharedPref = activity.getSharedPreferences("com.itpro.shareddata", Context.MODE_PRIVATE);
        return sharedPref.getString("pascode", "");
    }

    public static void savePascode(Context activity,String pascode) {
        SharedPreferences sharedPref = activity.getSharedPreferences("com.itpro.shareddata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("pascode", pascode);
        editor.commit();
    }

    /**
     * Defaults to "la" when no language has been saved.
     */
    public static String getLanguage(Context activity){
        SharedPreferences sharedPref = activity.getSharedPreferences("com.itpro.shareddata", Context.MODE_PRIVATE);
        return sharedPref.getString("language", "la");
    }

    public static void saveLanguage(Context activity,String language){
        SharedPreferences sharedPref = activity.getSharedPreferences("com.itpro.shareddata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("language", language);
        editor.commit();
    }

    /**
     * Removes only the pascode and phone number, so the saved language survives a clear.
     */
    public static void clearSharedPreferences(Context activity){
        SharedPreferences sharedPref = activity.getSharedPreferences("com.itpro.shareddata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("pascode");
        editor.remove("phoneNumber");
        editor.commit();
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates: at 480 dpi, 10 dp gives 30 px,
     * and at 240 dpi, 1.5 dp gives 2.25, truncated to 2 px.
     */
    public static int convertDpToPixel(Context context, float dp){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return (int) px;
    }

    /**
     * Accepts strings like "12dp" or "12dip"; the unit is stripped, the number parsed as a float
     * and truncated to an int before scaling, so "12.7dp" counts as 12 dp, and a non-numeric
     * string throws NumberFormatException.
     */
    public static int dpToPx(Context context,String strDpi){
        String _dpi = strDpi.replace("dip","").replace("dp","");
        int dpi = new Float(_dpi).intValue();
        return SharedpreferencesManager.convertDpToPixel(context,dpi);
    }
}
