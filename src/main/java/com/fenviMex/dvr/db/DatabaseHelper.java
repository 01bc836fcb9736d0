/*
 * Defines the SQLite schema for the app's local database and hands out one shared writable
 * connection guarded by a reference count. onCreate builds every table with create-if-not-exists
 * statements. onUpgrade reruns it whenever the stored version differs from DB_VERSION, so an
 * upgrade adds missing tables but leaves existing tables and their columns as they were. Callers
 * must pair each getDB with one closeDB. The static db and dbOpenCount are shared by all callers
 * and change only inside synchronized static methods, so the connection is closed only when the
 * last holder releases it, while clear closes it at once.
 */
package com.fenviMex.dvr.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.fenviMex.dvr.db.logic.AdvertisementLogic;
import com.fenviMex.dvr.db.logic.ArticleClicksLogic;

/**
 * 数据库操作DAO
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "APP_DVR";
    /**
     * Number of getDB calls not yet matched by a closeDB; read and written only inside the
     * synchronized static methods.
     */
    private static int dbOpenCount = 0;
    /**
     * The single shared connection; null means none is open and the next getDB opens a new one.
     */
    private static SQLiteDatabase db;
    /**
     * Passed to SQLiteOpenHelper; when the version stored in the database file differs from this
     * value, the framework calls onUpgrade while opening.
     */
    public static final int DB_VERSION = 13; // 数据库版本

    /**
     * 创建DAO实例
     *
     * @param context
     * @param dbName
     */
    public DatabaseHelper(Context context, String dbName) {
        // A null CursorFactory makes the framework use its default cursor type.
        super(context, dbName, null, DB_VERSION);

    }

    /**
     * 对于发布的应用请尽量在升級時，使用 &quot;ALTER TABLE (修改表) &quot;语法。因为 &quot;DROP
     * TABLE&quot; 将会删除表和数据。而&quot;ALTER TABLE&quot;不影响已有数据。
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every table here gets five spare text columns, backup1 to backup5; with "if not exists",
        // a table that is already present keeps its old columns and rows.
        db.execSQL("create table if not exists "
                + AdvertisementLogic.TABLE_NAME + " ( " + BaseColumns._ID
                + " integer primary key autoincrement ,"
                + AdvertisementLogic.TITLE + " text,"
                + AdvertisementLogic.SUBTITLE + " text ,"
                + AdvertisementLogic.SUMMARY + " text, "
                + AdvertisementLogic.PIC + " text, "
                + AdvertisementLogic.URL + " text, "
                + AdvertisementLogic.SORT_NO + " integer, "
                + AdvertisementLogic.TYPE + " integer, "
                + AdvertisementLogic.SITE + " integer, "
                + AdvertisementLogic.REMARK + " text, " + "backup1 text, "
                + "backup2 text, " + "backup3 text, " + "backup4 text, "
                + "backup5 text )");

        db.execSQL("create table if not exists " + "t_upload_token"
                + "( " + BaseColumns._ID
                + " integer primary key autoincrement ,"
                + "endpoint" + " text,"
                + "access_key_id" + " text ,"
                + "access_key_secret" + " text, "
                + "bucket" + " text, " + "backup1 text, "
                + "backup2 text, " + "backup3 text, " + "backup4 text, "
                + "backup5 text )");

        // t_channel uses c_id itself as the primary key without autoincrement, so the inserting
        // code supplies the id and a repeated id conflicts with the existing row.
        db.execSQL("create table if not exists " + "t_channel"
                + "( " + "c_id" + " integer primary key ,"
                + "title" + " text ," + "subtitle"
                + " text, " + "backup1 text, " + "backup2 text, "
                + "backup3 text, " + "backup4 text, " + "backup5 text )");

        // Column names come from ArticleClicksLogic, so its insert statement and cursor reads use
        // the same names as this table.
        db.execSQL("create table if not exists "
                + ArticleClicksLogic.TABLE_NAME + "( " + BaseColumns._ID
                + " integer primary key autoincrement ,"
                + ArticleClicksLogic.ARTICLE_ID + " text ,"
                + ArticleClicksLogic.ATTACH_ID + " text ,"
                + ArticleClicksLogic.USER_ID + " text ,"
                + ArticleClicksLogic.IMEI + " text ,"
                + ArticleClicksLogic.LOCATION_LONGITUDE + " text ,"
                + ArticleClicksLogic.LOCATION_LATITUDE + " text ,"
                + ArticleClicksLogic.CLICK_TIME + " text, "
                + "backup1 text, " + "backup2 text, " + "backup3 text, "
                + "backup4 text, " + "backup5 text )");

        db.execSQL("create table if not exists "
                + "t_article_local_data" + "( " + BaseColumns._ID
                + " integer primary key autoincrement ,"
                + "articleId" + " text ,"
                + "userId" + " text ,"
                + "userHeadpic" + " text ,"
                + "nickname" + " text ,"
                + "uploadTime" + " text ,"
                + "clickCount" + " integer ,"
                + "praiseCount" + " integer ,"
                + "favorityCount" + " integer ,"
                + "commentCount" + " integer ,"
                + "channelId" + " text ,"
                + "channelSubtitle" + " text ,"
                + "articleCategory" + " text ,"
                + "categorySubtitle" + " text ,"
                + "title" + " text ,"
                + "summary" + " text ,"
                + "commentSummary" + " text ,"
                + "coverImage" + " text ,"
                + "locationLongitude" + " text ,"
                + "locationLatitude" + " text ,"
                + "locationAddress" + " text ,"
                + "total" + " integer ,"
                + "type" + " integer ,"
                + "isTop" + " integer ,"
                + "isHot" + " integer ,"
                + "isRed" + " integer ,"
                + "favoriteFlag" + " integer ,"
                + "praiseFlag" + " integer ,"
                + "articleType" + " integer, " + "backup1 text, "
                + "backup2 text, " + "backup3 text, " + "backup4 text, "
                + "backup5 text )");

        db.execSQL("create table if not exists " + "t_app_key"
                + "( " + BaseColumns._ID
                + " integer primary key autoincrement ,"
                + "weixin_app_id" + " text ,"
                + "weixin_secret_id" + " text, "
                + "qq_app_id" + " text, "
                + "qq_secret_id" + " text, "
                + "weibo_app_id" + " text, "
                + "weibo_secret_id" + " text, " + "backup1 text, "
                + "backup2 text, " + "backup3 text, " + "backup4 text, "
                + "backup5 text )");

        // type and isRead are declared text here, unlike the integer flag columns of
        // t_article_local_data.
        db.execSQL("create table if not exists " + "t_receive_message"
                + "( " + BaseColumns._ID
                + " integer primary key autoincrement ,"
                + "headpic" + " text ,"
                + "userId" + " text ,"
                + "nickName" + " text ,"
                + "publishTime" + " text ,"
                + "articleTitle" + " text ,"
                + "articleId" + " text ,"
                + "type" + " text ,"
                + "isRead" + " text, "
                + "backup1 text, " + "backup2 text, " + "backup3 text, "
                + "backup4 text, " + "backup5 text )");

        db.execSQL("create table if not exists " + "t_car_org"
                + "( " + BaseColumns._ID
                + " integer primary key autoincrement ,"
                + "province" + " text ," + "city"
                + " text ," + "carorg" + " text ,"
                + "lsprefix" + " text ," + "lsnum"
                + " text ," + "frameno" + " text ,"
                + "engineno" + " text, " + "backup1 text, "
                + "backup2 text, " + "backup3 text, " + "backup4 text, "
                + "backup5 text )");

        db.execSQL("create table if not exists "
                + "t_receive_app_message" + "( " + BaseColumns._ID
                + " integer primary key autoincrement ,"
                + "articleTitle" + " text ,"
                + "content" + " text ,"
                + "publishTime" + " text , "
                + "articleId" + " text , "
                + "url" + " text , "
                + "isRead" + " text, "
                + "backup1 text, " + "backup2 text, " + "backup3 text, "
                + "backup4 text, " + "backup5 text )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because every statement in onCreate uses "if not exists", rerunning it only adds tables
        // that are missing. Existing tables keep their data and their columns, so a new column on
        // an existing table needs an ALTER TABLE statement.
        if (oldVersion != newVersion)
            onCreate(db);
    }

    /**
     * Adds an isRead text column to t_receive_message; SQLite rejects the statement with an error
     * if that column already exists.
     */
    private void addNewColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "t_receive_message" + " ADD " + "isRead" + " text");
    }

    private static DatabaseHelper getDatabaseHelper(Context c,
                                                    String databaseFile) {
        return new DatabaseHelper(c, databaseFile);
    }

    /**
     * 打开数据库
     *
     * @param context
     * @return SQLiteDatabase
     */
    public synchronized static SQLiteDatabase getDB(Context context) {
        // The count rises before the null check, so while a connection is open each call adds one
        // holder; for example, a second caller moves it from 1 to 2 and gets the same object.
        dbOpenCount++;
        if (db == null) {
            // When no connection is open the count restarts at 1, discarding whatever value was
            // left over, for instance after clear closed the connection without touching the
            // count.
            dbOpenCount = 1;
            // getWritableDatabase runs onCreate or onUpgrade on the first open; only the
            // connection is kept, not the helper object.
            db = getDatabaseHelper(context, DATABASE_NAME)
                    .getWritableDatabase();
        }
        return db;

    }

    /**
     * 关闭数据库
     *
     * @param database
     */
    public synchronized static void closeDB(SQLiteDatabase database) {
        // Example: two holders (count 2). The first closeDB drops it to 1 and nothing closes. The
        // second drops it to 0, closes the connection and clears db, so the next getDB reopens.
        dbOpenCount--;
        if (dbOpenCount <= 0) {
            // Clamping at zero keeps a surplus closeDB call from leaving a negative count behind.
            dbOpenCount = 0;
            if (database != null) {
                // The connection closed is the one passed in; the shared field is cleared either
                // way, so callers should pass the object getDB returned.
                database.close();
                db = null;
            }
        }
    }

    /**
     * 清理数据库连接
     */
    public synchronized static void clear() {
        // Closes the shared connection at once, however many holders remain; dbOpenCount is left
        // unchanged, and the next getDB resets it to 1.
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
