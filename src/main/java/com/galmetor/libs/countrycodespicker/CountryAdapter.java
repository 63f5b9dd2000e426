/*
 * Shows countries as rows of flag plus name and narrows them by a case-insensitive prefix of the
 * country name. The list given to the constructor is kept as the search source, while the
 * ArrayAdapter's own item list holds what is displayed; the constructor adds nothing, so callers
 * must fill that list with addAll. getFilter().filter runs performFiltering over the full list,
 * then publishResults swaps the displayed items. countMatches applies the same prefix test at
 * once, so a caller can check for hits before filtering.
 */
package com.galmetor.libs.countrycodespicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * an ArrayAdapter which displays the country flag and the country name
 * @see View
 */
public class CountryAdapter extends ArrayAdapter<CountryEntry> implements Filterable {
    private Context context;
    private List filteredCountries;
    /**
     * Full source list for both the filter and countMatches; the adapter never adds to or removes
     * from it, so replacing the displayed items loses no country.
     */
    private ArrayList<CountryEntry> countries;
    private CountryFilter filter;

    public CountryAdapter(Context context, int textViewResourceId, ArrayList<CountryEntry> countries) {
        super(context, textViewResourceId);
        this.context = context;

        this.countries = countries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryEntry cEntry = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are recycled: a new row is inflated and its two views are cached in a ViewHolder
        // stored as the view's tag, and a reused row gets that holder back, so findViewById runs
        // once per row view.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(Resources.Layout.flags_country_codes, null);
            holder = new ViewHolder();
            holder.flag=(ImageView) convertView.findViewById(Resources.Id.flag);
            holder.countryName=(TextView) convertView.findViewById(Resources.Id.country_name);



            convertView.setTag(holder);

        } else holder = (ViewHolder) convertView.getTag();
        holder.countryName.setText(cEntry.getCountryName());

        try {
            // The flag is read from assets at Flags/<country code>.png, for example Flags/DE.png
            // for code DE; if the file cannot be opened, the IOException is caught and printed and
            // the ImageView is not updated.
            InputStream ims = context.getAssets().open("Flags/"+cEntry.getCountryCode()+".png");
            Drawable d = Drawable.createFromStream(ims, null);
            ims.close();
            // set image to ImageView
            holder.flag.setImageDrawable(d);
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }



        return convertView;

    }

    @Override
    public int getCount() {
        return super.getCount();

    }


    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CountryFilter();
        }

        return filter;
    }
    //function to count the elements that match the filter
    public int countMatches(String filterStr){
        // Null or empty text returns 0 matches, even though the filter shows every country for the
        // same input.
        if(null == filterStr || filterStr.length() <= 0){
           return 0;
        }
        ArrayList<CountryEntry> tempList=new ArrayList<CountryEntry>();
        // search for country within the original list if text matches.
        for(int i = 0;i < countries.size() ; i++){
            // Prefix test that ignores case: "ger" matches "Germany" but not "Algeria", and a
            // filter longer than the name never matches because regionMatches then returns false.
            if ( countries.get(i).getCountryName().regionMatches(true, 0, filterStr, 0, filterStr.length()) ){
                tempList.add(countries.get(i));
            }
        }


        return tempList.size();
    }




    //ViewHolder pattern to optimize run
    private class ViewHolder {
        ImageView flag;
        TextView countryName;



    }
    private class CountryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (null != constraint && constraint.length() > 0) {
                ArrayList<CountryEntry> tempList=new ArrayList<CountryEntry>();
                // search for country within the original list if text matches.
                for(int i = 0;i < countries.size() ; i++){
                    if ( countries.get(i).getCountryName().regionMatches(true, 0, constraint.toString(), 0, constraint.length()) ){
                        tempList.add(countries.get(i));
                    }
                }


                results.count=tempList.size();
                results.values=tempList;

            } else {
                // An empty or null constraint yields the whole source list, which is how clearing
                // the search text brings every country back.
                results.count=countries.size();
                results.values=countries;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            filteredCountries = (ArrayList) results.values;
            notifyDataSetChanged();
            // clear and addAll act on the adapter's own item list, not on countries, so later
            // searches still scan every country.
            clear();
            addAll(filteredCountries);
            notifyDataSetChanged();


        }
    }
}
