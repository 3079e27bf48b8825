/*
 * Builds and shows an AlertDialog whose OK button calls DialogClick.onOkClick and, when cancelText
 * is not null, a cancel button that calls onCancelClick and then cancels the dialog.
 */
package crbt.mobileapp.itpro.com.crbt669.Util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class DialogBuilder{

    public static AlertDialog makeDialog(Context context, String title,
                                       String message, String okText, String cancelText, DialogClick callback)
    {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(okText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which)
                    {
                        callback.onOkClick();
                    }
                });
        // Setting Negative "NO" Button
        if(cancelText != null) {
            alertDialog.setNegativeButton(cancelText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onCancelClick();
                            dialog.cancel();
                        }
                    });
        }

        // show() both displays the dialog and returns it, so callers get a dialog already on
        // screen that they may dismiss.
        return alertDialog.show();
    }

    public static interface DialogClick{
        public void onCancelClick();
        public void onOkClick();

    }
}
