/*
 * Stores and reads advertisement records in the t_advertisement table that DatabaseHelper creates.
 * Every database method takes the shared connection from DatabaseHelper.getDB and releases it with
 * closeDB in a finally block, so each call opens and closes once. Saving binds an Advertisement's
 * fields, in a fixed column order, to a parameterized insert-or-replace. Reading maps each cursor
 * row back to a new Advertisement by column name, and deletion empties the whole table or only the
 * rows of one type. Public entry points return false or null for a null argument before touching
 * the database.
 */
package com.fenviMex.dvr.db.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenviMex.dvr.constant.Constant;
import com.fenviMex.dvr.db.DatabaseHelper;
import com.fenviMex.dvr.model.Advertisement;

import java.util.ArrayList;
import java.util.List;

public class AdvertisementLogic {

	/**
	 * Table and column names are shared with DatabaseHelper.onCreate, which builds the table from
	 * them.
	 */
	public static final String TABLE_NAME = "t_advertisement";
	public static final String TITLE = "title";
	public static final String SUBTITLE ="subtitle";
	public static final String SUMMARY ="summary";
	public static final String PIC ="pic";
	public static final String URL = "url";
	public static final String SORT_NO ="sort_no";
	public static final String TYPE ="type";
	public static final String SITE="site";
	public static final String REMARK="remark";


	private static AdvertisementLogic instance = null;

	private AdvertisementLogic(){}

	/**
	 * Lazily creates the one instance on the first call; the class has no instance fields, so all
	 * callers share the same stateless object.
	 */
	public static AdvertisementLogic getInstance(){
		if(instance == null){
			instance = new AdvertisementLogic();
		}
		return instance;
	}



	/**
	 * Returns false without opening the database when either argument is null; otherwise true only
	 * when the insert ran without an exception.
	 */
	public boolean saveAdvertisement(Advertisement advertisement, Context context){
		if(advertisement == null || context == null){
			return false;
		}else{
			return operationDbSaveAdvertisement(advertisement, context);
		}
	}
	
	/**
	 * Each item is saved with its own open and close; a null element makes the single-item
	 * overload return false, and no per-item result is reported.
	 */
	public void saveAdvertisement(List<Advertisement>list,Context context){
		for (Advertisement advertisement : list) {
			saveAdvertisement(advertisement, context);
		}
	}

	private boolean operationDbSaveAdvertisement(Advertisement advertisement,
			Context context) {
		boolean flag = false;
		SQLiteDatabase db = null;
		db = DatabaseHelper.getDB(context);

		String sql =getSelectionStr();
		Object[] params = getObjectArgs(advertisement);

		// Any SQL error is caught and printed, leaving flag false; closeDB in finally balances the
		// getDB above in both cases.
		try {
			db.execSQL(sql,params);
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeDB(db);
		}
		return flag;
	}
	
	
	/**
	 * Returns null for a null context, and an empty list when the table has no rows or the query
	 * fails at once.
	 */
	public List<Advertisement> findAll(Context context){
		if(context == null){
			return null;
		}else{
			return operationDbFindAll(context);
		}
	}
	
	/**
	 * Slide ads are the rows whose type equals Constant.ADS_TYPE_SLIDE.
	 */
	public List<Advertisement> findSlide(Context context){
		if(context == null){
			return null;
		}else{
			return operationDbFindByType(context,Constant.ADS_TYPE_SLIDE);
		}
	}
	
	/**
	 * 查询封面广告（type = 1）
	 * @param context
	 * @return
	 */
	public List<Advertisement> findCover(Context context){
		if(context == null){
			return null;
		}else{
			return operationDbFindByType(context,Constant.ADS_TYPE_COVER);
		}
	}

