/*
 * Records article click events in the t_article_clicks table and reads them back. Each public
 * database method borrows the shared connection through DatabaseHelper.getDB and returns it
 * through closeDB in a finally block, keeping the helper's reference count balanced. An
 * ArticleClicks object is written by binding seven of its fields, in the column order built by
 * getSelectionStr, to a parameterized insert-or-replace. It is read back by looking each column up
 * by name on a cursor row. The table can only be read whole or emptied whole; this class has no
 * filtered query and no single-row delete.
 */
package com.fenviMex.dvr.db.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenviMex.dvr.db.DatabaseHelper;
import com.fenviMex.dvr.model.ArticleClicks;

import java.util.ArrayList;
import java.util.List;

public class ArticleClicksLogic {

    /**
     * DatabaseHelper.onCreate builds the t_article_clicks table from these same constants, so the
     * schema and the SQL here use one set of names.
     */
    public static final String TABLE_NAME = "t_article_clicks";
    public static final String ARTICLE_ID = "article_id";
    public static final String ATTACH_ID = "attach_id";
    public static final String USER_ID = "user_id";
    public static final String IMEI = "imei";
    public static final String LOCATION_LONGITUDE = "location_longitude";
    public static final String LOCATION_LATITUDE = "location_latitude";
    public static final String CLICK_TIME = "click_time";

    private static ArticleClicksLogic instance = null;

    private ArticleClicksLogic() {
    }

    /**
     * Lazily creates the single instance; the class has no instance fields, so every caller shares
     * one stateless object.
     */
    public static ArticleClicksLogic getInstance() {
        if (instance == null) {
            instance = new ArticleClicksLogic();
        }
        return instance;
    }

    /**
     * 保存单个实体到数据库
     *
     * @param articleClicks 实体
     * @param context       上下文环境
     * @return true：插入成功 false:插入失败
     */
    public boolean saveArticleClicks(ArticleClicks articleClicks, Context context) {
        // The null checks run before getDB, so a null argument never opens the connection or
        // changes its count.
        if (articleClicks == null || context == null) {
            return false;
        } else {
            return operationDbArticleClicks(articleClicks, context);
        }
    }

    private boolean operationDbArticleClicks(ArticleClicks articleClicks,
                                             Context context) {
        boolean flag = false;
        SQLiteDatabase db = null;
        db = DatabaseHelper.getDB(context);

        String sql = getSelectionStr();
        Object[] params = getObjectArgs(articleClicks);

        try {
            // The seven values fill the seven placeholders in order. If execSQL throws, the error
            // is printed and false is returned, and closeDB still runs in finally.
            db.execSQL(sql, params);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeDB(db);
        }
        return flag;
    }

    /**
     * 从数据库中查询所有实体的数据
     *
     * @param context 上下文环境
     * @return List<ArticleClicks>
     */
    public List<ArticleClicks> findAll(Context context) {
        // A null context gives null; an empty table gives an empty list, so callers must handle
        // both.
        if (context == null) {
            return null;
        } else {
            return operationDbFindAll(context);
        }
    }

    private List<ArticleClicks> operationDbFindAll(Context context) {
        SQLiteDatabase db = null;
        db = DatabaseHelper.getDB(context);
        List<ArticleClicks> list = new ArrayList<ArticleClicks>();
        ArticleClicks articleClicks = null;
        Cursor cursor = null;
        String sql = "select * from " + TABLE_NAME;
        try {
            // If iteration throws partway, the records read so far are kept and returned; the
            // finally block closes the cursor and releases the connection.
            cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    articleClicks = cursorToObject(cursor);
                    list.add(articleClicks);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            DatabaseHelper.closeDB(db);
        }
        return list;

    }

    /**
     * 清空数据库表数据
     *
     * @param context
     * @return
     */
    public boolean clearTable(Context context) {
        // Deletes every row in one statement; true means it ran without an exception, even on an
        // already empty table.
        boolean flag = false;
        SQLiteDatabase db = null;
        db = DatabaseHelper.getDB(context);

        try {
            db.execSQL(" DELETE FROM " + TABLE_NAME);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releasing here balances the getDB above, so the connection closes only if no other
            // holder remains.
            DatabaseHelper.closeDB(db);
        }
        return flag;
    }

    private ContentValues objectToContentValues(ArticleClicks articleClicks) {
        ContentValues values = new ContentValues();
        values.put(ARTICLE_ID, articleClicks.getArticleId());
        values.put(ATTACH_ID, articleClicks.getArticleId());
        values.put(USER_ID, articleClicks.getUserId());
        values.put(IMEI, articleClicks.getImei());
        values.put(LOCATION_LONGITUDE, articleClicks.getLocationLongitude());
        values.put(LOCATION_LATITUDE, articleClicks.getLocationLatitude());
        values.put(CLICK_TIME, articleClicks.getClickTime());
        return values;
    }


    /**
     * Seven columns and seven placeholders; their order must match the array built by
     * getObjectArgs.
     */
    private String getSelectionStr() {
        StringBuffer sbSelection = new StringBuffer("insert or replace into ");
        sbSelection.append(TABLE_NAME).append("(").
                append(ARTICLE_ID).append(",").
                append(ATTACH_ID).append(",").
                append(USER_ID).append(",").
                append(IMEI).append(",").
                append(LOCATION_LONGITUDE).append(",").
                append(LOCATION_LATITUDE).append(",").
                append(CLICK_TIME).append(" )").
                append("values (?,?,?,?,?,?,?)");
        return sbSelection.toString();
    }

    /**
     * Order: article_id, attach_id, user_id, imei, location_longitude, location_latitude,
     * click_time; all of these are text columns in the schema.
     */
    private Object[] getObjectArgs(ArticleClicks articleClicks) {
        Object[] params = new Object[]{
                articleClicks.getArticleId(), articleClicks.getAttachId(),
                articleClicks.getUserId(), articleClicks.getImei(),
                articleClicks.getLocationLongitude(), articleClicks.getLocationLatitude(),
                articleClicks.getClickTime()
        };
        return params;
    }

    /**
     * Columns are read by name, so the order of "select *" does not matter; _id and the backup
     * columns are ignored.
     */
    private ArticleClicks cursorToObject(Cursor cursor) {
        ArticleClicks articleClicks = new ArticleClicks();
        articleClicks.setArticleId(cursor.getString(cursor
                .getColumnIndex(ARTICLE_ID)));
        articleClicks.setAttachId(cursor.getString(cursor
                .getColumnIndex(ATTACH_ID)));
        articleClicks.setUserId(cursor.getString(cursor
                .getColumnIndex(USER_ID)));
        articleClicks.setImei(cursor.getString(cursor
                .getColumnIndex(IMEI)));
        articleClicks.setLocationLongitude(cursor.getString(cursor
                .getColumnIndex(LOCATION_LONGITUDE)));
        articleClicks.setLocationLatitude(cursor.getString(cursor.getColumnIndex(LOCATION_LATITUDE)));
        articleClicks.setClickTime(cursor.getString(cursor.getColumnIndex(CLICK_TIME)));

        return articleClicks;
    }
}
