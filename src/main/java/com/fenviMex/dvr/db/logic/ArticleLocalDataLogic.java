/*
 * Caches Article objects in the SQLite table t_article_local_data and groups the rows by an
 * integer article type that the caller supplies, not by a value read from the Article. A save
 * binds 29 values from getObjectArgs into the insert-or-replace statement that getSelectionStr
 * builds, so both must list the columns in the same order. A read selects one type and rebuilds
 * each row with cursorToObject. Each public operation gets its own handle from
 * DatabaseHelper.getDB and passes it to DatabaseHelper.closeDB in a finally block when the
 * statement is done.
 */
package com.fenviMex.dvr.db.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fenviMex.dvr.db.DatabaseHelper;
import com.fenviMex.dvr.model.Article;
import com.fenviMex.dvr.model.ArticleAttachment;

import java.util.ArrayList;
import java.util.List;

public class ArticleLocalDataLogic {
	private ArticleLocalDataLogic() {
	}

	/**
	 * Created lazily on the first getInstance call. The class holds no other mutable state, so
	 * each method works only through its arguments and the database.
	 */
	private static ArticleLocalDataLogic instance = null;

	public static ArticleLocalDataLogic getInstance() {
		if (instance == null) {
			instance = new ArticleLocalDataLogic();
		}
		return instance;
	}


	/*********************************caching article data******************************************/

	public static final String TABLE_NAME = "t_article_local_data";

	/**
	 * These column names are used by getSelectionStr on the write path and by getColumnIndex in
	 * cursorToObject on the read path, so renaming one changes the SQL on both sides.
	 */
	public static final String ARTICLEID = "articleId";
	public static final String USERID = "userId";
	public static final String USERHEADPIC = "userHeadpic";
	public static final String USERNICKNAME = "nickname";
	public static final String CHANNELID = "channelId";
	public static final String UPLOADTIME = "uploadTime";
	public static final String CLICKCOUNT = "clickCount"; //浏览数
	public static final String PRAISECOUNT = "praiseCount";//点赞数
	public static final String FAVORITYCOUNT = "favorityCount"; //收藏数
	public static final String COMMENTCOUNT = "commentCount";  //评论数
	public static final String CHANNELSUBTITLE = "channelSubtitle";
	public static final String ARTICLECATEGORY = "articleCategory";
	public static final String CATEGORYSUBTITLE = "categorySubtitle";
	public static final String TITLE = "title";
	public static final String SUMMARY = "summary";
	public static final String COMMENTSUMMARY = "commentSummary";
	public static final String COVERIMAGE = "coverImage";
	public static final String LOCATIONLONGITUDE = "locationLongitude";
	public static final String LOCATIONLATITUDE = "locationLatitude";
	public static final String LOCATIONADDRESS = "locationAddress";
	public static final String TOTAL = "total";
	public static final String TYPE = "type";
	public static final String ISTOP = "isTop";
	public static final String ISHOT = "isHot";
	public static final String ISRED = "isRed";
	public static final String FAVORITEFLAG = "favoriteFlag";// 收藏标记
	public static final String PRAISEFLAG = "praiseFlag";  //点赞标记
	public static final String ARTICLETYPE = "articleType";
	/**
	 * This column, named backup1, holds the url of the article's first attachment, so only one
	 * attachment survives a save and a later load.
	 */
	public static final String URL = "backup1";

	/*********************************caching article data******************************************/

	/**
	 * 保存或者更新文章信息到数据库
	 */
	public boolean saveArticleData(Article article, Context context, int articleType) {
		// The null checks return false before any handle is opened. getObjectArgs also calls
		// size() on the article's attachment list, so that list must be non-null too.
		if(null == article || null == context){
			return false;
		}
		return operationDbArticleData(article, context, articleType);
	}

