/*
 * A dialog fragment that rebuilds the country list each time its view is created, shows it through
 * CountryAdapter under a search box, and reports the tapped country to a listener. Each name is
 * the default Locale's display name for an entry of CountryData.countryCodes, paired by index with
 * CountryData.dialCodes. Each edit of the search box first asks countMatches whether the text has
 * any hit; when it has none, the last character is removed instead of showing an empty list. The
 * host must call setOnCountrySelectedListener before any row is tapped.
 */
package com.galmetor.libs.countrycodespicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * CountryCodeDialog dialog
 * @see DialogFragment
 */
public class CountryCodeDialog extends DialogFragment implements  AdapterView.OnItemClickListener, Serializable {


    public static EditText searchInput;
    private ListView countryList;
    private ArrayList<String> countryNames;//list of all countries names
    private ArrayList<CountryEntry> countries;//contain all countries data

    //An interface to be implemented by whoever wants to receive the selected country
    public interface OnCountrySelectedListener {

        void  onCountrySelected(String countryCodeNumber, String countryCode, String countryName);
    }

    private OnCountrySelectedListener listener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //get a list of all countries names

        countryNames=new ArrayList<>();
        countries=new ArrayList<>();
        for(int i=0;i<CountryData.countryCodes.length;i++){
            // A Locale with an empty language and only a country gives that country's name in the
            // device's language, for example Germany for DE under an English default locale.
            Locale locale=new Locale("",CountryData.countryCodes[i]);
            String newCountry=locale.getDisplayCountry();
            countryNames.add(newCountry);

        }

        //create a list of CountryEntry Models
        for(int i=0;i<CountryData.countryCodes.length;i++){
            // countryCodes and dialCodes are read as parallel arrays by the same index i, so
            // dialCodes needs at least as many entries as countryCodes.
            final CountryEntry countryEntry=new CountryEntry(CountryData.countryCodes[i],countryNames.get(i),CountryData.dialCodes[i]);
            countries.add(countryEntry);
        }

        View v = inflater.inflate(Resources.Layout.country_code_fragment, null, false);
        countryList=(ListView)v.findViewById(Resources.Id.country_list);
        searchInput=(EditText)v.findViewById(Resources.Id.inputSearch);

        final CountryAdapter adapter=new CountryAdapter(getActivity(),Resources.Layout.flags_country_codes,countries);
        countryList.setAdapter(adapter);
        countryList.setTextFilterEnabled(true);
        // The adapter's constructor adds no items, so this addAll is what fills the list shown at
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
                    // Use the filter for search when list contain some element.
                    adapter.getFilter().filter(arg0.toString());
                }else{
                    // no match: drop the last typed character
                    String remainingText="";
                    if(arg0.length()>0) {
                        // setText calls afterTextChanged again with the shorter text before this
                        // call goes on: typing "Gex" leaves "Ge", the nested call filters by "Ge",
                        // and this call then filters by "Ge" once more.
                        searchInput.setText(arg0.toString().substring(0, (arg0.toString().length() - 1)));
                        searchInput.setSelection(searchInput.getText().length());
                        remainingText=searchInput.getText().toString();

                    }
                    // For an empty field remainingText stays "", which restores the full list.
                    adapter.getFilter().filter(remainingText);

                }

            }
        });


        //making title invisible

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return v;


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }


    @Override
    public void onStart() {
        super.onStart();
            Dialog d = getDialog();
            if (d != null) {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // The dialog window exists by onStart, so its size is set here: the full screen
                // width, and only as tall as its content.
                d.getWindow().setLayout(width, height);
            }

    }



    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Position i refers to the rows currently shown after filtering, so the entry is taken
        // from the adapter rather than from countries.
        CountryEntry countryEntry=(CountryEntry)adapterView.getAdapter().getItem(i);
        // listener is called without a null check, so it must be set before a row can be tapped.
        listener.onCountrySelected(countryEntry.getCountryCodeNumber(), countryEntry.getCountryCode(), countryEntry.getCountryName());
        dismiss();
        // Clearing the text fires afterTextChanged with an empty string; countMatches returns 0,
        // so the filter receives "" and shows the full list again.
        searchInput.setText("");
    }

    /**
     * Sets the listener that receives the data of the selected country
     */
    public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
        this.listener=listener;
    }


}
