/*
 * Sets up a 4x2 widget with list, agenda and month modes. findViews hides the week radio; list and
 * agenda share the 4x2 list layout, and month has its own.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;

import com.selnevik.egoTimer.Widgets.WidgetContentBuilder;
import com.selnevik.egoTimerLight.R;

public class WidgetConfigure_4x2 extends WidgetConfigure {

	/**
	 * The week radio is found and then hidden, because the base class's radio helpers still refer
	 * to it.
	 */
	public void findViews() {
		okButton = (Button) findViewById(R.id.btnOK);
		listRadio = (RadioButton) findViewById(R.id.rbList);
		monthRadio = (RadioButton) findViewById(R.id.rbMonth);
		weekRadio = (RadioButton) findViewById(R.id.rbWeek);
		agendaRadio = (RadioButton) findViewById(R.id.rbAgenda);
		weekRadio.setVisibility(RadioButton.GONE);
	}

	public WidgetContentBuilder.WidgetSize getWidgetSize() {
		return WidgetContentBuilder.WidgetSize.x4y2;
	}

	public int getAgendaLayout() {
		return R.layout.appwidget_4x2_list;
	}

	public int getListLayout() {
		return R.layout.appwidget_4x2_list;
	}

	public int getMonthLayout() {
		return R.layout.appwidget_4x2_month;
	}

	/**
	 * Weekly falls back to the list layout for this size.
	 */
	public int getWeekLayout() {
		return R.layout.appwidget_4x2_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