	/**
	 *保存或者更新文章信息到数据库  DB operation
	 */
	private boolean operationDbArticleData(Article article, Context context, int articleType) {
		boolean isSuccess = false;
		SQLiteDatabase db = DatabaseHelper.getDB(context);
		// The statement and its arguments are paired by position. For example, the 28th column,
		// articleType, receives the articleType parameter, and the 29th, backup1, receives the
		// first attachment url.
		String sql = this.getSelectionStr();
		Object[] args = getObjectArgs(article, articleType);
		try {
			// Success only means that execSQL returned without throwing; insert or replace reports
			// no count of affected rows.
			db.execSQL(sql,args);
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeDB(db);
		}
		// The result is false when execSQL throws; the exception is printed, not rethrown.
		return isSuccess;
	}

	/**
	 * 查找缓存文章数据列表
	 */
	public List<Article> findArticleLocalDatas(Context context, int articleType) {
		if(context == null){
			// A null context yields null, while a failed query or a type with no rows yields an
			// empty list, so callers must handle both.
			return null;
		}
		return operationDbFindAll(context, articleType);
	}

	/**
	 * 查找所有数据  DB operation
	 */
	private List<Article> operationDbFindAll(Context context, int articleType) {
		Cursor cursor = null;
		SQLiteDatabase db = DatabaseHelper.getDB(context);
		List<Article> articleList = new ArrayList<Article>();
		try {
			// articleType is an int, so the concatenation produces only digits; for example, 3
			// gives "... WHERE articleType = 3".
			String sql = "select * from " + ArticleLocalDataLogic.TABLE_NAME + " WHERE " + ARTICLETYPE +
					" = " + articleType;
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// If converting a row throws, the loop stops, and the catch below leaves the
					// rows already added in the returned list.
					articleList.add(cursorToObject(cursor));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed again here so that it is released even when the loop throws
			// before reaching the close above.
			if (cursor != null) {
				cursor.close();
			}
			DatabaseHelper.closeDB(db);
		}
		return articleList;
	}

