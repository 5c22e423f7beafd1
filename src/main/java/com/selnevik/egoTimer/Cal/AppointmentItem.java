/*
 * Item that AppointmentDragHandler binds to: its views and id, its type, selection and editor
 * callbacks, and the details of a recurring occurrence.
 */
package com.selnevik.egoTimer.Cal;

import android.view.View;
import android.view.ViewGroup;

public interface AppointmentItem {
  ViewGroup getParentGroup();

  View getItemView();

  int getOffset();

  int getType2();

  String getItemId();

  void clearSelection();

  void resetEditor();

  void notifyChanged();

  void attachView(View itemView);

  String getTitle();

  String getLocation();

  String getDescription();

  String getEventId();

  String getDuration();

  String getCalendarId();

  String getRecurrence();

  String getTimeZone();
}
