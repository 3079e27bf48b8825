/*
 * Shows a list of phone-number strings with one text view per row. getView inflates rowResourceID
 * when the list gives no recycled row and stores a holder with the row's TextView in the view tag.
 * Recycled rows reuse that holder and only get new text. The same list is passed to ArrayAdapter
 * and kept in listPhoneNumber, so getPhoneNumberAt and the rows read the same entries.
 */
package crbt.mobileapp.itpro.com.crbt669.RbtManager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import crbt.mobileapp.itpro.com.crbt669.R;

import java.util.List;

public class ListPhoneNumberAdapter extends ArrayAdapter {
    private Activity context;
    private int rowResourceID;

    private List<String> listPhoneNumber;

    public ListPhoneNumberAdapter(Activity context, int rowResourceID, List<String> phoneNumbers) {
        super(context, rowResourceID, phoneNumbers);

        this.context = context;
        this.rowResourceID = rowResourceID;
        this.listPhoneNumber = phoneNumbers;
    }

    public String getPhoneNumberAt(int position) {
        // Reads the list passed to the constructor, so the position must be within its size.
        return listPhoneNumber.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ListPhoneNumberHolder holder;

        // Recycling means findViewById runs once per inflated row, not on every bind.
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(rowResourceID, parent, false);

            holder = new ListPhoneNumberHolder();

            holder.txtPhoneNumber = (TextView) row.findViewById(R.id.txtPhoneNumber);

            row.setTag(holder);
        } else {
            holder = (ListPhoneNumberHolder) row.getTag();
        }
        holder.txtPhoneNumber.setText(listPhoneNumber.get(position));
        return row;
    }

    private String getFormatPrice(String price) {
        String fprice = context.getString(R.string.PRICE_FORMAT);
        try {
            fprice = fprice.replace("[price]", price.split("/")[0]);
            String time = price.split("/")[1];
            if (time.equals("1")) {
                fprice = fprice.replace("[time]", "");
            } else {
                fprice = fprice.replace("[time]", time);
            }
        } catch (Exception e) {
            return fprice;
        }
        return fprice;
    }

    class ListPhoneNumberHolder {
        TextView txtPhoneNumber;
    }
}
