/*
 * Shows the phone numbers that have their own ringtone setting, with a default entry first, and
 * opens a detail screen for one of them. onCreate sets up the list and sends the "pset-list"
 * request. The reply comes back through onDoneRequest, which uses currentHttpRequest to send it to
 * onPhoneListNumberResponse. Tapping a row or the add menu item starts DetailGroup with request
 * code 1011. Its result adds or removes one number in the local list without fetching the list
 * again.
 */
package crbt.mobileapp.itpro.com.crbt669.RbtManager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.fortysevendeg.swipelistview.SwipeListView;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.activity.BaseActivity;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RbtManager extends BaseActivity {
    private SwipeListView swipeListView;
    private ProgressBar prLoadingPhoneNumberList;
    private MenuItem addNewPhoneNumber;
    private ListPhoneNumberAdapter adapter;
    /**
     * Backing list shared with the adapter. After a successful reply, index 0 holds the localized
     * DEFAULT label and the server's numbers follow in reply order.
     */
    private List<String> listPhoneNumbers;
    /**
     * Tag of the last request sent. onDoneRequest compares it to route the reply; this class only
     * ever sets "pset-list".
     */
    private String currentHttpRequest;
    /**
     * Remembers that a reply has arrived, so a menu created later can start with the add item
     * enabled.
     */
    private boolean isPhoneListReplied = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.NAV_GROUP));


        setContentView(R.layout.activity_rbt_manager);

        prLoadingPhoneNumberList = (ProgressBar)findViewById(R.id.prLoadingPhoneNumberList);

        swipeListView = (SwipeListView)findViewById(R.id.swListPhoneNumbers);

        listPhoneNumbers = new ArrayList<String>();
        adapter = new ListPhoneNumberAdapter(this, R.layout.rbt_manager_row ,listPhoneNumbers);
        // Swiping is turned off here, so the offset and animation settings only apply if a swipe
        // mode is set elsewhere.
        swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
        swipeListView.setOffsetLeft(getOffsetLeft());
        swipeListView.setAnimationTime(200);
        swipeListView.setAdapter(adapter);
        swipeListView.setFastScrollEnabled(false);
        swipeListView.setSwipeOpenOnLongPress(false);

        swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String phoneNum =  listPhoneNumbers.get(position);
                // the first row is the default setting
                if(position==0)
                    phoneNum += "[DEFAULT]";
                // For the first row this passes the label plus the marker, e.g. "Default" becomes
                // "Default[DEFAULT]"; DetailGroup receives it in the "phoneNumber" extra.
                startActivityDetailGroup(phoneNum);
            }
        });

        phoneListNumberRequest();
    }

    private void startActivityDetailGroup(String phoneNum){
        Intent mIntent = new Intent(this, DetailGroup.class);
        mIntent.putExtra("phoneNumber", phoneNum);
        // The same code, 1011, is the only one onActivityResult acts on.
        startActivityForResult(mIntent, 1011);
    }


    /**
     * Computes the left offset as the screen width minus one back-button width. For example, a
     * 1080 px wide screen and a 120 px button give 960, which leaves one button width showing.
     */
    protected int getOffsetLeft() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        int imgButtonWidth = (int) getResources().getDimension(R.dimen.list_music_back_button_width);
        int NUM_OF_HIDDEN_ITEM = 1;
        return width - imgButtonWidth * NUM_OF_HIDDEN_ITEM;
    }

    private void getListPhoneNumber(){
        phoneListNumberRequest();
    }


    private void phoneListNumberRequest(){
        currentHttpRequest = "pset-list";
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        // Requests page 1 with up to 1000 entries for the phone number stored in shared
        // preferences.
        String data = "act=pset-list&phone=" + SharedpreferencesManager.getPhoneNumber(this) + "&page=1&limit=1000";
        prLoadingPhoneNumberList.setVisibility(View.VISIBLE);
        // The request runs asynchronously; its JSON reply is delivered to onDoneRequest.
        currentTagVolleyJson = VolleyJson.makeJsonObjectRequest(data, rsaPublicKey, server_host, this);
    }

    private void onPhoneListNumberResponse(JSONObject response){
        try {
            String success = response.getString("success");
            String errorcode = "";
            String alertText = "";
            // Any "success" value other than "1" is handled as an error. A missing key throws and
            // goes to the catch below.
            if(success.equals("1")) {
                // Clearing first and then adding the default label keeps repeated replies from
                // duplicating rows and keeps the default at index 0.
                listPhoneNumbers.clear();
                listPhoneNumbers.add(getString(R.string.DEFAULT));
                if(response.has("result")) {
                    JSONArray result = response.getJSONArray("result");
                    for (int i = 0; i < result.length(); ++i) {
                        // Each array element is stored through toString, so numeric entries become
                        // strings.
                        listPhoneNumbers.add(result.get(i).toString());
                    }
                }
                adapter.notifyDataSetChanged();

            }else {
                // An error code other than 1, 2 or 15 leaves alertText empty, so the dialog shows
                // no message text.
                errorcode = response.getString("errorcode");
                    if (errorcode.equals("1"))
                        alertText = getString(R.string.PHONE_ERROR);
                    else if (errorcode.equals("2"))
                        alertText = getString(R.string.DOWNLOAD_SERVER_ERROR);
                    else if (errorcode.equals("15"))
                        alertText = getString(R.string.YOU_NOT_REGISTER);
                    CommonMethod.showErrMessageDialog(this, alertText, "");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // This runs after success, server error or parse exception alike, so the add action is
        // available once any reply arrives. The reply can come before the menu is created.
        isPhoneListReplied = true;
        if (addNewPhoneNumber != null)
            addNewPhoneNumber.setEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rbt_manager, menu);
        addNewPhoneNumber = menu.findItem(R.id.addNewPhoneNumber);
        // Starts disabled until onPhoneListNumberResponse has run.
        addNewPhoneNumber.setEnabled(isPhoneListReplied);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        if (item.getItemId() == R.id.addNewPhoneNumber) {
            Intent mIntent = new Intent(this, DetailGroup.class);
            // "addNew" is passed in place of a phone number, so DetailGroup gets it in the same
            // "phoneNumber" extra.
            startActivityDetailGroup("addNew");
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1011) {
            if(resultCode == RESULT_OK){
                String result = data.getStringExtra("result");
                // Result values other than "deletedRow" and "addedNew" are ignored.
                if (result.equals("deletedRow") || result.equals("addedNew")) {
                    String affectedPhoneNumber = data.getStringExtra("affectedPhoneNumber");
                    Log.i("anhnt", "affectedPhoneNumber=" + affectedPhoneNumber);
                    if (result.equals("addedNew")) {
                        listPhoneNumbers.add(affectedPhoneNumber);
                    } else listPhoneNumbers.remove(affectedPhoneNumber);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDoneRequest(JSONObject response ) {
        // A "user-status" reply only hides the spinner. A reply for any other tag is not handled
        // here and goes straight to super.
        if(currentHttpRequest.equals("user-status")){
            prLoadingPhoneNumberList.setVisibility(View.INVISIBLE);
        } else if(currentHttpRequest.equals("pset-list")){
            prLoadingPhoneNumberList.setVisibility(View.INVISIBLE);
            onPhoneListNumberResponse(response);
        }
        super.onDoneRequest(response);
    }
}
