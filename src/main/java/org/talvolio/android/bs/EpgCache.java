/*
 * Loads a programme schedule per channel from a stored copy or from the network, parses the JSON
 * body into per-channel entry lists, and keeps them in two static LruCaches shared by every
 * instance. fetchEpg prefers the stored body while its timestamp is younger than
 * BSConfig.epgCacheMaxAge; otherwise it issues a GET on a new thread whose callbacks hand the body
 * to parseAndCacheEpg. parseAndCacheEpg shifts entry times by the server timezone offset, sorts
 * them, groups them by day, persists network bodies, and then messages LiveFragment and
 * PlayerHandler, or posts a playback retry on failure. buildEpgHtml reads the day-grouped cache to
 * render a few entries around the current time, and clearCache drops both caches and overwrites
 * the stored body and timestamp.
 */
package org.talvolio.android.bs;

import android.text.Html;
import android.text.Spanned;
import android.util.LruCache;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.GetRequest;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.labels.LabelTable;
import app.labels.StringDecoder;
import app.player.AppConstants;
import app.player.PlayerHandler;
import app.auth.LiveFragment;
import callback.RequestCallback;
import util.FileUtils;
import json.JsonParser;
import http.Response;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.beans.EpgBeans;

public class EpgCache {
    /**
     * Maps a channel id to that channel's full sorted entry list; parseAndCacheEpg replaces the
     * whole cache rather than reusing it. Because sizeOf is not overridden, LruCache counts each
     * channel as 1, so the limit is 10,485,760 channels rather than bytes.
     */
    public static volatile LruCache<Integer, List<EpgBeans.EpgBean>> epgCache;
    /**
     * Instance field, yet it sizes the static caches each time parseAndCacheEpg rebuilds them.
     */
    public int maxCacheSize = 10 * 1024 * 1024;
    /**
     * Maps a channel id to a LinkedHashMap from day-start milliseconds to that day's entries; a
     * channel without dated entries gets no key here.
     */
    public static volatile LruCache<Integer, HashMap<Long, List<EpgBeans.EpgBean>>> epgByTimeCache;

    /**
     * Setting both caches to null makes the next stored-copy load parse again instead of taking
     * parseAndCacheEpg's early return, and buildEpgHtml returns empty text until then.
     */
    public static void clearCache(){
        epgCache = null;
        epgByTimeCache = null;
        final String[] labels = LabelTable.labels;
        FileUtils.putString(BSConfig.epgCacheKey, StringDecoder.decode(8134045433637166809L, labels));
        FileUtils.putString(BSConfig.epgTimestampKey, StringDecoder.decode(8134045429342199513L, labels));
    }

