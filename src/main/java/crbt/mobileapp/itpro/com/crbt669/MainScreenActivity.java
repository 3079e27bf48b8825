/*
 * Hosts the app's main screen. It applies the saved language before inflating the layout, and it
 * wires the navigation drawer. Drawer selections either swap fragments into R.id.container or
 * start other activities. The search box sends hint requests through VolleyJson after a 300 ms
 * pause in typing. Logout and unregister requests go through the same client, and every JSON reply
 * comes back to onDoneRequest. Because all requests share that one callback,
 * current_http_request_state must be set before each request so that onDoneRequest knows which
 * kind of reply it is reading.
 */
package crbt.mobileapp.itpro.com.crbt669;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import crbt.mobileapp.itpro.com.crbt669.RbtManager.MyRecording;
import crbt.mobileapp.itpro.com.crbt669.RbtManager.RbtManager;
import crbt.mobileapp.itpro.com.crbt669.SettingApp.About;
import crbt.mobileapp.itpro.com.crbt669.SettingApp.ChangeLanguage;
import crbt.mobileapp.itpro.com.crbt669.SettingApp.PascoceManager;
import crbt.mobileapp.itpro.com.crbt669.SettingApp.SettingListFragment;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.activity.BaseActivity;
import crbt.mobileapp.itpro.com.crbt669.activity.RecordActivity;
import crbt.mobileapp.itpro.com.crbt669.activity.WelcomeScreenActivity;
import crbt.mobileapp.itpro.com.crbt669.adapter.LeftMenuAdapter;
import crbt.mobileapp.itpro.com.crbt669.adapter.SearchViewSuggestionsAdapter;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;
import crbt.mobileapp.itpro.com.crbt669.fragment.CopyRbtFragment;
import crbt.mobileapp.itpro.com.crbt669.fragment.LeftMenuNavigationDrawerFragment;
import crbt.mobileapp.itpro.com.crbt669.fragment.ListMusicFragment;
import crbt.mobileapp.itpro.com.crbt669.fragment.MyAlbumFragment;
import crbt.mobileapp.itpro.com.crbt669.fragment.SearchMusicFragment;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity receives drawer selections, settings-list clicks, search text and suggestion
 * events, and VolleyJson completion callbacks, so all of that flow meets here.
 */
