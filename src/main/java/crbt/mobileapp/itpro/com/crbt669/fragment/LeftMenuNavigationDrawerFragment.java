/*
 * Builds the drawer's menu list and turns clicks on it into selections for the host activity. The
 * host must implement NavigationDrawerCallbacks and must call setUp after the view is created,
 * because setUp uses the adapter built in onCreateView. Group clicks pass through a split check, a
 * login check and an expand check before selectItem; child clicks go straight to selectItem.
 * selectItem closes the drawer and then notifies the activity. Until setUp runs, mDrawerLayout is
 * null, so isDrawerOpen is false and selections do not try to close a drawer.
 */
package crbt.mobileapp.itpro.com.crbt669.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.Util.DialogBuilder;
import crbt.mobileapp.itpro.com.crbt669.activity.WelcomeScreenActivity;
import crbt.mobileapp.itpro.com.crbt669.adapter.LeftMenuAdapter;

/**
 * The navigation drawer of MainScreenActivity. It
 * shows LeftMenuAdapter in an ExpandableListView and hands the picked entry to the activity. Header rows do nothing; entries
 * that need login ask to log in while logged out.
 */
public class LeftMenuNavigationDrawerFragment extends Fragment {

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(LeftMenuAdapter.Category cat);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private LeftMenuAdapter mLeftMenuAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that the home button reaches onOptionsItemSelected below.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code instead of inflated from a layout; a null group indicator
        // hides the expand arrows.
        ExpandableListView lvMenu = new ExpandableListView(getActivity());
        lvMenu.setBackgroundColor(Color.WHITE);
        lvMenu.setGroupIndicator(null);
        mLeftMenuAdapter = new LeftMenuAdapter(getActivity());
        lvMenu.setAdapter(mLeftMenuAdapter);

        lvMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The order of checks matters. Split headers swallow the click first. The login
                // check comes before the expand check, so an entry that needs login does not
                // expand while logged out, even if it has children.
                LeftMenuAdapter.Category cat = (LeftMenuAdapter.Category) mLeftMenuAdapter.getGroup(groupPosition);
                if (cat.isCatSplit) {
                    return true;
                }
                if (cat.isNeedCheckLogin && !CommonMethod.checkLogin(getActivity())) {
                    askLogin();
                    return true;
                }
                // A group with children expands (default behaviour).
                if (mLeftMenuAdapter.getChildrenCount(groupPosition) > 0) {
                    // Returning false lets ExpandableListView expand or collapse the group itself;
                    // every other branch returns true to consume the click.
                    return false;
                }
                selectItem(cat);
                return true;
            }
        });
        lvMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Children are selected without a login check; only group entries are checked for
                // login.
                selectItem((LeftMenuAdapter.Category) mLeftMenuAdapter.getChild(groupPosition, childPosition));
                return true;
            }
        });
        return lvMenu;
    }

    public boolean isDrawerOpen() {
        // This returns false until setUp has stored the drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Wires the drawer toggle to the activity's action bar and opens the first music category.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The container view is looked up by id in the activity, so setUp must run after the
        // activity's content view contains it.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Both strings are the toggle's accessibility descriptions for opening and closing; here
        // both are the app name.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.APPNAME, R.string.APPNAME) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // MainScreenActivity.onCreateOptionsMenu shows its items only while the drawer is closed.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState is posted so it runs after the drawer has laid out and restored its open
        // state; the indicator then matches the drawer.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // The first entry is selected here, not in onCreateView, because selectItem needs the
        // drawer layout that setUp has just stored. With no first menu, nothing is shown until the
        // user picks an entry.
        LeftMenuAdapter.Category firstMenu = mLeftMenuAdapter.getFirstMenu();
        if (firstMenu != null) {
            selectItem(firstMenu);
        }
    }

    private void selectItem(LeftMenuAdapter.Category cat) {
        // The drawer is closed before the activity is notified, so whatever the activity shows
        // appears with the drawer already closing.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(cat);
        }
    }

    /**
     * Only the login button acts: it opens WelcomeScreenActivity, and the fragment does not wait
     * for or learn the result, while LATER just closes the dialog.
     */
    private void askLogin() {
        // redirect to login page.
        DialogBuilder.makeDialog(getActivity(), getActivity().getString(R.string.LOGIN_REQUIREMENT),
                getActivity().getString(R.string.LOGIN_REQUIREMEN_MSG), getActivity().getString(R.string.NAV_LOGIN),
                getActivity().getString(R.string.LATER), new DialogBuilder.DialogClick() {
                    @Override
                    public void onOkClick() {
                        Intent i = new Intent(getActivity(), WelcomeScreenActivity.class);
                        startActivity(i);
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home button to open or close the drawer; every other
        // item goes to the default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
