/*
 * Runs the setup screen shown when a calendar widget is placed. It reads the widget id from the
 * launching intent and asks for calendar permission if needed. It then lets the user pick one of
 * four display modes with radio buttons. Pressing OK saves the id and mode to the database, builds
 * the widget's RemoteViews for the chosen mode and size, pushes them to AppWidgetManager and
 * returns RESULT_OK. Subclasses change the size and the layout for each mode through the
 * overridable getters, and some skip the choice and finish straight from onCreate.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RemoteViews;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder;
import com.selnevik.egoTimerLight.R;

public class WidgetConfigure extends Activity {

	/**
	 * Application context, set in onCreate and used for the RemoteViews package name,
	 * AppWidgetManager and the database.
	 */
	Context context;
	/**
	 * Id of the widget being set up. It stays 0 if the intent has no extras, and becomes
	 * INVALID_APPWIDGET_ID if the extras lack the key.
	 */
	int widgetId;

	EgoTimerDatabase database;

	RadioButton listRadio;
	RadioButton monthRadio;
	RadioButton weekRadio;
	RadioButton agendaRadio;

	Button okButton;

	/**
	 * Starts as List to match the radio that initUi checks; the radio listeners change it, and
	 * subclasses set it before calling createWidget.
	 */
	WidgetContentBuilder.WidgetType viewMode = WidgetContentBuilder.WidgetType.List;

	/**
	 * Built by createWidget and read by updateWidgetAndFinish, so it is null until createWidget
	 * has run.
	 */
	WidgetContentBuilder widget;

	/**
	 * Order matters: findViewById returns null before setContentView, so the layout is set before
	 * findViews, and findViews runs before anything touches okButton or the radios.
	 */
	private void initUi() {
		readWidgetId();
		setContentView(R.layout.app_widget_configure);
		findViews();
		setOkListener();
		clearRadioChecks();
		listRadio.setChecked(true);
		setRadioListeners();
	}

	/**
	 * Asks for calendar permission with request code 4401. A grant builds the UI; a denial leaves
	 * the activity with no content view and no result set.
	 */
	private void checkPermissionsAndInit() {
		PermissionHelper.requestPermission(this,
				4401,
				new ResultListener() {
					@Override
					public void onResult(Object result) {
						initUi();
					}
				}, new ResultListener() {
					@Override
					public void onResult(Object result) {
						// Nothing happens when the permission is denied
					}
				});
	}

	/**
	 * Unchecks all four radios, including any a subclass has hidden. Each radio listener calls it
	 * first so that only the tapped radio ends up checked.
	 */
	private void clearRadioChecks() {
		listRadio.setChecked(false);
		agendaRadio.setChecked(false);
		weekRadio.setChecked(false);
		monthRadio.setChecked(false);
	}

	/**
	 * The listeners keep the check marks and viewMode in step by hand; for example, tapping the
	 * month radio unchecks the others, checks month and sets viewMode to Monthly.
	 */
	private void setRadioListeners() {
		listRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearRadioChecks();
				listRadio.setChecked(true);
				viewMode = WidgetContentBuilder.WidgetType.List;
			}
		});
		monthRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearRadioChecks();
				monthRadio.setChecked(true);
				viewMode = WidgetContentBuilder.WidgetType.Monthly;
			}
		});
		weekRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearRadioChecks();
				weekRadio.setChecked(true);
				viewMode = WidgetContentBuilder.WidgetType.Weekly;
			}
		});
		agendaRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearRadioChecks();
				agendaRadio.setChecked(true);
				viewMode = WidgetContentBuilder.WidgetType.Agenda;
			}
		});
	}

	/**
	 * Needs createWidget to have run, since it reads widget's views. It pushes them to the host
	 * for widgetId, then returns RESULT_OK, which the host needs in order to keep the new widget,
	 * and closes the activity.
	 */
	public void updateWidgetAndFinish() {
		RemoteViews views = widget.getViews();
		AppWidgetManager awmanager = AppWidgetManager.getInstance(context);
		awmanager.updateAppWidget(widgetId, views);

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	/**
	 * Subclasses that hide radios override this, but every version must still assign all five
	 * fields, because clearRadioChecks, setRadioListeners and setOkListener use them.
	 */
	public void findViews() {
		okButton = (Button) findViewById(R.id.btnOK);
		listRadio = (RadioButton) findViewById(R.id.rbList);
		monthRadio = (RadioButton) findViewById(R.id.rbMonth);
		weekRadio = (RadioButton) findViewById(R.id.rbWeek);
		agendaRadio = (RadioButton) findViewById(R.id.rbAgenda);
	}

	/**
	 * Leaves widgetId untouched when the intent has no extras. It is called from onCreate and
	 * again from initUi, and both calls read the same intent.
	 */
	public void readWidgetId() {

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

	}

	/**
	 * These defaults describe a 2x2 widget whose four modes all use the 2x2 list layout; the size
	 * subclasses override them.
	 */
	public WidgetContentBuilder.WidgetSize getWidgetSize() {
		return WidgetContentBuilder.WidgetSize.x2y2;
	}

	public int getAgendaLayout() {
		return R.layout.appwidget_2x2_list;
	}

	public int getListLayout() {
		return R.layout.appwidget_2x2_list;
	}

	public int getMonthLayout() {
		return R.layout.appwidget_2x2_list;
	}

	public int getWeekLayout() {
		return R.layout.appwidget_2x2_list;
	}

	/**
	 * Stores the widget id as a decimal string (id 57 becomes "57") together with the mode's
	 * string form, then builds the views for viewMode and finishes.
	 */
	public void onOkClicked() {

		database.open();
		database.saveAppWidget(Integer.toString(widgetId), viewMode.toString());
		createWidget();
		updateWidgetAndFinish();
	}

	public void setOkListener() {
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOkClicked();
			}
		});
	}

	/**
	 * Picks the layout for viewMode through the overridable getters. viewId starts as the list
	 * layout, so a type outside the four, such as Daily, falls back to it. The views are then
	 * wrapped with the size, mode, id and current month and year.
	 */
	public void createWidget() {

		int viewId = getListLayout();
		if (viewMode == WidgetContentBuilder.WidgetType.List) {
			viewId = getListLayout();
		} else if (viewMode == WidgetContentBuilder.WidgetType.Agenda) {
			viewId = getAgendaLayout();
		} else if (viewMode == WidgetContentBuilder.WidgetType.Monthly) {
			viewId = getMonthLayout();
		} else if (viewMode == WidgetContentBuilder.WidgetType.Weekly) {
			viewId = getWeekLayout();
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), viewId);
		widget = new WidgetContentBuilder(context, views, getWidgetSize(),
				viewMode, widgetId, CommonUtils.getCurrentMonth(),
				CommonUtils.currentYear());

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Context and database are ready before the permission check, so subclasses that call
		// createWidget and updateWidgetAndFinish after super.onCreate find them set.
		context = getApplicationContext();
		database = new EgoTimerDatabase(context);
		database.open();
		// The id is read first: the resizable subclasses finish with it even while the
		// permission is still asked for.
		readWidgetId();
		// Without calendar permission, the UI waits for the grant and control goes straight back
		// to any subclass onCreate.
		if (!PermissionHelper.hasCalendarPermissions(context)) {
			checkPermissionsAndInit();
			return;
		}
		initUi();
	}

	/**
	 * Hands every permission result, including request 4401, to PermissionHelper.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		PermissionHelper.handlePermissionResult(requestCode, permissions,
				grantResults);
	}

}
