/*
 * Holds the app's server endpoints and list settings as static strings and numbers, plus a network
 * check. Each endpoint holds only a path beginning with a slash; the host is in baseUrl. webApiUrl
 * ends in "?" so a name=value parameter such as viewThreadModule can follow it directly. None of
 * the fields is final, so any code may reassign them and every reader sees the last assignment.
 */
package com.rallevel.zuanke8.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ApiConfig {
	/**
	 * Root of the service API; paths below carry no host of their own.
	 */
	public static String baseUrl = "https://api.app.example:8675/";// 接口根目录
	public static String recomList = "/Forum/GetRecomList";// 推荐帖子列表
	public static String columnList = "/Forum/GetColumnList";// 获取栏目列表
	public static String columnListForPost = "/Forum/GetColumnListForPost";// 获取发帖栏目列表
	public static String forumList = "/Forum/ForumList";// 帖子列表
	public static String lastForumList = "/Forum/LastForumList";// 拉取指定tid后的帖子列表

	public static String forumReList = "/Forum/GetForumReList";// 回复列表
	public static String userLogin = "/User/UserLogin";// 用户登录
	public static String loginOut = "/User/LoginOut";// 用户注销
	public static String myInfo = "/User/GetMyInfo";// 获取用户信息及积分信息
	public static String systemNote = "/Note/GetSysteNote";// 获取系统消息
	public static String myMsgList = "/Msg/GetMyMsgList";//站内信列表

	public static String noteConcern = "/Note/GetConcern";// 关注提醒
	public static String noteAtMe = "/Note/GetAtMe";// @我提醒
	public static String noteMyReply = "/Note/GetMyReply";// 回复我的提醒
	public static String themeList = "/Forum/GetThemeList";// 热门话题
	public static String userInfo = "/User/GetUserInfo";// 得到用户信息及积分权限
	public static String ratingsList = "/Forum/GetRatingsList";// 获取某用户积分改变信息
	public static String commentList = "/Forum/GetCommentList";// 评论列表
	public static String myHistory = "/Forum/GetMyHistory";// 获取浏览记录
	public static String concernList = "/Concern/GetConcernList";// 关注人列表
	public static String favoriteList = "/Favorite/GetFavoriteList";// 收藏列表
	public static String setFavThread = "/Forum/SetFavthread";// 收藏帖子 或 取消
	public static String fansList = "/Concern/GetFansList";// 粉丝列表
	public static String setConcern = "/Concern/SetConcern";// 关注
	public static String unConcern = "/Concern/UnConcern";// 取消关注
	public static String setPosting = "/Forum/SetPosting";// 提交回帖
	public static String msgToUserList = "/Msg/GetMsgToUserList";//获取与某用户私信列表
	public static String sendMsg = "/Msg/SendMsg";//发送站内信
	public static String myReList = "/Forum/GetMyReList";//我的帖子回复列表
	public static String createPost = "/Suggest/CreatePost";//建议反馈
	public static String setReply = "/Forum/SetReply";//点评提交
	public static String setComment = "/Forum/SetComment";//评论提交
	public static String report = "/Forum/Report";//举报
	public static String reportReason = "/Forum/GetReportReason";//举报原因
	public static String ratingsInfo = "/Forum/GetRatingsInfo";//获取评分原因
	public static String setRatings = "/Forum/SetRatings";//评分提交
	public static String myNoReadInfo ="/Note/GetMyNoReadInfo";// 未读消息数量
	public static String signRead = "/Note/SignRead";//标记某消息已读
	public static String sharePara = "/Share/GetSharePara";//获取分享参数
	public static String noteState = "/Note/GetNoteState";//获取消息开关
	public static String recentList = "/Forum/GetRecentList";//获取最新帖子
	public static String filterList = "/Forum/GetFilterList";//获取帖子过滤列表
	public static String setNoteState = "/Note/SetNoteState";//设置消息开关
	public static String listenList = "/forum/getlistenlist";//获取侦听帖子列表
	public static String upImage = "/Forum/UpImage";//上传回帖图片
	public static String readGroupList = "/Forum/GetReadGroupList";//获取可查看用户组
	public static String channelLogin = "/User/ChannelLogin"; //渠道登录认证
	public static String setHistory = "/Forum/SetHistory"; //上传历史记录
	/**
	 * No unit is stated for this interval; it is a plain number read by the caller.
	 */
	public static int refreshInterval = 45;// 每次刷新时间间隔
	/**
	 * With 25 per page and maxItems 70, a list filled page by page reaches its cap partway into
	 * the third page (25 + 25 + 20).
	 */
	public static int pageSize = 25;
	public static int maxItems = 70;// 列表最大记录数
	/**
	 * JPush's own push API, separate from baseUrl.
	 */
	public static String jpushUrl = "https://api.jpush.cn/v3/push";
	//------跳转请求码----
	public static int loginRequestCode = 110;//登录界面
	/**
	 * Request codes stay distinct so onActivityResult can tell which screen returned;
	 * loginRequestCode is the one DialogUtil uses when opening LoginActivity.
	 */
	public static int replyRequestCode = 120;//回复
	public static int imageRequestCode = 130;//上传图片
	public static int otherRequestCode = 140;
	//WebApi 根目录配置
	public static String webApiUrl = "https://www.forum.example/api/mobile/index.php?";


	//WebApi相关配置
	public static String viewThreadModule = "module=viewthread";
	
	
	/**
	 * 判断网络是否连接
	 * **/
	public static boolean isNetworkAvailable(Context cx) {
		// Returns true only when there is an active network and it reports itself available; with
		// no active network, getActiveNetworkInfo gives null and the result is false.
		ConnectivityManager connectivity = (ConnectivityManager) cx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
			if (info.isAvailable()) {
				return true;
			}
		}
		return false;
	}
}
