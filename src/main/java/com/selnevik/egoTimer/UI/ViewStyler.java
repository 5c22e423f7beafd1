/*
 * Static helpers that colour and dress views to match the current theme in Settings: text colours,
 * backgrounds, check box drawables and the header bar of editor screens. Header helpers look up
 * buttons by id in the given activity and skip any that the layout lacks. They then attach
 * ImageTouchListener or TouchFeedbackListener, so a pressed drawable shows while touched and the
 * given ResultListener runs. setDeleteRestoreButtons sends a delete tap through a confirm dialog
 * whose text depends on whether the item is already "deleted". The class holds no state; every
 * result depends on Settings.themeId and isLightTheme at call time, so views styled before a theme
 * change keep the old look until styled again.
 */
package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

public class ViewStyler {

    /**
     * Text takes the light text colour, and the tick drawable is white in light themes and grey
     * otherwise.
     */
    public static void styleCheckBox(CheckBox et) {
        int tc = Settings.getLightTextColor();
        et.setTextColor(tc);

        et.setButtonDrawable(Settings.isLightTheme() ? R.drawable.checkbox_white : R.drawable.checkbox_grey);
    }

    /**
     * Same text colour as styleTextView but with the edit-field background instead of the
     * white-corner one.
     */
    public static void styleEditText(EditText et) {
        int tc = Settings.getDarkTextColor2();
        et.setTextColor(tc);
        et.setBackgroundResource(Settings.getEditTextBgDrawable());
    }

    public static void styleTextView(TextView et) {
        int tc = Settings.getDarkTextColor2();
        et.setTextColor(tc);

        int bg = Settings.getWhiteCornerDrawable();
        et.setBackgroundResource(bg);
    }

    /**
     * Returns a drawable resource id for the caller to apply; it is not applied here.
     */
    public static int getAlphaBackground() {
        return Settings.isLightTheme() ? R.drawable.bg_shape_app_alpha5 : R.drawable.bg_shape_app_alpha5_grey;
    }

    public static int getSelectorBackground() {
        return R.drawable.bg_shape_selector_yellow;
    }

    public static int getFaintBorderBackground() {
        return Settings.isLightTheme() ? R.drawable.bg_shape_app_alpha5faintborder : R.drawable.bg_shape_btn_grey_faintborder2;
    }

    /**
     * Returns a colour value, not a resource id: white in light themes, mid grey (128,128,128)
     * otherwise.
     */
    public static int getGrayTextColor() {
        return Settings.isLightTheme() ? Color.WHITE : Color.rgb(128, 128, 128);
    }

    /**
     * A null view is ignored.
     */
    public static void applyViewBackground(View view) {

        if (view != null) {
            int bg = Settings.getHeaderBackground();
            view.setBackgroundResource(bg);
        }
    }

