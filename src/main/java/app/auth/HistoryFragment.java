/*
 * Shows two history lists, live and VOD, and each list swaps with a focusable placeholder when its
 * history is empty. loadHistory fills both from TalvoLio.historyManager, but only after onResume
 * or onVisibilityChanged has set historyLoaded; it runs again on each pause. Focus moves between
 * the lists and the placeholders through onKey, through the static handler's MSG_FOCUS_* messages,
 * and through requestInitialFocus, which uses the static focusedType. buildRecentMedia is a static
 * helper that turns recent live history into media beans matched to known channels.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HistoryAdapter;

import com.newbraz.p2p.R;

import app.ui.SpaceItemDecoration;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.player.AppConstants;
import app.player.PlayerHandler;
import util.FileUtils;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.beans.HistoryBean;
import org.talvolio.android.beans.tmdb.TMediaBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.ChannelRepository;

public class HistoryFragment extends BaseKeyFragment
        implements View.OnFocusChangeListener, View.OnTouchListener
{
    public static final int MSG_FOCUS_VOD = 1;
    public static final int MSG_FOCUS_LIVE = 2;

    public boolean historyLoaded = false;
    /**
     * Static, and each constructor replaces it, so focus messages reach only the most recently
     * constructed instance.
     */
    public static Handler handler = null;
    /**
     * Static and set only while still null. loadHistory picks LIVE when live history has items and
     * VOD otherwise. Nothing shown resets it, so the first choice lasts across instances.
     */
    public static BSConfig.VideoType focusedType;

    public RecyclerView liveRecycler, vodRecycler;
    public HistoryAdapter liveAdapter, vodAdapter;
    public RelativeLayout rootLayout, liveEmptyPlaceholder, vodEmptyPlaceholder;

    @SuppressLint("HandlerLeak")
    public HistoryFragment()
    {
        handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(@NonNull Message msg)
            {
                // Any message value other than the two MSG_FOCUS_* constants is ignored.
                switch (msg.what)
                {
                    case MSG_FOCUS_VOD:
                        focusVodList();
                        break;
                    case MSG_FOCUS_LIVE:
                        focusLiveList();
                        break;
                }
            }
        };
    }

    @Override
    public void requestInitialFocus()
    {
        boolean success = false;
        // Tries the list named by focusedType first, using touch-mode focus.
        if ((focusedType == BSConfig.VideoType.LIVE) && (liveRecycler != null))
            success = liveRecycler.requestFocusFromTouch();
        else if ((focusedType == BSConfig.VideoType.VOD) && (vodRecycler != null))
            success = vodRecycler.requestFocusFromTouch();

        // Only when no list took the focus: a GONE placeholder refuses it, so this falls back to
        // the VOD placeholder.
        if (!success) success = liveEmptyPlaceholder.requestFocus();
        if (!success) vodEmptyPlaceholder.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_history, null);

        rootLayout = rootView.findViewById(R.id.history_menu);
        rootLayout.setOnKeyListener(this);

        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(15, 15, 15, 15);

        liveRecycler = rootView.findViewById(R.id.history_live_rview);
        liveRecycler.addItemDecoration(itemDecoration); liveRecycler.setOnFocusChangeListener(this);

        vodRecycler = rootView.findViewById(R.id.vod_history_rview);
        vodRecycler.addItemDecoration(itemDecoration); vodRecycler.setOnFocusChangeListener(this);

        liveEmptyPlaceholder = rootView.findViewById(R.id.live_history_placehold);
        vodEmptyPlaceholder = rootView.findViewById(R.id.vod_history_placehold);
        liveEmptyPlaceholder.setFocusable(true);
        vodEmptyPlaceholder.setFocusable(true);
        liveEmptyPlaceholder.setOnKeyListener(this);
        vodEmptyPlaceholder.setOnKeyListener(this);

        // loadHistory returns early until onResume has set historyLoaded. onPause calls it again.
        loadHistory();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        return rootView;
    }

    /**
     * Returns an empty list, never null, when the history manager or the channel map is missing.
     * It walks live history in order and skips entries that have no title or whose title matches
     * no channel name.
     */
    public static List<TMediaBean> buildRecentMedia() {
        List<TMediaBean> results = new ArrayList<>();

        if ((TalvoLio.historyManager == null) || (ChannelRepository.channelsById == null))
            return results;

        List<HistoryBean> source = TalvoLio.historyManager.getLiveHistory();

        if (FileUtils.hasItems(source)) {
            int count = 0;
            for (HistoryBean history : source) {
                if (!FileUtils.hasText(history.title))
                    continue;

                ChannelBean channelBean = ChannelRepository.findChannelByName(history.title);
                if (channelBean == null)
                    continue;

                TMediaBean mediaBean = new TMediaBean();
                // Copies the channel id as a string, plus name.init, the big logo image and snaps,
                // into the bean.
                mediaBean.ID = String.valueOf(channelBean.chid);
                mediaBean.TT = channelBean.name.init;
                mediaBean.PP = channelBean.logo.image.big;
                mediaBean.BP = channelBean.snaps;

                results.add(mediaBean);

                // Only beans that were added are counted, so skipped entries do not use up the
                // limit of 10.
                count += 1;
                if (count == 10)
                    break;
            }
        }

        return results;
    }

    public void loadHistory()
    {
        // Three gates: history turned off, not yet resumed or shown, or no history manager. Any of
        // them leaves both lists as they are.
        if (!AppConstants.historyEnabled)
            return;

        if (!historyLoaded)
            return;

        if (TalvoLio.historyManager == null)
            return;


        List<HistoryBean> historyBeans = TalvoLio.historyManager.getLiveHistory();

        // A list is shown with a new adapter only if its history has items. Otherwise the list is
        // GONE and its placeholder is VISIBLE.
        if ((historyBeans != null) && (historyBeans.size() > 0))
        {
            try {
                liveAdapter = new HistoryAdapter(historyBeans, BSConfig.VideoType.LIVE, getActivity());
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            liveRecycler.setAdapter(liveAdapter);
            // Live is checked first, so it wins when both histories have items on the first load.
            if (focusedType == null)
                focusedType = BSConfig.VideoType.LIVE;

            liveRecycler.setVisibility(View.VISIBLE);
            liveEmptyPlaceholder.setVisibility(View.GONE);
        }
        else
        {
            liveRecycler.setVisibility(View.GONE);
            liveEmptyPlaceholder.setVisibility(View.VISIBLE);
        }

        historyBeans = TalvoLio.historyManager.getVodHistory();

        if ((historyBeans != null) && (historyBeans.size() > 0))
        {
            try {
                vodAdapter = new HistoryAdapter(historyBeans, BSConfig.VideoType.VOD, getActivity());
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            vodRecycler.setAdapter(vodAdapter);
            if (focusedType == null)
                focusedType = BSConfig.VideoType.VOD;

            vodRecycler.setVisibility(View.VISIBLE);
            vodEmptyPlaceholder.setVisibility(View.GONE);
        }
        else
        {
            vodRecycler.setVisibility(View.GONE);
            vodEmptyPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    public void focusVodList()
    {
        boolean success = false;
        // requestFocus fails when the list is GONE, for example when history is empty, and focus
        // then falls back to the placeholder.
        if (vodRecycler != null)
            success = vodRecycler.requestFocus();
        if (!success)
            vodEmptyPlaceholder.requestFocus();
    }

    public void focusLiveList()
    {
        boolean success = false;
        if (liveRecycler != null)
            success = liveRecycler.requestFocus();
        if (!success)
            if (liveEmptyPlaceholder != null)
                liveEmptyPlaceholder.requestFocus();
    }

    public void setHistoryVisibility(int visibility)
    {
        if (rootLayout != null)
        {
            if (rootLayout.getVisibility() != visibility)
                rootLayout.setVisibility(visibility);
        }
    }

    /**
     * Redraws the existing adapters without reading history again, so new entries appear only
     * after loadHistory.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void refreshAdapters()
    {
        if (!AppConstants.historyEnabled)
            return;

        if (liveAdapter != null)
            liveAdapter.notifyDataSetChanged();
        if (vodAdapter != null)
            vodAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * When a list gains focus, focus is asked for again in both normal and touch mode.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        int id = v.getId();

        if (hasFocus)
        {
            if (id == liveRecycler.getId())
            {
                liveRecycler.requestFocus(); liveRecycler.requestFocusFromTouch();
            }

            if (id == vodRecycler.getId())
            {
                vodRecycler.requestFocus();
                vodRecycler.requestFocusFromTouch();
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        int id = v.getId();

        int repeatCount = event.getRepeatCount();
        // Only the first ACTION_DOWN of a key press is handled here. Repeats and key releases go
        // to the base class.
        if ((repeatCount == 0) && (event.getAction() == KeyEvent.ACTION_DOWN))
        {
            if (id == liveEmptyPlaceholder.getId())
            {
                // From the live placeholder, Down moves to the VOD list, or to its placeholder if
                // the list cannot take focus. Left hands focus to the secondary area, and Up and
                // Right are consumed so focus stays put.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                {
                    boolean success = vodRecycler.requestFocus();
                    if (!success)
                        vodEmptyPlaceholder.requestFocus();
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_FOCUS_SECONDARY);
                    return true;
                }

                if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
                    return true;
            }
            else if (id == vodEmptyPlaceholder.getId())
            {
                // Mirrors the live placeholder: Up moves to the live list or its placeholder, Left
                // hands focus to the secondary area, and Down and Right are consumed.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                {
                    boolean success = liveRecycler.requestFocus();
                    if (!success)
                        liveEmptyPlaceholder.requestFocus();
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_FOCUS_SECONDARY);
                    return true;
                }

                if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
                    return true;
            }
        }

        // Keys not handled above, including Back, go to BaseKeyFragment, which sends Back to
        // FileUtils.handleBack.
        return super.onKey(v, keyCode, event);
    }

    /**
     * Turns a finger release into a click on the touched view and consumes every touch event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        int type = motionEvent.getAction();

        if (type == MotionEvent.ACTION_UP)
        {
            view.callOnClick();
        }

        return true;
    }

    /**
     * Reloads history each time onPause runs, then sends MSG_ACTION_FOCUS_SECONDARY, the same
     * message sent by Left on a placeholder.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        loadHistory();
        TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_FOCUS_SECONDARY);
    }

    @Override
    public void onResume()
    {
        // Set before super.onResume so loads that run afterwards pass the historyLoaded gate.
        historyLoaded = true;
        super.onResume();
    }

    /**
     * The pager does not always resume the page it shows, so showing the page also loads the
     * lists.
     */
    @Override
    public void onVisibilityChanged(boolean visible)
    {
        super.onVisibilityChanged(visible);
        if (visible && (liveRecycler != null))
        {
            historyLoaded = true;
            loadHistory();
        }
    }
}
