/*
 * Loads the channel list, derives browsing groups from it, and keeps the results in static fields
 * that the rest of the app reads. loadChannels picks the source: offline mode skips loading, a
 * stored copy younger than the TTL is reused, and otherwise a background request fetches fresh
 * JSON. The JSON, from either source, goes through parseChannels, which merges resolution
 * variants, calls buildGroups and signals the main handler to continue. The favorites and watched
 * groups are refilled from history entries matched by channel title. Each refill ends in
 * refreshGroupCounts, which updates group sizes and notifies LiveFragment. The failure paths clear
 * the cache and send the channels-retry message.
 */
package org.talvolio.android.bs;

import android.content.Context;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.base.Request;
import com.newbraz.p2p.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import callback.RequestCallback;
import http.Response;
import json.JsonParser;
import app.labels.LabelTable;
import app.labels.StringDecoder;
import org.talvolio.android.SopApplication;
import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.beans.Group;
import org.talvolio.android.beans.HistoryBean;
import app.player.AppConstants;
import app.player.PlayerHandler;
import app.auth.LiveFragment;
import util.FileUtils;

public class ChannelRepository {
	/** List of all parsed channels */
	public static volatile List<ChannelBean> channels;
	/** Groups map keyed by group ID */
	public static volatile HashMap<Integer, Group> groups;
	/** Channel lookup map keyed by chId */
	public static volatile HashMap<Integer, ChannelBean> channelsById;
	public static int currentChannelId = BSConfig.NO_CHANNEL_ID;
	public static int currentGroupId = BSConfig.NO_CHANNEL_ID;
	public static String currentChannelName = StringDecoder.decode(8134040223841836761L, LabelTable.labels);
	public static String highlightedChannelName = StringDecoder.decode(8134040219546869465L, LabelTable.labels);
	public static boolean needsFullRefresh = true;
	public static boolean currentIsFavorite = false;
	public static int savedDateIndex = -1;
	public static String currentEpgId = StringDecoder.decode(8134040215251902169L, LabelTable.labels);
	public static int highlightedChannelId = BSConfig.NO_CHANNEL_ID;
	public static String selectedResolution = StringDecoder.decode(8134040210956934873L, LabelTable.labels);

	public ChannelRepository() {}