public class MainScreenActivity extends BaseActivity implements
    LeftMenuNavigationDrawerFragment.NavigationDrawerCallbacks, SearchView.OnQueryTextListener, SettingListFragment.Callbacks, VolleyJson.VolleyJsonDoneRequestAction, SearchView.OnSuggestionListener {
    /**
     * Set to this activity in onCreate and used as the context for the confirmation dialogs.
     */
    Activity context;
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private LeftMenuNavigationDrawerFragment mLeftMenuNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in
     * {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    /**
     * The fragments are created lazily and then kept, so selecting the same drawer entry again
     * reuses the same instance instead of building a new one.
     */
    private ListMusicFragment listMusicSong;
    private SettingListFragment settingListFragment;
    private MyAlbumFragment mMyAlbumFragment;

    /**
     * Not cancelable, so the user cannot dismiss it while a logout or unregister request is
     * running; hidepDialog in onDoneRequest closes it.
     */
    private ProgressDialog pDialogMainScreen;
    SearchViewSuggestionsAdapter hintAdapter;
    /**
     * Kept in step with the suggestion cursor: row i of the cursor (with _id i) is built from
     * hintItems.get(i), which lets onSuggestionClick map a position back to its item.
     */
    private ArrayList<SearchViewSuggestionsAdapter.HintItem> hintItems;
    SearchView mSearchView;

    /**
     * Replaced on every keystroke in onQueryTextChange, because a Timer that has been cancelled
     * cannot schedule new tasks.
     */
    private Timer timer = new Timer();
    /**
     * The quiet period after the last keystroke before a search-hint request is sent.
     */
    private final long DELAY = 300; // milliseconds

    private String currentTagRequest;
    /**
     * Chooses the branch in onDoneRequest, so each request method sets it before sending.
     */
    private int current_http_request_state = 0;   //0: logout 1: search hint, 2: cancel service

    /**
     * Starts at 0, so the first back press always shows the quit toast instead of leaving.
     */
    long last_press_back = 0;
    boolean isCheckingCode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale locale;
        // The locale is applied before setContentView, so the layout and later resource lookups
        // resolve strings in the chosen language; any value other than "la" falls back to English.
        if (SharedpreferencesManager.getLanguage(this).equals("la")) {
            locale = new Locale("lo", "LA");
        } else {
            locale = new Locale("en", "EN");
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
         getApplicationContext().getApplicationContext().getResources().updateConfiguration(config, null);

        // Created before any request method can run, because showpDialog and hidepDialog use it
        // without checking for null.
        pDialogMainScreen = new ProgressDialog(this);
        pDialogMainScreen.setCancelable(false);

        context = this;
        setContentView(R.layout.main_screen_activity);
        // This lookup needs the layout set by the line above; before setContentView the drawer
        // fragment is not there yet.
        mLeftMenuNavigationDrawerFragment = (LeftMenuNavigationDrawerFragment)
            getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The activity title at startup, which restoreActionBar puts back.
        mTitle = getTitle();

        // Set up the drawer.
        mLeftMenuNavigationDrawerFragment.setUp(
            R.id.navigation_drawer,
            (DrawerLayout) findViewById(R.id.drawer_layout));

    }

    @Override
    public void onBackPressed() {
        // a second back press within one second quits
        if((System.currentTimeMillis() - last_press_back) > 1000L ) {
            Toast.makeText(this, getString(R.string.CONFIRM_QUIT_APP), Toast.LENGTH_SHORT).show();
            last_press_back = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(LeftMenuAdapter.Category cat) {
        // update the main content by replacing fragments
        int action = -1;
        // If ref is not a number, action stays -1. That reaches the list-music branch, but because
        // action is negative no category is handed to the fragment. Example: ref "12" loads
        // category 12, while a non-numeric ref only shows the fragment as it already is.
        try{
            action = Integer.parseInt(cat.ref);
        } catch (Exception e){
        }
        String nodeName = cat.mTitle;

        // The negative codes -100 to -106 are fixed menu actions; any other value is treated as a
        // music category.
        if (action == -101) {
            // settings
            getSupportActionBar().setTitle(nodeName);
            FragmentManager fragmentManager = getSupportFragmentManager();
            if(settingListFragment == null){
                settingListFragment = new SettingListFragment();
            }
            // The transaction is skipped while the fragment is already on screen, so replacing it
            // with itself is avoided.
            if(!settingListFragment.isVisible()){
                fragmentManager.beginTransaction().replace(R.id.container, settingListFragment).commit();
            }
        } else  if (action == -102) {
            // request logout and clear shared preference in onDoneRequest
            if(CommonMethod.checkLogin(this)){
                logoutApp();
            } else {
                Intent i = new Intent(this, WelcomeScreenActivity.class);
                startActivity(i);
            }
        } else  if (action == -103) {
            // record
            Intent i = new Intent(this, RecordActivity.class);
            startActivity(i);
        } else  if (action == -100) {
            // my album
            getSupportActionBar().setTitle(nodeName);
            FragmentManager fragmentManager = getSupportFragmentManager();
            if(mMyAlbumFragment == null){
                mMyAlbumFragment = new MyAlbumFragment();
            }
            // A visible album fragment reloads its data in place instead of being replaced.
            if(mMyAlbumFragment.isVisible()){
                mMyAlbumFragment.refreshData();
            } else {
                fragmentManager.beginTransaction().replace(R.id.container, mMyAlbumFragment).commit();
            }
        } else  if (action == -104) {
            // start rbtmanager
            Intent i = new Intent(this, RbtManager.class);
            startActivity(i);
        }  else if (action == -105) {
            // copy rbt
            getSupportActionBar().setTitle(nodeName);
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Unlike the other fragments, this one is built new on every selection and is not
            // cached.
            CopyRbtFragment copyRbtFragment = new CopyRbtFragment();
            fragmentManager.beginTransaction().replace(R.id.container, copyRbtFragment).commit();
        }  else if (action == -106) {
            // my recording
            Intent i = new Intent(this, MyRecording.class);
            startActivity(i);
        } else {    // list music
            getSupportActionBar().setTitle(nodeName);
            FragmentManager fragmentManager = getSupportFragmentManager();

            if(listMusicSong == null) {
                Log.i("mainscreen", "listMusicSong");
                listMusicSong = new ListMusicFragment();
             }
            // When the fragment is not showing, the category is set before the commit so the
            // fragment uses it once attached. When it is already showing, loadListMusic reloads it
            // in place.
            if(!listMusicSong.isVisible()){
                if(action >= 0) { listMusicSong.setListMusic(cat); }
                fragmentManager.beginTransaction().replace(R.id.container, listMusicSong).commit();
            } else {
                if(action >= 0) { listMusicSong.loadListMusic(cat); }
            }
        }
    }

    /**
     * The Yes button starts requestLogout; No only closes the dialog, and no request is sent.
     */
    private void logoutApp() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(getString(R.string.LOGOUT));
        alertDialog.setMessage(getString(R.string.LOGOUT_CONFIRM));
        alertDialog.setPositiveButton(getString(R.string.YES),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    requestLogout();
                }
            });

        alertDialog.setNegativeButton(getString(R.string.NO),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

        alertDialog.show();
    }
    /**
     * Works the same way as logoutApp, but Yes starts the unregister request (state 2).
     */
    private void cancelService() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Are you sure?");
        alertDialog.setMessage("Cancel rbt668 service");
        alertDialog.setPositiveButton(getString(R.string.YES),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestCancelService();
                    }
                });

        alertDialog.setNegativeButton(getString(R.string.NO),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }
    private void onCancelRequestResponse(JSONObject response){
        try {
            String  success = response.getString("success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The state is set to 0 before sending so the reply takes the logout branch. The request data
     * is a form-style string holding act, uuid and phone. The public key and host come from
     * resources, and the returned tag is stored so a later search-hint request can cancel this
     * one.
     */
    private void requestLogout(){
        showpDialog(getString(R.string.LOGING_OUT));
        current_http_request_state = 0;
        String dataReq = "act=logout&uuid=" + SharedpreferencesManager.getUuid(this) + "&phone=" + SharedpreferencesManager.getPhoneNumber(this);
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        currentTagVolleyJson = VolleyJson.makeJsonObjectRequest(dataReq, rsaPublicKey, server_host, this);
    }
    private void requestCancelService(){
        showpDialog("Canceling service");
        // State 2 sends the reply to onCancelRequestResponse.
        current_http_request_state = 2;
        String dataReq = "act=unregister&phone=" + SharedpreferencesManager.getPhoneNumber(this) + "&uuid=" + SharedpreferencesManager.getUuid(this);
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        currentTagVolleyJson = VolleyJson.makeJsonObjectRequest(dataReq, rsaPublicKey, server_host, this);
    }


    /**
     * Any request still in flight under the stored tag is cancelled first, so an older hint reply
     * cannot arrive after a newer one and fill the list with stale suggestions.
     */
    private void requestSearchHint(){
        // cancel old request
        if(currentTagVolleyJson!=null) {
            VolleyJson.cancelRequest(currentTagVolleyJson);
        }
        current_http_request_state = 1;
        String dataReq = "act=search-hint";
        String textSearch = mSearchView.getQuery().toString();
        // avoid too long string
        if(textSearch.length()>100){
            textSearch=textSearch.substring(0,100);
        }
        // The search text is put into the POST body as it is, while act is passed separately as
        // request data.
        String postData = "&search="+textSearch;
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        if(currentTagRequest != null) {
            VolleyJson.cancelRequest(currentTagRequest);
            currentTagRequest = null;
        }
        currentTagVolleyJson = VolleyJson.makePostRequest(dataReq, postData, rsaPublicKey, server_host, this);
    }


    public void onSectionAttached(int number) {
    }

    /**
     * Puts back the title stored in mTitle and standard navigation mode.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only while the drawer is closed; when the drawer is open, the
        // method still returns true but the menu has no items.
        if (!mLeftMenuNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.

            getMenuInflater().inflate(R.menu.main_screen, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);

            mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            mSearchView.setOnQueryTextListener(this);
            SearchManager manager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
            // Links the search view to this activity's searchable configuration from the system
            // SearchManager.
            mSearchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));

            hintItems = new ArrayList<SearchViewSuggestionsAdapter.HintItem>();
            // These are the two columns the suggestion adapter reads. The cursor starts empty, and
            // the same hintItems list object is given to the adapter and filled later in
            // onDoneRequest.
            String[] columns = {"_id", "suggest_text_1"};
            MatrixCursor cursor = new MatrixCursor(columns);

            hintAdapter = new SearchViewSuggestionsAdapter(this,cursor,hintItems);
            mSearchView.setSuggestionsAdapter(hintAdapter);
            mSearchView.setOnSuggestionListener(this);

            return true;
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without doing anything; every other item returns false so
        // default handling can take it.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // hide the keyboard when touching outside the focused text field
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            View v = getCurrentFocus();
            if (v instanceof EditText && isTouchInsideView(ev, v)) {

            } else {
                if (v instanceof View) {
                    hideKeyboard(v);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                MainScreenActivity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The bounds are strict, and the right edge is widened by 100 px. Example: for a view at
     * (50,200) with width 300 and height 40, x must lie in (50,450) and y in (200,240).
     */
    private boolean isTouchInsideView(final MotionEvent ev, final View currentFocus) {
        int loc[] = new int[2];
        currentFocus.getLocationOnScreen(loc);
        return ev.getRawX() > loc[0] && ev.getRawY() > loc[1]
                && ev.getRawX() < (loc[0] + currentFocus.getWidth()+100)
                && ev.getRawY() < (loc[1] + currentFocus.getHeight());
    }


    @Override
    protected void onResume() {
        // Collapses a search view that was left open when the user returns to this screen.
        if(mSearchView!= null && mSearchView.isActivated()) {
            mSearchView.setIconified(true);
            mSearchView.onActionViewCollapsed();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending search-hint debounce.
        timer.cancel();
        super.onDestroy();
    }

        @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("mainscreen", "onActivityResult");
        // Check which request we're responding to
        if (requestCode == 103) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                if(result.equalsIgnoreCase("changedLanguage")) {
                    // re-app MainScreenActivity
                    finish();
                    startActivity(new Intent(this, MainScreenActivity.class));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // start search fragment
        Intent i = new Intent(this, SearchMusicFragment.class);
        i.putExtra("search_value", query);

        if (listMusicSong == null || !listMusicSong.isAdded() ) {
            if (mMyAlbumFragment == null || !mMyAlbumFragment.isAdded()) {

            }
        }
        startActivity(i);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
            // Old hints are cleared at once on every change, so stale suggestions never stay
            // visible while the new request waits.
            hintItems.clear();
            hintAdapter.changeCursor(null);
            hintAdapter.notifyDataSetChanged();

            // debounce
            timer.cancel();
            timer = new Timer();
            // only search when length is bigger than 0
            if(query != null && query.length()>0) {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // After the delay the query is read again on the main thread; if the
                        // field was cleared in the meantime, no request goes out.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the field was cleared during the delay, no request goes out.
                                if(mSearchView.getQuery().length()>0) {
                                    requestSearchHint();
                                }
                            }
                        });
                    }
                }, DELAY);
            }
            return true;
    }

    @Override
    public void onItemSettingSelected(int position) {
        // Settings positions map as follows: 0 opens About, 1 opens PascoceManager, and 2 opens
        // the language screen, whose result is handled in onActivityResult.
        if(position==1) {
            Intent i = new Intent(this, PascoceManager.class);
            startActivity(i);
        } else if(position==2) {
            Intent i = new Intent(this, ChangeLanguage.class);
            startActivityForResult(i, 103);
        } else if(position==0) {
            Intent i = new Intent(this, About.class);
            startActivity(i);
        }
    }
    /**
     * If the dialog is already showing, nothing changes, including its title.
     */
    private void showpDialog(String message) {
        if (!pDialogMainScreen.isShowing()) {
            pDialogMainScreen.setTitle(message);
            pDialogMainScreen.show();
        }
    }

    public void hidepDialog() {
        if (pDialogMainScreen.isShowing())
            pDialogMainScreen.dismiss();
    }

    @Override
    public void onDoneRequest(JSONObject response) {
        try {
            // The dialog is hidden before any branch runs, so it closes even when parsing later
            // fails.
            hidepDialog();
            if(current_http_request_state==0) {
                String success = response.getString("success");
                // Only "1" after trimming counts as success. On success the saved preferences are
                // cleared and the main screen is started again before this one finishes; any other
                // value shows an error dialog.
                if(success.trim().equals("1")) {
                    SharedpreferencesManager.clearSharedPreferences(this);
                    Intent i = new Intent(this, MainScreenActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    CommonMethod.showErrMessageDialog(this, getString(R.string.LOGOUT_SERVER_ERROR));
                }
            } else if(current_http_request_state==1){
                JSONArray result = null;
                // If the "result" array is missing, result stays null and nothing is added, so the
                // list cleared in onQueryTextChange stays empty.
                try {
                    result = response.getJSONArray("result");
                } catch (Exception e) {}
                if(result != null && result.length()>0) {
                    // create cursor for list
                    String[] columns = {"_id", "suggest_text_1"};
                    MatrixCursor cursor = new MatrixCursor(columns);
                    // One array is reused for every row, because addRow copies the values into the
                    // cursor. Example: results [{lname:"A"},{lname:"B"}] give rows (0,"A") and
                    // (1,"B"), and hintItems gets the same two entries in that order.
                    Object[] temp = new Object[2];
                    temp[0]=0; temp[1]="default";
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject obj = (JSONObject) result.get(i);
                        SearchViewSuggestionsAdapter.HintItem hit = new SearchViewSuggestionsAdapter.HintItem();
                        hit.lname = obj.getString("lname");
                        hit.sname = obj.getString("sname");
                        hintItems.add(hit);

                        temp[0]=i;
                        temp[1]=obj.getString("lname");
                        cursor.addRow(temp);
                    }
                    Log.i("mainscreen", "added row+" + hintItems.size()+"/ cursor sire" + cursor.getCount());
                    hintAdapter.changeCursor(cursor);
                    hintAdapter.notifyDataSetChanged();
                    // Sets the current text again with submit false, so nothing is searched.
                    mSearchView.setQuery(mSearchView.getQuery(), false);
                }
            } else if(current_http_request_state==2){
                onCancelRequestResponse(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        super.onDoneRequest(response);
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return true;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // Puts the item's lname into the query with submit true, which sends it on to
        // onQueryTextSubmit.
        mSearchView.setQuery(hintAdapter.getItemAt(position).lname, true);
        return true;
    }
}
