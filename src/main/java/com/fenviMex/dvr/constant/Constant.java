/*
 * Holds the app's constant values: integer type codes, storage paths, preference keys, intent
 * extra keys, request action names, response JSON keys and result codes for each request. The
 * storage paths form a chain in which each value appends to the one before it, so SDCARD_PATH
 * feeds BASE_DIR, which feeds PIC_SAVE_DIR and then HEAD_PIC_PATH. The result-code classes hold
 * success codes of "0". Most of them also alias the single top-level SESSION_EXPIRE, so changing
 * that one field changes every alias.
 */
package com.fenviMex.dvr.constant;

import android.os.Environment;

/**
 * 各种全局变量
 */
public class Constant {

    /* json数据参数 */
    public static final String REQ_PARAM_JSON = "Json";

    /**
     * Share kinds take the distinct values 1 to 4. Video and image use 1 and 2, the same numbers
     * as FILE_TYPE_VIDEO and FILE_TYPE_IMAGE, so a bare int does not tell the reader which set it
     * came from.
     */
    public static final int SHARE_TYPE_VIDEO = 1;
    public static final int SHARE_TYPE_IMAGE = 2;
    public static final int SHARE_TYPE_CYCLE = 3;/* 朋友圈 */
    public static final int SHARE_TYPE_EVENT = 4;

    /* 广告类型 */
    public static int ADS_TYPE_COVER = 1;
    /**
     * Unlike the final fields around them, both ad types are not final, so any code can reassign
     * them at runtime. They are also not compile-time constants and cannot be used as switch case
     * labels.
     */
    public static int ADS_TYPE_SLIDE = 2;

    /**
     * File kinds reuse 1 and 2, the same values as the video and image share types. Keep the two
     * sets apart by context, not by value.
     */
    public static final int FILE_TYPE_VIDEO = 1;
    public static final int FILE_TYPE_IMAGE = 2;

    /* 来源类型 */
    public static int TYPE_FROM_ARTICLESPECIFIED = 99;
    /**
     * Source types count down from 99 (99, 98, 97, 96) and are not final. Like the ad types, they
     * cannot be switch case labels and can be changed at runtime.
     */
    public static int TYPE_FROM_WELL = 98;
    public static int TYPE_FROM_STATE = 97;
    public static int TYPE_FROM_LATEST = 96;

    /* 登陆类型 */
    public final static int LOGIN_MODEL_USER = 1;   /* 登陆模式(正常登陆) */
    /**
     * The two login modes are 1 and 2. They are final, so they can be used in switch statements.
     */
    public final static int LOGIN_MODEL_VISITOR = 2; /* 登陆模式(游客) */

	/* 发消息类型(注册1，重置密码2) */
    public final static int MSG_TYPE_REGISTER = 1;
    public final static int MSG_TYPE_RESET_PWD = 2;

    /* 本地文件存储根路径 */
    public final static String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
    /**
     * No path here ends with a slash, so each child value appends "/" plus its own name. For
     * example, PIC_SAVE_DIR becomes the storage root, then this folder, then "/pic".
     */
    public final static String BASE_DIR = SDCARD_PATH + "/cheyuncld";

    /* 图片存储跟路径 */
    public final static String PIC_SAVE_DIR = BASE_DIR + "/pic";
    /**
     * The leading dot makes this a hidden directory under Unix file naming.
     */
    public final static String VIDEO_THUMBNAILS_DIR = BASE_DIR + "/.thumbnails";

    /**
     * Unlike the absolute paths above, these are bare folder names with no slash. Callers must
     * join them to a parent directory themselves.
     */
    public static final String GPS_DIR = "gps_dvr";

    public static final String DIR_VIDEO = "video";
    public static final String DIR_IMAGE = "image";
    public static final String DIR_VIDEO_SNAPSHOT = "video_snapshot";

    /* 用户头像路径 */
    public final static String HEAD_PIC_PATH = PIC_SAVE_DIR + "/head_pic.jpg";
    public static final String DIR_HEAD_PIC = "headpic";

    /** 会话过期 **/
    public final static String SESSION_EXPIRE = "010101";

    /**
     * Server codes are kept as strings, so any leading zeros are preserved and comparison must use
     * equals(). Parsing them as int would drop the leading zeros.
     */
    public static final String ARTICLE_DELETE = "020109";

    /**
     * Inside Constant, an unqualified SharedPreferences names this nested class of key names, not
     * Android's SharedPreferences interface. Code in this file that needs the framework type must
     * qualify it fully.
     */
    public static class SharedPreferences {
        public final static String USER_PHONE = "phone";
        public final static String KEY_FIRST_USED = "key_first_used";
        public final static String KEY_FIRST_PUBLISH = "key_first_publish";
        public final static String KEY_UMTOKEN = "umToken";/* umengToken */
        public final static String SHARE_URL = "share_url";

