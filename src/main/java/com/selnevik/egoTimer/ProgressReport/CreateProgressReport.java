/*
 * Activity that builds a new ProgressReportItem for the parent record named by two intent extras,
 * lets the user pick its type, repeat interval and limit kind, and saves it. onCreate opens the
 * database and prefs; each onResume runs loadData, which rebuilds the report from the intent and
 * then binds, wires and styles the views in a fixed order. Radio clicks and dialog picks write
 * into report fields and refresh the buttons through updateTypeSelection and the setup methods.
 * saveReport inserts the report, queues a cloud change for the new row and finishes with
 * RESULT_OK.
 */
package com.selnevik.egoTimer.ProgressReport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimerLight.R;

public class CreateProgressReport extends Activity {

	/**
	 * Both extras must be present; readIntent passes their string values to
	 * ProgressReportItem.create.
	 */
	public static String PARENT_ROWID = "PARENT_ROWID";
	public static String PARENT_TABLE_TYPE = "PARENT_TABLE_TYPE";


	ProgressReportItem report;



    /**
     * Field initialisers run before onCreate; these two resource ids are given to the
     * TouchFeedbackListener of every option button.
     */
    int primaryColor = ViewStyler.getAlphaBackground();
    int secondaryColor = ViewStyler.getSelectorBackground();


	private void finishWithResult() {
		// Returns the launching intent as result data; onBackPressed finishes without setResult,
		// so the caller then receives RESULT_CANCELED.
		setResult(RESULT_OK, getIntent());
		this.finish();
	}

