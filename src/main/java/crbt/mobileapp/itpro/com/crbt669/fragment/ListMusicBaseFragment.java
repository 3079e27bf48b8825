/*
 * Abstract base for screens that show a paged, swipeable list of songs loaded from the server
 * through VolleyJson. onCreateView wires an adapter over data_list into the subclass's
 * SwipeListView and hooks up scrolling and pull-to-refresh, and onViewCreated adds a small player
 * fragment given the same list. loadNewListMusic resets paging and calls loadPageData, which
 * builds the query from getRequestQuery and sends GET or POST depending on getPostData. Reaching
 * the end of the list asks for the next page while data_is_loading and data_no_more are both
 * false. onDoneRequest appends parsed songs and updates those flags, onErrorRequest shows a
 * network dialog and unlocks loading, and the swipe callbacks track the open row in
 * currentOpenList.
 */
package crbt.mobileapp.itpro.com.crbt669.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.adapter.ListMusicAdapterNew;
import crbt.mobileapp.itpro.com.crbt669.adapter.holder.SongHolder;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;
import crbt.mobileapp.itpro.com.crbt669.app.VolleyJson;
import crbt.mobileapp.itpro.com.crbt669.model.SongInformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The abstract class that's support display list music view.
 */
public abstract class ListMusicBaseFragment extends Fragment implements SwipeListViewListener,
        VolleyJson.VolleyJsonDoneRequestAction, ListMusicAdapterNew.ListMusicAdapterNewCallBack {

    /**
     * Page size sent as the limit parameter; a page shorter than this marks the end of the data.
     */
    protected int data_limit = 30; //Limit query music
    /**
     * One-based index of the next song to fetch; loadPageData derives the page number from it.
     */
    private int data_current_start = 1; //Start index of music list
    /**
     * Blocks overlapping page loads from the scroll listener and onLastListItem.
     */
    private boolean data_is_loading = false;
    /**
     * Set once a short or empty page arrives; cleared only by loadNewListMusic.
     */
    private boolean data_no_more = false;
    protected List<SongInformation> data_list;
    protected ListMusicAdapterNew adapter;
    /**
     * Tag of the in-flight VolleyJson request, or null when none; used to cancel it.
     */
    protected String currentTagRequest;
    /**
     * Names the kind of request in flight so the response and error handlers know which handling
     * applies; only 'loadListMusic' is handled here.
     */
    protected String currentHttpRequest;

    private int currentScrollState;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;

    public SmallPlayerFragment playerFragment;
    /**
     * Position of the currently opened swipe row, -1 when none is tracked.
     */
    public int currentOpenList = -1;

    /**
     * Optional; pull-to-refresh is wired only if this is non-null when onCreateView runs.
     */
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    protected abstract String getRequestQuery();
    protected abstract String getPostData();
    protected abstract View getNoResultView();
    protected abstract ProgressDialog getProgressDialog();
    protected abstract SwipeListView getSwipelistview();
    protected abstract int getRowResourceID();
    protected abstract int getOffsetLeft();
    protected abstract ProgressBar getPrLoadingMusicList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A fresh list and adapter are built on each view creation, so earlier results are
        // dropped.
        data_list = new ArrayList<>();
        adapter = new ListMusicAdapterNew(getActivity(), getRowResourceID(), data_list);
        adapter.callback = this;

        getSwipelistview().setSelected(false);
        getSwipelistview().setSwipeMode(3);
        getSwipelistview().setOffsetLeft(getOffsetLeft()); // left side offset
        getSwipelistview().setAnimationTime(200);

        getSwipelistview().setAdapter(adapter);

        getSwipelistview().setFastScrollEnabled(false);
        getSwipelistview().setSwipeListViewListener(this);
        getSwipelistview().setSwipeOpenOnLongPress(false);

        getSwipelistview().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Because && binds tighter than ||, this closes open rows when the first visible
                // item changes while a row is open, or on any scroll callback while row 0 is open.
                if (currentFirstVisibleItem != firstVisibleItem && currentOpenList != -1 || currentOpenList == 0) {
                    getSwipelistview().closeOpenedItems();
                    currentOpenList = -1;
                }

                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
            }

            private void isScrollCompleted() {
                // Example: with 30 songs loaded, first visible item 22 and 8 items visible, 22 + 8
                // = 30 reaches the list size, so once scrolling is idle the next page is
                // requested.
                if (currentVisibleItemCount + currentFirstVisibleItem >= data_list.size()
                        && currentScrollState == SCROLL_STATE_IDLE) {
                    if (!data_is_loading && !data_no_more) {
                        loadPageData();
                    }
                }
            }
        });

        // Hidden until a load finishes with no results.
        if (getNoResultView() != null) {
            getNoResultView().setVisibility(View.GONE);
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The swipe spinner stops at once; loadPageData shows the list's own loading
                    // bar instead.
                    mSwipeRefreshLayout.setRefreshing(false);
                    refreshData();
                }
            });
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        playerFragment = new SmallPlayerFragment();
        playerFragment.setSongList(data_list);
        playerFragment.setLvListMusic(getSwipelistview());

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out whatever is in the smallPlayerFragment container, so recreating the
        // view does not stack players.
        fragmentTransaction.replace(R.id.smallPlayerFragment, playerFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onDetach() {
        // Cancels any pending tagged request when the fragment leaves its activity.
        if (currentTagRequest != null) {
            VolleyJson.cancelRequest(currentTagRequest);
        }

        super.onDetach();
    }

    /**
     * Call this method to only refresh music list list.
     */
    public void refreshData() {
        loadNewListMusic();
    }

    /**
     * Load new music list
     */
    public void loadNewListMusic() {
        // Start index 1 makes loadPageData request page 1.
        data_current_start = 1;
        data_list.clear();
        // Notified right away so the list empties before the network answers.
        adapter.notifyDataSetChanged();
        data_no_more = false;
        loadPageData();
    }

    /**
     * Load a page of music list after get the first page. A page includes (data_limit) item.
     */
    private void loadPageData() {
        currentHttpRequest = "loadListMusic";
        data_is_loading = true;
        if (getNoResultView() != null) {
            getNoResultView().setVisibility(View.GONE);
        }
        getPrLoadingMusicList().setVisibility(View.VISIBLE);

        Resources res = getActivity().getResources();
        String rsaPublicKey = res.getString(R.string.RSA_PUBLICK_KEY);
        String server_host = res.getString(R.string.SERVER_HOST);

        // Example with data_limit 30: start 1 gives page 1; after a full page start is 31, so 31 /
        // 30 + 1 = 2; after two full pages start 61 gives page 3.
        int page = data_current_start / data_limit + 1;
        String requestQuery;
        // Adds the user's stored phone number only when the subclass query lacks its own phone
        // parameter, so it is not sent twice.
        if (!getRequestQuery().contains("&phone")) {
            requestQuery = getRequestQuery() + "&page=" + page + "&limit="
                    + data_limit + "&phone="
                    + SharedpreferencesManager.getPhoneNumber(getActivity());
        } else {
           requestQuery = getRequestQuery() + "&page=" + page + "&limit="
                    + data_limit;
        }
        //cancel current request
        if (currentTagRequest != null) {
            // Clearing the old tag before issuing the new request keeps currentTagRequest pointing
            // at the latest page request.
            VolleyJson.cancelRequest(currentTagRequest);
            currentTagRequest = null;
        }

        // A non-null body switches to makePostRequest; both calls return the tag stored for later
        // cancellation.
        if (getPostData() != null) {
            String requestData = getPostData();
            currentTagRequest = VolleyJson.makePostRequest(requestQuery, requestData, rsaPublicKey, server_host, this);
        } else {
            currentTagRequest = VolleyJson.makeJsonObjectRequest(requestQuery, rsaPublicKey, server_host, this);
        }
    }

    /**
     * Call this method to get the row form or simply get a view of a row in listMusic listview by position.
     *
     * @param position Position of row in listMusic to get view.
     * @return The view of the (position)-th row in listMusic.
     */
    public View getViewByPosition(int position) {
        final int firstListItemPosition = getSwipelistview().getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + getSwipelistview().getChildCount() - 1;
        View childAt;
        // Rows on screen are reused directly; a row off screen gets a new view built by the
        // adapter with no recycled view, which is not attached to the list. Example: first visible
        // 10 with 5 children gives last 14, so position 12 maps to child index 2.
        if (position < firstListItemPosition || position > lastListItemPosition) {
            childAt = getSwipelistview().getAdapter().getView(position, null, getSwipelistview());
        } else {
            final int childIndex = position - firstListItemPosition;
            childAt = getSwipelistview().getChildAt(childIndex);
        }

        return childAt;
    }

    public SongHolder getSongHolderByPosition(int pos) {
        View row = getViewByPosition(pos);
        // Relies on the adapter storing a SongHolder as each row's tag.
        return (SongHolder) row.getTag();
    }

    /**
     * On done Volley Json request. Response of request is JsonObject
     *
     * @param response JSONObject response of server.
     */
    @Override
    public void onDoneRequest(JSONObject response) {
        try {
            // Only page-load responses are handled; other request kinds pass through untouched.
            if (currentHttpRequest.equalsIgnoreCase("loadListMusic")) {
                currentTagRequest = null;
                getPrLoadingMusicList().setVisibility(View.INVISIBLE);
                // A 'result' key means success; without it the response is treated as a server
                // error and checked for an errorcode.
                if (response.has("result")) {
                    JSONArray result = null;
                    // If 'result' is not an array, result stays null and the response is handled
                    // like an empty page.
                    try {
                        result = response.getJSONArray("result");
                    } catch (Exception ex) {
                    }
                    if (result != null && result.length() > 0) {
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject obj = (JSONObject) result.get(i);
                            String id = obj.getString("id");
                            String lname = obj.getString("lname");
                            String path = obj.getString("path");
                            String tone_code = obj.getString("tone_code");
                            int downloaded = obj.getInt("downloaded");
                            int listended = obj.getInt("listended");
                            String singername = obj.getString("singername");
                            String singerimage = obj.getString("singerimage");
                            String price = obj.getString("price");
                            // Operator-specific prices are optional and default to an empty
                            // string.
                            String price_etl = "";
                            if (obj.has("price_etl"))
                                price_etl = obj.getString("price_etl");
                            String price_unitel = "";
                            if (obj.has("price_unitel"))
                                price_unitel = obj.getString("price_unitel");

                            // A song is active unless setting_type is exactly "0"; isRecording is
                            // true only when is_recording is exactly "1".
                            int active = 1;
                            if (obj.has("setting_type")) {
                                if (obj.getString("setting_type").equals("0"))
                                    active = 0;
                            }
                            boolean isRecording = false;
                            if (obj.has("is_recording")) {
                                if (obj.getString("is_recording").equals("1"))
                                    isRecording = true;
                            }

                            SongInformation songinfo = new SongInformation(
                                    id, lname, path, tone_code,
                                    downloaded, listended, singername,
                                    singerimage, price, price_etl, price_unitel, active, isRecording);

                            data_list.add(songinfo);
                        }

                        adapter.notifyDataSetChanged();
                        data_is_loading = false;
                        // Example: 30 songs arrive with start 1, so start becomes 31 and the next
                        // request asks for page 2.
                        data_current_start += result.length();

                        //Check if loaded all data in db.
                        if (result.length() < data_limit) {
                            // Example: with limit 30, a page of 12 songs stops further page
                            // requests.
                            data_no_more = true;
                        }

                    } else { // no more data
                        // An empty page ends paging and shows the no-result view; the check below
                        // hides it again if earlier pages loaded songs.
                        data_is_loading = false;
                        data_no_more = true;
                        if (getNoResultView() != null) {
                            getNoResultView().setVisibility(View.VISIBLE);
                        }
                    }

                    if (getNoResultView() != null && !data_list.isEmpty()) {
                        getNoResultView().setVisibility(View.GONE);
                    }
                } else {
                    // A response without 'result' shows the no-result view and may raise an alert
                    // chosen by errorcode.
                    if (getNoResultView() != null) {
                        getNoResultView().setVisibility(View.VISIBLE);
                    }
                    if (response.has("errorcode")) {
                        String errorcode = response.getString("errorcode");
                        String alertText = null;
                        // Code "1" is silent, "2", "8" and "15" each map to their own message, and
                        // any other code shows nothing.
                        if (errorcode.equals("1")) {
                            // no alert for this code
                        } else if (errorcode.equals("2")) {
                            alertText = getString(R.string.DOWNLOAD_SERVER_ERROR);
                        } else if (errorcode.equals("8")) {
                            alertText = getString(R.string.DOWNLOAD_LOGGED_BY_OTHER);
                        } else if (errorcode.equals("15")) {
                            alertText = getString(R.string.YOU_NOT_REGISTER);
                        }
                        if (alertText != null) {
                            CommonMethod.showErrMessageDialog(getActivity(), alertText, "");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any JSON error inside the handler is only logged.
            ex.printStackTrace();
        }
    }

    /**
     * On done Volley Json request. Response of request is JsonArray
     *
     * @param response JSONArray response of server.
     */
    @Override
    public void onDoneRequest(JSONArray response) {
    }

    @Override
    public void onErrorRequest(Exception ex) {
        ex.printStackTrace();
        // Subclasses without a progress dialog return null, so it is checked before dismissing.
        if (getProgressDialog() != null) {
            getProgressDialog().dismiss();
        }
        String errorText;
        // Timeouts and unparseable responses count as server errors; every other failure is
        // reported as no network.
        if (ex instanceof TimeoutError) {
            errorText = getString(R.string.SERVER_ERROR);
        } else if (ex instanceof ParseError) {
            errorText = getString(R.string.SERVER_ERROR);
        } else {
            errorText = getString(R.string.NONETWORK);
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.NETWORK));
        alertDialog.setMessage(errorText);
        alertDialog.setPositiveButton(getString(R.string.CONTINUE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();

        currentTagRequest = null;
        // A failed page ends the load, so scrolling to the end tries that page again.
        if (currentHttpRequest.equalsIgnoreCase("loadListMusic")) {
            data_is_loading = false;
            getPrLoadingMusicList().setVisibility(View.INVISIBLE);
        }

        // In debug mode a second dialog shows the raw exception message.
        if (SharedpreferencesManager.isDebug) {
            AlertDialog.Builder a_builder = new AlertDialog.Builder(getActivity());
            a_builder.setTitle("ERROR");
            a_builder.setMessage("MAKE Json Req Err:" + ex.getMessage());
            a_builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            a_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            a_builder.show();
        }
    }

    /**
     * Called when a row on listMusic is opened. Only one row is kept open at a time.
     *
     * @param position    position of the listMusic.
     * @param toRight whether the row was opened to the right side
     */
    @Override
    public void onOpened(int position, boolean toRight) {
        // Opening a different row animates the previously open one closed, so one row stays open
        // at a time.
        if (currentOpenList != -1 && currentOpenList != position) {
            getSwipelistview().closeAnimate(currentOpenList);
        }
        currentOpenList = position;
    }

    @Override
    public void onClosed(int position, boolean fromRight) {

    }

    @Override
    public void onListChanged() {

    }

    @Override
    public void onMove(int position, float x) {

    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {
    }

    @Override
    public void onStartClose(int position, boolean right) {
    }

    @Override
    public void onClickFrontView(int position) {
        // Tapping a row's front closes all open rows, opens the tapped one and clears the tracked
        // position.
        getSwipelistview().closeOpenedItems();
        getSwipelistview().openAnimate(position); //when you touch front view it will open

        currentOpenList = -1;
    }

    @Override
    public void onClickBackView(int position) {
        getSwipelistview().closeAnimate(position);//when you touch back view it will close
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
    }

    @Override
    public int onChangeSwipeMode(int position) {
        return -1;
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {
    }

    @Override
    public void onChoiceStarted() {
    }

    @Override
    public void onChoiceEnded() {
    }

    @Override
    public void onFirstListItem() {
    }

    @Override
    public void onLastListItem() {
        // Second trigger for the next page, reported by the swipe list itself; the same flags
        // prevent a duplicate or needless load.
        if (!data_is_loading && !data_no_more) {
            loadPageData();
        }
    }
}
