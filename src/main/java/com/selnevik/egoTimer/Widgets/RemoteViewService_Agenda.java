/*
 * Hands the widget host an AgendaRemoteViewsFactory on the application context, passing the intent
 * so the factory can read the widget id.
 */
package com.selnevik.egoTimer.Widgets;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class RemoteViewService_Agenda extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.d("","onGetViewFactory");
        return new AgendaRemoteViewsFactory(this.getApplicationContext(), intent);
    }   
}