	private List<Advertisement> operationDbFindAll(Context context) {
		SQLiteDatabase db = null;
		db = DatabaseHelper.getDB(context);
		List<Advertisement> list = new ArrayList<Advertisement>();
		Advertisement advertisement = null;
		Cursor cursor = null;
		String sql="select * from "+TABLE_NAME;
		try {
			cursor = db.rawQuery(sql, null); 
 
			if(cursor != null){
				while(cursor.moveToNext()){
					advertisement = cursorToObject(cursor);
					list.add(advertisement);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// If reading stops on an exception, the rows read so far stay in the returned list;
			// the cursor and connection are still released here.
			if (cursor != null) {
				cursor.close();
			}

			DatabaseHelper.closeDB(db);
		}
		return list;
	
	}
	
	private List<Advertisement> operationDbFindByType(Context context,int type) {
		SQLiteDatabase db = null;
		db = DatabaseHelper.getDB(context);
		List<Advertisement> list = new ArrayList<Advertisement>();
		Advertisement advertisement = null;
		Cursor cursor = null;
		// The int type is concatenated straight into the SQL; there is no ORDER BY, so rows are
		// not sorted by sort_no.
		String sql="select * from "+TABLE_NAME+" WHERE "+TYPE+" = "+type;
		try {
			cursor = db.rawQuery(sql, null); 
 
			if(cursor != null){
				while(cursor.moveToNext()){
					advertisement = cursorToObject(cursor);
					list.add(advertisement);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (cursor != null) {
				cursor.close();
			}

			DatabaseHelper.closeDB(db);
		}
		return list;
	
	}

	/**
	 * Deletes every row; true means the statement ran without an exception, even when the table
	 * was already empty.
	 */
	public boolean clearTable(Context context){
		boolean flag = false;
		SQLiteDatabase db = null;
		db = DatabaseHelper.getDB(context);

		
		try {
			db.execSQL(" DELETE FROM "+TABLE_NAME);
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeDB(db);
		}
		return flag;
	}
	
	/**
	 * Removes only cover ads, the rows whose type is Constant.ADS_TYPE_COVER, and keeps slide and
	 * other rows.
	 */
	public boolean clearCoverAds(Context context){
		boolean flag = false;
		SQLiteDatabase db = null;
		db = DatabaseHelper.getDB(context);

		
		try {
			db.execSQL(" DELETE FROM "+TABLE_NAME+" WHERE "+TYPE+" = "+Constant.ADS_TYPE_COVER);
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeDB(db);
		}
		return flag;
	}
	
	/**
	 * Same as clearCoverAds, but for rows of type Constant.ADS_TYPE_SLIDE.
	 */
	public boolean clearSlideAds(Context context){
		boolean flag = false;
		SQLiteDatabase db = null;
		db = DatabaseHelper.getDB(context);

		
		try {
			db.execSQL(" DELETE FROM "+TABLE_NAME+" WHERE "+TYPE+" = "+Constant.ADS_TYPE_SLIDE);
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeDB(db);
		}
		return flag;
	}

	private ContentValues objectToContentValues(Advertisement advertisement) {
		ContentValues values = new ContentValues();
		values.put(TITLE, advertisement.getTitle());
		values.put(SUBTITLE, advertisement.getSubtitle());
		values.put(SUMMARY, advertisement.getSummary());
		values.put(PIC, advertisement.getPic());
		values.put(URL, advertisement.getUrl());
		values.put(SORT_NO, advertisement.getSortNo());
		values.put(TYPE, advertisement.getType());
		values.put(SITE, advertisement.getSite());
		values.put(REMARK, advertisement.getRemark());
		return values;
	}
	

	/**
	 * The nine columns and nine placeholders must stay in the same order as the array from
	 * getObjectArgs. "Or replace" acts only on a unique-key conflict, and _id is not supplied, so
	 * each save normally adds a new row.
	 */
	private String getSelectionStr() {
		StringBuffer sbSelection = new StringBuffer("insert or replace into ");
		sbSelection.append(TABLE_NAME).append("(").
		append(TITLE).append(",").
		append(SUBTITLE).append(",").
		append(SUMMARY).append(",").
		append(PIC).append(",").
		append(URL).append(",").
		append(SORT_NO).append(",").
		append(TYPE).append(",").
		append(SITE).append(",").
		append(REMARK).append(" )").
		append("values (?,?,?,?,?,?,?,?,?)");
		return sbSelection.toString();
	}
	
	/**
	 * Order matches getSelectionStr: title, subtitle, summary, pic, url, sort_no, type, site,
	 * remark.
	 */
	private Object[] getObjectArgs(Advertisement advertisement) {
		Object[] params = new Object[]{
				advertisement.getTitle(),advertisement.getSubtitle(),
				advertisement.getSummary(),advertisement.getPic(),
				advertisement.getUrl(),advertisement.getSortNo(),
				advertisement.getType(),advertisement.getSite(),
				advertisement.getRemark()
		};
		return params;
	}
	
	/**
	 * Each column is looked up by name, so the column order of "select *" does not matter; _id and
	 * the backup columns are not read.
	 */
	private Advertisement cursorToObject(Cursor cursor) {
		Advertisement advertisement = new Advertisement();
		advertisement.setTitle(cursor.getString(cursor
				.getColumnIndex(TITLE)));
		advertisement.setSubtitle(cursor.getString(cursor
				.getColumnIndex(SUBTITLE)));
		advertisement.setSummary(cursor.getString(cursor
				.getColumnIndex(SUMMARY)));
		advertisement.setPic(cursor.getString(cursor
				.getColumnIndex(PIC)));
		advertisement.setUrl(cursor.getString(cursor
				.getColumnIndex(URL)));
		advertisement.setSortNo(cursor.getInt(cursor.getColumnIndex(SORT_NO)));
		advertisement.setType(cursor.getInt(cursor.getColumnIndex(TYPE)));
		advertisement.setSite(cursor.getInt(cursor.getColumnIndex(SITE)));
		advertisement.setRemark(cursor.getString(cursor.getColumnIndex(REMARK)));
		return advertisement;
	}
}
