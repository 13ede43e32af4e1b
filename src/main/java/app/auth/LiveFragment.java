/*
 * Runs a remote-driven TV browser with four columns: channel groups, the channels of the open
 * group, the programs of the highlighted channel, and that guide's dates. Loading is chained
 * through the static handler. MSG_LOAD_GROUPS builds the groups, opening a group posts
 * MSG_LOAD_CHANNELS, and highlighting a channel posts MSG_LOAD_EPG, which fills the dates; the
 * date list's selection listener then fills the programs. The current group, channel, program and
 * resolution live in static fields of ChannelRepository, EpgCache and TalvoLio, and the group id,
 * channel name and resolution are saved through FileUtils so restoreSelection can reopen them.
 * Play, full-screen, menu and overlay requests are posted as messages to TalvoLio.mainHandler.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.adapter.ChannelAdapter;
import app.adapter.DateAdapter;
import app.adapter.EpgAdapter;
import app.adapter.LiveGroupAdapter;

import app.player.AppConstants;
import app.player.PlayerHandler;

import com.newbraz.p2p.R;

import dialog.DialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.talvolio.android.SopApplication;
import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.beans.EpgBeans;
import org.talvolio.android.beans.Group;
import org.talvolio.android.beans.HistoryBean;
import org.talvolio.android.beans.tmdb.TMediaBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.ChannelRepository;
import org.talvolio.android.bs.EpgCache;
import org.talvolio.android.keyboard.PCKeyboardView;

import util.FileUtils;

/**
 * Screen of four list columns driven by the remote: groups, channels, EPG programs and dates. Most
 * work runs through the static handler on the main looper. Playback requests go to
 * TalvoLio.mainHandler as PlayerHandler.MSG_ACTION_PLAY with a Bundle of channel fields.
 */
public class LiveFragment extends BaseKeyFragment {
    /**
     * Height in pixels of one EPG row plus its divider, cached by computeRowHeight on the first
     * measurement. Zero means not measured yet: alignEpgPadding then returns at once, and
     * scrollEpgTo uses the fixed epgScrollOffset instead.
     */
    public int rowHeight = 0;
    /**
     * Column the user last moved to or acted in. It is updated on every focus move between groups,
     * channels, programs and dates, and when a play request is sent.
     */
    public BSConfig.MenuType menuType;
    public static boolean sessionFlag;
    /**
     * Pixel distances from the list top, passed to setSelectionFromTop so the selected row sits
     * below the top edge. The EPG value is used only while no row height is known.
     */
    public static int groupScrollOffset = 380;
    public static int channelScrollOffset = 380;
    public static int epgScrollOffset = 190;
    public static int lastGroupIndex;
    public static int restrictedIndex;
    /**
     * Static so other classes can post the MSG_* codes below. Each constructor call replaces it,
     * and its handleMessage calls methods of the instance that created it, so messages act on the
     * most recent fragment.
     */
    public static Handler handler;
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    public RelativeLayout liveFragmentLayout;
    public ListView groupListView;
    public ListView channelListView;
    public ListView epgListView;
    public RelativeLayout epgNoneLayout;
    public ListView dateListView;
    public RelativeLayout previewPlayer;
    public LinearLayout searchKeyboardLayout;
    public PCKeyboardView keyboardView;
    public RelativeLayout noResultLayout;
    public RelativeLayout loadingProgress;
    public LinearLayout noItemsLayout;
    public RelativeLayout favoriteHintLayout;
    public LiveGroupAdapter groupAdapter;
    public ChannelAdapter channelAdapter;
    public EpgAdapter epgAdapter;
    public DateAdapter dateAdapter;
    /**
     * Codes for the static handler. arg1 carries the group id for MSG_LOAD_CHANNELS, the guide
     * channel id for MSG_LOAD_EPG, and the signed step for MSG_MOVE_CHANNEL and MSG_MOVE_EPG. The
     * other codes carry no data.
     */
    public static final int MSG_LOAD_GROUPS = 1;
    public static final int MSG_LOAD_CHANNELS = 2;
    public static final int MSG_LOAD_EPG = 3;
    public static final int MSG_RESTORE_STATE = 4;
    public static final int MSG_SELECT_PLAYING_CHANNEL = 5;
    public static final int MSG_SEARCH_RESULT = 6;
    public static final int MSG_REFRESH_GROUP_LIST = 7;
    public static final int MSG_UPDATE_TIME = 10;
    public static final int MSG_FOCUS_GROUP_TITLE = 11;
    public static final int MSG_SHOW_GROUP_LIST = 12;
    public static final int MSG_FOCUS_CHANNEL_LIST = 13;
    public static final int MSG_PLAY_SELECTED = 14;
    public static final int MSG_MOVE_CHANNEL = 15;
    public static final int MSG_MOVE_EPG = 16;
    public static final int MSG_PLAY_CURRENT = 17;
    public static final int MSG_PLAY_FAVORITE = 18;
    /**
     * Row view of the channel last started by selectChannel with play true; epgSelectedView is the
     * same for the program last started.
     */
    public View channelSelectedView = null;
    public View epgSelectedView = null;
    public boolean initialFlag = true;
    /**
     * Becomes true only after loadGroups has built the group adapter and wired its listeners.
     * openGroup and restoreSelection do nothing while it is false. MSG_LOAD_GROUPS and resetState
     * clear it, so the next loadGroups rebuilds the list instead of only restoring the selection.
     */
    public boolean groupsLoaded = false;
    /**
     * Set by every restoreSelection call. The next loadChannels for a non-search group then
     * selects the channel whose id is currentChannelId instead of row 0, and clears the flag, but
     * only when currentChannelName is non-empty.
     */
    public boolean restorePending = false;
    public RelativeLayout groupTitleLayout;
    public TextView groupTitleText;
    public RelativeLayout reloadLayout;
    public TextView currentTimeText;
    /**
     * Bounds of the preview player in rootView coordinates. updatePreviewRect refreshes them each
     * time selectChannel starts a channel.
     */
    public static Rect previewRect = new Rect(0, 0, 0, 0);
    /**
     * Query that showSearchResults passes to ChannelRepository.searchChannels. This class only
     * reads it.
     */
    public static String searchKeyboard = "";
    /**
     * Programs around the current one, all set together by loadEpgForChannel. curEpg is the
     * matched or airing program, prevEpg the entry just before it and nextEpg the entry just after
     * it, which may be under the next date key. moveEpg steps to one of the neighbours, and
     * refreshCurrentEpg recomputes all three once curEpg no longer covers the present time.
     */
    public static EpgBeans.EpgBean prevEpg = null;
    public static EpgBeans.EpgBean curEpg = null;
    public static EpgBeans.EpgBean nextEpg = null;
    public RelativeLayout epgListViewLayout;
    public View groupSelectedView;
    public View rootView;

