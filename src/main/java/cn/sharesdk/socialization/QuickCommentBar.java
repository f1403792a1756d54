/*
 * A horizontal comment toolbar for one topic: a back button, a tappable comment field, and like,
 * share and reply icons that each carry a red count badge. setTopic shows counts cached in
 * SocializationPrefs under keys built from the topic id, then a background thread fetches the
 * topic outline and posts it through UIHandler to MessageHandler, which drops answers for an older
 * topic, stores the counts and refreshes the badges. Taps go through ToolbarClickListener to
 * likeTopic, shareContent, showCommentDialog or a CommentListPage. Like and share outcomes come
 * back as messages 3 and 2, and comment results through the CommentDialog callback. The click
 * paths and message 1 all read the topicId that setTopic stores.
 */
package cn.sharesdk.socialization;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.socialization.likes.SocializationDao;
import cn.sharesdk.socialization.likes.SocializationPrefs;
import cn.sharesdk.socialization.component.CommentDialog;
import cn.sharesdk.socialization.component.CommentListCache;
import cn.sharesdk.socialization.component.ShareActionListener;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Both constructors run initViews, so every child view exists before any setter or click can reach
 * it.
 */
public class QuickCommentBar extends LinearLayout {
    /**
     * Share panel supplied by setOnekeyShare; while it is null a share tap does nothing.
     */
    private OnekeyShare oneKeyShare;
    private String textToShare;
    /**
     * Sits in front of the panel's own callbacks so a finished share can post message 2 back to
     * this bar.
     */
    private ShareActionListener shareCallback;

    /**
     * Counts behind the three badges; message 1 and a finished share write them back to prefs
     * under like_count_, share_count_ and reply_count_ plus the topic id.
     */
    private int likeCount;
    private int replyCount;
    private int shareCount;

    private ImageView likeButton;
    private TextView likeCountView;
    private TextView commentInput;
    private ImageView shareButton;
    private TextView shareCountView;
    private ImageView replyButton;
    private TextView replyCountView;
    private ImageView backButton;

    private String topicId;
    private String topicName;
    private String topicUrl;
    private String topicExtra;

    /**
     * Set by a like request in this bar and cleared by every setTopic, so it only blocks repeat
     * likes while the same topic stays shown.
     */
    private boolean liked;
    private CommentFilter commentFilter;
    /**
     * Passed on unchanged to CommentDialog and CommentListPage.
     */
    private boolean authedAccountChangeable = true;
    /**
     * Receives message 1 (counts fetched), 2 (share finished) and 3 (like result) from background
     * work.
     */
    private MessageHandler messageHandler;

    public QuickCommentBar(Context context) {
        super(context);
        initViews(context);
    }

