/*
 * Shows the song list for one category, sorted either by posting date or by download count, on top
 * of the paged list behavior it inherits. Each loader sets the category and rebuilds
 * data_current_query with the current sort, then loadNewListMusic restarts from page 1. The
 * segmented control switches the sort and reloads the same category. A non-null
 * data_current_search makes page requests go out as POST with that text as the body. setListMusic
 * prepares the query without loading, and getNoResultView returns null, so this screen toggles no
 * empty-state view.
 */
package crbt.mobileapp.itpro.com.crbt669.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.adapter.LeftMenuAdapter;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * Fragment for management layout list music new,most,top download,rbt.. screen.
 */
public class ListMusicFragment extends ListMusicWithDownLoadFragment {
    public String data_current_search = null; //Current text to search
    private SegmentedGroup smgOrderByChoose;
    public int data_current_cat = 0;
    /**
     * Must be set before the view is created to hide the sort control; it is read only in
     * onCreateView.
     */
    public boolean isShowSmgOrderByChoose = true;
    private String currentOrderType = "posted_date";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_music_fragment, container, false);
        smgOrderByChoose = (SegmentedGroup) rootView.findViewById(R.id.smgOrderByChoose);
        smgOrderByChoose.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rdButtonNew) {
                    // Reloads only when the sort key actually changes, so re-selecting the current
                    // sort does nothing.
                    if (!currentOrderType.equalsIgnoreCase("posted_date")) {
                        currentOrderType = "posted_date";
                        loadListMusic(data_current_cat);
                    }
                } else {
                    if (!currentOrderType.equalsIgnoreCase("downloaded")) {
                        currentOrderType = "downloaded";
                        loadListMusic(data_current_cat);
                    }
                }
            }
        });
        if (!isShowSmgOrderByChoose) {
            smgOrderByChoose.setVisibility(View.GONE);
        }

        super.onCreateView(inflater, container, savedInstanceState, rootView);

        // The first page for data_current_cat (0 unless set earlier) is requested as soon as the
        // view exists.
        loadListMusic(data_current_cat);

        return rootView;
    }

    @Override
    protected String getPostData() {
        // Non-null search text is sent as the POST body; null keeps plain GET requests.
        return data_current_search;
    }

    @Override
    protected View getNoResultView() {
        return null;
    }

    /**
     * Load list music from category type.
     * @param cat Category type number.
     */
    public void loadListMusic(int cat) {
        data_current_cat = cat;
        data_current_query = "act=song-list&type=" + cat + "&orderby=" + currentOrderType + "&ordertype=desc";

        loadNewListMusic();
    }

    /**
     * Load list music from category.
     * @param cat Category to load its music.
     */
    public void loadListMusic(LeftMenuAdapter.Category cat) {
        try {
            // A non-numeric ref throws here; the catch below logs it and nothing is loaded.
            data_current_cat = Integer.parseInt(cat.ref);

            // Sort labels change only when the app language is "la"; other languages keep their
            // current labels.
            if (SharedpreferencesManager.getLanguage(getActivity()).equals("la")) {
                if (cat.needChangeNewHot) {
                    Log.i("ListMusicFragment", "NEED_CHANGE_NEW_HOT:true");
                    ((RadioButton) smgOrderByChoose.getChildAt(0)).setText("\u0ea1\u0eb2\u0ec3\u0edd\u0ec8");
                    ((RadioButton) smgOrderByChoose.getChildAt(1)).setText("ແນະນຳ");
                } else {
                    ((RadioButton) smgOrderByChoose.getChildAt(0)).setText(getString(R.string.NEW));
                    ((RadioButton) smgOrderByChoose.getChildAt(1)).setText(getString(R.string.HOT));
                }
            }
            data_current_query = "act=song-list&type=" + data_current_cat + "&orderby=" + currentOrderType + "&ordertype=desc";
            loadNewListMusic();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets category and query without calling loadNewListMusic, so the list stays as it is until a
     * later load; a non-numeric ref throws to the caller.
     */
    public void setListMusic(LeftMenuAdapter.Category cat) {
        data_current_cat = Integer.parseInt(cat.ref);

        if (cat.needChangeNewHot) {
            ((RadioButton) smgOrderByChoose.getChildAt(0)).setText("NEW1");
            ((RadioButton) smgOrderByChoose.getChildAt(1)).setText("HOT1");
        }

        data_current_query = "act=song-list&type=" + data_current_cat + "&orderby=" + currentOrderType + "&ordertype=desc";
    }
}
