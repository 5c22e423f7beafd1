/*
 * Lets the user turn the record named by a table name and row id into another kind of item, then
 * opens that kind's editor and closes the current screen. showConvertDialog lists the target
 * labels from getConvertOptions, and a tap goes through convertByLabel, which checks the upgrade
 * gate and maps the label back to an ItemType. confirmConvert then asks yes or no, and on yes
 * convertTo starts the editor. Register listeners through the setters before the dialog is shown:
 * subtask targets, and appointment targets from repeating appointments, are handed to those
 * listeners instead of an editor. Labels are matched by their localized strings, so option lists
 * and comparisons must use the same resources.
 */
package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditCategory;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimerLight.R;

public class ConvertItemHelper {

    /**
     * Package-private targets shared by confirmConvert and convertTo; each value is chosen from a
     * localized label in convertByLabel.
     */
    enum ItemType {
        Task, Appointment, Goal, Note, Subtask, Category
    }

    Activity activity;
    /**
     * Identify the source record; fromTable picks the option list and is passed on to the editor,
     * and must not be null because equals is called on it.
     */
    String rowId, fromTable;
    /**
     * Called with null at the start of every convertTo call, before any branch returns early.
     */
    ResultListener onConvert;
    /**
     * Used instead of starting an editor when a repeating appointment is converted to an
     * appointment.
     */
    ResultListener onRepeatAppointmentConvert;
    /**
     * Used instead of starting an editor for a subtask target; no activity is started or finished
     * in that case.
     */
    ResultListener onSubtaskConvert;


    /**
     * Listeners stay null until their setters are called, and null listeners are simply skipped.
     */
    public ConvertItemHelper(Activity activity, String fromTable, String rowId) {
        this.activity = activity;
        this.rowId = rowId;
        this.fromTable = fromTable;

    }

    /**
     * Compares the chosen label against the same string resources getConvertOptions used, so a
     * label is only recognised if both places use the same resource.
     */
    private void convertByLabel(String option) {
        AppController appController = new AppController(activity);
        // when this feature is locked, the upgrade screen is shown instead of converting
        if (appController.shouldMonetize(PrefKey.CONVERT_ITEMS)) {
            appController.showMessageIf(activity, true, -1);
        } else {
            ItemType itemType = null;

            if (option.equals(activity.getString(R.string.Task))) {
                itemType = ItemType.Task;

            } else if (option.equals(activity.getString(R.string.Appointment))) {
                itemType = ItemType.Appointment;
            } else if (option.equals(activity.getString(R.string.Note))) {
                itemType = ItemType.Note;
            } else if (option.equals(activity.getString(R.string.Goal))) {
                itemType = ItemType.Goal;
            } else if (option.equals(activity.getString(R.string.Subtask))) {
                itemType = ItemType.Subtask;
            } else if (option.equals(activity.getString(R.string.Category))) {
                itemType = ItemType.Category;

            } else {
                // An unrecognised label does nothing: no dialog is shown and nothing is converted.
                return;
            }
            confirmConvert(itemType);
        }
    }

    /**
     * Builds every candidate list, then keeps the one for fromTable; for example, "goals" offers
     * Task, Appointment, Note and Category, and "tasks" offers Goal, Appointment, Note and
     * Subtask.
     */
    private String[] getConvertOptions() {
        String[] out;
        String[] convert2Task = new String[]{
                activity.getString(R.string.Task),
                activity.getString(R.string.Appointment),
                activity.getString(R.string.Note),
                activity.getString(R.string.Category)};
        String[] convert2Goal = new String[]{
                activity.getString(R.string.Goal),
                activity.getString(R.string.Appointment),
                activity.getString(R.string.Note),
                activity.getString(R.string.Subtask)};
        String[] convert2Subtask = new String[]{
                activity.getString(R.string.Goal),
                activity.getString(R.string.Appointment),
                activity.getString(R.string.Note),
                activity.getString(R.string.Task)};
        String[] convert2Appointment = new String[]{
                activity.getString(R.string.Task),
                activity.getString(R.string.Goal),
                activity.getString(R.string.Note)};
        String[] convert2Note = new String[]{
                activity.getString(R.string.Task),
                activity.getString(R.string.Appointment),
                activity.getString(R.string.Goal)};
        String[] convert2Category = new String[]{
                activity.getString(R.string.Goal)
        };
        String[] convert2RepAppointment = new String[]{
                activity.getString(R.string.Appointment)
        };

        // An unrecognised table falls back to the same list as "tasks".
        out = convert2Goal;
        if (fromTable.equals("tasks")) {
            out = convert2Goal;
        } else if (fromTable.equals("subtasks")) {
            out = convert2Subtask;
        } else if ((fromTable.equals("appointments")) || fromTable.equals(EditAppointment.calendarProviderType)) {
            out = convert2Appointment;
        } else if (fromTable.equals("goals")) {
            out = convert2Task;
        } else if (fromTable.equals("notes")) {
            out = convert2Note;
        } else if (fromTable.equals("categories")) {
            out = convert2Category;
        } else if (fromTable.equals("repeating_appointments")) {
            // Only Appointment is offered here; convertTo passes this case to
            // onRepeatAppointmentConvert.
            out = convert2RepAppointment;
        }

        return out;

    }