	/**
	 * Labels depend on string equality with ProgressReportItem constants; a value matching none
	 * leaves the text unchanged. INTERVAL_NONSPECIFIC hides this button and shows btnInterval2 instead.
	 */
	private void setupIntervalPerButton() {
        ViewStyler.styleSecondaryText(btnInterval);
        // A View holds one touch listener, so each refresh replaces the handler instead of adding
        // another.
        btnInterval.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                showPerUnitDialog();
            }
        }, primaryColor,secondaryColor));

		if (report.actionInterval.equals(ProgressReportItem.INTERVAL_DAY)) {
			btnInterval.setText(getString(R.string.PerDay));
		}
		else if (report.actionInterval.equals(ProgressReportItem.INTERVAL_WEEK)) {
			btnInterval.setText(getString(R.string.PerWeek));
		}
		else if (report.actionInterval.equals(ProgressReportItem.INTERVAL_MONTH)) {
			btnInterval.setText(getString(R.string.PerMonth));
		}
		else if (report.actionInterval.equals(ProgressReportItem.INTERVAL_YEAR)) {
			btnInterval.setText(getString(R.string.PerYear));
		}
		else if (report.actionInterval.equals(ProgressReportItem.INTERVAL_NONSPECIFIC)) {
			btnInterval.setVisibility(View.GONE);
			// btnInterval2 then gets its own listener and, for this interval, the NoInterval
			// label.
			btnInterval2.setVisibility(View.VISIBLE);
			setupIntervalButton();
		}
	}

    private void setupIntervalButton() {
        ViewStyler.styleSecondaryText(btnInterval2);
        btnInterval2.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                showIntervalDialog();
            }
        }, primaryColor,secondaryColor));

        if (report.actionInterval.equals(ProgressReportItem.INTERVAL_DAY)) {
            btnInterval2.setText(getString(R.string.Daily));
        } else if (report.actionInterval.equals(ProgressReportItem.INTERVAL_WEEK)) {
            btnInterval2.setText(getString(R.string.Weekly));
        } else if (report.actionInterval.equals(ProgressReportItem.INTERVAL_MONTH)) {
            btnInterval2.setText(getString(R.string.Monthly));
        } else if (report.actionInterval.equals(ProgressReportItem.INTERVAL_YEAR)) {
            btnInterval2.setText(getString(R.string.EveryYear));
        } else if (report.actionInterval.equals(ProgressReportItem.INTERVAL_NONSPECIFIC)) {
            btnInterval2.setText(getString(R.string.NoInterval));
        }
    }

    private void setupNumberTypeButton() {
        ViewStyler.styleSecondaryText(btnIntervalType);
        btnIntervalType.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                showNumberTypeDialog();
            }
        }, primaryColor,secondaryColor));

        if (report.actionType.equals(ProgressReportItem.LIMIT_AT_LEAST)) {
            btnIntervalType.setText(getString(R.string.ProgressNumberTypeAtLeast));
        } else if (report.actionType.equals(ProgressReportItem.EMPTY)) {
            btnIntervalType.setText(getString(R.string.ProgressNumberTypeExactly));
        }
        else if (report.actionType.equals(ProgressReportItem.LIMIT_NOT_MORE_THAN)) {
            btnIntervalType.setText(getString(R.string.ProgressNumberTypeNotMoreThan));
        }
    }


    private void setupSubmitButton() {
        View v = findViewById(R.id.btnSubmit);
        int primary = ViewStyler.getAlphaBackground();
        v.setBackgroundResource(primary);
        // The alpha background is the normal state, with the yellow selector passed as the second
        // state.
        v.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                    saveReport();
            }
        }, primary,R.drawable.bg_shape_selector_yellow));
    }

	private void initViews() {
        // setupRadioListeners ends in updateTypeSelection, which already labels one interval
        // button; the two interval calls after it then label both buttons.
        setupRadioListeners();
        setupNumberTypeButton();
		setupIntervalPerButton();
        setupIntervalButton();
        setupSubmitButton();
	}

	private void setupRadioListeners() {
		radioCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each radio click writes report.type and redraws all three radios, the number row
				// and the interval buttons from it.
				report.type =ProgressReportItem.TYPE_CHECKBOX;
				updateTypeSelection();
			}
		});
		radioNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				report.type = ProgressReportItem.TYPE_NUMBER;
				updateTypeSelection();
			}
		});
		radioPercentage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				report.type = ProgressReportItem.TYPE_PERCENTAGE;
				updateTypeSelection();
			}
		});
		updateTypeSelection();
	}


    RadioButton radioNumber;
    RadioButton radioCheckbox;
    RadioButton radioPercentage;
    EditText editNumber;
    EditText editDescription;

    TextView btnInterval;
    TextView btnInterval2;
    TextView btnIntervalType;

    View llNumber;

    private void setupTextStyles() {
        ViewStyler.styleSecondaryText((TextView)findViewById(R.id.txtTitle));
        ViewStyler.styleSecondaryText((TextView)findViewById(R.id.txtHeader));
        ViewStyler.styleSecondaryText((TextView)findViewById(R.id.txtType));

        ViewStyler.styleSecondaryText((TextView)findViewById(R.id.radioTypeNumber));
        ViewStyler.styleSecondaryText((TextView)findViewById(R.id.radioTypeCheckbox));
        ViewStyler.styleSecondaryText((TextView)findViewById(R.id.radioTypePercentage));

        ViewStyler.styleButtonText(btnIntervalType);
        ViewStyler.styleButtonText(btnInterval);
        ViewStyler.styleButtonText(btnInterval2);
        ViewStyler.styleButtonText((TextView)(findViewById(R.id.btnSubmit)));

        ViewStyler.styleTextField(editDescription);
        ViewStyler.styleTextField(editNumber);
        editDescription.setHintTextColor(ContextCompat.getColor(this, R.color.LightGrey2));
        editNumber.setHintTextColor(ContextCompat.getColor(this, R.color.LightGrey3));

        // themeId 3 and 6 use the theme's underline drawable instead of styleEditText, and 3 also
        // forces white text.
        if ((Settings.themeId == 3) || (Settings.themeId == 6)) {
            editDescription.setBackgroundResource(Settings.getUnderlineDrawable());
            editNumber.setBackgroundResource(Settings.getUnderlineDrawable());
            if (Settings.themeId == 3) {
                editNumber.setTextColor(Color.WHITE);
                editDescription.setTextColor(Color.WHITE);
            }

        }
        else {
            ViewStyler.styleEditText(editDescription);
            ViewStyler.styleEditText(editNumber);
        }
    }


    private void setupTitle() {
        // Without a parent id the activity is finished and the rest of this method is skipped;
        // report.title is shown only after loadParentTitle has been given the database.
        if (!CommonUtils.isNotEmpty(report.parent)) {
            finish();
            return;
        }
        report.loadParentTitle(this.database);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(this.report.title);
        txtTitle.setTypeface(ViewHelpers.getRobotoMedium(this));
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setTypeface(ViewHelpers.getRobotoMedium(this));
    }

    private void showPerUnitDialog() {
        // The dialog returns an index into values, and applyPerUnit maps the chosen label back by
        // comparing it with the same string resources, so the labels here and the comparisons
        // there must match.
        final String[] values = {getString(R.string.PerDay), getString(R.string.PerWeek), getString(R.string.PerMonth), getString(R.string.PerYear)};

        final ItemsDialog d = new ItemsDialog(this);
        d.createDialog("", values, new ResultListener() {
            @Override
            public void onResult(Object result) {
                Integer choice = (Integer) result;
                String selected = values[choice];
                applyPerUnit(selected.toString());
                d.dismiss();
            }
        }).show();
    }

    private void showIntervalDialog() {
        // Five choices here; the last, NoInterval, also forces the checkbox type in applyInterval.
        final String[] values = {getString(R.string.Daily), getString(R.string.Weekly), getString(R.string.Monthly), getString(R.string.EveryYear), getString(R.string.NoInterval)};

        final ItemsDialog d = new ItemsDialog(this);
        d.createDialog("", values, new ResultListener() {
            @Override
            public void onResult(Object result) {
                Integer choice = (Integer) result;
                String selected = values[choice];
                applyInterval(selected.toString());
                d.dismiss();
            }
        }).show();
    }
    private void showNumberTypeDialog() {
        final String[] values = {getString(R.string.ProgressNumberTypeAtLeast), getString(R.string.ProgressNumberTypeExactly), getString(R.string.ProgressNumberTypeNotMoreThan)};

        final ItemsDialog d = new ItemsDialog(this);
        d.createDialog("", values, new ResultListener() {
            @Override
            public void onResult(Object result) {
                Integer choice = (Integer) result;
                String selected = values[choice];
                applyNumberType(selected.toString());
                d.dismiss();
            }
        }).show();
    }


	private void loadData() {

		// Runs on every resume, so report is rebuilt from the intent and earlier picks held in
		// report are replaced by what create returns; readIntent must come first because every
		// later step reads report.
		readIntent();

        setupTitle();

		bindViews();
		initViews();
        setupTextStyles();

        KeyboardUtil.disableKeyboardOnTouch(editDescription);
	}

	private void saveReport() {

		// The radio states decide the type at save time: they are tested in the order checkbox,
		// percentage, number, the first checked one wins, and if none is checked report.type keeps
		// its value.
		if (radioCheckbox.isChecked()) {
			report.type = ProgressReportItem.TYPE_CHECKBOX;
		}
		else if (radioPercentage.isChecked()) {
			report.type = ProgressReportItem.TYPE_PERCENTAGE;
		}
		else if (radioNumber.isChecked()) {
			report.type = ProgressReportItem.TYPE_NUMBER;
		}

		String body = editDescription.getText().toString();
		// Empty description or limit text leaves the value set by ProgressReportItem.create in
		// place.
		if (CommonUtils.isNotEmpty(body)) {
			report.body = body;
		}
        // The start date is the moment of saving in UTC, not a date picked on screen.
        report.startDate = CommonUtils.currentUtcTimestamp();
        String limit = editNumber.getText().toString();
        if (CommonUtils.isNotEmpty(limit)) {
            report.actionLimit = limit;
        }
		// The returned row id becomes the string key of the cloud change, so the queued change
		// refers to the newly inserted row.
		long ret = database.insertProgressReport(report);
        final AppController appController = new AppController(this);
        appController.pushCloudChangeForId(Long.toString(ret), CloudSync2.SyncTable.PROGRESSREPORTS);

        // The usage counter is raised only after the insert and the cloud push have returned.
        this.prefs.incrementProgressReportsUsed();
		this.finishWithResult();
	}

	EgoTimerDatabase database;
    AppPrefs prefs;

	private void bindViews() {
		radioNumber = (RadioButton) findViewById(R.id.radioTypeNumber);
		radioCheckbox = (RadioButton) findViewById(R.id.radioTypeCheckbox);
		radioPercentage = (RadioButton) findViewById(R.id.radioTypePercentage);
		editNumber = (EditText) findViewById(R.id.editTextNumber);
		editDescription = (EditText) findViewById(R.id.editTextDescription);
		btnInterval = (TextView) findViewById(R.id.btnInterval);
		btnInterval2 = (TextView) findViewById(R.id.btnInterval2);
		btnIntervalType = (TextView) findViewById(R.id.btnIntervalType);
		TextView btnEndDate = (TextView) findViewById(R.id.btnEnddate);

		llNumber = findViewById(R.id.llNumber);

		editDescription.setHint(getString(R.string.Details));
	}

    private void applyPerUnit(String type) {

        // A label matching none of the four leaves actionInterval as it was, but the button is
        // still refreshed.
        if (type.equals(getString(R.string.PerDay))) {
            report.actionInterval = ProgressReportItem.INTERVAL_DAY;
        }
        else if (type.equals(getString(R.string.PerWeek))) {
            report.actionInterval = ProgressReportItem.INTERVAL_WEEK;
        }
        else if (type.equals(getString(R.string.PerMonth))) {
            report.actionInterval = ProgressReportItem.INTERVAL_MONTH;
        }
        else if (type.equals(getString(R.string.PerYear))) {
            report.actionInterval = ProgressReportItem.INTERVAL_YEAR;
        }
        setupIntervalPerButton();
    }

	private void applyInterval(String intervalType) {

        if (intervalType.equals(getString(R.string.Daily))) {
            report.actionInterval = ProgressReportItem.INTERVAL_DAY;
        }
        else if (intervalType.equals(getString(R.string.Weekly))) {
            report.actionInterval = ProgressReportItem.INTERVAL_WEEK;
        }
        else if (intervalType.equals(getString(R.string.Monthly))) {
            report.actionInterval = ProgressReportItem.INTERVAL_MONTH;
        }
        else if (intervalType.equals(getString(R.string.EveryYear))) {
            report.actionInterval = ProgressReportItem.INTERVAL_YEAR;
        }
        else if (intervalType.equals(getString(R.string.NoInterval))) {
            // Choosing NoInterval also switches the type to checkbox and redraws the radios;
            // updateIntervalVisibility then hides the number and checkbox radios and checks
            // percentage.
            report.actionInterval = ProgressReportItem.INTERVAL_NONSPECIFIC;
            report.type = ProgressReportItem.TYPE_CHECKBOX;
            updateTypeSelection();
        }
        setupIntervalButton();
        updateIntervalVisibility();
	}

    private void applyNumberType(String typeStr) {

        if (typeStr.equals(getString(R.string.ProgressNumberTypeAtLeast))) {
            report.actionType = ProgressReportItem.LIMIT_AT_LEAST;
        }
        else if (typeStr.equals(getString(R.string.ProgressNumberTypeNotMoreThan))) {
            report.actionType = ProgressReportItem.LIMIT_NOT_MORE_THAN;
        }
        else if (typeStr.equals(getString(R.string.ProgressNumberTypeExactly))) {
            report.actionType = ProgressReportItem.EMPTY;
        }
        setupNumberTypeButton();
    }

    private void updateIntervalVisibility() {

        //percentage
        if (report.actionInterval.equals(ProgressReportItem.INTERVAL_NONSPECIFIC)) {
            radioPercentage.setVisibility(View.VISIBLE);
            radioNumber.setVisibility(View.INVISIBLE);
            radioCheckbox.setVisibility(View.INVISIBLE);
            radioPercentage.setChecked(true);
        }
        else {
            radioPercentage.setVisibility(View.VISIBLE);
            radioNumber.setVisibility(View.VISIBLE);
            radioCheckbox.setVisibility(View.VISIBLE);
        }

    }

	private void updateTypeSelection() {

		// Checkbox and percentage hide the number row and use btnInterval2; number shows the
		// number row, hides btnInterval2 and relabels btnInterval through setupIntervalPerButton.
		// A type matching none of the three changes nothing.
		if (report.type.equals(ProgressReportItem.TYPE_CHECKBOX)) {
			radioCheckbox.setChecked(true);
			radioNumber.setChecked(false);
			radioPercentage.setChecked(false);
            llNumber.setVisibility(View.GONE);
			btnInterval2.setVisibility(View.VISIBLE);
            setupIntervalButton();
		} else if (report.type.equals(ProgressReportItem.TYPE_NUMBER)) {
			radioNumber.setChecked(true);
			radioCheckbox.setChecked(false);
			radioPercentage.setChecked(false);
            llNumber.setVisibility(View.VISIBLE);
            btnInterval2.setVisibility(View.GONE);
            setupIntervalPerButton();
		} else if (report.type.equals(ProgressReportItem.TYPE_PERCENTAGE)) {
			radioPercentage.setChecked(true);
			radioNumber.setChecked(false);
			radioCheckbox.setChecked(false);
            llNumber.setVisibility(View.GONE);
			btnInterval2.setVisibility(View.VISIBLE);
            setupIntervalButton();
		}
	}

	private void readIntent() {

		Intent i = getIntent();
		String parentId;
		String tableSource;
		// Without both extras the activity is finished and this call leaves report unassigned.
		if (i.hasExtra(PARENT_ROWID) && i.hasExtra(PARENT_TABLE_TYPE)) {
			parentId = i.getStringExtra(PARENT_ROWID);
			tableSource = i.getStringExtra(PARENT_TABLE_TYPE);

			this.report = ProgressReportItem.create(parentId, tableSource);
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById, since mainll1 and scrollView1 come from
		// it.
		setContentView(R.layout.progress_report_create);
		View llParent = findViewById(R.id.mainll1);

		int bg = Settings.getSettingsBackground2();
		llParent.setBackgroundResource(bg);

        // Opened once per activity instance and used by setupTitle and saveReport.
        this.database = new EgoTimerDatabase(this);
        this.database.open();

		this.prefs = new AppPrefs(this, this.database);
		View v = findViewById(R.id.scrollView1);
		ViewHelpers.setHorizontalMargins(null, v, this.prefs, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

}