    /**
     * Each instance sets the static appContext and handler. Every message code maps to one method,
     * and all of them run on the main looper, so the view calls they make need no further posting.
     * Unknown codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    public LiveFragment() {
        appContext = SopApplication.getContext();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                // groupsLoaded is cleared first so loadGroups rebuilds the group adapter rather
                // than only restoring the saved selection.
                if (msg.what == MSG_LOAD_GROUPS) {
                    groupsLoaded = false;
                    loadGroups();
                } else if (msg.what == MSG_LOAD_CHANNELS) {
                    loadChannels(msg.arg1);
                } else if (msg.what == MSG_LOAD_EPG) {
                    loadDates(msg.arg1);
                } else if (msg.what == MSG_RESTORE_STATE) {
                    restoreSelection();
                } else if (msg.what == MSG_SELECT_PLAYING_CHANNEL) {
                    selectPlayingChannel();
                } else if (msg.what == MSG_SEARCH_RESULT) {
                    showSearchResults();
                } else if (msg.what == MSG_REFRESH_GROUP_LIST) {
                    if (groupAdapter != null) {
                        groupAdapter.notifyDataSetChanged();
                    } else {
                        // The channels came after the groups were asked for.
                        loadGroups();
                    }
                } else if (msg.what == MSG_UPDATE_TIME) {
                    updateCurrentTime();
                } else if (msg.what == MSG_FOCUS_GROUP_TITLE) {
                    groupTitleLayout.requestFocus();
                    groupTitleLayout.requestFocusFromTouch();
                } else if (msg.what == MSG_SHOW_GROUP_LIST) {
                    // If the group list is already showing, only focus moves. Otherwise the search
                    // no-result layout is hidden, and when there are groups the group column
                    // slides back in while the channel column slides out.
                    if (groupListView != null) {
                        if (groupListView.getVisibility() == View.VISIBLE) {
                            groupListView.requestFocus();
                            groupListView.requestFocusFromTouch();
                        } else {
                            noResultLayout.setVisibility(View.INVISIBLE);
                            channelListView.clearFocus();

                            if (
                                    groupListView != null
                                            && groupListView.getCount() > 0
                            ) {
                                menuType = BSConfig.MenuType.GROUPS;
                                showGroupList();
                                hideChannelList();

                                groupListView.requestFocus();
                                groupListView.requestFocusFromTouch();
                            }
                        }
                    }
                } else if (msg.what == MSG_FOCUS_CHANNEL_LIST) {
                    channelListView.requestFocus();
                    channelListView.requestFocusFromTouch();
                } else if (msg.what == MSG_PLAY_SELECTED) {
                    // Nothing plays while the search has no result. getSelectedItemPosition is -1
                    // when no row is selected, and in that case the first channel is played.
                    if (noResultLayout.getVisibility() != View.VISIBLE) {
                        if (channelListView.getSelectedItemPosition() < 0) {
                            selectChannel(0, true);
                        } else {
                            selectChannel(channelListView.getSelectedItemPosition(), true);
                        }
                    }
                } else if (msg.what == MSG_MOVE_CHANNEL) {
                    moveChannel(msg.arg1);
                } else if (msg.what == MSG_MOVE_EPG) {
                    moveEpg(msg.arg1);
                } else if (msg.what == MSG_PLAY_CURRENT) {
                    playCurrent();
                } else if (msg.what == MSG_PLAY_FAVORITE) {
                    // Plays the channel whose name is stored in currentChannelName, as a full play
                    // rather than a preview.
                    ChannelBean favorite = ChannelRepository.findChannelByName(
                            ChannelRepository.currentChannelName
                    );
                    if (favorite != null) {
                        playChannel(favorite, false);
                    }
                }
            }
        };
    }

    /**
     * Inflates the layout and registers onKey on each container that focus can reach. Only the
     * group list starts visible, under the loading indicator, which loadGroups or
     * focusGroupOrReload later hides. The empty-guide layout, preview player and keyboard get no
     * key listener, and the activity is switched to landscape.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflated without a parent, so the root's layout_* attributes are not resolved against
        // container.
        rootView = inflater
                .inflate(R.layout.fragment_live, null);
        this.liveFragmentLayout = rootView
                .findViewById(R.id.live_fragment_layout);
        this.liveFragmentLayout.setOnKeyListener(this);
        this.reloadLayout = rootView
                .findViewById(R.id.live_reload_layout);
        this.reloadLayout.setOnKeyListener(this);
        // A click on the reload button drops every cache and fetches the channels again through
        // reloadData.
        this.reloadLayout.setOnClickListener(view -> reloadData());
        this.groupTitleLayout = rootView
                .findViewById(R.id.live_group_title_layout);
        this.groupTitleLayout.setOnKeyListener(this);
        // The group title stays GONE until openGroup shows it with the name of the open group.
        this.groupTitleLayout.setVisibility(View.GONE);
        this.groupTitleLayout.setOnClickListener(
                view -> handler.sendEmptyMessage(MSG_SHOW_GROUP_LIST)
        );
        this.groupTitleText = rootView
                .findViewById(R.id.live_group_title_name);
        this.groupTitleText.setText("");
        this.groupListView = rootView
                .findViewById(R.id.live_group_listview);
        this.groupListView.setVisibility(View.VISIBLE);
        this.groupListView.setOnKeyListener(this);
        this.channelListView = rootView
                .findViewById(R.id.live_channel_listview);
        this.channelListView.setVisibility(View.INVISIBLE);
        this.channelListView.setOnKeyListener(this);
        this.epgListView = rootView
                .findViewById(R.id.live_epg_listview);
        this.epgListView.setVisibility(View.INVISIBLE);
        this.epgListView.setOnKeyListener(this);
        this.epgListViewLayout = rootView
                .findViewById(R.id.live_epg_listview_layout);
        this.epgNoneLayout = rootView
                .findViewById(R.id.live_epg_listview_none);
        this.epgNoneLayout.setVisibility(View.INVISIBLE);
        this.epgNoneLayout.setOnKeyListener(null);
        this.currentTimeText = rootView
                .findViewById(R.id.live_current_time_text);
        this.currentTimeText.setText("");
        // Starts the clock loop: each updateCurrentTime call posts MSG_UPDATE_TIME again ten
        // seconds later.
        updateCurrentTime();
        this.dateListView = rootView
                .findViewById(R.id.live_date_listview);
        this.dateListView.setVisibility(View.INVISIBLE);
        this.dateListView.setOnKeyListener(this);
        this.previewPlayer = rootView
                .findViewById(R.id.live_preview_player);
        this.previewPlayer.setVisibility(View.INVISIBLE);
        this.previewPlayer.setOnKeyListener(null);
        this.noItemsLayout = rootView
                .findViewById(R.id.live_no_items_layout);
        this.noItemsLayout.setVisibility(View.GONE);
        this.favoriteHintLayout = rootView
                .findViewById(R.id.live_favorite_hint_layout);
        this.favoriteHintLayout.setVisibility(View.GONE);
        this.searchKeyboardLayout = rootView
                .findViewById(R.id.live_search_keyboard_layout);
        this.searchKeyboardLayout.setVisibility(View.INVISIBLE);
        this.noResultLayout = rootView
                .findViewById(R.id.live_search_no_result_layout);
        this.noResultLayout.setVisibility(View.INVISIBLE);
        this.keyboardView = rootView
                .findViewById(R.id.live_search_keyboard_view);
        this.keyboardView.setOnKeyListener(null);
        this.loadingProgress = rootView
                .findViewById(R.id.live_loading_progress);
        this.loadingProgress.setVisibility(View.VISIBLE);
        // getActivity is null while the fragment is not attached, and then the orientation is left
        // unchanged.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        return rootView;
    }

    /**
     * Marks a date row as selected; out-of-range positions are ignored. The index is kept in
     * savedDateIndex only while the highlighted channel is also the playing one, so loadDates can
     * reopen that date.
     */
    public final void selectDate(int position) {
        if (
                position >= 0 &&
                        position < this.dateAdapter.getCount()
        ) {
            // The list selection, the adapter's selected position and the redraw are kept in step,
            // so the highlighted date row matches the list's selection.
            this.dateListView.setSelection(position);
            this.dateAdapter.setSelectedPosition(position);
            this.dateAdapter.notifyDataSetChanged();

            // highlightedChannelId holds the highlighted channel and currentChannelId the playing
            // one. When they are equal, the user is browsing the channel that plays.
            if (ChannelRepository.currentChannelId == ChannelRepository.highlightedChannelId) {
                ChannelRepository.savedDateIndex = this.dateAdapter
                        .getSelectedPosition();
            }
        }
    }

