/*
 * Builds the two-level navigation menu for an expandable list from numbered string resources, and
 * renders its rows. prepareData walks indices upward from 1, turning navi_CATi into a section
 * header or navi_menui into a menu item with its ref, icon and flags. getSubMenuItem collects each
 * item's numbered sub-entries into a map keyed by the parent Category. The first index that has
 * neither resource ends the scan, so the numbering must have no gaps. Login state from
 * CommonMethod.checkLogin is read both while titles are built and while rows are drawn.
 */
package crbt.mobileapp.itpro.com.crbt669.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import crbt.mobileapp.itpro.com.crbt669.R;
import crbt.mobileapp.itpro.com.crbt669.Util.CommonMethod;
import crbt.mobileapp.itpro.com.crbt669.app.SharedpreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LeftMenuAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<Category> _listDataHeader; // header titles
    private HashMap<Category, List<Category>> _listDataChild;
    /**
     * One menu entry: a section header when isCatSplit is true, otherwise an item. ref starts as
     * -1 and is overwritten from resources, where it becomes null if no matching _ref string
     * exists.
     */
    public static class Category {
        public String mTitle;
        public boolean isCatSplit;
        public String ref="-1";
        public Drawable imgIcon;
        public boolean isNeedCheckLogin=false;
        public boolean needChangeNewHot=false;
        Category(String title) {
            mTitle = title;
            isCatSplit = false;
        }
        Category(String title,boolean isCatSplit) {
            mTitle = title;
            this.isCatSplit = isCatSplit;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality uses only the title and the header flag, because Category objects serve as
            // keys in the child map.
            if (obj instanceof Category) {
                // Check if arguments refer to the same object
                if (obj == this)
                    return true;
                Category other = (Category) obj;

                // Check if required fields are equal
                return this.mTitle.equals(other.mTitle)
                        && this.isCatSplit == other.isCatSplit;

            }
            return false;
        }

        // Compute a hashcode according to the equals contract
        @Override
        public int hashCode() {
            // A constant gives equal objects equal hashes, as HashMap requires, at the cost of
            // every key sharing one bucket.
            return 1; // Not so performant but contract compliant
        }

        @Override
        public String toString() {
            return "mTitle:"+mTitle+",ref:"+ref+",imgIcon:"+imgIcon;
        }
    }
    public LeftMenuAdapter(Context context) {
        this._context = context;
        prepareData();
    }
    private String getResource(String res) {
        // Looks the name up at run time among the app package's string resources; getIdentifier
        // returns 0 for an unknown name, which becomes null here and ends the scanning loops.
        int resid = _context.getResources().getIdentifier(res, "string", "crbt.mobileapp.itpro.com.crbt669");

        if( resid != 0x0 ) {
            return  _context.getResources().getString(resid);
        } else {
            return null;
        }
    }
    private Drawable getResource_Drawable(String res) {
        int resid = _context.getResources().getIdentifier(res, "drawable", "crbt.mobileapp.itpro.com.crbt669");

        if( resid != 0x0 ) {
            return  _context.getResources().getDrawable(resid);
        } else {
            return null;
        }
    }
    private void getSubMenuItem(int i,Category parentCat){
        boolean continueNext = true;
        List<Category> subItems = new ArrayList<>();
        // Sub-entries are read as navi_menu{i}_sub1, _sub2 and so on, stopping at the first
        // missing number or after 99.
        for(int j=1;continueNext && j<100;j++){
            String tmp = getResource("navi_menu"+i+"_sub"+j);
            if (tmp != null) {
                Category subItem = new Category(tmp);
                subItem.ref = getResource("navi_menu"+i+"_sub"+j+"_ref");
                tmp = getResource("NEED_CHANGE_NEW_HOT"+i+"_"+j);
                if(tmp!=null && tmp.equals("true")){
                    subItem.needChangeNewHot = true;
                }
                // The parent's login flag is also set here, once per sub-entry, from the same
                // NEED_CHECK_LOGIN{i} resource that prepareData reads.
                tmp = getResource("NEED_CHECK_LOGIN"+i);
                if(tmp != null && tmp.equals("true")){
                    parentCat.isNeedCheckLogin = true;
                }
                subItems.add(subItem);
            }else{
                continueNext = false;
            }
        }
        // Items without sub-entries get no map entry, which getChildrenCount reports as zero
        // children.
        if(subItems.size()>0) {
            this._listDataChild.put(parentCat, subItems);
        }
    }

    public Category getFirstMenu(){
        // Returns the first non-header entry whose ref parses as an int of at least zero, or null
        // if there is none. For refs -102, null and 7 in that order, the first is skipped as
        // negative, the second because parseInt throws, and the third is returned.
        Category foundCategory = null;
        for(Category cat:_listDataHeader){
            if(cat!=null && !cat.isCatSplit){
                // Only accept a numeric, non-negative ref
                try{
                    int ref = Integer.parseInt(cat.ref);
                    if(ref<0){
                        // Ignore special MenuID
                        continue;
                    }
                    foundCategory = cat;
                    break;
                }catch (Exception ex){}
            }
        }
        return foundCategory;
    }

    private void prepareData() {
        this._listDataHeader = new ArrayList<>();
        this._listDataChild = new HashMap<>();
        boolean continueNext = true;
        // Each index checks the header name first, so a header and an item cannot share a number.
        // For example, navi_CAT1, navi_menu2 and navi_menu3 with nothing at index 4 yield three
        // groups.
        for(int i=1;continueNext && i<100;i++){
            String tmp = getResource("navi_CAT"+i);
            if(tmp!=null){
                Category category = new Category(tmp,true);
                tmp = getResource("navi_CAT"+i+"_REF");
                // A header ref of -9999 appends the saved phone number to its title.
                if(tmp!=null && tmp.equals("-9999")){
                    // Show phone number
                    category.mTitle = category.mTitle + " (" + SharedpreferencesManager.getPhoneNumber(this._context) + ") ";
                }
                this._listDataHeader.add(category);
            }else{
                tmp = getResource("navi_menu"+i);
                if(tmp!=null){
                    Category category = new Category(tmp,false);
                    String ref = getResource("navi_menu"+i+"_ref");
                    category.ref = ref;
                    String img = getResource("navi_menu"+i+"_img");
                    if(img!=null){
                        category.imgIcon = getResource_Drawable(img);
                    }
                    tmp = getResource("NEED_CHANGE_NEW_HOT"+i);
                    if(tmp!=null && tmp.equals("true")){
                        category.needChangeNewHot = true;
                    }
                    tmp = getResource("NEED_CHECK_LOGIN"+i);
                    if(tmp!=null && tmp.equals("true")){
                        category.isNeedCheckLogin = true;
                    }
                    // An item with ref -102 is titled NAV_LOGIN while the user is not logged in.
                    // The title is settled before getSubMenuItem uses the Category as a map key,
                    // which matters because equals compares titles.
                    if(ref!=null && ref.equals("-102") && !CommonMethod.checkLogin(this._context)){
                        category.mTitle = this._context.getString(R.string.NAV_LOGIN);
                    }
                    this._listDataHeader.add(category);
                    // Add sub menu item
                    getSubMenuItem(i,category);
                }else{
                    continueNext = false;
                }
            }
        }
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<Category> childs= this._listDataChild.get(this._listDataHeader.get(groupPosition));
        return childs == null ? 0:childs.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and they stay fixed because the lists are built only once, in
        // the constructor.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        Category catHeader = (Category) getGroup(groupPosition);

        LayoutInflater infalInflater = (LayoutInflater) this._context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;

        // convertView is ignored and a fresh row is inflated on each call, with the header or item
        // layout chosen by isCatSplit.
        if(catHeader.isCatSplit) {
            v = infalInflater.inflate(R.layout.navigation_menu_header, null);
        } else {
            v = infalInflater.inflate(R.layout.navigation_menu_item, null);
        }
        if(catHeader.imgIcon!=null){
            ImageView imageView = (ImageView) v.findViewById(R.id.navigation_menu_item_imgIcon);
            imageView.setImageDrawable(catHeader.imgIcon);
        }
        TextView lblListHeader = (TextView) v.findViewById(R.id.lbMenuItem);
        lblListHeader.setText(catHeader.mTitle);
        // Entries that need login are grayed while CommonMethod.checkLogin is false; the check
        // runs on every draw, so it follows the current login state.
        if(catHeader.isNeedCheckLogin){
            if(!CommonMethod.checkLogin(_context)){
                lblListHeader.setTextColor(Color.GRAY);
            }
        }
        return v;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Category childCategory = (Category) getChild(groupPosition, childPosition);

        // Sub-item rows share one layout, so a recycled view is reused and only its text is reset.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.navigation_menu_sub_item, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lbMenuItem);

        txtListChild.setText(childCategory.mTitle);
        return convertView;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
