/*
 * Base app-widget receiver. For each widget it picks a layout, then either fills it through
 * WidgetContentBuilder or binds a list or agenda collection service, and pushes the result to
 * AppWidgetManager. Subclasses override the layout getters, getSize and getWidgetType; the five
 * base layout getters return 0, so a subclass supplies the layouts for the types it serves.
 * onReceive checks the database tables, lets AppWidgetProvider dispatch to onUpdate, then passes
 * other actions to handleSwitchMonth. onUpdate opens db before updateWidgets because the base
 * getWidgetType reads each widget's stored type from it.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Widgets.RemoteViewService_Agenda;
import com.selnevik.egoTimer.Widgets.RemoteViewService_List;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetSize;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetType;
import com.selnevik.egoTimer.preMain;
import com.selnevik.egoTimerLight.R;

public class WidgetProvider extends AppWidgetProvider {
	
	/**
	 * Created lazily in onReceive and replaced in onUpdate; used to run checkDatabaseTables before
	 * each broadcast is dispatched.
	 */
	AppController helper;
	/**
	 * Holds the most recent content builder; it is overwritten for every widget rebuilt.
	 */
	WidgetContentBuilder widget;
	
	/**
	 * Set and opened by onUpdate; the base getWidgetType dereferences it, so it must be opened
	 * before updateWidgets runs.
	 */
	EgoTimerDatabase db;

	/**
	 * Maps a fixed size to the layout used when switching months; x2y2 and x4y1 map to list
	 * layouts, while Resizable, null or any other size return 0.
	 */
	private int getLayoutForSize(WidgetSize size) {
		if (size != null) {
			if (size == WidgetSize.x2y2) {
				return R.layout.appwidget_2x2_list;
			} else if (size == WidgetSize.x2y3) {
				return R.layout.appwidget_2x3_month;
			} else if (size == WidgetSize.x2y4) {
				return R.layout.appwidget_2x4_month;
			} else if (size == WidgetSize.x3y2) {
				return R.layout.appwidget_3x2_month;
			} else if (size == WidgetSize.x3y3) {
				return R.layout.appwidget_3x3_month;
			} else if (size == WidgetSize.x4y1) {
				return R.layout.appwidget_4x1_list;
			} else if (size == WidgetSize.x4y2) {
				return R.layout.appwidget_4x2_month;
			} else if (size == WidgetSize.x4y3) {
				return R.layout.appwidget_4x3_month;
			}
		}
		return 0;
	}

	/**
	 * Opens preMain with both string extras set to "true"; request code 0 with FLAG_IMMUTABLE
	 * gives every widget the same PendingIntent.
	 */
	private static PendingIntent createAddTaskIntent(Context context) {

		Intent intent = new Intent(context, preMain.class);

		Bundle extras = new Bundle();
		extras.putString("fromWidget", "true");
		extras.putString("ACTION_ADD_TASK", "true");
		intent.putExtras(extras);

		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Binds the list or agenda collection service to the widget and sets up
	 * its click handlers.
	 * 
	 * @param newLayoutId
	 * @param appWidgetId
	 * @param context
	 * @param appWidgetManager
	 */

	public static void updateWidget(int newLayoutId, int appWidgetId, Context context,
			AppWidgetManager appWidgetManager, WidgetType widgetType) {

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				newLayoutId);

		// Any type other than Agenda, including null, binds the list service.
		Intent intent = new Intent(context, RemoteViewService_List.class);
		if (widgetType == WidgetType.Agenda) {
			intent = new Intent(context, RemoteViewService_Agenda.class);
		}

		applyBackground(context, updateViews, widgetType);

		// The DeviceUtils check picks the setRemoteAdapter form without the widget id; otherwise
		// the form that takes the id is used.
		if (DeviceUtils.isSdkAtLeast14Alt()) {
			updateViews.setRemoteAdapter(R.id.listView1, intent);
		} else {
			updateViews.setRemoteAdapter(appWidgetId, R.id.listView1, intent);
		}

		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// Row clicks are broadcast to the Agenda or List provider; the template is mutable so each
		// row's fill-in intent can add extras, and request code 0 with FLAG_UPDATE_CURRENT means
		// all widgets share one template.
		Intent starter = new Intent(context, widgetType == WidgetType.Agenda
				? WidgetProvider_Agenda.class : WidgetProvider_List.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				starter, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		updateViews.setPendingIntentTemplate(R.id.listView1, pendingIntent);

		updateViews.setOnClickPendingIntent(R.id.btnAdd, createAddTaskIntent(context));

		appWidgetManager.updateAppWidget(appWidgetId, updateViews);

	}

	/**
	 * Reads the saved transparency for the type (50 when the type is Daily or null) and sets one
	 * of five background drawables on llWrapper, or on llHolder for Monthly.
	 */
	public static void applyBackground(Context context, RemoteViews updateViews, WidgetType widgetType) {

		AppPrefs prefs = new AppPrefs(context);
		int alpha = 50;

		if (widgetType == WidgetType.Agenda) {
			alpha = prefs.getWidgetTranspAgenda();
		} else if (widgetType == WidgetType.List) {
			alpha = prefs.getWidgetTranspList();
		} else if (widgetType == WidgetType.Monthly) {
			alpha = prefs.getWidgetTranspMonth();
		} else if (widgetType == WidgetType.Weekly) {
			alpha = prefs.getWidgetTranspWeek();
		}

		// Buckets: below 15 gives _0, 15 to 34 gives _25, 35 to 59 keeps _50, 60 to 74 gives _70,
		// 75 to 100 gives _80, and above 100 keeps _50. For example, 40 keeps _50 and 70 picks
		// _70.
		int drawable = R.drawable.shape_widget1_50;
		if (alpha < 15) {
			drawable = R.drawable.shape_widget1_0;
		} else if (alpha < 35) {
			drawable = R.drawable.shape_widget1_25;
		} else if (alpha < 60) {
			// keeps the 50% background
		} else if (alpha < 75) {
			drawable = R.drawable.shape_widget1_70;
		} else if (alpha <= 100) {
			drawable = R.drawable.shape_widget1_80;
		}

		int layoutType = R.id.llWrapper;
		if (widgetType == WidgetType.Monthly) {
			layoutType = R.id.llHolder;
		}
		updateViews.setInt(layoutType, "setBackgroundResource", drawable);

	}

	/**
	 * A null or unmatched type falls back to getListLayout; each getter returns 0 unless a
	 * subclass overrides it.
	 */
	public int getLayoutForType(WidgetType type) {
		int layout = getListLayout();
		if (type == WidgetType.List) {
			layout = getListLayout();
		} else if (type == WidgetType.Agenda) {
			layout = getAgendaLayout();
		} else if (type == WidgetType.Monthly) {
			layout = getMonthLayout();
		} else if (type == WidgetType.Weekly) {
			layout = getWeekLayout();
		} else if (type == WidgetType.Daily) {
			layout = getDayLayout();
		}
		return layout;
	}

	/**
	 * Passed to WidgetContentBuilder; fixed-size subclasses return their own size, and the others
	 * return Resizable.
	 */
	public WidgetSize getSize() {
		return WidgetSize.x2y2;
	}

	/**
	 * Looks up the stored type by the widget id as text; the database must already be open.
	 */
	public WidgetType getWidgetType(int widgetId) {
		String typeName = db.getAppWidgetType(Integer
				.toString(widgetId));
		return WidgetContentBuilder.parseWidgetType(typeName);
	}

	public void updateWidgets(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		// check permissions
				if (!PermissionHelper.hasCalendarPermissions(context)) {
					return;
				} else {
					
					for (int appWidgetId : appWidgetIds) {

						// check widget type for layout
						WidgetType widgetType = getWidgetType(appWidgetId);

						int newLayoutId = getLayoutForType(widgetType);

						RemoteViews updateViews = new RemoteViews(context.getPackageName(),
								newLayoutId);

						// Always renders the current month and year; other months come only
						// through handleSwitchMonth.
						int month = CommonUtils.getCurrentMonth();
						int year = CommonUtils.currentYear();

						// The builder fills a fresh RemoteViews created for each widget, so no
						// view state carries over between widgets.
						widget = new WidgetContentBuilder(context, updateViews, getSize(),
								getWidgetType(appWidgetId), appWidgetId, month, year);

						appWidgetManager.updateAppWidget(appWidgetId, widget.getViews());
					}
				}
		
	}

	/**
	 * Acts only on the forward and back month actions. It reads AppWidgetId, widget_size, setMonth
	 * and setYear from the extras, picks the layout from the size and rebuilds the widget as
	 * Monthly. It does nothing when extras or AppWidgetId are absent, and missing month or year
	 * values read as 0.
	 */
	public void handleSwitchMonth(Context context, Intent intent) {

		if (intent.getAction().equals("action_switch_month_fwd")
				|| intent.getAction().equals("action_switch_month_back")) {

			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				// Get the ID of the App Widget that triggered this intent
				if (bundle.containsKey("AppWidgetId")) {
					final int appWidgetId = bundle.getInt("AppWidgetId");
					WidgetSize size = WidgetContentBuilder.parseWidgetSize(bundle
							.getString("widget_size"));

					int month = bundle.getInt("setMonth");
					int year = bundle.getInt("setYear");

					int layoutId = getLayoutForSize(size);
					RemoteViews updateViewsFwd = new RemoteViews(context.getPackageName(),
							layoutId);

					widget = new WidgetContentBuilder(context, updateViewsFwd, size,
							WidgetType.Monthly, appWidgetId, month, year);

					RemoteViews updateViews = widget.getViews();

					AppWidgetManager.getInstance(context.getApplicationContext())
							.updateAppWidget(appWidgetId, updateViews);
				}
			}
		}
	}

	/**
	 * These five base getters return 0; subclasses override the ones their widget types use.
	 */
	public int getAgendaLayout() {
		return 0;
	}

	public int getListLayout() {
		return 0;
	}

	public int getMonthLayout() {
		return 0;
	}

	public int getWeekLayout() {
		return 0;
	}

	public int getDayLayout() {
		return 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Tables are checked on every broadcast before super dispatches it, so onUpdate always
		// runs after the check.
		if (helper == null) {
			helper = new AppController(context);
		}
		helper.checkDatabaseTables();

		super.onReceive(context, intent);

		if (intent != null) {
			String intentAction = intent.getAction();

			// Task-completion broadcasts skip the month handler. Any other non-null action is
			// passed on, and handleSwitchMonth ignores actions it does not match.
			if (intentAction != null && !intentAction.equals("ACTION_SETTASKCOMPLETED")) {
				handleSwitchMonth(context, intent);
			}

		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// db is opened before updateWidgets because getWidgetType reads from it; subclasses that
		// override onUpdate repeat this step.
		helper = new AppController(context);

		AppPrefs shPrefs = new AppPrefs(context);

		db = new EgoTimerDatabase(context);
		db.open();

		helper.checkDatabaseTables();
		updateWidgets(context, appWidgetManager, appWidgetIds);
	}


}
