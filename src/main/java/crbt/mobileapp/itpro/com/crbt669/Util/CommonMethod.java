package crbt.mobileapp.itpro.com.crbt669.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;

/**
 * The login check, the Lao script check, the message
 * dialogs and dp conversion. The dialogs are framework AlertDialogs, so they also work in the
 * screens that extend android.app.Activity with a non-AppCompat theme.
 */
public class CommonMethod {

    /**
     * Logged in means a phone number is saved.
     */
    public static boolean checkLogin(Context context){
        return !SharedpreferencesManager.getPhoneNumber(context).equals("");
    }

    /**
     * True when the device font can draw Lao script. Paint.hasGlyph exists from API 23; older
     * devices get false, so the screens pick the theme with the Lao font.
     */
    public static boolean isSupportLaos(Context context){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return false;
        }
        return new Paint().hasGlyph("\u0ea5");
    }

    public static void showErrMessageDialog(Activity activity, String text){
        showErrMessageDialog(activity, text, null);
    }

    /**
     * A null or empty title shows the ERROR title.
     */
    public static void showErrMessageDialog(Activity activity, String text, String title){
        if(title == null || title.equals("")){
            title = activity.getString(R.string.ERROR);
        }
        showMessageDialog(activity, text, title);
    }

    /**
     * An empty title shows the message without a title.
     */
    public static void showMessageDialog(Activity activity, String text, String title){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(text);
        alertDialog.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    public static int convertDpToPixel(Context context, float dp){
        return SharedpreferencesManager.convertDpToPixel(context, dp);
    }
}
