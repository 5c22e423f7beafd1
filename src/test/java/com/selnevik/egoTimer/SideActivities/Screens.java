package com.selnevik.egoTimer.SideActivities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the side screens' tests do on screen: open a screen, tap a view or a text, answer a dialog. */
final class Screens {

    /**
     * One host is shared by all side-screen tests.
     */
    static final AppHost host = new AppHost();

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass points the intent at the screen while keeping the caller's action and extras.
        // setup runs the screen through resume.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent());
    }

    static void tap(View v) {
        AppHost.tap(v);
        host.settle();
    }

    static TextView find(View root, String text) {
        // Only visible text matches, compared by characters so styled text counts. The first match
        // in depth order wins, and null comes back when none matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Taps the row or button of the open dialog that shows the text. */
    static void choose(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        tap(find(d.getWindow().getDecorView(), text));
    }

    /** The screen the activity started last (null when none). */
    static Intent started(Activity activity) {
        // Runs queued work first so starts posted to the main looper are seen. Each call consumes
        // the intent it returns.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    static String className(Intent i) {
        // A null intent, or one without a component, gives its string form, so a failed assertion
        // still shows what was started.
        return i == null || i.getComponent() == null ? String.valueOf(i) : i.getComponent().getClassName();
    }
}
