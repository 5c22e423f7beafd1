package com.selnevik.egoTimer.monetization;

/**
 * One lock setting: whether the feature is locked at all, and after how many starts.
 */
public class Constants {
    public enum UpgradeType {
        Plus_Upgrade,
        GANTT_Upgrade,
        TimeTracker_Upgrade
    }

    /**
     * The counts below copy these values once, when the class is initialized. Reassigning
     * defaultLimit later does not change them.
     */
    public static int defaultLimit = 10;
    public static int reducedLimit = 5;

    /** Free allowances: past these counts the trial notice shows (and Plan Future opens Freemium). */
    public static int FREE_DRAWINGS_COUNT = defaultLimit;
    public static int FREE_USES_LIMIT = reducedLimit;
    public static int maxFreePlanStarts = defaultLimit;
    public static int maxLocationStarts = defaultLimit;

    /** Whether the feature is locked in the light edition at all (AppController.shouldMonetize). */
    public boolean enabled = true;
    /** The number of app starts after which the lock applies (AppPrefs.shouldShowLightAds). */
    public int settingId = defaultLimit;


    /**
     * Every upgrade type currently resolves to defaultLimit, which is 10.
     */
    private static int limitFor(UpgradeType upgradeType) {
        if (upgradeType == UpgradeType.Plus_Upgrade) {
            return defaultLimit;
        }
        return defaultLimit;
    }

    public Constants(boolean available, UpgradeType upgradeType) {
        this.enabled = available;
        this.settingId = limitFor(upgradeType);
    }

    /**
     * upgradeType is ignored and the limit is used as given. A limit of 0 means the lock applies
     * from the first start.
     */
    public Constants(int limit, UpgradeType upgradeType) {
        this.enabled = true;
        this.settingId = limit;
    }

}
