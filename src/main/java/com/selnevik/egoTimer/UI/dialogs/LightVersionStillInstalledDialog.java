/*
 * Shows a themed, localized dialog-style activity whose OK button starts the system uninstall
 * prompt for the light package and then closes itself. onCreate must inflate the layout before the
 * button is looked up and given its listener.
 */
package com.selnevik.egoTimer.UI.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevik.egoTimer.Helpers.ActivityHelper;
import com.selnevik.egoTimer.Helpers.Settings2;
import com.selnevik.egoTimer.UI.LayoutHelper;

public final class LightVersionStillInstalledDialog extends AppCompatActivity {

    private View okButton;
    private ActivityHelper helper;

    public final void findOkButton() {
        okButton = findViewById(com.selnevik.egoTimer.R.id.btnOK);
    }

    /**
     * A DELETE intent with a package: URI opens the system uninstall prompt. finish() keeps this
     * dialog from reappearing when the user returns.
     */
    public final void uninstallPackage(String packageName) {
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent("android.intent.action.DELETE", packageURI);
        startActivity(uninstallIntent);
        finish();
    }

    /**
     * The button must already be set, by findOkButton or setBtnOK, or this throws a
     * NullPointerException.
     */
    public final void bindClickListener() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uninstallLightVersion();
            }
        });
    }

    public final void uninstallLightVersion() {
        String packageName = "com.selnevik.egoTimerLight";
        this.uninstallPackage(packageName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutHelper.INSTANCE.applyTheme(this);
        LayoutHelper.INSTANCE.applyLocale(this);

        helper = new ActivityHelper(this);
        new Settings2(this);
        setContentView(com.selnevik.egoTimer.R.layout.activity_light_version_dialog);

        findOkButton();
        bindClickListener();
    }

    /**
     * A button set here receives the uninstall listener only if bindClickListener runs afterwards.
     */
    public final void setBtnOK(View view) {
        okButton = view;
    }
}
