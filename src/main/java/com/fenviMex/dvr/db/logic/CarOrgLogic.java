/*
 * Caches TrafficQueryInfo records in the table t_car_org, with one column per field. A save binds
 * seven values from getObjectArgs into the insert-or-replace statement from getSelectionStr. Three
 * queries return all rows, rows with a non-null province, or rows whose lsprefix equals a given
 * string, and each row is built through cursorToObject. findCount reports whether the table holds
 * any row, and clearTable empties it; every operation takes a handle from DatabaseHelper.getDB and
 * passes it to DatabaseHelper.closeDB in finally.
 */
package com.fenviMex.dvr.db.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenviMex.dvr.db.DatabaseHelper;
import com.fenviMex.dvr.model.TrafficQueryInfo;

import java.util.ArrayList;
import java.util.List;

public class CarOrgLogic {
	private CarOrgLogic() {
	}

	/**
	 * Created on the first getInstance call; the class keeps no other mutable state.
	 */
	private static CarOrgLogic instance = null;

	public static CarOrgLogic getInstance() {
		if (instance == null) {
			instance = new CarOrgLogic();
		}
		return instance;
	}

	public static final String TABLE_NAME = "t_car_org";
	/**
	 * 省份名称
	 */
	public static final String PROVINCE = "province";
	/**
	 * 城市名称
	 */
	public static final String CITY = "city";

	/**
	 * 违章车辆登记代码
	 */
	public static final String CARORG = "carorg";
	/**
	 * 牌照号码前缀
	 */
	public static final String LSPREFIX = "lsprefix";
	/**
	 * 牌照号码位数
	 */
	public static final String LSNUM = "lsnum";
	/**
	 * 车架号长度
	 */
	public static final String FRAMENO = "frameno";
	/**
	 *  发动机号长度
	 */
	public static final String ENGINENO= "engineno";

	
	/*********************************caching car org data******************************************/

	/**
	 * 保存交通违章查询所需信息
	 */
	public boolean saveTrafficQueryInfo(TrafficQueryInfo trafficQueryInfo, Context context) {
		// Null arguments return false without touching the database.
		if(null == trafficQueryInfo || null == context){
			return false;
		}
		return operationDbSaveTrafficQueryInfo(trafficQueryInfo, context);
	}

	/**
	 * 保存交通违章查询所需信息  DB operation
	 */
	private boolean operationDbSaveTrafficQueryInfo(TrafficQueryInfo trafficQueryInfo, Context context) {
		boolean isSuccess = false;
		SQLiteDatabase db = DatabaseHelper.getDB(context);
        // The seven columns in getSelectionStr and the seven values in getObjectArgs pair up by
        // position, from province first to engineno last.
        String sql = this.getSelectionStr();
        Object[] args = getObjectArgs(trafficQueryInfo);
		try {
		    // Insert or replace acts only on a conflict with the table's unique constraints, so
		    // whether an existing row is replaced depends on how t_car_org declares them.
		    db.execSQL(sql,args);
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The handle is passed back whether the insert succeeded or threw.
			DatabaseHelper.closeDB(db);
		}
		return isSuccess;
	}


	public List<TrafficQueryInfo> findTrafficQueryInfoAll(  Context context) {
		// A null context gives null, while an empty table or a failed query gives an empty list.
		if(context == null){
			return null;
		}
		return operationDbFindTrafficQueryInfoAll( context);
	}

	/**
	 * 查询交通违章查询所需信息 DB operation
	 */
	private List<TrafficQueryInfo> operationDbFindTrafficQueryInfoAll( Context context) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDB(context);
		List<TrafficQueryInfo> trafficQueryInfos = new ArrayList<>();
		try {
			String sql = "select * from " + CarOrgLogic.TABLE_NAME ;
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					trafficQueryInfos.add(cursorToObject(cursor));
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
		return trafficQueryInfos;
	}


	public List<TrafficQueryInfo> findTrafficQueryInfoByPROVINCE(  Context context) {
		if(context == null){
			return null;
		}
		return operationDbFindTrafficQueryInfoByPROVINCE( context);
	}

	/**
	 * 查询交通违章查询所需信息(筛选省份)  DB operation
	 */
	private List<TrafficQueryInfo> operationDbFindTrafficQueryInfoByPROVINCE( Context context) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDB(context);
		List<TrafficQueryInfo> trafficQueryInfos = new ArrayList<>();
		try {
			String sql = "select * from " + CarOrgLogic.TABLE_NAME +
					" where " + PROVINCE + " IS NOT NULL" ;
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					trafficQueryInfos.add(cursorToObject(cursor));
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
		return trafficQueryInfos;
	}


	/**
	 * The lsprefix argument is compared with the lsprefix column, not the carorg column.
	 */
	public List<TrafficQueryInfo> findTrafficQueryInfoByLSPREFIX( Context context,String lsprefix) {
		if(context == null){
			// A null context yields null, the same as in the other finders.
			return null;
		}
		return operationDbFindTrafficQueryInfoByLSPREFIX( context, lsprefix);
	}

