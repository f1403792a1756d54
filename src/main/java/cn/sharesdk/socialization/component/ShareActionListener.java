/*
 * Wraps an app's share callbacks so that each share still reaches them and is also reported to the
 * Socialization service. The report is a topic share, or a comment share when a comment id is set.
 * onShare runs the wrapped content callback and keeps the final share params per platform id.
 * onComplete later takes those params out for the report, while onError and onCancel discard them
 * and forward. The setters must run before the share starts, because every callback reads the
 * stored topic, comment and listeners.
 */
package cn.sharesdk.socialization.component;

import android.os.Handler;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.socialization.Socialization;
import cn.sharesdk.socialization.api.CommentApi;

import com.mob.tools.utils.UIHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
* Socialization原生分享的监听器 该类用于使原生分享按钮支持Socialization中的分享动作统计
*/
public class ShareActionListener implements PlatformActionListener, ShareContentCustomizeCallback {

    /**
     * Keyed by platform id and synchronized, because onShare fills it while the worker thread
     * started in onComplete removes from it.
     */
    private Map pendingParams;
    private PlatformActionListener actionListener;
    private ShareContentCustomizeCallback customizeCallback;
    private String topicId;
    private String topicTitle;
    private String commentId;
    private Handler.Callback uiCallback;
    private int uiMessageType;

    public ShareActionListener() {
        pendingParams = Collections.synchronizedMap(new HashMap());
    }

    /** 设置分享操作监听器，用于接收分享过程中交回的回调事件 */
    public void setActionListener(PlatformActionListener listener) {
        actionListener = listener;
    }

    /** 设置自定义分享内容的监听器，用于接收分享过程中交回的自定义分享内容事件 */
    public void setCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    /** 设置分享主题信息 */
    public void setTopic(String topicId, String topicTitle) {
        this.topicId = topicId;
        this.topicTitle = topicTitle;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    /**
     * The message type goes to callback as an empty message through UIHandler after a completed
     * share.
     */
    public void setUiCallback(int messageType, Handler.Callback callback) {
        uiCallback = callback;
        uiMessageType = messageType;
    }

    /**
     * 描述 : 自定义分享内容调用该方法
     *
     * @param platform    要分享到的平台
     * @param paramsToShare 要分享的内容
     */
    public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
        if (customizeCallback != null) {
            customizeCallback.onShare(platform, paramsToShare);
            // Cleared after use, so a wrapped customizer runs only for the first platform this
            // listener sees.
            customizeCallback = null;
        }

        int id = ShareSDK.platformNameToId(platform.getName());
        // Stored after customizing, so the report sends the params with the customizer's changes.
        pendingParams.put(id, paramsToShare);
    }

    /**
     * 描述 : 分享成功后调用该方法
     *
     * @param platform  用户点击的平台
     * @param action    具体行为，比如：Platform.ACTION_SHARE
     * @param result 返回平台给的数据
     */
    public void onComplete(final Platform platform, final int action, final HashMap result) {
        // All of this runs on a new thread, so the wrapped listener's onComplete is called off the
        // caller's thread.
        new Thread() {
            public void run() {
                HashMap res = null;
                try {
                    // A failed clone leaves res null, which skips the statistics report while the
                    // listener callbacks still run; its pending params are dropped.
                    res = (HashMap) result.clone();
                } catch (Throwable t) {
                   pendingParams.remove(ShareSDK.platformNameToId(platform.getName()));
                   if (CommentApi.debug) {
                       t.printStackTrace();
                   }
                }

                // handle ui callback
                if (uiCallback != null) {
                    UIHandler.sendEmptyMessage(uiMessageType, uiCallback);
                    // Nulled so that later completions send no further UI message.
                    uiCallback = null;
                }

                if (actionListener != null) {
                    actionListener.onComplete(platform, action, result);
                }

                if (res != null) {
                    int id = ShareSDK.platformNameToId(platform.getName());
                    // sp is null if onShare never ran for this platform; the report is still
                    // attempted with it.
                    Platform.ShareParams sp = (Platform.ShareParams) pendingParams.remove(id);
                    try {
                    	Socialization soc = ShareSDK.getService(Socialization.class);
                        // A null comment id records a topic share, otherwise a share of that
                        // comment; any failure in the report is swallowed and printed only in
                        // debug mode.
                        if (commentId == null) {
                        	soc.shareTopic(id, topicId, topicTitle, sp, result);
                        } else {
                        	soc.shareComment(id, topicId, topicTitle, commentId, sp, result);
                        }
                    } catch (Throwable t) {
                        if (CommentApi.debug) {
                            t.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * 描述 : 分享失败后调用该方法
     *
     * @param platform  用户点击的平台
	 * @param action    具体行为，比如：Platform.ACTION_SHARE
     * @param t 平台给的错误数据
     */
    public void onError(Platform platform, int action, Throwable t) {
        // Drops the params kept by onShare so they are not held after a failed share.
        int id = ShareSDK.platformNameToId(platform.getName());
        pendingParams.remove(id);

        if (actionListener != null) {
            actionListener.onError(platform, action, t);
        }
    }

    /**
     * 描述 : 取消分享后调用该方法
     *
     * @param platform  用户点击的平台
	 * @param action    具体行为，比如：Platform.ACTION_SHARE
     */
    public void onCancel(Platform platform, int action) {
        int id = ShareSDK.platformNameToId(platform.getName());
        pendingParams.remove(id);

        if (actionListener != null) {
            actionListener.onCancel(platform, action);
        }
    }
    
}
