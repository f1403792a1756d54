/*
 * Builds a full-screen page in code for writing a comment on a topic, or a reply to an existing
 * comment. It posts the text through the Socialization service and can also share it to two
 * platforms. onCreate picks a starting account, then builds the title bar, the bottom bar and the
 * input area in that order, because each step uses view ids from the step before. onClick routes
 * every tap: it opens or closes the account panel, switches the posting account, toggles share
 * targets, or starts submitReply, which runs ReplySender on a background thread. ReplySender and
 * the authorization listener report back through handleMessage with codes 0 to 3, which stand for
 * error, failure, success and a finished authorization.
 */
package cn.sharesdk.socialization.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.socialization.Comment;
import cn.sharesdk.socialization.CommentFilter;
import cn.sharesdk.socialization.Socialization;
import cn.sharesdk.socialization.likes.SocializationPrefs;

import com.mob.tools.FakeActivity;
import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class CommentDialog extends FakeActivity implements Handler.Callback, View.OnClickListener {
	/**
	 * Id of the title bar. createBottomBar derives its own id from this value, so it must be set
	 * before that call.
	 */
	private int titleBarId;
	private RelativeLayout rootLayout;
	private EditText commentInput;
	private LinearLayout accountView;
	private ImageView backButton;
	private Button replyButton;
	/**
	 * True when the first share platform's overlay is hidden, meaning the reply is also shared
	 * there after a successful post. It starts false because the overlay starts visible.
	 */
	private boolean shareToSina;
	private boolean shareToTencent;
	private ProgressDialog progressDialog;
	/**
	 * Overlay view of the share icon tapped last. handleMessage case 3 toggles this view, so
	 * onClick must have set it before authorization completes.
	 */
	private View shareOverlay;
	/**
	 * Created by the first showAccountPanel call and reused after that. It is null until then,
	 * which onClick and onKeyEvent both check.
	 */
	private LinearLayout accountPanel;
	/**
	 * Account used to post. Null means there is no usable account yet, and submitReply then opens
	 * the account picker instead of sending.
	 */
	private Platform selectedPlatform;
	private ScrollView accountScroll;
	/**
	 * Drawable id of the placeholder avatar. A value of 0 or less means the resource was not
	 * found, and createAccountView then skips loading the icon for a known account.
	 */
	private int defaultIconRes;
	private String topicId;
	private String topicName;
	private Comment replyTo;
	private CommentFilter commentFilter;
	/**
	 * Passed to the account picker as its force-authorize flag. It is also one of the conditions
	 * for offering the entry that selects another account in the panel.
	 */
	private boolean showOtherAccounts = true;
	
	/**
	 * Topic id and name that ReplySender sends with every reply; set them before a reply is
	 * submitted.
	 */
	public void setTopic(String topicId, String topicName) {
		this.topicId = topicId;
		this.topicName = topicName;
	}
	
	/**
	 * Set this before onCreate, because createInputBox reads it to choose between a plain comment
	 * box and a reply box with the quoted comment shown under it.
	 */
	public void setReplyTo(Comment replyTo) {
		this.replyTo = replyTo;
	}
	
	/**
	 * 设置评论过滤器
	 * 
	 * @param commentFilter 评论过滤器
	 */
	public void setCommentFilter(CommentFilter commentFilter) {
		this.commentFilter = commentFilter;
	}
	
	public void setShowOtherAccounts(boolean showOtherAccounts) {
		this.showOtherAccounts = showOtherAccounts;
	}
	
	/**
	 * The order of steps matters. selectedPlatform must be known before the title bar shows it,
	 * and titleBarId must be assigned before createBottomBar adds 1 to it. The input box is then
	 * placed between the two bars by their ids.
	 */
	public void onCreate() {
		rootLayout = new RelativeLayout(activity);
		rootLayout.setBackgroundColor(0xfff5f5f5);
		activity.setContentView(rootLayout);
		
		defaultIconRes = ResHelper.getBitmapRes(activity, "ssdk_social_cl_default_icon");
		
		selectedPlatform = findDefaultPlatform();
		
		titleBarId = createTitleBar();
		int bottomBarId = createBottomBar();
		createInputBox(bottomBarId);
	}
	
	/**
	 * Tries three sources in turn and stops at the first one that gives a platform. First is the
	 * name saved under "last-reply-plat", then the platform id saved in the preferences when it is
	 * above 0. Last is the single allowed platform that is authorized and has a nickname.
	 */
	private Platform findDefaultPlatform() {
		Platform defPlat = null;
		
		SocializationPrefs pref = SocializationPrefs.getInstance(activity);
		String lastPlatName = pref.getString("last-reply-plat");
		if (lastPlatName != null) {
			defPlat = ShareSDK.getPlatform(lastPlatName);
		}
		
		if (defPlat == null) {
			int platId = pref.getPlatId();
			if (platId > 0) {
				String pName = ShareSDK.platformIdToName(platId);
				if (pName != null) {
					defPlat = ShareSDK.getPlatform(pName);
				}
			}
		}
		 
		if (defPlat == null) {
			Platform[] plats = ShareSDK.getPlatformList();
			if (plats != null) {
				ArrayList<Platform> sdkPlatList = new ArrayList<Platform>();
				for (Platform plat : plats) {
					if (isAllowedPlatform(plat.getName())) {
						if (plat.isAuthValid() && 
								!TextUtils.isEmpty(plat.getDb().get("nickname"))) {
							sdkPlatList.add(plat);
						}
					}
				}
				// Exactly one candidate is needed; with zero or several, defPlat stays null and
				// the user has to pick an account.
				if (sdkPlatList.size() == 1) {
					defPlat = sdkPlatList.get(0);
				}
			}
		}
		
		// A chosen platform with an empty stored nickname has its account removed and is dropped,
		// so the title bar shows the not-authorized text instead.
		if (defPlat != null) {
			if (TextUtils.isEmpty(defPlat.getDb().get("nickname"))) {
				defPlat.removeAccount(true);
				defPlat = null;
			}
		}
		return defPlat;
	}
	
	private int createTitleBar() {
		RelativeLayout titleBar = new RelativeLayout(activity);
		titleBar.setId(1);
		titleBar.setBackgroundColor(0xfff3f3f3);
		rootLayout.addView(titleBar, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView topTitleView = new TextView(activity);
		topTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		topTitleView.setTextColor(0xffcc0000);
		int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_reply_page_title");
		if (res > 0) {
			topTitleView.setText(res);
		}
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// RelativeLayout rules only need ids that are unique among siblings, so reusing 1 here
		// does not clash with the title bar, which sits in the root layout.
		topTitleView.setId(1);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		int p10 = ResHelper.dipToPx(activity, 10);
		lp.setMargins(p10, p10, p10, p10 + 2);
		topTitleView.setLayoutParams(lp);
		titleBar.addView(topTitleView);
		
		// Two 1-pixel lines in different greys, stacked under the title text, form the lower edge
		// of the bar.
		View topDivider = new View(activity);
		topDivider.setId(2);
		topDivider.setBackgroundColor(0xffa6a6a6);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.BELOW, topTitleView.getId());
		titleBar.addView(topDivider, lp);
		
		View topDivider2 = new View(activity);
		topDivider2.setBackgroundColor(0xffd6d6d6);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lp.addRule(RelativeLayout.BELOW, topDivider.getId());
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleBar.addView(topDivider2, lp);
		
		backButton = new ImageView(activity);
		backButton.setPadding(p10, p10, p10, p10);
		backButton.setId(3);
		res = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_rp_back");
		if (res > 0) {
			backButton.setImageResource(res);
		}
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.bottomMargin = 2;
		backButton.setLayoutParams(lp);
		backButton.setOnClickListener(this);
		titleBar.addView(backButton);
		
		// Sits between the title text and the back button. A tap on it opens or closes the account
		// panel in onClick.
		accountView = new LinearLayout(activity);
		accountView.setOrientation(LinearLayout.VERTICAL);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.RIGHT_OF, topTitleView.getId());
		lp.addRule(RelativeLayout.LEFT_OF, backButton.getId());
		lp.bottomMargin = 2;
		titleBar.addView(accountView, lp);
		accountView.setOnClickListener(this);
		
		LinearLayout accounts = createAccountView(selectedPlatform, true);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		accountView.addView(accounts, llp);
		// Saving the name again means the next page opens with the same account, even when this
		// one came from a later fallback in findDefaultPlatform.
		if (selectedPlatform != null) {
			SocializationPrefs pref = SocializationPrefs.getInstance(activity);
			pref.putString("last-reply-plat", selectedPlatform.getName());
		}

		// Matches the id given to titleBar above.
		return 1;
	}
	
	/**
	 * Builds one row with an icon and a nickname. When black is true it uses the title bar style
	 * with black text; when false it uses the panel style with white text and a minimum width of 7
	 * ems. A null platform shows the placeholder icon and the not-authorized text.
	 */
	private LinearLayout createAccountView(Platform plat, boolean black) {
		LinearLayout account = new LinearLayout(activity);
		AsyncImageView accountIcon = new AsyncImageView(activity);
		int p24 = ResHelper.dipToPx(activity, 24);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(p24, p24);
		llp.gravity = Gravity.CENTER_VERTICAL;
		int p8 = ResHelper.dipToPx(activity, 8);
		llp.rightMargin = p8;
		account.addView(accountIcon, llp);
		// For a known account, the stored icon URL is loaded with the placeholder as fallback, but
		// only when the placeholder resource was found.
		if (plat != null) {
			String icon = plat.getDb().get("icon");
			if (defaultIconRes > 0) {
				accountIcon.execute(icon, defaultIconRes);
			}
		} else {
			accountIcon.execute(null, defaultIconRes);
		}
		
		TextView accountName = new TextView(activity);
		if (!black) {
			accountName.setMinEms(7);
		}
		accountName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		accountName.setTextColor(black ? 0xff000000 : 0xffffffff);
		accountName.setSingleLine();
		if (plat != null) {
			accountName.setText(plat.getDb().get("nickname"));
		} else {
			int res = ResHelper.getStringRes(activity, "ssdk_socialization_not_yet_authorized");
			accountName.setText(res);
		}
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;
		llp.weight = 1.0f;
		accountName.setLayoutParams(llp);
		account.addView(accountName);
		return account;
	}
	
	/**
	 * Both branches fill the space below the title bar. A new comment stretches down to the bottom
	 * bar, while a reply stops above the quoted comment card that createCommentView places over
	 * the bottom bar.
	 */
	private void createInputBox(int bottomBarId) {
		if (replyTo == null) {
			commentInput = new EditText(activity);
			commentInput.setHintTextColor(0xffcecece);
			int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_let_me_say");
			if (res > 0) {
				commentInput.setHint(res);
			}
			commentInput.setGravity(Gravity.TOP | Gravity.LEFT);
			// An empty ColorDrawable draws nothing, which removes the default field background so
			// the input blends into the page.
			commentInput.setBackgroundDrawable(new ColorDrawable());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.BELOW, titleBarId);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ABOVE, bottomBarId);
			int p8 = ResHelper.dipToPx(activity, 8);
			lp.setMargins(p8, p8, p8, 2);
			rootLayout.addView(commentInput, lp);
		} else {
			RelativeLayout comment = createCommentView(bottomBarId);
			commentInput = new EditText(activity);
			commentInput.setHintTextColor(0xffcecece);
			int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_reply_to");
			if (res > 0) {
				// The hint is a format string filled with the nickname of the comment being
				// answered.
				commentInput.setHint(activity.getString(res, replyTo.getNickName(getContext())));
			}
			commentInput.setGravity(Gravity.TOP | Gravity.LEFT);
			commentInput.setBackgroundDrawable(new ColorDrawable());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.BELOW, titleBarId);
			lp.addRule(RelativeLayout.ABOVE, comment.getId());
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			int p8 = ResHelper.dipToPx(activity, 8);
			lp.setMargins(p8, p8, p8, 0);
			rootLayout.addView(commentInput, lp);
		}
		// A tap on the input box reaches onClick only to close an open account panel.
		commentInput.setOnClickListener(this);
	}
	
	/**
	 * Only called when replyTo is set, since it reads every field of that comment. The card's id
	 * is bottomBarId + 1, which is 3 with the ids used here, so the input box can be placed above
	 * it.
	 */
	private RelativeLayout createCommentView(int bottomBarId) {
		RelativeLayout commentContainer = new RelativeLayout(activity);
		commentContainer.setId(bottomBarId + 1);
		int resid = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_floor_sgl");
		if (resid != 0) {
			commentContainer.setBackgroundResource(resid);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ABOVE, bottomBarId);
		int p8 = ResHelper.dipToPx(activity, 8);
		lp.setMargins(p8, p8, p8, p8 + 2);
		rootLayout.addView(commentContainer, lp);
		
		// Child ids 1 to 3 are local to the card and serve only as anchors for the other
		// children's layout rules.
		AsyncImageView icon = new AsyncImageView(activity);
		icon.setId(1);
		int p32 = ResHelper.dipToPx(activity, 32);
		lp = new RelativeLayout.LayoutParams(p32, p32);
		lp.leftMargin = p8;
		int p14 = ResHelper.dipToPx(activity, 14);
		lp.topMargin = p14;
		commentContainer.addView(icon, lp);
		
		ImageView vip = new ImageView(activity);
		resid = ResHelper.getBitmapRes(getContext(), "ssdk_social_vip");
		if (resid != 0) {
			vip.setImageResource(resid);
		}
		vip.setVisibility(View.INVISIBLE);
		int p12 = ResHelper.dipToPx(activity, 12);
		lp = new RelativeLayout.LayoutParams(p12, p12);
		lp.addRule(RelativeLayout.ALIGN_RIGHT, icon.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, icon.getId());
		commentContainer.addView(vip, lp);
		
		TextView nameTv = new TextView(activity);
		nameTv.setId(2);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_TOP, icon.getId());
		int p6 = ResHelper.dipToPx(activity, 6);
		lp.leftMargin = p6;
		lp.rightMargin = p8;
		lp.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		nameTv.setSingleLine();
		nameTv.setTextColor(0xff415275);
		nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		commentContainer.addView(nameTv, lp);
		
		TextView dateTv = new TextView(activity);
		dateTv.setId(3);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, icon.getId());
		lp.leftMargin = p6;
		lp.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		dateTv.setTextColor(0xffa2a2a2);
		dateTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		commentContainer.addView(dateTv, lp);
		
		TextView locationTv=new TextView(activity);
		lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, icon.getId());
		lp.leftMargin = ResHelper.dipToPx(activity, 15);
		lp.addRule(RelativeLayout.RIGHT_OF, dateTv.getId());
		locationTv.setTextColor(0xffa2a2a2);
		locationTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		commentContainer.addView(locationTv,lp);
		
		TextView likeTv = new TextView(activity);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, icon.getId());
		lp.leftMargin = p6;
		lp.addRule(RelativeLayout.ALIGN_RIGHT, nameTv.getId());
		likeTv.setTextColor(0xffa2a2a2);
		likeTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		likeTv.setCompoundDrawablePadding(p6);
		resid = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_unlike");
		if (resid != 0) {
			likeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, resid, 0);
		}
		commentContainer.addView(likeTv, lp);
		
		TextView commentTv = new TextView(activity);
		commentTv.setPadding(p8, 0, p8, p14);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.BELOW, icon.getId());
		lp.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		commentTv.setTextColor(0xff383838);
		commentTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		commentTv.setOnClickListener(this);
		commentContainer.addView(commentTv, lp);
		
		resid = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_default_icon");
		if (resid != 0) {
			icon.execute(replyTo.getIcon(), resid);
		}
		// The small badge in the avatar's corner shows only when the verify type is 1.
		vip.setVisibility(replyTo.getVerifyType() == 1 ? View.VISIBLE : View.INVISIBLE);
		nameTv.setText(replyTo.getNickName(getContext()));
		// The Socialization service's timeToStr turns the publish time into display text.
		dateTv.setText(ShareSDK.getService(Socialization.class).timeToStr(replyTo.getPublishTime()));
		if (TextUtils.isEmpty(replyTo.getRegion())) {
			locationTv.setText("");
		} else {
			locationTv.setText(replyTo.getRegion());
		}
		likeTv.setText(String.valueOf(replyTo.getLikeCount()));
		commentTv.setText(replyTo.getContent(activity));
		
		return commentContainer;
	}
	
	/**
	 * The id is titleBarId + 1, so with the title bar at 1 the bottom bar gets 2; this is why
	 * titleBarId must be set first.
	 */
	private int createBottomBar() {
		LinearLayout bottom = new LinearLayout(activity);
		int bottomBarId = titleBarId + 1;
		bottom.setId(bottomBarId);
		bottom.setBackgroundColor(0xfff3f3f3);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottom.setLayoutParams(lp);
		rootLayout.addView(bottom);
		
		// A share toggle is added for each of the two platforms that the SDK returns. If it
		// returns neither, the bar holds only the spacer and the reply button.
		Platform sina = ShareSDK.getPlatform("SinaWeibo");
		if (null != sina) {
			addPlatformIcon(bottom, sina);
		}
		Platform tencent = ShareSDK.getPlatform("TencentWeibo");
		if (null != tencent) {
			addPlatformIcon(bottom, tencent);
		}
		
		// The spacer takes all the leftover width, which pushes the reply button to the right
		// edge.
		View spaceView = new View(activity);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		llp.weight = 1.0f;
		bottom.addView(spaceView, llp);
		
		replyButton = new Button(activity);
		int resid = ResHelper.getBitmapRes(getContext(), "ssdk_social_rp_reply");
		if (resid != 0) {
			replyButton.setBackgroundResource(resid);
		}
		int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_reply");
		if (res > 0) {
			replyButton.setText(res);
		}
		replyButton.setTextColor(0xffffffff);
		replyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		int p8 = ResHelper.dipToPx(activity, 8);
		replyButton.setPadding(p8, 0, p8, 0);
		int p29 = ResHelper.dipToPx(activity, 29);
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, p29);
		int p10 = ResHelper.dipToPx(activity, 10);
		llp.setMargins(p10, p8, p10, p8);
		llp.gravity = Gravity.CENTER_VERTICAL;
		replyButton.setLayoutParams(llp);
		replyButton.setOnClickListener(this);
		bottom.addView(replyButton);
		
		// Both lines sit above the bottom bar. The 1-pixel bottom margin on this one lifts it
		// above the second line, giving a two-tone top edge.
		View topDivider = new View(activity);
		topDivider.setBackgroundColor(0xffa6a6a6);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ABOVE, bottomBarId);
		lp.bottomMargin = 1;
		rootLayout.addView(topDivider, lp);
		
		View topDivider2 = new View(activity);
		topDivider2.setBackgroundColor(0xffd6d6d6);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lp.addRule(RelativeLayout.ABOVE, bottomBarId);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rootLayout.addView(topDivider2, lp);
		
		return bottomBarId;
	}
	
	/**
	 * Each toggle is a RelativeLayout tagged with its Platform, with the icon at child 0 and a
	 * cover at child 1. onClick relies on both the tag and this child order.
	 */
	private void addPlatformIcon(LinearLayout bottom, Platform plat) {
		RelativeLayout platform = new RelativeLayout(getContext());
		int p29 = ResHelper.dipToPx(activity, 29);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(p29, p29);
		int p8 = ResHelper.dipToPx(activity, 8);
		int p10 = ResHelper.dipToPx(activity, 10);
		llp.setMargins(p10, p8, p10, p8);
		platform.setLayoutParams(llp);
		platform.setOnClickListener(this);
		platform.setTag(plat);
		bottom.addView(platform);
		
		ImageView icon = new ImageView(getContext());
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The icon resource name is built from the platform name.
		String resName = "ssdk_oks_classic_" + plat.getName();
		int resId = ResHelper.getBitmapRes(activity, resName);
		icon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), resId));
		icon.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		platform.addView(icon);
		
		View shadow = new View(getContext());
		// The almost opaque light grey cover dims the icon. Hiding the cover marks the platform as
		// selected for sharing; it starts visible, meaning not selected.
		shadow.setBackgroundColor(0xcff3f3f3);
		shadow.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		platform.addView(shadow);
	}
	
	/**
	 * A tap on the account area toggles the panel. Any other tap closes the panel first and is
	 * then handled by which view it is or by its tag type. Tagged RelativeLayouts are share
	 * toggles from addPlatformIcon, and tagged LinearLayouts are account rows from
	 * showAccountPanel.
	 */
	public void onClick(View v) {
		if (v.equals(accountView)) {
			if (accountPanel == null || accountPanel.getVisibility() == View.GONE) {
				showAccountPanel();
			} else {
				accountPanel.setVisibility(View.GONE);
			}
		} else {
			if (accountPanel != null) {
				accountPanel.setVisibility(View.GONE);
			}
			
			if (v.equals(backButton)) {
				finish();
			} else if (v.equals(replyButton)) {
				submitReply();
			} else if (v.getTag() != null) {
				if (v instanceof RelativeLayout) {
					shareOverlay = ((RelativeLayout) v).getChildAt(1);
					// Flips the overlay, and the share flag becomes true when the overlay ends up
					// hidden. For example, a first tap on an authorized platform hides the overlay
					// and sets the flag; a second tap shows it again and clears the flag.
					int showFlag = shareOverlay.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
					Platform plat = (Platform) v.getTag();
					if ("SinaWeibo".equals(plat.getName())) {
						if (plat.isAuthValid()) {
							shareOverlay.setVisibility(showFlag);
							shareToSina = showFlag == View.INVISIBLE;
						} else {
							// An unauthorized platform is not toggled here. Authorization starts,
							// and message 3 toggles the overlay and share flag once it completes.
							plat.setPlatformActionListener(new AuthCallbackListener(CommentDialog.this));
							plat.authorize();
							showAuthProgress();
						}
						
					} else if ("TencentWeibo".equals(plat.getName())) {
						if (plat.isAuthValid()) {
							shareOverlay.setVisibility(showFlag);
							shareToTencent = showFlag == View.INVISIBLE;
						} else {
							plat.setPlatformActionListener(new AuthCallbackListener(CommentDialog.this));
							plat.authorize();
							showAuthProgress();
						}
					}
				} else if (v instanceof LinearLayout) {
					Platform plat = (Platform) v.getTag();
					if (plat != null) {
						selectedPlatform = plat;
						SocializationPrefs pref = SocializationPrefs.getInstance(activity);
						pref.putString("last-reply-plat", selectedPlatform.getName());
						accountView.removeAllViews();
						LinearLayout accounts = createAccountView(selectedPlatform, true);
						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						llp.gravity = Gravity.CENTER_HORIZONTAL;
						accountView.addView(accounts, llp);
					}
				}
			}
		}
	}
	
	/**
	 * The panel frame, title and scroll view are built only once. The rows inside are rebuilt on
	 * every call, so they match the current authorizations.
	 */
	private void showAccountPanel() {
		LinearLayout.LayoutParams menuPlatformParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int p8 = ResHelper.dipToPx(activity, 8);
		menuPlatformParams.setMargins(p8, p8, p8, p8);
		menuPlatformParams.weight = 1.0f;
		LinearLayout.LayoutParams menuDividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		menuDividerParams.leftMargin = p8;
		menuDividerParams.rightMargin = p8;
		
		if (accountPanel == null) {
			accountPanel = new LinearLayout(activity);
			accountPanel.setOrientation(LinearLayout.VERTICAL);
			int resid = ResHelper.getBitmapRes(activity, "ssdk_social_cl_rp_chacc");
			if (resid > 0) {
				accountPanel.setBackgroundResource(resid);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, titleBarId);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rootLayout.addView(accountPanel, lp);
			
			TextView selectTitle = new TextView(activity);
			selectTitle.setMinEms(7);
			selectTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			selectTitle.setTextColor(0xffffffff);
			selectTitle.setSingleLine();
			int res = ResHelper.getStringRes(activity, "ssdk_socialization_select_account");
			if (res > 0) {
				selectTitle.setText(res);
			}
			accountPanel.addView(selectTitle, menuPlatformParams);
			
			View menuDivider = createDivider();
			accountPanel.addView(menuDivider, menuDividerParams);
			
			accountScroll = new ScrollView(activity);
			accountScroll.setVerticalScrollBarEnabled(false);
			setNoOverScroll(accountScroll);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			accountPanel.addView(accountScroll, lp);
			
			LinearLayout menuPanel = new LinearLayout(activity);
			menuPanel.setOrientation(LinearLayout.VERTICAL);
			FrameLayout.LayoutParams fcParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			accountScroll.addView(menuPanel, fcParams);
		}
		
		// Shown again on each call; onClick and the back key hide it with GONE.
		accountPanel.setVisibility(View.VISIBLE);
		LinearLayout menuPanel = (LinearLayout) accountScroll.getChildAt(0);
		menuPanel.removeAllViews();
		
		Platform[] menuPlatforms = ShareSDK.getPlatformList();
		int authCount = 0;
		Platform p;
		// Adds one row for each allowed platform that is authorized and has a nickname, with a
		// divider between rows but none before the first.
		for (int i = 0, size = menuPlatforms.length; i < size; i++) {
			p = menuPlatforms[i];
			if (isAllowedPlatform(p.getName())
					&& p.isAuthValid() 
					&& !TextUtils.isEmpty(p.getDb().get("nickname"))) {
				View platformView = createAccountView(p, false);
				platformView.setTag(p);
				platformView.setOnClickListener(this);
				if (menuPanel.getChildCount() > 0) {
					menuPanel.addView(createDivider(), menuDividerParams);
				}
				menuPanel.addView(platformView, menuPlatformParams);
				authCount++;
			}
		}
		
		// The entry that selects another account is shown when showOtherAccounts is set, when more
		// than one platform is registered, or when no row was added. A user with no usable account
		// therefore still has a way forward.
		if (showOtherAccounts || menuPlatforms.length > 1 || authCount < 1) {
			if (menuPanel.getChildCount() > 0) {
				menuPanel.addView(createDivider(), menuDividerParams);
			}
			
			TextView selectMoreTv = new TextView(activity);
			selectMoreTv.setMinEms(7);
			selectMoreTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			selectMoreTv.setTextColor(0xffffffff);
			selectMoreTv.setSingleLine();
			int res = ResHelper.getStringRes(activity, "ssdk_socialization_select_another");
			if (res > 0) {
				selectMoreTv.setText(res);
			}
			selectMoreTv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					accountPanel.setVisibility(View.GONE);
					// Opens the picker with this page as the result receiver; onResult handles the
					// account it returns.
					AccountSelectActivity ac = new AccountSelectActivity();
					ac.setForceAuthorize(showOtherAccounts);
					ac.showForResult(activity, null, CommentDialog.this);
				}
			});
			menuPanel.addView(selectMoreTv, menuPlatformParams);
		}

		// A measure spec of 0 is unconstrained, so these are the natural heights. The scroll view
		// is capped at about four rows: each row is the account view's height plus 8 dp above and
		// below plus a 1-pixel divider, less one divider. With a 60 px account view and 16 px per
		// 8 dp, the cap is (60 + 32 + 1) * 4 - 1 = 371 px; shorter content keeps wrap_content.
		accountScroll.measure(0, 0);
		int scrollH = accountScroll.getMeasuredHeight();
		accountView.measure(0, 0);
		int accountViewH = accountView.getMeasuredHeight();
		int maxH = (accountViewH + p8 * 2 + 1) * 4 - 1;
		accountScroll.getLayoutParams().height = scrollH > maxH ? maxH : LayoutParams.WRAP_CONTENT;
		accountScroll.setLayoutParams(accountScroll.getLayoutParams());
	}
	
	/**
	 * Turns off over-scrolling by calling setOverScrollMode through reflection, because that
	 * method exists only from API level 9. The argument 2 is View.OVER_SCROLL_NEVER, and any
	 * failure is only logged.
	 */
	private void setNoOverScroll(View v) {
		if (Build.VERSION.SDK_INT < 9) {
			return;
		}
		
		try {
			Method m = View.class.getMethod("setOverScrollMode", new Class[]{Integer.TYPE});
			m.setAccessible(true);
			m.invoke(v, new Object[]{Integer.valueOf(2)});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private View createDivider() {
		View divider = new View(activity);
		divider.setBackgroundColor(0xfff3f3f3);
		return divider;
	}

	/**
	 * Checks run in a fixed order, and each failure shows a toast and stops: empty text, then
	 * weighted length over 140, then the comment filter. Only after that is the account checked.
	 * With no account the picker opens and nothing is sent, so the user must press reply again
	 * after choosing.
	 */
	private void submitReply() {
		// 检查评论是否与屏蔽词重复， 如果有则不发，并提示
		String comment = commentInput.getText().toString().trim();
		if (TextUtils.isEmpty(comment)) {
			int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_comment_too_short");
			if (res > 0) {
				Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();
			}
			return;
		} else if (countWeightedLength(comment) > 140) {
			int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_comment_over_140");
			if (res > 0) {
				Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		if (commentFilter != null && commentFilter.filter(comment)) {
			// 评论被屏蔽，提示评论重复，不允许发表
			int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_spam_reply");
			if (res > 0) {
				Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		if (selectedPlatform == null) {
			AccountSelectActivity ac = new AccountSelectActivity();
			ac.setForceAuthorize(showOtherAccounts);
			ac.showForResult(activity, null, this);
		} else {
			String msg = "Send messaging";
			int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_replying");
			if (res > 0) {
				msg = getContext().getString(res);
			}
			String hint = "Please wait ...";
			res = ResHelper.getStringRes(getContext(), "ssdk_socialization_progressdialog_msg");
			if (res > 0) {
				hint = getContext().getString(res);
			}
			// This dialog cannot be cancelled; it closes only when handleMessage receives the
			// result from the sender thread.
			progressDialog = ProgressDialog.show(getContext(), msg, hint);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			// The platform is passed as its numeric id, and the sender thread reads the text from
			// the input box itself.
			ReplySender sender = new ReplySender(this);
			sender.setPlatformId(ShareSDK.platformNameToId(selectedPlatform.getName()));
			sender.start();
		}
	}
	
	/**
	 * Counts each char matching the pattern's range as 1 and every other char as 0.5, then rounds
	 * up. For example, two ASCII letters plus two chars from the range give 0.5 + 0.5 + 1 + 1 = 3,
	 * and "abc" gives 1.5, returned as 2. Empty text returns 0, and a char pair outside the basic
	 * plane counts as two halves, 1 in total.
	 */
	public int countWeightedLength(String comment) {
		double len = 0;
		String chineseShort = "[\u4e00-\u9fa5]";
		for (int i = 0; i < comment.length(); i++) {  
			String subStr = comment.substring(i, i + 1);  
			if (subStr.matches(chineseShort)) {
				len += 1.0;
			} else {
				len += 0.5;
			}
		} 
		return (int) Math.ceil(len);
	}
	
	/**
	 * A static nested class that holds the page only through its own field. It reads the page's
	 * input, topic and reply target directly.
	 */
	private static class ReplySender extends Thread {
		private CommentDialog page;
		private int platformId;
		
		public ReplySender(CommentDialog page) {
			this.page = page;
		}
		
		public void setPlatformId(int platformId) {
			this.platformId = platformId;
		}
		
		/**
		 * Posts a new comment when there is no reply target, and otherwise a reply to that
		 * comment's id. A status of -1 maps to code 1 (failed), any other status to code 2
		 * (success), and any exception to code 0 with the Throwable as payload.
		 */
		public void run() {
			Message msg = new Message();
			try {
				Socialization socialization = ShareSDK.getService(Socialization.class);
				String comment = page.commentInput.getText().toString().trim();
				Comment replyResult;
				if (page.replyTo == null) {
					replyResult = socialization.replyTopic(platformId, page.topicId, page.topicName, comment);
				} else {
					replyResult = socialization.replyComment(platformId, page.topicId, page.topicName, page.replyTo.getId(), comment);
				}
				if (-1 == replyResult.getStatus()) {
					msg.what = 1;
				} else {
					msg.what = 2;
				}
				msg.obj = replyResult;
			} catch (Throwable t) {
				msg.what = 0;
				msg.obj = t;
			}
			// Hands the message to the page through its Handler.Callback, so handleMessage
			// processes the result.
			UIHandler.sendMessage(msg, page);
		}
	}
	
	/**
	 * Handles the result of the account picker. A null map, or a map with no Platform under
	 * "platform", keeps the current account. Otherwise the account is switched and saved just as
	 * when a panel row is tapped.
	 */
	public void onResult(HashMap<String, Object> account) {
		if (account == null) {
			return;
		}
		
		Platform plat = (Platform) account.get("platform");
		if (plat == null) {
			return;
		}

		selectedPlatform = plat;
		SocializationPrefs pref = SocializationPrefs.getInstance(activity);
		pref.putString("last-reply-plat", selectedPlatform.getName());
		accountView.removeAllViews();
		LinearLayout accounts = createAccountView(selectedPlatform, true);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		accountView.addView(accounts, llp);
	}
	
	/**
	 * Every message first closes any progress dialog that is showing, whether it is the reply
	 * dialog or the authorization dialog. Codes 0, 1 and 2 come from ReplySender and are ignored
	 * when they carry no payload; code 3 comes from AuthCallbackListener. The method always
	 * returns false.
	 */
	public boolean handleMessage(Message msg) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		switch (msg.what) {
			case 0: {
				if (msg.obj != null) {
					onReplyError(msg.obj);
				}
			} break;
			case 1: {
				if (msg.obj != null) {
					onReplyFail(msg.obj);
				}
			} break;
			case 2: {
				if (msg.obj != null) {
					onReplySuccess(msg.obj);
				}
			} break;
			case 3: {
				// Toggles the overlay of the most recently tapped share icon after authorization,
				// and sharing to its platform with it. This relies on onClick having set shareOverlay.
				int showFlag = shareOverlay.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
				shareOverlay.setVisibility(showFlag);
				// The platform is read from the tag on the overlay's parent toggle. Any name other
				// than the first platform's counts as the second.
				if ("SinaWeibo".equals(((Platform) ((View) shareOverlay.getParent()).getTag()).getName())) {
					shareToSina = showFlag == View.INVISIBLE;
				} else {
					shareToTencent = showFlag == View.INVISIBLE;
				}
			} break;

		}
		return false;
	}
	
	/**
	 * Shows a generic failure toast, then passes the Throwable to the global comment listener if
	 * one is registered.
	 */
	private void onReplyError(Object obj) {
		int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_failed_to_reply");
		if (res > 0) {
			Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();
		}
		
		if (Socialization.getCommentListener() != null) {
			Socialization.getCommentListener().onError((Throwable) obj);
		}
	}
	
	/**
	 * A failed status shows no toast; only the listener is told, and it receives the returned
	 * Comment.
	 */
	private void onReplyFail(Object obj) {
		if (Socialization.getCommentListener() != null) {
			Socialization.getCommentListener().onFail((Comment) obj);
		}
	}
	
	/**
	 * Passes the new comment to the parent page under "comment", tells the listener, shares to
	 * each selected platform and then closes this page. Sharing happens only here, after the
	 * server has accepted the reply.
	 */
	private void onReplySuccess(Object obj) {
		FakeActivity parentPage = getParent();
		if (parentPage != null) {
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("comment", obj);
			parentPage.onResult(result);
		}
		
		if (Socialization.getCommentListener() != null) {
			Socialization.getCommentListener().onSuccess((Comment) obj);
		}
		
		if (shareToSina) {
			shareToPlatform(ShareSDK.getPlatform("SinaWeibo"));
		}
		
		if (shareToTencent) {
			shareToPlatform(ShareSDK.getPlatform("TencentWeibo"));
		}
		
		finish();
	}
	
	/**
	 * The shared text is the comment, followed by "//" and the quoted comment's content when
	 * replying. For example, "agree" replying to "nice post" gives "agree//nice post". The text
	 * goes through ResHelper.toWordText with 140 before sharing, and nothing is shared when the
	 * text is empty.
	 */
	private void shareToPlatform(Platform platform) {
		Platform.ShareParams sp = new Platform.ShareParams();
		String comment = commentInput.getText().toString().trim();
		if (!TextUtils.isEmpty(comment)) {
			sp.setText(comment);
		}
		
		if (replyTo != null && replyTo.getContent(activity) != null) {
			String text = sp.getText();
			text += ("//" + replyTo.getContent(activity).trim());
			sp.setText(text);
		}
		
		String text = sp.getText();
		if (!TextUtils.isEmpty(text)) {
			sp.setText(ResHelper.toWordText(text, 140));
			platform.share(sp);
		}
	}
	
	/**
	 * Hides the soft keyboard that belongs to the input box's window before the page closes.
	 */
	public boolean onFinish() {
		InputMethodManager im = null;
		try {
			im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		} catch(Throwable e) {e.printStackTrace();}
		if (im != null) {
			im.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
		}
		return super.onFinish();
	}
	
	/**
	 * Replaces any progress dialog on screen with an authorization dialog. Unlike the reply
	 * dialog, the user can cancel this one.
	 */
	private void showAuthProgress() {
		String msg = "Authorize";
		int res = ResHelper.getStringRes(getContext(), "ssdk_socialization_progressdialog_auth");
		if (res > 0) {
			msg = getContext().getString(res);
		}
		String hint = "Sharing should be authorized ...";
		res = ResHelper.getStringRes(getContext(), "ssdk_socialization_progressdialog_do_authing");
		if (res > 0) {
			hint = getContext().getString(res);
		}
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		progressDialog = ProgressDialog.show(getContext(), msg, hint);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * A back key press closes an open account panel and consumes the key. Otherwise the base class
	 * handles the key.
	 */
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		 if (keyCode == KeyEvent.KEYCODE_BACK
				 && event.getAction() == KeyEvent.ACTION_DOWN) {
			 if (accountPanel != null && accountPanel.getVisibility() == View.VISIBLE) {
				 accountPanel.setVisibility(View.GONE);
				 return true;
			 } else {
				 return super.onKeyEvent(keyCode, event);
			 }
		 }
		return super.onKeyEvent(keyCode, event);
	}
	
	/**
	 * A non-static inner class, so it can close the page's progress dialog. Only a completed
	 * authorization of one of the two share platforms sends message 3. Errors and cancels just
	 * close the dialog and leave the toggle and share flag unchanged.
	 */
	private class AuthCallbackListener implements PlatformActionListener {
		Handler.Callback callback;
		
		public AuthCallbackListener(Handler.Callback callback) {
			this.callback = callback;
		}
		
		public void onComplete(Platform p, int action, HashMap<String, Object> res) {
			if (action == Platform.ACTION_AUTHORIZING
					&& ("TencentWeibo".equals(p.getName())
							|| "SinaWeibo".equals(p.getName()))) {
				Message msg = new Message();
				msg.what = 3;
				UIHandler.sendMessage(msg, callback);
			}
		};
		
		public void onError(Platform platform, int action, Throwable t) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		public void onCancel(Platform platform, int action) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};
	
	/**
	 * Works as a deny-list: any name not listed here is allowed into the account panel and the
	 * default-account search.
	 */
	private boolean isAllowedPlatform(String platName) {
		return !"WechatMoments".equals(platName)
				&& !"WechatFavorite".equals(platName)
				&& !"ShortMessage".equals(platName)
				&& !"Email".equals(platName)
				&& !"Pinterest".equals(platName)
				&& !"Yixin".equals(platName)
				&& !"YixinMoments".equals(platName)
				&& !"Line".equals(platName)
				&& !"Bluetooth".equals(platName)
				&& !"WhatsApp".equals(platName)
				&& !"BaiduTieba".equals(platName)
				&& !"Laiwang".equals(platName)
				&& !"LaiwangMoments".equals(platName)
				&& !"Alipay".equals(platName)
				&& !"FacebookMessenger".equals(platName);
	}
	
}
