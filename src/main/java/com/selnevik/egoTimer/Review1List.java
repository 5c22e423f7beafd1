/*
 * Shows open, completed or deleted tasks as an expandable list grouped by category, with four
 * filter tabs, a drop-down main menu, and dialogs to edit, reactivate, delete or permanently
 * delete tasks. Each resume runs refreshState, which maps activeFilter (optionally taken from the
 * "Filter" intent extra) to listType, restyles the screen, rebuilds the tabs and calls reloadList.
 * reloadList builds a SimpleCursorTreeAdapter whose group cursor comes from getCategoryCounts and
 * whose child cursors come from queryTasks for each group. A tab tap turns the tab index and
 * activeFilter into a new listType and reloads, or toggles all groups when that type is already
 * shown. Group expansion and scroll position are saved before the adapter is replaced or the
 * screen pauses, and are restored on every reload after the first one, which instead expands all
 * groups.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.selnevik.egoTimer.MinorActivities.More;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimerLight.R;

/**
 * Uses two levels of filter: activeFilter picks the task family (Open, Completed or Deleted), and
 * listType holds the exact type string handed to the database queries.
 */
public class Review1List extends Activity_Template1 {

    /**
     * The four filter tabs. Their labels depend on whether listType is opentasks, and
     * resetMenuTabs clears their selected look before one tab is highlighted again.
     */
    TextView menuText1;
    TextView menuText2;
    TextView menuText3;
    TextView menuText4;

    /**
     * Read in applyThemeBackgrounds and applied to each child row in bindChildView, so
     * refreshState sets them before reloadList binds any rows.
     */
    int backgroundColorRes;
    int textColor;

    /**
     * One entry per group, captured by saveExpandedStates. It stays null until the first save, and
     * while null restoreExpandedStatesDeferred does nothing.
     */
    boolean[] expandedStates;
    /**
     * Passed to getCategoryCounts and queryTasks, for example opentasks, completed, deleted or a
     * tab value such as Completed_LastWeek. onCreate starts it as "no".
     */
    String listType;

    String sortOrder;
    /**
     * The adapter's group cursor is the same object as cursor. onPause and onStop close it and
     * null adapter, and refreshList then sees cursor.isClosed() and does a full reload instead of
     * a requery.
     */
    SimpleCursorTreeAdapter adapter;
    Cursor cursor;

    ExpandableListView expandableList;
    LinearLayout mainMenuLayout;
    /**
     * Expected to be Open, Completed or Deleted. refreshState replaces it with the Filter intent
     * extra whenever that extra is present.
     */
    String activeFilter = "Open";
    /**
     * Holds the last state set by setAllGroupsExpanded; tapping the tab that is already shown
     * flips it.
     */
    boolean groupsExpanded = false;
    /**
     * Set true in onCreate so the first reloadList expands every group; every later reload
     * restores the saved states instead.
     */
    boolean firstLoad = false;
    /**
     * Whether the drop-down main menu should be shown; showOrHideMainMenu reads it to pick the
     * branch.
     */
    boolean menuVisible = false;
    /**
     * Zero means not measured yet. onWindowFocusChanged fills these in once layout has given the
     * views real coordinates.
     */
    int topBarBottom = 0;
    int menuIconRight = 0;

    /**
     * Maps Open, Completed and Deleted to opentasks, completed and deleted. Any other value
     * returns early and leaves listType as it was, so a tab-specific type stays until a known
     * family value arrives.
     */
    private void applyActiveFilter() {
        String filter = null;
        if (activeFilter.equals("Open")) {
            filter = "opentasks";
        } else if (activeFilter.equals("Completed")) {
            filter = "completed";
        } else if (activeFilter.equals("Deleted")) {
            filter = "deleted";
        } else {
            return;
        }
        listType = filter;
    }

    /**
     * Only changes tablets: it enlarges the tab text to 16sp and gives the list holder equal side
     * margins, which become 160 dp once the second tablet check passes.
     */
    private void applyLayoutSizes() {
        if (DeviceUtils.isTablet(this)) {
            menuText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            menuText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            menuText3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            menuText4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            View v = findViewById(R.id.llReviewListHolder);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            // Converts through colorOrDefault, so at density 2 a 160 dp margin becomes 320 px on
            // each side.
            int len = colorOrDefault(50);
            DeviceUtils dev = new DeviceUtils(this);
            if (dev.isTablet()) {
                len = colorOrDefault(160);
            }

            lp.leftMargin = len;
            lp.rightMargin = len;

            v.setLayoutParams(lp);
        }

    }

    /**
     * Caches the theme's background and text colour for row binding, then skins the top bar, the
     * adder header, the edit field and the menu shadow from Settings.
     */
    private void applyThemeBackgrounds() {
        backgroundColorRes = Settings.getMainBgColor();
        textColor = Settings.getThemeTextColor();
        View topBar = findViewById(R.id.llTopBar);
        topBar.setBackgroundResource(Settings.getTopbarBackground());
        View v = findViewById(R.id.llAddAs);
        v.setBackgroundResource(Settings.getTaskHeaderBackgroundLight());
        View edAdd = findViewById(R.id.llEditTextAdd);
        edAdd.setBackgroundResource(Settings.getTaskHeaderBackgroundLight());
        findViewById(R.id.menuBarShadow).setBackgroundResource(Settings.getHeaderShadow());
    }