	/**
	 * Rebuilds channelsById and groups from channels. Both maps are replaced before the empty
	 * check, so an empty or null channel list leaves them empty rather than null. Insertion order
	 * sets the group order: watched, favorites, all, optional playback, search, then tag groups in
	 * the order they are first met. Any exception falls through to clearCache and is thrown on,
	 * so parseChannels reports the failure.
	 */
	public static void buildGroups() {
		try {
			Context ctx = SopApplication.getContext();
			// The fresh maps are stored into the volatile fields before they are filled, so
			// another thread reading them during this call can see them partly populated.
			channelsById = new LinkedHashMap<Integer, ChannelBean>();
			groups = new LinkedHashMap<Integer, Group>();
			if (!FileUtils.isNotEmptyList(channels))
				return;
			// Create Default Groups
			Group g = new Group();
			g.name = ctx.getString(R.string.group_watched);
			g.type = BSConfig.GROUP_WATCHED;
			g.count  = 0;
			g.channels = new ArrayList<ChannelBean>();
			groups.put(BSConfig.GROUP_WATCHED, g);
			g = new Group();
			g.name = ctx.getString(R.string.group_favorites);
			g.type = BSConfig.GROUP_FAVORITES;
			g.count  = 0;
			g.channels = new ArrayList<ChannelBean>();
			groups.put(BSConfig.GROUP_FAVORITES, g);
			g = new Group();
			g.name = ctx.getString(R.string.group_all);
			g.type = BSConfig.GROUP_ALL;
			g.count  = 0;
			g.channels = new ArrayList<ChannelBean>();
			groups.put(BSConfig.GROUP_ALL, g);
			// Show playback group
			if(AppConstants.playbackEnabled) {
				g = new Group();
				g.name = ctx.getString(R.string.group_playback);
				g.type = BSConfig.GROUP_PLAYBACK;
				g.count = 0;
				g.channels = new ArrayList<ChannelBean>();
				groups.put(BSConfig.GROUP_PLAYBACK, g);
			}
			g = new Group();
			g.name = ctx.getString(R.string.group_search);
			g.type = BSConfig.GROUP_SEARCH;
			g.count = 0;
			g.channels = new ArrayList<ChannelBean>();
			groups.put(BSConfig.GROUP_SEARCH, g);
			// A later channel with the same chId replaces the earlier one in channelsById, but
			// both stay in channels and in their groups.
			for (ChannelBean c : channels) {
				channelsById.put(c.getChId(), c);
				List<ChannelBean.TagsBean> tags = c.getTags();
				if(FileUtils.isNotEmptyList(tags)) {
					// Tags of type 100 become channel groups
					for(ChannelBean.TagsBean t : tags) {
						int groupId = t.getId();
						// The tag id is used directly as the groups key, so a tag whose id matches
						// a key already present adds the channel to that existing group.
						if (groupId == 0 || t.type != 100) continue;
						// A Group is built for every qualifying tag, but it is kept only the first
						// time its id is seen. The group's name, type and restrictedAccess
						// therefore come from the first channel carrying that tag. Its count is
						// left for refreshGroupCounts to set.
						Group group = new Group();
						group.name = t.getName().getInit();
						group.restrictedAccess = t.isRestrictedAccess();
						group.type = t.getType();
						if (groups.get(groupId) == null) {
							group.channels = new ArrayList<ChannelBean>();
							group.channels.add(c);
							groups.put(groupId, group);
						} else
							groups.get(groupId).channels.add(c);
					}
				}
				// Only add channel to the all/playback groups if not restricted
				if (!c.isRestricted()) {
					// Restricted channels are still added to their tag groups above; they are kept
					// out of only the all and playback lists.
					groups.get(BSConfig.GROUP_ALL).channels.add(c);
					if(AppConstants.playbackEnabled) if (c.isHasPlayBack()) groups.get(BSConfig.GROUP_PLAYBACK).channels.add(c);
				}
			}
			// These run after the loop because they resolve history titles through
			// findChannelByName over the full channel list. Each one ends in refreshGroupCounts,
			// so LiveFragment receives two refresh messages.
			refreshWatchedGroup();
			refreshFavoritesGroup();
		} catch (Exception e) {
			StringDecoder.decode(8134040447180136153L, LabelTable.labels);
			StringDecoder.decode(8134040417115365081L, LabelTable.labels);
			e.getMessage();
			clearCache();
			throw new RuntimeException(e);
		}
	}
	/**
	 * Drops the in-memory list and groups and overwrites both stored entries, the channel JSON and
	 * its timestamp, that loadChannels checks. channelsById is left as it was.
	 */
	public static void clearCache() {
		if(channels != null) {
			channels.clear();
			channels = null;
		}
		if(groups != null) {
			groups.clear();
			groups = null;
		}
		FileUtils.writeString(BSConfig.CHANNEL_CACHE_KEY, StringDecoder.decode(8134040232431771353L, LabelTable.labels));
		FileUtils.writeString(BSConfig.TIME_CACHE_KEY, StringDecoder.decode(8134040228136804057L, LabelTable.labels));
	}
	/**
	 * The favorites group is rebuilt by title lookup, so the stored title is the link between this
	 * history entry and its channel.
	 */
	public static void addFavorite(ChannelBean ch) {
		HistoryBean t = new HistoryBean();
		t.id = ch.getId();
		t.chid = String.valueOf(ch.getChId());
		t.title = ch.getName().getInit();
		t.poster = ch.getLogo().getImage().getBig();
		t.groupType = BSConfig.GroupType.FAVORITE.ordinal();
		TalvoLio.history.add(t);
		refreshFavoritesGroup();
	}
	/**
	 * Takes no channel: it clears every favorite in history, not one entry.
	 */
	public static void removeFavorite() {
		TalvoLio.history.clearGroup(BSConfig.GroupType.FAVORITE.ordinal());
		refreshFavoritesGroup();
	}
	public static void clearWatchHistory() {
		TalvoLio.history.clearGroup(BSConfig.GroupType.WATCHED.ordinal());
		refreshWatchedGroup();
	}
	/**
	 * Scans the list linearly rather than using channelsById and returns the first match. Any
	 * exception while scanning yields null.
	 */
	public static ChannelBean findChannelById(int chId) {
		try {
			if(channels != null) {
				for (ChannelBean c : channels) {
					if (c.getChId() == chId) return c;
				}
			}
		} catch (Exception e) {}
		return null;
	}
	/**
	 * Exact, case-sensitive comparison on the display name. After parseChannels, that name has any
	 * recognised resolution suffix already stripped.
	 */
	public static ChannelBean findChannelByName(String name) {
		try {
			if(channels != null) {
				for (ChannelBean c : channels) {
					if (c.getName().getInit().equals(name)) return c;
				}
			}
		} catch (Exception e) {}
		return null;
	}
	/**
	 * Returns the chid field of the first channel with that name, or NO_CHANNEL_ID when nothing
	 * matches or the scan throws.
	 */
	public static int findChannelIdByName(String name) {
		try {
			if(channels != null) {
				for (ChannelBean c : channels) {
					if (c.getName().getInit().equals(name)) return c.chid;
				}
			}
		} catch (Exception e) {
			return BSConfig.NO_CHANNEL_ID;
		}
		return BSConfig.NO_CHANNEL_ID;
	}
	public static void toggleFavoriteByTitle(String title) {
		TalvoLio.history.toggleByTitle(title, BSConfig.GroupType.FAVORITE.ordinal());
		refreshFavoritesGroup();
	}
	/**
	 * Refills the shared search group list in place and returns that same list, so a later search
	 * changes what earlier callers hold. Returns null before groups exist (an empty channel list
	 * builds none). An empty query matches every unrestricted channel; otherwise it is a
	 * case-insensitive substring match.
	 */
	public static List<ChannelBean> searchChannels(String query) {
		if (groups == null || groups.get(BSConfig.GROUP_SEARCH) == null) return null;
		groups.get(BSConfig.GROUP_SEARCH).channels.clear();
		// Iterates channels rather than a group, so the result follows list order. For example,
		// the query "news" matches a channel named "World NEWS".
		for (ChannelBean c : channels) {
			// Search in not restricted
			if (!c.isRestricted()) {
				if(query.isEmpty()) groups.get(BSConfig.GROUP_SEARCH).channels.add(c);
				else {
					String name = c.getName().getInit().toLowerCase();
					String key = query.toLowerCase();
					if(name.contains(key)) groups.get(BSConfig.GROUP_SEARCH).channels.add(c);
				}
			}
		}

		return groups.get(BSConfig.GROUP_SEARCH).channels;
	}
	public static void refreshGroupCounts() {
		try {
			if(groups == null) return;
			// The keys are copied to an array before the loop. Each count becomes the size of its
			// channel list, or 0 when that list is null.
			Integer[] key = groups.keySet().toArray(new Integer[0]);
			for (int i : key) {
				if(groups.get(i).channels == null) groups.get(i).count = 0;
				else groups.get(i).count = groups.get(i).channels.size();
			}
			// Sent only after every count is set. An exception anywhere in this block is
			// swallowed, leaving counts possibly partly updated and no message sent.
			LiveFragment.handler.sendEmptyMessage(LiveFragment.MSG_REFRESH_GROUP_LIST);
		} catch (Exception e) {}
	}
	public static void refreshFavoritesGroup() {
		try {
			if(groups == null) return;
			// Clearing first makes removed favorites disappear. A history title that matches no
			// current channel is skipped, and the same title stored twice adds the channel twice.
			groups.get(BSConfig.GROUP_FAVORITES).channels.clear();
			List<HistoryBean> list = TalvoLio.history.getAll();
			for (HistoryBean t : list) {
				if(FileUtils.isNotEmptyString(t.title) && (t.groupType == BSConfig.GroupType.FAVORITE.ordinal())) {
					ChannelBean c = findChannelByName(t.title);
					if(c != null) groups.get(BSConfig.GROUP_FAVORITES).channels.add(c);
				}
			}
		} catch (Exception e) {}
		// Reached after normal completion or a swallowed exception, but not after the early return
		// when groups is null.
		refreshGroupCounts();
	}
	public static void refreshWatchedGroup() {
		try {
			if(groups == null || TalvoLio.history == null) return;
			// Same refill scheme as the favorites group, filtered on the WATCHED group type.
			groups.get(BSConfig.GROUP_WATCHED).channels.clear();
			List<HistoryBean> list = TalvoLio.history.getAll();
			if(FileUtils.isNotEmptyList(list)) {
				for (HistoryBean t : list) {
					if(FileUtils.isNotEmptyString(t.title) && (t.groupType == BSConfig.GroupType.WATCHED.ordinal())) {
						ChannelBean c = findChannelByName(t.title);
						if(c != null) groups.get(BSConfig.GROUP_WATCHED).channels.add(c);
					}
				}
			}
		} catch (Exception e) {}
		refreshGroupCounts();
	}
	public synchronized void loadChannels() {
		StringDecoder.decode(8134041426432679641L, LabelTable.labels);
		StringDecoder.decode(8134041396367908569L, LabelTable.labels);
		// Offline mode loads nothing: it resets the retry count and tells the player to proceed
		// with startup.
		if(AppConstants.offlineMode) {
			AppConstants.retryCount = 0;
			PlayerHandler.sendImmediate(PlayerHandler.MSG_ACTION_STARTUP, PlayerHandler.STARTUP_PROCEED);
			return;
		}
		String time = FileUtils.readString(BSConfig.TIME_CACHE_KEY);
		if(FileUtils.isNotEmptyString(time)) {
			long timeLong = Long.parseLong(time);
			long now = System.currentTimeMillis();
			// The stored value is a millisecond timestamp. For example, with stored time T, the
			// cache is reused at T + CACHE_TTL_MS − 1 but not at T + CACHE_TTL_MS.
			if(now - timeLong < BSConfig.CACHE_TTL_MS) {
				String json = FileUtils.readString(BSConfig.CHANNEL_CACHE_KEY);
				if(FileUtils.isNotEmptyString(json)) {
					// false tells parseChannels that this body is the stored copy, so it is
					// neither reparsed over an already loaded list nor written back.
					parseChannels(json, false);
					return;
				}
			}
		}
		// With no endpoint URL, the retry message is sent instead of a request.
		final String url = BSUser.getUrl(BSUser.ApiType.CHANNEL_LIST);
		if(!FileUtils.isNotEmptyString(url)) {
			TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_CHANNELS_RETRY);
			return;
		}
		StringDecoder.decode(8134041250339020505L, LabelTable.labels);
		StringDecoder.decode(8134041220274249433L, LabelTable.labels);
		if(AppConstants.versionCode != 2023) {
			clearCache();
			return;
		}
		// The request and its callbacks start from a separate thread. Every callback path ends in
		// either parseChannels or the retry message.
		new Thread() {
			@Override
			public void run() {
				try {
					Request request = new GetRequest<>(url, 0);
					request.headers.remove(StringDecoder.decode(8134041718490455769L, LabelTable.labels));
					request.headers.put(StringDecoder.decode(8134041671245815513L, LabelTable.labels), AppInfo.userAgent);
					request.tag = this;
					request.cacheMode = CacheMode.NO_CACHE;
					request.execute(new RequestCallback() {
						@Override
						public void onError(Response<String> response) {
							StringDecoder.decode(8134042053497904857L, LabelTable.labels);
							StringDecoder.decode(8134042023433133785L, LabelTable.labels);
							// On the last retry, fall back to the cached list
							if (AppConstants.retryCount >= AppConstants.retryLimit - 1) {
								String json = FileUtils.readString(BSConfig.CHANNEL_CACHE_KEY);
								if (FileUtils.isNotEmptyString(json)) {
									parseChannels(json, false);
									return;
								}
							}
							TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_CHANNELS_RETRY);
						}
						@Override
						public void onSuccess(Response<String> response) {
							StringDecoder.decode(8134041890289147609L, LabelTable.labels);
							StringDecoder.decode(8134041860224376537L, LabelTable.labels);
							// A body from the network is parsed with fromNetwork true, so it
							// replaces the channel list and is written to the cache together with
							// a new timestamp.
							parseChannels(response.body, true);
						}

						@Override
						public void onCacheSuccess(Response<String> response) {
							StringDecoder.decode(8134042246771433177L, LabelTable.labels);
							StringDecoder.decode(8134042216706662105L, LabelTable.labels);
							// Treated like a network success, so this body is also written back
							// with a fresh timestamp.
							parseChannels(response.body, true);
						}
					});
				} catch (Exception e) {
					StringDecoder.decode(8134041624001175257L, LabelTable.labels);
					StringDecoder.decode(8134041593936404185L, LabelTable.labels);
					e.getMessage();
					TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_CHANNELS_RETRY);
				}
			}
		}.start();
	}
	/**
	 * fromNetwork false marks a body read from local cache: if channels are already loaded,
	 * parsing is skipped and success (30) is reported. An empty body goes to the failure path.
	 * Success resets retryCount and sends 30.
	 */
	public void parseChannels(String body, boolean fromNetwork) {
		try {
			if (!fromNetwork) {
		    	if(FileUtils.isNotEmptyList(channels)) {
		    		AppConstants.retryCount = 0;
					TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_LOAD_PLAYBACK);
					return;
		    	}
		    }
		    // Throwing sends an empty body to the catch block, which clears the cache and asks for
		    // a retry.
		    if(!FileUtils.isNotEmptyString(body)) throw new Exception();
			StringDecoder.decode(8134041069950394073L, LabelTable.labels);
			StringDecoder.decode(8134041039885623001L, LabelTable.labels);
			body.length();
			// The old list is replaced before parsing, so other threads see the new list while it
			// is still being filled.
			channels = new ArrayList<ChannelBean>();
			ChannelBean nChannel;
	    	List<ChannelBean> list = JsonParser.parseList(body, ChannelBean.class);
	    	for(ChannelBean c : list) {
	    		ChannelBean.SourcesBean source = null;
	    		List<ChannelBean.SourcesBean> sources = c.sources;
	    		// Only the first source of each parsed channel is considered for merging.
	    		if(FileUtils.isNotEmptyList(sources)) source = sources.get(0);
	    		if(source != null) {
	    			String init = c.name.init;
	    			if(FileUtils.isNotEmptyString(init)) {
	    				// Strip a resolution suffix and merge the source into an existing channel of the same name
	    				for(int j = 0; j < BSConfig.RESOLUTIONS.length; j++) {
	    					// split drops trailing empty strings. If the name is a base name
	    					// followed by the separator and RESOLUTIONS[j], the result is just the
	    					// base name. If the suffix appears mid-name, split gives two parts. If
	    					// the suffix is absent, the single part equals the original name, so
	    					// neither case strips anything.
	    					String[] vname = init.split(StringDecoder.decode(8134040872381898457L, LabelTable.labels) + BSConfig.RESOLUTIONS[j]);
	    					if(vname.length == 1 && !init.equals(vname[0])) {
	    						c.name.init = vname[0];
	    						c.sources.get(0).resolution = BSConfig.RESOLUTIONS[j];
		    					// Looks for an earlier channel with the same base name. If none
		    					// exists, this channel is kept with its stripped name, and later
		    					// variants merge into it.
		    					for(int k = 0; k < channels.size(); k++) {
		    						nChannel = channels.get(k);
		    						if(nChannel.name.init.equals(vname[0])) {
			    						if(c.isHasPlayBack()) {
			    							// The merged entry takes the playback-capable
			    							// variant's chid, so that variant's id is the one used
			    							// for the whole channel.
			    							channels.get(k).setChid(c.chid);
			    							channels.get(k).setHasPlayBack(true);
			    						}
			    						// Only the variant's first source is carried over. Nulling
			    						// c keeps the variant out of the list.
			    						channels.get(k).sources.add(source);
		    							c = null;
		    							break;
		    						}
		    					}
	    						// Stops after the first matching resolution, so at most one suffix
	    						// is stripped from a name.
	    						break;
	    					}
	    				}
	    			}
	    		}
	    		if(c != null) channels.add(c);
	    	}
			// A failure inside buildGroups is rethrown and lands in the catch block below.
			buildGroups();
			if (fromNetwork) {
		    	// Only network bodies are stored. The saved text is the raw body, not the merged
		    	// list, so a cached load repeats the merge.
		    	FileUtils.writeString(BSConfig.CHANNEL_CACHE_KEY, body);
	    		FileUtils.writeString(BSConfig.TIME_CACHE_KEY, StringDecoder.decode(8134040863791963865L, LabelTable.labels) + System.currentTimeMillis());
	    		StringDecoder.decode(8134040859496996569L, LabelTable.labels);
	    		StringDecoder.decode(8134040829432225497L, LabelTable.labels);
			}
    		AppConstants.retryCount = 0;
    		TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_LOAD_PLAYBACK);
		} catch (Exception e) {
			StringDecoder.decode(8134040653338566361L, LabelTable.labels);
			StringDecoder.decode(8134040623273795289L, LabelTable.labels);
			e.getMessage();
	    	clearCache();
			TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_CHANNELS_RETRY);
		}
	}

	public ChannelRepository(int i) {}
}