    /**
     * Only theme ids 3 and 6 get the underline background, and only 3 also forces white text;
     * views in other themes are left unchanged.
     */
    public static void applyThemeHighlight(TextView tv) {
        if (Settings.themeId == 3 || Settings.themeId == 6) {
            tv.setBackgroundResource(Settings.getUnderlineDrawable());

            if (Settings.themeId == 3) {
                tv.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Sets the header title from the table name; an unknown name falls back to the Task title. The
     * title view and header are not null-checked, so the layout must contain both ids.
     */
    public static void setHeaderTitle(Activity act, String activeLayout) {

        ImageView btnDelete = (ImageView) act.findViewById(R.id.btnDelete);
        ImageView btnMenu = (ImageView) act.findViewById(R.id.btnMenu);

        if (btnMenu != null) {
            int menuImg = Settings.isLightTheme() ? R.drawable.menu_edit : R.drawable.menu_edit;
            btnMenu.setImageResource(menuImg);
        }
        if (btnDelete != null) {
            int delImg = Settings.isLightTheme() ? R.drawable.btndelete_topbar : R.drawable.btndelete_topbar;
            btnDelete.setImageResource(delImg);
        }
        TextView textView = (TextView) act.findViewById(R.id.TextViewEditTask);
        View docViewHeader = act.findViewById(R.id.header);

        String sTitle = act.getString(R.string.Task);

        if (activeLayout.equals("tasks")) {
            sTitle = act.getString(R.string.Task);

        } else if (activeLayout.equals("notes")) {
            sTitle = act.getString(R.string.Note);

        } else if (activeLayout.equals("categories")) {
            sTitle = act.getString(R.string.Category);

        } else if (activeLayout.equals("goals")) {
            sTitle = act.getString(R.string.Goal);
        } else if (activeLayout.equals("appointments")) {
            sTitle = act.getString(R.string.Appointment);
        } else if (activeLayout.equals("repeating_appointments")) {
            // Repeating appointments are titled as occurrences, and both "assignedtime" and
            // "goal_spans" share the TimeSpan title.
            sTitle = act.getString(R.string.Occurrence);
        } else if (activeLayout.equals("assignedtime")) {
            sTitle = act.getString(R.string.TimeSpan);
        } else if (activeLayout.equals("subtasks")) {
            sTitle = act.getString(R.string.SubTask);
        } else if (activeLayout.equals("goal_spans")) {
            sTitle = act.getString(R.string.TimeSpan);
        } else if (activeLayout.equals("progress_reports")) {
            sTitle = act.getString(R.string.ProgressOverview);
        } else if (activeLayout.equals("journal")) {
            sTitle = act.getString(R.string.Diary);
        }

        // Theme 6 is checked before isLightTheme, so it gets its own colour even if it counts as
        // light; other light themes get 0, which clears the header background.
        int backgroundRes = R.color.theme_profi_blue_highlighter;
        if (Settings.themeId == 6) {
            backgroundRes = R.color.new_light_theme;
        } else if (Settings.isLightTheme()) {
            backgroundRes = 0;
        }
        textView.setText(sTitle);
        docViewHeader.setBackgroundResource(backgroundRes);

        stylePrimaryText(textView);

    }

    /**
     * Does nothing if the layout has no menu button; otherwise the icon comes from Settings and is
     * restored after a press ends.
     */
    public static void setMenuButton(Activity v, final ResultListener resultListener) {
        ImageView imageView = (ImageView) v.findViewById(R.id.btnMenu);
        if (imageView == null) {

        } else {
            int res = Settings.getMenuEditIcon();
            imageView.setImageResource(res);
            imageView.
                    setOnTouchListener(
                            new ImageTouchListener(
                                    resultListener,
                                    res,
                                    R.drawable.menu_edit_pressed));
        }
    }

    /**
     * The share button uses fixed drawables whatever the theme, and the given listener runs
     * through ImageTouchListener.
     */
    public static void setShareButton(Activity v, final ResultListener resultListener) {
        ImageView imageView = (ImageView) v.findViewById(R.id.btnShare);
        if (imageView != null) {
            imageView.setImageResource(R.drawable.share_edit);
            imageView.setOnTouchListener(new ImageTouchListener(resultListener,
                    null,
                    R.drawable.share_edit,
                    R.drawable.share_edit_pressed,
                    TouchFeedbackListener.defaultSlop));
        }
    }

    /**
     * The item details are captured now, so later changes to the caller's strings are not shared.
     */
    public static void setShareAction(Activity activity, final AppController appController, final String calendarItemType, final String share_subject,
                                      final String share_body, final String share_location) {
        setShareButton(activity, new ResultListener() {
            @Override
            public void onResult(Object result) {
                appController.shareItemDetails(calendarItemType, share_subject, share_body, share_location);
            }
        });

    }

    /**
     * For an item already in the "deleted" state, the caller's message is replaced by the
     * DeleteForever text; onConfirm is called without a null check, so it must be set.
     */
    private static void showDeleteConfirm(Activity act, boolean isdeleted, String message, final ResultListener onConfirm) {

        final ConfirmDialog dialog = new ConfirmDialog(act, ViewHelpers.getDisplayWidth(act));
        String toShow = isdeleted ? act.getString(R.string.DeleteForever) : message;
        dialog.createDialog(null, toShow,
                new ResultListener() {

                    @Override
                    public void onResult(Object result) {
                        onConfirm.onResult(null);
                        dialog.dismiss();
                    }
                }, new ResultListener() {

                    @Override
                    public void onResult(Object result) {
                        dialog.dismiss();
                    }
                }
        );
        dialog.show();
    }

    /**
     * A delete tap runs onDelete first, if set, then opens the confirm dialog; onConfirm runs only
     * if the user agrees. The restore button shows only for deleted items with a restore callback.
     */
    public static void setDeleteRestoreButtons(final Activity act, final ResultListener onDelete, final ResultListener onRestore,
                                               final String state, final String message, final ResultListener onConfirm) {
        ImageView res = (ImageView) act.findViewById(R.id.btnDelete);
        ResultListener listener = new ResultListener() {

            @Override
            public void onResult(Object result) {
                if (onDelete != null) {
                    onDelete.onResult(null);
                }
                // Comparing from the literal side handles a null state, which counts as not
                // deleted.
                boolean isdeleted = "deleted".equals(state);
                showDeleteConfirm(act, isdeleted, message, onConfirm);
            }
        };

        if (res != null) {
            res.setOnTouchListener(
                    new ImageTouchListener(listener,
                            null,
                            R.drawable.btndelete_topbar,
                            R.drawable.btndelete_topbar_pressed,
                            TouchFeedbackListener.defaultSlop)
            );
        }

        View restore = act.findViewById(R.id.btnRestore);

        if (restore != null) {

            if (state != null && state.equals("deleted") && onRestore != null) {
                restore.setVisibility(View.VISIBLE);
                int resUnpressed = Settings.getDialogHeaderDrawable();
                int resPressed = Settings.getSelectorYellowDrawable();
                restore.setBackgroundResource(resUnpressed);
                restore.
                        setOnTouchListener(
                                new TouchFeedbackListener(
                                        onRestore,
                                        resUnpressed,
                                        resPressed
                                ));

            } else {
                restore.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Acts only on small phones; each header button that is present gets i pixels of left and
     * right padding and no top or bottom padding, e.g. i = 8 gives 8 px on each side.
     */
    public static void setHeaderButtonPadding(Activity act, int i, boolean isSmallPhone) {
        CommonUtils.logDebug("ISSMALLPHONE " + isSmallPhone);
        if (!isSmallPhone) {
            return;
        }
        View header = act.findViewById(R.id.header);

        if (header == null) {
            return;
        }
        View delete = header.findViewById(R.id.btnDelete);
        View menu = header.findViewById(R.id.btnMenu);
        View share = header.findViewById(R.id.btnShare);
        View done = header.findViewById(R.id.btnDone);

        if (delete != null) {
            delete.setPadding(i, 0, i, 0);
        }
        if (menu != null) {
            menu.setPadding(i, 0, i, 0);
        }
        if (share != null) {
            share.setPadding(i, 0, i, 0);
        }
        if (done != null) {
            done.setPadding(i, 0, i, 0);
        }
    }

    /**
     * Light text on the theme's translucent background from getAlphaBackground.
     */
    public static void styleButtonText(TextView v) {
        int tc = Settings.getLightTextColor();
        int bg = getAlphaBackground();
        v.setTextColor(tc);
        v.setBackgroundResource(bg);
    }

    public static void styleTextField(TextView v) {
        int tc = Settings.getDarkTextColor2();
        v.setTextColor(tc);
        int bg = Settings.getEditTextBgDrawable();
        v.setBackgroundResource(bg);
    }

    /**
     * Base text colour of the current theme, also used for the header title in setHeaderTitle.
     */
    public static void stylePrimaryText(TextView v) {
        v.setTextColor(Settings.getTextBaseColor());
    }

    /**
     * Uses the theme's background tint as the text colour for less prominent labels.
     */
    public static void styleSecondaryText(TextView v) {
        v.setTextColor(Settings.getBackgroundTint());
    }

}