    public QuickCommentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Adds the children in order: back button, comment field, then like, share and reply frames,
     * which a LinearLayout lays out left to right unless its orientation is changed.
     */
    private void initViews(Context context) {
        messageHandler = new MessageHandler(this);

        // One listener serves every tappable child and picks the action by comparing the clicked
        // view with the stored fields.
        ToolbarClickListener clickListener = new ToolbarClickListener(this);
        shareCallback = new ShareActionListener();

        // back button
        {
            backButton = new ImageView(context);
            int iconId = ResHelper.getBitmapRes(context, "ssdk_social_toolbar_back");
            // Only a positive resource id is applied; otherwise the view is left without an image.
            if (iconId > 0) {
                backButton.setImageResource(iconId);
            }
            backButton.setScaleType(ScaleType.CENTER_INSIDE);

            int width = ResHelper.dipToPx(context, 25);
            int height = ResHelper.dipToPx(context, 25);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            int leftMargin = ResHelper.dipToPx(context, 5);
            int topMargin = ResHelper.dipToPx(context, 10);
            lp.setMargins(leftMargin, topMargin, leftMargin, topMargin);
            backButton.setLayoutParams(lp);

            addView(backButton);
        }

        // input
        {
            commentInput = new TextView(context);
            int bgId = ResHelper.getBitmapRes(context, "ssdk_social_toolbar_comment");
            if (bgId > 0) {
                commentInput.setBackgroundResource(bgId);
            }
            int hintId = ResHelper.getStringRes(getContext(), "ssdk_socialization_let_me_say");
            // A zero id means the string resource was not found, so the field gets no hint.
            if (hintId != 0) {
                commentInput.setHint(hintId);
            }

            int paddingWidth = ResHelper.dipToPx(context, 5);
            commentInput.setPadding(paddingWidth, 0, paddingWidth, 0);
            commentInput.setTextColor(0xff000000);
            commentInput.setSingleLine();
            commentInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            commentInput.setHintTextColor(0xffcecece);
            commentInput.setGravity(Gravity.CENTER_VERTICAL);

            int height = ResHelper.dipToPx(context, 25);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
            // With weight 1 the field takes all width left over by the fixed-size buttons and
            // frames.
            lp.weight = 1;
            int leftMargin = ResHelper.dipToPx(context, 5);
            int topMargin = ResHelper.dipToPx(context, 10);
            lp.setMargins(leftMargin, topMargin, leftMargin, topMargin);
            commentInput.setLayoutParams(lp);

            commentInput.setOnClickListener(clickListener);

            addView(commentInput);
        }

        // like button
        FrameLayout likeButtonFrame;
        {
            // A 30x30dp frame holds a 25x25dp icon at bottom-left and the badge at top-right, so
            // the badge sits over the icon's upper-right corner.
            likeButtonFrame = new FrameLayout(context);
            int width = ResHelper.dipToPx(context, 30);
            int height = ResHelper.dipToPx(context, 30);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            int leftMargin = ResHelper.dipToPx(context, 5);
            int topMargin = ResHelper.dipToPx(context, 5);
            int bottomMargin = ResHelper.dipToPx(context, 10);
            lp.setMargins(leftMargin, topMargin, 0, bottomMargin);
            likeButtonFrame.setLayoutParams(lp);

            addView(likeButtonFrame);
        }
        {
            likeButton = new ImageView(context);
            int iconId = ResHelper.getBitmapRes(context, "ssdk_social_toolbar_dislike");
            if (iconId > 0) {
                likeButton.setImageResource(iconId);
            }
            likeButton.setScaleType(ScaleType.CENTER_INSIDE);

            int width = ResHelper.dipToPx(context, 25);
            int height = ResHelper.dipToPx(context, 25);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
            likeButton.setLayoutParams(lp);

            likeButton.setOnClickListener(clickListener);

            likeButtonFrame.addView(likeButton);
        }
        // the count badge background and layout are shared by all three counters
        ShapeDrawable badgeBackground;
        FrameLayout.LayoutParams countLp;
        {
            likeCountView = new TextView(context);
            // A minimum width of two ems keeps a one-digit badge from shrinking to a sliver.
            likeCountView.setMinEms(2);
            likeCountView.setGravity(Gravity.CENTER_HORIZONTAL);
            likeCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            likeCountView.setTextColor(0xffffffff);

            int cornerWidth = ResHelper.dipToPx(context, 2);
            // RoundRectShape takes eight radii, an x and y pair for each of the four corners, all
            // 2dp here.
            float[] corners = new float[] { cornerWidth, cornerWidth, cornerWidth, cornerWidth,
                    cornerWidth, cornerWidth, cornerWidth, cornerWidth };
            RoundRectShape rr = new RoundRectShape(corners, null, null);
            // Colour and anti-aliasing are set on every draw, so the badge is always filled red
            // whatever paint state it was given.
            badgeBackground = new ShapeDrawable(rr) {
                protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
                    paint.setAntiAlias(true);
                    paint.setColor(0xffc30000);
                    super.onDraw(shape, canvas, paint);
                }
            };
            badgeBackground.setPadding(cornerWidth, 0, cornerWidth, 0);
            likeCountView.setBackgroundDrawable(badgeBackground);

            likeCountView.setSingleLine();

            // Stays hidden until refreshCountViews sees a count above zero.
            likeCountView.setVisibility(View.GONE);

            // The same params object is given to the three badges, each inside its own frame.
            countLp = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            countLp.gravity = Gravity.RIGHT | Gravity.TOP;
            likeCountView.setLayoutParams(countLp);

            likeButtonFrame.addView(likeCountView);
        }

