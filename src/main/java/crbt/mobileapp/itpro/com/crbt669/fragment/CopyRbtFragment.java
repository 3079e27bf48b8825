/*
 * Lets the user look up ring-back tones by another subscriber's phone number, typed in or picked
 * from the contacts app, and shows them in the inherited paged music list. The search button drops
 * any in-flight tagged request. It then builds a query with the user's own stored number and the
 * URL-encoded target number, and restarts loading from the first page. Picking a contact only
 * fills the text box, so a search still needs a button press. Because getPostData returns null,
 * each page is fetched with a GET JSON request, and llNoResult is the empty-state view.
 */
package crbt.mobileapp.itpro.com.crbt669.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.Constant;
import crbt.mobileapp.itpro.com.crbt669.activity.BaseActivity;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;

/**
 * Fragment for management layout copy rbt screen.
 */
public class CopyRbtFragment extends ListMusicWithDownLoadFragment {
    private Button btSearchByNumber;
    private EditText txtPhoneNumber;
    /**
     * Fixed sort key for this screen; nothing here changes it, so results are ordered by posting
     * date, newest first.
     */
    private String currentOrderType = "posted_date";
    private View llNoResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.copy_rbt_fragment, container, false);

        btSearchByNumber = (Button) rootView.findViewById(R.id.btSearchByNumber);
        txtPhoneNumber = (EditText) rootView.findViewById(R.id.txtPhoneNumber);
        btSearchByNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTagRequest != null) {
                    VolleyJson.cancelRequest(currentTagRequest);
                }
                searchByNumber(txtPhoneNumber.getText().toString());
            }
        });

        ImageView btChoseContact = (ImageView) rootView.findViewById(R.id.btChoseContact);
        btChoseContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK with the phone content type makes the picker return a phone-data
                // row, so its NUMBER and DISPLAY_NAME columns can be queried in onActivityResult.
                Intent i= new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                BaseActivity.needCheckPascode = false;
                startActivityForResult(i, Constant.ARCopyRbt);
            }
        });

        llNoResult = (LinearLayout) rootView.findViewById(R.id.llNoResult);

        super.onCreateView(inflater, container, savedInstanceState, rootView);
        return rootView;
    }

    @Override
    protected String getPostData() {
        // Null makes loadPageData send a GET JSON request instead of a POST.
        return null;
    }

    @Override
    protected View getNoResultView() {
        return llNoResult;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the contact-picker result is handled; a cancelled pick (any result other than
        // RESULT_OK) leaves the text box unchanged.
        if (requestCode == Constant.ARCopyRbt) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
                Cursor cursor = getActivity().getContentResolver().query(contactData, projection, null, null, null);
                // Only the first row of the picked contact's data is read.
                cursor.moveToFirst();
                int  numberColumn = cursor.getColumnIndex(projection[0]);
                String number = cursor.getString(numberColumn);
                int nameColumn = cursor.getColumnIndex(projection[1]);
                String contactName = cursor.getString(nameColumn);
                // Fills the box only; the user must still tap the search button to run
                // searchByNumber.
                txtPhoneNumber.setText(number);
                cursor.close();
            }
        }
    }

    /**
     * Call this method to search music by phone number.
     * @param phoneNumber Phone number to search.
     */
    public void searchByNumber(String phoneNumber) {
        // Example: a target of '020 555' is encoded as '020%20555'. The query already contains
        // '&phone', so loadPageData does not append the user's number again and only adds page and
        // limit.
        data_current_query = "act=user-album&&search="
                + SharedpreferencesManager.getPhoneNumber(getActivity())
                + "&phone=" + Uri.encode(phoneNumber) + "&orderby=" + currentOrderType + "&ordertype=desc";
        // Resets paging to page 1 and clears the shown list before fetching.
        loadNewListMusic();
    }
}
