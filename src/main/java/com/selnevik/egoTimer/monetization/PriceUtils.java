/*
 * Looks up a fixed price for the device's region and formats amounts as currency. getLocalPrice
 * maps the default locale's three-letter ISO country code to a hard-coded number through a chain
 * of case-insensitive comparisons, with 2.00 for any other code. formatCurrency renders a number
 * in the default locale's currency format. The table value carries no currency of its own, so the
 * displayed symbol comes from the default locale.
 */
package com.selnevik.egoTimer.monetization;

import java.text.NumberFormat;
import java.util.Locale;

public class PriceUtils {

    public static double getLocalPrice() {


        // Only the country part of the default locale matters and the language is ignored, so
        // Spanish in the United States (es_US) still yields USA.
        Locale locale = Locale.getDefault();
        // Kept when getISO3Country throws, which Java does when no three-letter code exists for
        // the locale's country. The price then comes from the USA branch, 1.97.
        String countryCode = "USA";
        try {
            countryCode = locale.getISO3Country();
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Branches are tested top to bottom and the first match returns. Because equalsIgnoreCase
        // is used, a lowercase code such as aus also matches. For example, a default locale of
        // en_AU gives AUS and returns 2.99.
        if(countryCode.equalsIgnoreCase("AUS")) {
            return 2.99;
        } else if(countryCode.equalsIgnoreCase("AUT")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("BEL")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("BOL")) {
            return 9.99;
        } else if(countryCode.equalsIgnoreCase("BRA")) {
            return 6.99;
        } else if(countryCode.equalsIgnoreCase("BGR")) {
            return 3.99;
        } else if(countryCode.equalsIgnoreCase("CAN")) {
            return 2.48;
        } else if(countryCode.equalsIgnoreCase("CHL")) {
            return 999;
        } else if(countryCode.equalsIgnoreCase("COL")) {
            return 5999;
        } else if(countryCode.equalsIgnoreCase("CRI")) {
            return 955;
        } else if(countryCode.equalsIgnoreCase("CYP")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("CZE")) {
            return 49.99;
        } else if(countryCode.equalsIgnoreCase("DNK")) {
            return 14.99;
        } else if(countryCode.equalsIgnoreCase("EST")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("FIN")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("FRA")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("DEU")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("GRC")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("HKG")) {
            return 13.91;
        } else if(countryCode.equalsIgnoreCase("HUN")) {
            return 634;
        } else if(countryCode.equalsIgnoreCase("IND")) {
            return 122;
        } else if(countryCode.equalsIgnoreCase("IDN")) {
            return 23999;
        } else if(countryCode.equalsIgnoreCase("IRL")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("ISR")) {
            return 8.1;
        } else if(countryCode.equalsIgnoreCase("ITA")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("JPN")) {
            return 213;
        } else if(countryCode.equalsIgnoreCase("KAZ")) {
            return 641.54;
        } else if(countryCode.equalsIgnoreCase("KWT")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("LBN")) {
            return 2691;
        } else if(countryCode.equalsIgnoreCase("LTU")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("LUX")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("MYS")) {
            return 6.99;
        } else if(countryCode.equalsIgnoreCase("MEX")) {
            return 33.82;
        } else if(countryCode.equalsIgnoreCase("MAR")) {
            return 16.99;
        } else if(countryCode.equalsIgnoreCase("NLD")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("NZL")) {
            return 2.97;
        } else if(countryCode.equalsIgnoreCase("NER")) {
            return 355;
        } else if(countryCode.equalsIgnoreCase("NOR")) {
            return 18.97;
        } else if(countryCode.equalsIgnoreCase("PAK")) {
            return 187;
        } else if(countryCode.equalsIgnoreCase("PER")) {
            return 5.97;
        } else if(countryCode.equalsIgnoreCase("PHL")) {
            return 85;
        } else if(countryCode.equalsIgnoreCase("POL")) {
            return 8.97;
        } else if(countryCode.equalsIgnoreCase("PRT")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("QAT")) {
            return 6.97;
        } else if(countryCode.equalsIgnoreCase("ROU")) {
            return 7.97;
        } else if(countryCode.equalsIgnoreCase("RUS")) {
            return 139;
        } else if(countryCode.equalsIgnoreCase("SAU")) {
            return 6.97;
        } else if(countryCode.equalsIgnoreCase("SGP")) {
            return 2.97;
        } else if(countryCode.equalsIgnoreCase("SVK")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("SVN")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("ZAF")) {
            return 28.3;
        } else if(countryCode.equalsIgnoreCase("KOR")) {
            return 2193;
        } else if(countryCode.equalsIgnoreCase("ESP")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("SWE")) {
            return 18.95;
        } else if(countryCode.equalsIgnoreCase("CHE")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("TWN")) {
            return 59;
        } else if(countryCode.equalsIgnoreCase("THA")) {
            return 63.65;
        } else if(countryCode.equalsIgnoreCase("TUR")) {
            return 4.97;
        } else if(countryCode.equalsIgnoreCase("UKR")) {
            return 47.88;
        } else if(countryCode.equalsIgnoreCase("ARE")) {
            return 6.97;
        } else if(countryCode.equalsIgnoreCase("GBR")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("USA")) {
            return 1.97;
        } else if(countryCode.equalsIgnoreCase("VNM")) {
            return 40023;
        } else {
            // Reached for every code not listed above, so adding a region means inserting a branch
            // before this else.
            return 2.00;
        }

    }

    /**
     * The currency symbol and the number of decimals both come from the default locale's currency,
     * so the same price renders differently per locale. Under Locale.US, 1.97 becomes $1.97, while
     * a currency with no minor unit rounds 641.54 to 642.
     */
    public static String formatCurrency(double price) {

        NumberFormat format = NumberFormat.getCurrencyInstance();

        // The format is applied twice, once for standard output and once for the return value.
        // Both give the same string, since the formatter and the price don't change between the
        // calls.
        System.out.println("getCurrencyString: " + format.format(price));

        return format.format(price);

    }

}