	/**
	 * 按文章类型清除缓存文章数据
	 */
	public boolean clearArticleType(Context context, int articleType) {
		boolean isSuccess = false;
		SQLiteDatabase db = DatabaseHelper.getDB(context);
		try {
			// Removes only the rows saved under this articleType and leaves other types cached; it
			// returns true even when no row matched.
			String sql = " DELETE FROM " + TABLE_NAME + " WHERE " + ARTICLETYPE +
					" = " + articleType;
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
	 * 清除所有缓存文章数据
	 */
	public boolean clearTable(Context context) {
		boolean isSuccess = false;
		SQLiteDatabase db = DatabaseHelper.getDB(context);
		try {
			// Deletes every row whatever its articleType, and returns true even when the table was
			// already empty.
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
	 * 把Article对象转换成ContentValues对象
	 */
	private ContentValues objectToContentValues(Article article, int articleType) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(ArticleLocalDataLogic.ARTICLEID, article.getArticleId());
		contentValues.put(ArticleLocalDataLogic.USERID, article.getUserId());
		contentValues.put(ArticleLocalDataLogic.USERHEADPIC, article.getUserHeadpic());
		contentValues.put(ArticleLocalDataLogic.USERNICKNAME, article.getNickname());
		contentValues.put(ArticleLocalDataLogic.UPLOADTIME, article.getUploadTime());
		contentValues.put(ArticleLocalDataLogic.CLICKCOUNT, article.getClickCount());
		contentValues.put(ArticleLocalDataLogic.PRAISECOUNT, article.getPraiseCount());
		contentValues.put(ArticleLocalDataLogic.FAVORITYCOUNT, article.getFavorityCount());
		contentValues.put(ArticleLocalDataLogic.COMMENTCOUNT, article.getCommentCount());
		contentValues.put(ArticleLocalDataLogic.CHANNELID, article.getChannelId());
		contentValues.put(ArticleLocalDataLogic.CHANNELSUBTITLE, article.getChannelSubtitle());
		contentValues.put(ArticleLocalDataLogic.ARTICLECATEGORY, article.getArticleCategory());
		contentValues.put(ArticleLocalDataLogic.CATEGORYSUBTITLE, article.getCategorySubtitle());
		contentValues.put(ArticleLocalDataLogic.TITLE, article.getTitle());
		contentValues.put(ArticleLocalDataLogic.SUMMARY, article.getSummary());
		contentValues.put(ArticleLocalDataLogic.COMMENTSUMMARY, article.getCommentSummary());
		contentValues.put(ArticleLocalDataLogic.COVERIMAGE, article.getCoverImage());
		contentValues.put(ArticleLocalDataLogic.LOCATIONLONGITUDE, article.getLocationLongitude());
		contentValues.put(ArticleLocalDataLogic.LOCATIONLATITUDE, article.getLocationLatitude());
		contentValues.put(ArticleLocalDataLogic.LOCATIONADDRESS, article.getLocationAddress());
		contentValues.put(ArticleLocalDataLogic.TOTAL, article.getTotal());
		contentValues.put(ArticleLocalDataLogic.TYPE, article.getType());
		contentValues.put(ArticleLocalDataLogic.ISTOP, article.getIsTop());
		contentValues.put(ArticleLocalDataLogic.ISHOT, article.getIsHot());
		contentValues.put(ArticleLocalDataLogic.ISRED, article.getIsRed());
		contentValues.put(ArticleLocalDataLogic.FAVORITEFLAG, article.getFavoriteFlag());
		contentValues.put(ArticleLocalDataLogic.PRAISEFLAG, article.getPraiseFlag());
		contentValues.put(ArticleLocalDataLogic.ARTICLETYPE, articleType);
		contentValues.put(ArticleLocalDataLogic.URL, article.getAttachments().get(0).getUrl());

		return contentValues;
	}

	//如果 id 已经存在，替换会删除旧数据
	private String getSelectionStr(){
		// The statement needs 29 column names and 29 question marks. A new column has to be
		// appended here, given a "?", and added to getObjectArgs at the same position.
		StringBuffer selectionStr = new StringBuffer("insert or replace into ");
		selectionStr.append(TABLE_NAME).append("(")
				.append(ARTICLEID).append(",")
				.append(USERID).append(",")
				.append(USERHEADPIC).append(",")
				.append(USERNICKNAME).append(",")
				.append(UPLOADTIME).append(",")
				.append(CLICKCOUNT).append(",")
				.append(PRAISECOUNT).append(",")
				.append(FAVORITYCOUNT).append(",")
				.append(COMMENTCOUNT).append(",")
				.append(CHANNELID).append(",")
				.append(CHANNELSUBTITLE).append(",")
				.append(ARTICLECATEGORY).append(",")
				.append(CATEGORYSUBTITLE).append(",")
				.append(TITLE).append(",")
				.append(SUMMARY).append(",")
				.append(COMMENTSUMMARY).append(",")
				.append(COVERIMAGE).append(",")
				.append(LOCATIONLONGITUDE).append(",")
				.append(LOCATIONLATITUDE).append(",")
				.append(LOCATIONADDRESS).append(",")
				.append(TOTAL).append(",")
				.append(TYPE).append(",")
				.append(ISTOP).append(",")
				.append(ISHOT).append(",")
				.append(ISRED).append(",")
				.append(FAVORITEFLAG).append(",")
				.append(PRAISEFLAG).append(",")
				.append(ARTICLETYPE).append(",")
				.append(URL).append(" )")
				.append("values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		return selectionStr.toString();
	}

	private Object[] getObjectArgs(Article article, int articleType){
		// The last element is an empty string when the article has no attachments, and
		// cursorToObject later treats that "" as meaning no attachment.
		Object[] args = new Object[] {
				article.getArticleId(),
				article.getUserId(),
				article.getUserHeadpic(),
				article.getNickname(),
				article.getUploadTime(),
				article.getClickCount(),
				article.getPraiseCount(),
				article.getFavorityCount(),
				article.getCommentCount(),
				article.getChannelId(),
				article.getChannelSubtitle(),
				article.getArticleCategory(),
				article.getCategorySubtitle(),
				article.getTitle(),
				article.getSummary(),
				article.getCommentSummary(),
				article.getCoverImage(),
				article.getLocationLongitude(),
				article.getLocationLatitude(),
				article.getLocationAddress(),
				article.getTotal(),
				article.getType(),
				article.getIsTop(),
				article.getIsHot(),
				article.getIsRed(),
				article.getFavoriteFlag(),
				article.getPraiseFlag(),
				articleType,
				article.getAttachments().size() == 0 ? "" : article.getAttachments().get(0).getUrl()
		};
		return args;
	}

	/**
	 * 把Cursor对象转换成Article对象
	 */
	private Article cursorToObject(Cursor cursor) {
		// Fields are looked up by column name through getColumnIndex, so the physical column order
		// does not matter. Counts and flags come back as int, and ids, text and coordinates come
		// back as String.
		Article article = new Article();

		article.setArticleId(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.ARTICLEID)));
		article.setUserId(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.USERID)));
		article.setUserHeadpic(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.USERHEADPIC)));
		article.setNickname(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.USERNICKNAME)));
		article.setUploadTime(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.UPLOADTIME)));
		article.setClickCount(cursor.getInt(cursor.getColumnIndex(ArticleLocalDataLogic.CLICKCOUNT)));
		article.setPraiseCount(cursor.getInt(cursor.getColumnIndex(ArticleLocalDataLogic.PRAISECOUNT)));
		article.setFavorityCount(cursor.getInt(cursor.getColumnIndex(ArticleLocalDataLogic.FAVORITYCOUNT)));
		article.setCommentCount(cursor.getInt(cursor.getColumnIndex(ArticleLocalDataLogic.COMMENTCOUNT)));
		article.setChannelId(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.CHANNELID)));
		article.setChannelSubtitle(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.CHANNELSUBTITLE)));
		article.setArticleCategory(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.ARTICLECATEGORY)));
		article.setCategorySubtitle(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.CATEGORYSUBTITLE)));
		article.setTitle(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.TITLE)));
		article.setSummary(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.SUMMARY)));
		article.setCommentSummary(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.COMMENTSUMMARY)));
		article.setCoverImage(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.COVERIMAGE)));
		article.setLocationLongitude(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.LOCATIONLONGITUDE)));
		article.setLocationLatitude(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.LOCATIONLATITUDE)));
		article.setLocationAddress(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.LOCATIONADDRESS)));
		article.setTotal(cursor.getInt(cursor.getColumnIndex(ArticleLocalDataLogic.TOTAL)));
		article.setType(cursor.getInt(cursor.getColumnIndex(ArticleLocalDataLogic.TYPE)));
		article.setIsTop(cursor.getInt(cursor.getColumnIndex(ArticleLocalDataLogic.ISTOP)));
		article.setIsHot(cursor.getInt(cursor.getColumnIndex(ArticleLocalDataLogic.ISHOT)));
		article.setIsRed(cursor.getInt(cursor.getColumnIndex(ArticleLocalDataLogic.ISRED)));
		article.setFavoriteFlag(cursor.getInt(cursor.getColumnIndex(ArticleLocalDataLogic.FAVORITEFLAG)));
		article.setPraiseFlag(cursor.getInt(cursor.getColumnIndex(ArticleLocalDataLogic.PRAISEFLAG)));

		// TextUtils.isEmpty is true for both null and "". For a row saved without attachments,
		// setAttachments is never called and the Article keeps whatever its constructor set.
		if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.URL)))){
			List<ArticleAttachment> attachments = new ArrayList<>();
			ArticleAttachment attachment = new ArticleAttachment();
			attachment.setUrl(cursor.getString(cursor.getColumnIndex(ArticleLocalDataLogic.URL)));
			attachments.add(attachment);
			article.setAttachments(attachments);
		}

		return article;
	}

}
