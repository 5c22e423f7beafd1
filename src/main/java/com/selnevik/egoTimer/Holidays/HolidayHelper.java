/*
 * Resolves country names, region names and holiday names from raw properties resources chosen by
 * the device language. Keys lose the country or holiday prefix; two-letter keys that appear in
 * CountryCode are countries, and longer keys that start with a country code are its regions. Every
 * lookup reloads its file through loadProperties into the one Properties object of the helper. The
 * static initHolidays, refresh and createHolidays fill the app database with the current year's
 * holidays from jollyday's HolidayManager, for the country and region saved in AppPrefs, naming
 * them from the holiday properties.
 */
package com.selnevik.egoTimer.Holidays;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimerLight.R;

import de.jollyday.Holiday;
import de.jollyday.HolidayManager;
import de.jollyday.ManagerParameters;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

public class HolidayHelper {

    /**
     * Stripped from country keys, so a key country.description.xx becomes xx and
     * country.description.xx.yy becomes xx.yy.
     */
    private static String COUNTRY_PREFIX = "country.description.";
    private static String HOLIDAY_PREFIX = "holiday.description.";
    private Context context;
    /**
     * Shared by all loads of this helper: Properties.load adds to what is already held, so entries
     * from earlier files stay and repeated loads overwrite the same keys.
     */
    private Properties properties;

    public HolidayHelper(Context context) {
        this.context = context;
        properties = new Properties();
    }

    /**
     * Maps a properties file name to its raw resource id. Unknown names give -1, which makes
     * openRawResource in loadProperties throw; that is caught there and the Properties are
     * returned as they were.
     */
    public static int getRawResourceId(String filename) {

        if (filename.equals("countries_en.properties")) {
            return R.raw.countries_en;
        }

        if (filename.equals("countries_de.properties")) {
            return R.raw.countries_de;
        }

        if (filename.equals("countries_fr.properties")) {
            return R.raw.countries_fr;
        }

        if (filename.equals("countries_pt.properties")) {
            return R.raw.countries_pt;
        }

        if (filename.equals("countries_nl.properties")) {
            return R.raw.countries_nl;
        }

        if (filename.equals("countries_ru.properties")) {
            return R.raw.countries_ru;
        }

        if (filename.equals("holidays_en.properties")) {
            return R.raw.holidays_en;
        }
        if (filename.equals("holidays_de.properties")) {
            return R.raw.holidays_de;
        }

        if (filename.equals("holidays_fr.properties")) {
            return R.raw.holidays_fr;
        }

        if (filename.equals("holidays_pt.properties")) {
            return R.raw.holidays_pt;
        }

        if (filename.equals("holidays_nl.properties")) {
            return R.raw.holidays_nl;
        }

        if (filename.equals("holidays_ru.properties")) {
            return R.raw.holidays_ru;
        }
        if (filename.equals("holidays_es.properties")) {
            return R.raw.holidays_ru;
        }

        return -1;
    }

