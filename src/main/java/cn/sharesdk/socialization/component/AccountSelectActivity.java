/*
 * Shows a screen listing the platforms a user may bind an account on, and hands back the one the
 * user authorizes. onCreate builds a title bar and a list whose PlatformAdapter both draws the
 * rows and handles taps; a tap starts platform authorization with this activity as its listener.
 * Each listener callback packs an outcome code into arg1 (1 success, 2 failure, 3 cancel) and
 * posts it through UIHandler to handleMessage. On success, handleMessage stores the platform as
 * the result and closes the screen; on failure it shows a toast.
 */
package cn.sharesdk.socialization.component;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.socialization.SocializationCustomPlatform;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;
import java.util.HashMap;

/** 选择要授权的平台 */
public class AccountSelectActivity extends FakeActivity
		implements View.OnClickListener, PlatformActionListener, Handler.Callback {
	private PlatformAdapter adapter;
	private ImageView backButton;
	/**
	 * When true, tapping a row authorizes even if the platform already holds a valid session; when
	 * false, a valid session just closes the screen without setting a result.
	 */
	private boolean forceAuthorize = true;

	/** 强制进行授权操作 */
	public void setForceAuthorize(boolean forceAuthorize) {
		this.forceAuthorize = forceAuthorize;
	}

	public void onCreate() {
		super.onCreate();
		RelativeLayout rl = new RelativeLayout(activity);
		rl.setBackgroundColor(0xfffafafa);
		activity.setContentView(rl);

		// The returned value is the title bar's view id, used below to place the list under it.
		int id = addTitleBar(rl);

		ListView lv = new ListView(activity);
		// No dividers, a transparent cache hint and an empty selector, so only the backgrounds set
		// by the adapter mark out the rows.
		lv.setDividerHeight(0);
		lv.setCacheColorHint(0x00000000);
		lv.setSelector(new ColorDrawable());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, id);
		// Anchored both below the title bar and to the parent's bottom, so the list fills the
		// space left under the title.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adapter = new PlatformAdapter(this);
		lv.setAdapter(adapter);
		// The adapter also handles taps, since it holds the list that maps a position back to a
		// Platform.
		lv.setOnItemClickListener(adapter);
		rl.addView(lv, lp);
	}

	/**
	 * Builds the title bar, adds it to rl and returns its id (1) so callers can lay out views
	 * relative to it. The ids 1, 2 and 3 on the child views are what the BELOW rules inside the
	 * bar refer to.
	 */
	private int addTitleBar(RelativeLayout rl) {
		RelativeLayout titleBar = new RelativeLayout(activity);
		int titleBarId = 1;
		titleBar.setId(titleBarId);
		titleBar.setBackgroundColor(0xfff3f3f3);
		rl.addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		TextView tvTitle = new TextView(activity);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		tvTitle.setTextColor(0xffcc0000);
		// The title is set only when the lookup gives a positive resource id; otherwise it stays
		// empty.
		int strRes = ResHelper.getStringRes(getContext(), "ssdk_socialization_select_account");
		if (strRes > 0) {
			tvTitle.setText(strRes);
		}
		LayoutParams titleLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tvTitle.setId(1);
		titleLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleLp.addRule(RelativeLayout.CENTER_VERTICAL);
		int padding = ResHelper.dipToPx(activity, 10);
		titleLp.setMargins(padding, padding, padding, padding + 2);
		tvTitle.setLayoutParams(titleLp);
		titleBar.addView(tvTitle);

		// Two one-pixel lines of different shade, stacked under the title, form the bar's bottom
		// edge.
		View line = new View(activity);
		line.setId(2);
		line.setBackgroundColor(0xffa6a6a6);
		LayoutParams lineLp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lineLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lineLp.addRule(RelativeLayout.BELOW, tvTitle.getId());
		titleBar.addView(line, lineLp);

		View line2 = new View(activity);
		line2.setBackgroundColor(0xffd6d6d6);
		LayoutParams lineLp2 = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lineLp2.addRule(RelativeLayout.BELOW, line.getId());
		lineLp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleBar.addView(line2, lineLp2);

		backButton = new ImageView(activity);
		backButton.setPadding(padding, padding, padding, padding);
		backButton.setId(3);
		int bmpRes = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_rp_back");
		if (bmpRes > 0) {
			backButton.setImageResource(bmpRes);
		}
		LayoutParams backLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		backLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		backLp.addRule(RelativeLayout.CENTER_VERTICAL);
		backLp.bottomMargin = 2;
		backButton.setLayoutParams(backLp);
		backButton.setOnClickListener(this);
		titleBar.addView(backButton);

		return titleBarId;
	}

	public void onClick(View v) {
		// Only the back button is registered with this listener, and it closes the screen without
		// setting a result.
		if (v.equals(backButton)) {
			finish();
		}
	}

	// 授权完成后检查是否取得了用户昵称
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		Message msg = new Message();
		String nickname = platform.getDb().get("nickname");
		// Authorization alone does not count as success: the stored nickname must be non-empty and
		// not the literal string "null", otherwise the failure path runs through onError.
		if (TextUtils.isEmpty(nickname) || "null".equals(nickname)) {
			// Drops the just-authorized account so that it is not kept without a nickname.
			platform.removeAccount(true);
			onError(platform, action, new Throwable("Failed to get user info"));
		} else {
			// arg1 carries the outcome code read by handleMessage; arg2 and obj pass the action
			// and the platform along.
			msg.arg1 = 1;
			msg.arg2 = action;
			msg.obj = platform;
			UIHandler.sendMessage(msg, this);
		}
	}

	public void onError(Platform platform, int action, Throwable t) {
		// Logs the error and posts outcome 2, which handleMessage turns into a toast; the screen
		// stays open so the user can pick a row again.
		t.printStackTrace();

		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	public void onCancel(Platform platform, int action) {
		// Posts outcome 3; handleMessage has no case for it, so a cancel leaves the screen as it
		// is.
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	/**
	 * Acts on the outcome posted by the callbacks: 1 puts the platform into the result map under
	 * the key "platform" and finishes, and 2 shows the failure toast when its string resource
	 * exists. Returns false for every message.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.arg1) {
			case 1: {
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("platform", msg.obj);
				setResult(res);
				finish();
			} break;
			case 2: {
				int strRes = ResHelper.getStringRes(activity, "ssdk_socialization_auth_failed");
				if (strRes != 0) {
					Toast.makeText(activity, strRes, Toast.LENGTH_SHORT).show();
				}
			} break;
		}

		return false;
	}

	/**
	 * Holds the filtered platform list, builds and styles each row, and on a tap either starts
	 * authorization on the owner or closes it.
	 */
	private static class PlatformAdapter extends BaseAdapter
			implements AdapterView.OnItemClickListener {
		private ArrayList platforms;
		private AccountSelectActivity owner;

		public PlatformAdapter(AccountSelectActivity owner) {
			this.owner = owner;
			// The SDK's platform list is filtered once, at construction, keeping its order; the
			// adapter never rebuilds it afterwards.
			Platform[] allPlatforms = ShareSDK.getPlatformList();
			platforms = new ArrayList();
			for (Platform p : allPlatforms) {
				if (isAllowedPlatform(p.getName())) {
					platforms.add(p);
				}
			}
		}

		public int getCount() {
			return platforms == null ? 0 : platforms.size();
		}

		public Platform getPlatform(int position) {
			// Positions come from the ListView and lie in 0..getCount()-1; the raw list element is
			// cast back to Platform.
			return (Platform) platforms.get(position);
		}

		public Object getItem(int position) {
			return getPlatform(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused. createItemView builds the fixed tree this method reads by child
			// index: a RelativeLayout holding a LinearLayout whose children are the logo, the name
			// and the action text.
			if (convertView == null) {
				convertView = createItemView();
			}

			int count = getCount();
			View item = ((RelativeLayout) convertView).getChildAt(0);
			int p = ResHelper.dipToPx(parent.getContext(), 10);
			// Background and outer padding depend on the row's place in the list. With 5 rows, row
			// 0 gets the first background and no bottom padding, rows 1-3 get the middle one with
			// side padding only, and row 4 gets the last one with no top padding. A single row
			// gets the single background and padding on all sides.
			if (count == 1) {
				int idRes = ResHelper.getBitmapRes(owner.activity, "list_item_single_normal");
				if (idRes > 0) {
					item.setBackgroundResource(idRes);
				}
				// Setting a background drawable can change a view's padding, so the inner padding
				// is reset to zero after it.
				item.setPadding(0, 0, 0, 0);
				convertView.setPadding(p, p, p, p);
			} else if (position == 0) {
				int idRes = ResHelper.getBitmapRes(owner.activity, "list_item_first_normal");
				if (idRes > 0) {
					item.setBackgroundResource(idRes);
				}
				item.setPadding(0, 0, 0, 0);
				convertView.setPadding(p, p, p, 0);
			} else if (position == count - 1) {
				int idRes = ResHelper.getBitmapRes(owner.activity, "list_item_last_normal");
				if (idRes > 0) {
					item.setBackgroundResource(idRes);
				}
				item.setPadding(0, 0, 0, 0);
				convertView.setPadding(p, 0, p, p);
			} else {
				int idRes = ResHelper.getBitmapRes(owner.activity, "list_item_middle_normal");
				if (idRes > 0) {
					item.setBackgroundResource(idRes);
				}
				item.setPadding(0, 0, 0, 0);
				convertView.setPadding(p, 0, p, 0);
			}

			Platform platform = getPlatform(position);
			ImageView ivIcon = (ImageView) ((LinearLayout) item).getChildAt(0);
			Bitmap bmp = loadLogo(platform);
			// The logo is replaced only when decoding gave a usable, unrecycled bitmap.
			if (bmp != null && !bmp.isRecycled()) {
				ivIcon.setImageBitmap(bmp);
			}
			TextView tvName = (TextView) ((LinearLayout) item).getChildAt(1);
			TextView tvAccount = (TextView) ((LinearLayout) item).getChildAt(2);
			// A valid session with a usable nickname shows that nickname and the change-account
			// label, then returns early; every other case falls through to the platform name and
			// the bind-account label.
			if (platform.isAuthValid()) {
				String nickname = platform.getDb().get("nickname");
				if (!TextUtils.isEmpty(nickname) && !"null".equals(nickname)) {
					tvName.setText(nickname);
					int strRes = ResHelper.getStringRes(parent.getContext(),
							"ssdk_socialization_change_account");
					if (strRes > 0) {
						tvAccount.setText(strRes);
					}
					return convertView;
				}
			}

			tvName.setText(getPlatformName(platform));
			int strRes = ResHelper.getStringRes(parent.getContext(), "ssdk_socialization_bind_account");
			if (strRes > 0) {
				tvAccount.setText(strRes);
			}
			return convertView;
		}

		/**
		 * getView reads this tree by child index, so the body's child order (logo, name, action)
		 * must not change. The body is 50dp high; the name takes the remaining width through its
		 * weight of 1, and the action text carries an arrow drawable on its right when that
		 * resource exists.
		 */
		private View createItemView() {
			RelativeLayout rlItem = new RelativeLayout(owner.activity);
			LinearLayout body = new LinearLayout(owner.activity);
			int idRes = ResHelper.getBitmapRes(owner.activity, "list_item_middle_normal");
			if (idRes > 0) {
				body.setBackgroundResource(idRes);
			}
			int h = ResHelper.dipToPx(owner.activity, 50);
			body.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, h));
			rlItem.addView(body);

			ImageView imageView = new ImageView(owner.activity);
			int size = ResHelper.dipToPx(owner.activity, 30);
			LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(size, size);
			int m = ResHelper.dipToPx(owner.activity, 10);
			logoLp.leftMargin = m;
			logoLp.rightMargin = m;
			logoLp.gravity = Gravity.CENTER_VERTICAL;
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(logoLp);
			body.addView(imageView);

			TextView nameView = new TextView(owner.activity);
			nameView.setSingleLine();
			nameView.setTextColor(0xff000000);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			nameLp.weight = 1;
			nameLp.gravity = Gravity.CENTER_VERTICAL;
			nameView.setLayoutParams(nameLp);
			body.addView(nameView);

			TextView actionView = new TextView(owner.activity);
			actionView.setCompoundDrawablePadding(m);
			int arrow = ResHelper.getBitmapRes(owner.activity, "pointer");
			if (arrow > 0) {
				actionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrow, 0);
			}
			actionView.setSingleLine();
			actionView.setTextColor(0xffafafaf);
			actionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			actionLp.leftMargin = m;
			actionLp.rightMargin = m;
			actionLp.gravity = Gravity.CENTER_VERTICAL;
			actionView.setLayoutParams(actionLp);
			body.addView(actionView);

			return rlItem;
		}

		/** 加载社会化平台的logo */
		private Bitmap loadLogo(Platform platform) {
			if (platform == null) {
				return null;
			}

			if (platform.getName() == null) {
				return null;
			}

			String logoName;
			int logoRes;
			// Custom socialization platforms supply their own drawable id. Others are looked up by
			// "ssdk_oks_classic_" plus the platform name; for example, a platform named "Foo" uses
			// "ssdk_oks_classic_Foo".
			if (platform instanceof SocializationCustomPlatform.SocializationPlatform) {
				SocializationCustomPlatform.SocializationPlatform sp =
						(SocializationCustomPlatform.SocializationPlatform) platform;
				logoRes = sp.getLogo();
			} else {
				logoName = "ssdk_oks_classic_" + platform.getName();
				logoRes = ResHelper.getBitmapRes(owner.activity, logoName);
			}

			// decodeResource returns null when the id cannot be decoded, and getView checks for
			// that.
			return BitmapFactory.decodeResource(owner.activity.getResources(), logoRes);
		}

		/** 获取平台名称 */
		private String getPlatformName(Platform platform) {
			if (platform == null) {
				return "";
			}
			if (platform.getName() == null) {
				return "";
			} else {
				// The lookup tries, in order, a string resource named exactly as the platform,
				// then one prefixed with "ssdk_", then a custom platform's own name, and falls
				// back to an empty string.
				int strRes = ResHelper.getStringRes(owner.activity, platform.getName());
				if (strRes > 0) {
					return owner.activity.getString(strRes);
				}
				strRes = ResHelper.getStringRes(owner.activity, "ssdk_" + platform.getName());
				if (strRes > 0) {
					return owner.activity.getString(strRes);
				}
				if (platform instanceof SocializationCustomPlatform.SocializationPlatform) {
					SocializationCustomPlatform.SocializationPlatform sp =
							(SocializationCustomPlatform.SocializationPlatform) platform;
					return sp.getName();
				}
				return "";
			}
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Platform platform = getPlatform(position);
			// Authorization runs when it is forced or when no valid session exists; its outcome
			// comes back through the owner's listener callbacks. Otherwise the screen closes with
			// no result set.
			if (owner.forceAuthorize || !platform.isAuthValid()) {
				platform.setPlatformActionListener(owner);
				platform.authorize();
			} else {
				owner.finish();
			}
		}

		private boolean isAllowedPlatform(String platform) {
			// Leaves out a fixed set of platform names; any name not listed, including null, is
			// allowed.
			return  !("WechatMoments".equals(platform) ||
					"WechatFavorite".equals(platform) ||
					"ShortMessage".equals(platform) ||
					"Email".equals(platform) ||
					"Pinterest".equals(platform) ||
					"Yixin".equals(platform) ||
					"YixinMoments".equals(platform) ||
					"Line".equals(platform) ||
					"Bluetooth".equals(platform) ||
					"WhatsApp".equals(platform) ||
					"BaiduTieba".equals(platform) ||
					"Laiwang".equals(platform) ||
					"LaiwangMoments".equals(platform) ||
					"Alipay".equals(platform) ||
					"FacebookMessenger".equals(platform));
		}
	}

}
