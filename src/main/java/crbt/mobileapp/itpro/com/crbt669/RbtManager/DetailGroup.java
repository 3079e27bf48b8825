/*
 * Shows and changes the ringback song set for one phone number, which it gets through the
 * "phoneNumber" extra. With a real number it loads the stored song from the server. With "addNew"
 * it opens straight into edit mode so a number and a song can be picked. Three server actions,
 * pset-songlist, pset-song and pset-rmsong, are sent through VolleyJson, and currentRequest
 * records the latest so onDoneRequest can pass each JSON reply to its handler. listSelectedSong
 * backs the list adapter and feeds the picker, the height calculation and the requests. Only its
 * first entry is ever sent, confirmed or cached.
 */
package crbt.mobileapp.itpro.com.crbt669.RbtManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.activity.BaseActivity;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter callback so that each row's delete button is wired here, against the
 * shared listSelectedSong.
 */
public class DetailGroup extends BaseActivity implements ListSelectedSongAdapter.ListSelectedSongAdapterCallBack {

    /**
     * Static, so it outlives each screen and is shared by all of them. It maps a displayed number
     * without "[DEFAULT]" to the last song known for it. onCreate can then show that song before
     * the server replies.
     */
    private static HashMap<String, RbtManagerSongInformation> cacheSongLoaded = new HashMap<>();
    ListSelectedSongAdapter adapter;
    private ProgressDialog mProgressDialog;
    ProgressBar prLoadingMusicList;

    View footerView;
    ListView lvListSelectedSong;
    List<RbtManagerSongInformation> listSelectedSong;
    /**
     * Records whether footerView is attached to the list. This keeps it from being added twice,
     * and setListViewHeight counts it as one extra row.
     */
    boolean lvListSelectedSongIsAddFooter = false;

    TextView txtPhoneNumber;

    ActionMode editActionMode;
    MenuItem editMenuItem;
    /**
     * Set once in onCreate, unlike adapter.isEditMode, which changes each time the edit action
     * mode starts or ends. It picks the success result string and decides what ending the action
     * mode does.
     */
    boolean isEditMode = true;//false: add mode, true: edit mode

    String phoneNumber;
    boolean isDefault;
    boolean isSongListReplied = false;
    RbtManagerSongInformation originalSong;

