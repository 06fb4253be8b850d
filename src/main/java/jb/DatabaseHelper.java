/*
 * Defines the SQLite schema of the app's single database file and hands out one shared helper for
 * it. getInstance creates the helper lazily under the class lock, so every caller, whatever
 * context it passes, gets the same object. onCreate runs only when the file does not exist yet and
 * builds all five tables. onUpgrade does nothing, so the schema here takes effect only when the
 * database is first created.
 */
package jb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, shared through getInstance. It holds the reply rules, the contacts seen,
 * which rule ran for whom, the user's own answer replacements and the history of sent replies.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "autoresponder.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it calls
     * onUpgrade, which leaves existing tables as they are.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Set on the first getInstance call and never cleared, so it lives as long as the process.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so an Activity passed in is
            // not held for the life of the process.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Many rule settings, such as delays and the day-of-week entries, are TEXT columns; the
        // code that reads them decides their format.
        db.execSQL("CREATE TABLE rules (_id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, "
                + "received_message TEXT, reply_message TEXT, recipients TEXT, contacts TEXT, "
                + "ignored_contacts TEXT, reply_delay TEXT, reply_delay_max TEXT, multiple_reply_delay TEXT, "
                + "multiple_reply_delay_max TEXT, disabled INTEGER DEFAULT 0, pattern_matching TEXT, "
                + "multiple_replies TEXT, specific_times INTEGER DEFAULT 0, monday TEXT, tuesday TEXT, "
                + "wednesday TEXT, thursday TEXT, friday TEXT, saturday TEXT, sunday TEXT, pause_type TEXT, "
                + "pause_value INTEGER DEFAULT 0, show_ad INTEGER DEFAULT 0, subrule_of INTEGER, go_to_rule INTEGER, "
                + "req_screen_off INTEGER, req_charging INTEGER, req_silent INTEGER, req_do_not_disturb INTEGER, "
                + "req_car_mode INTEGER, prev_rule_timeout INTEGER, priority_alert INTEGER, probability REAL, "
                + "package_names TEXT, order_id2 REAL)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_name TEXT, "
                + "is_group INTEGER DEFAULT 0, is_test_chat INTEGER, received_count INTEGER DEFAULT 0, "
                + "reply_count INTEGER DEFAULT 0, first_message_timestamp INTEGER, last_message_timestamp INTEGER, "
                + "last_notification_timestamp INTEGER, last_notification_first_post_timestamp INTEGER, "
                + "cleverbot_cs TEXT)");
        db.execSQL("CREATE TABLE rule_executed (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, "
                + "rule_id INTEGER, timestamp INTEGER, message_count INTEGER)");
        db.execSQL("CREATE TABLE answer_replacements (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "text TEXT, order_id INTEGER)");
        // Each row carries the fields of one MelnoBexItem; is_group and priority_notification are
        // integers that default to 0.
        db.execSQL("CREATE TABLE reply_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_name TEXT, "
                + "sender_name TEXT, is_group INTEGER DEFAULT 0, received_message TEXT, reply_message TEXT, "
                + "priority_notification INTEGER DEFAULT 0, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