    /**
     * Fills the program column for the date at position of the date adapter, reading channelId's
     * guide from EpgCache. For the playing channel it marks the playing program, or the airing one
     * when no program was chosen, and scrolls to the adapter's playing position. For any other
     * channel it clears the playing mark and scrolls to the current position. Listeners are set
     * again on every call and capture channelId. Any exception leaves the column as it was at that
     * point.
     */
    public final void showEpg(int position, int channelId) {
        try {
            HashMap<Long, List<EpgBeans.EpgBean>> epgMap = EpgCache
                    .epgByTimeCache.get(channelId);
            // The guide map is keyed by these long date keys; the adapter maps the row position to
            // its key.
            long dateValue = this.dateAdapter
                    .getDateKey(position);
            this.epgAdapter = new EpgAdapter(
                    appContext,
                    this.epgListView,
                    channelId,
                    epgMap,
                    dateValue
            );
            this.epgListView.setAdapter(this.epgAdapter);
            this.epgListView.setVisibility(View.VISIBLE);

            // For an empty day the "none" layout is shown over the empty list, and nothing is
            // marked or scrolled.
            if (this.epgAdapter.isEmpty()) {
                this.epgNoneLayout.setVisibility(View.VISIBLE);
            } else if (ChannelRepository.currentChannelId == ChannelRepository.highlightedChannelId) {
                if (FileUtils.isNotEmpty(
                        ChannelRepository.currentEpgId
                )) {
                    this.epgAdapter.selectPlaying();
                } else {
                    this.epgAdapter.selectCurrent();
                }
                scrollEpgTo(this.epgAdapter
                        .getPlayingPosition());
            } else {
                // -1 means no row in this list is the playing program, because another channel is
                // playing.
                this.epgAdapter.setPlayingPosition(-1);
                scrollEpgTo(this.epgAdapter
                        .getCurrentPosition());
            }

            // Moving through programs redraws the rows so the adapter restyles the focused one,
            // and keeps the row at the aligned scroll position.
            this.epgListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id
                ) {
                    epgAdapter.notifyDataSetChanged();
                    scrollEpgTo(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            this.epgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        final View view,
                        final int itemPosition,
                        long id
                ) {
                    try {
                        if (
                                epgListView != null &&
                                        view != null
                        ) {
                            // Each program row carries its EpgBean as the view tag; a row without
                            // one is ignored.
                            EpgBeans.EpgBean epgBean = (EpgBeans.EpgBean) view
                                    .getTag();

                            if (epgBean != null) {
                                // Recomputes prevEpg, curEpg and nextEpg around the clicked
                                // program before anything else. moveEpg then steps from this
                                // program even when the click ends in the full-screen branch or
                                // the program cannot be played.
                                loadEpgForChannel(
                                        channelId,
                                        epgBean
                                );

                                // Clicking the program that is already playing does not restart
                                // it; only PlayerHandler.MSG_ACTION_FULL_SCREEN is sent.
                                if (ChannelRepository
                                        .currentEpgId.equals(
                                                epgBean.getId()
                                        )
                                ) {
                                    TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_FULL_SCREEN);
                                    return;
                                }

                                // A program with an empty playback URL cannot be played, so the
                                // click only updates the neighbours above.
                                String videoUrl = epgBean.getPlaybackUrl();

                                if (FileUtils.isNotEmpty(videoUrl)) {
                                    // Playing a past program makes the highlighted channel the
                                    // playing one and saves its name, just as selectChannel does
                                    // for live play.
                                    ChannelRepository.currentChannelId = ChannelRepository.highlightedChannelId;
                                    ChannelRepository.currentChannelName = ChannelRepository.highlightedChannelName;
                                    FileUtils.putString(
                                            BSConfig.PREF_CHANNEL_NAME,
                                            ChannelRepository.currentChannelName
                                    );
                                    // The lookup uses the channel's own id even when its guide is
                                    // shared through epgSameAs. An unknown id sends nothing.
                                    ChannelBean channel = ChannelRepository.channelsById.get(
                                            ChannelRepository.currentChannelId
                                    );

                                    if (channel != null) {
                                        Message msg = new Message();
                                        msg.what = PlayerHandler.MSG_ACTION_PLAY;
                                        Bundle data = new Bundle();
                                        data.putString("id", channel.getId());
                                        data.putString("chid", String.valueOf(channel.getChId()));
                                        data.putString("sid", String.valueOf(channel.getSid()));
                                        // subId carries the program id and url its playback
                                        // address. isPreview is true here, while moveEpg sends
                                        // false for the same kind of request.
                                        data.putString("subId", epgBean.getId());
                                        data.putString("url", videoUrl);
                                        data.putString("name", channel.getName().getInit());
                                        data.putString("logo", channel.getLogo().getImage().getBig());
                                        data.putString("videoType", BSConfig.VideoType.PLAYBACK.name());
                                        data.putString("menuType", BSConfig.MenuType.EPG.name());
                                        data.putBoolean("isRestricted", false);
                                        data.putBoolean("isPreview", true);
                                        msg.setData(data);
                                        TalvoLio.mainHandler.sendMessage(msg);
                                        TalvoLio.playbackMode = 1;
                                        // Channel rows are redrawn because currentChannelId may
                                        // have just changed to the highlighted channel.
                                        channelAdapter.notifyDataSetChanged();
                                        menuType = BSConfig.MenuType.EPG;
                                        epgSelectedView = epgListView.getSelectedView();
                                        // A non-empty currentEpgId means a past program is
                                        // playing. selectChannel and resetToGroups set it back to
                                        // empty, and the channel click handler tests it to choose
                                        // between full screen and replay.
                                        ChannelRepository.currentEpgId = epgBean.getId();
                                        epgAdapter.setPlayingPosition(itemPosition);
                                        epgAdapter.notifyDataSetChanged();
                                        scrollEpgTo(itemPosition);
                                        epgListView.requestFocus();
                                        epgListView.requestFocusFromTouch();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Called when loading ends. It hides the indicator and focuses the group list, or the reload
     * button when the group list is not visible.
     */
    public void focusGroupOrReload() {
        setLoadingVisible(false);

        if (groupListView.getVisibility() != View.VISIBLE) {
            reloadLayout.requestFocus();
            reloadLayout.requestFocusFromTouch();
        } else {
            groupListView.requestFocus();
            groupListView.requestFocusFromTouch();
        }
    }

    /**
     * Toggles the favorite state of the channel titled title; not allowed while the favorites
     * group is open. currentIsFavorite mirrors whether the current channel is a favorite.
     * toggleFavoriteByTitle is the call toggleFavoriteAt uses for removal, and addFavorite the one
     * for adding.
     */
    public void toggleCurrentFavorite(String title) {
        // In the favorites group nothing changes and the rows are not redrawn; favorites there
        // change through toggleFavoriteAt on a long press.
        if (
                ChannelRepository.currentGroupId != BSConfig.FAVORITE_GROUP_ID
        ) {
            if (ChannelRepository.currentIsFavorite) {
                ChannelRepository.toggleFavoriteByTitle(title);
                ChannelRepository.currentIsFavorite = false;
            } else {
                ChannelBean channel = ChannelRepository.findChannelByName(title);

                // A title that matches no channel leaves currentIsFavorite false and adds nothing.
                if (channel != null) {
                    ChannelRepository.addFavorite(channel);
                    ChannelRepository.currentIsFavorite = true;
                }
            }

            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the header for group groupId, which sits at list row position, and posts
     * MSG_LOAD_CHANNELS for it. A restricted group that is still locked first needs confirmation
     * in a dialog. Nothing happens until loadGroups has finished or when groupId is not in
     * ChannelRepository.groups. The group id is saved so restoreSelection can reopen it.
     */
    public final void openGroup(final int position, final int groupId) {
        if (groupsLoaded) {
            final Group group = ChannelRepository.groups.get(groupId);

            if (group != null) {
                // Resets every other column. The channel column stays invisible until loadChannels
                // slides it in.
                groupListView.setVisibility(View.VISIBLE);
                channelListView.setVisibility(View.INVISIBLE);
                previewPlayer.setVisibility(View.INVISIBLE);
                noItemsLayout.setVisibility(View.GONE);
                favoriteHintLayout.setVisibility(View.GONE);
                epgListView.setVisibility(View.INVISIBLE);
                epgNoneLayout.setVisibility(View.INVISIBLE);
                dateListView.setVisibility(View.INVISIBLE);
                searchKeyboardLayout.setVisibility(View.GONE);
                groupTitleLayout.setVisibility(View.VISIBLE);
                groupTitleText.setText(group.name);

                menuType = BSConfig.MenuType.GROUPS;

                groupListView.requestFocus();
                groupListView.requestFocusFromTouch();
                groupListView.setSelection(position);
                groupAdapter.setHighlight(false);
                groupAdapter.notifyDataSetChanged();
                // Kept so other code can reach the row view of the open group.
                groupSelectedView = groupListView.getSelectedView();
                TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_HIDE_OVERLAYS);

                // A locked restricted group shows a dialog and returns, so nothing loads unless
                // its positive button is pressed. The button repeats the same layout steps and
                // posts the load. If the group is already unlocked, entering it resets the unlock
                // flag, so the next restricted group or channel asks again, and loading continues
                // below.
                if (group.restrictedAccess) {
                    if (!TalvoLio.restrictedUnlocked) {
                        DialogBuilder.Builder builder = new DialogBuilder.Builder(getContext());
                        builder.positiveListener = new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                // Only the positive button unlocks; any other button does nothing
                                // and leaves the flag false.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    TalvoLio.restrictedUnlocked = true;
                                    groupListView.setVisibility(View.VISIBLE);
                                    channelListView.setVisibility(View.INVISIBLE);
                                    previewPlayer.setVisibility(View.INVISIBLE);
                                    noItemsLayout.setVisibility(View.GONE);
                                    favoriteHintLayout.setVisibility(View.GONE);
                                    epgListView.setVisibility(View.INVISIBLE);
                                    epgNoneLayout.setVisibility(View.INVISIBLE);
                                    dateListView.setVisibility(View.INVISIBLE);
                                    groupTitleLayout.setVisibility(View.VISIBLE);
                                    groupTitleText.setText(group.name);
                                    menuType = BSConfig.MenuType.GROUPS;
                                    groupListView.requestFocus();
                                    groupListView.requestFocusFromTouch();
                                    groupListView.setSelection(position);
                                    groupAdapter.setHighlight(false);
                                    groupAdapter.notifyDataSetChanged();
                                    groupSelectedView = groupListView.getSelectedView();
                                    ChannelRepository.currentGroupId = groupId;
                                    FileUtils.putInt(
                                            BSConfig.PREF_GROUP_ID,
                                            ChannelRepository.currentGroupId
                                    );
                                    // Pending loads are removed first, so only this group's load
                                    // runs when groups are opened quickly one after another.
                                    handler.removeMessages(MSG_LOAD_CHANNELS);
                                    Message msg = new Message();
                                    msg.what = MSG_LOAD_CHANNELS;
                                    msg.arg1 = groupId;
                                    handler.sendMessage(msg);
                                }
                            }
                        };

                        builder.create().show();
                        return;
                    } else {
                        restrictedIndex = 0;
                        TalvoLio.restrictedUnlocked = false;
                    }
                }

                // The search group shows the keyboard. Its channel list is built with an empty
                // query, and showSearchResults refills it as text is entered.
                if (groupId == BSConfig.SEARCH_GROUP_ID) {
                    searchKeyboardLayout.setVisibility(View.VISIBLE);
                    keyboardView.reset();
                }

                ChannelRepository.currentGroupId = groupId;
                FileUtils.putInt(
                        BSConfig.PREF_GROUP_ID,
                        groupId
                );
                // The old adapter is dropped before the load. If the new group turns out empty it
                // stays null, and the group list's DPAD_RIGHT check then refuses to open a channel
                // column.
                channelAdapter = null;
                handler.removeMessages(MSG_LOAD_CHANNELS);
                Message msg = new Message();
                msg.what = MSG_LOAD_CHANNELS;
                msg.arg1 = groupId;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Shows or hides the whole fragment layout. Calls made before onCreateView are ignored.
     */
    public void setRootVisibility(int visibility) {
        if (liveFragmentLayout != null) {
            liveFragmentLayout.setVisibility(visibility);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE. The back key and requestInitialFocus test the indicator for
     * VISIBLE.
     */
    public void setLoadingVisible(boolean visible) {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // Pads the EPG list so that its rows line up with the rows of the channel list.
    public final void alignEpgPadding() {
        // Needs a measured row height and laid-out views. A zero size at any step returns without
        // changing the padding, so calls made before layout have no effect.
        if (
                epgListViewLayout == null ||
                        epgListView == null ||
                        rowHeight <= 0
        ) {
            return;
        }

        int layoutHeight = epgListViewLayout.getHeight();

        if (layoutHeight <= 0) {
            return;
        }

        View parentView = (View) epgListViewLayout.getParent();

        if (
                parentView == null ||
                        parentView.getHeight() <= 0
        ) {
            return;
        }

        int dividerHeight = this.epgListView
                .getDividerHeight();
        // topSpace is how far the EPG content must move down so that its row boundaries fall on
        // the same screen y as the channel rows' boundaries.
        int topSpace = 0;

        if (
                channelListView != null &&
                        channelListView.getChildCount() > 0
        ) {
            View firstChannelRow = channelListView.getChildAt(0);

            if (
                    firstChannelRow != null &&
                            firstChannelRow.getHeight() > 0
            ) {
                int[] channelLocation = new int[2];
                int[] epgLayoutLocation = new int[2];
                firstChannelRow.getLocationOnScreen(
                        channelLocation
                );
                epgListViewLayout.getLocationOnScreen(
                        epgLayoutLocation
                );
                // Only the vertical coordinate of each on-screen location is compared;
                // non-positive values are treated as not yet placed.
                int channelContentTop = channelLocation[1];
                int epgContentTop = epgLayoutLocation[1];

                if (
                        channelContentTop > 0 &&
                                epgContentTop > 0
                ) {
                    // Example with rowHeight 60: the first channel row top at 200 and the EPG
                    // layout top at 230 give (230 - 200) % 60 = 30, so topSpace = 60 - 30 = 30 and
                    // EPG rows start at 260, exactly one row below 200.
                    int remainder = (epgContentTop - channelContentTop) % rowHeight;

                    // Java's % keeps the sign of the dividend. With the EPG above the channels,
                    // for example at 170, -30 % 60 is -30, which becomes 30, and topSpace 30 moves
                    // the EPG rows to 200.
                    if (remainder < 0) {
                        remainder += rowHeight;
                    }

                    if (remainder != 0) {
                        topSpace = rowHeight - remainder;
                    }
                }
            }
        }

        // Counts the whole rows that fit between the padded top and the parent's bottom, with at
        // least one. A divider height is added because the last row has no divider below it.
        // Example: parent 1000, layout top 230, topSpace 30, divider 2, rowHeight 60 gives (1000 -
        // 230 - 30 + 2) / 60 = 12 rows.
        int visibleRows = Math.max(
                1,
                (parentView.getHeight() -
                        epgListViewLayout.getTop() -
                        topSpace +
                        dividerHeight)
                        / rowHeight
        );
        int renderedHeight = visibleRows * rowHeight;
        int visibleListHeight = renderedHeight - dividerHeight;
        // Bottom padding takes the rest of the layout so only whole rows show. Continuing the
        // example: 12 rows render 720 pixels, 718 without the last divider, and a 770-pixel layout
        // gets 770 - 30 - 718 = 22.
        int targetPadding = Math.max(
                0,
                layoutHeight - topSpace - visibleListHeight
        );

        // setPadding requests a new layout, so it is only called when a value actually differs.
        if (
                epgListViewLayout.getPaddingTop() != topSpace ||
                        epgListViewLayout.getPaddingBottom() != targetPadding
        ) {
            epgListViewLayout.setPadding(
                    0,
                    topSpace,
                    0,
                    targetPadding
            );
        }
    }

    /**
     * Steps the channel selection by delta rows, plays the channel there, then asks the player for
     * full screen. Targets outside the list do nothing, so the selection never wraps. Example: row
     * 3 with delta -1 plays row 2, and row 0 with delta -1 returns.
     */
    public void moveChannel(int delta) {
        int nextPosition = this.channelListView
                .getSelectedItemPosition() + delta;

        if (
                nextPosition < 0 || nextPosition >= this.channelAdapter.getCount()
        ) {
            return;
        }

        // Cleared ahead of selectChannel, which recomputes all three programs for the new channel
        // through loadEpgForChannel.
        curEpg = null;
        nextEpg = null;
        this.channelListView.setSelectionFromTop(
                nextPosition,
                channelScrollOffset
        );
        // The first call highlights the row and rebuilds the guide and date columns. The second
        // makes the channel the playing one and starts it.
        selectChannel(nextPosition, false);
        selectChannel(nextPosition, true);

        TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_FULL_SCREEN);
    }

    /**
     * Plays the program after the current one when delta is positive, otherwise the one before it,
     * on the playing channel, using the neighbours from the last loadEpgForChannel. Nothing
     * happens when curEpg is unset, the chosen neighbour is null or has no playback URL, or the
     * program list shown now cannot find it. Exceptions end the step without playing.
     */
    public void moveEpg(int delta) {
        try {
            if (curEpg != null) {
                int channelId = ChannelRepository.currentChannelId;
                ChannelBean channel = ChannelRepository.channelsById.get(channelId);

                if (channel != null) {
                    EpgBeans.EpgBean nextProgram = (delta > 0) ? nextEpg : prevEpg;

                    if (
                            nextProgram != null &&
                                    nextProgram.getPlaybackUrl() != null
                    ) {
                        // Positions come from the epgAdapter of the date shown now. A neighbour it
                        // cannot find gives a negative index and ends the step before anything
                        // changes.
                        int position = this.epgAdapter.indexOf(nextProgram.getId());

                        if (position < 0) {
                            return;
                        }

                        // Uses the same guide id as selectChannel, so the neighbours are
                        // recomputed from the guide that the program list shows.
                        int epgChannelId = (channel.getEpgSameAs() > 0) ? channel
                                .getEpgSameAs() : channel.getChId();
                        // Recomputed around the new program so the next step moves on from it.
                        loadEpgForChannel(
                                epgChannelId,
                                nextProgram
                        );
                        Message msg = new Message();
                        msg.what = PlayerHandler.MSG_ACTION_PLAY;
                        Bundle data = new Bundle();
                        data.putString("id", channel.getId());
                        data.putString("chid", String.valueOf(channel.getChId()));
                        data.putString("sid", String.valueOf(channel.getSid()));
                        data.putString("subId", nextProgram.getId());
                        data.putString("url", nextProgram.getPlaybackUrl());
                        data.putString("name", channel.getName().getInit());
                        data.putString("logo", channel.getLogo().getImage().getBig());
                        data.putString("videoType", BSConfig.VideoType.PLAYBACK.name());
                        data.putString("menuType", BSConfig.MenuType.EPG.name());
                        data.putBoolean("isRestricted", false);
                        // isPreview is false here, unlike the play request from a program click.
                        data.putBoolean("isPreview", false);
                        msg.setData(data);
                        TalvoLio.mainHandler.sendMessage(msg);
                        TalvoLio.playbackMode = 1;
                        menuType = BSConfig.MenuType.EPG;
                        this.epgAdapter.setPlayingPosition(position);
                        this.epgAdapter.notifyDataSetChanged();
                        scrollEpgTo(position);
                        this.epgListView.requestFocus();
                        this.epgListView.requestFocusFromTouch();
                        epgSelectedView = epgListView.getSelectedView();
                        ChannelRepository.currentEpgId = nextProgram.getId();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the time from FileUtils.currentTime and posts MSG_UPDATE_TIME again after 10 000 ms,
     * so each call keeps the loop running. Without the text view the display is skipped but the
     * loop still continues.
     */
    public void updateCurrentTime() {
        if (this.currentTimeText != null) {
            String now = FileUtils.currentTime();
            this.currentTimeText.setText(now);
        }
        handler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 10000L);
    }

    /**
     * Focus goes, in order, to the reload button while loading, then the group list, the channel
     * list, and TalvoLio's menu. Does nothing until TalvoLio.isReady().
     */
    @Override
    public void requestInitialFocus() {
        if (TalvoLio.isReady()) {
            if (
                    loadingProgress != null &&
                            loadingProgress.getVisibility() == View.VISIBLE
            ) {
                this.reloadLayout.requestFocus();
                this.reloadLayout.requestFocusFromTouch();
            } else if (groupListView != null && groupListView.getVisibility() == View.VISIBLE) {
                groupListView.requestFocus();
                groupListView.requestFocusFromTouch();
            } else if (channelListView != null && channelListView.getVisibility() == View.VISIBLE) {
                channelListView.requestFocus();
                channelListView.requestFocusFromTouch();
            } else if (TalvoLio.isMenuOpen()) {
                TalvoLio.focusMenu();
            }

            // Sent on every call once TalvoLio is ready, whichever branch took focus or none did.
            TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_MENU);
        }
    }

    @Override
    public void onHostPause() {
        // hostInactive belongs to BaseKeyFragment; pause, stop and destroy all set it the same
        // way.
        hostInactive = true;
    }

    /**
     * Slides the channel column out and, when the animation ends, hides it and focuses the group
     * list. With no context or resources, both happen at once without animation.
     */
    public void hideChannelList() {
        if (
                appContext == null ||
                        appContext.getResources() == null
        ) {
            this.channelListView.setVisibility(View.INVISIBLE);
            groupListView.requestFocus();
            groupListView.requestFocusFromTouch();
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(
                appContext,
                R.anim.live_channel_item_hide
        );

        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    channelListView.setVisibility(View.INVISIBLE);
                    groupListView.requestFocus();
                    groupListView.requestFocusFromTouch();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Stops any slide still running, so the show and hide listeners do not overlap on the
            // same list.
            this.channelListView.clearAnimation();

            this.channelListView.startAnimation(animation);
        }
    }

    /**
     * Slides the channel column in. It becomes visible and focused when the animation starts, and
     * focus is requested again at the end. With no context or resources it becomes visible at
     * once.
     */
    public void showChannelList() {
        if (
                appContext == null ||
                        appContext.getResources() == null
        ) {
            this.channelListView.setVisibility(View.VISIBLE);
            channelListView.requestFocus();
            channelListView.requestFocusFromTouch();
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(
                appContext,
                R.anim.live_channel_item_show
        );

        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    channelListView.setVisibility(View.VISIBLE);
                    channelListView.requestFocus();
                    channelListView.requestFocusFromTouch();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    channelListView.requestFocus();
                    channelListView.requestFocusFromTouch();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            channelListView.clearAnimation();

            this.channelListView.startAnimation(animation);
            channelListView.requestFocus();
            channelListView.requestFocusFromTouch();
        }
    }

    /**
     * When the current program's time window no longer holds the present moment, because it has
     * ended or has not started, the three neighbours are recomputed around the program airing now.
     * Example: with getEndTimeMS 1 000 000 and now 1 000 500 the program has ended, so a reload
     * runs. Does nothing when curEpg is null.
     */
    public void refreshCurrentEpg() {
        if (curEpg != null) {
            long now = System.currentTimeMillis();

            if (curEpg.getTimeMS() > now || curEpg
                    .getEndTimeMS() < now) {
                // A channel with epgSameAs > 0 keeps its guide under that channel's id.
                ChannelBean channel = ChannelRepository.findChannelById(ChannelRepository.currentChannelId);
                // A null selectedEpg makes loadEpgForChannel match by time instead of by program
                // id.
                loadEpgForChannel((channel != null && channel.getEpgSameAs() > 0) ? channel.getEpgSameAs()
                        : ChannelRepository.currentChannelId, null);
            }
        }
    }

    /**
     * Scrolls the program list after the pending layout pass, when rows can be measured. Until a
     * row height is known, it uses the fixed epgScrollOffset. After that it aligns the padding and
     * sets the offset to one row, or zero for position 0. Example with row height 60: position 5
     * sits 60 pixels from the top and position 0 at the top.
     */
    public void scrollEpgTo(final int position) {
        if (epgListView == null) {
            return;
        }

        epgListView.post(new Runnable() {
            @Override
            public void run() {
                int height = computeRowHeight();

                if (height <= 0) {
                    epgListView.setSelectionFromTop(position, epgScrollOffset);
                    return;
                }

                alignEpgPadding();
                // Leaves one row above the selected program visible.
                int rowsAbove = Math.min(position, 1);
                epgListView.setSelectionFromTop(position, rowsAbove * height);
            }
        });
    }

    @Override
    public void onHostStop() {
        hostInactive = true;
    }

    @Override
    public void onHostDestroy() {
        hostInactive = true;
    }

    /**
     * Drops the cached channels and guide, empties every column, shows the loading indicator and
     * asks the main handler to fetch channels again. Focus waits on the reload button meanwhile.
     */
    public void reloadData() {
        ChannelRepository.clearCache();
        EpgCache.clearCache();
        resetState();
        setLoadingVisible(true);
        TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_RELOAD_CHANNELS);
        reloadLayout.requestFocus();
        reloadLayout.requestFocusFromTouch();
    }

    /**
     * Leaves the screen empty with only the loading indicator. groupsLoaded false makes the next
     * loadGroups build the group list again rather than only restoring the selection.
     */
    public void resetState() {
        groupsLoaded = false;

        this.groupAdapter = null;
        groupListView.setAdapter(null);
        channelAdapter = null;
        channelListView.setAdapter(null);
        dateAdapter = null;
        dateListView.setAdapter(null);
        epgAdapter = null;
        epgListView.setAdapter(null);

        groupTitleLayout.setVisibility(View.GONE);
        groupTitleText.setText("");

        noItemsLayout.setVisibility(View.GONE);
        favoriteHintLayout.setVisibility(View.GONE);

        clearAdapters();
        hideContentViews();
        setLoadingVisible(true);
    }

    /**
     * Detaches all four adapters, so each column shows no rows until it is loaded again.
     */
    public void clearAdapters() {
        this.groupAdapter = null;
        this.channelAdapter = null;
        this.epgAdapter = null;
        this.dateAdapter = null;
        groupListView.setAdapter(null);
        channelListView.setAdapter(null);
        epgListView.setAdapter(null);
        dateListView.setAdapter(null);
    }

    /**
     * Builds the group list once per groupsLoaded cycle, then always restores the saved selection
     * and focus. Returns until TalvoLio is ready and the view exists.
     */
    public void loadGroups() {
        //region ==================================== LOAD GROUPS ===============================
        if (
                !TalvoLio.isReady() || liveFragmentLayout == null
        ) {
            return;
        }

        // First pass of this cycle: resets every column, builds the adapter from
        // ChannelRepository.groups and wires the listeners. Later calls go straight to restoring
        // the selection.
        if (
                !groupsLoaded
        ) {
            liveFragmentLayout.setVisibility(View.VISIBLE);
            groupTitleLayout.setVisibility(View.GONE);
            groupTitleText.setText("");
            clearAdapters();
            hideContentViews();

            // With no groups the list is emptied and the method returns before restoring.
            // groupsLoaded stays false and the loading indicator stays up, so a later
            // MSG_LOAD_GROUPS, or MSG_REFRESH_GROUP_LIST while groupAdapter is null, tries again.
            if (
                    ChannelRepository.groups != null &&
                            !ChannelRepository.groups.isEmpty()
            ) {
                try {
                    this.groupAdapter = new LiveGroupAdapter(
                            appContext,
                            ChannelRepository.groups,
                            this.groupListView
                    );
                } catch (Exception e) {
                    // A failed adapter build also returns with groupsLoaded false, leaving the
                    // loading indicator showing.
                    return;
                }

                groupListView.setAdapter(this.groupAdapter);

                // hideContentViews has just made the list INVISIBLE, so on a first pass this
                // branch always runs, making it visible and starting the slide-in.
                if (groupListView.getVisibility() != View.VISIBLE) {
                    groupListView.setVisibility(View.VISIBLE);
                    showGroupList();
                }

                groupListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id
                    ) {
                        // Keeps the selected group groupScrollOffset pixels below the top while
                        // moving through the list.
                        groupListView.setSelectionFromTop(
                                position,
                                groupScrollOffset
                        );
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id
                    ) {
                        // Rows carry their group id as the view tag; an untagged row is ignored.
                        if (view.getTag() != null) {
                            int groupId = (int) view.getTag();
                            openGroup(
                                    position,
                                    groupId
                            );
                        }
                    }
                });

                // groupsLoaded is set only after the adapter and listeners are in place, so
                // openGroup cannot act on a half-built list.
                groupListView.setVerticalScrollBarEnabled(false);
                groupsLoaded = true;
                setLoadingVisible(false);
            } else {
                groupListView.setAdapter(null);
                return;
            }
        }

        // Runs on every call that gets past the first checks. It also marks restorePending, so the
        // channel load that openGroup posts selects the saved channel.
        restoreSelection();
        requestInitialFocus();
        //endregion
    }

    /**
     * Handles remote keys for every container registered in onCreateView. Ignored and system keys
     * are passed on. Back first hides the loading indicator, then brings back a GONE group list,
     * and otherwise opens the exit dialog. D-pad cases move focus between the columns, the reload
     * button and the title. Returning false lets a ListView move its own selection, and every case
     * that breaks ends in the final return true, which consumes the key.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (FileUtils.isIgnoredKey(event) || FileUtils.isSystemKey(event)) {
            return false;
        }

        // Only key-down events act. Other actions are consumed so a release does not reach another
        // handler.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }

        if (FileUtils.isBackKey(event)) {
            if (loadingProgress.getVisibility() == View.VISIBLE) {
                setLoadingVisible(false);
                reloadLayout.requestFocus();
                reloadLayout.requestFocusFromTouch();
                return true;
            }

            // hideGroupList leaves the group list GONE, which is the state while the channel
            // column is open.
            if (groupListView.getVisibility() == View.GONE) {
                groupListView.requestFocus();
                groupListView.requestFocusFromTouch();
                menuType = BSConfig.MenuType.GROUPS;
                showGroupList();
                hideChannelList();
                return true;
            }

            // With the group list already showing and nothing loading, back opens FileUtils' exit
            // dialog.
            FileUtils.showExitDialog(getContext());
            return true;
        }

        int id = view.getId();

        if (id == R.id.live_group_listview) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up on the first group jumps to the reload button. Anywhere else, false lets
                    // the list move its selection.
                    if (groupListView.getCount() > 0 && groupListView.getSelectedItemPosition() == 0) {
                        reloadLayout.requestFocus();
                        reloadLayout.requestFocusFromTouch();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down on the last row breaks to the final return true, so the key is
                    // swallowed and focus stays in the list. The same pattern holds in the other
                    // lists.
                    if (
                            groupListView.getCount() > 0 &&
                                    groupListView.getSelectedItemPosition() == groupListView.getCount() - 1
                    ) {
                        break;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left from the groups gives up focus and posts MSG_ACTION_PAGE_LIVE; the
                    // reload button's left key does the same.
                    groupListView.clearFocus();
                    TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_PAGE_LIVE);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right opens the channel column only when it is hidden, has an adapter and
                    // holds channels. Otherwise the key is swallowed.
                    if (
                            channelListView != null &&
                                    channelListView.getAdapter() != null &&
                                    channelAdapter != null &&
                                    channelListView.getVisibility() != View.VISIBLE &&
                                    !channelAdapter.isEmpty()
                    ) {
                        channelListView.setVisibility(View.VISIBLE);
                        channelListView.requestFocus();
                        channelListView.requestFocusFromTouch();
                        menuType = BSConfig.MenuType.CHANNELS;
                        hideGroupList();
                        showChannelList();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        } else if (id == R.id.live_channel_listview) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (channelListView.getCount() > 0 && channelListView.getSelectedItemPosition() == 0) {
                        reloadLayout.requestFocus();
                        reloadLayout.requestFocusFromTouch();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (
                            channelListView.getCount() > 0 &&
                                    channelListView.getSelectedItemPosition() == channelListView.getCount() - 1
                    ) {
                        break;
                    }
                    return false;
                // Left from the channels returns to a non-empty group list and slides the channel
                // column out; with no groups the key is swallowed.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    channelListView.clearFocus();

                    if (groupListView != null && groupListView.getCount() > 0) {
                        groupListView.requestFocus();
                        groupListView.requestFocusFromTouch();
                        menuType = BSConfig.MenuType.GROUPS;
                        showGroupList();
                        hideChannelList();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right from the channels goes first to the search keyboard when it is shown,
                    // then to the program list, then to the date list. With none of them visible
                    // the key is swallowed.
                    if (searchKeyboardLayout.getVisibility() == View.VISIBLE) {
                        keyboardView.requestLayout();
                        keyboardView.requestFocus();
                        keyboardView.requestFocusFromTouch();
                        keyboardView.keyHandler.sendEmptyMessage(PCKeyboardView.MSG_FOCUS_KEYBOARD);
                        return true;
                    }

                    if (epgListView != null && epgListView.getVisibility() == View.VISIBLE) {
                        channelAdapter.notifyDataSetChanged();
                        epgListView.requestFocus();
                        epgListView.requestFocusFromTouch();
                        menuType = BSConfig.MenuType.EPG;
                        return true;
                    }

                    if (dateListView != null && dateListView.getVisibility() == View.VISIBLE) {
                        dateListView.requestFocus();
                        dateListView.requestFocusFromTouch();
                        menuType = BSConfig.MenuType.DATES;
                        return true;
                    }
                    break;
                default:
                    break;
            }
        } else if (id == R.id.live_epg_listview) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up on the first program is swallowed so focus does not leave the program
                    // list upward.
                    if (epgListView.getCount() > 0 && epgListView.getSelectedItemPosition() == 0) {
                        break;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (
                            epgListView.getCount() > 0 &&
                                    epgListView.getSelectedItemPosition() == epgListView.getCount() - 1
                    ) {
                        break;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    epgListView.clearFocus();

                    if (channelListView != null && channelListView.getCount() > 0) {
                        channelListView.requestFocus();
                        channelListView.requestFocusFromTouch();
                        menuType = BSConfig.MenuType.CHANNELS;
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right from the programs goes to the date list only when it has rows.
                    epgListView.clearFocus();

                    if (dateListView != null && dateListView.getCount() > 0) {
                        dateListView.requestFocus();
                        dateListView.requestFocusFromTouch();
                        menuType = BSConfig.MenuType.DATES;
                        return true;
                    }
                    break;
                default:
                    break;
            }
        } else if (id == R.id.live_date_listview) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dateListView.getCount() > 0 && dateListView.getSelectedItemPosition() == 0) {
                        break;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (
                            dateListView.getCount() > 0 &&
                                    dateListView.getSelectedItemPosition() == dateListView.getCount() - 1
                    ) {
                        break;
                    }
                    return false;
                // Left from the dates returns to the program list when it has rows, else to the
                // channel list.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    dateListView.clearFocus();

                    if (epgListView != null && epgListView.getCount() > 0) {
                        epgListView.requestFocus();
                        epgListView.requestFocusFromTouch();
                        menuType = BSConfig.MenuType.EPG;
                        return true;
                    }

                    if (channelListView != null && channelListView.getCount() > 0) {
                        channelListView.requestFocus();
                        channelListView.requestFocusFromTouch();
                        menuType = BSConfig.MenuType.CHANNELS;
                        return true;
                    }
                    break;
                default:
                    break;
            }
        } else if (id == R.id.live_reload_layout) {
            switch (keyCode) {
                // Down from the reload button lands on the first row of whichever list is visible,
                // groups before channels.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (groupListView.getVisibility() == View.VISIBLE) {
                        groupListView.setSelection(0);
                        groupListView.requestFocus();
                        groupListView.requestFocusFromTouch();
                        return true;
                    }

                    if (channelListView.getVisibility() == View.VISIBLE) {
                        channelListView.setSelection(0);
                        channelListView.requestFocus();
                        channelListView.requestFocusFromTouch();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    reloadLayout.clearFocus();
                    TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_PAGE_LIVE);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    groupTitleLayout.requestFocus();
                    groupTitleLayout.requestFocusFromTouch();
                    return true;
                default:
                    break;
            }
        } else if (id == R.id.live_group_title_layout) {
            // The title's down key mirrors the reload button's, and its left key goes back to the
            // reload button.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (groupListView.getVisibility() == View.VISIBLE) {
                        groupListView.setSelection(0);
                        groupListView.requestFocus();
                        groupListView.requestFocusFromTouch();
                        return true;
                    }

                    if (channelListView.getVisibility() == View.VISIBLE) {
                        channelListView.setSelection(0);
                        channelListView.requestFocus();
                        channelListView.requestFocusFromTouch();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    reloadLayout.requestFocus();
                    reloadLayout.requestFocusFromTouch();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (searchKeyboardLayout.getVisibility() == View.VISIBLE) {
                        keyboardView.keyHandler.sendEmptyMessage(PCKeyboardView.MSG_FOCUS_KEYBOARD);
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Returns to the group column: clears the program mark so the next channel click plays live,
     * hides player overlays and every content column, then shows and focuses the group list
     * without animation. The group title is left as it is.
     */
    public void resetToGroups() {
        ChannelRepository.currentEpgId = "";
        TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_HIDE_OVERLAYS);

        hideContentViews();
        menuType = BSConfig.MenuType.GROUPS;
        groupListView.setVisibility(View.VISIBLE);
        groupListView.requestFocus();
        groupListView.requestFocusFromTouch();
    }

    /**
     * Handles MSG_LOAD_CHANNELS. Builds the channel adapter for groupId, slides the channel column
     * in, and selects either the channel saved by restoreSelection or row 0; with play true that
     * selection also starts it. An empty or missing group shows the favorites hint for the
     * favorites group, or the no-items layout for any other, and goes back to the groups. The
     * search group skips the automatic selection, so nothing plays until a channel is picked.
     */
    public final void loadChannels(
            final int groupId
    ) {
        //region ==================================== LOAD CHANNELS =========================================

        noItemsLayout.setVisibility(View.GONE);
        favoriteHintLayout.setVisibility(View.GONE);

        // Without a channel list or repository groups, the same empty hints are shown and nothing
        // else changes.
        if (
                channelListView == null ||
                        ChannelRepository.groups == null
        ) {

            if (groupId == BSConfig.FAVORITE_GROUP_ID) {
                favoriteHintLayout.setVisibility(View.VISIBLE);
            } else {
                noItemsLayout.setVisibility(View.VISIBLE);
            }
            return;
        }

        // The history group is refreshed through refreshWatchedGroup, and the search group through
        // searchChannels with an empty query, before the group is read. Search also saves an empty
        // channel name.
        if (groupId == BSConfig.HISTORY_GROUP_ID) {
            ChannelRepository.refreshWatchedGroup();
        } else if (groupId == BSConfig.SEARCH_GROUP_ID) {
            ChannelRepository.searchChannels("");
            FileUtils.putString(BSConfig.PREF_CHANNEL_NAME, "");
        }

        // Starts empty, so a group id missing from the map falls into the empty-list branch below.
        List<ChannelBean> channels = new ArrayList<>();

        Group group = ChannelRepository.groups.get(groupId);

        if (group != null) {
            channels = group.channels;
        }

        if (
                !FileUtils.isValidList(channels)
        ) {
            if (groupId == BSConfig.FAVORITE_GROUP_ID) {
                favoriteHintLayout.setVisibility(View.VISIBLE);
            } else {
                noItemsLayout.setVisibility(View.VISIBLE);
            }
            resetToGroups();
            return;
        }

        try {
            channelAdapter = new ChannelAdapter(
                    groupId,
                    channels,
                    appContext,
                    this.channelListView
            );
        } catch (Exception e) {
            channelAdapter = null;
        }

        // A failed or empty adapter detaches the list and returns before any listener is set; the
        // channel column is not shown.
        if (
                channelAdapter == null ||
                        channelAdapter.isEmpty()
        ) {

            channelListView.setAdapter(null);
            return;
        }

        channelListView.setAdapter(this.channelAdapter);

        // The slide-in only happens when the column is hidden. A list that is already visible just
        // gets the new rows.
        if (channelListView.getVisibility() != View.VISIBLE) {
            channelListView.setVisibility(View.VISIBLE);
            channelListView.requestFocus();
            channelListView.requestFocusFromTouch();
            hideGroupList();
            showChannelList();
        }

        if (
                !channelAdapter.isEmpty() && groupId != BSConfig.SEARCH_GROUP_ID
        ) {
            // restorePending is cleared only on this branch. With an empty saved name row 0 is
            // played, and the flag stays set for the next load.
            if (
                    restorePending &&
                            !ChannelRepository.currentChannelName.isEmpty()
            ) {
                selectPlayingChannel();
                restorePending = false;
            } else {
                selectChannel(0, true);
            }
        }

        channelListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                // Moving through channels keeps the row at channelScrollOffset and only highlights
                // it. The guide columns follow the highlight while the playing channel stays the
                // same.
                channelListView.setSelectionFromTop(
                        position,
                        channelScrollOffset
                );

                selectChannel(position, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                searchKeyboardLayout.setVisibility(View.GONE);
                ChannelBean channel = (ChannelBean) channelAdapter.getItem(position);

                if (channel != null) {
                    // Clicking the channel that is already playing live, with no program chosen,
                    // only goes full screen, unless TalvoLio.replayRequired asks for a restart.
                    if (
                            ChannelRepository.currentChannelId == channel
                                    .getChId() &&
                                    ChannelRepository.currentEpgId.isEmpty() &&
                                    !TalvoLio.replayRequired
                    ) {
                        TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_FULL_SCREEN);
                        return;
                    }

                    // Coming back from a past program, the highlight call rebuilds the guide
                    // columns first, and the play call then switches to live.
                    if (
                            !ChannelRepository.currentEpgId.isEmpty()
                    ) {
                        selectChannel(position, false);
                    }

                    selectChannel(position, true);
                    ChannelRepository.currentEpgId = "";
                }
            }
        });

        channelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                // Returning true consumes the long press, so no item click follows it; false lets
                // the click run.
                return toggleFavoriteAt(position);
            }
        });
        //endregion
    }

    /**
     * Handles MSG_LOAD_EPG for a guide channel id. It clears both guide columns, shows the preview
     * player and, when EpgCache holds dates for the channel, builds the date adapter and selects a
     * date. The program list is filled only by the date list's selection listener, through
     * showEpg. With no guide data it shows epgNoneLayout. Exceptions leave the columns as they
     * were when the error happened.
     */
    public final void loadDates(
            final int channelId
    ) {
        //region ====================================== LOAD DATES ===============================

        try {
            dateListView.setAdapter(null);
            dateListView.setVisibility(View.INVISIBLE);
            epgListView.setAdapter(null);
            epgListView.setVisibility(View.INVISIBLE);
            epgNoneLayout.setVisibility(View.INVISIBLE);
            previewPlayer.setVisibility(View.VISIBLE);

            // Any of the three missing-data cases shows the "none" layout and leaves both guide
            // columns empty.
            if (
                    EpgCache.epgByTimeCache == null ||
                            EpgCache.epgByTimeCache.get(channelId) == null ||
                            EpgCache.epgByTimeCache.get(channelId).isEmpty()
            ) {
                epgNoneLayout.setVisibility(View.VISIBLE);
                return;
            }

            this.dateAdapter = new DateAdapter(
                    EpgCache.epgByTimeCache.get(channelId),
                    this.dateListView,
                    channelId
            );
            dateListView.setAdapter(this.dateAdapter);
            // Starts on the adapter's own selected position; the block below may replace it with
            // the saved date.
            this.dateListView.setSelection(this.dateAdapter.getSelectedPosition());

            if (this.dateAdapter.isEmpty()) {
                epgNoneLayout.setVisibility(View.VISIBLE);
                return;
            }

            // When browsing the playing channel, the date saved by selectDate is reopened.
            // savedDateIndex is -1 after a new channel is selected.
            if (ChannelRepository.currentChannelId == ChannelRepository.highlightedChannelId) {
                int savedIndex = ChannelRepository.savedDateIndex;

                if (savedIndex > -1) {
                    this.dateListView.setSelection(savedIndex);
                } else {
                    this.dateListView.setSelection(this.dateAdapter.getSelectedPosition());
                }
            } else {
                this.dateListView.setSelection(this.dateAdapter.getSelectedPosition());
            }

            this.dateListView.setVisibility(View.VISIBLE);
            this.dateListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id
                ) {
                    // Each selected date rebuilds the program list for channelId and then records
                    // the date through selectDate.
                    showEpg(position, channelId);
                    selectDate(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            this.dateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id
                ) {
                    // A click only keeps focus on the dates and records the row; the selection
                    // listener has already filled the programs.
                    dateListView.requestFocus();
                    dateListView.requestFocusFromTouch();
                    selectDate(position);
                }
            });
        } catch (Exception e) {
        }
        //endregion
    }

