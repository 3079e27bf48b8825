/*
 * Lets the user switch the app between Lao and English. onCreate marks the saved choice with its
 * checkbox. Tapping the other language's row saves the new code, applies the matching locale
 * through setLanguage, and finishes with RESULT_OK and a "changedLanguage" extra so the caller can
 * react. Tapping the row of the language already saved does nothing.
 */
package crbt.mobileapp.itpro.com.crbt669.SettingApp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.activity.BaseActivity;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;

import java.util.Locale;

public class ChangeLanguage extends BaseActivity {

    CheckBox cbLao,cbEnglish;
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_change_language);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.NAV_LANGUAGE));

        cbLao = (CheckBox)findViewById(R.id.cbLao);
        cbEnglish = (CheckBox)findViewById(R.id.cbEnglish);
        RelativeLayout layoutEnglish = (RelativeLayout) findViewById(R.id.layoutEnglish);
        // Any saved value other than "la" is shown as English.
        if (SharedpreferencesManager.getLanguage(this).equals("la"))
        {
            chooseLao();
        }
        else
            chooseEnglish();

        layoutEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only on a real change; tapping the language already saved leaves the screen
                // open and sets no result.
                if (!SharedpreferencesManager.getLanguage(context).equals("en")) {
                    // Saved before setLanguage runs, because setLanguage reads the language back
                    // from preferences to pick the locale.
                    SharedpreferencesManager.saveLanguage(context, "en");
                    setLanguage();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", "changedLanguage");
                    setResult(RESULT_OK, returnIntent);
                    needCheckPascode = false;
                    finish();
                }

            }
        });
        RelativeLayout layoutLao = (RelativeLayout) findViewById(R.id.layoutLao);
        layoutLao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SharedpreferencesManager.getLanguage(context).equals("la")) {
                    SharedpreferencesManager.saveLanguage(context, "la");
                    setLanguage();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", "changedLanguage");
                    setResult(RESULT_OK, returnIntent);
                    needCheckPascode = false;
                    finish();
                }



            }
        });
    }

    /**
     * Maps the saved code to a Locale, makes it the JVM default and pushes it into the application
     * resources so later string lookups use it. For example, "la" gives Locale("lo", "LA") and any
     * other value gives Locale("en", "EN").
     */
    private void setLanguage(){
        Locale myLocale;
        if (SharedpreferencesManager.getLanguage(this).equals("la")) {
            myLocale = new Locale("lo", "LA");
        }
        else {
            myLocale = new Locale("en", "EN");
        }
        Locale.setDefault(myLocale);
        // A fresh Configuration is used, so it carries only the new locale.
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        getApplicationContext().getApplicationContext().getResources().updateConfiguration(config, null);
    }
    /**
     * The chosen language shows a checked box while the other box is unchecked and hidden, so only
     * one mark is ever visible; chooseEnglish mirrors this for English.
     */
    private void chooseLao() {
        cbLao.setVisibility(View.VISIBLE);
        cbLao.setChecked(true);
        cbEnglish.setChecked(false);
        cbEnglish.setVisibility(View.INVISIBLE);
    }

    private void chooseEnglish() {
        cbEnglish.setVisibility(View.VISIBLE);
        cbEnglish.setChecked(true);
        cbLao.setChecked(false);
        cbLao.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_language, menu);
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
