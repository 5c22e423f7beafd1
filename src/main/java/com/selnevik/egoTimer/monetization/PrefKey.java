/*
 * Declares shared Constants instances used as per-option and per-feature settings, each built once
 * when PrefKey is initialized, in source order. Building any of them first initializes Constants,
 * so the boolean constructor copies defaultLimit (10) into settingId, and later changes to
 * defaultLimit don't reach these objects. The fields are public, static and not final, so any code
 * can replace an instance or change its enabled or settingId.
 */
package com.selnevik.egoTimer.monetization;

public class PrefKey {
    /**
     * The boolean constructor ignores the upgrade type in effect, since limitFor returns
     * defaultLimit for every type. This gives enabled true and settingId 10.
     */
    public static Constants priceOption1 = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption2 = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    /**
     * The int constructor always sets enabled true and takes the limit as given. Passing 0 yields
     * enabled true with settingId 0, unlike the boolean options, which get 10.
     */
    public static Constants priceOption3 = new Constants(0, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption4 = new Constants(0, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption5 = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption6 = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption7 = new Constants(0, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption8 = new Constants(0, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption9 = new Constants(0, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption10 = new Constants(0, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption11 = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption12 = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption13 = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    /**
     * Passing false disables the option, while settingId is still set to defaultLimit: here
     * enabled false and settingId 10.
     */
    public static Constants priceOption14 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption15 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption16 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption17 = new Constants(0, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption18 = new Constants(0, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption19 = new Constants(0, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption20 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption21 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption22 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption23 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption24 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption25 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption26 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption27 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption28 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption29 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption30 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption31 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption32 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption33 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption34 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption35 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);

    static {
        // instance is created but not stored
        new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    }

    /**
     * Static initializers run in source order, so this and the following options are created after
     * the static block above. All options from here to 42 are disabled with settingId 10. That
     * makes 26 of the 42 options disabled, 7 enabled with 10 and 9 enabled with 0.
     */
    public static Constants priceOption36 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption37 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption38 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption39 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption40 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption41 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);
    public static Constants priceOption42 = new Constants(false, Constants.UpgradeType.Plus_Upgrade);

    // The features the light edition locks (AppController.shouldMonetize): each after the default
    // number of free starts, until a purchase is stored.
    public static Constants CSV_IMPORT = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    /**
     * All 21 feature settings from CSV_IMPORT to promoVersion use the boolean constructor with
     * true, so each reads enabled true and settingId 10 unless reassigned at runtime.
     */
    public static Constants CSV_EXPORT = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants FreemiumLocked = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants PREMIUM_FEATURE = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants PREMIUM_REVIEW = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants SCHEDULED_TASKS = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants SUB_TASKS = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants SUB_SUB_TASKS = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants TIMER = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants CONVERT_ITEMS = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    /**
     * Holds the same values as the other features. Its settingId comes from defaultLimit, not from
     * maxFreePlanStarts, though both are 10 at initialization.
     */
    public static Constants PLAN_FUTURE = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants START_MY_DAY = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants SUGGESTIONS = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants SHIFT_TASKS = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants GoalLevels = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants MY_LIFE = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants SYNC = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants CLEANUP = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants POPULATE = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    public static Constants UNDO = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
    /**
     * Like the others, this is a separate instance, so changing promoVersion.enabled affects no
     * other feature.
     */
    public static Constants promoVersion = new Constants(true, Constants.UpgradeType.Plus_Upgrade);
}