	/**
	 * 查询交通违章查询所需信息(通过 车牌前缀...)  DB operation
	 */
	private List<TrafficQueryInfo> operationDbFindTrafficQueryInfoByLSPREFIX( Context context, String lsprefix) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDB(context);
		List<TrafficQueryInfo> trafficQueryInfos = new ArrayList<>();
		try {
			String sql = "select * from " + CarOrgLogic.TABLE_NAME +
					" where " + LSPREFIX + " = ?" ;
			cursor = db.rawQuery(sql, new String[] { lsprefix });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					trafficQueryInfos.add(cursorToObject(cursor));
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
		return trafficQueryInfos;
	}

	/**
	 * 清除交通违章查询所需信息
	 */
	public boolean clearTable(Context context) {
		boolean isSuccess = false;
		SQLiteDatabase db = DatabaseHelper.getDB(context);
		try {
			// Removes every row, and returns true even when the table was already empty.
			String sql = " DELETE FROM " + TABLE_NAME;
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
	 * 把TrafficQueryInfo对象转换成ContentValues对象
	 */
	private ContentValues objectToContentValues(TrafficQueryInfo trafficQueryInfo) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(CarOrgLogic.PROVINCE, trafficQueryInfo.getProvince());
		contentValues.put(CarOrgLogic.CITY, trafficQueryInfo.getCity());
		contentValues.put(CarOrgLogic.CARORG, trafficQueryInfo.getCarorg());
		contentValues.put(CarOrgLogic.LSPREFIX, trafficQueryInfo.getLsprefix());
		contentValues.put(CarOrgLogic.LSNUM, trafficQueryInfo.getLsnum());
		contentValues.put(CarOrgLogic.FRAMENO, trafficQueryInfo.getFrameno());
		contentValues.put(CarOrgLogic.ENGINENO, trafficQueryInfo.getEngineno());
		return contentValues;
	}

	/**
	 * A column added here needs a matching "?" and an element at the same position in
	 * getObjectArgs.
	 */
	private String getSelectionStr(){
		StringBuffer selectionStr = new StringBuffer("insert or replace into ");
		selectionStr.append(TABLE_NAME).append("(")
				.append(PROVINCE).append(",")
				.append(CITY).append(",")
				.append(CARORG).append(",")
				.append(LSPREFIX).append(",")
				.append(LSNUM).append(",")
				.append(FRAMENO).append(",")
				.append(ENGINENO).append(" )")
				.append("values (?,?,?,?,?,?,?)");

		return selectionStr.toString();
	}

	private Object[] getObjectArgs(TrafficQueryInfo trafficQueryInfo){
		Object[] args = new Object[] {
				trafficQueryInfo.getProvince(),
				trafficQueryInfo.getCity(),
				trafficQueryInfo.getCarorg(),
				trafficQueryInfo.getLsprefix(),
				trafficQueryInfo.getLsnum(),
				trafficQueryInfo.getFrameno(),
				trafficQueryInfo.getEngineno()
		};
		return args;
	}

	/**
	 * 把Cursor对象转换成TrafficQueryInfo对象
	 */
	private TrafficQueryInfo cursorToObject(Cursor cursor) {
		TrafficQueryInfo trafficQueryInfo = new TrafficQueryInfo();
		// Every column, lsnum, frameno and engineno included, is read back as String.
		trafficQueryInfo.setProvince(cursor.getString(cursor.getColumnIndex(CarOrgLogic.PROVINCE)));
		trafficQueryInfo.setCity(cursor.getString(cursor.getColumnIndex(CarOrgLogic.CITY)));
		trafficQueryInfo.setCarorg(cursor.getString(cursor.getColumnIndex(CarOrgLogic.CARORG)));
		trafficQueryInfo.setLsprefix(cursor.getString(cursor.getColumnIndex(CarOrgLogic.LSPREFIX)));
		trafficQueryInfo.setLsnum(cursor.getString(cursor.getColumnIndex(CarOrgLogic.LSNUM)));
		trafficQueryInfo.setFrameno(cursor.getString(cursor.getColumnIndex(CarOrgLogic.FRAMENO)));
		trafficQueryInfo.setEngineno(cursor.getString(cursor.getColumnIndex(CarOrgLogic.ENGINENO)));
		return trafficQueryInfo;
	}

	/**
	 * 数据库 表中是否已经存在数据
	 */
	public boolean findCount(Context context) {
		Cursor cursor = null;
		boolean isExist = false;
		SQLiteDatabase db = DatabaseHelper.getDB(context);
		try {
			// count(*) returns exactly one row, so moveToFirst succeeds whenever the query ran.
			// isExist becomes true only for a count above zero; for example, an empty table gives
			// 0 and false.
			String sql = "select count(*) from " + TABLE_NAME ;
			cursor = db.rawQuery(sql, null);

			// Returning here still runs the finally block, which passes the handle to closeDB.
			if ( cursor == null ) return isExist;
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					isExist = true;
					cursor.close();
				}
			}
		} catch (Exception e) {
			// A failed query also returns false, which callers cannot tell apart from an empty
			// table.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			DatabaseHelper.closeDB(db);
		}
		return isExist;
	}


}
