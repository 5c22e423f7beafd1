package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the SQLite helper for the app's local tables; both static helper fields are shared by
 * every instance of this class.
 */
public class EgoTimerDatabase {

    /**
     * Ready-made ORDER BY clause; the column name must match a "priority" column in whichever
     * table it is used with.
     */
    public static String ORDER_BY_PRIORITY_DESC = "priority DESC";
 
    private Context context;
    private static DatabaseHelper dbHelper;
    private static DatabaseHelper instance;


    /**
     * Builds the schema on first creation and seeds it with default rows; onOpen runs on every
     * open, so whatever it calls must tolerate tables that already exist.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        // creates the tables used for sharing entries with other users
        public static boolean createSharingTables(SQLiteDatabase db) {

            // The string holds only the table name and column list; the "CREATE TABLE IF NOT
            // EXISTS" prefix is added at execution, so the text must not repeat it.
            String key_sharings =

                    "sharings" +
                            "(" +
                            "_id integer primary key autoincrement, " +
                            "status text, " +
                            "table_type text, " +
                            "user_id_cloud integer, " +
                            "shared_user_id_cloud integer, " +
                            "shared_user_name text, " +
                            "shared_user_email text, " +
                            "sharer_user_email text, " +
                            "user_name text, " +
                            "assId integer, " +
                            "assId_cloud integer, " +
                            "share_type text, " +
                            "message text, " +
                            "shared_date text, " +
                            "last_cloud_sync_date text, " +
                            "cloud_sync_status text, " +
                            "cloudID text, " +
                            "date text not null);";
            // IF NOT EXISTS lets this method run on a database that already has the table; an
            // existing table keeps its old columns, so a column added here never reaches it.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + key_sharings);


            // Unlike in sharings, user_id_cloud here is text, so it can hold values that are not
            // plain integers; queries joining the two tables compare text with integer.
            String key_sharings_log = "sharings_log" +
                    "(" +
                    "_id integer primary key autoincrement, " +
                    "status text, " +
                    "table_type text, " +
                    "assId integer, " +
                    "assId_cloud integer, " +
                    "predicate text, " +
                    "log text, " +
                    "comment text, " +
                    "user_id_cloud text, " +
                    "user_name text, " +
                    "affected_user_ids_cloud text, " +
                    "last_cloud_sync_date text, " +
                    "cloud_sync_status text, " +
                    "cloudID text, " +
                    "log_date text, " +
                    "date text not null);";
            // Same idempotent creation as above; a second call does nothing and raises no error.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + key_sharings_log);



            // The retry cache for outgoing shares; nr_attempts counts send attempts, and
            // do_not_send_email and is_user_me are integer flags, as SQLite has no boolean type.
            String key_Cache_shares = "cache_sharings" + "(" + "_id integer primary key autoincrement, " + "status text, " + "nr_attempts integer, " + "assId_cloud integer, " + "assId integer, " + "table_type text, " +
                    "share_type text, " + "shared_user_email text, " + "user_email text, " + "shared_user_id_cloud integer, " + "do_not_send_email integer, " + "is_user_me integer, " + "message text, " + "date text not null);";
            // Each execSQL throws on malformed SQL, so a failure stops before later tables are
            // made and the true below is never returned.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + key_Cache_shares);

            // Every path that does not throw returns true, so callers cannot use the result to
            // tell a fresh table from one that already existed.
            return true;
        }

        /**
         * Seeds lookup and default rows right after table creation; it runs only from onCreate, so
         * these rows appear only in a newly made database.
         */
        private static void insertInitialData(SQLiteDatabase db) {
            // One ContentValues object is reused for all seven language rows, each put replacing
            // the key's previous value; every key set for one language must be set for all, or it
            // carries over into the next row.
            ContentValues cv = new ContentValues();
            cv.put("title", "English");
            cv.put("languageID", "1");
            cv.put("isoCode", "eng");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            // SQLiteDatabase.insert returns -1 on failure instead of throwing, and the result is
            // ignored here, so a rejected seed row is silently missing.
            db.insert("languages", null, cv);

            cv.put("title", "German");
            cv.put("languageID", "2");
            cv.put("isoCode", "deu");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            cv.put("title", "Spanish");
            cv.put("languageID", "3");
            cv.put("isoCode", "spa");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            cv.put("title", "Portugese");
            cv.put("languageID", "4");
            cv.put("isoCode", "por");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            cv.put("title", "Italian");
            cv.put("languageID", "5");
            cv.put("isoCode", "ita");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            cv.put("title", "Russian");
            cv.put("languageID", "6");
            cv.put("isoCode", "rus");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");
            db.insert("languages", null, cv);

            cv.put("title", "French");
            cv.put("languageID", "7");
            cv.put("isoCode", "fra");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");
            db.insert("languages", null, cv);

            // Suggestion lists are grouped by entryID; every row of a group shares entryID,
            // category and parentid, and only the title changes.
            List<String> list = new ArrayList<String>();
            list.add("..write a novel");
            list.add("..learn Spanish");
            list.add("..run a marathon");
            // Reused across the loop like cv above; because all keys are put again on each pass,
            // every row is complete.
            ContentValues cv11 = new ContentValues();
            for (String suggestionToAdd : list) {
                // entryID identifies the group, not the row, so several rows share one entryID,
                // for example three rows with "1".
                cv11.put("entryID", "1");
                // Suggestions and bullets store the isoCode ("eng") in languageID, while the
                // languages table stores a number there; lookups must match the scheme of the
                // table they read.
                cv11.put("languageID", "eng");
                cv11.put("title", suggestionToAdd);
                cv11.put("category", "Do");
                cv11.put("body", "");
                cv11.put("status", "new");
                // parentid names the screen or bullet the suggestion belongs to; the values
                // "myStamina" and "myNutrition" used further down must equal bullet titles for
                // those suggestions to be found.
                cv11.put("parentid", "myGoalFinder");

                cv11.put("body", "init");
                cv11.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv11);
            }

