package com.galmetor.libs.countrycodespicker;

/**
 * One country of the picker: its ISO code, its display name and its dialling code.
 */
public class CountryEntry {
    private String countryCode;
    private String countryName;
    private String countryCodeNumber;

    public CountryEntry(String countryCode, String countryName, String countryCodeNumber) {
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.countryCodeNumber = countryCodeNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCodeNumber() {
        return countryCodeNumber;
    }
}