        /**
         * These keys store the user's notification choices: all, praise, comment and the daily
         * push.
         */
        public final static String SET_RECEIVE_ALL = "set_receive_all";/*接收全部*/
        public final static String SET_RECEIVE_PRAISE = "set_receive_praise";/*赞*/
        public final static String SET_RECEIVE_COMMENT = "set_receive_comment";/*评论*/
        public final static String SET_RECEIVE_AT_DAY = "set_receive_at_day";/*每日推送*/
    }

    /**
     * 传递参数
     */
    public static class IntentParameter {

        /**
         * None of the IntentParameter fields is final, so each key can be reassigned at runtime. A
         * sender and a receiver then match only if both read the field after any such change.
         */
        public static String PARAM_TYPE = "type";// 类型

        /**
         * The position, comment count and praise keys carry an article's list position and
         * counters between screens.
         */
        public static String PARAM_ARITICLEID = "articleId";
        public static String PARAM_POSITION = "position";
        public static String PARAM_COMMENT_NUM = "comment_num";
        public static String PARAM_PRAISE = "praise";

        public static String PARAM_USERID = "userId";
        public static String PARAM_COMMENT = "comment";

        public static String PARAM_CHANNELID = "channelId";
        public static String PARAM_CATEGORYID = "categoryId";

        public static String PARAM_TAGTITLE = "tagTitle";
        public static String PARAM_IMAGEURLS = "imageUrls";
        public static String PARAM_IMAGEPOSITION = "imagePosition";

        public static String PARAM_ARTICLE = "article";

        public static String PARAM_TITLE = "title";
        public static String PARAM_WEBURL = "webUrl";
        public static String PARAM_TAG = "tag";//标签

        /**
         * These keys pass a car's registration area, prefix, province and city between screens.
         */
        public static String PARAM_CARORG = "carOrg";
        public static String PARAM_CARORG_LSPREFIX = "carorg_lsprefix";
        public static String PARAM_CARORG_PROVINCE = "carorg_province";
        public static String PARAM_CITY_NAME = "city_name";

        public static String PARAM_CHOSEN_CAR = "chosen_car";
        public static String PARAM_MODIFY_CAR = "modify_car";

        /**
         * These keys pass a new DVR item and its file path.
         */
        public static String PARAM_NEW_DVR = "new_dvr";
        public static String PARAM_NEW_DVR_PATH = "new_dvr_path";
    }

    /**
     * 请求参数
     */
    public static class REQUEST {

        /**
         * Each value is the exact action name sent to the server, so it must match the server's
         * spelling character for character. Do not change it to match the constant's name.
         */
        public static final String LOAD_WELL_CHOSEN = "loadWellChosen";
        public static final String LOGIN_BYWEIXIN = "loginByWeiXin";

        public static final String LOAD_UPLOAD_TOKEN_OAUTH = "loadUploadTokenOauth";
        public static final String LOAD_LOCAL_INFO = "loadLocalInfo";
        public static final String CHECK_VERSIONS = "checkVersions";
        public static final String LOAD_CATEGORY = "loadCategory";
        public static final String LIST_BY_CATEGORY = "listByCategory";
        public static final String LOAD_DETAIL = "loadDetail";
        public static final String LIST_FAVORITE = "listFavorite";
        public static final String SAVE_FAVORITE = "saveFavorite";
        public static final String CANCEL_FAVORITE = "cancelFavorite";
        public static final String LIST_PRAISE = "listPraise";
        public static final String SAVE_PRAISE = "savePrise";
        public static final String CANCEL_PRAISE = "cancelPrise";
        public static final String SAVE_REWARD = "saveReword";
        public static final String SAVE_COMMENT = "saveComment";
        public static final String LISE_COMMENT = "listComment";
        public static final String LISE_BY_USER = "listByUser";
        public static final String LIST_BY_FOCUS = "listByFocus";
        public static final String LIST_SLIDE = "listSlide";
        public static final String CLICKS_UPLOAD = "clickUpload";

        /**
         * The traffic actions use camelCase values. Only the first three start with
         * "queryTraffic"; the car-management ones such as "addCar" do not.
         */
        public static final String QUERY_TRAFFIC = "queryTraffic";//违章查询
        public static final String QUERY_TRAFFIC_HISTORY = "queryTrafficHistory";//违章记录
        public static final String QUERY_TRAFFIC_CARORG = "queryTrafficOrg";//车辆归属地
        public static final String QUERY_TRAFFIC_ADD_CAR = "addCar";//添加车辆
        public static final String QUERY_TRAFFIC_DELETE_CAR = "deleteCar";//删除车辆
        public static final String QUERY_TRAFFIC_MODIFY_CAR = "modifyCar";//修改车辆信息
        public static final String QUERY_TRAFFIC_LIST_CAR = "listCar";//我车辆列表
        public static final String QUERY_TRAFFIC_LIST_CAR_CATEGORY = "listCarCategory";//车辆所属分类

        /**
         * This group uses snake_case values, unlike the camelCase action names above it.
         */
        public static final String UPLOAD_DVR = "upload_dvr";
        public static final String UPLOAD_OPINION = "upload_opinion";
        public static final String DELETE_ARTICLE = "delete_article";
        public static final String CHECK_DVR_FIRMWARE = "check_dvr_firmware";
        public static final String SHARE_ARTICLE_OUT = "share_article_out";
    }

