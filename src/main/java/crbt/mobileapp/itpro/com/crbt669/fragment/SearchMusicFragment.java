/*
 * Activity that opens a song search: it reads the search term from the starting intent, gives a
 * new ListMusicFragment the query "search=<term>" with the sort-choice option turned off, puts it
 * in the container and shows the term as the title. The Up button finishes the activity; other
 * menu items go to the base class.
 */
package crbt.mobileapp.itpro.com.crbt669.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.activity.BaseActivity;

public class SearchMusicFragment extends BaseActivity {
    private ListMusicFragment listMusicSong;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_search_music);
        FragmentManager fragmentManager = getSupportFragmentManager();
        




        // The starting intent must carry a "search_value" string; without extras or that key,
        // getExtras or value.length() throws.
        String value=getIntent().getExtras().getString("search_value");
        Log.i("devtag", "value="+value);
        Log.i("devtag", "search leng="+value.length());
        listMusicSong=new ListMusicFragment();
        // Both fields are set before the transaction is committed, so the fragment has them when
        // it builds its list. For the term "rock" the query becomes "search=rock".
        listMusicSong.data_current_search="search="+value;
        listMusicSong.isShowSmgOrderByChoose=false;
        fragmentManager.beginTransaction().replace(R.id.container,listMusicSong ).commit();

        getSupportActionBar().setTitle(value);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_music, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Clears the inherited needCheckPascode flag before the activity finishes.
                needCheckPascode=false;
                finish();
                handled=true;
                break;
            default:
                handled=super.onOptionsItemSelected(item);

        }
        return handled;

    }
}
