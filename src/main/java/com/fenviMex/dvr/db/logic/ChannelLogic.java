/*
 * Stores ChannelInfo records (c_id, title, subtitle) in the table t_channel. A save runs an
 * insert-or-replace statement with three bound values, while a delete or an update selects the row
 * by c_id inside a transaction. findAllChannel rebuilds every row with cursorToObject. Each call
 * opens its own handle with DatabaseHelper.getDB and releases it through DatabaseHelper.closeDB in
 * finally, so the list form of saveChannel goes through one handle per channel.
 */
package com.fenviMex.dvr.db.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenviMex.dvr.db.DatabaseHelper;
import com.fenviMex.dvr.model.ChannelInfo;

import java.util.ArrayList;
import java.util.List;

public class ChannelLogic {
    private ChannelLogic() {
    }

    /**
     * Created on the first getInstance call; the class keeps no other mutable state.
     */
    private static ChannelLogic instance = null;

    public static ChannelLogic getInstance() {
        if (instance == null) {
            instance = new ChannelLogic();
        }
        return instance;
    }

    public static final String TABLE_NAME = "t_channel";

    public static final String CID = "c_id";
    public static final String TITLE = "title";
    public static final String SUBTITLE = "subtitle";

    /**
     * 保存频道
     */
    public boolean saveChannel(ChannelInfo channel, Context context) {
        if(null == channel || null == context){
            return false;
        }
        return operationDbSaveChannel(channel, context);
    }

    /**
     * Each channel is saved on its own, and the boolean results are dropped. A failed item neither
     * stops the loop nor is reported, and the list itself must be non-null for the for-each loop.
     */
    public void saveChannel(List<ChannelInfo> channelInfos, Context context){
        for (ChannelInfo channelInfo: channelInfos){
            saveChannel(channelInfo, context);
        }
    }

    /**
     * 保存频道  DB operation
     */
    private boolean operationDbSaveChannel(ChannelInfo channel, Context context) {
        boolean isSuccess = false;
        SQLiteDatabase db = DatabaseHelper.getDB(context);
        // The columns c_id, title and subtitle from getSelectionStr take the values from
        // getObjectArgs in that order.
        String sql = this.getSelectionStr();
        Object[] args = getObjectArgs(channel);
        try {
            db.execSQL(sql,args);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeDB(db);
        }
        return isSuccess;
    }

    /**
     * 删除指定的 频道
     */
    public boolean deleteChannel(int channelId, Context context) {
        // Ids of zero or below are rejected before the database is touched, so such rows cannot be
        // deleted through this method.
        if(channelId <= 0 || null == context){
            return false;
        }
        return operationDbDelChannel(channelId, context);
    }

    /**
     * 删除指定的 频道 DB operation
     */
    private boolean operationDbDelChannel(int channelId, Context context) {
        boolean isSuccess = false;
        SQLiteDatabase db = DatabaseHelper.getDB(context);
        try {
            // setTransactionSuccessful must run before endTransaction in finally for the delete to
            // commit; if execSQL throws, that call is skipped and endTransaction rolls the delete
            // back.
            db.beginTransaction();

            String sql = "delete from " + ChannelLogic.TABLE_NAME + " where "+
                    ChannelLogic.CID + " =  " + channelId ;
            db.execSQL(sql);

            db.setTransactionSuccessful();
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeDB(db);
        }
        return isSuccess;
    }

    /**
     * 修改 指定 频道
     */
    public boolean modifyChannel(int channelId, ContentValues contentValue,  Context context) {
        // The keys in contentValue must be t_channel column names such as TITLE or SUBTITLE; the
        // keys are not checked here.
        if( channelId <= 0 || null == contentValue|| null == context){
            return false;
        }
        return operationDbUpdateChannel(channelId, contentValue, context);
    }

    /**
     * 修改 指定 频道 DB operation
     */
    private boolean operationDbUpdateChannel(int channelId, ContentValues contentValue, Context context) {
        // isSuccess starts true and turns false only when an exception is caught. The row count
        // from update is ignored, so an id with no matching row still returns true.
        boolean isSuccess = true;
        SQLiteDatabase db = DatabaseHelper.getDB(context);
        try {
            db.beginTransaction();
            String whereClauses = " " + ChannelLogic.CID + " = ?";
            // The id is turned into text for the bound argument; for example, 7 becomes "7".
            String[] whereArgs = new String[] { "" + channelId };
            db.update(ChannelLogic.TABLE_NAME, contentValue, whereClauses, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            db.endTransaction();
            DatabaseHelper.closeDB(db);
        }
        return isSuccess;
    }

    /**
     * 获取channel
     */
    public List<ChannelInfo> findAllChannel(Context context) {
        if(context == null){
            // A null context yields null, while a failed query or an empty table yields an empty
            // list.
            return null;
        }
        return operationDbFindChannel(context);
    }

    private List<ChannelInfo> operationDbFindChannel(Context context) {
        Cursor cursor = null;
        SQLiteDatabase db = DatabaseHelper.getDB(context);
        List<ChannelInfo> channelList = new ArrayList<>();
        ChannelInfo channel;
        try {
            String sql = "select * from " + ChannelLogic.TABLE_NAME;
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    channel = cursorToObject(cursor);
                    channelList.add(channel);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closing the cursor here releases it even when cursorToObject throws partway
                // through the loop.
                cursor.close();
            }
            DatabaseHelper.closeDB(db);
        }
        return channelList;
    }

    /**
     * 清除频道内所有数据
     */
    public boolean clearTable(Context context) {
        boolean isSuccess = false;
        SQLiteDatabase db = DatabaseHelper.getDB(context);
        try {
            // Deletes all channels outside any transaction, and returns true even for an empty
            // table.
            String sql = " DELETE FROM " + ChannelLogic.TABLE_NAME;
            db.execSQL(sql);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeDB(db);
        }
        return isSuccess;
    }

    /**
     * 把ChannelInfo对象转换成ContentValues对象
     */
    private ContentValues objectToContentValues(ChannelInfo channel) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ChannelLogic.CID, channel.getChannelId());
        contentValues.put(ChannelLogic.TITLE, channel.getTitle());
        contentValues.put(ChannelLogic.SUBTITLE, channel.getSubtitle());

        return contentValues;
    }

    private String getSelectionStr(){
        StringBuffer selectionStr = new StringBuffer("insert or replace into ");
        selectionStr.append(TABLE_NAME).append("(")
                .append(CID).append(",")
                .append(TITLE).append(",")
                .append(SUBTITLE).append(" )")
                .append("values (?,?,?)");

        return selectionStr.toString();
    }

    private Object[] getObjectArgs(ChannelInfo channelInfo){
        Object[] args = new Object[] {
                channelInfo.getChannelId(),
                channelInfo.getTitle(),
                channelInfo.getSubtitle()
        };
        return args;
    }

    /**
     * 把Cursor对象转换成ChannelInfo对象
     */
    private ChannelInfo cursorToObject(Cursor cursor) {
        ChannelInfo channel = new ChannelInfo();

        // c_id is read as int, matching the int ids that deleteChannel and modifyChannel accept.
        channel.setChannelId(cursor.getInt(cursor.getColumnIndex(ChannelLogic.CID)));
        channel.setTitle(cursor.getString(cursor.getColumnIndex(ChannelLogic.TITLE)));
        channel.setSubtitle(cursor.getString(cursor.getColumnIndex(ChannelLogic.SUBTITLE)));

        return channel;
    }

}
