package com.ixlevan.android.phoneparser;

import com.ixlevan.android.phoneparser.impl.Country;

/**
 * Phone number parser.
 * 
 */
public interface PhoneNumberParser {

	/**
	 * 
	 * Parses a phone number string.
	 * 
	 * @param phoneNumber
	 *            number to parse
	 */
	PhoneNumber parse(String phoneNumber);

	/**
	 * 
	 * Parses a phone number string into the given phone number object.
	 * 
	 * @param userSuppliedPhoneNumber
	 *            user supplied phone number
	 * @param phoneValidationDialPlan
	 *            phone number object to fill
	 */
	PhoneNumber parse(String userSuppliedPhoneNumber, PhoneNumber phoneValidationDialPlan);

	/**
	 * Set location settings for phone number parsing.
	 * 
	 * @param cowLocationIso
	 *            iso value of the country to set location
	 * @param cityLocationIso
	 *            iso value of city/region to set location
	 * @param regionLocationIso
	 *            iso value of region to set location
	 */
	boolean setStationLocation(String cowLocationIso, String cityLocationIso, String regionLocationIso);

	/**
	 * Check if current location set exactly to the CoW, City and region.
	 * 
	 * @param cowIso
	 *            iso value of the country to set location
	 * @param cityIso
	 *            iso value of city/region to set location
	 * @param regionIso
	 *            iso value of region to set location
	 * @return true if current location set exactly to the CoW, City and region.
	 */
	boolean isStationLocationSetTo(String cowIso, String cityIso, String regionIso);

	/**
	 * Gets country object located by ISO value @param isoKey.
	 * 
	 * @param isoKey
	 *            ISO value to search in list of countries
	 * @return Country config data.
	 */
	Country getCountrySettingsByKey(String isoKey);

	/**
	 * @return human readable configuration description
	 */
	String getParserSettingsDescription();
}