    private boolean isKnownCountry(String code) {
        // Linear, case-insensitive scan of the enum, so xx and XX both count as known.
        for (CountryCode cc : CountryCode.values()) {
            String name = cc.name();
            if (name.equalsIgnoreCase(code)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reloads the country file on each call and matches keys case-insensitively; an unknown or
     * null code gives an empty string.
     */
    public String getCountryName(String countryCode) {

        Map<String, String> countryMap = getCountryMap();
        for (Entry<String, String> entry : countryMap.entrySet()) {
            String countryShortCode = entry.getKey();
            if (countryShortCode.equalsIgnoreCase(countryCode)) {
                return entry.getValue();
            }
        }

        return "";
    }

    /**
     * Reverse lookup from region name to region code. If two regions share a name, whichever comes
     * first in HashMap order wins; no match gives an empty string.
     */
    public String getRegionCode(String countryShortCode, String regionName) {

        Map<String, String> regionsByIsoCode = getRegions(countryShortCode);
        for (Entry<String, String> entry : regionsByIsoCode.entrySet()) {
            String regionCode = entry.getKey();
            if (entry.getValue() != null && entry.getValue().equalsIgnoreCase(regionName)) {
                return regionCode;
            }
        }

        return "";
    }

    public Properties getCountryProperties() {
        String lang;

        try {
            // getISO3Language can throw when the locale has no three-letter code; English is then
            // chosen.
            lang = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
            e.printStackTrace();
            lang = "eng";

        }

        String fileName = "countries_en.properties";

        // deu and ger both select German; any language not listed keeps the English file.
        if (lang.equalsIgnoreCase("deu")) {
            fileName = "countries_de.properties";
        } else if (lang.equals("ger")) {
            fileName = "countries_de.properties";
        } else if (lang.equalsIgnoreCase("fra")) {
            fileName = "countries_fr.properties";
        } else if (lang.equalsIgnoreCase("nld")) {
            fileName = "countries_nl.properties";
        } else if (lang.equalsIgnoreCase("por")) {
            fileName = "countries_pt.properties";
        } else if (lang.equalsIgnoreCase("rus")) {
            fileName = "countries_ru.properties";
        }

        return loadProperties(fileName);
    }

    public String getCountryCode(String countryName) {

        Map<String, String> mapCountries = getCountryMap();
        for (Entry<String, String> entry : mapCountries.entrySet()) {
            String name = entry.getValue();
            // getCountryMap already holds only two-letter keys, so region names never produce a
            // code here.
            if (name != null && name.equalsIgnoreCase(countryName)) {
                String countryCode = entry.getKey();
                if (countryCode.length() == 2) {
                    return countryCode.substring(0, 2);
                }
            }
        }

        return "";
    }

    public String getRegionName(String countryShortCode, String isoCode) {

        // Looks the code up among the country's regions only, so a code of another country gives
        // an empty string.
        Map<String, String> regionsByIsoCode = getRegions(countryShortCode);
        for (Entry<String, String> entry : regionsByIsoCode.entrySet()) {
            String regionCode = entry.getKey();
            if (regionCode.equalsIgnoreCase(isoCode)) {
                return entry.getValue();
            }
        }

        return "";
    }

    public Properties getHolidayProperties() {
        // Same language-to-file choice as getCountryProperties, applied to the holiday name files.
        String lang = Locale.getDefault().getISO3Language();
        String fileName = "holidays_en.properties";

        if (lang.equalsIgnoreCase("deu")) {
            fileName = "holidays_de.properties";
        } else if (lang.equals("ger")) {
            fileName = "holidays_de.properties";
        } else if (lang.equalsIgnoreCase("fra")) {
            fileName = "holidays_fr.properties";
        } else if (lang.equalsIgnoreCase("nld")) {
            fileName = "holidays_nl.properties";
        } else if (lang.equalsIgnoreCase("por")) {
            fileName = "holidays_pt.properties";
        } else if (lang.equalsIgnoreCase("rus")) {
            fileName = "holidays_ru.properties";
        }
        return loadProperties(fileName);
    }

    /**
     * Holds the same entries as getCountryMap's values, sorted case-insensitively for display; two
     * codes with the same name give two equal entries.
     */
    public List<String> getCountryNames() {

        Properties properties = getCountryProperties();
        List<String> list = new ArrayList<String>();

        for (Entry<Object, Object> entry : properties.entrySet()) {
            String countryName = (String) entry.getValue();
            String countryCode = (String) entry.getKey();
            countryCode = countryCode.replace(HolidayHelper.COUNTRY_PREFIX, "");
            countryCode = countryCode.trim();

            if (countryCode != null && (countryCode.length() == 2) && isKnownCountry(countryCode)) {
                list.add(countryName);
            }
        }

        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);

        return list;
    }

    public Map<String, String> getRegions(String countryShortCode) {
        Properties properties = getCountryProperties();
        Map<String, String> regions = new HashMap<String, String>();

        for (Object element : properties.entrySet()) {
            Entry entry = (Entry) element;
            String isoCode = (String) entry.getKey();
            String regionName = (String) entry.getValue();
            isoCode = isoCode.replace(HolidayHelper.COUNTRY_PREFIX, "");
            isoCode = isoCode.trim();
            // Assumes every stripped key has at least two characters. For a key xx.yy the country
            // part is xx and substring(3) skips the separator, so the map gets yy mapped to its
            // name.
            if (isoCode.substring(0, 2).equalsIgnoreCase(countryShortCode) && isoCode.length() > 2) {
                String regionCode = isoCode.substring(3);
                regions.put(regionCode, regionName);
            }
        }

        return regions;
    }

    public Map<String, String> getCountryMap() {
        Properties properties = getCountryProperties();
        Map<String, String> list = new HashMap<String, String>();

        // Only two-letter keys also present in CountryCode are kept, which excludes regions and
        // unlisted countries.
        for (Entry<Object, Object> entry : properties.entrySet()) {
            String countryCode = (String) entry.getKey();
            String countryName = (String) entry.getValue();

            countryCode = countryCode.replace(HolidayHelper.COUNTRY_PREFIX, "");
            countryCode = countryCode.trim();

            if (countryCode != null && (countryCode.length() == 2) && isKnownCountry(countryCode)) {
                list.put(countryCode, countryName);
            }
        }

        return list;
    }

    // Loads the properties files.
    public Properties loadProperties(String filename) {
        try {
            String[] list = context.getAssets().list(".");

            Log.d("TAG", Arrays.toString(list));
        } catch (Exception e) {
            Log.e("TAG", e.getLocalizedMessage(), e);
        }

        try {

            int resId = getRawResourceId(filename);

            InputStream stream = context.getResources().openRawResource(resId);
            properties.load(stream);

        } catch (Exception e) {
            Log.e("AssetsPropertyReader", e.toString());
        }

        return properties;
    }

    public String getHolidayDescription(String keyCode) {

        // A code with no entry gives null from the map, which nullToEmpty turns into the empty
        // string the viewer tests for.
        Map<String, String> map = getHolidayDescriptions();
        String name = map.get(keyCode);
        name = CommonUtils.nullToEmpty(name);

        return name;
    }

    public Map<String, String> getHolidayDescriptions() {
        Properties properties = getHolidayProperties();
        Map<String, String> list = new HashMap<String, String>();

        for (Entry<Object, Object> entry : properties.entrySet()) {
            String holidayCode = (String) entry.getKey();
            String holidayName = (String) entry.getValue();

            // The stripped code is the jollyday properties key, the same value createHolidays
            // looks up and stores as descriptor.
            holidayCode = holidayCode.replace(HolidayHelper.HOLIDAY_PREFIX, "");
            holidayCode = holidayCode.trim();

            if (holidayCode != null) {

                list.put(holidayCode, holidayName);

            }
        }

        return list;
    }

    /**
     * Replaces the stored holidays with those of the saved country and region
     * (AppPrefs.getCurrentHolidayIso/IsoSub) for the current year.
     */
    public static void initHolidays(Context context) {
        EgoTimerDatabase db = new EgoTimerDatabase(context);
        db.open();
        // Stored holidays are removed through deleteHolidays before the current year is rebuilt,
        // so old rows do not stay next to the new ones.
        db.deleteHolidays();
        createHolidays(context, db, Calendar.getInstance().get(Calendar.YEAR));
    }

    /**
     * Stores the holidays of the current year when none are stored yet for the saved country and
     * region, for example after the turn of the year or a country change.
     */
    public static void refresh(Context context, EgoTimerDatabase db) {
        AppPrefs prefs = new AppPrefs(context, db);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Cursor cursor = db.getHolidaysByRegion(prefs.getCurrentHolidayIso(), prefs.getCurrentHolidayIsoSub(), year);
        // The cursor is closed before createHolidays runs; existing rows of the year for the saved
        // country and region mean nothing is rebuilt.
        boolean stored = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        if (!stored) {
            createHolidays(context, db, year);
        }
    }

    /**
     * The holidays of the year come from jollyday's rules for the country (and region, where one is
     * saved); each is stored with its name in the device language, its jollyday key as descriptor,
     * its local midnight and its month counted from 1. A failure is kept in
     * AppPrefs.setHolidayCreationFailure. Without a saved country nothing is stored.
     */
    private static void createHolidays(Context context, EgoTimerDatabase db, int year) {
        AppPrefs prefs = new AppPrefs(context, db);
        String country = prefs.getCurrentHolidayIso();
        String region = prefs.getCurrentHolidayIsoSub();
        // An empty saved country ends the method before jollyday is asked and before the failure
        // flag is touched.
        if (!CommonUtils.isNotEmpty(country)) {
            return;
        }
        try {
            HolidayManager manager = HolidayManager.getInstance(ManagerParameters.create(country.toLowerCase(Locale.ROOT)));
            // With a saved region, jollyday gets it as extra argument and adds that region's
            // holidays.
            Set<Holiday> holidays = CommonUtils.isNotEmpty(region) ? manager.getHolidays(year, region.toLowerCase(Locale.ROOT))
                    : manager.getHolidays(year);
            HolidayHelper helper = new HolidayHelper(context);
            Map<String, String> names = helper.getHolidayDescriptions();
            for (Holiday holiday : holidays) {
                int month = holiday.getDate().getMonthValue();
                int day = holiday.getDate().getDayOfMonth();
                // A translated name from the properties wins; when none exists, jollyday's own
                // description is used.
                String title = names.get(holiday.getPropertiesKey());
                if (!CommonUtils.isNotEmpty(title)) {
                    title = holiday.getDescription();
                }
                // GregorianCalendar counts months from 0, so 25 December (month 12) becomes
                // calendar month 11; the millis are local midnight in the default time zone.
                long startMillis = new GregorianCalendar(year, month - 1, day).getTimeInMillis();
                db.insertHoliday(title, holiday.getPropertiesKey(), startMillis, day, month, year, holiday.getDate().toString(),
                        country, CommonUtils.nullToEmpty(region), holiday.getType().toString());
            }
            prefs.setHolidayCreationFailure(false);
        } catch (Exception e) {
            Log.e("HolidayHelper", e.toString());
            prefs.setHolidayCreationFailure(true);
        }
    }

    /**
     * The country codes isKnownCountry accepts; a country appears in the lists only if it is named
     * here and has a two-letter key in the country file.
     */
    private enum CountryCode {
        AL, AR, AT, AU, BA, BE, BG, BO, BR, BY, CA, CH, CL, CO, CR, CZ, DE, DK, EC, EE, ES, ET, FI, FR, GR, HR, HU, IE, IN, IS, IT, JP, KZ, LI, LT, LU, LV, MD, ME, MK, MT, MX, NG, NI, NL,
        NO, PA, PE, PL, PT, PY, RO, RS, RU, SE, SI, SK, UA, UK, US, UY, VE, ZA
    }

}
