/*
 * Sets up a 2x2 widget that offers only the list and agenda modes. findViews hides the month and
 * week radios, and every mode maps to the 2x2 list layout, so list and agenda differ only in the
 * mode passed to the content builder.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;

import com.selnevik.egoTimer.Widgets.WidgetContentBuilder;
import com.selnevik.egoTimerLight.R;

public class WidgetConfigure_2x2 extends WidgetConfigure {

	/**
	 * The month and week radios are still looked up, even though hidden, because the base class
	 * checks and unchecks all four.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