    /**
     * Only inflates the layout and finds the list and menu views; the list itself is first built
     * in onResume through refreshState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(AppState.getOrientationCode());
        setContentView(R.layout.review1list);

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBgColor());

        firstLoad = true;
        expandableList = (ExpandableListView) findViewById(android.R.id.list);

        mainMenuLayout = (LinearLayout) findViewById(R.id.llMainMenu);

        // "no" matches none of the known types, so if applyActiveFilter does not set one,
        // refreshState falls back to opentasks.
        sortOrder = "Date";
        listType = "no";

        ViewHelpers.dpToPixels(this, 5);
    }

    /**
     * Inflates a bulk-delete menu only for the deleted and completed types; any other listType
     * shows no options but still returns true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        if (listType.equals("deleted")) {
            mi.inflate(R.menu.optionsmenu_reviewlist1_deleted, menu);
        } else if (listType.equals("completed")) {
            mi.inflate(R.menu.optionsmenu_reviewlist1_completed, menu);
        } else {
            return true;
        }
        return true;
    }

    /**
     * Both menu items route to confirmDeleteAll with the matching type, so the hardware menu and
     * the drop-down menu share one confirmation path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String tab = null;
        if (item.getItemId() == R.id.DeleteAllDelForever) {
            tab = "deleted";
        } else if (item.getItemId() == R.id.deleteCompletedForever) {
            tab = "completed";
        } else {
            return true;
        }
        confirmDeleteAll(tab);
        return true;
    }

    // Converts dp to pixels using the screen density
    private int colorOrDefault(int where) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 5 dp at density 1.5 is 7.5,
        // plus 0.5 gives 8.
        float scale = density;
        return (int) (where * scale + 0.5f);
    }

    /**
     * Must run after listType is settled, because the labels depend on it. Tab 1 (All) is always
     * drawn as selected here, whatever filter is actually active.
     */
    private void setupMenuTabs() {
        menuText1 = (TextView) findViewById(R.id.txtMenu1);
        menuText2 = (TextView) findViewById(R.id.txtMenu2);
        menuText3 = (TextView) findViewById(R.id.txtMenu3);
        menuText4 = (TextView) findViewById(R.id.txtMenu4);

        applyLayoutSizes();

        if (listType.equals("opentasks")) {
            setMenuLabels(true);
        } else {
            setMenuLabels(false);
        }

        resetMenuTabs();

        int selectedBgRes = Settings.getGradientBackground();
        menuText1.setBackgroundResource(selectedBgRes);
        menuText1.setTextColor(Settings.getDiaryTextColor());

        int touchBkg = R.drawable.gradient_orange_alpha;

        // Each tab gets the same selected background and touch background; only the index passed
        // on decides which filter it applies.
        setupMenuTab(1, menuText1, selectedBgRes, touchBkg);
        setupMenuTab(2, menuText2, selectedBgRes, touchBkg);
        setupMenuTab(3, menuText3, selectedBgRes, touchBkg);
        setupMenuTab(4, menuText4, selectedBgRes, touchBkg);
    }

