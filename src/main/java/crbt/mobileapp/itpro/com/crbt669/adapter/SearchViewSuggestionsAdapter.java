/*
 * Shows search suggestions from a parallel list of HintItem rather than from cursor columns: the
 * cursor supplies only the row count and position, and each row's two text views are filled from
 * the list entry at that position.
 */
package crbt.mobileapp.itpro.com.crbt669.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crbt.mobileapp.itpro.com.crbt669.R;

import java.util.List;

public class SearchViewSuggestionsAdapter extends CursorAdapter {

    private List<HintItem> items;

    public static class HintItem{
        public String lname;
        public String sname;
    }

    public SearchViewSuggestionsAdapter(Context context, Cursor cursor,List items) {
        
        // Passing false turns off automatic requery when the cursor's content changes.
        super(context, cursor, false);
        this.items = items;
    }

    public HintItem getItemAt(int position){
        return items.get(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.search_suggestion_row , parent, false);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final TextView lnameView = (TextView) view
                .findViewById(R.id.txtSearchHintLname);
        // The list must match the cursor in size and order; a cursor position past the list's end
        // throws IndexOutOfBoundsException.
        lnameView.setText(items.get(cursor.getPosition()).lname);

        final TextView singer = (TextView) view
                .findViewById(R.id.txtSearchHintsname);
        singer.setText(items.get(cursor.getPosition()).sname);
    }


}
