/*
 * Drives a pull-to-refresh comment list for one topic: a title row, a sort bar, the loaded
 * comments and, while more exist, a loading row. A per-adapter HandlerThread worker reads pages
 * from CommentListCache, sends likes and publishes replies. Results return through UIHandler to
 * handleMessage on the UI thread, which resets or extends the list. In each request, arg1 names
 * the UI case that will handle the reply, and obj carries the adapter, whose fields the worker
 * reads directly. Item views draw each comment's quoted reply floors and fold long stacks. The
 * floating and inline sort bars are kept on the same tab.
 */
package cn.sharesdk.socialization.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.socialization.Comment;
import cn.sharesdk.socialization.CommentFilter;
import cn.sharesdk.socialization.CommentListener;
import cn.sharesdk.socialization.Socialization;
import cn.sharesdk.socialization.likes.SocializationDao;
import cn.sharesdk.socialization.likes.SocializationPrefs;

import com.mob.tools.FakeActivity;
import com.mob.tools.gui.AsyncImageView;
import com.mob.tools.gui.BitmapProcessor;
import com.mob.tools.gui.PullToRequestListAdapter;
import com.mob.tools.gui.PullToRequestView;
import com.mob.tools.gui.Scrollable;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows by position: 0 is the topic title, 1 the inline sort bar, 2 to comments.size()+1 the
 * comments, then a single loading row that exists only while hasMore is true.
 */
public class CommentCallback extends PullToRequestListAdapter implements Callback {
	/**
	 * Started in the constructor and kept until release quits it.
	 */
	private CommentWorker worker;
	private RefreshHeaderView header;
	private TextView emptyView;
	private LinearLayout loadingFooter;
	private TopicTitle titleView;
	private PassThroughLayout container;
	/**
	 * Shown in the title row and sent with likes, replies and the comment dialog. setContentInfo
	 * must run before any load, because it also creates dataSource.
	 */
	private String contentId, title, publishTime, author;
	/**
	 * Comments shown so far, in list order. Each first-page result replaces the list, and later
	 * pages are appended to it.
	 */
	private ArrayList comments;
	private CommentTabView sortBar;
	private CommentTabView floatingSortBar;
	/**
	 * Per adapter position, how many leading reply floors to show for a comment with more than 4
	 * floors; 0 means not yet bound. Entries 0 and 1 belong to the header rows and stay unused.
	 */
	private int[] foldCounts;
	private CommentPopupView replyBar;
	/**
	 * loading blocks overlapping next-page requests; hasMore adds the loading row to getCount.
	 */
	private boolean loading, hasMore;
	private boolean commentEnabled = true;
	private CommentListCache dataSource;
	private OnekeyShare oneKeyShare;
	private CommentFilter filter;
	/**
	 * language stays "zh" until the first page arrives and loadTranslations reads the device
	 * locale.
	 */
	private JSONObject translations = null;
	private String language = "zh";
	/**
	 * -1 until a first-page result sets it to 0.
	 */
	private int page = -1;
	private boolean autoLoadMore = true;
	private String publishContent, publishTopicId, publishTopicTitle;

	public CommentCallback(PullToRequestView parent) {
		super(parent);
		worker = new CommentWorker();
		// The default divider is replaced with an empty drawable of height 0, since each item view
		// draws its own 1-pixel line.
		getListView().setDivider(new ColorDrawable());
		getListView().setDividerHeight(0);
	}

	public void setCommentEnabled(boolean enabled) {
		this.commentEnabled = enabled;
		// The reply bar exists only after getBodyView has run; when it is created there, it takes
		// the stored flag.
		if (replyBar != null) {
			replyBar.setAllowComment(commentEnabled);
		}
	}

	public CommentListCache getDataSource() {
		return dataSource;
	}

