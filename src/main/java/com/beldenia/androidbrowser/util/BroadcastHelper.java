/*
 * Defines the action strings used for app-wide broadcasts and sends them through one lazily
 * created instance. The single-string sendNativeBroadcast sends an Android broadcast and also
 * calls a JavaScript handler in every open BlankActivity web view, so native receivers and pages
 * get the same event. The array overload reaches only broadcast receivers. The constants fall into
 * push, server and native groups by prefix.
 */
package com.beldenia.androidbrowser.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.beldenia.androidbrowser.BrowserApplication;
import com.beldenia.androidbrowser.ui.BlankActivity;

public class BroadcastHelper {
    /**
     * Holder idiom: INSTANCE is built when Holder is first initialized, which happens on the first
     * getInstance call. JVM class initialization ensures only one instance is ever created.
     */
    private static class Holder {
        private static BroadcastHelper INSTANCE = new BroadcastHelper();
    }

    /**
     * The private constructor leaves getInstance as the only way to obtain the object.
     */
    private BroadcastHelper() {
    }

    public static final BroadcastHelper getInstance() {
        return Holder.INSTANCE;
    }

    public void sendNativeBroadcast(Context context, String type, String args) {
        // The event type doubles as the intent action, and the whole payload travels in the one
        // "args" extra.
        Intent intent = new Intent();
        intent.setAction(type);
        intent.putExtra("args", args);
        context.sendBroadcast(intent);

        // Walks every activity in the application's activities list, and only BlankActivity
        // instances have their web view called.
        BrowserApplication app = Utility.GetApplication(context);
        for (Activity act : app.activities) {
            if (act instanceof BlankActivity) {
                // The script text is "on" + type + "('" + escaped args + "')". For type "Ready" it
                // runs onReady('…'), so a page receives the event only through a function with
                // that exact name. The args are escaped before being placed inside the single
                // quotes.
                WebHelper.CallJs(((BlankActivity) act).webView, "on" + type + "('" + BlankActivity.escapeJs(args) + "')");
            }
        }
    }

