/*
 * Feeds an agenda widget's scrolling list. Each data refresh asks WidgetContentBuilder for day
 * cells and flattens them into a header row per day followed by one row per task; getViewAt then
 * draws each row on demand. Items, count, loader and today's year and day are all set in
 * onDataSetChanged and read by getViewAt, so a refresh must happen before rows are drawn. Header
 * rows and task rows use different layouts, which is why getViewTypeCount reports two.
 */
package com.selnevik.egoTimer.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Cal.DayCell;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class AgendaRemoteViewsFactory implements
        RemoteViewsService.RemoteViewsFactory  { 
    
	/**
	 * Marks header rows in WidgetItem.type; getViewAt compares against it to pick the header
	 * layout over the item layout.
	 */
	private static String headerTag = "agenda_header";
	
	private int appWidgetId;
	/**
	 * Read once when the factory is built; when true, timed rows' start times pass through
	 * formatTimeTo12Hour.
	 */
	boolean formatDescriptions= false;
	
	private WidgetContentBuilder loader; 
	
    private List<WidgetItem> items;  

    private Context context;   
    private EgoTimerDatabase database;
    
    /**
     * Text sizes in sp, applied only on tablets; the defaults hold until onDataSetChanged loads
     * them from preferences.
     */
    float titleTextSize = 12;
    float timeTextSize = 12;
    
    /**
     * Mirrors items.size() after each refresh and stays 0 until the first refresh passes the
     * permission check.
     */
    int count = 0;
    
    AppPrefs prefs;
    
    /**
     * Captured at each refresh so header highlighting reflects the day the list was built.
     */
    int todayDayOfYear;
    int todayYear;

    public AgendaRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
    	
        this.database = new EgoTimerDatabase(this.context);
        this.database.open();
        
        new AppController(this.context);   
        prefs = new AppPrefs(this.context);
        
        formatDescriptions = prefs.isFormatDescriptionsEnabled();
    	
    	// Falls back to 0 when the intent has no widget id; the id is handed on to
    	// WidgetContentBuilder.
    	appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
   }   
   

    /**
     * Example: cells for today with no events, tomorrow with two tasks and a later day with none
     * give four items: header for today, header for tomorrow, then its two task rows.
     */
    private List<WidgetItem> buildItems(List<DayCell> events) {

        List<WidgetItem> items = new ArrayList<WidgetItem>();
    	
        
        for (DayCell cell : events) {
            // a day gets a header only if it has events or is today
            if (cell.events.size()>0 || cell.isToday()) {
                WidgetItem header = new WidgetItem();
                header.type = headerTag;
                header.appointment = cell;
                items.add(header);

                for (TaskItem task : cell.events) {
                    WidgetItem item = new WidgetItem();
                    item.title = task.taskTitle;
                    // All-day tasks show no time; for timed tasks the completed check runs after
                    // formatting, so "..." replaces any formatted time.
                    if (task.allDay) {
                        item.time = "";
                    } else {
                        item.time = task.startTime;
                        if (formatDescriptions) {
                            item.time = CommonUtils.formatTimeTo12Hour(item.time);
                        }

                        if (task.completed) {
                            item.time = "...";
                        }
                    }
                    // Every task row gets this one type, so getViewAt sends all non-header rows
                    // down the same branch.
                    item.type = "Appointment_Future";
                    item.date = task.deadline;
                    // The color int travels as a decimal string and is parsed back in getViewAt.
                    item.color = Integer.toString(task.calendarEvent.color);
                    // The scheduled date rides in extraInfo, where getViewAt checks its length.
                    item.extraInfo = task.scheduledDate;

                    items.add(item);
                }
            }
        }
    	return items;
    }
    

	

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, consistent with hasStableIds returning false.
		return 0;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {

        // A position beyond the list yields a blank item row instead of an exception.
        if (position >= items.size()) {
            return new RemoteViews(context.getPackageName(),
                    R.layout.appwidget_listview_item_var);
        }

        final WidgetItem item = items.get(position);
        String title = item.title;
        String time = item.time;
        String type = item.type;

        String color = item.color;

        RemoteViews row;
        if (type.equals(headerTag)) {
            DayCell agendaCell = item.appointment;

            row = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget_agenda_header);

            // The header for today's date gets the highlight color; every other day uses the
            // normal header color.
            boolean isToday = agendaCell.matchesYearDay(todayYear, todayDayOfYear);
            row.setInt(R.id.row, "setBackgroundResource",isToday ?
                    R.color.agenda_header_today :
                    R.color.widget_agenda_header);

            row.setTextViewText(R.id.txtWeekday, agendaCell.getWeekdayName());
            row.setTextViewText(R.id.txtDay, agendaCell.formatDate());
            
            if (DeviceUtils.isTablet()) {
            	row.setTextViewTextSize(R.id.txtWeekday,TypedValue.COMPLEX_UNIT_SP,timeTextSize);
            	row.setTextViewTextSize(R.id.txtDay,TypedValue.COMPLEX_UNIT_SP,timeTextSize);
            }
        } else {
            row = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget_listview_item_var);

            row.setTextViewText(R.id.title1, title);

            row.setTextViewText(R.id.time1, time);
            
            if (DeviceUtils.isTablet()) {
            	row.setTextViewTextSize(R.id.title1,	TypedValue.COMPLEX_UNIT_SP, titleTextSize);
            	row.setTextViewTextSize(R.id.time1,	TypedValue.COMPLEX_UNIT_SP, titleTextSize);
            }

            
			// When the loader is not using the provider, a scheduled date of exactly 10 characters
			// blanks the time text with spaces.
			if (!loader.useProvider) {

				String date = item.extraInfo;
				if (date != null && date.length() == 10) {
					row.setTextViewText(R.id.time1, "    ");
				}

			}
            
            CommonUtils.logDebug("title  + " + title);
            CommonUtils.logDebug("COLOR  + " + color);
    		// A non-empty color shows the stripe; if it parses to 0 the stripe stays visible but
    		// its background is left as the layout sets it.
    		if (CommonUtils.isNotEmpty(color)){
                row.setViewVisibility(R.id.color, View.VISIBLE);
    			int colorValue = CommonUtils.parseIntOrZero(color);
    			if (colorValue != 0){
                    row.setInt(R.id.color,
							"setBackgroundColor", colorValue);
				}
    		} else {
                row.setViewVisibility(R.id.color, View.GONE);
    		}

            row.setInt(R.id.time1, "setBackgroundResource", 0);
            row.setTextColor(R.id.time1, Color.WHITE);
		
	
		}


        // Header rows never set date, so their click carries the empty default string.
        Bundle extras = new Bundle();
        String launchWhat = "widget_dst_calendar";

        extras.putString("LAUNCH_WHAT", launchWhat);	

        extras.putString("fromWidget_Date", item.date);		
		


        Intent fillInIntent = new Intent();
        fillInIntent.setAction("FROM_WIDGET_TITLE_CLICK");
        fillInIntent.putExtras(extras);
        // The fill-in intent is merged by the host into the click template the widget provider set
        // on the list.
        row.setOnClickFillInIntent(R.id.row, fillInIntent);
         
		return row;
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts: the agenda header and the list item, the latter also used for the
		// out-of-range fallback.
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onCreate() {
		
	}

	@Override
	public void onDataSetChanged() {

		// Without calendar permission nothing is reloaded, so the previous items and count stay as
		// they were.
		if (!PermissionHelper.hasCalendarPermissions(context))
			return;

		Calendar now = Calendar.getInstance();
		todayDayOfYear = now.get(Calendar.DAY_OF_YEAR);
		todayYear = now.get(Calendar.YEAR);

		// The builder targets the current month and year in its resizable agenda mode.
		loader = new WidgetContentBuilder(context, WidgetContentBuilder.WidgetSize.Resizable, WidgetContentBuilder.WidgetType.Agenda, appWidgetId, CommonUtils.getCurrentMonth(), CommonUtils.currentYear());
        items = buildItems(loader.getCalendarEvents());
        count = items.size();

        // Font sizes are reread on every refresh, so preference changes apply from the next data
        // change.
        titleTextSize = prefs.getWidgetFontSizeAgendaAppointments();
        timeTextSize = prefs.getWidgetFontSizeAgendaDates();

	}

	@Override
	public void onDestroy() {
		
	}
	

}
