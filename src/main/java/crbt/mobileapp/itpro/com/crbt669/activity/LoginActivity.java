/*
 * Turns a typed access code into a login for the phone number passed in. A tap on btNext trims the
 * code and, if it is not empty, calls login, which shows the progress dialog and hands the query
 * to VolleyJson. The reply comes back asynchronously through onDoneRequest(JSONObject) or
 * onErrorRequest, and each of them dismisses that dialog. Both the success path and the Up button
 * finish with RESULT_OK, so the caller can tell them apart only by the "result" extra.
 */
package crbt.mobileapp.itpro.com.crbt669.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.TimeoutError;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.app.ServerErrorCode;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The access-code screen. WelcomeScreenActivity opens it with the extra
 * "phoneNumber" (request code 100). It sends the login act; on success it saves the number and
 * returns "finnishNow". Up returns "resend".
 */
public class LoginActivity extends Activity implements VolleyJson.VolleyJsonDoneRequestAction{
    private ProgressDialog pDialog;
    private EditText txtInputCode;
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme runs before super.onCreate and setContentView so the chosen theme applies to
        // every view created afterwards; devices that cannot draw Lao get the theme with the Lao
        // font.
        if(!CommonMethod.isSupportLaos(this)){
            setTheme(R.style.CustomActionBarTheme_laosFont);
        }else{
            setTheme(R.style.CustomActionBarTheme);
        }
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.actionbar_title_center);
        // The title view belongs to the custom action bar view set just above, which is why it can
        // be found before setContentView.
        TextView textViewTitle = ((TextView) this.findViewById(R.id.txtActionBarTitle));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        textViewTitle.setText(getString(R.string.NAV_INPUTCODE));
        setContentView(R.layout.activity_login);

        // The same number is used in the login query and, on success, is saved as the logged-in
        // user.
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.SENDING_DOWN_REQUEST));
        // The dialog cannot be dismissed by the user, so it stays up until one of the request
        // callbacks closes it.
        pDialog.setCancelable(false);

        txtInputCode = (EditText) findViewById(R.id.txtInputCode);
        findViewById(R.id.btNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty, so it gets the error dialog
                // and is not sent.
                String code = txtInputCode.getText().toString().trim();
                if (code.equals("")) {
                    CommonMethod.showErrMessageDialog(LoginActivity.this, getString(R.string.PLEASE_ENTER_CODE));
                } else {
                    login(code);
                }
            }
        });
    }

    private void login(String code){
        // For example, phone 2055500201 and code 1234 give
        // "act=login&uuid=<uuid>&phone=2055500201&code=1234"; VolleyJson encrypts this whole
        // string before it leaves the device.
        String dataReq = "act=login&uuid=" + SharedpreferencesManager.getUuid(this) + "&phone=" + phoneNumber + "&code=" + code;
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String serverHost = res.getString(R.string.SERVER_HOST);
        pDialog.show();
        VolleyJson.makeJsonObjectRequest(dataReq, rsaPublicKey, serverHost, this);
    }

    @Override
    public void onDoneRequest(JSONObject response) {
        pDialog.dismiss();
        try {
            // getString throws JSONException when a key is missing, so a reply without "errorcode"
            // ends in the catch block even when success is "1".
            String success = response.getString("success");
            String errorcode = response.getString("errorcode");
            // Only "1", after trimming, counts as success; any other value is turned into a
            // message from the trimmed error code.
            if(success.trim().equals("1")){
                SharedpreferencesManager.saveUserInformation(this, phoneNumber);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "finnishNow");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }else{
                CommonMethod.showErrMessageDialog(this, ServerErrorCode.getMessage(this, errorcode.trim()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * VolleyJson builds only JsonObjectRequests and never calls this overload, so nothing has to
     * happen here.
     */
    @Override
    public void onDoneRequest(JSONArray response) {

    }

    @Override
    public void onErrorRequest(Exception ex) {
        ex.printStackTrace();
        pDialog.dismiss();
        String errorText;
        // A timeout reads as a server fault, and every other failure as no network, including an
        // encryption failure that VolleyJson reports through this same callback.
        if (ex instanceof TimeoutError) {
            errorText = getString(R.string.SERVER_ERROR);
        } else {
            errorText = getString(R.string.NONETWORK);
        }
        CommonMethod.showErrMessageDialog(this, errorText, getString(R.string.NETWORK));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up asks WelcomeScreenActivity to count down before a new code can be requested.
        if (item.getItemId() == android.R.id.home) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "resend");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