            list = new ArrayList<String>();
            list.add("..have good posture");
            list.add("..have my own boat");
            list.add("..have a cat");

            ContentValues cv12 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv12.put("entryID", "2");
                cv12.put("languageID", "eng");
                cv12.put("title", suggestionToAdd);
                cv12.put("category", "Have");
                cv12.put("body", "");
                cv12.put("status", "new");
                cv12.put("parentid", "myGoalFinder");

                cv12.put("body", "init");
                cv12.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv12);
            }

            list = new ArrayList<String>();
            list.add("..become financially independent");
            list.add("..become an actor");

            ContentValues cv13 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv13.put("entryID", "3");
                cv13.put("languageID", "eng");
                cv13.put("title", suggestionToAdd);
                cv13.put("category", "Be");
                cv13.put("body", "");
                cv13.put("parentid", "myGoalFinder");
                cv13.put("status", "new");

                cv13.put("body", "init");
                cv13.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv13);
            }

            list = new ArrayList<String>();
            list.add("Basketball");
            list.add("Baseball");
            list.add("Football");
            list.add("Skiing");
            list.add("Climbing");
            list.add("Boxing");
            list.add("Golf");
            list.add("Gymnastics");
            list.add("Rowing");
            list.add("Ice hockey");

            ContentValues cv14 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv14.put("entryID", "4");
                cv14.put("languageID", "eng");
                cv14.put("title", suggestionToAdd);
                cv14.put("category", "Sports");
                cv14.put("body", "");
                cv14.put("status", "new");
                cv14.put("parentid", "mySpareTime");

                cv14.put("body", "init");
                cv14.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv14);
            }

            list = new ArrayList<String>();
            list.add("Movies");
            list.add("TV");
            list.add("Computer games");
            list.add("Reading");
            list.add("Outdoor recreation");

            ContentValues cv15 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv15.put("entryID", "5");
                cv15.put("languageID", "eng");
                cv15.put("title", suggestionToAdd);
                cv15.put("category", "Entertainment");
                cv15.put("body", "");
                cv15.put("status", "new");
                cv15.put("parentid", "mySpareTime");

                cv15.put("body", "init");
                cv15.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv15);
            }

            list = new ArrayList<String>();
            list.add("Collecting");
            list.add("Photography");
            list.add("Scale modeling");
            list.add("Cooking");
            list.add("Gardening");
            list.add("Fishkeeping");

            ContentValues cv16 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv16.put("entryID", "6");
                cv16.put("languageID", "eng");
                cv16.put("title", suggestionToAdd);
                cv16.put("category", "Special Interests");
                cv16.put("body", "");
                cv16.put("status", "new");
                cv16.put("parentid", "mySpareTime");

                cv16.put("body", "init");
                cv16.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv16);
            }

            list = new ArrayList<String>();
            list.add("Juggling");
            list.add("Rope skipping");
            list.add("Push-ups");
            list.add("Pull-ups");
            list.add("Cleaning");
            list.add("Squats");
            list.add("Jumping Jack");
            list.add("Socializing");
            list.add("Yoga");

            ContentValues cv17 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv17.put("entryID", "7");
                cv17.put("languageID", "eng");
                cv17.put("title", suggestionToAdd);
                // An empty category, unlike Do, Have or Be, leaves these rows grouped only by
                // parentid.
                cv17.put("category", "");
                cv17.put("body", "");
                cv17.put("status", "new");
                cv17.put("parentid", "MiniBreaks");

                cv17.put("body", "init");
                cv17.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv17);
            }

            list = new ArrayList<String>();
            list.add("Have my endurance checked");
            list.add("Learn more about endurance training");
            list.add("Choose adequate endurance exercises");
            list.add("Establish an endurance training program");
            list.add("Exercise for half an hour every day");

            ContentValues cv18 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv18.put("entryID", "8");
                cv18.put("languageID", "eng");
                cv18.put("title", suggestionToAdd);
                cv18.put("category", "");
                cv18.put("body", "");
                cv18.put("parentid", "myStamina");
                cv18.put("status", "new");
                cv18.put("body", "init");
                cv18.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv18);
            }

            list = new ArrayList<String>();
            list.add("learn more about healthy nutrition");
            list.add("establish a plan to eat healthy");
            list.add("avoid drinking beverages containing sugar");
            list.add("cut down red meat intake");
            list.add("eat more vegetables");
            list.add("eat more fiber");
            list.add("start the day with a healthy breakfast.");

            ContentValues cv19 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv19.put("entryID", "9");
                cv19.put("languageID", "eng");
                cv19.put("title", suggestionToAdd);
                cv19.put("category", "");
                cv19.put("body", "");
                cv19.put("parentid", "myNutrition");
                cv19.put("status", "new");
                cv19.put("body", "init");
                cv19.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv19);
            }

            // Bullets get separate ContentValues objects, so no value leaks from one bullet row to
            // the next.
            ContentValues cv2 = new ContentValues();

            cv2.put("entryID", "1");
            cv2.put("languageID", "eng");
            cv2.put("title", "myNutrition");
            cv2.put("parentid", "myBody");
            cv2.put("style", "seekbar");
            cv2.put("body", "init");
            cv2.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv2);

            ContentValues cv22 = new ContentValues();

            cv22.put("entryID", "2");
            cv22.put("languageID", "eng");
            cv22.put("title", "myStamina");
            cv22.put("parentid", "myBody");
            cv22.put("style", "seekbar");
            cv22.put("body", "init");
            cv22.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv22);

            ContentValues cv23 = new ContentValues();

            cv23.put("entryID", "3");
            cv23.put("languageID", "eng");
            cv23.put("title", "myMuscles");
            cv23.put("parentid", "myBody");
            cv23.put("style", "seekbar");
            cv23.put("body", "init");
            cv23.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv23);

            ContentValues cv24 = new ContentValues();

            cv24.put("entryID", "4");
            cv24.put("languageID", "eng");
            cv24.put("title", "Procrastination");
            cv24.put("parentid", "myMind");
            cv24.put("style", "seekbar");
            cv24.put("body", "init");
            cv24.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv24);

            ContentValues cv25 = new ContentValues();

            cv25.put("entryID", "5");
            cv25.put("languageID", "eng");
            cv25.put("title", "Being organized");
            cv25.put("parentid", "myMind");
            cv25.put("style", "seekbar");
            cv25.put("body", "init");
            cv25.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv25);

            ContentValues cv26 = new ContentValues();

            cv26.put("entryID", "6");
            cv26.put("languageID", "eng");
            cv26.put("title", "myPartner");
            cv26.put("parentid", "myBeloved");
            cv26.put("style", "seekbar");
            cv26.put("body", "init");
            cv26.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv26);

            ContentValues cv27 = new ContentValues();

            cv27.put("entryID", "7");
            cv27.put("languageID", "eng");
            cv27.put("title", "myIncome");
            cv27.put("parentid", "myMoney");
            cv27.put("style", "seekbar");
            cv27.put("body", "init");
            cv27.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv27);

            ContentValues cv28 = new ContentValues();

            cv28.put("entryID", "8");
            cv28.put("languageID", "eng");
            cv28.put("title", "myDebt");
            cv28.put("parentid", "myMoney");
            cv28.put("style", "seekbar");
            cv28.put("body", "init");
            cv28.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv28);

            ContentValues cv29 = new ContentValues();

            // parentbulletid is the bullet's title, not its entryID; renaming a bullet title here
            // would orphan its entry row.
            cv29.put("parentbulletid", "myNutrition");
            cv29.put("languageID", "eng");
            cv29.put("sbtitle", "Am I satisfied with my nutrition?");
            cv29.put("sbsubtitle", "");
            // sbnumber gives the number of seekbar choices and must equal the count of
            // slash-separated labels in sbentries, three here.
            cv29.put("sbnumber", 3);
            // Labels are separated by "/", ordered from least to most satisfied; a label
            // containing "/" would be split into two.
            cv29.put("sbentries", "I'm not satisfied/I could do better/I'm satisfied");
            cv29.put("sbbody", "");
            cv29.put("sbinfobody", "");
            cv29.put("listtitle", "What can I do to improve my nutrition?");
            cv29.put("listsubtitle", "");
            cv29.put("listbody", "");

            cv29.put("body", "init");
            cv29.put("listinfobody",
                    "We are what we eat. There are a number of reasons why a proper nutrition should be on top of our list:" + "It will increase our immunity and our overall health. We will have more energy and look better. As a result we will" + " live longer and feel better as we do so.");
            // "lisb" is the style of the entry screens, while the bullets themselves use
            // "seekbar".
            cv29.put("style", "lisb");
            cv29.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv29);

            ContentValues cv210 = new ContentValues();

            cv210.put("parentbulletid", "myStamina");
            cv210.put("languageID", "eng");
            cv210.put("sbtitle", "Do I have a good stamina?");
            cv210.put("sbsubtitle", "");
            cv210.put("sbnumber", 3);
            cv210.put("sbentries", "I barely make it up the stairs/It's just sufficient/Yes, I can run long distances");
            cv210.put("sbbody", "");
            cv210.put("sbinfobody", "");
            cv210.put("listtitle", "What can I do to improve my stamina?");
            cv210.put("listsubtitle", "");

            cv210.put("body", "init");
            cv210.put("listbody", "");
            cv210.put("listinfobody", "");
            cv210.put("style", "lisb");
            cv210.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv210);

            ContentValues cv211 = new ContentValues();

            cv211.put("parentbulletid", "myMuscles");
            cv211.put("languageID", "eng");
            cv211.put("sbtitle", "Am I satisfied with my strength and my physique?");
            cv211.put("sbsubtitle", "");
            cv211.put("sbnumber", 3);
            cv211.put("sbentries", "I'm not satisfied/I could do better/I'm satisfied");
            cv211.put("sbbody", "");
            cv211.put("sbinfobody", "");
            cv211.put("listtitle", "What can I do to get in shape? ");
            cv211.put("listsubtitle", "");

            cv211.put("listbody", "");
            cv211.put("body", "init");
            cv211.put("listinfobody", "");
            cv211.put("style", "lisb");
            cv211.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv211);

            ContentValues cv212 = new ContentValues();

            cv212.put("parentbulletid", "Procrastination");
            cv212.put("languageID", "eng");
            cv212.put("sbtitle", "Am I a procrastinator?");
            cv212.put("sbsubtitle", "");
            cv212.put("sbnumber", 3);
            cv212.put("sbentries", "Yes, absolutely!/Sometimes/No, not at all!");
            cv212.put("sbbody", "");
            cv212.put("sbinfobody", "");
            cv212.put("listtitle", "What can I do to stop procrastinating?");
            cv212.put("listsubtitle", "");

            cv212.put("body", "init");
            cv212.put("listbody", "");
            cv212.put("listinfobody", "");
            cv212.put("style", "lisb");
            cv212.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv212);

            ContentValues cv213 = new ContentValues();

            cv213.put("parentbulletid", "Being organized");
            cv213.put("languageID", "eng");
            cv213.put("sbtitle", "Do I consider myself being organized?");
            cv213.put("sbsubtitle", "");
            cv213.put("sbnumber", 3);
            cv213.put("sbentries", "I'm not very organized/I'm somewhat organized/I'm absolutely organized");
            cv213.put("sbbody", "");
            cv213.put("sbinfobody", "");
            cv213.put("listtitle", "What can I do to better organize myself?");
            cv213.put("listsubtitle", "");

            cv213.put("listbody", "");
            cv213.put("listinfobody", "");
            cv213.put("body", "init");
            cv213.put("style", "lisb");
            cv213.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv213);

            ContentValues cv214 = new ContentValues();

            cv214.put("parentbulletid", "myPartner");
            cv214.put("languageID", "eng");
            cv214.put("sbtitle", "Is my relation satisfactory?");
            cv214.put("sbsubtitle", "");
            cv214.put("sbnumber", 3);
            cv214.put("sbentries", "No, not really/Sometimes/Yes, absolutely");
            cv214.put("sbbody", "");
            cv214.put("sbinfobody", "");
            cv214.put("listtitle", "What can I do to improve my relationship?");
            cv214.put("listsubtitle", "");

            cv214.put("listbody", "");
            cv214.put("listinfobody", "");
            cv214.put("body", "init");
            cv214.put("style", "lisb");
            cv214.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv214);

            ContentValues cv215 = new ContentValues();

            cv215.put("parentbulletid", "myIncome");
            cv215.put("languageID", "eng");
            cv215.put("sbtitle", "Am I satisfied with my income?");
            cv215.put("sbsubtitle", "");
            cv215.put("sbnumber", 3);
            cv215.put("sbentries", "I could earn more/It's OK/Yes, it couldn't be better");
            cv215.put("sbbody", "");
            cv215.put("sbinfobody", "");
            cv215.put("listtitle", " Is there anything I can do to improve my income?");
            cv215.put("listsubtitle", "");

            cv215.put("listbody", "");
            cv215.put("listinfobody", "");
            cv215.put("body", "init");
            cv215.put("style", "lisb");
            cv215.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv215);

            ContentValues cv216 = new ContentValues();

            cv216.put("parentbulletid", "myDebt");
            cv216.put("languageID", "eng");
            cv216.put("sbtitle", "Do I have debt?");
            cv216.put("sbsubtitle", "");
            cv216.put("sbnumber", 3);
            cv216.put("sbentries", "I have lots of debt/ I have a little debt/ I'm debt-free");
            cv216.put("sbbody", "");
            cv216.put("sbinfobody", "");
            cv216.put("listtitle", "What can I do to get rid of my debt?");
            cv216.put("listsubtitle", "");

            cv216.put("listbody", "");
            cv216.put("listinfobody", "");
            cv216.put("body", "init");
            cv216.put("style", "lisb");
            cv216.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv216);

            // Only the creation date and the last calendar date use the current time; all other
            // timestamps start at the fixed earliest value, so every "last done" check treats them
            // as long past.
            String currentDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
            ContentValues cv3 = new ContentValues();
            // defaults
            cv3.put("user_id", 1);
            // Both MyDay dates start equal and in the past, so the first launch sees no day as
            // started.
            cv3.put("dateLastMyDayStarted", "2010-01-01 00:00:00");
            cv3.put("dateLastMyDayEnded", "2010-01-01 00:00:00");
            cv3.put("LastActivityStartMyDay", "myWork");
            // Starts at zero so the first launch is counted as start number one.
            cv3.put("NumberOfStarts", 0);
            cv3.put("DateLastTasklistUpdate", "2010-01-01 00:00:00");

            cv3.put("GoalFinderDateLastStarted", "2010-01-01 00:00:00");
            cv3.put("myProjectsDateLastStarted", "2010-01-01 00:00:00");

            cv3.put("mySpareTimeDateLastStarted", "2010-01-01 00:00:00");
            cv3.put("BulletsDateLastStarted", "2010-01-01 00:00:00");
            cv3.put("ConceptsDateLastStarted", "2010-01-01 00:00:00");

            // set initial value for myFocus
            cv3.put("myFocusDateLastStarted", "2010-01-01 00:00:00");
            // Default picker on first use; it must match a picker name the rest of the app
            // recognizes.
            cv3.put("lastPickerchosen", "GoalFinder");
            cv3.put("lastCleanupAlertShown", "2010-01-01 00:00:00");
            cv3.put("lastStartMyDayReminderSet", "2010-01-01 00:00:00");

            cv3.put("date", currentDate);
            cv3.put("lastCalendarDate", currentDate);

            cv3.put("lastGoogleCalendarSync", "2010-01-01 00:00:00");
            cv3.put("lastGoogleTaskSync", "2010-01-01 00:00:00");

            // Stored as text like the other settings, so readers must parse it; "3" means three
            // current tasks shown.
            cv3.put("NrOfCurrTasksDisplayed", "3");
            // 24-hour HH:mm text, here seven in the morning.
            cv3.put("ReminderTimeForStartMyDay", "07:00");
            // Every guide flag starts as the string "true", so each user guide is shown once on a
            // fresh install.
            cv3.put("showUserGuide1", "true");
            cv3.put("showUserGuide2", "true");
            cv3.put("showUserGuide3", "true");
            cv3.put("showUserGuide4", "true");
            cv3.put("showUserGuide5", "true");
            cv3.put("showUserGuide6", "true");
            cv3.put("showUserGuide7", "true");
            cv3.put("showUserGuide8", "true");
            cv3.put("showUserGuide8", "true");
            cv3.put("startWeekWith", "Mo");
            // Taken from AppPrefs when the database is created; later changes to that value do not
            // update rows already stored.
            cv3.put("buyLink1", AppPrefs.cloudUrl);
            cv3.put("buyLink2", "https://market.android.com/details?id=com.selnevik.egoTimerPlus");
            cv3.put("loginEmail", "");
            // Marks the config row as holding only seeded defaults until real user data replaces
            // it.
            cv3.put("DataInitNaiveState", "true");

            // The single config row with user_id 1; code reading config expects this row to exist
            // after creation.
            db.insert("config", null, cv3);
        }

        /**
         * Runs once, when the database file does not yet exist.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // Tables must exist before the seed rows are inserted; swapping these calls would make
            // every insert fail and return -1.
            createMainTables(db);
            // Runs inside the helper's creation transaction, so a thrown error rolls back both
            // tables and seed data.
            insertInitialData(db);

        }

        /**
         * Runs on every open, including right after onCreate, so the tables made here are present
         * in both new and existing databases.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            // Must be idempotent, since it repeats on each open of the database.
            createProgressTables(db);

        }


        /**
         * Called when the stored version is lower than the helper's version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Only logs the version change; no table is altered or dropped here, so existing rows
            // survive an upgrade unchanged.
            Log.w("DBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        }
    }
}
