/*
 * Hands the widget host a ListRemoteViewsFactory on the application context, passing the intent so
 * the factory can read the widget id.
 */
package com.selnevik.egoTimer.Widgets;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class RemoteViewService_List extends RemoteViewsService { 

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.d("","onGetViewFactory");
        return new ListRemoteViewsFactory(this.getApplicationContext(), intent);
    }   
}