    /**
     * Returns an empty Spanned when the channel map or by-time cache is missing, the channel is
     * unknown, or it has no dated entries.
     */
    public static Spanned buildEpgHtml(int channelId){
        StringBuilder epgHtml = new StringBuilder();
        if (ChannelRepository.channelsById == null || epgByTimeCache == null)
            return Html.fromHtml(epgHtml.toString());
        ChannelBean channel = ChannelRepository.channelsById.get(channelId);
        if (channel == null)
            return Html.fromHtml(epgHtml.toString());
        int externalId = channelId;
        // Borrows another channel's schedule only when epgSameAs is positive and that channel is
        // known; for example, channel 12 with epgSameAs 7 reads key 7 if channel 7 exists,
        // otherwise its own key 12.
        if (channel.getEpgSameAs() > 0 && ChannelRepository.channelsById.get(channel.getEpgSameAs()) != null) {
            externalId = channel.getEpgSameAs();
        }

        HashMap<Long, List<EpgBeans.EpgBean>> channelEpgCache = epgByTimeCache.get(externalId);
        if (channelEpgCache == null || channelEpgCache.isEmpty())
            return Html.fromHtml(epgHtml.toString());

        ArrayList<Long> keys = new ArrayList<>(channelEpgCache.keySet());
        // Day keys follow the same direction as the entries sorted in parseAndCacheEpg.
        if (AppConstants.epgDescending)
            Collections.sort(keys, Collections.reverseOrder());
        else
            Collections.sort(keys);

        String[] keyStrings = new String[keys.size()];
        final String[] labels = LabelTable.labels;
        // Keys and the current time are formatted with one pattern, so the key for today is found
        // by text equality rather than by number.
        Format dateFormat = new SimpleDateFormat(StringDecoder.decode(8134045425047232217L, labels), Locale.getDefault());
        for (int i = 0; i < keys.size(); i++)
            keyStrings[i] = dateFormat.format(keys.get(i));

        long now = new Date().getTime();
        String nowKey = dateFormat.format(now);

        // count tracks how many lines are kept in the current phase, found turns true at the first
        // running entry, and nowIndex is the key where the walk starts.
        int count = 0;
        boolean found = false;
        int nowIndex = 0;
        for (int i = 0; i < keys.size(); i++) {
            // Starts one key before today's so the previous day can supply the entries before the
            // running one; a match at index 0 or 1 leaves the start at 0. With keys [d0,d1,d2,d3]
            // and today d2, the walk starts at d1.
            if (keys.get(i) != null && keyStrings[i].equals(nowKey) && i > 1) {
                nowIndex = i-1;
                break;
            }
        }

        // keeps the two entries before the running one, then the running one and the two after it
        LinkedList<String> lines = new LinkedList<>();
        for (int i = nowIndex; i < keys.size(); i++) {
            if (keys.get(i) == null)
                continue;

            List<EpgBeans.EpgBean> entries = channelEpgCache.get(keys.get(i));
            if (entries != null){
                for (int j = 0; j < entries.size(); j++) {
                    EpgBeans.EpgBean ep = entries.get(j);
                    // Each line joins the formatted day, start, end and name with decoded
                    // separators.
                    String content = keyStrings[i] + StringDecoder.decode(8134045377802591961L, labels)
                            + FileUtils.formatTime(ep.getTimeMS()) + StringDecoder.decode(8134045356327755481L, labels)
                            + FileUtils.formatTime(ep.getEndTimeMS()) + StringDecoder.decode(8134045347737820889L, labels)
                            + ep.getName();
                    // Start and end are both inclusive; count goes back to 0 so the running entry
                    // opens the after-window, and an overlapping entry that also covers now
                    // restarts it.
                    if (now >= ep.getTimeMS() && now <= ep.getEndTimeMS()) {
                        found = true;
                        count = 0;
                    }
                    if (found) {
                        // The running entry, at count 0, gets one decoded wrapper and the entries
                        // after it another, so it stands apart in the rendered text.
                        if (count == 0)
                            content = StringDecoder.decode(8134045326262984409L, labels)+content+StringDecoder.decode(8134045227478736601L, labels);
                        else
                            content = StringDecoder.decode(8134045193118998233L, labels)+content+StringDecoder.decode(8134045094334750425L, labels);
                        lines.add(content);
                        count++;
                        // After the running entry and two more, count is set to 5 as a marker so
                        // the check below also ends the outer loop over days.
                        if (count > 2) {
                            count = 5;
                            break;
                        }
                    } else {
                        // Before the running entry a two-slot window slides: for A, B, C then
                        // running D, lines go [A], [A,B], [B,C], then [B,C,D]. If nothing is
                        // running, only the last two entries remain.
                        if (count < 2) {
                            lines.add(content);
                            count++;
                        } else if(count == 2) {
                            lines.poll();
                            lines.add(content);
                        }
                    }
                }
            }
            if (count == 5)
                break;
        }

        StringBuilder epgSection = new StringBuilder();
        for (String s: lines){
            // Every line, including the last, is followed by a decoded separator.
            epgSection.append(s).append(StringDecoder.decode(8134045059975012057L, labels));
        }
        epgHtml.append(epgSection);

        return Html.fromHtml(epgHtml.toString());
    }


    /**
     * Synchronized per instance; checks run in order: fresh stored copy, skip flag, URL, then the
     * network request.
     */
    public synchronized void fetchEpg() {
        final String[] labels = LabelTable.labels;
        StringDecoder.decode(8134046116536966873L, labels);
        StringDecoder.decode(8134046090767163097L, labels);
        String cacheTimestampStr = FileUtils.getString(BSConfig.epgTimestampKey);
        if (FileUtils.isNotEmpty(cacheTimestampStr)){
            // Long.parseLong throws NumberFormatException on non-numeric text, and nothing here
            // catches it.
            long cacheTimestamp = Long.parseLong(cacheTimestampStr);
            long currentTime = System.currentTimeMillis();
            long cacheAgeMs = currentTime - cacheTimestamp;
            // Example: stored at 1,000,000 and now 1,600,000 gives an age of 600,000 ms. If that
            // is below the limit, the stored body is parsed with fromNetwork false, so it is
            // neither rewritten nor restamped. A negative age also counts as fresh.
            if (cacheAgeMs < BSConfig.epgCacheMaxAge){
                String epgFromCache = FileUtils.getString(BSConfig.epgCacheKey);
                if (FileUtils.isNotEmpty(epgFromCache)) {
                    parseAndCacheEpg(epgFromCache, false);
                    return;
                }
            }
        }

        // Startup proceeds without any schedule and the retry counter resets.
        if (AppConstants.skipEpgDownload) {
            AppConstants.epgRetryCount = 0;
            PlayerHandler.sendImmediate(PlayerHandler.MSG_ACTION_STARTUP, PlayerHandler.STARTUP_PROCEED);
            return;
        }

        final String url = BSUser.getApiUrl(BSUser.ApiType.EPG);
        // Without a URL the player is asked to retry instead of sending a request.
        if(url.isEmpty()) {
            TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_PLAYBACK_RETRY);
            return;
        }

