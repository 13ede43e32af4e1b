/*
 * Checks once for an app update. When the stored flag under UPDATE_CHECKED_KEY is unset, it posts
 * the package name and device id to the update endpoint on a background thread. A successful
 * response is parsed into the static updateInfo, and the main handler is sent a refresh message so
 * other code can act on it. The flag is only read here.
 */
package org.talvolio.android.bs;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;

import callback.RequestCallback;
import http.Response;
import json.JsonParser;
import app.labels.LabelTable;
import app.labels.StringDecoder;
import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.UpdateInfo;
import app.player.AppConstants;
import app.player.PlayerHandler;
import util.FileUtils;

public class UpdateChecker {
	public static UpdateInfo updateInfo;

	public UpdateChecker() {}

	public void checkForUpdate() {
		// The default false means a missing flag lets the check run.
		boolean updateChecked = FileUtils.readBoolean(BSConfig.UPDATE_CHECKED_KEY, false);
		if(updateChecked) return;
		final String url = BSUser.getUrl(BSUser.ApiType.UPDATE);
		StringDecoder.decode(8134039034135895769L, LabelTable.labels);
		StringDecoder.decode(8134038995481190105L, LabelTable.labels);
		// An empty URL skips the request entirely.
		if(!url.isEmpty()) {
			new Thread() {
				@Override
				public void run() {
					try {
						Request request = new PostRequest<>(url, 0);
						request.headers.remove(StringDecoder.decode(8134039197344653017L, LabelTable.labels));
						request.headers.put(StringDecoder.decode(8134039150100012761L, LabelTable.labels), AppInfo.userAgent);
						request.tag = this;
						request.cacheMode = CacheMode.NO_CACHE;
						// The empty boolean array fills the method's trailing varargs parameter.
						request.params.put(StringDecoder.decode(8134039102855372505L, LabelTable.labels), AppInfo.packageName, new boolean[0]);
						request.params.put(StringDecoder.decode(8134039068495634137L, LabelTable.labels), AppConstants.deviceId, new boolean[0]);
						request.execute(new RequestCallback() {
							@Override
    						public void onSuccess(Response<String> response) {
    							try {
									// A non-successful response jumps to the catch, leaving
									// updateInfo and the UI untouched.
									if(!response.isSuccessful()) throw new Exception();
									StringDecoder.decode(8134039377733279449L, LabelTable.labels);
									StringDecoder.decode(8134039339078573785L, LabelTable.labels);
									// Static, so the result stays readable after this checker
									// instance is gone; the refresh message is sent only after it
									// is set.
									updateInfo = JsonParser.parseObject(response.body, UpdateInfo.class);
									TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_REFRESH);
				    			} catch (Exception e) {
					    			e.printStackTrace();
				    			}
    						}
				    	});
					} catch (Exception e) {
			    		e.printStackTrace();
					}
				}
			}.start();
		}
	}

	public UpdateChecker(int i) {}
}
