package cn.sharesdk.socialization.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.socialization.QuickCommentBar;
import cn.sharesdk.socialization.likes.SocializationPrefs;

/**
 * The host's part: starts the framework, points the comment service at the server given as the
 * "serverUrl" extra, and shows a quick comment bar for one topic with a share dialog.
 */
public class ExampleActivity extends Activity {
	public static final String TOPIC_ID = "example-topic";
	QuickCommentBar bar;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any ShareSDK.getService call in this process, including those the bar makes.
		ShareSDK.initSDK(this, "example-app-key");
		// Stored before the bar is created and given its topic, so the bar's requests go to the
		// server named in the extra.
		SocializationPrefs.getInstance(this).putString("serverUrl", getIntent().getStringExtra("serverUrl"));

		OnekeyShare share = new OnekeyShare();
		share.setText("Have a look at this topic");
		bar = new QuickCommentBar(this);
		bar.setOnekeyShare(share);
		bar.setTopic(TOPIC_ID, "An example topic", "http://example.com/topic", null);

		FrameLayout root = new FrameLayout(this);
		// Full width and only as tall as the bar needs, pinned to the bottom of the frame.
		root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);
	}
}
