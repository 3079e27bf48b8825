/*
 * Shows an about text fetched from the server. onCreate clears the text view and shows the
 * spinner, then requestAboutText sends an "about" request in the saved language through
 * VolleyJson. The reply comes back through onDoneRequest, which hides the spinner and fills in the
 * text. The action bar's up button closes the screen.
 */
package crbt.mobileapp.itpro.com.crbt669.SettingApp;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.activity.BaseActivity;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import org.json.JSONObject;

public class About extends BaseActivity {

    TextView txtAbout;
    ProgressBar prProgress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.ABOUT));

        txtAbout = (TextView)findViewById(R.id.txtAbout);
        // Cleared so nothing shows until the reply arrives; if the reply has no usable result, the
        // view stays empty.
        txtAbout.setText("");

        prProgress = (ProgressBar)findViewById(R.id.prProgress);
        prProgress.setVisibility(View.VISIBLE);


        requestAboutText();
    }

    private void requestAboutText(){
        // Query string for the request: with a saved language of "la" it reads
        // "act=about&lang=la".
        String dataReq = "act=about&lang=" + SharedpreferencesManager.getLanguage(this);
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        // The RSA key and host come from string resources; the returned tag is kept in the
        // inherited currentTagVolleyJson field.
        currentTagVolleyJson = VolleyJson.makeJsonObjectRequest(dataReq, rsaPublicKey,server_host
                , this);
    }

    @Override
    public void onDoneRequest(JSONObject response){
        // Hidden before the result check, so the spinner stops even when the reply has no "result"
        // key or reading it throws.
        prProgress.setVisibility(View.INVISIBLE);
        if (response.has("result")) {
            try {
                txtAbout.setText(response.getString("result"));
            }catch (Exception e){

            }
        }
        super.onDoneRequest(response);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                needCheckPascode = false;
                finish();
                break;
        }
        return true;
    }
}
