/*
 * A full-screen activity with the same country list and search behaviour as the dialog, which
 * returns the tapped country as its activity result rather than through a listener. onCreate
 * builds CountryEntry objects from CountryData, with names taken from Locale display names, fills
 * a CountryAdapter and hooks up the search box. On a tap it puts the dial code, country code and
 * name into an Intent under the EXTRA_ keys, sets RESULT_OK and finishes, so callers start it for
 * a result and read those keys back.
 */
package com.galmetor.libs.countrycodespicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

public class CountryListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Callers must read the extras with these exact strings, including their trailing space.
     */
    public static String EXTRA_COUNTRY_CODE_NUMBER="selectedCountryCodeNumber ";
    public static String EXTRA_COUNTRY_CODE="selectedCountryCode ";
    public static String EXTRA_COUNTRY_NAME="selectedCountryName ";
    private EditText searchInput;
    private ListView countryList;
    private ArrayList<String> countryNames;//list of all countries names
    private ArrayList<CountryEntry> countries;//contain all countries data
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(Resources.Layout.activity_country_list_activity);

        //get a list of all countries names
        countryNames=new ArrayList<>();
        for(int i=0;i<CountryData.countryCodes.length;i++){
            Locale locale=new Locale("",CountryData.countryCodes[i]);
            String newCountry=locale.getDisplayCountry();
            countryNames.add(newCountry);

        }

        //create a list of CountryEntry Models
        countries=new ArrayList<>();
        for(int i=0;i<CountryData.countryCodes.length;i++){
            // Names and dial codes are paired with country codes by the same index, so the three
            // sequences must line up entry for entry.
            final CountryEntry countryEntry=new CountryEntry(CountryData.countryCodes[i],countryNames.get(i),CountryData.dialCodes[i]);
            countries.add(countryEntry);
        }

        countryList=(ListView)findViewById(Resources.Id.country_list);

        searchInput=(EditText)findViewById(Resources.Id.inputSearch);

        final CountryAdapter adapter=new CountryAdapter(this,Resources.Layout.flags_country_codes,countries);
        countryList.setAdapter(adapter);
        countryList.setTextFilterEnabled(true);
        // The constructor adds nothing to the adapter, so this call supplies the rows shown at
        // first.
        adapter.addAll(countries);

        countryList.setOnItemClickListener(this);


        searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {


                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                    if(adapter.countMatches(arg0.toString()) > 0) {
                        // call the filter function on text change
                        adapter.getFilter().filter(arg0.toString());
                    }else{
                        // no match: drop the last typed character
                        String remainingText="";
                        if(arg0.length()>0) {
                            // setText calls afterTextChanged again with one character fewer, and
                            // that call repeats the check; for "Frx" the text drops to "Fr" and
                            // the list is filtered by "Fr".
                            searchInput.setText(arg0.toString().substring(0, (arg0.toString().length() - 1)));
                            searchInput.setSelection(searchInput.getText().length());
                            remainingText=searchInput.getText().toString();

                        }
                        // For an empty field remainingText stays "", which the filter treats as
                        // "show every country".
                        adapter.getFilter().filter(remainingText);

                    }

                }
            });






    }



    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // i indexes the filtered rows on screen, so the entry is read from the adapter, not from
        // countries.
        CountryEntry countryEntry=(CountryEntry)adapterView.getAdapter().getItem(i);
        Intent data = new Intent();
        data.putExtra(EXTRA_COUNTRY_CODE_NUMBER,countryEntry.getCountryCodeNumber());
        data.putExtra(EXTRA_COUNTRY_CODE,countryEntry.getCountryCode());
        data.putExtra(EXTRA_COUNTRY_NAME,countryEntry.getCountryName());
        setResult(RESULT_OK, data);
        // Clearing the search box fires afterTextChanged with an empty string, which filters by ""
        // and so restores the full list.
        searchInput.setText("");
        finish();

    }
}