    /**
     * Sets selectedResolution to the resolution playChannel should use; single-source channels and
     * errors clear it. A saved resolution the channel offers is kept. Otherwise the first
     * BSConfig.RESOLUTIONS entry the channel has is chosen and persisted. If none matches, the key
     * stays empty and playChannel uses the first source.
     */
    public void chooseSource(ChannelBean channel) {
        try {
            if (channel.getSources().size() > 1) {
                if (
                        FileUtils.isNotEmpty(
                                ChannelRepository
                                        .selectedResolution
                        )
                ) {

                    boolean keepSource = false;

                    // Looks for a source whose resolution equals the saved one; finding one keeps
                    // it unchanged.
                    for (ChannelBean.SourcesBean source : channel.getSources()) {
                        if (
                                FileUtils.isNotEmpty(source.resolution) &&
                                        source.resolution.equals(
                                                ChannelRepository
                                                        .selectedResolution
                                        )
                        ) {
                            keepSource = true;
                            break;
                        }
                    }

                    if (
                            keepSource
                    ) {
                        return;
                    }
                }

                boolean selected = false;
                // Cleared before the search, so a channel offering no listed resolution ends with
                // an empty key.
                ChannelRepository.selectedResolution = "";

                // Preference order is the order of BSConfig.RESOLUTIONS. Example: if RESOLUTIONS
                // lists A then B and the channel offers only B, the A pass finds nothing, then B
                // is chosen and saved.
                for (String pref : BSConfig.RESOLUTIONS) {
                    selected = false;

                    for (ChannelBean.SourcesBean source : channel.getSources()) {
                        if (
                                FileUtils.isNotEmpty(source.resolution) &&
                                        source.resolution.equals(pref)
                        ) {
                            ChannelRepository
                                    .selectedResolution =
                                    pref;
                            FileUtils.putString(BSConfig.PREF_RESOLUTION, ChannelRepository.selectedResolution);
                            selected = true;
                            break;
                        }
                    }

                    if (selected) {
                        break;
                    }
                }
            } else {
                ChannelRepository.selectedResolution = "";
            }
        } catch (Exception e) {
            ChannelRepository.selectedResolution = "";
        }
    }

