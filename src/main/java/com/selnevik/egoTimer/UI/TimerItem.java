/*
 * Plain data holder for one timer entry; its public fields are set and read directly.
 */
package com.selnevik.egoTimer.UI;

public class TimerItem {

    public boolean enabled = true;
    public boolean selected = false;
    public String name;
    public long startMillis;
    public String note;
    public String category;
    public String iconKey;
    public String color;
    public int sortOrder;
}
