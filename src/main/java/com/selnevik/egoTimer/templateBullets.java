/*
 * Shows the bullet entries of one parent category as a vertical list; each row shows the bullet
 * title followed by one smiley icon per stored entry, and tapping a row opens templateMyLife for
 * that bullet. onCreate opens the database and works out the user key and the padding sizes. On
 * every onResume, setupLayout reads the "parent" extra, rebuilds the content view, sets the title,
 * fills the list through loadBullets and then sets up the header, whose callback finishes the
 * activity. When the category has no bullets yet, a data sync is started and the user is sent to
 * myLife instead.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class templateBullets extends Activity {

    /**
     * Category key taken from the "parent" extra; it selects the bullets to load and is forwarded
     * to templateMyLife.
     */
    String parentName;
    /**
     * Set from DeviceUtils.getDatabaseLanguage and passed as the user argument to every bullet
     * query.
     */
    String currentUser;

    AppPrefs prefs;
    int textColor;
    EgoTimerDatabase database;
    AppController dataLoader;

    /**
     * Pixel sizes for 10, 20 and 30 dp, computed in onCreate; they must be set before setupLayout
     * runs.
     */
    int paddingSmall;
    int paddingSide;
    int paddingTop;

    /**
     * Bullet title row: 18sp text with 20dp side and 10dp vertical padding, drawn in textColor
     * over the alpha1a background, with the label passed through ViewHelpers.translateLabel.
     */
    private TextView createTextView(String text) {
        TextView ll = new TextView(this);
        ll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ll.setPadding(paddingSide, paddingSmall, paddingSide, paddingSmall);
        ll.setTextColor(textColor);
        ll.setBackgroundResource(R.color.alpha1a);
        ll.setText(ViewHelpers.translateLabel(text));

        return ll;
    }

    /**
     * Sets up the header through ToolbarButtons; whatever result its listener receives, the
     * activity is finished.
     */
    private void showDialog() {
        ToolbarButtons.setupHeader(
                templateBullets.this, new ResultListener() {
            @Override
            public void onResult(Object pData) {
                closeActivity();

            }
        });

    }

    private void closeActivity() {

        finish();

    }

    /**
     * Returns one value per entry row, in cursor order: the position of sbsubmission among the
     * first three "/"-separated parts of sbentries, or -1 when the submission is null, empty or
     * not among those parts. For example, sbentries "bad/ok/good" with sbsubmission "ok" gives 1.
     * Whenever a submission is present, sbentries must be non-null and split into at least three
     * parts.
     */
    public List<Integer> getSmileyIndices(String bulletTitle) {
        List<Integer> mSmileys = new ArrayList<Integer>();
        Cursor crs = database.getBulletEntries(bulletTitle, currentUser);
        if (crs != null) {
            // An empty cursor gives an empty list, but the cursor is still closed below.
            if (crs.getCount() > 0) {
                int colIndexSbSubmission = crs.getColumnIndex("sbsubmission"),
                colIndexSbEntries = crs.getColumnIndex("sbentries");
                String[] items;
                String mApp = null;
                String mEntries = null;

                while (!crs.isAfterLast()) {
                    int smileyIndex = -1;
                    mApp = crs.getString(colIndexSbSubmission);
                    mEntries = crs.getString(colIndexSbEntries);

                    if (mApp != null && mApp.length() > 0) {
                        items = mEntries.split("/");

                        for (int i = 0; i < 3; i++) {
                            if (items[i].equals(mApp)) {
                                smileyIndex = i;
                                break;
                            }
                        }
                    }

                    mSmileys.add(smileyIndex);

                    crs.moveToNext();
                }
            }
            crs.close();
        }

        return mSmileys;
    }

    /**
     * Must run after setContentView, since each row is appended to the freshly inflated
     * llContainer.
     */
    public void loadBullets() {
        Cursor crs = database.getBullets(parentName, currentUser);

        if (crs != null && crs.getCount() > 0) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.llContainer);

            crs.moveToFirst();
            while (crs.isAfterLast() == false) {

                String bulletTitle = crs.getString(crs.getColumnIndex("title"));
                String bulletRowId = crs.getString(crs.getColumnIndex("_id"));

                LinearLayout container = new LinearLayout(this);
                container.setGravity(Gravity.CENTER_VERTICAL);
                // Only the first row gets the 30dp top padding, which sets the list apart from the
                // header; later rows use 10dp.
                if (crs.isFirst()) {
                    container.setPadding(paddingSide, paddingTop, paddingSmall, paddingSmall);
                } else {
                    container.setPadding(paddingSide, paddingSmall, paddingSmall, paddingSmall);
                }
                TextView tv = createTextView(bulletTitle);
                container.addView(tv);
                container.setBackgroundResource(0);

                for (Integer smiley : getSmileyIndices(bulletTitle)) {
                    // -1 means no matching entry, so no icon is added for that row; 0, 1 and 2 map
                    // to sad, plain and smile, and the sad image is kept as the default.
                    if (smiley != -1) {
                        int smId = R.drawable.smiley_sad;
                        switch (smiley) {
                            case 0:
                                smId = R.drawable.smiley_sad;
                                break;
                            case 1:
                                smId = R.drawable.smiley_plain;
                                break;
                            case 2:
                                smId = R.drawable.smiley_smile;
                                break;
                        }
                        ImageView smileyView = new ImageView(this);
                        smileyView.setImageResource(smId);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Each icon gets a 20dp left margin so it sits apart from the title and
                        // from the icon before it.
                        layoutParams.leftMargin = paddingSide;
                        smileyView.setLayoutParams(layoutParams);

                        container.addView(smileyView);
                    }
                }

                ll.addView(container);
                bindBulletClick(container, bulletTitle, bulletRowId);
                crs.moveToNext();
            }

        } else {
            dataLoader.startDataSyncIfNotRunning();
            Toast.makeText(templateBullets.this, "Data loading, check back later!", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, myLife.class);
            startActivity(intent);
        }
        // Closed on both branches, after all rows have been read.
        if (crs != null) {
            crs.close();
        }

    }

    /**
     * The Intent is built once per row, before the listener is attached, and carries the bullet's
     * row id, the parent key and "myLife" as origin.
     */
    public void bindBulletClick(View bullet, String title, final String bulletRowId) {
        final Intent intent = new Intent(this, templateMyLife.class);
        Bundle bundle = new Bundle();
        bundle.putString("bulletRowId", bulletRowId);
        bundle.putString("parent", parentName);
        bundle.putString("origin", "myLife");
        intent.putExtras(bundle);

        bullet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The bullet's date is updated in the database before templateMyLife is opened.
                database.updateBulletDate(bulletRowId);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs on every onResume, so setContentView rebuilds the whole screen each time and rows are
     * not appended twice to an old container.
     */
    public void setupLayout() {
        String origin = "";
        if (getIntent().hasExtra("origin")) {
            origin = getIntent().getExtras().getString("origin");
        }
        parentName = "";
        if (getIntent().hasExtra("parent")) {
            parentName = getIntent().getExtras().getString("parent");
        }

        textColor = Color.WHITE;

        setContentView(R.layout.sideactivity_scaffold);

        ViewHelpers.setHorizontalMargins(findViewById(R.id.btnBack),
                findViewById(R.id.scrollView1),
                prefs, this
        );
        LinearLayout llContainer = (LinearLayout) findViewById(R.id.llContainer);
        llContainer.setPadding(paddingSide, paddingSmall, paddingSide, paddingSmall);

        TextView title = (TextView) findViewById(R.id.TextViewEditTask);

        // Falls back to the myBody title when the parent key matches none of the four known
        // categories, including the empty default.
        int id = R.string.myBody;
        String txtTitle = getString(id);

        if (parentName.equals("myBody")) {
            id = R.string.myBody;
            txtTitle = getString(id);
        } else if (parentName.equals("myMind")) {
            id = R.string.myMind;
            txtTitle = getString(id);
        } else if (parentName.equals("myBeloved")) {
            id = R.string.myBeloved;
            txtTitle = getString(id);
        } else if (parentName.equals("myMoney")) {
            id = R.string.myMoney;
            txtTitle = getString(id);
        }

        title.setText(ViewHelpers.translateLabel(txtTitle));
        title.setTextColor(textColor);

        // The list is filled before the header is set up; when there are no bullets, loadBullets
        // has already started myLife by the time the header is set.
        loadBullets();
        showDialog();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataLoader = new AppController(this);
        prefs = new AppPrefs(this);
        setRequestedOrientation(prefs.getOrientationCode());

        // The database is opened once here and used by every later query and click.
        database = new EgoTimerDatabase(this);
        database.open();

        DeviceUtils deviceUtils = new DeviceUtils(this);
        currentUser = deviceUtils.getDatabaseLanguage();

        paddingSmall = ViewHelpers.dpToPixels(this, 10);
        paddingSide = ViewHelpers.dpToPixels(this, 20);
        paddingTop = ViewHelpers.dpToPixels(this, 30);

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setupLayout();

    }

}