    /**
     * Returns the cached EPG row height, measuring it once from the first visible child plus the
     * divider. Example: a 58-pixel row with a 2-pixel divider gives 60. It returns 0 until a child
     * has been laid out, which scrollEpgTo treats as unmeasured. The first successful measurement
     * also aligns the EPG padding.
     */
    public final int computeRowHeight() {
        if (rowHeight > 0) {
            return rowHeight;
        }

        if (
                epgListView != null &&
                        epgListView.getChildCount() > 0
        ) {
            View child = epgListView.getChildAt(0);

            if (child != null && child.getHeight() > 0) {
                rowHeight = child.getHeight() + this.epgListView
                        .getDividerHeight();
                alignEpgPadding();
                return rowHeight;
            }
        }

        return rowHeight;
    }

    /**
     * In channelId's cached guide, finds the program whose id matches selectedEpg, or when
     * selectedEpg is null the one airing now. It stores that program in curEpg, the entry before
     * it in prevEpg and the entry after it in nextEpg. All three are cleared first and stay null
     * when not found; a match in the very first or last entry leaves prevEpg or nextEpg null.
     */
    public void loadEpgForChannel(
            int channelId,
            EpgBeans.EpgBean selectedEpg
    ) {
        try {
            prevEpg = null;
            curEpg = null;
            nextEpg = null;

            if (EpgCache.epgByTimeCache == null) {
                return;
            }

            HashMap<Long, List<EpgBeans.EpgBean>> dateMap = EpgCache
                    .epgByTimeCache.get(channelId);

            if (
                    dateMap == null ||
                            dateMap.isEmpty()
            ) {
                return;
            }

            // HashMap keys have no order, so a copy is sorted: ascending, or descending when
            // AppConstants.reverseEpgOrder is set. The neighbours follow that order and may cross
            // date keys.
            List<Long> timeKeys = new ArrayList<>(dateMap.keySet());

            if (AppConstants.reverseEpgOrder) {
                Collections.sort(timeKeys, Collections.reverseOrder());
            } else {
                Collections.sort(timeKeys);
            }

            long now = new Date().getTime();
            boolean found = false;

            for (Long dateKey : timeKeys) {
                List<EpgBeans.EpgBean> epgList = dateMap.get(dateKey);

                if (epgList == null) {
                    continue;
                }

                // Example for entries A, B, C with the present time inside B: A becomes prevEpg, B
                // becomes curEpg, and C becomes nextEpg, after which the method returns.
                for (int i = 0; i < epgList.size(); i++) {
                    EpgBeans.EpgBean epg = epgList.get(i);

                    // Until the match, each entry overwrites prevEpg, so it ends up holding the
                    // entry just before the match.
                    if (!found) {
                        if (
                                selectedEpg != null
                        ) {
                            if (
                                    epg.getId().equals(
                                            selectedEpg.getId()
                                    )
                            ) {
                                curEpg = epg;
                                found = true;
                                // continue skips the next-entry check for the match itself, so
                                // nextEpg is the entry after it.
                                continue;
                            } else {
                                prevEpg = epg;
                            }
                        } else if (
                                epg.getTimeMS() < now &&
                                        epg.getEndTimeMS() > now
                        ) {
                            curEpg = epg;
                            found = true;
                            continue;
                        } else {
                            prevEpg = epg;
                        }
                    }

                    // The first entry after the match becomes nextEpg, even under a later date
                    // key. Its date label is set from that key through dateAdapter before
                    // returning.
                    if (found) {
                        nextEpg = epg;
                        nextEpg.setDate(
                                this.dateAdapter
                                        .formatDate(dateKey)
                        );
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Converts the preview player's drawing bounds into rootView coordinates and stores them in
     * the static previewRect. previewPlayer was found under rootView, so the conversion stays
     * within one view tree.
     */
    public void updatePreviewRect() {
        if (this.previewPlayer != null) {
            this.previewPlayer.getDrawingRect(previewRect);

            ((ViewGroup) rootView)
                    .offsetDescendantRectToMyCoords(
                            this.previewPlayer,
                            previewRect
                    );
        }
    }

    /**
     * Slides the group column out and sets it GONE when the animation ends; onKey's back handling
     * tests for that GONE state. With no context or resources it is hidden at once.
     */
    public void hideGroupList() {
        if (
                appContext == null ||
                        appContext.getResources() == null
        ) {
            groupListView.setVisibility(View.GONE);
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(
                appContext,
                R.anim.live_group_item_hide
        );

        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    groupListView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            groupListView.clearAnimation();
            groupListView.startAnimation(animation);
        }
    }

    /**
     * Slides the group column in. It becomes visible and focused when the animation starts, and
     * focus is requested again at the end and right after starting. With no context or resources
     * it is shown at once.
     */
    public void showGroupList() {
        if (
                appContext == null ||
                        appContext.getResources() == null
        ) {
            groupListView.setVisibility(View.VISIBLE);
            groupListView.requestFocus();
            groupListView.requestFocusFromTouch();
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(
                appContext,
                R.anim.live_group_item_show
        );

        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    groupListView.setVisibility(View.VISIBLE);
                    groupListView.requestFocus();
                    groupListView.requestFocusFromTouch();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    groupListView.requestFocus();
                    groupListView.requestFocusFromTouch();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            groupListView.clearAnimation();

            groupListView.startAnimation(animation);
            groupListView.requestFocus();
            groupListView.requestFocusFromTouch();
        }
    }

    /**
     * Hides the four lists, the preview player and the empty-guide layout without animation. The
     * header, hints, keyboard and loading indicator keep their state.
     */
    public void hideContentViews() {
        groupListView.setVisibility(View.INVISIBLE);
        channelListView.setVisibility(View.INVISIBLE);
        previewPlayer.setVisibility(View.INVISIBLE);
        epgListView.setVisibility(View.INVISIBLE);
        epgNoneLayout.setVisibility(View.INVISIBLE);
        dateListView.setVisibility(View.INVISIBLE);
    }

    /**
     * Sends a play request for channel to TalvoLio.mainHandler and requires at least one source,
     * which selectChannel checks. A locked restricted channel shows a dialog instead; its positive
     * button unlocks and retries the same call.
     */
    public void playChannel(
            final ChannelBean channel,
            final boolean preview
    ) {
        // isRestricted decides whether the dialog is shown. The tag loop below only sets the
        // isRestricted flag sent in the message.
        if (!TalvoLio.restrictedUnlocked && channel.isRestricted()) {
            DialogBuilder.Builder builder = new DialogBuilder.Builder(getContext());
            builder.positiveListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    TalvoLio.restrictedUnlocked = true;

                    if (groupAdapter != null) {
                        groupAdapter.notifyDataSetChanged();
                    }

                    LiveFragment.this.playChannel(channel, preview);
                }
            };

            builder.create().show();
            return;
        }

        boolean channelRestricted = false;

        // The player is told the channel is restricted when any of its tags is, whether or not it
        // has been unlocked.
        for (ChannelBean.TagsBean tag : channel.getTags()) {
            if (tag.isRestrictedAccess()) {
                channelRestricted = true;
                break;
            }
        }

        Message msg = new Message();
        msg.what = PlayerHandler.MSG_ACTION_PLAY;
        Bundle data = new Bundle();
        data.putString("id", channel.getId());
        data.putString("chid", String.valueOf(channel.getChId()));
        data.putString("sid", String.valueOf(channel.getSid()));
        // The first source's address is the default URL. This throws on an empty source list,
        // which selectChannel's guard prevents on that path.
        String videoUrl = channel.getSources()
                .get(0).getAddress();

        // With several sources, the one matching selectedResolution replaces the first address; with
        // no match the first stays.
        if (
                channel.getSources().size() > 1 &&
                        FileUtils.isNotEmpty(
                                ChannelRepository.selectedResolution
                        )
        ) {
            for (ChannelBean.SourcesBean source : channel.getSources()) {
                if (
                        FileUtils.isNotEmpty(source.resolution) &&
                                source.resolution.equals(
                                        ChannelRepository.selectedResolution
                                )
                ) {
                    videoUrl = source.address;
                    break;
                }
            }
        }

        data.putString("url", videoUrl);
        data.putString("name", channel.getName().getInit());
        data.putString("subId", "");
        // subTitle carries the resolution chosen by chooseSource, which is empty for single-source
        // channels or when nothing matched.
        data.putString("subTitle", ChannelRepository.selectedResolution);
        data.putString("logo", channel.getLogo().getImage().getBig());
        data.putString("videoType", BSConfig.VideoType.LIVE.name());
        data.putString("menuType", BSConfig.MenuType.CHANNELS.name());
        data.putBoolean("isRestricted", channelRestricted);
        data.putBoolean("isPreview", preview);

        // isNoHistory is added only for plays from the history group, and only once TalvoLio is
        // ready.
        if (
                TalvoLio.isReady() &&
                        ChannelRepository
                                .currentGroupId ==
                                BSConfig.HISTORY_GROUP_ID
        ) {
            data.putBoolean("isNoHistory", true);
        }

        msg.setData(data);
        TalvoLio.mainHandler.sendMessage(msg);
    }

    /**
     * Plays the channel in currentChannelId again as a preview. An id missing from channelsById
     * does nothing.
     */
    public void playCurrent() {
        ChannelBean channel = ChannelRepository.channelsById
                .get(ChannelRepository.currentChannelId);

        if (channel != null) {
            playChannel(channel, true);
        }
    }

    /**
     * Builds one media entry per channel of group 994 in ChannelRepository.groups, in list order.
     * A channel whose fields throw is skipped, and a missing group or channel list gives an empty
     * list.
     */
    public static List<TMediaBean> getFeaturedMedia() {
        List<TMediaBean> featured = new ArrayList<>();

        try {
            if (ChannelRepository.groups != null) {
                Group group = ChannelRepository.groups.get(994);

                if (group != null && group
                        .channels != null) {
                    for (ChannelBean channel : group
                            .channels) {
                        try {
                            TMediaBean media = new TMediaBean();
                            media.ID = String.valueOf(channel.chid);
                            media.TT = channel.name.init;
                            media.PP = channel.logo.image.big;
                            media.BP = channel.snaps;
                            featured.add(media);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return featured;
    }

    /**
     * Takes up to the first 10 history entries whose groupType is GroupType.FAVORITE's ordinal, in
     * getAll order; toggleFavoriteAt checks the same type. BP is always empty.
     */
    public static List<TMediaBean> getFavoriteHistoryMedia() {
        List<TMediaBean> favorites = new ArrayList<>();
        int count = 0;

        for (HistoryBean history : TalvoLio.historyManager.getAll()) {
            if (history
                    .groupType !=
                    BSConfig.GroupType.FAVORITE.ordinal()) {
                continue;
            }

            TMediaBean media = new TMediaBean();
            media.ID = history.chid;
            media.TT = history.title;
            media.PP = history.poster;
            media.BP = "";
            favorites.add(media);
            count++;

            // The count rises only for matching entries, so at most 10 are returned however long
            // the history is.
            if (count == 10) {
                break;
            }
        }

        return favorites;
    }

    /**
     * Takes up to the first 10 history entries whose groupType is GroupType.WATCHED's ordinal, in
     * getAll order. BP is always empty.
     */
    public static List<TMediaBean> getRecentHistoryMedia() {
        List<TMediaBean> recents = new ArrayList<>();
        int count = 0;

        for (HistoryBean history : TalvoLio.historyManager.getAll()) {
            if (history
                    .groupType !=
                    BSConfig.GroupType.WATCHED.ordinal()) {
                continue;
            }

            TMediaBean media = new TMediaBean();
            media.ID = history.chid;
            media.TT = history.title;
            media.PP = history.poster;
            media.BP = "";
            recents.add(media);
            count++;

            // Same cap as the favorites list: the loop stops at the tenth watched entry.
            if (count == 10) {
                break;
            }
        }

        return recents;
    }

    /**
     * Runs the query in searchKeyboard against the repository and swaps the channel adapter's rows
     * to the result under SEARCH_GROUP_ID, showing noResultLayout when the result is empty.
     * Nothing happens until loadChannels has built an adapter, and a null result leaves the rows
     * as they were.
     */
    public void showSearchResults() {
        if (noResultLayout != null) {
            noResultLayout.setVisibility(View.INVISIBLE);
        }

        if (channelAdapter != null) {
            List<ChannelBean> list = ChannelRepository.searchChannels(
                    searchKeyboard
            );

            if (
                    list != null
            ) {
                if (list.isEmpty() && noResultLayout != null) {
                    noResultLayout.setVisibility(View.VISIBLE);
                }

                channelAdapter.setChannels(BSConfig.SEARCH_GROUP_ID, list);
                channelAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Acts only while the view pager shows the live page. It scans the channel rows for the id in
     * currentChannelId and plays the first match; with no match nothing changes.
     */
    public void selectPlayingChannel() {
        if (TalvoLio.viewPager.getCurrentItem() == BSConfig.LIVE_PAGE) {
            for (int i = 0; i < channelAdapter.getCount(); i++) {
                ChannelBean channel = (ChannelBean) channelAdapter
                        .getItem(i);

                if (
                        channel != null &&
                                channel.getChId() == ChannelRepository.currentChannelId
                ) {
                    selectChannel(i, true);
                    break;
                }
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);

        // Becoming visible puts focus back on the right control; becoming hidden does nothing
        // extra.
        if (visible) {
            requestInitialFocus();
        }
    }

    /**
     * Reopens the group saved in preferences and reloads currentChannelName, currentChannelId and
     * selectedResolution from preferences. restorePending is set before the checks, so even an
     * early return leaves it set for the next loadChannels. It stops when the groups are not
     * built, TalvoLio is not ready, no group id was saved, or the saved group is no longer listed.
     */
    public void restoreSelection() {
        restorePending = true;
        if (
                !groupsLoaded || !TalvoLio.isReady() ||
                        groupAdapter == null
        ) {
            return;
        }

        ChannelRepository.currentGroupId = FileUtils
                .getInt(BSConfig.PREF_GROUP_ID, BSConfig.NO_ID);

        if (
                ChannelRepository.currentGroupId == BSConfig.NO_ID
        ) {
            return;
        }

        int position = groupAdapter.indexOfGroup(
                ChannelRepository.currentGroupId
        );

        if (position < 0) {
            return;
        }

        // openGroup only posts MSG_LOAD_CHANNELS, so the channel rows are built after this method
        // returns, and loadChannels then uses restorePending to select the saved channel.
        openGroup(position, ChannelRepository.currentGroupId);

        // currentChannelName is read from preferences inside the test. An empty name leaves
        // currentChannelId unchanged.
        if (
                FileUtils.isNotEmpty(
                        ChannelRepository.currentChannelName = FileUtils
                                .getString(BSConfig.PREF_CHANNEL_NAME, "")
                )
        ) {
            ChannelRepository.currentChannelId = ChannelRepository
                    .findChannelIdByName(
                            ChannelRepository.currentChannelName
                    );

            // The saved resolution is restored only when the saved name still maps to a known
            // channel.
            if (ChannelRepository.currentChannelId != BSConfig.NO_ID) {
                ChannelRepository.selectedResolution = FileUtils
                        .getString(BSConfig.PREF_RESOLUTION, "");

                if (
                        channelListView.getVisibility() == View.VISIBLE &&
                                channelListView.getSelectedItemPosition() >= 0
                ) {
                    selectChannel(
                            channelListView.getSelectedItemPosition(),
                            false
                    );
                }
            }
        }
    }

    /**
     * Highlights the row at position (play false): records it in highlightedChannelId and
     * highlightedChannelName and loads its EPG and date columns. With play true the channel also
     * becomes the playing one, is persisted and starts as a preview. Nothing happens while the
     * search keyboard is shown, or when the first source has no address.
     */
    public final void selectChannel(
            int position,
            boolean play
    ) {
        try {
            if (
                    searchKeyboardLayout.getVisibility() == View.VISIBLE
            ) {
                return;
            }

            // An out-of-range position or a null adapter throws here and is caught, so nothing
            // happens.
            ChannelBean channel = (ChannelBean) channelAdapter
                    .getItem(position);

            if (
                    channel == null ||
                            channel.getSources() == null ||
                            channel.getSources().isEmpty() ||
                            channel.getSources()
                                    .get(0).getAddress() == null
            ) {
                return;
            }

            String videoUrl = channel.getSources().get(0).getAddress();

            if (
                    videoUrl == null ||
                            videoUrl.isEmpty()
            ) {
                return;
            }

            // The highlight is recorded before the guide is loaded, so showEpg and loadDates can
            // compare it with currentChannelId.
            ChannelRepository.highlightedChannelId = channel.getChId();
            ChannelRepository.highlightedChannelName = channel.getName().getInit();
            int epgChannelId = (channel.getEpgSameAs() > 0) ? channel
                    .getEpgSameAs() : channel.getChId();
            // Fills prevEpg, curEpg and nextEpg around the program airing now on this channel's
            // guide.
            loadEpgForChannel(epgChannelId, null);

            // For a highlight only, the guide columns are emptied at once so the previous
            // channel's dates and programs do not stay visible while MSG_LOAD_EPG is pending.
            if (!play) {
                dateListView.setAdapter(null);
                dateListView.setVisibility(View.INVISIBLE);
                epgListView.setAdapter(null);
                epgListView.setVisibility(View.INVISIBLE);
                epgNoneLayout.setVisibility(View.INVISIBLE);
                previewPlayer.setVisibility(View.VISIBLE);
            }

            // The date and program columns are loaded only when something is airing now on that
            // guide. A channel with guide data but no current program shows the "none" layout.
            if (curEpg != null) {
                // Earlier pending loads are removed, so while scrolling quickly only the last
                // highlighted channel's guide is built.
                handler.removeMessages(MSG_LOAD_EPG);
                Message msg = new Message();
                msg.what = MSG_LOAD_EPG;
                msg.arg1 = epgChannelId;
                handler.sendMessage(msg);
            } else {
                epgNoneLayout.setVisibility(View.VISIBLE);
            }

            if (play) {
                channelSelectedView = channelListView.getSelectedView();
                ChannelRepository.currentChannelId = channel.getChId();
                ChannelRepository.currentChannelName = channel.getName().getInit();
                FileUtils.putString(
                        BSConfig.PREF_CHANNEL_NAME,
                        ChannelRepository.currentChannelName
                );
                // Mirrors whether the channel has a GroupType.FAVORITE history entry;
                // toggleCurrentFavorite reads this flag.
                ChannelRepository.currentIsFavorite = (
                        TalvoLio.historyManager
                                .find(
                                        ChannelRepository.currentChannelName,
                                        BSConfig.GroupType.FAVORITE.ordinal()
                                )
                ) != null;
                // -1 makes loadDates open the adapter's default date for the newly playing
                // channel.
                ChannelRepository.savedDateIndex = -1;
                ChannelRepository.currentEpgId = "";
                previewPlayer.setVisibility(View.VISIBLE);
                searchKeyboardLayout.setVisibility(View.GONE);
                updatePreviewRect();
                // Must run before playChannel, which picks the URL from selectedResolution.
                chooseSource(channel);
                playChannel(channel, true);
                menuType = BSConfig.MenuType.CHANNELS;
                channelListView.requestFocus();
                channelListView.requestFocusFromTouch();
                // The row is selected again after focus moves, so the list selection matches the
                // channel just started.
                channelListView.setSelection(position);
                channelAdapter.setHighlight(false);
                channelAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Long-press handler. Adds the channel at position to favorites when it has no FAVORITE
     * history entry, otherwise removes it, then shows a toast with the title. Restricted channels
     * and channels without a first source address return false, so the press is not consumed. In
     * the favorites group it returns to the groups once no favorites remain, and otherwise plays a
     * nearby row.
     */
    public final boolean toggleFavoriteAt(int position) {
        channelListView.requestFocus();
        channelListView.requestFocusFromTouch();

        ChannelBean channel = (ChannelBean) channelAdapter
                .getItem(position);

        if (channel == null) {
            return false;
        }

        if (channel.isRestricted()) {
            return false;
        }

        if (
                channel.getSources() != null && !channel.getSources().isEmpty() &&
                        channel.getSources()
                                .get(0).getAddress() != null
        ) {
            String channelTitle = channel.getName().getInit();
            String message;

            // Membership is read from the history store rather than from currentIsFavorite, so any
            // row can be toggled, not only the playing one.
            if (
                    TalvoLio.historyManager
                            .find(channelTitle, BSConfig.GroupType.FAVORITE.ordinal()) == null
            ) {
                ChannelRepository.addFavorite(channel);
                message = appContext.getString(R.string.favorite_added);
            } else {
                ChannelRepository.toggleFavoriteByTitle(channelTitle);
                message = appContext.getString(R.string.favorite_removed);
            }

            FileUtils.showToast(
                    appContext,
                    channelTitle,
                    message
            );
            channelAdapter.notifyDataSetChanged();

            if (
                    ChannelRepository.currentGroupId == BSConfig.FAVORITE_GROUP_ID
            ) {
                // Example: removing row 3 plays row 2 and removing row 0 plays the new row 0; when
                // the count reaches zero the channel column closes through resetToGroups.
                if (TalvoLio.historyManager
                        .count(
                                BSConfig.GroupType.FAVORITE.ordinal()
                        ) == 0) {
                    resetToGroups();
                } else {
                    if (position == 0) {
                        selectChannel(0, true);
                    }

                    if (position > 0) {
                        selectChannel(position - 1, true);
                    }
                }
            }

            return true;
        }

        return false;
    }
}