        StringDecoder.decode(8134045979098013401L, labels);
        StringDecoder.decode(8134045953328209625L, labels);
        if (AppConstants.releaseCode != 2023) {
            return;
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The request removes one header, sets another to the app user agent, is
                    // tagged with this thread, and bypasses OkGo's own cache.
                    GetRequest<String> request = new GetRequest<>(url, 0);
                    request.headers.remove(StringDecoder.decode(8134046369940037337L, labels));
                    request.headers.put(StringDecoder.decode(8134046322695397081L, labels), AppInfo.userAgent);
                    request.tag = this;
                    request.cacheMode = CacheMode.NO_CACHE;
                    request.execute(new RequestCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            StringDecoder.decode(8134046503084023513L, labels);
                            StringDecoder.decode(8134046477314219737L, labels);
                            parseAndCacheEpg(response.body, true);
                        }
                        @Override
                        public void onError(Response<String> response) {
                            StringDecoder.decode(8134046627638075097L, labels);
                            StringDecoder.decode(8134046601868271321L, labels);
                            // Only once the retry count reaches epgRetryLimit-1 does a stored body
                            // serve as a fallback, whatever its age; with a limit of 3 that is at
                            // count 2. Otherwise, or if nothing is stored, a retry is posted.
                            if (AppConstants.epgRetryCount >= AppConstants.epgRetryLimit-1) {
                                String epgFromCache = FileUtils.getString(BSConfig.epgCacheKey);
                                if (FileUtils.isNotEmpty(epgFromCache)) {
                                    parseAndCacheEpg(epgFromCache, false);
                                    return;
                                }
                            }
                            TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_PLAYBACK_RETRY);
                        }
                        @Override
                        public void onCacheSuccess(Response<String> response) {
                            StringDecoder.decode(8134046782256897753L, labels);
                            StringDecoder.decode(8134046756487093977L, labels);
                            // A cached response is handled like a network one, so it is stored and
                            // stamped again.
                            parseAndCacheEpg(response.body, true);
                        }
                    });
                } catch (Exception e) {
                    StringDecoder.decode(8134046275450756825L, labels);
                    StringDecoder.decode(8134046249680953049L, labels);
                    e.getMessage();
                    // A failure while building or sending the request also ends in a retry
                    // message.
                    TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_PLAYBACK_RETRY);
                }
            }
        };
        thread.start();
    }

    public final void parseAndCacheEpg(String epg, boolean fromNetwork) {
        try {
            // A stored copy with both caches already built skips parsing and only repeats the
            // success signals.
            if (!fromNetwork && (epgCache != null && epgByTimeCache != null)) {
                AppConstants.epgRetryCount = 0;
                LiveFragment.handler.sendEmptyMessage(LiveFragment.MSG_LOAD_GROUPS);
                if (!TalvoLio.suppressEpgNotice)
                    PlayerHandler.sendImmediate(PlayerHandler.MSG_ACTION_STARTUP, PlayerHandler.STARTUP_PROCEED);
                TalvoLio.suppressEpgNotice = false;
                return;
            }
            // An empty body is thrown into the catch below, which posts a retry.
            if (!FileUtils.isNotEmpty(epg))
                throw new Exception();

            final String[] labels = LabelTable.labels;
            StringDecoder.decode(8134045837364092633L, labels);
            StringDecoder.decode(8134045807299321561L, labels);
            epg.length();
            // Both caches are replaced before parsing, so a parse failure can leave them empty.
            epgCache = new LruCache<>(maxCacheSize);
            epgByTimeCache = new LruCache<>(maxCacheSize);
            List<EpgBeans> entries = JsonParser.parseList(epg, EpgBeans.class);
            for (EpgBeans entry : entries) {
                for (EpgBeans.EpgBean bean:entry.getEpg()) {
                    String name = bean.getName();
                    if (FileUtils.isNotEmpty(name))
                        bean.setName(name.replace(StringDecoder.decode(8134045674155335385L, labels), StringDecoder.decode(8134045648385531609L, labels)));
                    String desc = bean.getDesc();
                    if (FileUtils.isNotEmpty(desc))
                        bean.desc = desc.replace(StringDecoder.decode(8134045639795597017L, labels), StringDecoder.decode(8134045614025793241L, labels));
                    // Times default to 0 when missing; an unparseable time throws ParseException
                    // and fails the whole body. The offset is in seconds: 3600 adds 3,600,000 ms.
                    bean.setTimeMS(0);
                    if (bean.time != null) {
                        Date date = FileUtils.dateTimeFormat.parse(bean.time);
                        if (date != null)
                            bean.setTimeMS(date.getTime() + BSUser.serverTimezoneOffset * 1000L);
                    }
                    bean.setEndTimeMS(0);
                    if (bean.endTime != null) {
                        Date endDate = FileUtils.dateTimeFormat.parse(bean.endTime);
                        if (endDate != null)
                            bean.setEndTimeMS(endDate.getTime() + BSUser.serverTimezoneOffset * 1000L);
                    }
                }//epgentry
            }//entries

            for (EpgBeans entry : entries) {
                List<EpgBeans.EpgBean> epgEntries = entry.getEpg();
                Collections.sort(epgEntries, new Comparator<EpgBeans.EpgBean>() {
                    @Override
                    public int compare(EpgBeans.EpgBean bean1, EpgBeans.EpgBean bean2) {
                        if (bean1.getTimeMS() == bean2.getTimeMS())
                            return 0;
                        // When epgDescending is false, a later start returns 1 and goes after the
                        // other entry, giving ascending order; when it is true, a later start
                        // returns -1 and goes first.
                        return (AppConstants.epgDescending == (bean1.getTimeMS() >= bean2.getTimeMS())) ? -1 : 1;
                    }
                });

                // groups the sorted entries by day
                HashMap<Long, List<EpgBeans.EpgBean>> epgForChannelByTime = new LinkedHashMap<>();
                long lastTimeStampMS = 0;
                List<EpgBeans.EpgBean> entriesAtTheSameTime = new ArrayList<>();
                for (EpgBeans.EpgBean bean:epgEntries) {
                    // Grouping relies on the sort so that same-day entries are adjacent; a day
                    // start of 0 is skipped. Days D1, D1, D2 give {D1:[a,b], D2:[c]}, with the
                    // last group flushed after the loop.
                    long currentTimeStampMS = FileUtils.toDayStart(bean.getTimeMS());
                    if (currentTimeStampMS == 0)
                        continue;
                    if (lastTimeStampMS != currentTimeStampMS) {
                        if (lastTimeStampMS != 0) {
                            epgForChannelByTime.put(lastTimeStampMS, entriesAtTheSameTime);
                            entriesAtTheSameTime = new ArrayList<>();
                        }
                        entriesAtTheSameTime.add(bean);
                        lastTimeStampMS = currentTimeStampMS;
                    } else
                        entriesAtTheSameTime.add(bean);
                }
                if (!entriesAtTheSameTime.isEmpty())
                    epgForChannelByTime.put(lastTimeStampMS, entriesAtTheSameTime);

                // epgCache keeps every entry, including undated ones, while the by-time cache only
                // gets channels with at least one day group.
                epgCache.put(entry.getId(), entry.getEpg());
                if (!epgForChannelByTime.isEmpty())
                    epgByTimeCache.put(entry.getId(), epgForChannelByTime);
            }

            if (fromNetwork) {
                // Only network bodies are stored, with a timestamp made of a decoded prefix plus
                // the current milliseconds, which fetchEpg reads back with parseLong.
                FileUtils.putString(BSConfig.epgCacheKey, epg);
                FileUtils.putString(BSConfig.epgTimestampKey, StringDecoder.decode(8134045605435858649L, labels) + System.currentTimeMillis());
            }
            AppConstants.epgRetryCount = 0;
            LiveFragment.handler.sendEmptyMessage(LiveFragment.MSG_LOAD_GROUPS);
            // suppressEpgNotice skips the startup message once and is then cleared.
            if (!TalvoLio.suppressEpgNotice)
                PlayerHandler.sendImmediate(PlayerHandler.MSG_ACTION_STARTUP, PlayerHandler.STARTUP_PROCEED);
            TalvoLio.suppressEpgNotice = false;

        } catch (Exception e) {
            final String[] labels = LabelTable.labels;
            StringDecoder.decode(8134045601140891353L, labels);
            StringDecoder.decode(8134045575371087577L, labels);
            e.getMessage();
            // Caches emptied for a body that failed to parse go, so stored data is parsed again.
            if (epgCache != null && epgCache.size() == 0) {
                epgCache = null;
                epgByTimeCache = null;
            }
            // Every failure, including bad JSON or dates, ends in a playback retry message.
            TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_PLAYBACK_RETRY);
        }//catch
    }
}