	@Override
	public Scrollable getBodyView() {
		// Built once. Children are added in drawing order: the floating sort bar above the list,
		// the reply bar overlay above both, the empty text on top. PassThroughLayout never
		// intercepts touches, so the list under them still scrolls.
		if (container == null) {
			container = new PassThroughLayout(getParent().getContext());
			View bodyView = (View) super.getBodyView();
			RelativeLayout.LayoutParams lp
					= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			container.addView(bodyView, lp);

			OnClickListener l = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sortBar != null) {
						// Both bars are kept on the same tab because getSortMode reads only the
						// floating one.
						sortBar.setSelectedTab(floatingSortBar.getSelectedTab());
					}

					// Worker case 3 without arg2 fetches page 0 of the chosen tab and replies with
					// arg1 0, so handleMessage replaces the list rather than appending.
					Message msg = new Message();
					msg.what = 3;
					msg.arg1 = 1;
					msg.obj = CommentCallback.this;
					worker.handler.sendMessage(msg);
				}
			};
			floatingSortBar = new CommentTabView(getParent().getContext(), l);
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			container.addView(floatingSortBar, lp);

			// Hidden until a comment row or floor is tapped.
			replyBar = new CommentPopupView(getParent().getContext());
			replyBar.setAllowComment(commentEnabled);
			replyBar.hide();
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			container.addView(replyBar, lp);

			// Its visibility is set by each page result: shown when the list is empty, gone
			// otherwise.
			emptyView = new TextView(getContext());
			int resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_empty");
			if (resId > 0) {
				emptyView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
			}
			resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_comment_list_is_empty");
			if (resId > 0) {
				emptyView.setText(resId);
			}
			emptyView.setTextColor(0xffb5b5b5);
			emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			emptyView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CommentDialog dialog = new CommentDialog();
					dialog.setTopic(contentId, title);
					dialog.setShowOtherAccounts(commentEnabled);
					dialog.showForResult(getContext(), null, new FakeActivity() {
						@Override
						public void onResult(HashMap<String, Object> data) {
							// A null map or a missing "comment" entry means nothing was posted, so
							// the list is left alone.
							if (data == null) {
								return;
							}
							Object obj = data.get("comment");
							if (obj == null) {
								return;
							}

							Comment comment = (Comment) obj;
							CommentListView listView = (CommentListView) CommentCallback.this.getParent();
							// The new comment is added to the list view, then the first page is
							// loaded again.
							listView.addComment(comment);
							listView.loadComments();
						}
					});
				}
			});
			container.addView(emptyView, lp);
		}
		return container;
	}

	public void setOneKeyShare(OnekeyShare share) {
		this.oneKeyShare = share;
	}

	public void setFilter(CommentFilter filter) {
		this.filter = filter;
	}

	public void reloadComments() {
		getParent().performPullingDown(false);

		// Worker case 1 reads the local cache. arg1 1 makes the reply UI case 1 with the first
		// page; arg2 2 is the UI case used when the cache cannot be loaded, which starts a network
		// refresh.
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = 1;
		msg.arg2 = 2;
		msg.obj = this;
		worker.handler.sendMessage(msg);
	}

	public void setContentInfo(String contentId, String title, String publishTime, String author) {
		this.contentId = contentId;
		this.title = title;
		this.publishTime = publishTime;
		this.author = author;
		// A fresh cache per content id; any earlier cache object is dropped.
		dataSource = new CommentListCache(getContext(), contentId);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			if (titleView == null) {
				titleView = new TopicTitle(parent.getContext());
				titleView.setTitle(title);
				titleView.setPublishTime(publishTime);
				titleView.setAuthor(author);
				titleView.measure(0, 0);
			}
			return titleView;
		} else if (position == 1) {
			if (sortBar == null) {
				OnClickListener l = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (floatingSortBar != null) {
							floatingSortBar.setSelectedTab(sortBar.getSelectedTab());
						}

						Message msg = new Message();
						msg.what = 3;
						msg.arg1 = 1;
						msg.obj = CommentCallback.this;
						worker.handler.sendMessage(msg);
					}
				};
				sortBar = new CommentTabView(parent.getContext(), l);
			}

			// A negative top means the inline bar has scrolled partly out of view, so the floating
			// copy stands in for it.
			floatingSortBar.setVisibility(sortBar.getTop() < 0 ? View.VISIBLE : View.INVISIBLE);
			return sortBar;
		} else if (position >= comments.size() + 2) {
			if (loadingFooter == null) {
				loadingFooter = new LinearLayout(getContext());
				loadingFooter.setOrientation(LinearLayout.VERTICAL);
				LinearLayout loadingRow = new LinearLayout(getContext());
				LinearLayout.LayoutParams lp
						= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				loadingFooter.addView(loadingRow, lp);
				ProgressBar pBar = new ProgressBar(getContext());
				int pBarSize = ResHelper.dipToPx(getContext(), 32);
				lp = new LinearLayout.LayoutParams(pBarSize, pBarSize);
				lp.gravity = Gravity.CENTER_VERTICAL;
				loadingRow.addView(pBar, lp);

				TextView loadingText = new TextView(parent.getContext());
				int resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_loading_next");
				if (resId > 0) {
					loadingText.setText(resId);
				}
				loadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				loadingText.setGravity(Gravity.CENTER);
				int padding = ResHelper.dipToPx(getContext(), 10);
				loadingText.setPadding(padding, padding, padding, padding);
				loadingText.setTextColor(0xff000000);
				lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				loadingRow.addView(loadingText, lp);
				// The way to load more when autoLoadMore is false.
				loadingFooter.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadNextPage();
					}
				});
			}

			// The loading row is only counted while hasMore is true, so binding it pulls the next
			// page, or tapping it when auto loading is off. loadNextPage ignores repeat calls while
			// a load is running.
			if (autoLoadMore) {
				loadNextPage();
			}
			return loadingFooter;
		} else {
			// The recycled view may be the title, sort bar or loading row, none of which is a
			// CommentItemView, so a new item view is made instead of casting.
			if (convertView == null
					|| convertView.equals(titleView)
					|| convertView.equals(sortBar)
					|| convertView.equals(loadingFooter)) {
				convertView = new CommentItemView(this);
			}
			((CommentItemView) convertView).bind(position);
			return convertView;
		}
	}

	public long getItemId(int position) {
		// The comment index; the two header rows give -2 and -1.
		return position - 2;
	}

	public Object getItem(int position) {
		return getComment(position);
	}

	public Comment getComment(int position) {
		if (position < 2) {
			return null;
		}

		// Position 2 maps to index 0.
		return comments == null ? null : (Comment) comments.get(position - 2);
	}

	public Object getSortMode() {
		// Read by the worker thread as well. Before the floating bar exists, the hot tab is
		// assumed.
		return floatingSortBar == null ? CommentTabView.HOT_TAG : floatingSortBar.getSelectedTab();
	}

	public boolean hasMore() {
		return hasMore;
	}

	public int getCount() {
		// Example: 25 comments with more to come gives 28 rows: title, bar, 25 comments and the
		// loading row.
		if (hasMore) {
			return comments == null ? 3 : comments.size() + 3;
		} else {
			return comments == null ? 2 : comments.size() + 2;
		}
	}

	public View getHeaderView() {
		if (header == null) {
			// Created on first request. onPullDown, onRefresh and onReversed call header directly,
			// so this must run before them.
			header = new RefreshHeaderView(getContext(), contentId);
		}
		return header;
	}

	public void onPullDown(int progress) {
		header.setPullProgress(progress);
	}

	public void onRefresh() {
		header.showRefreshing();
		// Without setContentInfo there is no cache to refresh, so the pull is ended at once.
		if (dataSource == null) {
			getParent().stopPulling();
			return;
		}

		// Worker case 2 refreshes the cache for the current tab. It replies as UI case 1 with arg1
		// 0, which resets the list.
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = 1;
		msg.obj = this;
		worker.handler.sendMessage(msg);
	}

	@Override
	public void onReversed() {
		super.onReversed();
		header.finishRefresh();
	}

	private void loadNextPage() {
		if (loading) {
			return;
		}
		if (!hasMore) {
			return;
		}

		// Every page-0 result sets page to 0, so the next call asks for page 1.
		page++;
		loading = true;

		Message msg = new Message();
		msg.what = 3;
		msg.arg1 = 1;
		// The worker echoes the page back as the reply's arg1. A value above 0 makes handleMessage
		// append rather than reset.
		msg.arg2 = page;
		msg.obj = this;
		worker.handler.sendMessage(msg);
	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1: { // Page loaded
				ArrayList comments = (ArrayList) msg.obj;
				// arg1 0 marks a first page: the list, the fold counts and the page counter start
				// over, so all unfolded floors fold again.
				if (msg.arg1 == 0) {
					this.comments = new ArrayList<Comment>();
					foldCounts = new int[100 + 2];
					page = 0;
				}
				// The cache serves pages of 10 from fetches of 15, so pages it holds but the list
				// has not shown count as more too.
				hasMore = dataSource.hasMore(getSortMode(), (page + 1) * 10);
				if (comments != null && comments.size() > 0) {
					this.comments.addAll(comments);
				}

				loading = false;
				// Grows by 100 once the comment count reaches the array length, copying old
				// counts. For example, 110 comments with length 102 gives a length of 202.
				if (this.comments.size() >= foldCounts.length) {
					int newLen = foldCounts.length + 100;
					int[] arr = new int[newLen];
					for (int i = 0, len = foldCounts.length; i < len; i++) {
						arr[i] = foldCounts[i];
					}
					foldCounts = arr;
				}

				if (this.comments.size() <= 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
				// Runs on every page result but fetches only while no translations are held.
				loadTranslations();
				notifyDataSetChanged();
			}
			break;
			case 2: { // Refresh
				onRefresh();
			}
			break;
			case 3: {
				// Shows the share-completed toast when the string resource exists.
				int resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_share_completed");
				if (resId > 0) {
					Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			case 4: { // Published: a Comment, or the Throwable that stopped it
				CommentListener listener = Socialization.getCommentListener();
				if (listener == null) {
					break;
				}
				if (msg.obj instanceof Throwable) {
					listener.onError((Throwable) msg.obj);
				} else if (((Comment) msg.obj).getStatus() == -1) {
					listener.onFail((Comment) msg.obj);
				} else {
					listener.onSuccess((Comment) msg.obj);
				}
			}
			break;
		}
		return false;
	}

	private void loadTranslations(){
		// If the region data comes back null, translations stays null and the next page result
		// tries again.
		if(translations == null){
			language = Locale.getDefault().getLanguage();
			Socialization socialization = ShareSDK.getService(Socialization.class);
			JSONArray regionlangData = socialization.getRegionlangData();
			if(regionlangData!=null){
				translations = regionlangData.optJSONObject(0);
			}
		}
	}

	private String translate(String region){
		// A "zh" locale shows regions as stored.
		if(language.equals("zh")){
			return region;
		}else{
			if(translations != null && !TextUtils.isEmpty(region)){
				// optString gives "" for a missing key, so a region with no translation shows as
				// empty text.
				return translations.optString(region.trim());
			}
			return region;
		}
	}
	public void onScroll(Scrollable view, int firstVisibleItem, int visibleItemCount, int totalCount) {
		if (floatingSortBar != null) {
			// The floating bar shows once the title row has scrolled past the top.
			floatingSortBar.setVisibility(firstVisibleItem >= 1 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public boolean isReplyBarShown() {
		return replyBar == null ? false : replyBar.isShown();
	}

	public void hideReplyBar() {
		if (replyBar != null) {
			replyBar.hide();
		}
	}

	/** true (the default) loads the next page when the loading row shows, false when it is tapped */
	public void setAutoLoadMore(boolean autoLoadMore) {
		this.autoLoadMore = autoLoadMore;
	}

	/** Ends the worker thread. */
	public void release() {
		// After the looper quits, later requests sent to worker.handler are not handled.
		worker.quit();
	}

	/**
	 * Stores what publish sends, so call it first.
	 */
	public void setPublishInfo(String content, String topicId, String topicTitle, String topicUrl) {
		publishContent = content;
		publishTopicId = topicId;
		publishTopicTitle = topicTitle;
	}

	/** Posts the publish info as a comment on the worker, with the account type of the last reply. */
	public void publish() {
		Message msg = new Message();
		msg.what = 5;
		msg.obj = this;
		worker.handler.sendMessage(msg);
	}

	public View getFooterView() {
		LinearLayout ll = new LinearLayout(getContext());
		// An empty footer with a minimum height of 10 pixels.
		ll.setMinimumHeight(10);
		return ll;
	}

	/**
	 * One background thread per adapter. Cases 1 to 3 fetch pages of 10, case 4 sends a like and
	 * case 5 publishes a comment.
	 */
	private static class CommentWorker extends HandlerThread implements Callback {
		/**
		 * Bound to this thread's looper; adapter methods post their requests here.
		 */
		private Handler handler;

		public CommentWorker() {
			super("CommentListPage");
			// start comes first because getLooper waits until the started thread has prepared its
			// looper.
			start();
			this.handler = new Handler(getLooper(), this);
		}

		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// Load first page
				case 1: {
					CommentCallback adapter = (CommentCallback) msg.obj;
					// If the cache cannot be loaded, only the fallback code in arg2 is sent back,
					// with no comments.
					if (adapter.dataSource.loadCache()) {
						ArrayList comments = null;
						Object itemTag = adapter.getSortMode();
						if (CommentTabView.HOT_TAG.equals(itemTag)) {
							comments = adapter.dataSource.getHotComments(0, 10);
						} else {
							comments = adapter.dataSource.getNewComments(0, 10);
						}

						Message message = new Message();
						// The request's arg1 becomes the reply's what. The reply's arg1 stays 0,
						// which marks a first page.
						message.what = msg.arg1;
						message.obj = comments;
						UIHandler.sendMessage(message, adapter);
					} else {
						UIHandler.sendEmptyMessage(msg.arg2, adapter);
					}
				}
				break;
				// Refresh
				case 2: {
					CommentCallback adapter = (CommentCallback) msg.obj;
					Object itemTag = adapter.getSortMode();
					// Fetches fresh data for the tab before page 0 is read from the cache.
					adapter.dataSource.refresh(itemTag);
					ArrayList comments = null;
					if (CommentTabView.HOT_TAG.equals(itemTag)) {
						comments = adapter.dataSource.getHotComments(0, 10);
					} else {
						comments = adapter.dataSource.getNewComments(0, 10);
					}

					Message message = new Message();
					message.what = msg.arg1;
					message.obj = comments;
					UIHandler.sendMessage(message, adapter);
				}
				break;
				// load next page
				case 3: {
					long startTime = System.currentTimeMillis();
					CommentCallback adapter = (CommentCallback) msg.obj;
					// arg2 is 0 for tab clicks, which yields a fresh first page.
					int page = msg.arg2;
					Object itemTag = adapter.getSortMode();
					ArrayList comments = null;
					if (CommentTabView.HOT_TAG.equals(itemTag)) {
						comments = adapter.dataSource.getHotComments(page, 10);
					} else {
						comments = adapter.dataSource.getNewComments(page, 10);
					}

					Message message = new Message();
					message.what = msg.arg1;
					message.arg1 = page;
					message.obj = comments;

					// The reply is held until 500 ms after the fetch began, keeping the loading
					// row up. A 120 ms fetch gives a 380 ms delay; a 700 ms fetch gives -200, so
					// the reply is sent at once.
					startTime = 500 + startTime - System.currentTimeMillis();
					if (startTime > 0) {
						UIHandler.sendMessageDelayed(message, startTime, adapter);
					} else {
						UIHandler.sendMessage(message, adapter);
					}
				}
				break;
				// Like
				case 4: {
					Object[] objs = (Object[]) msg.obj;
					Comment comment = (Comment)objs[0];
					CommentCallback adapter = (CommentCallback) objs[1];
					try {
						Socialization socialization = ShareSDK.getService(Socialization.class);
						String result = socialization.likeComment(adapter.contentId, adapter.title, comment.getId());
						JSONObject resultJo = new JSONObject(result);
						int status = resultJo.optInt("status");
						// likeComment returns a JSON string; status 200 is treated as success.
						if (status == 200) {
							if (Socialization.getLikeListener() != null) {
								Socialization.getLikeListener().onSuccess(adapter.contentId, adapter.title, comment.getId());
							}
							adapter.dataSource.addNewComment(comment);
						} else {
							if (Socialization.getLikeListener() != null) {
								Socialization.getLikeListener().onFail(adapter.contentId, adapter.title, comment.getId(), result);
							}
							// Throwing skips insertPostId, so only a successful like records the
							// id, and a later tap can send the like again.
							throw new Throwable(result);
						}
						// 保存已经点赞的commentId
						SocializationDao.insertPostId(adapter.getContext(), comment.getId());
					} catch (Throwable t) {
						// Errors are printed and dropped; the UI gets no reply for likes.
						t.printStackTrace();
					}
				}
				break;
				// Publish
				case 5: {
					CommentCallback adapter = (CommentCallback) msg.obj;
					Message result = new Message();
					// Always answered as UI case 4, with obj holding either the Comment or the
					// Throwable.
					result.what = 4;
					try {
						Socialization socialization = ShareSDK.getService(Socialization.class);
						// The account type comes from the saved platform id.
						int type = SocializationPrefs.getInstance(adapter.getContext()).getPlatId();
						Comment comment = socialization.replyTopic(type, adapter.publishTopicId,
								adapter.publishTopicTitle, adapter.publishContent);
						result.obj = comment;
						// A posted comment goes to the top of the new list, and the first page of
						// the selected tab is shown again.
						if (comment.getStatus() != -1) {
							CommentListView listView = (CommentListView) adapter.getParent();
							listView.addComment(comment);
							listView.loadComments();
						}
					} catch (Throwable t) {
						result.obj = t;
					}
					UIHandler.sendMessage(result, adapter);
				}
				break;
			}
			return false;
		}
	}

	private static class PassThroughLayout extends RelativeLayout implements Scrollable {

		public PassThroughLayout(Context context) {
			super(context);
		}

		/**
		 * Returning false leaves every touch to the children and the list body.
		 */
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return false;
		}

	}

	/**
	 * One quoted reply inside a comment row, or, when folded, a bold "click to unfold" marker.
	 * Tapping the marker shows 4 more floors; tapping a reply opens the reply bar.
	 */
	private static class CommentFloorView extends RelativeLayout implements OnClickListener {
		private Comment comment;
		private TextView indexView, nickView, contentView;
		private CommentItemView itemView;
		private boolean folded;
		/**
		 * In folded mode, the adapter position of the owning comment row, used as the foldCounts
		 * index.
		 */
		private int floorIndex;
		private int[] foldCounts;

		public CommentFloorView(CommentItemView itemView) {
			super(itemView.getContext());
			this.itemView = itemView;
			Context context = itemView.getContext();

			// 楼层
			indexView = new TextView(context);
			// Ids give the RelativeLayout rules anchors, so the nickname stays left of the floor
			// number and the content sits below it.
			indexView.setId(1);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_TOP);
			lp.addRule(ALIGN_PARENT_RIGHT);
			indexView.setTextColor(0xffa2a2a2);
			indexView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			addView(indexView, lp);

			// 昵称
			nickView = new TextView(context);
			nickView.setId(2);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_LEFT);
			lp.addRule(ALIGN_PARENT_TOP);
			lp.addRule(LEFT_OF, indexView.getId());
			nickView.setSingleLine();
			nickView.setTextColor(0xff415275);
			nickView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			addView(nickView, lp);

			// 内容
			contentView = new TextView(context);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_LEFT);
			lp.addRule(ALIGN_PARENT_RIGHT);
			lp.addRule(BELOW, nickView.getId());
			lp.topMargin = ResHelper.dipToPx(context, 6);
			contentView.setTextColor(0xff383838);
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			addView(contentView, lp);

			setOnClickListener(this);
		}

		public void bind(Comment comment, int total, int index) {
			// -1 and null are unused when not folded.
			bindFolded(comment, total, index, false, -1, null);
		}

		public void bindFolded(Comment comment, int total, int index,
				boolean folded, int floorIndex, int[] foldCounts) {
			this.comment = comment;
			// The background piece matches the floor's place in the stack.
			setBackgroundResource(getBackgroundRes(getBackgroundType(total, index)));
			int padding = ResHelper.dipToPx(getContext(), 8);
			setPadding(padding, padding, padding, padding);

			// The assignment both stores the flag and chooses the branch.
			if (this.folded = folded) { // Folded
				this.floorIndex = floorIndex;
				this.foldCounts = foldCounts;

				indexView.setVisibility(View.GONE);
				nickView.setVisibility(View.GONE);
				contentView.setTypeface(Typeface.DEFAULT_BOLD);
				int resId = ResHelper.getStringRes(getContext(), "ssdk_socialization_click_to_unfold");
				if (resId > 0) {
					contentView.setText(resId);
				}
				contentView.setGravity(Gravity.CENTER_HORIZONTAL);
			} else {// Not Folded
				indexView.setVisibility(View.VISIBLE);
				nickView.setVisibility(View.VISIBLE);
				contentView.setTypeface(Typeface.DEFAULT);
				contentView.setGravity(Gravity.LEFT);
				// Floor numbers shown are 1-based.
				indexView.setText(String.valueOf(index + 1));
				// A floor id missing from the cache gives a null comment, and the name and text
				// are then left unset.
				if(this.comment!=null){
					nickView.setText(this.comment.getNickName(getContext()));
					contentView.setText(this.comment.getContent(getContext()));
				}
			}
		}

		private int getBackgroundType(int total, int index) {
			// Example with 5 floors: index 0 gives 1 (first), index 4 gives 3 (end), index 2 gives
			// 2 (middle); a single floor gives 0.
			if (total == 1) {
				return 0;
			} else if (index == 0) {
				return 1;
			} else if (index == total - 1) {
				return 3;
			} else {
				return 2;
			}
		}

		private int getBackgroundRes(int type) {
			switch (type) {
				case 0: {
					return ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_floor_sgl");
				}
				case 1: {
					return ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_floor_1st");
				}
				case 2: {
					return ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_floor_mid");
				}
				case 3: {
					return ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_floor_end");
				}
				default: {
					// 0 clears the background when passed to setBackgroundResource.
					return 0;
				}
			}
		}

		@Override
		public void onClick(View v) {
			if (folded) {
				// Adds 4 and rebinds the owning row, which rebuilds all its floors; bind caps the
				// count at the floor total.
				foldCounts[floorIndex] += 4;
				itemView.bind(floorIndex);
			} else {
				if (itemView.adapter.replyBar != null && comment != null
						&& comment.getStatus() == 1) {
					itemView.adapter.replyBar.show(comment, itemView.adapter.contentId,
							itemView.adapter.title, itemView.adapter);
				}
			}
		}
	}

	/**
	 * One comment row: avatar, verify badge, name, time, region, like count, the reply floors and
	 * then the comment text. Tapping the row opens the reply bar; tapping the like count sends a
	 * like.
	 */
	private static class CommentItemView extends RelativeLayout implements OnClickListener {
		private AsyncImageView icon;
		private ImageView level;
		private TextView nickView, timeView, regionView;
		private TextView likeView;
		private TextView contentView;
		private LinearLayout floorsLayout;
		private CommentCallback adapter;
		private Comment comment;

		public CommentItemView(CommentCallback adapter) {
			super(adapter.getContext());

			setOnClickListener(this);
			this.adapter = adapter;
			Context context = adapter.getContext();

			// 用户头像
			icon = new AsyncImageView(context);
			// Ids anchor the layout rules: icon 1, name 2, time 3, floors 4, content 5. regionView
			// needs none because nothing is placed relative to it.
			icon.setId(1);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ResHelper.dipToPx(context, 32), ResHelper.dipToPx(context, 32));
			int padding8 = ResHelper.dipToPx(context, 8);
			lp.leftMargin = padding8;
			lp.topMargin = ResHelper.dipToPx(context, 14);
			addView(icon, lp);

			// 加V标识
			level = new ImageView(context);
			int resId = ResHelper.getBitmapRes(context, "ssdk_social_vip");
			if (resId > 0) {
				level.setImageResource(resId);
			}
			level.setVisibility(View.INVISIBLE);
			lp = new RelativeLayout.LayoutParams(
					ResHelper.dipToPx(context, 12), ResHelper.dipToPx(context, 12));
			lp.addRule(ALIGN_RIGHT, icon.getId());
			lp.addRule(ALIGN_BOTTOM, icon.getId());
			addView(level, lp);

			// 用户昵称
			nickView = new TextView(context);
			nickView.setId(2);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_RIGHT);
			lp.addRule(ALIGN_TOP, icon.getId());
			int padding6 = ResHelper.dipToPx(context, 6);
			lp.leftMargin = padding6;
			lp.rightMargin = padding8;
			lp.addRule(RIGHT_OF, icon.getId());
			nickView.setSingleLine();
			nickView.setTextColor(0xff415275);
			nickView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			addView(nickView, lp);

			// 评论发布时间
			timeView = new TextView(context);
			timeView.setId(3);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_BOTTOM, icon.getId());
			lp.leftMargin = padding6;
			lp.addRule(RIGHT_OF, icon.getId());
			timeView.setTextColor(0xffa2a2a2);
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			addView(timeView, lp);

			// 发布地区
			regionView = new TextView(context);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_BOTTOM, icon.getId());
			lp.leftMargin = ResHelper.dipToPx(context, 15);
			lp.addRule(RIGHT_OF, timeView.getId());
			regionView.setTextColor(0xffa2a2a2);
			regionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			addView(regionView, lp);

			// 喜欢数
			likeView = new TextView(context);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_BOTTOM, icon.getId());
			lp.leftMargin = padding6;
			lp.addRule(ALIGN_RIGHT, nickView.getId());
			likeView.setTextColor(0xffa2a2a2);
			likeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			likeView.setCompoundDrawablePadding(padding6);
			resId = ResHelper.getBitmapRes(context, "ssdk_social_cl_unlike");
			if (resId > 0) {
				likeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
			}
			likeView.setOnClickListener(this);
			addView(likeView, lp);

			// 楼层容器
			floorsLayout = new LinearLayout(context);
			floorsLayout.setId(4);
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_RIGHT);
			lp.addRule(BELOW, icon.getId());
			lp.leftMargin = lp.topMargin = lp.rightMargin = padding8;
			lp.addRule(RIGHT_OF, icon.getId());
			floorsLayout.setOrientation(LinearLayout.VERTICAL);
			floorsLayout.setVisibility(View.GONE);
			addView(floorsLayout, lp);

			// 评论内容
			contentView = new TextView(context);
			contentView.setId(5);
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_RIGHT);
			lp.addRule(BELOW, floorsLayout.getId());
			lp.leftMargin = lp.topMargin = lp.rightMargin = padding8;
			lp.addRule(RIGHT_OF, icon.getId());
			contentView.setTextColor(0xff383838);
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			addView(contentView, lp);

			// 分割线
			View divider = new View(context);
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			lp.addRule(BELOW, contentView.getId());
			lp.topMargin = ResHelper.dipToPx(context, 14);
			divider.setBackgroundColor(0xffd8d8d8);
			addView(divider, lp);
		}

		/**
		 * position is the adapter position (2 or more) and also indexes adapter.foldCounts.
		 */
		public void bind(int position) {
			comment = adapter.getComment(position);
			// During a fling, only an already cached bitmap or the default icon is used, so no
			// download starts.
			if (adapter.isFling()) { // Quick scroll
				Bitmap bm = BitmapProcessor.getBitmapFromCache(comment.getIcon());
				if (bm != null && !bm.isRecycled()) {
					icon.setImageBitmap(bm);
				} else {
					int resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_default_icon");
					if (resId > 0) {
						icon.execute(null, resId);
					}
				}
			} else { // Normal scroll or still
				int resId = ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_default_icon");
				if (resId > 0) {
					icon.execute(comment.getIcon(), resId);
				}
			}
			// The badge shows only for verify type 1.
			level.setVisibility(comment.getVerifyType() == 1 ? View.VISIBLE : View.INVISIBLE);
			nickView.setText(comment.getNickName(getContext()));
			Socialization socialization = ShareSDK.getService(Socialization.class);
			timeView.setText(socialization.timeToStr(comment.getPublishTime()));
			String region = adapter.translate(comment.getRegion());
			if(TextUtils.isEmpty(region)){
				regionView.setText("");
			}else{
				regionView.setText(region);
			}
			likeView.setText(String.valueOf(comment.getLikeCount()));
			int[] resIds = {
					ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_like"),
					ResHelper.getBitmapRes(getContext(), "ssdk_social_cl_unlike"),
			};
			// Chooses the filled or empty heart by whether the user liked it; a missing resource
			// keeps the current drawable.
			int resId = comment.isMyLike() ? resIds[0] : resIds[1];
			if (resId > 0) {
				likeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
			}
			contentView.setText(comment.getContent(getContext()));

			if (comment.getFloors() != null && comment.getFloors().size() > 0) {
				floorsLayout.setVisibility(View.VISIBLE);
				int total = comment.getFloors().size();
				// At most 100 floors are considered.
				if (total > 100) {
					total = 100;
				}

				int[] foldCounts = null;
				// Example with 10 floors: first bind shows floors 0 to 2, a marker, and floor 9.
				// One tap makes it 7: floors 0 to 6, marker, floor 9. A second tap makes 11,
				// capped to 10, so all ten show.
				if (total > 4) { // Folding
					foldCounts = adapter.foldCounts;
					if (foldCounts[position] <= 0) { // 1st time
						foldCounts[position] = 3;
					} else if (foldCounts[position] > total) { // all displayed
						foldCounts[position] = total;
					}
				}

				int count = foldCounts == null ? total : foldCounts[position];
				// The row is recycled, so the old floors are removed before new ones are added.
				floorsLayout.removeAllViews();
				for (int i = 0; i < count; i++) {
					CommentFloorView floorView = new CommentFloorView(this);
					floorView.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					floorsLayout.addView(floorView);
					floorView.bind(adapter.dataSource.getComment((String) comment.getFloors().get(i)), total, i);
				}

				if (total > 4) { // Folding
					// The marker appears only when at least two floors are hidden. When count is
					// total-1, the last-floor step below fills the gap.
					if (count < total - 1) { // Unfold items for 3 time
						CommentFloorView floorView = new CommentFloorView(this);
						floorView.setLayoutParams(new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						floorsLayout.addView(floorView);
						floorView.bindFolded(null, total, count, true, position, foldCounts);
					}

					// While folded, the final floor is always kept visible after the marker.
					if (count < total) { // Display last floor
						CommentFloorView floorView = new CommentFloorView(this);
						floorView.setLayoutParams(new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						floorsLayout.addView(floorView);
						floorView.bind(adapter.dataSource.getComment(
								(String) comment.getFloors().get(total - 1)), total, total - 1);
					}
				}
			} else {
				floorsLayout.setVisibility(View.GONE);
				floorsLayout.removeAllViews();
			}
		}

		@Override
		public void onClick(View v) {
			if (v.equals(likeView)) {
				if (comment != null) {
					// Only comments with status 1 can be liked or replied to.
					if (comment.getStatus() != 1) {
						return;
					}
					// Marked liked even when the id was already recorded.
					comment.setMyLike(true);
					String commentId = comment.getId();
					// The DAO holds ids of earlier successful likes. Only an unseen id raises the
					// shown count by one and sends worker case 4.
					if (!SocializationDao.containsPostId(getContext(), commentId)) {
						comment.setLikeCount(comment.getLikeCount() + 1);
						adapter.notifyDataSetChanged();
						Message msg = new Message();
						msg.what = 4;
						msg.obj = new Object[]{comment, adapter};
						adapter.worker.handler.sendMessage(msg);
					}
				}
			} else {
				if (adapter.replyBar != null && comment!=null) {
					if (comment.getStatus() != 1) {
						return;
					}
					// Share and filter settings are handed over on every show, since the reply bar
					// is shared by all rows.
					adapter.replyBar.setOnekeyShare(adapter.oneKeyShare);
					adapter.replyBar.setCommentFilter(adapter.filter);
					adapter.replyBar.show(comment, adapter.contentId, adapter.title, adapter);
				}
			}
		}
	}

}