    /**
     * Wraps the tab in a TouchFeedbackListener. On a completed touch it clears all tabs,
     * highlights this one, and then asks selectFilterTab to load the matching list.
     */
    private void setupMenuTab(final int index, final TextView tab, final int colorRes,
            int touchRes) {

        tab.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override public void onResult(Object value) {
                resetMenuTabs();
                tab.setBackgroundResource(colorRes);
                tab.setTextColor(Settings.getDiaryTextColor());
                selectFilterTab(index);
            }
        }, colorRes, touchRes));

    }

    /**
     * Background resource 0 removes any background, so the unselected look is a bare tab with
     * white text.
     */
    private void resetMenuTabs() {
        menuText1.setBackgroundResource(0);
        menuText2.setBackgroundResource(0);
        menuText3.setBackgroundResource(0);
        menuText4.setBackgroundResource(0);

        menuText1.setTextColor(Color.WHITE);
        menuText2.setTextColor(Color.WHITE);
        menuText3.setTextColor(Color.WHITE);
        menuText4.setTextColor(Color.WHITE);
    }

    /**
     * Open lists look forward (Today, ThisWeek, NextWeek), while completed and deleted lists look
     * back (ThisWeek, LastWeek, LastMonth); tab 1 is All in both cases.
     */
    private void setMenuLabels(boolean isOpenList) {
        if (!isOpenList) {
            menuText1.setText(getString(R.string.All));
            menuText2.setText(getString(R.string.ThisWeek));
            menuText3.setText(getString(R.string.LastWeek));
            menuText4.setText(getString(R.string.LastMonth));

        } else {
            menuText1.setText(getString(R.string.All));
            menuText2.setText(getString(R.string.Today));
            menuText3.setText(getString(R.string.ThisWeek));
            menuText4.setText(getString(R.string.NextWeek));
        }
    }

    /**
     * Picks the type string from the tab index and activeFilter. For example, tab 3 with
     * activeFilter Completed gives Completed_LastWeek, and tab 2 with Open gives includeLater. An
     * unknown activeFilter leaves filter null, so nothing reloads.
     */
    private void selectFilterTab(int index) {

        String filter = null;

        int selectedIndex = index;
        switch (selectedIndex) {
            case 1:
                if (activeFilter.equals("Open")) {
                    filter = "opentasks";
                } else if (activeFilter.equals("Completed")) {
                    filter = "completed";
                } else if (activeFilter.equals("Deleted")) {
                    filter = "deleted";
                }
                if (filter != null) {
                    changeFilter(filter);
                }
                break;

            case 2:
                if (activeFilter.equals("Open")) {
                    filter = "includeLater";
                } else if (activeFilter.equals("Completed")) {
                    filter = "Completed_ThisWeek";
                } else if (activeFilter.equals("Deleted")) {
                    filter = "Deleted_ThisWeek";
                }
                if (filter != null) {
                    changeFilter(filter);
                }
                break;
            case 3:
                if (activeFilter.equals("Open")) {
                    filter = "Open_ThisWeek";
                } else if (activeFilter.equals("Completed")) {
                    filter = "Completed_LastWeek";
                } else if (activeFilter.equals("Deleted")) {
                    filter = "Deleted_LastWeek";
                }
                if (filter != null) {
                    changeFilter(filter);
                }
                break;
            case 4:
                if (activeFilter.equals("Open")) {
                    filter = "Open_NextWeek";
                } else if (activeFilter.equals("Completed")) {
                    filter = "Completed_LastMonth";
                } else if (activeFilter.equals("Deleted")) {
                    filter = "Deleted_LastMonth";
                }
                if (filter != null) {
                    changeFilter(filter);
                }
                break;
        }

        // Runs whatever the tab, so the delete entries in the drop-down always match activeFilter
        // after a tap.
        updateMainMenuVisibility();
    }

    /**
     * Hides both delete entries and their dividers first, then shows only the pair that matches
     * activeFilter; Open shows neither.
     */
    private void updateMainMenuVisibility() {
        CommonUtils.logDebug("updateMainMenuVis Active_Filter " + activeFilter);

        View deleteDeleted = mainMenuLayout.findViewById(R.id.txtDeleteDeleted);
        View delDivider1 = mainMenuLayout.findViewById(R.id.menu_div_1);
        delDivider1.setVisibility(View.GONE);
        View deleteCompleted = mainMenuLayout.findViewById(R.id.txtDeleteCompleted);
        View delDivider2 = mainMenuLayout.findViewById(R.id.menu_div_2);
        delDivider2.setVisibility(View.GONE);

        deleteDeleted.setVisibility(View.GONE);
        deleteCompleted.setVisibility(View.GONE);

        if (activeFilter.equals("Completed")) {
            deleteCompleted.setVisibility(View.VISIBLE);
            delDivider2.setVisibility(View.VISIBLE);
        } else if (activeFilter.equals("Deleted")) {
            deleteDeleted.setVisibility(View.VISIBLE);
            delDivider1.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Called on every refresh. It sets the delete entries' visibility for the current filter and
     * closes the menu without animation before wiring each entry's touch handler.
     */
    private void setupMainMenu() {
        updateMainMenuVisibility();
        closeMainMenu(false);

        View deleteDeleted = mainMenuLayout.findViewById(R.id.llDeleteDeleted);
        View delDivider1 = mainMenuLayout.findViewById(R.id.menu_div_1);
        // Both dividers are hidden again after updateMainMenuVisibility ran, so after a refresh
        // they stay hidden until a tab tap calls updateMainMenuVisibility.
        delDivider1.setVisibility(View.GONE);
        View deleteCompleted = mainMenuLayout.findViewById(R.id.llDeleteCompleted);
        View delDivider2 = mainMenuLayout.findViewById(R.id.menu_div_2);
        delDivider2.setVisibility(View.GONE);
        View mnSettings = mainMenuLayout.findViewById(R.id.llSettings);

        View mnMore = mainMenuLayout.findViewById(R.id.llMore);

        View mnSync = mainMenuLayout.findViewById(R.id.llSync);
        View mnExit = mainMenuLayout.findViewById(R.id.llExit);

        // These are the llDelete row containers, which are separate ids from the txtDelete views
        // whose visibility updateMainMenuVisibility sets.
        deleteDeleted.setVisibility(View.VISIBLE);
        deleteCompleted.setVisibility(View.VISIBLE);

        deleteDeleted.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override public void onResult(Object result) {
                confirmDeleteAll("deleted");
                closeMainMenu(false);
            }
        }, 0, R.drawable.bg_shape_selector));

        deleteCompleted.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override public void onResult(Object result) {
                confirmDeleteAll("completed");
                closeMainMenu(false);
            }
        }, 0, R.drawable.bg_shape_selector));

        mnSettings.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override public void onResult(Object result) {
                openSettings();
                closeMainMenu(false);
            }
        }, 0, R.drawable.bg_shape_selector));

        // Unlike the other entries, More does not close the menu before opening the next screen.
        mnMore.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override public void onResult(Object result) {
                openMoreActivity();
            }
        }, 0, R.drawable.bg_shape_selector));

        mnSync.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override public void onResult(Object result) {
                // Starts a sync of every source and closes the menu; whether this entry is visible
                // at all is decided in showOrHideMainMenu.
                cloudSyncer.startSyncFor(AppPrefs.SyncSource.All);
                closeMainMenu(false);
            }
        }, 0, R.drawable.bg_shape_selector));

        mnExit.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override public void onResult(Object result) {
                cloudSyncer.exitToHomeScreen();
            }
        }, 0, R.drawable.bg_shape_selector));
    }

    private void openMoreActivity() {
        Intent mSettingsIntent = new Intent(this, More.class);
        startActivity(mSettingsIntent);
    }

    /**
     * Walks indexes from 0 up to the list's current child view count, expanding or collapsing each
     * one. Any exception for a single index is printed and the loop moves on. groupsExpanded
     * records the requested state either way.
     */
    private void setAllGroupsExpanded(boolean expanded) {
        if (expandableList == null) {
            return;
        }

        int len = expandableList.getChildCount();

        for (int i = 0; i < len; i++) {
            try {

                if (expanded) {
                    if (!expandableList.isGroupExpanded(i)) {
                        expandableList.expandGroup(i);
                    }
                } else {
                    if (expandableList.isGroupExpanded(i)) {
                        expandableList.collapseGroup(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (expanded) {
            groupsExpanded = true;
        } else {
            groupsExpanded = false;
        }
    }

    /**
     * Posts to the list's queue so the expansion runs after the new adapter has been attached and
     * laid out.
     */
    private void expandAllGroupsDeferred() {
        expandableList.post(new Runnable() {
            @Override public void run() {

                setAllGroupsExpanded(true);
            }
        });
    }

    /**
     * Needs a live adapter for the group count, which is why onPause calls it before closing the
     * cursor. It records one expanded flag per group plus the first visible position, and replaces
     * any earlier snapshot.
     */
    private void saveExpandedStates() {
        if (adapter == null) {
            return;
        }

        if (expandableList == null) {
            return;
        }

        int ng = adapter.getGroupCount();
        CommonUtils.logDebug("saveExpandedStates numberOfGroups " + ng);

        expandedStates = new boolean[ng];
        for (int i = 0; i < ng; i++) {

            expandedStates[i] = expandableList.isGroupExpanded(i);
            CommonUtils.logDebug("listView.isGroupExpanded(i) " + expandableList.isGroupExpanded(i));
        }

        firstVisiblePosition = expandableList.getFirstVisiblePosition();
        CommonUtils.logDebug("saveExpandedStates. firstVisiblePosition " + firstVisiblePosition);
    }

    /**
     * The scroll position saved with expandedStates and reapplied with setSelection after the
     * groups are restored.
     */
    int firstVisiblePosition = 0;

    /**
     * Applies the snapshot by index, so group i of the new list takes the state that group i had
     * in the old one. Then it scrolls back to the saved position.
     */
    private void restoreExpandedStates() {

        for (int i = 0; i < expandedStates.length; i++) {

            CommonUtils.logDebug("restoreExpandedState. state " + i + " "
                    + expandedStates[i]);

            if (expandedStates[i]) {
                expandableList.expandGroup(i);
            } else {
                expandableList.collapseGroup(i);
            }
        }

        expandableList.setSelection(firstVisiblePosition);

    }

    /**
     * Skips when nothing was saved yet, and otherwise posts the restore so it runs after the list
     * has taken its new adapter.
     */
    private void restoreExpandedStatesDeferred() {

        if (expandedStates == null) {
            return;
        }

        CommonUtils.logDebug("restoreExpandedState. firstVisiblePosition " + firstVisiblePosition);

        expandableList.post(new Runnable() {

            @Override public void run() {

                restoreExpandedStates();
            }
        });
    }

    /**
     * Tapping the tab that is already showing toggles expand or collapse on all groups, using the
     * flipped groupsExpanded value. A different type is stored, the current layout is saved, and
     * the list is rebuilt.
     */
    private void changeFilter(String type) {
        if (listType.equals(type)) {
            setAllGroupsExpanded(groupsExpanded == false);
        } else {
            listType = type;
            saveExpandedStates();
            reloadList();
        }
    }

    public void openSettings() {
        Intent mSettingsIntent = new Intent(this, Settings.class);
        startActivity(mSettingsIntent);
    }

    /**
     * Reads element 0 of the String[] tag that bindChildView sets on llparent. A missing or
     * wrongly typed tag is caught and returns an empty string, which callers treat as no task.
     */
    public String getTaskId(View row) {
        String[] tag;
        try {
            tag = (String[]) row.getTag();
            return tag[0];
        } catch (Exception e) {
            Log.i("error", "no Tag");
            return "";
        }
    }

    @Override public void onAdderDone(String keepOpenIfChecked, boolean showCheckImg,
            boolean showTitle) {
        closeMainMenu(false);
        super.onAdderDone(keepOpenIfChecked, showCheckImg, showTitle);
    }

    /**
     * Reads element 1 (the status) of the same tag; on failure it returns an empty string.
     */
    public String getTaskStatus(View row) {
        String[] tag;
        try {
            tag = (String[]) row.getTag();
            return tag[1];
        } catch (Exception e) {
            Log.i("error", "no Tag");
            return "";
        }
    }

    /**
     * Matches the chosen label against the same localized strings that showTaskActionsDialog
     * offered: MakeActive leads to the reactivate dialog, and DeleteForever leads to the
     * permanent-delete dialog in showDatePicker.
     */
    public void onTaskMenuAction(String action, String taskId) {
        if (action.equals(getString(R.string.MakeActive))) {
            handleDateTouch(taskId);
        } else if (action.equals(getString(R.string.DeleteForever))) {
            showDatePicker(taskId);
        }
    }

    @Override public void setAdderVisible(boolean isVisible, boolean manually) {

    }

    /**
     * On confirm it soft-deletes the task (deleteTask marks it and refreshes the list); cancel
     * only dismisses.
     */
    public void confirmDeleteTask(final String taskId, String status) {

        final ConfirmDialog cd = new ConfirmDialog(Review1List.this, ViewHelpers.getRobotoBold(this));
        cd.createDialog(getString(R.string.DeleteTask), dbHelper.getTaskTitle(taskId),
                new ResultListener() {
                    @Override public void onResult(Object result) {
                        deleteTask(taskId);
                        cd.dismiss();
                    }
                }, new ResultListener() {
                    @Override public void onResult(Object result) {
                        cd.dismiss();
                    }
                });

        cd.show();
    }

    /**
     * Toggles menuVisible rather than forcing it on, so tapping the menu icon twice closes the
     * menu again. The adder's search is hidden first.
     */
    @Override public void openMainMenu(boolean animate) {
        if (menuVisible) {
            menuVisible = false;
        } else {
            menuVisible = true;
        }
        adder.setSearchVisible(false);
        showOrHideMainMenu(animate);
    }

    /**
     * Only a "newtask" event rebuilds the screen; other item types are logged and otherwise
     * ignored.
     */
    @Override public void onNewItemCreated(String type) {
        CommonUtils.logDebug("afterDumpAction " + type);
        if (type.equals("newtask")) {
            refreshState();
        }
    }

    /**
     * Back first cancels an open adder, then closes the menu with animation, and only then leaves
     * the screen.
     */
    @Override public void onBackPressed() {
        if (adder.isAdding) {
            adder.clearAndHide(false, true);
        } else if (menuVisible) {
            closeMainMenu(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Makes the menu visible once the expand animation ends; the null check covers a callback that
     * arrives when mainMenuLayout is not set.
     */
    Animation.AnimationListener menuShowListener = new Animation.AnimationListener() {

        @Override public void onAnimationStart(Animation animation) {

        }

        @Override public void onAnimationRepeat(Animation animation) {

        }

        @Override public void onAnimationEnd(Animation animation) {
            if (mainMenuLayout != null) {
                mainMenuLayout.setVisibility(View.VISIBLE);
            }

        }
    };

    /**
     * Sets the menu to GONE only after the collapse animation ends, so the collapse can be seen.
     */
    Animation.AnimationListener menuHideListener = new Animation.AnimationListener() {

        @Override public void onAnimationStart(Animation animation) {

        }

        @Override public void onAnimationRepeat(Animation animation) {

        }

        @Override public void onAnimationEnd(Animation animation) {
            if (mainMenuLayout != null) {
                mainMenuLayout.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Forces the hidden state, unlike openMainMenu, which toggles it.
     */
    private void closeMainMenu(boolean animate) {
        menuVisible = false;
        showOrHideMainMenu(animate);
    }

    /**
     * On show it positions the menu from the right edge, hides the Sync entry when no sync kind is
     * active, and expands with or without animation. On hide it collapses with animation or sets
     * the menu to GONE at once.
     */
    private void showOrHideMainMenu(final boolean animate) {
        if (menuVisible) {

            // 55 dp is used until the top bar's bottom is known; after that the menu sits 5 dp
            // below it.
            int top = colorOrDefault(55);
            if (topBarBottom != 0) {
                top = topBarBottom + colorOrDefault(5);
            }
            int menuWidth = colorOrDefault(250);
            // At density 2 on a 1080 px wide screen, the menu is 500 px wide and left is 1080 - 30
            // - 500 = 550, which leaves a 30 px right margin.
            int left = (screenWidth - colorOrDefault(15)) - menuWidth;

            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(menuWidth,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(left, top, colorOrDefault(15), 0);

            mainMenuLayout.setLayoutParams(params);

            mainMenuLayout.setVisibility(View.VISIBLE);

            View llSync = mainMenuLayout.findViewById(R.id.llSync);
            View dividerSync = mainMenuLayout.findViewById(R.id.dividerSync);

            // The Sync entry and its divider show when any one of cloud, calendar or task sync is
            // active.
            boolean isSyncActive = AppState.isCloudSyncActive() || AppState.isCalendarSyncActive()
                    || AppState.isTaskSyncActive();

            if (!isSyncActive) {
                llSync.setVisibility(View.GONE);
                dividerSync.setVisibility(View.GONE);
            } else {
                llSync.setVisibility(View.VISIBLE);
                dividerSync.setVisibility(View.VISIBLE);
            }
            if (animate) {

                AnimationHelper.expand(mainMenuLayout, Constants.maxItems, menuShowListener);
            } else {
                mainMenuLayout.setVisibility(View.VISIBLE);
            }

        } else {
            if (animate) {
                AnimationHelper.collapse(mainMenuLayout, Constants.maxItems, menuHideListener);
            } else {
                mainMenuLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * The expansion snapshot is taken before the cursor is closed, because saveExpandedStates
     * returns early once adapter is null. Nulling adapter keeps onStop from closing the same
     * cursor a second time.
     */
    @Override public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        saveExpandedStates();
        if (adapter != null) {
            adapter.getCursor().close();
            adapter = null;
        }

    }

    /**
     * Every resume rebuilds the whole screen through refreshState, since onPause left the list
     * without an open cursor.
     */
    @Override public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        refreshState();

    }

    /**
     * Closes the cursor only when onPause has not already done so and nulled the adapter.
     */
    @Override public void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.getCursor().close();
            adapter = null;
        }

    }

    /**
     * View bounds are only valid after layout, so they are read on the first focus gain and
     * cached. A non-zero value is never re-read.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if (topBarBottom == 0) {
                View topBar = findViewById(R.id.llTopBar);
                topBarBottom = topBar.getBottom();
            }

            if (menuIconRight == 0) {
                View mainMenuIcon = findViewById(R.id.imgMainMenu);
                menuIconRight = mainMenuIcon.getRight();
            }

        }
    }

    /**
     * Asks before reactivating. Confirming sets the task back to newTask, removes it from the
     * cloud copy, and refreshes the list so the task drops out of the current view.
     */
    public void handleDateTouch(final String taskId) {
        final ConfirmDialog cd = new ConfirmDialog(Review1List.this, ViewHelpers.getRobotoBold(this));

        cd.createDialog(getString(R.string.ReactivateTask), dbHelper.getTaskTitle(taskId),
                new ResultListener() {
                    @Override public void onResult(Object result) {
                        reactivateTask(taskId);
                        refreshList();
                        cd.dismiss();
                    }
                }, new ResultListener() {
                    @Override public void onResult(Object result) {
                        cd.dismiss();
                    }
                });
        cd.show();

    }

    /**
     * The order matters: the intent's Filter overrides activeFilter, applyActiveFilter turns that
     * into listType, and the title, tabs and list are built from that listType. For example, a
     * paused Completed_LastWeek view resumes as completed, with tab 1 highlighted.
     */
    @Override public void refreshState() {
        super.refreshState();
        if (getIntent().hasExtra("Filter")) {
            CommonUtils.logDebug("HAS EXTRA FILTER");
            activeFilter = getIntent().getStringExtra("Filter");
        }
        setupMainMenu();
        applyThemeBackgrounds();
        applyActiveFilter();

        int listLabel = R.string.AllOpenTasks;
        String label = getString(listLabel);

        // Sets the title for the three base types. Any other listType, such as the initial "no",
        // is forced to opentasks and keeps the AllOpenTasks title.
        if (listType.equals("opentasks")) {
            listType = "opentasks";
            label = getString(listLabel);
        } else if (listType.equals("completed")) {
            listLabel = R.string.CompletedTasks;
            label = getString(listLabel);
        } else if (listType.equals("deleted")) {
            listLabel = R.string.DeletedTasks;
            label = getString(listLabel);
        } else {
            listType = "opentasks";
        }

        TextView title = (TextView) findViewById(R.id.txtTitle);
        title.setText(label);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Settings.getThemeTextColor2());

        if (DeviceUtils.isTablet(this)) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        }

        View topMenu = findViewById(R.id.llReviewMenu);

        topMenu.setBackgroundResource(Settings.getTopMenuBackground());

        setupMenuTabs();

        // Rebuilt only after setupMenuTabs, so the adapter reads the final listType and the theme
        // colours cached above.
        reloadList();

        setupItemLongClick();
        setupNextButton();
    }

    /**
     * Asks before a permanent delete. Confirming marks the task deleted forever in the tasks table
     * and then runs a full refreshState rather than a plain requery.
     */
    public void showDatePicker(final String taskId) {
        final ConfirmDialog cd = new ConfirmDialog(Review1List.this, ViewHelpers.getRobotoBold(this));
        cd.createDialog(getString(R.string.DeleteForeverQuestion), dbHelper.getTaskTitle(taskId),
                new ResultListener() {
                    @Override public void onResult(Object result) {
                        deleteForeverTask(taskId);
                        cd.dismiss();
                        refreshState();

                    }
                }, new ResultListener() {
                    @Override public void onResult(Object result) {
                        cd.dismiss();
                    }
                });

        cd.show();
    }

    /**
     * Marks the task deleted and requeries, so it leaves open or completed views and moves into
     * the deleted one.
     */
    public void deleteTask(String rowId) {
        dbHelper.markTaskDeleted(rowId);
        refreshList();

    }

    public void deleteForeverTask(String rowId) {
        dbHelper.markDeletedForever("tasks", rowId);
    }

    /**
     * Deletes all completed tasks locally, clears the TASKS table on the cloud side, and then
     * closes the screen through restoreInputState.
     */
    public void deleteAllCompletedTasks() {
        dbHelper.deleteCompletedTasks();
        cloudSyncer.deleteAllOnCloud(CloudSync2.SyncTable.TASKS);
        restoreInputState();
    }

    /**
     * Resets the status to newTask and deletes the task's cloud copy before handing the id to
     * onTextEntered.
     */
    public void reactivateTask(String taskId) {
        dbHelper.setTaskStatus(taskId, "newTask");
        cloudSyncer.deleteFromCloud(taskId, CloudSync2.SyncTable.TASKS);

        onTextEntered(taskId);

    }

    /**
     * Despite its name, it purges all deleted tasks locally and clears the cloud TASKS table, then
     * finishes the activity.
     */
    public void shouldShowTopButtons() {
        dbHelper.deleteDeletedTasks();
        cloudSyncer.deleteAllOnCloud(CloudSync2.SyncTable.TASKS);

        restoreInputState();
    }

    /**
     * The listType parameter shadows the field, so the dialog acts on the type passed in, not on
     * what is currently shown. A type other than deleted or completed gets the "deleting all"
     * label, and its confirm only dismisses.
     */
    public void confirmDeleteAll(final String listType) {
        final ConfirmDialog cd = new ConfirmDialog(Review1List.this, ViewHelpers.getRobotoBold(this));

        String label = "deleting all";
        int stringLabel;
        if (listType.equals("deleted")) {
            stringLabel = R.string.DeleteAllDelForever;
            label = getString(stringLabel);
        } else if (listType.equals("completed")) {
            stringLabel = R.string.DeleteAllComForever;
            label = getString(stringLabel);
        }

        // Passes a null title, so the whole message is carried by the label.
        cd.createDialog(null, label, new ResultListener() {
            @Override public void onResult(Object result) {
                if (listType.equals("deleted")) {
                    shouldShowTopButtons();
                } else if (listType.equals("completed")) {
                    deleteAllCompletedTasks();
                }
                cd.dismiss();

            }
        }, new ResultListener() {
            @Override public void onResult(Object result) {
                cd.dismiss();
            }
        });

        cd.show();
    }

    /**
     * Closes this screen; the bulk deletes and the next button all leave through here.
     */
    public void restoreInputState() {
        finish();
    }

    /**
     * Offers the two actions for a deleted task. The dialog returns the chosen index, which is
     * turned back into its label for onTaskMenuAction.
     */
    public void showTaskActionsDialog(final String taskId) {

        final String[] items = { getString(R.string.MakeActive),
                getString(R.string.DeleteForever) };

        final ItemsDialog fds = new ItemsDialog(this);
        fds.createDialog(null, items, new ResultListener() {
            @Override public void onResult(Object result) {
                // The result is an Integer index into items, so 0 means MakeActive and 1 means
                // DeleteForever.
                Integer index = (Integer) result;
                String txt = items[index].toString();
                onTaskMenuAction(txt, taskId);
                fds.dismiss();
            }

        }).show();
    }

    /**
     * Requeries in place while the cursor is open. Once onPause or onStop has closed it, it falls
     * back to reloadList, which opens a new cursor and adapter.
     */
    public void refreshList() {

        if (cursor != null && !cursor.isClosed()) {
            cursor.requery();
            adapter.notifyDataSetChanged();
        } else {
            reloadList();
        }

    }

    /**
     * Long-pressing a row that is not deleted opens the editor. Rows without a readable tag give
     * an empty id and are ignored.
     */
    public void setupItemLongClick() {
        expandableList.setItemsCanFocus(false);

        expandableList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override public boolean onItemLongClick(AdapterView<?> parent, View row, int position,
                    long id) {
                LinearLayout layout = (LinearLayout) row.findViewById(R.id.llparent);
                String taskId = getTaskId(layout);
                String status = getTaskStatus(layout);

                if (taskId.length() > 0) {
                    if (!status.equals("deleted")) {
                        openEditTask(taskId);

                    }
                }

                // Returning false leaves the long press unconsumed, so other handlers on the list
                // may still react.
                return false;
            }

        });
    }

    /**
     * Rebuilds the adapter for the current listType from a fresh group cursor. After the first
     * load it re-applies the saved group states, so a caller that wants to keep the layout must
     * run saveExpandedStates before calling this.
     */
    public void reloadList() {
        // the list's previous cursor is closed as onPause closes it (a changed filter reloads
        // while the screen stays open, and a cursor left open was read after it was freed)
        if (adapter != null) {
            adapter.getCursor().close();
        }

        // Each group row carries at least category and assGoalId, which getChildrenCursor and
        // bindGroupView read back by column name.
        cursor = dbHelper.getCategoryCounts(listType, pendingCount, false,
                startMillis);

        String[] groupFrom = new String[] { "category" };
        int[] groupTo = new int[] { R.id.textViewGroupTitle };

        String[] childFrom = new String[] { "title" };
        int[] childTo = new int[] { R.id.listField1 };

        adapter = new SimpleCursorTreeAdapter(this, cursor, R.layout.explist_item_grouplayout,
                groupFrom, groupTo, R.layout.list_item_task, childFrom, childTo) {

            // Runs once per group and queries that group's tasks by category and assGoalId, using
            // the same listType, pendingCount and startMillis as the group query.
            @Override protected Cursor getChildrenCursor(Cursor groupCursor) {
                // Given the group, we return a cursor for all the children within that
                // group

                String category = groupCursor.getString(groupCursor
                        .getColumnIndex("category"));

                String assGoalId = groupCursor.getString(groupCursor
                        .getColumnIndex("assGoalId"));

                // Forces date order for every child query, whatever sortOrder held before.
                sortOrder = "Date";
                return dbHelper.queryTasks(sortOrder, listType, true, category, "5000",
                        false, assGoalId, pendingCount, false, startMillis);
            }

            // Binds one task row: title, theme colours, delete button and touch action. It also
            // stores the id and status as the row tag that the long-press handler and getTaskId
            // read.
            @Override protected void bindChildView(View row, Context context, Cursor c,
                    boolean isLastChild) {

                View row_layout = row.findViewById(R.id.llparent);

                row_layout.setBackgroundResource(backgroundColorRes);

                int taskTitleKey = c.getColumnIndex("title");
                int statusKey = c.getColumnIndex("status");

                int rowIdKey = c.getColumnIndex("_id");
                final String taskId = c.getString(rowIdKey);

                final String status = c.getString(statusKey);

                TextView tv = (TextView) row.findViewById(R.id.listField1);
                ImageView imgDel = (ImageView) row.findViewById(R.id.btnDel);
                // Dark themes swap in a grey cross icon; light themes keep the icon from the
                // layout.
                if (Settings.isLightTheme() == false) {
                    imgDel.setImageResource(R.drawable.cross_25_grey);
                }
                imgDel.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (taskId != null) {
                            confirmDeleteTask(taskId, status);
                        }
                    }
                });
                // A tap on a deleted task opens the reactivate or delete-forever choice, and a tap
                // on any other task opens the editor. An empty id does nothing.
                row_layout.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                    @Override public void onResult(Object result) {
                        if (CommonUtils.isNotEmpty(taskId)) {
                            if (status.equals("deleted")) {
                                showTaskActionsDialog(taskId);
                            } else if (!status.equals("deleted")) {
                                openEditTask(taskId);
                            }
                        }
                    }

                }, 0, Settings.getTouchBackgroundRes()));

                tv.setTextColor(textColor);
                String taskTitle = c.getString(taskTitleKey);

                tv.setText(taskTitle);

                // Index 0 is the task id and index 1 the status, which is the order getTaskId and
                // getTaskStatus expect.
                String[] tag = new String[] { taskId, status };
                // Deleted rows hide the soft-delete button, because they are already deleted and
                // can only be reactivated or purged from the action dialog.
                if (status.equals("deleted")) {
                    imgDel.setVisibility(View.GONE);
                }
                View v = row.findViewById(R.id.llparent);
                v.setTag(tag);
            }

            // Shows the category as the group title. When assGoalId is non-empty and buildTaskPath
            // returns text, it also shows that path above the title; otherwise the parent line is
            // hidden.
            @Override protected void bindGroupView(View groupView, Context context, Cursor c,
                    boolean isExpanded) {

                groupView.findViewById(R.id.llparent).setBackgroundResource(
                        Settings.getGroupBackground());

                TextView tvChild = (TextView) groupView.findViewById(R.id.textViewGroupTitle);
                TextView parentText = (TextView) groupView.findViewById(R.id.txtParent);

                String assGoalId = c.getString(c.getColumnIndex("assGoalId"));
                String category = c.getString(c.getColumnIndex("category"));

                if (assGoalId.length() > 0) {
                    String parentTitle = cloudSyncer.buildTaskPath(assGoalId, false);
                    if (parentTitle.length() > 0) {
                        parentText.setText(parentTitle);
                        parentText.setVisibility(View.VISIBLE);
                    } else {
                        parentText.setVisibility(View.GONE);
                    }
                } else {
                    parentText.setVisibility(View.GONE);
                }

                tvChild.setText(category);
            }

        };

        ExpandableListView expListView = (ExpandableListView) findViewById(android.R.id.list);
        expListView.setAdapter(adapter);

        // Only the very first load after onCreate expands everything; every later reload restores
        // the saved snapshot instead.
        if (firstLoad) {
            expandAllGroupsDeferred();
            firstLoad = false;
        } else {
            restoreExpandedStatesDeferred();
        }

    }

    /**
     * The next button and the title area both close the screen. The button's image is swapped
     * while it is pressed.
     */
    public void setupNextButton() {

        final ImageView nextButton = (ImageView) findViewById(R.id.btnNext);
        nextButton.setImageResource(Settings.getNextButtonRes(false));

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                restoreInputState();
            }
        });

        nextButton.setOnTouchListener(new View.OnTouchListener() {

            @Override public boolean onTouch(View v, MotionEvent event) {

                // ACTION_DOWN shows the pressed image, and any other action, including up and
                // cancel, restores the normal one.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    nextButton.setImageResource(Settings.getNextButtonRes(true));

                } else {

                    nextButton.setImageResource(Settings.getNextButtonRes(false));
                }

                // Returning false lets the click listener still receive the tap, so the press
                // feedback and finish() both happen.
                return false;
            }
        });

        // Tapping the title area also leaves the screen, just like the next button.
        View rlTitle = findViewById(R.id.rlTitle);
        rlTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                restoreInputState();

            }
        });

    }

}
