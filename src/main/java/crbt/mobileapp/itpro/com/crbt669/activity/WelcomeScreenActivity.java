/*
 * Collects a phone number, asks the server for an access code, and opens the login screen when the
 * server reports success. Tapping Next or any keyboard action calls getAccessCode, which shows a
 * blocking progress dialog and hands the request to VolleyJson. The reply comes back through
 * onDoneRequest or onErrorRequest, and both hide that dialog. When the login screen returns a
 * resend result, a one-second countdown locks Next for countDownTimeMax ticks. The remaining
 * seconds live in a static field, so a recreated instance picks the countdown up again in
 * onCreate. Choosing the other flag in the menu saves the language and restarts this screen so
 * that setLanguage applies it.
 */
package crbt.mobileapp.itpro.com.crbt669.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.TimeoutError;

import crbt.mobileapp.itpro.com.crbt669.MainScreenActivity;
import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeScreenActivity extends Activity implements VolleyJson.VolleyJsonDoneRequestAction{
    private WelcomeScreenActivity welcomeScreenActivity;

    // json array and json object string response url
    private String urlJsonObj = "http://api.androidhive.info/volley/person_object.json";
    private ProgressDialog pDialog;
    private Button btNext;
    Activity context;
    private TextView lbTimerCountDow;
    private String textTimerCountDown ;
    private Timer timer ;
    private int countDownTimeMax = 60;
    /**
     * Static, so the remaining seconds outlive this instance; onCreate restarts the countdown
     * whenever it is still above zero, for example after a language switch recreates the screen.
     */
    private static int countDownTime ;
    private String urlJsonArry = "http://api.androidhive.info/volley/person_array.json";
    /**
     * Created during construction on the main thread, so runnables posted from the Timer's
     * background thread run on the UI thread, where views may be touched.
     */
    final Handler handler = new Handler();
    Toolbar toolbar;
    EditText txtGetPhoneNumber;
    MenuItem currentFlag;
    int currentFlagId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locale and theme are applied before super.onCreate and setContentView so that inflated
        // layouts and getString calls use them; the Laos-font theme is chosen when
        // CommonMethod.isSupportLaos returns false.
        setLanguage();
        if(!CommonMethod.isSupportLaos(this)){
            setTheme(R.style.CustomActionBarTheme_laosFont);
        }else{
            setTheme(R.style.CustomActionBarTheme);
        }
        super.onCreate(savedInstanceState);

        // The title text view is looked up only after setCustomView, so the custom centered layout
        // exists when findViewById runs.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        getActionBar().setCustomView(R.layout.actionbar_title_center);
        TextView textViewTitle = ((TextView) this.findViewById(R.id.txtActionBarTitle));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        textViewTitle.setText(getString(R.string.APPNAME));
        context = this;
        setContentView(R.layout.welcome_screen_activity);
        welcomeScreenActivity = this;
        // Not cancelable, so the user cannot dismiss it while a request is running; only
        // hidepDialog closes it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.SENDING_DOWN_REQUEST));
        pDialog.setCancelable(false);

        lbTimerCountDow = (TextView) findViewById(R.id.lbTimerCountDow);
        lbTimerCountDow.setVisibility(View.INVISIBLE);

        btNext = (Button) findViewById(R.id.btNext);
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText txtGetPhoneNumber = (EditText) findViewById(R.id.txtGetPhoneNumber);
                // Because of the trim, text made only of spaces counts as blank and never reaches
                // the server.
                if (txtGetPhoneNumber.getText().toString().trim().equals("")) {
                    String err = getString(R.string.PHONE_BLANK);
                    showErrorMessageDialog(err);
                } else {
                    getAccessCode();
                }
            }
        });

        txtGetPhoneNumber = (EditText) findViewById(R.id.txtGetPhoneNumber);
        txtGetPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action sends the request when the text is not blank and the countdown
                // has not locked Next. Returning true consumes the action even when nothing is sent.
                if (btNext.isEnabled() && !txtGetPhoneNumber.getText().toString().trim().equals("")){
                    getAccessCode();
                }
                return true;
            }
        });

        // Resumes a countdown left running by an earlier instance, keeping Next disabled until it
        // ends.
        if(countDownTime>0){
            setUpCountdown();
        }
    }

    private void setLanguage(){
        Locale locale;
        // Any stored language other than "la" falls back to English.
        if (SharedpreferencesManager.getLanguage(this).equals("la")) {
            locale = new Locale("lo", "LA");
        }else {
            locale = new Locale("en", "EN");
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Updates the application's resources in place, so later getString calls return text in
        // the chosen language.
        this.getApplicationContext().getApplicationContext().getResources().updateConfiguration(config, null);

    }

    /**
     * Disables Next and shows the label, then ticks about once a second. Each tick with
     * countDownTime above zero decrements it and writes it into TIMER_GUIDE; the first tick that
     * finds zero re-enables Next, hides the label and cancels the timer. Starting from 60, the
     * label shows 59 down to 0, and Next unlocks on the 61st tick.
     */
    private void setUpCountdown(){
        timer = new Timer();
        btNext.setEnabled(false);
        lbTimerCountDow.setVisibility(View.VISIBLE);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // post a runnable to the handler
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(countDownTime>0){
                            countDownTime--;
                            textTimerCountDown = getString(R.string.TIMER_GUIDE);
                            // Fills the [SEC] placeholder with the current value; for example,
                            // countDownTime 42 produces the guide text with 42 in place of [SEC].
                            textTimerCountDown = textTimerCountDown.replace("[SEC]",""+countDownTime);
                            lbTimerCountDow.setText(textTimerCountDown);
                        }else{
                            btNext.setEnabled(true);
                            lbTimerCountDow.setVisibility(View.INVISIBLE);
                            timer.cancel();
                        }
                    }
                });
            }
        };
        // First run after 1 ms, then every 1000 ms; each call creates a new Timer, and the field
        // keeps only the latest one for onDestroy to cancel.
        timer.schedule(timerTask, 1, 1000);
    }

    @Override
    protected void onDestroy() {
        // The next instance resumes the countdown from countDownTime, so this timer stops here.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void getAccessCode(){
        // The phone number is sent as typed, without trimming, together with the stored device
        // uuid in a query-style string.
        String dataReq = "act=get-access-code&uuid=" + SharedpreferencesManager.getUuid(this) + "&phone=" + txtGetPhoneNumber.getText();
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String serverHost = res.getString(R.string.SERVER_HOST);
        // The dialog stays up until onDoneRequest or onErrorRequest hides it.
        showpDialog();
        // The RSA key and host come from string resources; the reply arrives through this
        // activity's VolleyJsonDoneRequestAction methods.
        VolleyJson.makeJsonObjectRequest(dataReq,rsaPublicKey,serverHost,this);
    }

    @Override
    public void onDoneRequest(JSONObject response) {
        try {
            // getString throws JSONException when a key is absent, so a reply that lacks errorcode
            // fails even when success is 1, and it ends in the toast below.
            String success = response.getString("success");
            String errorcode = response.getString("errorcode");
            if(success.trim().equals("1")){
                Intent intent = new Intent(this, LoginActivity.class);
                // passing the phone number
                intent.putExtra("phoneNumber", ((EditText) findViewById(R.id.txtGetPhoneNumber)).getText().toString());
                // Request code 100 ties the login screen's result to onActivityResult.
                startActivityForResult(intent, 100);
            }else{
                // errorcode 1 shows PHONE_ERROR; 2, 3 and 4 show GETPIN_ERROR; any other value
                // shows UNKNOWN_ERROR.
                if(errorcode.trim().equals("1")){
                    String errText = getString(R.string.PHONE_ERROR);
                    showErrorMessageDialog(errText);
                }else if(errorcode.trim().equals("2") || errorcode.trim().equals("3") || errorcode.trim().equals("4")){
                    String errText = getString(R.string.GETPIN_ERROR);
                    showErrorMessageDialog(errText);
                }else{
                    String errText = getString(R.string.UNKNOWN_ERROR);
                    showErrorMessageDialog(errText);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        // Reached on success, on server error and on parse failure alike, so the progress dialog
        // closes after every reply.
        hidepDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {

            if(resultCode == Activity.RESULT_OK){

                // Only RESULT_OK is handled here; other result codes leave this screen as it is.
                String result = data.getStringExtra("result");
                if(result.equals("resend")){
                    // ReSent PIN Request
                    countDownTime = countDownTimeMax;
                    setUpCountdown();
                }else if(result.equals("finnishNow")){
                    // The main screen replaces this one, and finish removes this screen from the
                    // back stack.
                    Intent intent = new Intent(this, MainScreenActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        }
    }
    /**
     * Built on the context field, which onCreate sets to this activity; the OK button only closes
     * the dialog.
     */
    private void showErrorMessageDialog(String errText){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.ERROR));

        // Setting Dialog Message
        alertDialog.setMessage(errText);

        // Setting OK Button
        alertDialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }
    /**
     * Array replies are not used by this screen.
     */
    @Override
    public void onDoneRequest(JSONArray response) {

    }

    @Override
    public void onErrorRequest(Exception ex) {
        ex.printStackTrace();
        hidepDialog();
        String errorText ;

        // Volley timeouts are reported as a server error; every other failure is reported as no
        // network.
        if (ex instanceof TimeoutError) {
            errorText = getString(R.string.SERVER_ERROR);
        } else {
            errorText = getString(R.string.NONETWORK);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.NETWORK));

        // Setting Dialog Message
        alertDialog.setMessage(errorText);

        // Setting OK Button
        alertDialog.setPositiveButton(getString(R.string.OK),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Showing Alert Message
        alertDialog.show();
        // When the debug flag is set, a second dialog shows the raw exception message on top of
        // the user-facing one.
        if(SharedpreferencesManager.isDebug) {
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

    private void showpDialog() {
        // The isShowing checks mean repeated show or hide calls have no further effect.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_welcome_screen, menu);
        // The visible flag copies the icon of the active language's item and remembers its id,
        // which lets onOptionsItemSelected ignore a tap on the language already in use.
        currentFlag = menu.findItem(R.id.currentFlag);
        if (SharedpreferencesManager.getLanguage(this).equals("la")) {
            currentFlag.setIcon(menu.findItem(R.id.laos_flag).getIcon());
            currentFlagId = R.id.laos_flag;
        }else{
            currentFlag.setIcon(menu.findItem(R.id.england_flag).getIcon());
            currentFlagId = R.id.england_flag;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if(id == R.id.laos_flag || id ==R.id.england_flag ) {
            // After the language is saved, restarting this activity runs onCreate again, where
            // setLanguage applies it; the static countdown carries over.
            if (currentFlagId != id) {
                if (id == R.id.laos_flag) {
                    SharedpreferencesManager.saveLanguage(this, "la");
                }else{
                    SharedpreferencesManager.saveLanguage(this, "en");
                }
                finish();
                startActivity(new Intent(this, WelcomeScreenActivity.class));
            }

        }
        // The up arrow closes this screen with a resend result for whatever started it for a
        // result.
        if (id == android.R.id.home) {
            Intent returnIntent = new Intent();
            // Request new Pin
            returnIntent.putExtra("result","resend");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
        return true;
    }
}
