/*
 * Lists the request kinds the app can issue, grouped as article, ad, system, login, traffic,
 * upload and management, and backend requests. Most of the first groups line up one-to-one with
 * the action names and result-code classes in Constant.
 */
package com.fenviMex.dvr.constant;

public enum ReqCategory {

    /** 1、文档接口 **/
	/* 精选、获取上传凭证 */
	ARTICLE_LOAD_WELL_CHOSEN, ARTICLE_LOAD_UPLOAD_TOKEN_OAUTH,
	/* 获取文档分类 */
	ARTICLE_LOAD_CATEGORY,
	/* 列出文档(按分类) */
	ARTICLE_LIST_BY_CATEGORY,
	/* 文档详情 */
	ARTICLE_DETAIL,
	/* 列出收藏 */
	ARTICLE_LIST_FAVORITE,
	/* 保存收藏 */
	ARTICLE_SAVE_FAVORITE,
	/* 取消收藏 */
	ARTICLE_CANCEL_FAVORITE,
	/* 列出赞 */
	ARTICLE_LIST_PRAISE,
	/* 保存赞 */
	ARTICLE_SAVE_PRAISE,
	/* 取消赞 */
	ARTICLE_CANCEL_PRAISE,
	/* 保存赞赏 */
	ARTICLE_SAVE_REWARD,
	/* 保存评论 */
	ARTICLE_SAVE_COMMENT,
	/* 列出评论 */
	ARTICLE_LISE_COMMENT,
	/* 文档列表(按用户) */
	ARTICLE_LISE_BY_USER,
	/* 关注文档列表 */
	ARTICLE_LISE_BY_FOCUS,

	/* 广告列表轮播 */
	AD_LIST_SLIDE,

	/* 加载本地信息 */
	SYSTEM_LOAD_LOCAL_INFO,
	/* 版本检测 */
	SYSTEM_CHECK_VERSIONS,
	/* 上传文章点击量 */
	ARTICLE_CLICKS_UPLOAD,

	/** 2、注册登陆接口 **/
	LOGIN_BY_WEIXIN,

	/** 4、违章查询接口 **/
	QUERY_TRAFFIC,
	/**
	 * Ordinals follow declaration order, so inserting a constant here shifts the ordinal of every
	 * constant after it. Anything that stores or compares ordinal() would then change.
	 */
	QUERY_TRAFFIC_HISTORY,
	QUERY_TRAFFIC_ORG,
	QUERY_TRAFFIC_ADD_CAR,
	QUERY_TRAFFIC_DELETE_CAR,
	QUERY_TRAFFIC_MODIFY_CAR,
	QUERY_TRAFFIC_LIST_CAR,
	QUERY_TRAFFIC_LIST_CAR_CATEGORY,

	/** 5、上传与文章管理 **/
	UPLOAD_DVR,
	UPLOAD_OPINION,
	DELETE_ARTICLE,
	CHECK_DVR_FIRMWARE,
	
	/** 6、其他 */
	SHARE_ARTICLE_OUT,

	/** 7、Backend requests of HttpHelper **/
	FRIEND_ADD, FRIEND_DEL, FRIEND_QUREY, FRIEND_UPDATE, QUREY_ALL_FRIEND, MIE,
	USER_AUTH, USER_DEFAULT_USER_REG, USER_DID_LOG_OUT, USER_QUERY_USER_INFO, USER_UPDATE_USER_INFO,
	UPLOAD_PIC, GETCAPTCAPIC,
	IM_ADD, IM_UPDATE, IM_QUEYR, IM_DEL,
	IMFRIEND_ADD, IMFRIEND_DEL, IMFRIEND_QUERY, IMFRIEND_UPDATE,
	IMWEBEX_ADD, IMWEBEX_QUERY, IMWEBEX_DEL, IMWEBEX_UPDATE,
	PK_ADD, PK_DEL, PK_QUERY, PK_UPDATE, PK_QUERY_ALL, IMFRIEND_QUERY_ALL,
	DEVICE_ADD, DEVICE_QUERY, DEFAULT_ACCOUNT_FIRST_FILL_PWD, CREATE_VIDEO_ROOT,
	CURRENT_WBX_VERSION, ORDER_LIST,
}
