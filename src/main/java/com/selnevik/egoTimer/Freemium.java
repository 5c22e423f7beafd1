/*
 * Upgrade screen that lists premium features, sizes a buy button for phone, tablet or large
 * tablet, and hands purchases to BillingManager. onCreate builds the fonts, inflater and margins
 * that setupViews and addFeatureRow depend on, so it sets them before calling setupViews. Billing
 * setup reports back through onBillingSetupFinished, which opens setupLatch, and startPurchase
 * waits on that latch before launching the purchase flow. When started with the
 * STR_STARTPURCHASE_DIRECTLY extra, the screen shows a covering view and starts the purchase at
 * once.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.billing.BillingManager;
import com.selnevik.egoTimer.billing.BillingSetup;
import com.selnevik.egoTimer.monetization.PriceUtils;
import com.selnevik.egoTimerLight.R;

import java.util.concurrent.CountDownLatch;

public class Freemium extends Activity {

    // Helpers
    AppPrefs settings;

    LayoutInflater inflater;
    Typeface titleFont;
    Typeface bodyFont;

    LinearLayout featureContainer;

    int rowTopMargin;
    int horizontalPadding;
    int verticalPadding;

    // Purchases
    BillingManager billingManager;
    /**
     * One-shot gate, counted down when billing setup finishes; after that every await returns
     * immediately.
     */
    public final CountDownLatch setupLatch = new CountDownLatch(1);

    /**
     * The row is inflated with no parent, so its own root layout params are replaced here with
     * full width, wrapped height and rowTopMargin above each row. It depends on inflater, bodyFont
     * and rowTopMargin already being set.
     */
    private void addFeatureRow(int stringId, int imageId) {

        View row = inflater.inflate(R.layout.freemium_row, null);
        String featureString = getString(stringId);

        TextView txtFeature = (TextView) row.findViewById(R.id.txtFeature);
        txtFeature.setText(featureString);
        txtFeature.setTypeface(bodyFont);

        ImageView image = (ImageView) row.findViewById(R.id.imgFeature);
        image.setImageResource(imageId);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = rowTopMargin;
        featureContainer.addView(row, params);
    }

    private void updatePriceLabel(TextView buyButton) {
        String text;
        if (!settings.isPurchased()) {
            text = getString(R.string.Upgrade);
        } else {
            DeviceUtils.getDeviceCurrency();
            double currentPrice = PriceUtils.getLocalPrice();
            CommonUtils.logDebug("PRICE " + currentPrice);
            text = PriceUtils.formatCurrency(currentPrice);
            text = text + " / ";
            text = text + getString(R.string.month);
        }

        buyButton.setText(text);
    }

    /**
     * Values passed to ViewHelpers.dpToPixels by device class and orientation: large tablet 80 in
     * landscape and 300 in portrait, other tablets 50 and 150, phones 20 and 40. Example: a phone
     * in portrait gets 40.
     */
    private int getButtonBottomMargin() {
        final boolean isTablet = DeviceUtils.isTablet(this);
        return ViewHelpers.dpToPixels(this, isTablet?(DeviceUtils.isLargeTablet(this)?(DeviceUtils.isLandscape((Context) this)?80:300):(DeviceUtils.isLandscape((Context) this)?50:150)):(DeviceUtils.isLandscape((Context) this)?20:40));
    }

    /**
     * Large tablets get 200 and other tablets 150 in either orientation; only phones vary, with 40
     * in landscape and 80 in portrait.
     */
    private int getButtonSideMargin() {
        final boolean isTablet = DeviceUtils.isTablet(this);
        return ViewHelpers.dpToPixels(this, isTablet?(DeviceUtils.isLargeTablet(this)?200:150):(DeviceUtils.isLandscape(this)?40:80));
    }

    /**
     * Consumes the extra: it is removed from the activity's intent once found, so a later call on
     * the same intent returns false.
     */
    private boolean hasPurchaseExtra() {
        Intent i = getIntent();
        if (i != null && i.hasExtra("STR_STARTPURCHASE_DIRECTLY")) {
            i.removeExtra("STR_STARTPURCHASE_DIRECTLY");
            return true;
        }

        return false;
    }

    /**
     * Clears the container first so a repeated call does not duplicate rows; the ten rows appear
     * in the order they are added.
     */
    private void addFeatures() {
        featureContainer = (LinearLayout) findViewById(R.id.llContainer);
        featureContainer.removeAllViews();

        addFeatureRow(R.string.Feature_BigPicture, R.drawable.freemium_feature_bigpicture);
        addFeatureRow(R.string.Feature_ProgressReports, R.drawable.freemium_feature_progress_reports);
        addFeatureRow(R.string.Feature_Backups, R.drawable.freemium_feature_backups);
        addFeatureRow(R.string.Feature_GoogleTasks_Sync, R.drawable.freemium_feature_googletasks);
        addFeatureRow(R.string.Feature_SubSubTasks, R.drawable.freemium_feature_subsubtasks);
        addFeatureRow(R.string.Feature_Collaborate, R.drawable.freemium_feature_collaborate);
        addFeatureRow(R.string.Feature_PasswordProtection, R.drawable.freemium_feature_password);
        addFeatureRow(R.string.Feature_ImportExportCSV, R.drawable.freemium_feature_export);
        addFeatureRow(R.string.Feature_Draw, R.drawable.freemium_feature_drawing);
        addFeatureRow(R.string.Feature_RecordAudio, R.drawable.freemium_feature_recordaudio);

    }

    private void setupViews() {
        setupBuyButton();
        addFeatures();

        TextView txtName = (TextView) findViewById(R.id.txtAppName);
        txtName.setTypeface(titleFont);
        TextView txtDescription = (TextView) findViewById(R.id.txtDescription);

        if (DeviceUtils.isSupported()) {
            txtDescription.setVisibility(View.VISIBLE);
            txtDescription.setTypeface(bodyFont);
        } else {
            txtDescription.setVisibility(View.GONE);
        }

        // Text sizes in sp: tablets get a title of 36 (40 on large tablets) and a description of
        // 22, phones 26 and 18.
        if (settings.isTablet()) {
            txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DeviceUtils.isLargeTablet(this)?40:36);
            txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        } else {
            txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
    }

    /**
     * Posts to the UI thread so it can be called from a billing callback on another thread, then
     * shows a toast and closes the screen.
     */
    public void showPremiumEnabled() {
        runOnUiThread(() -> {

            Toast.makeText(this, getString(R.string.PremiumEnabled), Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    /**
     * A result code of 0 only adds a log line; the latch is released whatever the code.
     */
    public void onBillingSetupFinished(int resultCode) {
        if (resultCode == 0) {
            CommonUtils.logDebug("act onBillingManagerSetupFinished");
        }

        runOnUiThread(() -> {
            setupLatch.countDown();
        });
    }

    public void setupBuyButton() {
        TextView buyButton = (TextView) findViewById(R.id.btnBuy);
        buyButton.setTypeface(titleFont);

        // The cast requires the button's parent in the layout to be a RelativeLayout; the margins
        // come from the helpers above before the params are set back on the button.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)buyButton.getLayoutParams();

        final boolean isTablet = DeviceUtils.isTablet(this);
        buyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet?20:16);
        params.leftMargin = getButtonSideMargin();
        params.rightMargin = getButtonSideMargin();
        params.bottomMargin = getButtonBottomMargin();
        buyButton.setLayoutParams(params);

        buyButton.setBackgroundResource(R.color.freemium_btn);
        buyButton.setOnTouchListener(new TouchFeedbackListener(finishing -> {
            startPurchase();
        }, R.color.freemium_btn, R.color.freemium_btn_pressed));

        updatePriceLabel(buyButton);
    }

    public void startPurchase() {
        CommonUtils.logDebug("START PURCHASE");
        awaitLatchAndPurchase();
    }

    /**
     * Blocks the calling thread until setupLatch opens. If interrupted, the stack trace is printed
     * and the purchase flow is still launched, with the product id and type passed as fixed
     * strings.
     */
    public void awaitLatchAndPurchase() {
        CommonUtils.logDebug("LATCH START");
        try {
            setupLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        CommonUtils.logDebug("LATCH OPENED");
        billingManager.launchPurchaseFlow("1", "inapp");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AppController(this);
        settings = new AppPrefs(this);
        setRequestedOrientation(settings.getOrientationCode());
        new Handler();


        BillingSetup billingSetup = new BillingSetup(this);
        billingManager = new BillingManager(this, billingSetup);

        settings.isTablet();
        setContentView(R.layout.freemium);

        View wrapper = findViewById(R.id.mainll1);
        if (DeviceUtils.isLargeTablet(this)) {
            if (!DeviceUtils.isLandscape((Context) this)) {
                wrapper.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            }
        }

        // The coverer stays hidden unless a direct purchase is requested at the end of onCreate.
        View coverer = findViewById(R.id.llCoverer);
        coverer.setVisibility(View.GONE);
        View contentHolder = findViewById(R.id.rlHolder);
        ViewHelpers.setHorizontalMargins(null, contentHolder, settings, this);
        ViewHelpers.applyTypefaceRecursive(ViewHelpers.getRobotoMedium((Context) this), findViewById(R.id.mainll1));

        // The inflater, fonts and rowTopMargin are assigned here, before setupViews, because
        // addFeatureRow and setupBuyButton read them.
        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        titleFont = ViewHelpers.getRobotoBold((Context) this);
        ViewHelpers.getRobotoRegular(this);
        bodyFont = ViewHelpers.getRobotoMedium((Context) this);

        ViewHelpers.dpToPixels(this, 5);
        rowTopMargin = ViewHelpers.dpToPixels(this, 10);

        horizontalPadding = ViewHelpers.dpToPixels(this, 25);
        ViewHelpers.dpToPixels(this, 50);
        verticalPadding = ViewHelpers.dpToPixels(this, 100);

        setupViews();

        // A direct purchase shows the coverer and starts buying only after all views are built.
        if (hasPurchaseExtra()) {
            coverer.setVisibility(View.VISIBLE);
            startPurchase();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
