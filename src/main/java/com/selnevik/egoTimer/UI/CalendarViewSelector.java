/*
 * Drives a panel of calendar-view toggles (month, vertical week, horizontal week, day, agenda)
 * whose on/off state lives in AppPrefs. bindViews must run first: it finds the holders, selectors
 * and labels in the container, draws each from the prefs and, when asked, attaches click handlers
 * that call the toggle methods. A toggle that turns a view off keeps it on when countActiveViews
 * reports only one view. It then calls saveCurrentView if the start-view pref names that view.
 * saveCurrentView stores an enabled start view, tells the listener and redraws through
 * bindViews(false).
 */
package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal.CalendarPage.CalendarType;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarViewSelector {
	Activity activity;
	ResultListener listener;
	ViewGroup container;
	
	View holderMonth;
	View holderWeekHoriz;
	View holderWeekVertic;
	View holderDay;
	View holderAgenda;

	View selectorMonth;
	View selectorWeekHoriz;
	View selectorWeekVertic;
	View selectorDay;
	View selectorAgenda;
	
	TextView monthLabel;
	TextView weekLabel;
	TextView dayLabel;
	TextView agendaLabel;
	
	AppPrefs prefs;
	
	public CalendarViewSelector(Activity activity, ViewGroup container, AppPrefs prefs,
			ResultListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.container = container;
		this.prefs = prefs;
		ViewHelpers.dpToPixels(activity, 4);
		
	}

	/**
	 * Counts all six view prefs, including year, which has no holder in this panel. So with only
	 * month and year on, the count is 2 and month can still be turned off.
	 */
	private int countActiveViews() {
		int count = 0;
		if (prefs.isShowCalendarViewDay()) {
			++count;
		}

		if (prefs.isShowCalendarViewWeek()) {
			++count;
		}

		if (prefs.isShowCalendarViewWeekHoriz()) {
			++count;
		}
		if (prefs.isShowCalendarViewMonth()) {
			++count;
		}
		if (prefs.isShowCalendarViewYear()) {
			++count;
		}
		
		if (prefs.isShowCalendarViewAgenda()) {
			count++;
		}
		
		return count;
	}
	
	/**
	 * Returns the enabled view types in a fixed order: Month, Week, Day, Year, Agenda. Either week
	 * pref yields a single Week entry. Example: horizontal week and day on gives Week, Day.
	 */
	public static List<CalendarType> getViewTypes(AppPrefs prefs) {
		List<CalendarType> views = new ArrayList<CalendarType>();
		if (prefs.isShowCalendarViewMonth()) {
			views.add(CalendarType.Month);
		}
		if (prefs.isShowCalendarViewWeek() || prefs.isShowCalendarViewWeekHoriz()) {
			views.add(CalendarType.Week);
		}
		if (prefs.isShowCalendarViewDay()) {
			views.add(CalendarType.Day);
		}
		if (prefs.isShowCalendarViewYear()) {
			views.add(CalendarType.Year);
		}
		if (prefs.isShowCalendarViewAgenda()) {
			views.add(CalendarType.Agenda);
		}
		return views;
	}
	
	private void styleLabel(TextView label) {
		label.setTypeface(ViewHelpers.getRobotoBold(activity));
		label.setTextColor(Settings.getPickerTextColor());
	}

	/**
	 * Horizontal wins when both flags are set; with neither, the plain Week string is shown.
	 */
	private void setWeekLabel(boolean isWeekHor, boolean isWeekVert) {
		weekLabel.setText(isWeekHor?activity.getString(R.string.WeekHorizontal) : isWeekVert? activity.getString(R.string.WeekVertical) : activity.getString(R.string.Week));
	}
	
	/**
	 * True when day, horizontal week or agenda is enabled and is not the named view; month,
	 * vertical week and year are not checked. Through toggleDay, this means that with only day and
	 * month on, day stays on even though the count is 2.
	 */
	private boolean hasOtherView(String currentView) {
		if (prefs.isShowCalendarViewDay() && !currentView.equals("Day"))
			return true;
		if (prefs.isShowCalendarViewWeekHoriz()  && !currentView.equals("WeekHoriz"))
			return true;			
		if (prefs.isShowCalendarViewAgenda()  && !currentView.equals("Agenda"))
			return true;
		
		return false;
	}
	
	/**
	 * Turning agenda off needs another counted view to be on, and the start view is recomputed if
	 * it was agenda. Turning it on never touches the start view.
	 */
	private void toggleAgenda() {
		boolean valAgenda = prefs.isShowCalendarViewAgenda();
		if (valAgenda) {
			if (countActiveViews() > 1) {
				prefs.setShowCalendarViewAgenda(false);
				setAgendaHolder(false);
			} 	
			if (prefs.getStartCalendarWithView().equals("agenda")) {
				saveCurrentView();
			}
		} else {
			prefs.setShowCalendarViewAgenda(true);
			setAgendaHolder(true);
		}
	}

	private void setAgendaHolder(boolean visible) {
		if (visible) {
			selectorAgenda.setVisibility(View.VISIBLE);
			agendaLabel.setTypeface(null,Typeface.BOLD);
			holderAgenda.setBackgroundResource(R.drawable.bg_shape_border_selectcalendarviews);
		} else {
			selectorAgenda.setVisibility(View.GONE);
			holderAgenda.setBackgroundResource(0);
			agendaLabel.setTypeface(null,Typeface.NORMAL);
		}
	}

	private void toggleDay() {
		boolean valDay = prefs.isShowCalendarViewDay();
		if (valDay) {
			// Day also needs hasOtherView, so a second enabled view among horizontal week and
			// agenda is required.
			if (countActiveViews() > 1 && hasOtherView("Day")) {
				prefs.setShowCalendarViewDay(false);
								
				setDayHolder(false);
			} 			
			if (prefs.getStartCalendarWithView().equals("daily")) {
				saveCurrentView();
			}
			
		} else {
			prefs.setShowCalendarViewDay(true);
			setDayHolder(true);
		}
	}

	private void setDayHolder(boolean visible) {
		if (visible) {
			selectorDay.setVisibility(View.VISIBLE);
			dayLabel.setTypeface(null,Typeface.BOLD);
			holderDay.setBackgroundResource(R.drawable.bg_shape_border_selectcalendarviews);
		} else {
			selectorDay.setVisibility(View.GONE);
			holderDay.setBackgroundResource(0);
			dayLabel.setTypeface(null,Typeface.NORMAL);
		}
	}

	private void toggleMonth() {
		boolean valMonth = prefs.isShowCalendarViewMonth();
		if (valMonth) {
			int count = countActiveViews();
			if (count > 1) {
				prefs.setShowCalendarViewMonth(false);
				setMonthHolder(false);
			}

			if (prefs.getStartCalendarWithView().equals("monthly")) {
				saveCurrentView();
			}
		} else {
			prefs.setShowCalendarViewMonth(true);
			setMonthHolder(true);
		}
	}

	private void setMonthHolder(boolean visible) {
		if (visible) {
			selectorMonth.setVisibility(View.VISIBLE);
			monthLabel.setTypeface(null,Typeface.BOLD);
			holderMonth.setBackgroundResource(R.drawable.bg_shape_border_selectcalendarviews);
		} else {
			selectorMonth.setVisibility(View.GONE);
			holderMonth.setBackgroundResource(0);
			monthLabel.setTypeface(null,Typeface.NORMAL);
		}
	}
	
	private void toggleWeekHorizontal() {
		boolean valWeekHor = prefs.isShowCalendarViewWeekHoriz();
		if (valWeekHor) {
			int count = countActiveViews();
			if (count > 1) {
				prefs.setShowCalendarViewWeekHoriz(false);

				setWeekHorizontal(false);

			}

			// Both week orientations share the weekly start value.
			if (prefs.getStartCalendarWithView().equals("weekly")) {
				saveCurrentView();
			}
		} else {
			// horizontal and vertical week views exclude each other
			prefs.setShowCalendarViewWeekHoriz(true);
			prefs.setShowCalendarViewWeek(false);
			// Vertical is cleared before horizontal is drawn because both setters write the shared
			// week label and its bold state. The reverse order would leave the plain Week string
			// in normal weight.
			setWeekVertical(false);
			setWeekHorizontal(true);
		}
	}

	private void setWeekLabelBold(boolean bold) {
		weekLabel.setTypeface(null, bold? Typeface.BOLD : Typeface.NORMAL);
	}
	
	private void toggleWeekVertical() {
		boolean valWeekVert = prefs.isShowCalendarViewWeek();
		if (valWeekVert) {
			if (countActiveViews() > 1) {
				prefs.setShowCalendarViewWeek(false);
				setWeekVertical(false);
			}
			if (prefs.getStartCalendarWithView().equals("weekly")) {
				saveCurrentView();
			}
			
		} else {

			prefs.setShowCalendarViewWeek(true);
			prefs.setShowCalendarViewWeekHoriz(false);
			setWeekHorizontal(false);			

			setWeekVertical(true);
		}
	}

	/**
	 * Writes the shared week label too: the orientation name when on, the plain Week string when
	 * off.
	 */
	private void setWeekHorizontal(boolean visible) {
		if (visible) {
			weekLabel.setText(activity.getString(R.string.WeekHorizontal));
			selectorWeekHoriz.setVisibility(View.VISIBLE);
			holderWeekHoriz.setBackgroundResource(R.drawable.bg_shape_border_selectcalendarviews);

		} else {
			weekLabel.setText(activity.getString(R.string.Week));
			selectorWeekHoriz.setVisibility(View.GONE);
			holderWeekHoriz.setBackgroundResource(0);
		}
		setWeekLabelBold(visible);
	}

	// stores the first still enabled view as the current one and redraws
	private void saveCurrentView()
	{
		// Checks in the order daily, weekly, agenda, monthly, yearly. With none enabled, the
		// stored value stays as it was. Example: with month and agenda on, agenda is stored.
		if (prefs.isShowCalendarViewDay()) {
			prefs.setStartCalendarWithView("daily");
		} else if (prefs.isShowCalendarViewWeek() || prefs.isShowCalendarViewWeekHoriz()) {
			prefs.setStartCalendarWithView("weekly");
		} else if (prefs.isShowCalendarViewAgenda()) {
			prefs.setStartCalendarWithView("agenda");
		} else if (prefs.isShowCalendarViewMonth()) {
			prefs.setStartCalendarWithView("monthly");
		}
		else if (prefs.isShowCalendarViewYear()) {
			prefs.setStartCalendarWithView("yearly");
		}
		if (listener != null) {
			listener.onResult(null);
		}
		// Redraws without attaching listeners again, since the holders keep the ones set by the
		// first bind.
		bindViews(false);
	}
	
	private void setWeekVertical(boolean visible) {
		if (visible) {
			weekLabel.setText(activity.getString(R.string.WeekVertical));
			selectorWeekVertic.setVisibility(View.VISIBLE);
			holderWeekVertic.setBackgroundResource(R.drawable.bg_shape_border_selectcalendarviews);

		} else {
			weekLabel.setText(activity.getString(R.string.Week));
			selectorWeekVertic.setVisibility(View.GONE);
			holderWeekVertic.setBackgroundResource(0);
		}
		setWeekLabelBold(visible);
	}
	
	/**
	 * Every toggle uses the fields looked up here, so this must run before any toggle.
	 * withListener attaches the click handlers, while bindViews(false) from saveCurrentView only
	 * refreshes.
	 */
	public void bindViews(boolean withListener) {

		holderMonth = container.findViewById(R.id.holderMonth);
		holderWeekHoriz =  container.findViewById(R.id.holderWeekHoriz);
		holderWeekVertic = container.findViewById(R.id.holderWeekVertic);
		holderDay = container.findViewById(R.id.holderDay);
		holderAgenda = container.findViewById(R.id.holderAgenda);

		selectorMonth = container.findViewById(R.id.selectorMonth);
		selectorWeekHoriz = container.findViewById(R.id.selectorWeekHoriz);
		selectorWeekVertic = container.findViewById(R.id.selectorWeekVertic);
		selectorDay =  container.findViewById(R.id.selectorDay);
		selectorAgenda =  container.findViewById(R.id.selectorAgenda);
		
		monthLabel = (TextView) container.findViewById(R.id.txtMonth);
		weekLabel = (TextView) container.findViewById(R.id.txtWeek);
		dayLabel = (TextView) container.findViewById(R.id.txtDay);
		agendaLabel = (TextView) container.findViewById(R.id.txtAgenda);

		styleLabel(monthLabel);
		styleLabel(weekLabel);
		styleLabel(dayLabel);
		styleLabel(agendaLabel);

		boolean valMonth = prefs.isShowCalendarViewMonth();
		
		setMonthHolder(valMonth);
		
		boolean valWeekHor = prefs.isShowCalendarViewWeekHoriz();

		setWeekHorizontal(valWeekHor);
		
		boolean valWeekVert = prefs.isShowCalendarViewWeek();
		setWeekVertical(valWeekVert);

		setDayHolder(prefs.isShowCalendarViewDay());
		
		setAgendaHolder(prefs.isShowCalendarViewAgenda());
		
		// The two week setters above overwrite each other's label and weight, so both are set here
		// from both flags. Example: with horizontal on and vertical off, setWeekVertical(false)
		// resets the label to a plain Week, and these lines restore the horizontal label in bold.
		boolean isWeekSelected = valWeekHor || valWeekVert;

		setWeekLabelBold(isWeekSelected);
		setWeekLabel(valWeekHor, valWeekVert);
		
		if (withListener) {

			holderDay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleDay();
				}
			});

			holderWeekVertic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleWeekVertical();
				}
			});

			holderWeekHoriz.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleWeekHorizontal();
				}
			});

			holderMonth.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleMonth();
				}
			});
			
			holderAgenda.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleAgenda();
				}
			});

		}
	}
}