    public void showConvertDialog() {
        // Final so the click listener indexes the same array that was shown.
        final String[] out = getConvertOptions();
        final ItemsDialog dialog = new ItemsDialog(activity);
        dialog.createDialog(activity.getString(R.string.ConvertTo),
                out, new ResultListener() {

                    @Override
                    public void onResult(Object result) {
                        // The dialog reports the tapped row as an Integer index into out.
                        Integer index = (Integer) result;
                        convertByLabel(out[index]);
                        dialog.dismiss();
                    }
                }
        ).show();

    }

    /**
     * Picks the editor for the target type; a type with no branch below keeps the default
     * EditTask.
     */
    public void convertTo(ItemType type) {

        if (onConvert != null) {
            onConvert.onResult(null);
        }

        // Defaults to the task editor, so a null type opens EditTask.
        Intent i = new Intent(activity, EditTask.class);
        if (type == ItemType.Task) {
            i = new Intent(activity, EditTask.class);
        } else if (type == ItemType.Appointment) {
            if (fromTable.equals("repeating_appointments")) {
                // conversion is left to the listener; no editor is started
                if (onRepeatAppointmentConvert != null) {
                    onRepeatAppointmentConvert.onResult(null);
                }
                return;
            } else {
                i = new Intent(activity, EditAppointment.class);
            }

        } else if (type == ItemType.Note) {
            i = new Intent(activity, EditNote.class);
        } else if (type == ItemType.Goal) {
            i = new Intent(activity, EditGoal.class);
        } else if (type == ItemType.Subtask) {
            if (onSubtaskConvert != null) {
                onSubtaskConvert.onResult(null);
            }
            return;
        } else if (type == ItemType.Category) {
            i = new Intent(activity, EditCategory.class);
        }
        // The editor gets the source row through these extras; "origin" is always "edit" here.
        Bundle b = new Bundle();
        Log.d("sdf", "convert " + rowId);
        b.putString("RowId", rowId);
        b.putString("fromTable", fromTable);
        b.putString("origin", "edit");
        i.putExtras(b);
        activity.startActivity(i);

        // Finishing after the start closes the source screen, so going back skips it.
        activity.finish();
    }

    public void setOnSubtaskConvert(ResultListener resultListener) {
        onSubtaskConvert = resultListener;
    }

    /**
     * Builds the question from the target label; a null type falls back to the Task label, e.g.
     * Goal gives the ConvertTo text, a space, the Goal label and "?".
     */
    public void confirmConvert(final ItemType itemType) {
        final ConfirmDialog dialog = new ConfirmDialog(activity, ViewHelpers.getDisplayWidth(activity));

        int resid = R.string.Task;
        String itemTypeDesc = activity.getString(resid);
        if (itemType == ItemType.Goal) {
            resid = R.string.Goal;
            itemTypeDesc = activity.getString(resid);
        } else if (itemType == ItemType.Task) {
            resid = R.string.Task;
            itemTypeDesc = activity.getString(resid);
        } else if (itemType == ItemType.Note) {
            resid = R.string.Note;
            itemTypeDesc = activity.getString(resid);
        } else if (itemType == ItemType.Appointment) {
            resid = R.string.Appointment;
            itemTypeDesc = activity.getString(resid);
        } else if (itemType == ItemType.Subtask) {
            resid = R.string.Subtask;
            itemTypeDesc = activity.getString(resid);
        } else if (itemType == ItemType.Category) {
            resid = R.string.Category;
            itemTypeDesc = activity.getString(resid);
        }

        // The first listener confirms and the second cancels; convertTo runs before dismiss, and
        // it may already have finished the activity.
        dialog.createDialog(null, activity.getString(R.string.ConvertTo) + " " + itemTypeDesc + "?",
                new ResultListener() {

                    @Override
                    public void onResult(Object result) {
                        convertTo(itemType);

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

    public void setOnConvert(ResultListener resultListener) {
        this.onConvert = resultListener;
    }

    public void setOnRepeatAppointmentConvert(ResultListener resultListener) {
        onRepeatAppointmentConvert = resultListener;
    }

}