        // share button
        FrameLayout shareButtonFrame;
        {
            shareButtonFrame = new FrameLayout(context);
            int width = ResHelper.dipToPx(context, 30);
            int height = ResHelper.dipToPx(context, 30);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            int leftMargin = ResHelper.dipToPx(context, 5);
            int topMargin = ResHelper.dipToPx(context, 5);
            int bottomMargin = ResHelper.dipToPx(context, 10);
            lp.setMargins(leftMargin, topMargin, 0, bottomMargin);
            shareButtonFrame.setLayoutParams(lp);

            addView(shareButtonFrame);
        }
        {
            shareButton = new ImageView(context);
            int iconId = ResHelper.getBitmapRes(context, "ssdk_social_toolbar_share");
            if (iconId > 0) {
                shareButton.setImageResource(iconId);
            }
            shareButton.setScaleType(ScaleType.CENTER_INSIDE);

            int width = ResHelper.dipToPx(context, 25);
            int height = ResHelper.dipToPx(context, 25);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
            shareButton.setLayoutParams(lp);

            shareButton.setOnClickListener(clickListener);

            shareButtonFrame.addView(shareButton);
        }
        {
            shareCountView = new TextView(context);
            shareCountView.setMinEms(2);
            shareCountView.setGravity(Gravity.CENTER_HORIZONTAL);
            shareCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            shareCountView.setTextColor(0xffffffff);
            // Reuses the red rounded background built for the like badge.
            shareCountView.setBackgroundDrawable(badgeBackground);
            shareCountView.setSingleLine();
            shareCountView.setVisibility(View.GONE);

            shareCountView.setLayoutParams(countLp);
            shareButtonFrame.addView(shareCountView);
        }

