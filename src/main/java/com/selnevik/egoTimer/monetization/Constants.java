package com.selnevik.egoTimer.monetization;

public class Constants {
    public enum UpgradeType {
        Plus_Upgrade,
        GANTT_Upgrade,
        TimeTracker_Upgrade
    }

    public static int defaultLimit = 10;
    public static int reducedLimit = 5;

    /** Free allowances: past these counts the trial notice shows (and Plan Future opens Freemium). */
    public static int FREE_DRAWINGS_COUNT = defaultLimit;
    public static int FREE_USES_LIMIT = reducedLimit;
    public static int maxFreePlanStarts = defaultLimit;
    public static int maxLocationStarts = defaultLimit;

    public boolean available = true;
    public int limit = defaultLimit;


    private static int limitFor(UpgradeType upgradeType) {
        if (upgradeType == UpgradeType.Plus_Upgrade) {
            return defaultLimit;
        }
        return defaultLimit;
    }

    public Constants(boolean available, UpgradeType upgradeType) {
        this.available = available;
        this.limit = limitFor(upgradeType);
    }

    public Constants(int limit, UpgradeType upgradeType) {
        this.available = true;
        this.limit = limit;
    }

}
