/*
 * Runs the launch sequence: it sets the theme and locale, checks connectivity and asks the server
 * for version info. It then checks login status and an optional passcode before opening the main
 * screen. Both server calls share one callback, onDoneRequest, and current_state tells them apart,
 * so it must be set before each request goes out. Each step starts the next from a response or a
 * dialog button, in this order: version check, checkLogin, login-status request, checkPascode,
 * main screen. Retry and error paths restart from checkNetwork, which repeats the version check.
 */
package crbt.mobileapp.itpro.com.crbt669.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.ParseError;
import com.android.volley.TimeoutError;

import crbt.mobileapp.itpro.com.crbt669.MainScreenActivity;
import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartingAppActivity extends ActionBarActivity implements VolleyJson.VolleyJsonDoneRequestAction{

    // 0 = checking for a new version, 1 = checking login status
    int current_state=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When isSupportLaos returns false, the theme with the Lao font is used; when true, the
        // plain no-action-bar theme is kept. The theme is set before super.onCreate so that it
        // applies to this activity's views.
        if(!CommonMethod.isSupportLaos(this)){
            setTheme(R.style.AppTheme_NoActionBar_laosFont);
        }else {
            setTheme(R.style.AppTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.starting_app_activity);
        setLanguage();
        checkNetwork();
    }

    /**
     * A saved language of "la" maps to lo_LA, and any other value maps to en_EN. The locale
     * becomes the JVM default and is pushed into the application context's resources, so that
     * later string lookups use it.
     */
    private void setLanguage(){
        Locale locale=null;
        if(SharedpreferencesManager.getLanguage(this).equals("la")){
            locale = new Locale("lo", "LA");
        }else {
            locale = new Locale("en", "EN");
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getApplicationContext().getResources().updateConfiguration(config, null);
    }

    /**
     * With no connected network, no request is made, and the retry dialog loops back here.
     */
    private void checkNetwork() {
        if(isNetworkAvailable()){
            checkNewVersion();

        }else {
            showErrNetworkMessageDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 106 is the request code used by checkPascode. Only the result "pascodeOk" opens the main
        // screen; any other result keeps this screen up.
        if (requestCode ==106) {
            if (resultCode == RESULT_OK) {

                String result = data.getStringExtra("result");
                if(result.equals("pascodeOk")){
                    startMainScreenActivity();
                }
            }
        }
    }


    /**
     * Sets state 0 before sending, so that the reply is read as version info.
     */
    private void checkNewVersion(){
        current_state=0;
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);

        String data="act=check-update";

        VolleyJson.makeJsonObjectRequest(data,rsaPublicKey,server_host,this);
    }

    /**
     * A missing or empty saved phone skips the server check and opens the main screen directly.
     */
    private void checkLogin(){
        String savedPhoneNumber= SharedpreferencesManager.getPhoneNumber(this);
        if((savedPhoneNumber!=null) && !savedPhoneNumber.equals("")){
            requestLoginStatus();
        }else {
            startMainActivityWithoutLogin();
        }
    }

    /**
     * State 1 makes onDoneRequest read the reply as login status. The uuid and phone come from
     * shared preferences.
     */
    private void requestLoginStatus(){
        current_state=1;
        String data="act=login-status";
        data+="&uuid="+SharedpreferencesManager.getUuid(this);
        data+="&phone="+SharedpreferencesManager.getPhoneNumber(this);

        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);

        VolleyJson.makeJsonObjectRequest(data,rsaPublicKey,server_host,this);

    }

    /**
     * Opens MainScreenActivity and finishes this activity, so that Back does not return to the
     * starting screen.
     */
    private void startMainActivityWithoutLogin(){
        Intent i = new Intent(StartingAppActivity.this,MainScreenActivity.class );
        startActivity(i);
        finish();
    }

    private void startWelcomeActivity(){
        Intent i = new Intent(StartingAppActivity.this,WelcomeScreenActivity.class );
        startActivity(i);
        finish();
    }

    /**
     * A saved non-empty passcode routes through LockAppScreenActivity with request code 106, and
     * onActivityResult handles its result. With no passcode saved, the main screen opens at once.
     */
    private void checkPascode(){
        String savedPascode=SharedpreferencesManager.getSavedPascode(this);
        if((savedPascode!=null) && !savedPascode.equals("")){
            Intent i = new Intent(StartingAppActivity.this,LockAppScreenActivity.class );
            startActivityForResult(i,106);
        }else {
            startMainScreenActivity();
        }
    }

    /**
     * Same target as startMainActivityWithoutLogin. It is reached after a passed passcode check or
     * when no passcode is saved.
     */
    private void startMainScreenActivity(){
        Intent i = new Intent(StartingAppActivity.this,MainScreenActivity.class );
        startActivity(i);
        finish();
    }
    /**
     * Returns true only when an active network exists and reports connected. A null network info
     * counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_starting_app, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Optional update: Update opens the URL in a viewer and finishes this screen, while Later
     * continues to the login check. The dialog is not cancelable, so one of the two must be
     * chosen.
     */
    private void showNewVersionAlert(final String url) {
        AlertDialog.Builder  alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.NEWVER));
        alertDialog.setMessage(getString(R.string.NEWVER_ALERT));
        alertDialog.setPositiveButton(getString(R.string.UPDATE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                finish();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.LATER), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkLogin();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Forced update: the only button opens the URL and finishes this screen. This dialog offers no
     * path onward to the login check.
     */
    private void showForceNewVersionAlert(final String url) {
        AlertDialog.Builder  alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.NEWVER));
        alertDialog.setMessage(getString(R.string.WORKWELL_ALERT));
        alertDialog.setPositiveButton(getString(R.string.UPDATE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                finish();

            }
        });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Retry restarts the sequence from the network check.
     */
    private void showErrMessageDialog(String errText) {
        AlertDialog.Builder  alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.ERROR));
        alertDialog.setMessage(errText);
        alertDialog.setPositiveButton(getString(R.string.RETRY), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkNetwork();
            }
        });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Shown when no connection is found. Retry re-runs the connectivity check.
     */
    private void showErrNetworkMessageDialog() {
        AlertDialog.Builder  alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.NETWORK));
        alertDialog.setMessage(getString(R.string.NONETWORK));
        alertDialog.setPositiveButton(getString(R.string.RETRY), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkNetwork();
            }
        });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }



    /**
     * Required by the callback interface, and replies in this form are ignored.
     */
    @Override
    public void onDoneRequest(JSONArray response) {

    }

    /**
     * Version fields are parsed from strings and compared as integers. Example with
     * currentAppVersion 6: a work_version of "7" forces the update. A work_version of "5" with a
     * new_version of "7" offers the optional update. When both are at or below 6, the flow goes on
     * to checkLogin.
     */
    @Override
    public void onDoneRequest(JSONObject response) {
        try {
            if(current_state==0) {
                String new_version = response.getString("android_new_version");
                final String update_url = response.getString("android_update_url");
                String work_version = response.getString("android_work_version");
                Log.i("appdev", "update_url=" + update_url);
                if (Integer.parseInt(work_version) > SharedpreferencesManager.currentAppVersion) {
                    showForceNewVersionAlert(update_url);
                } else {
                    if (Integer.parseInt(new_version) > SharedpreferencesManager.currentAppVersion) {
                        showNewVersionAlert(update_url);
                    } else {
                        checkLogin();
                    }
                }
            }else if(current_state==1){
                // In state 1, only success "1" together with status "1" continues to the passcode
                // check; any other combination opens the main screen without it. Success is
                // trimmed before the comparison, but status is not.
                String success=response.getString("success");
                if(success.trim().equals("1")) {
                    String status = response.getString("status");
                    if (status.equals("1")) {
                        checkPascode();
                    } else {
                        startMainActivityWithoutLogin();
                    }
                }else {
                    startMainActivityWithoutLogin();
                }
            }

        } catch (JSONException e) {
            // Json parsing error
            e.printStackTrace();
            // A JSON error here ends the flow with only a toast, and no dialog or retry is
            // offered.
            Toast.makeText(getApplicationContext(),
                    "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onErrorRequest(Exception ex) {

        // Timeouts and unparsable replies are reported as server errors, and every other failure
        // is reported as no network.
        String errorText="";
        if (ex instanceof TimeoutError){
            errorText=getString(R.string.SERVER_ERROR);
        }else if (ex instanceof ParseError){
            errorText=getString(R.string.SERVER_ERROR);
        }else {
            errorText=getString(R.string.NONETWORK);
        }
        AlertDialog.Builder  alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.NETWORK));
        alertDialog.setMessage(errorText);
        // Continue restarts from checkNetwork, so a failure in either state first repeats the
        // version check.
        alertDialog.setPositiveButton(getString(R.string.CONTINUE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkNetwork();
            }
        });
        alertDialog.show();

        // When SharedpreferencesManager.isDebug is set, a second dialog shows the raw exception
        // message on top of the first.
        if(SharedpreferencesManager.isDebug) {
            AlertDialog.Builder  alertDialogDebug = new AlertDialog.Builder(this);
            alertDialogDebug.setTitle("ERROR");
            alertDialogDebug.setMessage("MAKE Json Req Err:" + ex.getMessage());
            alertDialogDebug.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogDebug.show();
        }
    }
}