        // reply button
        FrameLayout replyFrame;
        {
            replyFrame = new FrameLayout(context);
            int width = ResHelper.dipToPx(context, 30);
            int height = ResHelper.dipToPx(context, 30);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            int leftMargin = ResHelper.dipToPx(context, 5);
            int topMargin = ResHelper.dipToPx(context, 5);
            // The reply frame is the last child, and its extra 10dp right margin spaces it from
            // the bar's end.
            int rightMargin = ResHelper.dipToPx(context, 10);
            int bottomMargin = ResHelper.dipToPx(context, 10);
            lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            replyFrame.setLayoutParams(lp);

            addView(replyFrame);
        }
        {
            replyButton = new ImageView(context);
            int iconId = ResHelper.getBitmapRes(context, "ssdk_social_toolbar_reply");
            if (iconId > 0) {
                replyButton.setImageResource(iconId);
            }
            replyButton.setScaleType(ScaleType.CENTER_INSIDE);

            int width = ResHelper.dipToPx(context, 25);
            int height = ResHelper.dipToPx(context, 25);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
            replyButton.setLayoutParams(lp);

            replyButton.setOnClickListener(clickListener);

            replyFrame.addView(replyButton);
        }
        {
            replyCountView = new TextView(context);
            replyCountView.setMinEms(2);
            replyCountView.setGravity(Gravity.CENTER_HORIZONTAL);
            replyCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            replyCountView.setTextColor(0xffffffff);
            replyCountView.setBackgroundDrawable(badgeBackground);
            replyCountView.setSingleLine();
            replyCountView.setVisibility(View.GONE);

            replyCountView.setLayoutParams(countLp);
            replyFrame.addView(replyCountView);
        }
    }

    /**
     * Clears the liked flag, stores the topic fields and shows cached counts at once, then asks
     * the server for fresh ones on a background thread. Example: with 120 cached under
     * like_count_abc, setTopic("abc", ...) sets likeCount to 120 and refreshCountViews shows
     * "99+".
     */
    public void setTopic(String id, String name, String url, String extra) {
        String preTopicId = topicId;
        liked = false;

        topicId = id;
        topicName = name;
        topicUrl = url;
        topicExtra = extra;

        SocializationPrefs prefs = SocializationPrefs.getInstance(getContext());
        // The texts set in these three branches are replaced by refreshCountViews below, which
        // also handles visibility and the 99+ cap.
        likeCount = prefs.getInt("like_count_" + topicId);
        if (likeCount > 0) {
            likeCountView.setText(String.valueOf(likeCount));
        }
        shareCount = prefs.getInt("share_count_" + topicId);
        if (shareCount > 0) {
            shareCountView.setText(String.valueOf(shareCount));
        }
        replyCount = prefs.getInt("reply_count_" + topicId);
        if (replyCount > 0) {
            replyCountView.setText(String.valueOf(replyCount));
        }
        // The icon goes back to the not-liked image only when switching from one topic to another;
        // the first call keeps the icon from initViews, and repeating the same topic keeps a liked
        // icon although liked is reset.
        if (preTopicId != null && !preTopicId.equals(topicId)) {
            int iconId = ResHelper.getBitmapRes(getContext(), "ssdk_social_toolbar_dislike");
            if (iconId > 0) {
                likeButton.setImageResource(iconId);
            }
        }
        refreshCountViews();

        // Only the outline result is forwarded; the like list and reply filter fetches run for
        // their own effects. Any failure is printed, and with no result no message is sent, so the
        // cached counts stay shown.
        new Thread() {
            public void run() {
                HashMap<String, Object> result = null;
                try {
                    Socialization socialization = ShareSDK.getService(Socialization.class);
                    result = socialization.getTopicOutline(id);
                    socialization.getLikeList(id);
                    socialization.getReplyFilterConf();
                } catch(Throwable t) {
                    t.printStackTrace();
                }

                if (result != null) {
                    // marks the topic fetched, so a late answer for an earlier topic is dropped
                    result.put("topicid", id);
                    // What 1 routes the result to the count-update branch of MessageHandler on the
                    // UI thread.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    UIHandler.sendMessage(msg, messageHandler);
                }
            }
        }.start();
    }

    public void setTextToShare(String text) {
        textToShare = text;
    }

    /**
     * Applies the same rule to each counter: hidden when zero or below, otherwise shown with its
     * value, capped as text. Example: 7 shows "7", 100 shows "99+", 0 hides the badge.
     */
    private void refreshCountViews() {
        likeCountView.setVisibility(likeCount > 0 ? View.VISIBLE : View.GONE);
        String countStr = String.valueOf(likeCount);
        if (likeCount > 99) {
            countStr = "99+";
        }
        likeCountView.setText(countStr);

        shareCountView.setVisibility(shareCount > 0 ? View.VISIBLE : View.GONE);
        countStr = String.valueOf(shareCount);
        if (shareCount > 99) {
            countStr = "99+";
        }
        shareCountView.setText(countStr);

        replyCountView.setVisibility(replyCount > 0 ? View.VISIBLE : View.GONE);
        countStr = String.valueOf(replyCount);
        if (replyCount > 99) {
            countStr = "99+";
        }
        replyCountView.setText(countStr);
    }

    /**
     * No click listener is attached to the back button here; callers get it through this method to
     * attach their own.
     */
    public View getBackButton() {
        return backButton;
    }

    /**
     * Switches to the liked icon before any check, so a repeat tap still shows it. It then stops
     * if this bar already liked the topic or SocializationDao already has the id. Otherwise it
     * raises the like badge at once and sends the request on a background thread.
     */
    private void likeTopic() {
        int iconId = ResHelper.getBitmapRes(getContext(), "ssdk_social_toolbar_like");
        if (iconId > 0) {
            likeButton.setImageResource(iconId);
        }
        if (liked) {
            return;
        }
        // 点赞之前先判断
        if (SocializationDao.containsPostId(getContext(), topicId)) {
            return;
        }
        liked = true;
        // This increment is not written to prefs; the stored like count changes only when message
        // 1 brings server counts.
        likeCount++;
        likeCountView.setVisibility(likeCount > 0 ? View.VISIBLE : View.GONE);
        String countStr = String.valueOf(likeCount);
        if (likeCount > 99) {
            countStr = "99+";
        }
        likeCountView.setText(countStr);

        // Sends exactly one message 3 per request: arg1 1 with no JSON for an empty reply, arg1 1
        // with the JSON for a status other than 200, arg1 0 for success.
        new Thread() {
            public void run() {
                try {
                    Socialization socialization = ShareSDK.getService(Socialization.class);
                    String json = socialization.likeTopic(topicId, topicName);
                    if(TextUtils.isEmpty(json)){
                        // 服务器未返回响应  消息msg.arg1  设置为1 代表失败
                        Message msg = new Message();
                        msg.what = 3;
                        msg.arg1 = 1;
                        msg.obj = new String[] {topicId, topicName};
                        UIHandler.sendMessage(msg, messageHandler);
                        // Throwing after the failure message jumps to the catch, skipping both the
                        // success message and the local record of the like.
                        throw new Throwable(json);
                    }

                    JSONObject jsonObj = new JSONObject(json);
                    int status = jsonObj.optInt("status");
                    if (status != 200) {// 点赞失败
                        // 消息msg.arg1  设置为1 代表失败
                        Message msg = new Message();
                        msg.what = 3;
                        msg.arg1 = 1;
                        msg.obj = new String[] {topicId, topicName, json};
                        UIHandler.sendMessage(msg, messageHandler);
                        throw new Throwable(json);
                    }

                    // 消息msg.arg1  设置为0 代表成功
                    Message msg = new Message();
                    msg.what = 3;
                    msg.arg1 = 0;
                    msg.obj = new String[] {topicId, topicName};
                    UIHandler.sendMessage(msg, messageHandler);
                    // Recording the id after success makes later likeTopic calls for this topic
                    // stop early, even after setTopic or in another bar.
                    SocializationDao.insertPostId(getContext(), topicId);
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }.start();
    }

    @SuppressWarnings("deprecation")
    private void shareContent() {
        if (oneKeyShare != null) {
            if (!shareCallback.equals(oneKeyShare.getCallback())) {
                shareCallback.setActionListener(oneKeyShare.getCallback());
                oneKeyShare.setCallback(shareCallback);
            }
            if (!shareCallback.equals(oneKeyShare.getShareContentCustomizeCallback())) {
                shareCallback.setCustomizeCallback(oneKeyShare.getShareContentCustomizeCallback());
                oneKeyShare.setShareContentCustomizeCallback(shareCallback);
            }
            shareCallback.setTopic(topicId, topicName);
            // Makes a finished share post message 2, which raises and stores the share count.
            shareCallback.setUiCallback(2, messageHandler);
            // Without text set here the panel's own text is left as it was.
            if (textToShare != null) {
                oneKeyShare.setText(textToShare);
            }

            oneKeyShare.show(getContext());
        }
    }

    /**
     * The dialog's result comes back through the FakeActivity onResult override to
     * handleCommentResult.
     */
    private void showCommentDialog() {
        CommentDialog dlg = new CommentDialog();
        dlg.setShowOtherAccounts(authedAccountChangeable);
        dlg.setTopic(topicId, topicName);
        dlg.setCommentFilter(commentFilter);
        dlg.showForResult(getContext(), null, new FakeActivity() {
            public void onResult(HashMap<String, Object> data) {
                handleCommentResult(data);
            }
        });
    }

    public void setAuthedAccountChangeable(boolean changeable) {
        authedAccountChangeable = changeable;
    }

    /**
     * A null result is ignored without a toast. A result with a "comment" entry counts as success;
     * any other result shows the failure toast.
     */
    private void handleCommentResult(HashMap<String, Object> res) {
        if (res == null) {
            return;
        }

        Object obj = res.get("comment");
        if (obj != null) {
            Comment cmt = (Comment) obj;
            // Loading the cached list first makes the new comment join the stored comments for
            // this topic instead of replacing them.
            CommentListCache list = new CommentListCache(getContext(), topicId);
            list.loadCache();
            list.addNewComment(cmt);

            int resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_reply_succeeded");
            if (resId != 0) {
                Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
            }

            // The reply count is raised in memory only; prefs receive it with the next message 1.
            replyCount ++;
            replyCountView.setVisibility(replyCount > 0 ? View.VISIBLE : View.GONE);
            String countStr = String.valueOf(replyCount);
            if (replyCount > 99) {
                countStr = "99+";
            }
            replyCountView.setText(countStr);
        } else {
            int resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_failed_to_reply");
            if (resId != 0) {
                Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setCommentFilter(CommentFilter commentFilter) {
        this.commentFilter = commentFilter;
    }

    public void setOnekeyShare(OnekeyShare oneKeyShare) {
        this.oneKeyShare = oneKeyShare;
    }

    /**
     * A static nested class holding an explicit reference to the bar; it always returns false from
     * handleMessage.
     */
    private static class MessageHandler implements Handler.Callback {
        private QuickCommentBar bar;

        public MessageHandler(QuickCommentBar bar) {
            this.bar = bar;
        }

        @SuppressWarnings("unchecked")
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 获取计数完成
                {
                    HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
                    // Drops answers for a topic that is no longer shown. Example: setTopic("a")
                    // then setTopic("b"); the late outline tagged "a" does not equal "b" and is
                    // ignored.
                    if (!bar.topicId.equals(res.get("topicid"))) {
                        break;
                    }
                    // A key missing from the outline counts as zero; present values are taken as
                    // Integer.
                    bar.likeCount = res.containsKey("likecount") ? (Integer) res.get("likecount") : 0;
                    bar.shareCount = res.containsKey("sharecount") ? (Integer) res.get("sharecount") : 0;
                    bar.replyCount = res.containsKey("comtcount") ? (Integer) res.get("comtcount") : 0;

                    SocializationPrefs prefs = SocializationPrefs.getInstance(bar.getContext());
                    // Storing the fresh counts lets the next setTopic for this topic show them
                    // before the server answers.
                    prefs.putInt("like_count_" + bar.topicId, bar.likeCount);
                    prefs.putInt("share_count_" + bar.topicId, bar.shareCount);
                    prefs.putInt("reply_count_" + bar.topicId, bar.replyCount);
                    bar.refreshCountViews();
                }
                break;

                case 2: // 分享完成
                {
                    // The share count is raised by one and saved at once, without waiting for
                    // server counts.
                    bar.shareCount ++;
                    SocializationPrefs prefs = SocializationPrefs.getInstance(bar.getContext());
                    prefs.putInt("share_count_" + bar.topicId, bar.shareCount);
                    bar.refreshCountViews();
                }
                break;
                // Like results arrive as a string array: topic id, topic name and, for a failed
                // request that got a response, the JSON text. arg1 is 0 for success and 1
                // for failure.
                case 3:
                    // With no like listener registered the result is dropped.
                    if(Socialization.getLikeListener() == null){
                        break;
                    }
                    String[] objs = (String[]) msg.obj;
                    if(msg.arg1 == 0){// 点赞成功
                        Socialization.getLikeListener().onSuccess(objs[0], objs[1],null);
                    }else if(msg.arg1 == 1){//点赞失败
                        if(Socialization.getLikeListener() != null){
                            // an empty server response carries no error text
                            Socialization.getLikeListener().onFail(objs[0], objs[1], null,
                                    objs.length > 2 ? objs[2] : null);
                        }
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Compares the clicked view against the bar's fields by equality; the back button is not wired
     * to this listener and matches no branch.
     */
    private static class ToolbarClickListener implements OnClickListener {
        private QuickCommentBar bar;

        public ToolbarClickListener(QuickCommentBar bar) {
            this.bar = bar;
        }

        public void onClick(View v) {
            if (v.equals(bar.likeButton)) {
                bar.likeTopic();
            } else if (v.equals(bar.shareButton)) {
                bar.shareContent();
            } else if (v.equals(bar.commentInput)) {
                bar.showCommentDialog();
            } else if (v.equals(bar.replyButton)) {
                // The reply button opens the full comment list with the bar's topic, filter, share
                // panel and account setting.
                CommentListPage page = new CommentListPage();
                page.setTopic(bar.topicId, bar.topicName, bar.topicUrl, bar.topicExtra);
                page.setCommentFilter(bar.commentFilter);
                page.setOnekeyShare(bar.oneKeyShare);
                page.setAuthedAccountChangeable(bar.authedAccountChangeable);
                page.show(bar.getContext(), null);
            }
        }
    }
}