    public void sendNativeBroadcast(Context context, String type, String[] argNames, String[] argVals) {
        Intent intent = new Intent();
        intent.setAction(type);
        // Pairs argNames[i] with argVals[i]. argVals must be at least as long as argNames, or the
        // loop throws ArrayIndexOutOfBoundsException; extra values are ignored.
        for (int index = 0; index < argNames.length; index++) {
            intent.putExtra(argNames[index], argVals[index]);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Push-channel actions, all using the com.beldenia.push prefix.
     */
    public final static String PushBroadcast_Msg = "com.beldenia.push.msg";// 普通消息
    public final static String PushBroadcast_Msg_Receive = "com.beldenia.push.msgReceive";// 消息送达
    public final static String PushBroadcast_NewVersion = "com.beldenia.push.newVersion";// 新版本
    public final static String PushBroadcast_LoginRet = "com.beldenia.push.loginRet";// 登录
    public final static String PushBroadcast_LoginError = "com.beldenia.push.loginError";//登录失败
    public final static String PushBroadcast_Offline = "com.beldenia.push.offline"; // 断线
    public final static String PushBroadcast_LoginOther = "com.beldenia.push.loginOther"; // 其它端登录
    public final static String PushBroadcast_UpdateContact = "com.beldenia.push.updateContact";// 系统通讯录变化
    public final static String PushBroadcast_OrgStructChange = "com.beldenia.push.orgStructChange";// 机构部门结构变化
    public final static String PushBroadcast_UserOnDelete = "com.beldenia.push.userOnDelete"; // 人员在机构中被删除
    public final static String PushBroadcast_Online = "com.beldenia.push.online";//联系上线

    /**
     * Server event actions: chat and app messages, the stages of attachment downloads and uploads,
     * and contact and organization changes.
     */
    public final static String ServerBroadcast_ChatMsg = "com.beldenia.chatMsg";// chat消息
    public final static String ServerBroadcast_AppMsg = "com.beldenia.appMsg";// 应用消息
    public final static String ServerBroadcast_AttachmentDownloadStart = "com.beldenia.attachmentDownloadStart";//消息附件下载开始
    public final static String ServerBroadcast_AttachmentDownloadProgress = "com.beldenia.attachmentDownloadProgress";//消息附件下载进度
    public final static String ServerBroadcast_AttachmentDownloadFinish = "com.beldenia.attachmentDownloadFinish";//消息附件下载结束（返回列表）
    public final static String ServerBroadcast_AttachmentDownloadFinishById = "com.beldenia.attachmentDownloadFinishById";//消息附件下载结束（返回单个）
    public final static String ServerBroadcast_AttachmentDownloadFail = "com.beldenia.attachmentDownloadFail";//消息附件下载失败
    public final static String ServerBroadcast_ChatFileStart = "com.beldenia.chatFileStart"; // 消息附件断点下载开始
    public final static String ServerBroadcast_ChatFileProgress = "com.beldenia.chatFileProgress"; // 消息附件断点下载进度
    public final static String ServerBroadcast_ChatFileFinish = "com.beldenia.chatFileFinish"; // 消息附件断点下载结束
    public final static String ServerBroadcast_ChatFileFail = "com.beldenia.chatFileFail"; // 消息附件断点下载失败
    public final static String ServerBroadcast_UpdateContact = "com.beldenia.updateContact";// 系统通讯录变化
    public final static String ServerBroadcast_OrgStructChange = "com.beldenia.orgStructChange";// 机构部门结构变化
    public final static String ServerBroadcast_AttachmentUploadStart = "com.beldenia.attachmentUploadStart"; // 消息附件上传开始
    public final static String ServerBroadcast_AttachmentUploadProgress = "com.beldenia.attachmentUploadProgress"; // 消息附件上传进度
    public final static String ServerBroadcast_AttachmentUploadFinish = "com.beldenia.attachmentUploadFinish"; // 消息附件上传结束
    public final static String ServerBroadcast_AttachmentUploadFail = "com.beldenia.attachmentUploadFail"; // 消息附件上传失败
    public final static String ServerBroadcast_AttachHttpUploadStart = "com.beldenia.attachHttpUploadStart"; // 消息附件Http上传开始
    public final static String ServerBroadcast_AttachHttpUploadProgress = "com.beldenia.attachHttpUploadProgress"; // 消息附件Http上传进度
    public final static String ServerBroadcast_AttachHttpUploadFinish = "com.beldenia.attachHttpUploadFinish"; // 消息附件Http上传结束
    public final static String ServerBroadcast_AttachHttpUploadFail = "com.beldenia.attachHttpUploadFail"; // 消息附件Http上传失败

    /**
     * Locally raised actions for account, profile, settings and chat-state changes.
     */
    public final static String NativeBroadcast_Login = "com.beldenia.login";
    public final static String NativeBroadcast_Logout = "com.beldenia.logout";
    public final static String NativeBroadcast_GroupDelete = "com.beldenia.groupDelete";
    public final static String NativeBroadcast_ChangeMotto = "com.beldenia.changeSelfMotto"; // 修改座右铭
    public final static String NativeBroadcast_ChangeLoginOrgCode = "com.beldenia.changeLoginOrgCode"; // 修改默认机构代码

    public final static String NativeBroadcast_SendChatMsgSuccess = "com.beldenia.sendChatMsgSuccess";//发送成功单聊消息
    public final static String NativeBroadcast_SendChatMsgFail = "com.beldenia.sendChatMsgFail";//发送失败单聊消息
    public final static String NativeBroadcast_ChatMsgView = "com.beldenia.chatMsgView";//阅读单聊消息
    public final static String NativeBroadcast_RebackMessageTab = "com.beldenia.rebackMessageTab";//重新回到消息窗口
    public final static String NativeBroadcast_LocalSettingChange = "com.beldenia.localSettingChange";//本地设置改变
    public final static String NativeBroadcast_AppUnreadCountChange = "com.beldenia.appUnreadCountChange";//应用未读数变化
    public final static String NativeBroadcast_Workcircle = "com.beldenia.workcircle"; // 工作圈通讯录变化
    public final static String NativeBroadcast_ChangeSelfHead = "com.beldenia.changeSelfHead"; // 修改头像
    public final static String NativeBroadcast_ChangeSelfContact = "com.beldenia.changeSelfContact"; // 修改用户信息
    public final static String NativeBroadcast_ChangePassword = "com.beldenia.changePassword"; // 修改用户密码
}