    View btDelete;
    /**
     * Holds the name of the last request sent. onDoneRequest compares against it, so only one
     * request's reply can be handled correctly at a time.
     */
    String currentRequest = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) { //phone number "addNew" opens add mode, otherwise view mode
        super.onCreate(savedInstanceState);
        // Not cancelable, so the user cannot dismiss it while a set or delete request is pending.
        // It is closed only by the reply paths.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.SENDING_DOWN_REQUEST));
        mProgressDialog.setCancelable(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.GROUP_DETAIL));

        setContentView(R.layout.activity_detail_group);

        // The caller must supply extras with "phoneNumber", or this throws. The value may carry a
        // "[DEFAULT]" marker, which is stripped below.
        phoneNumber = getIntent().getExtras().getString("phoneNumber");


        prLoadingMusicList = (ProgressBar) findViewById(R.id.prLoadingMusicList);

        lvListSelectedSong = (ListView) findViewById(R.id.lvListSelectedSong);
        listSelectedSong = new ArrayList<>();
        adapter = new ListSelectedSongAdapter(this, R.layout.rbt_manager_list_selected_music_swipe_item, R.id.swipe, listSelectedSong);
        adapter.callBack = this;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.rbt_manager_list_selected_music_footer, null, false);
        // The lookup strips the marker, so "[DEFAULT]0912" uses key "0912", the same text the
        // number field shows and the responses cache under.
        if (cacheSongLoaded.containsKey(phoneNumber.replace("[DEFAULT]", ""))) {
            listSelectedSong.add(cacheSongLoaded.get(phoneNumber.replace("[DEFAULT]", "")));
            adapter.notifyDataSetChanged();
        }
        // Sizes the list for the cached song, if any, before the server reply arrives.
        setListViewHeight();

        lvListSelectedSong.setAdapter(adapter);
        lvListSelectedSong.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Row taps open the song picker only while the adapter is in edit mode. In view
                // mode they do nothing.
                if (adapter.isEditMode) {
                    Intent i = new Intent(DetailGroup.this, RbtManagerListSongFromAlbum.class);
                    // The cast holds because listSelectedSong is created as an ArrayList in
                    // onCreate. The picker gets the current selection and replies with request
                    // code 109.
                    i.putExtra("selectedSongs", (ArrayList<RbtManagerSongInformation>) listSelectedSong);
                    startActivityForResult(i, 109);
                }
            }
        });
        // The footer shows only when the list is empty in edit mode, and its button opens the same
        // picker as a row tap.
        LinearLayout btEditlistSong = (LinearLayout) footerView.findViewById(R.id.btEditlistSong);
        btEditlistSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(DetailGroup.this, RbtManagerListSongFromAlbum.class);
                i.putExtra("selectedSongs", (ArrayList<RbtManagerSongInformation>) listSelectedSong);
                startActivityForResult(i, 109);
            }
        });

        txtPhoneNumber = (TextView) findViewById(R.id.txtPhoneNumber);

        ImageView btChoseContact = (ImageView) findViewById(R.id.btChoseContact);
        btChoseContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks from phone-number rows, so the returned URI can be queried for NUMBER and
                // DISPLAY_NAME under request code 1000.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                needCheckPascode = false;
                startActivityForResult(intent, 1000);

            }
        });

        btDelete = (LinearLayout) findViewById(R.id.btDelete);
        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                psetRmsong();
            }
        });


        // Add mode: the number field is editable and the contact button stays usable. Delete stays
        // hidden because there is no stored song yet.
        if (phoneNumber.equals("addNew")) {
            txtPhoneNumber.setFocusable(true);
            txtPhoneNumber.setEnabled(true);
            isEditMode = false;
            txtPhoneNumber.setFocusableInTouchMode(true);
            txtPhoneNumber.setFocusable(true);

            btDelete.setVisibility(View.INVISIBLE);

            setUpEditMode();
        } else {
            // For an existing number, the number is fixed and the contact button is hidden. Delete
            // stays hidden until edit mode shows it.
            btChoseContact.setVisibility(View.INVISIBLE);
            btChoseContact.setEnabled(false);
            txtPhoneNumber.setEnabled(false);
            btDelete.setVisibility(View.INVISIBLE);
            // A default entry is shown without its marker but is requested with "0" as the number.
            // isDefault later hides the edit item, so the default song can only be viewed here.
            if (phoneNumber.contains("[DEFAULT]")) {
                phoneNumber = phoneNumber.replace("[DEFAULT]", "");
                txtPhoneNumber.setText(phoneNumber);
                getSongListforNumber("0");
                isDefault = true;
            } else {
                txtPhoneNumber.setText(phoneNumber);
                getSongListforNumber(phoneNumber);
            }
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        txtPhoneNumber.clearFocus();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void setupView(final int position, View v) {
        // This is the row's own delete image, not the activity's btDelete field.
        ImageView btDelete = (ImageView) v.findViewById(R.id.btDelete);
        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes by the position captured when the row was set up.
                listSelectedSong.remove(position);
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker result: the whole selection is replaced with the returned list.
        if (requestCode == 109) {
            if (resultCode == RESULT_OK) {
                listSelectedSong.clear();
                listSelectedSong.addAll((ArrayList<RbtManagerSongInformation>) data.getSerializableExtra("selectedSongs"));
                // An empty selection attaches the footer once. setAdapter is called again because
                // some older ListView versions require footers to be added before the adapter is
                // set.
                if (listSelectedSong.size() == 0) {
                    if (!lvListSelectedSongIsAddFooter) {
                        lvListSelectedSong.addFooterView(footerView);
                    }
                    lvListSelectedSongIsAddFooter = true;
                    lvListSelectedSong.setAdapter(adapter);
                } else {
                    // A non-empty selection detaches the footer and clears the flag so
                    // setListViewHeight stops counting its row.
                    lvListSelectedSong.removeFooterView(footerView);
                    lvListSelectedSongIsAddFooter = false;
                }
                adapter.notifyDataSetChanged();
                setListViewHeight();
            }
        } else if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                cursor.moveToFirst();
                int numberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number = cursor.getString(numberColumnIndex);

                int nameColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String name = cursor.getString(nameColumnIndex);
                txtPhoneNumber.setText(number);
                cursor.close();

                Log.d("devlog", "ZZZ number : " + number + " , name : " + name);
            }
        }
    }

    private void getSongListforNumber(String phoneNumber) {
        // Only the song-list lookup is started here; nothing else is done for a number.
        psetSonglistRequest(phoneNumber);
    }

    private void psetSonglistRequest(String phoneNumber) {
        currentRequest = "pset-songlist";
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        // Form body, for example "act=pset-songlist&phone=<own number>&psphone=0" for the default
        // entry. Only the target number is URI-encoded.
        String data = "act=pset-songlist"
                + "&phone=" + SharedpreferencesManager.getPhoneNumber(this)
                + "&psphone=" + Uri.encode(phoneNumber);
        // This spinner is used instead of the progress dialog, so the list request does not block
        // the screen.
        prLoadingMusicList.setVisibility(View.VISIBLE);
        currentTagVolleyJson = VolleyJson.makeJsonObjectRequest(data, rsaPublicKey, server_host, this);
    }

    /**
     * Hides the spinner on every reply. On success with a "result" array, it rebuilds the list
     * from each item's "lname" and "tone_code" and caches each song under the displayed number.
     * With several items the cache ends with the last one, while originalSong takes the first.
     */
    private void onPsetSonglistResponse(JSONObject response) {
        prLoadingMusicList.setVisibility(View.INVISIBLE);
        try {
            String success = response.getString("success");
            String alertText = "";
            if (success.equals("1")) {
                if (response.has("result")) {
                    // The reply can come before the menu is created; onCreateOptionsMenu reads this.
                    isSongListReplied = true;
                    // Once the list has loaded, a normal number gets a usable edit item. A default
                    // entry has it hidden instead.
                    if(editMenuItem != null && !isDefault){
                        editMenuItem.setEnabled(true);
                    }else if(editMenuItem != null){
                        editMenuItem.setVisible(false);
                    }
                    JSONArray result = response.getJSONArray("result");
                    listSelectedSong.clear();
                    for (int i = 0; i < result.length(); i++) {

                        JSONObject obj = (JSONObject) result.get(i);
                        RbtManagerSongInformation song = new RbtManagerSongInformation();
                        song.songName = obj.getString("lname");
                        song.toneCode = obj.getString("tone_code");
                        listSelectedSong.add(song);
                        cacheSongLoaded.put(txtPhoneNumber.getText().toString(), song);
                    }
                    // originalSong is the song stored on the server, and delete uses it even after
                    // the selection changes. An empty result leaves it null: nothing to delete.
                    if (listSelectedSong.size() > 0) {
                        originalSong = listSelectedSong.get(0);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Known error codes map to messages. Any other code shows the dialog with an empty
                // text.
                String errorcode = response.getString("errorcode");
                if (errorcode.equals("1")) {
                    alertText = getString(R.string.PHONE_ERROR);
                } else if (errorcode.equals("2")) {
                    alertText = getString(R.string.DOWNLOAD_SERVER_ERROR);
                } else if (errorcode.equals("15")) {
                    alertText = "Your phone is inactive";
                }

                CommonMethod.showErrMessageDialog(this, alertText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even on an error or failed parse, so the list height always matches whatever
        // listSelectedSong now holds.
        setListViewHeight();
    }

    /**
     * Checks that the number is not blank and that a song is chosen, then asks for confirmation.
     * It fills [PHONENUMBER] and [SONGNAME] in the confirm text from the field and the first
     * selected song.
     */
    private void psetSong() {
        if (txtPhoneNumber.getText().toString().trim().equals("")) {
            CommonMethod.showErrMessageDialog(this, getString(R.string.PHONE_ERROR));
            return;
        }
        if (listSelectedSong.size() <= 0) {
            CommonMethod.showErrMessageDialog(this, getString(R.string.NO_SONG_SELECTED));
            return;
        }
        String message = getString(R.string.ASSOCIATE_SONG_CONFIRM);
        message = message.replace("[PHONENUMBER]", txtPhoneNumber.getText());
        message = message.replace("[SONGNAME]", listSelectedSong.get(0).songName);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        // Setting Positive "Continue" Button
        alertDialog.setPositiveButton(getString(R.string.CONTINUE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The request starts only on Continue. Cancel leaves the edit session open.
                psetSongRequest();
                dialog.dismiss();
            }
        });
        // Setting Negative "Cancel" Button
        alertDialog.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }

    private void psetSongRequest() {
        currentRequest = "pset-song";
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        // Only the first selected song's tone code is sent, even if more songs are selected.
        String tonecode = listSelectedSong.get(0).toneCode;
        String data = "act=pset-song"
                + "&phone=" + SharedpreferencesManager.getPhoneNumber(this)
                + "&psphone=" + Uri.encode(txtPhoneNumber.getText().toString())
                + "&tone_code=" + tonecode
                + "&uuid=" + SharedpreferencesManager.getUuid(this);
        // Stays up until onDoneRequest closes it on failure, onErrorRequest closes it on a network
        // error, or showMessageDialogAndFinish closes it on success.
        mProgressDialog.show();
        currentTagVolleyJson = VolleyJson.makeJsonObjectRequest(data, rsaPublicKey, server_host, this);
    }

    private void onPsetSongResponse(JSONObject response) {
        try {
            String success = response.getString("success");
            String errText = "";
            if (success.equals("1")) {
                // The result string tells the caller whether a new number was added ("addedNew")
                // or an existing one changed ("edited").
                if (!isEditMode) {
                    showMessageDialogAndFinish(getString(R.string.DOWNLOAD_SUCCESS), "", "addedNew");
                } else {
                    showMessageDialogAndFinish(getString(R.string.DOWNLOAD_SUCCESS), "", "edited");
                }
            } else {
                // Unlike the list handler, codes are trimmed here before comparing. Unknown codes
                // give an empty message.
                String errorcode = response.getString("errorcode");
                if (errorcode.trim().equals("1")) {
                    errText = getString(R.string.PHONE_ERROR);
                } else if (errorcode.trim().equals("2")) {
                    errText = getString(R.string.GETPIN_ERROR);
                } else if (errorcode.trim().equals("7")) {
                    errText = getString(R.string.DOWNLOAD_NOT_EXIST_SONG);
                } else if (errorcode.trim().equals("8")) {
                    errText = getString(R.string.DOWNLOAD_LOGGED_BY_OTHER);
                } else if (errorcode.trim().equals("11")) {
                    errText = "This song does not exist in user album";
                } else if (errorcode.trim().equals("15")) {
                    errText = "Your phone is inactive";
                } else if (errorcode.trim().equals("16")) {
                    errText = "Wrong Status";
                }

                CommonMethod.showErrMessageDialog(this, errText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes originalSong, the song loaded from the server, not the current selection. The delete
     * button appears only in edit mode for an existing number with a stored song, which is reached
     * through the edit item enabled once the list loads.
     */
    private void psetRmsong() {
        String message = getString(R.string.RBT_MANAGE_DELETE_CONFIRM);
        message = message.replace("[SONGNAME]", originalSong.songName);
        message = message.replace("[PHONENUMBER]", txtPhoneNumber.getText());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.ARE_YOU_SURE));
        alertDialog.setMessage(message);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                psetRmsongRequest();
                dialog.dismiss();
            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }

    private void psetRmsongRequest() {
        currentRequest = "pset-rmsong";
        Resources res = getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);
        // Removes the stored song, identified by originalSong's tone code, for the number in the
        // field. That field cannot be edited for an existing number.
        String tonecode = originalSong.toneCode;
        String data = "act=pset-rmsong"
                + "&phone=" + SharedpreferencesManager.getPhoneNumber(this)
                + "&psphone=" + Uri.encode(txtPhoneNumber.getText().toString())
                + "&tone_code=" + tonecode
                + "&uuid=" + SharedpreferencesManager.getUuid(this);
        mProgressDialog.show();
        currentTagVolleyJson = VolleyJson.makeJsonObjectRequest(data, rsaPublicKey, server_host, this);
    }

    private void onPsetRmsongResponse(JSONObject response) {
        try {
            String success = response.getString("success");
            String errText = "";
            if (success.equals("1")) {
                // Success always closes the screen with "deletedRow".
                showMessageDialogAndFinish(getString(R.string.DELETE_SONG_SUCCESSFULLY), "", "deletedRow");

            } else {
                String errorcode = response.getString("errorcode");
                if (errorcode.trim().equals("1")) {
                    errText = getString(R.string.PHONE_ERROR);
                } else if (errorcode.trim().equals("2")) {
                    errText = getString(R.string.GETPIN_ERROR);
                } else if (errorcode.trim().equals("7")) {
                    errText = getString(R.string.DOWNLOAD_NOT_EXIST_SONG);
                } else if (errorcode.trim().equals("8")) {
                    errText = getString(R.string.DOWNLOAD_LOGGED_BY_OTHER);
                } else if (errorcode.trim().equals("11")) {
                    errText = "This song does not exist in user album";
                } else if (errorcode.trim().equals("15")) {
                    errText = "Your phone is inactive";
                } else if (errorcode.trim().equals("16")) {
                    errText = "Wrong Status";
                }

                CommonMethod.showErrMessageDialog(this, errText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after a successful set or delete. onDoneRequest leaves the progress dialog open on
     * success, and it is dismissed here after 2000 ms. OK returns result ("addedNew", "edited" or
     * "deletedRow") and the number to the caller, and caches the first selected song, if any, under
     * that number.
     */
    public void showMessageDialogAndFinish(final String alertText, final String title, final String result) {


        // Posting to the main looper keeps the dialog and finish on the UI thread, shown 2000 ms
        // after the reply.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                mProgressDialog.dismiss();
                Log.i("devlog", "delayed");
                new AlertDialog.Builder(DetailGroup.this).setTitle(title).setMessage(alertText).setCancelable(false).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", result);
                        returnIntent.putExtra("affectedPhoneNumber", txtPhoneNumber.getText().toString());
                        if (listSelectedSong.size() > 0) {
                            cacheSongLoaded.put(txtPhoneNumber.getText().toString(), listSelectedSong.get(0));
                        }
                        setResult(RESULT_OK, returnIntent);
                        // Set false just before each finish and before leaving for the contact
                        // picker.
                        needCheckPascode = false;
                        finish();
                    }
                }).create().show();
            }
        }, 2000);
    }

    /**
     * Sets an explicit height so the list shows every row. For n songs the height is n * rowHeight
     * + n * 1.5 dp, plus one rowHeight while the footer is attached. For example, 2 songs at a 60
     * px row, with 1.5 dp converted to 3 px, give 126 px, or 186 px with the footer.
     */
    private void setListViewHeight() {
        float rowHeight = getResources().getDimension(R.dimen.rbt_manager_list_song_row_height);

        float lvHeight = rowHeight * listSelectedSong.size() + CommonMethod.convertDpToPixel(this, 1.5f) * listSelectedSong.size();
        if (lvListSelectedSongIsAddFooter) {
            lvHeight += 1 * rowHeight;
        }
        ViewGroup.LayoutParams params = lvListSelectedSong.getLayoutParams();
        // The float total is cut to a whole pixel count.
        params.height = (int) lvHeight;
        lvListSelectedSong.setLayoutParams(params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail_group, menu);
        editMenuItem = menu.findItem(R.id.action_edit);
        // The state comes from fields because the list reply may arrive before or after the menu
        // exists. Edit is enabled only after a reply for a normal number, and hidden only after a
        // reply for a default one.
        editMenuItem.setEnabled(isSongListReplied && !isDefault);
        editMenuItem.setVisible(!(isSongListReplied && isDefault));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_edit) {
            // Tapping edit enters the same action-mode edit session that add mode starts in
            // onCreate.
            setUpEditMode();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setUpEditMode() {

        // Puts the rows into edit mode so taps open the picker and each row's delete is usable.
        adapter.isEditMode = true;
        adapter.notifyDataSetChanged();
        editActionMode = startSupportActionMode(new ActionBarCallBack());
        if (listSelectedSong.size() == 0) {
            // An empty list gets the footer so there is something to tap to pick a song.
            // setAdapter follows so the footer shows on older ListView versions.
            lvListSelectedSong.addFooterView(footerView);
            lvListSelectedSongIsAddFooter = true;
        }
        lvListSelectedSong.setAdapter(adapter);
        // Delete shows only for an existing number whose stored song has loaded. This keeps
        // psetRmsong from running with a null originalSong.
        if (isEditMode && originalSong != null) {
            btDelete.setVisibility(View.VISIBLE);
        }
        setListViewHeight();
    }

    /**
     * Drives the edit session. Its menu's submit item sends the selection, and closing the mode
     * leaves edit mode.
     */
    class ActionBarCallBack implements android.support.v7.view.ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {

            actionMode.getMenuInflater().inflate(R.menu.menu_detail_group_edit_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
            if (isEditMode) {
                actionMode.setTitle(getString(R.string.GROUP_EDIT));
            } else {
                actionMode.setTitle(getString(R.string.GROUP_EDIT));
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode actionMode, MenuItem menuItem) {
            // Submit runs the checks and confirmation in psetSong. Other action items are consumed
            // with no effect.
            if (menuItem.getItemId() == R.id.action_submit) {
                psetSong();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode actionMode) {
            // Ending the session for an existing number returns the rows and footer to view mode
            // and hides delete. In add mode there is nothing to view, so the screen closes without
            // setting a result.
            if (isEditMode) {
                adapter.isEditMode = false;
                adapter.notifyDataSetChanged();
                lvListSelectedSong.removeFooterView(footerView);
                lvListSelectedSongIsAddFooter = false;
                btDelete.setVisibility(View.INVISIBLE);
                setListViewHeight();
            } else {
                needCheckPascode = false;
                finish();
            }
        }
    }


    @Override
    public void onDoneRequest(JSONObject response) {
        try {
            if (!response.getString("success").equals("1")) {
                mProgressDialog.dismiss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Dispatches the reply by currentRequest. The handler runs before the base class's own
        // handling.
        if (currentRequest.equals("pset-songlist")) {
            onPsetSonglistResponse(response);
        } else if (currentRequest.equals("pset-song")) {
            onPsetSongResponse(response);
        } else if (currentRequest.equals("pset-rmsong")) {
            onPsetRmsongResponse(response);
        }
        super.onDoneRequest(response);
    }

    @Override
    public void onErrorRequest(Exception ex) {
        // Closes the dialog on a network failure so the screen does not stay blocked.
        mProgressDialog.dismiss();
        super.onErrorRequest(ex);
    }
}