    /**
     * 返回参数
     */
    public static class REQUEST_BACK_PARAMS {
        /**
         * These keys read the server response. "errcode" is compared against the SUCCESS and
         * SESSION_EXPIRE codes in the classes below, and "jsonData" holds the payload.
         */
        public static final String ERRCODE = "errcode";
        public static final String ERRMSG = "errmsg";
        public static final String JSON = "jsonData";
    }

	/* 分享文章 */
    public static class SHARE_ARTICLE_OUT_BACK_CODE {
        /**
         * A result code of "0" means success in every result-code class.
         */
        public static final String SUCCESS = "0";
        /**
         * Aliasing the top-level field keeps one source of truth. Because it is a compile-time
         * constant, the value is inlined wherever it is used.
         */
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    public static class CHECK_DVR_FIRMWARE_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 删除文章 */
    public static class DELETE_ARTICLE_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 上传意见反馈 */
    public static class UPLOAD_OPINION_BACK_CODE {
        public  static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    public static class UPLOAD_DVR_BACK_CODE {
        public  static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 车辆所属分类 */
    public static class QUERY_TRAFFIC_LIST_CAR_CATEGORY_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 我的车辆列表 */
    public static class QUERY_TRAFFIC_LIST_CAR_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 修改车信息 */
    public static class QUERY_TRAFFIC_MODIFY_CAR_CAR_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 删除车信息 */
    public static class QUERY_TRAFFIC_DELETE_CAR_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 添加车信息 */
    public static class QUERY_TRAFFIC_ADD_CAR_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 车辆归属地 */
    public static class QUERY_TRAFFIC_ORG_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 查询车辆历史 */
    public static class QUERY_TRAFFIC_HISTORY_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 查询车辆数据 */
    public static class QUERY_TRAFFIC_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 微信登陆 */
    public static class LOGIN_BY_WEIXIN_BACK_CODE {
        /**
         * This class defines no SESSION_EXPIRE, so callers that handle an expired session have no
         * alias to check here.
         */
        public static final String SUCCESS = "0";
    }

    /* 加载本地信息 */
    public static class SYSTEM_LOAD_LOCAL_INFO_BACK_CODE {
        /**
         * Like the login code, this class defines only SUCCESS, with no session-expired alias.
         */
        public static final String SUCCESS = "0";
    }

    /* 上传文章点击量 */
    public static class ARTICLE_CLICKS_UPLOAD_BACK_CODE {
        public static final String SUCCESS = "0";
    }

    /**
     * 文档错误号
     **/
    /* 取消点赞 */
    public static class ARTICLE_CANCEL_PRAISE_BACK_CODE {
        public final static String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 取消收藏 */
    public static class ARTICLE_CANCEL_FAVORITE_BACK_CODE {
        public final static String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 版本检测 */
    public static class SYSTEM_CHECK_VERSIONS_BACK_CODE {
        /**
         * Version checking defines only SUCCESS, with no session-expired alias.
         */
        public static final String SUCCESS = "0";
    }

    /* 广告列表轮播 */
    public static class AD_LIST_SLIDE_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 关注文档列表 */
    public static class ARTICLE_LISE_BY_FOCUS_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 文档列表(按用户) */
    public static class ARTICLE_LISE_BY_USER_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 列出评论 */
    public static class ARTICLE_LISE_COMMENT_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 保存评论 */
    public static class ARTICLE_SAVE_COMMENT_BACK_CODE {
        public static final String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 保存赞赏 */
    public static class ARTICLE_SAVE_REWARD_BACK_CODE {
        public final static String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 保存赞 */
    public static class ARTICLE_SAVE_PRAISE_BACK_CODE {
        public final static String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 赞列表 */
    public static class ARTICLE_LIST_PRAISE_BACK_CODE {
        public final static String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 保存收藏 */
    public static class ARTICLE_SAVE_FAVORITY_BACK_CODE {
        public final static String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 收藏列表 */
    public static class ARTICLE_LIST_FAVORITY_BACK_CODE {
        public final static String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 文档详情 */
    public static class ARTICLE_LOAD_DETAIL_BACK_CODE {
        public final static String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 文档列表(按分类) */
    public static class ARTICLE_LIST_BY_CATEGORY_BACK_CODE {
        public final static String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 文档分类 */
    public static class ARTICLE_LOAD_CATEGORY_BACK_CODE {
        public final static String SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }

    /* 精选 */
    public static class ARTICLE_BACK_CODE {
        /**
         * This one class serves two requests, so it has a separate success field for each, both
         * "0", plus the shared session-expired alias.
         */
        public static final String LOAD_WELL_CHOSEN_SUCCESS = "0";
        public static final String LOAD_UPLOAD_TOKEN_OAUTH_SUCCESS = "0";
        public final static String SESSION_EXPIRE = Constant.SESSION_EXPIRE;//会话过期
    }
}
