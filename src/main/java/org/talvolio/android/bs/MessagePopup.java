/*
 * Fetches server messages on a background thread and shows them together in a popup near the
 * top-right of the container for ten seconds. showMessages starts a MessageFetcher. On success,
 * the fetcher joins every message's content and calls showPopup, but only while this instance's
 * popup field is still null. The popup is dismissed after the delay but the field is not reset, so
 * each instance shows at most one popup.
 */
package org.talvolio.android.bs;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.base.Request;
import com.newbraz.p2p.R;

import java.util.List;

import callback.RequestCallback;
import http.Response;
import json.JsonParser;
import app.labels.LabelTable;
import app.labels.StringDecoder;
import org.talvolio.android.beans.MessageInfo;
import styling.ViewStyler;
import util.FileUtils;

public class MessagePopup {
	public FrameLayout container;
	public PopupWindow popup;
	
	public MessagePopup(FrameLayout container) {
		this.container = container;
	}
	public void showMessages(Context ctx) {
		String url = BSUser.getUrl(BSUser.ApiType.MESSAGES);
		new MessageFetcher(url, ctx).start();
	}
	public final void showPopup(String msg, Context ctx) {
		View v = View.inflate(ctx, R.layout.layout_bsmessage1, null);
		ViewStyler.applyStyle(v, 3, 2);
		// Width is scaled from 530 px at a 1920 px reference. For example, a 1280 px screen gives
		// 530*1280/1920 = 353 px. Multiplying before dividing keeps integer division from
		// truncating the ratio.
		popup = new PopupWindow(v, 530 * AppInfo.screenWidth/1920, LayoutParams.WRAP_CONTENT);
		TextView title = popup.getContentView().findViewById(R.id.message_title);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, FileUtils.scaledPx(30));
		TextView body = popup.getContentView().findViewById(R.id.message_body);
		body.setTextSize(TypedValue.COMPLEX_UNIT_PX, FileUtils.scaledPx(28));
		body.setText(msg);
		popup.setAnimationStyle(R.style.anim_menu_bottombar);
		int[] location = new int[2];
		container.getLocationOnScreen(location);
		// Top-right corner of the container's window, 20 px in from the right and 60 px down
		popup.showAtLocation(container, Gravity.TOP|Gravity.RIGHT, 20, 60);
	}
	public class MessageFetcher extends Thread {
		public final String url;
		public final Context ctx;
	
		public MessageFetcher(String url, Context ctx) {
			this.url = url;
			this.ctx = ctx;
		}
		@Override
		public void run() {
			try {
				StringDecoder.decode(8134040030568308441L, LabelTable.labels);
				StringDecoder.decode(8134040004798504665L, LabelTable.labels);
				// An empty URL ends the thread without any request.
				if(url.isEmpty()) return;
				Request request = new GetRequest<>(url, 0);
				request.headers.remove(StringDecoder.decode(8134039871654518489L, LabelTable.labels));
				request.headers.put(StringDecoder.decode(8134039824409878233L, LabelTable.labels), AppInfo.userAgent);
				request.tag = this;
				request.cacheMode = CacheMode.NO_CACHE;
				request.execute(new RequestCallback() {
					@Override
					public void onError(Response<String> response) {}

					@Override
					public void onSuccess(Response<String> response) {
						try {
							StringDecoder.decode(8134040206661967577L, LabelTable.labels);
							StringDecoder.decode(8134040180892163801L, LabelTable.labels);
							List<MessageInfo> messages = JsonParser.parseList(response.body, MessageInfo.class);
							int size = messages.size();
							String content = null;
							if(size > 0) {
								for(int i = 0; i < size; i++) {
									MessageInfo info = messages.get(i);
									// The first content starts the text, and each later one is
									// appended after the separator string.
									if(content == null) content = info.content.init;
									else content += StringDecoder.decode(8134040039158243033L, LabelTable.labels) + info.content.init;
								}
							}
							if(content != null) {
								if(popup == null) {
									showPopup(content, ctx);
									// new Handler() binds to the Looper of the thread running this
									// callback, so the ten-second dismissal is posted to that
									// thread.
									new Handler().postDelayed(new Runnable() {
							  			@Override
							  			public void run() {
							  				popup.dismiss();
							  			}
									}, 10*1000);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
		    	});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
