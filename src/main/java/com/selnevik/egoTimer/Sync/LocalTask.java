package com.selnevik.egoTimer.Sync;

class LocalTask {
   String accessRole;
   String summary;
   String id;
   String color;
   String timeZone;

   String etag;
   String kind;
   /**
    * Only these three start as empty strings; the other fields start null.
    */
   String description = "";
   String nextPageToken = "";
   String syncToken = "";

}
