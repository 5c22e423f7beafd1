/*
 * Sets up a 4x1 widget that offers only list and agenda. findViews hides the month and week
 * radios, and all four getters return the 4x1 list layout, so only the mode passed to the builder
 * differs.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;

import com.selnevik.egoTimerLight.R;

public class WidgetConfigure_4x1 extends WidgetConfigure {

	/**
	 * Hidden radios are still assigned, since clearRadioChecks and setRadioListeners use all four
	 * fields.
	 */
	public void findViews() {
		okButton = (Button) findViewById(R.id.btnOK);
		listRadio = (RadioButton) findViewById(R.id.rbList);
		monthRadio = (RadioButton) findViewById(R.id.rbMonth);
		weekRadio = (RadioButton) findViewById(R.id.rbWeek);
		agendaRadio = (RadioButton) findViewById(R.id.rbAgenda);
		monthRadio.setVisibility(RadioButton.GONE);
		weekRadio.setVisibility(RadioButton.GONE);
	}

	public com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetSize getWidgetSize() {
		return com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetSize.x4y1;
	}

	public int getAgendaLayout() {
		return R.layout.appwidget_4x1_list;
	}

	public int getListLayout() {
		return R.layout.appwidget_4x1_list;
	}

	public int getMonthLayout() {
		return R.layout.appwidget_4x1_list;
	}

	public int getWeekLayout() {
		return R.layout.appwidget_4x1_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
