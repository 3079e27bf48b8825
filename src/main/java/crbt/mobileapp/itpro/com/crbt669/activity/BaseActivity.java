/*
 * Base for activities that share a passcode lock and Volley error handling. The static
 * needCheckPascode flag is cleared on creation and on Up or back navigation. onResume opens
 * LockAppScreenActivity only when the flag is set and a passcode is saved; otherwise it sets the
 * flag back so the next resume checks. Subclasses store a request tag in currentTagVolleyJson, the
 * done and error callbacks clear it, and onDestroy cancels any request still pending.
 */
package crbt.mobileapp.itpro.com.crbt669.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.android.volley.ParseError;
import com.android.volley.TimeoutError;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import org.json.JSONArray;
import org.json.JSONObject;

abstract public class BaseActivity extends ActionBarActivity implements VolleyJson.VolleyJsonDoneRequestAction{

    /**
     * Static, so one value is shared by every activity. Trace: a new activity's onCreate sets it
     * false, and its onResume then sees false and sets it true; when the app comes back from the
     * background, the next onResume sees true and opens the lock screen if a passcode is saved.
     */
    public static boolean needCheckPascode = true;

    protected String currentTagVolleyJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate, because a theme must be set before any views
        // are created.
        if (!CommonMethod.isSupportLaos(this)) {
            setTheme(R.style.AppTheme_laosFont);
        } else {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);

        getSupportActionBar().setElevation(0);
        needCheckPascode = false;
    }

    @Override
    protected void onResume() {
        if (needCheckPascode) {
            String savedPascode = SharedpreferencesManager.getSavedPascode(this);
            // A null or empty saved passcode means no lock is set, so nothing is launched.
            if (savedPascode != null && !savedPascode.equals("")) {
                Intent i = new Intent(this, LockAppScreenActivity.class);
                startActivity(i);
            }
        }else{
            needCheckPascode = true;
        }

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Cleared so that the activity shown after this one finishes resumes without the lock
            // screen; onBackPressed does the same.
            needCheckPascode = false;
            finish();
        }
        // Returns true for every item, marking each as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        needCheckPascode = false;
        super.onBackPressed();
    }

    //implements interface of VolleyJson
    @Override
    public void onDoneRequest(JSONObject response) {
        currentTagVolleyJson = null;
    }

    @Override
    public void onDoneRequest(JSONArray response) {
        currentTagVolleyJson = null;
    }

    @Override
    public void onErrorRequest(Exception ex) {
        currentTagVolleyJson = null;

        // Timeout and parse errors are shown as server errors, and anything else as no network.
        String errorText;
        if (ex instanceof TimeoutError) {
            errorText = getString(R.string.SERVER_ERROR);
        } else if(ex instanceof ParseError){
            errorText = getString(R.string.SERVER_ERROR);
        } else {
            errorText = getString(R.string.NONETWORK);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.NETWORK));
        alertDialog.setMessage(errorText);
        alertDialog.setPositiveButton(getString(R.string.CONTINUE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();

        if(SharedpreferencesManager.isDebug){
            AlertDialog.Builder alertDialogDebug = new AlertDialog.Builder(this);
            alertDialogDebug.setTitle("ERROR");
            alertDialogDebug.setMessage("MAKE Json Req Err:" + ex.getMessage());
            alertDialogDebug.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogDebug.show();
        }
    }


    /**
     * Cancels by tag and then clears the tag, so calling it twice, or with no request pending,
     * does nothing.
     */
    protected void cancelJsonRequest(){
        if(currentTagVolleyJson != null){
            VolleyJson.cancelRequest(currentTagVolleyJson);
            currentTagVolleyJson = null;
        }
    }

    @Override
    protected void onDestroy() {

        cancelJsonRequest();

        super.onDestroy();
    }


}
