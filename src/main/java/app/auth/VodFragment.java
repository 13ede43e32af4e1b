/*
 * Drives the video-on-demand screen: a group list on the left, a channel grid beside it, a search
 * panel with an on-screen keyboard, and a four-digit PIN panel for restricted groups. Much of the
 * work arrives as messages on a main-looper handler: group loading, channel results read from
 * VodManager's shared fields, detail opening, PIN outcomes and search refreshes. Picking a group
 * records currentGroupId and asks VodManager to load it. showChannels later drops any result for
 * another group, and it shows the PIN panel first when the group is restricted. Searches start a
 * VodChannelFetcher, whose callback returns here through parseChannelList and showSearchResults.
 * Remote-control movement between these parts is routed by onKey and by the adapters'
 * NavigationListener callbacks.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.NavigationListener;
import app.adapter.VodChannelAdapter;
import app.adapter.VodGroupAdapter;
import ui.ViewScaler;
import app.player.AppConstants;
import app.player.PlayerHandler;
import util.FileUtils;
import app.ui.SpaceItemDecoration;
import app.widget.VodDetailDialog;

import com.newbraz.p2p.R;

import androidx.annotation.NonNull;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.talvolio.android.SopApplication;
import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.vod.VodChannelBean;
import org.talvolio.android.beans.vod.VodGroup;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.BSUser;
import org.talvolio.android.bs.VodManager;
import org.talvolio.android.keyboard.PCKeyboardView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

public class VodFragment extends BaseKeyFragment implements View.OnFocusChangeListener, View.OnClickListener, View.OnTouchListener {

    public View rootView;
    public RelativeLayout listLayout;
    public RelativeLayout searchButton;
    public RelativeLayout reloadButton;
    public TextView groupTitle;
    public ListView groupListView;
    public VodGroupAdapter groupAdapter = null;
    public RecyclerView channelRecyclerView;
    public GridLayoutManager channelLayoutManager = null;
    public VodChannelAdapter channelAdapter = null;
    public RelativeLayout favoriteHintLayout;
    public LinearLayout noItemsLayout;
    public RelativeLayout loadingLayout;
    public RelativeLayout searchLayout;
    public RecyclerView searchResultView;
    public PCKeyboardView keyboardView = null;
    public GridLayoutManager searchLayoutManager = null;
    public VodChannelAdapter searchAdapter = null;
    public RelativeLayout checkPinLayout;
    /**
     * Holds one box per PIN digit. Each box's first child is the TextView kept in pinTexts, which
     * shows a "*" once its digit is entered.
     */
    public final RelativeLayout[] pinPassButtons = new RelativeLayout[4];
    public final TextView[] pinTexts = new TextView[4];
    /**
     * Keys 0 to 9 sit at the index of their digit and the back key sits at index 10. onClick maps
     * each key to onPinDigit, and onKey treats index 0 and index 10 as the two ends of the pad.
     */
    public final RelativeLayout[] pinKeyButtons = new RelativeLayout[11];
    public TextView pinResultText;
    /**
     * Holds the digits typed so far, as text. It is emptied after the fourth digit and by
     * resetPinEntry.
     */
    public String enteredPin = "";
    /**
     * True from the fourth digit until the delayed MSG_PIN_PASSED or MSG_PIN_FAILED runs
     * resetPinEntry. onPinDigit ignores all input in that time, so each PIN is checked once.
     */
    public boolean pinChecking = false;
    /**
     * Decides which panel is on screen and which adapter refreshAdapters, the back key and the
     * handler act on. Change it only through setSearchMode, which also swaps the layouts.
     */
    public boolean searchMode = false;
    /**
     * Set once refreshGroupList has built the group list. resetVodViews clears it, so the next
     * MSG_LOAD_GROUPS builds the list again.
     */
    public boolean groupsLoaded = false;

    /**
     * The text that the MSG_SEARCH_RESULTS handler searches for.
     */
    public String searchKeyword = "";
    /**
     * The group whose channels the grid may show; openGroup sets it before loading. While it is
     * empty, showChannels accepts results for any group.
     */
    public String currentGroupId = "";

    /**
     * Taken from SopApplication when the fragment is constructed. onPinDigit reads its strings
     * from it, and openChannelDetail passes it to the detail dialog.
     */
    public Context context = SopApplication.getAppContext();

    /**
     * Bound to the main looper, so each case below runs on the main thread, whatever thread posted
     * the message.
     */
    public Handler handler = new Handler(Looper.getMainLooper())
    {
        @SuppressLint({"HandlerLeak", "NotifyDataSetChanged"})
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case MSG_LOAD_GROUPS:
                {
                    // Recent and favorite lists are loaded before refreshGroupList builds the
                    // group list.
                    VodManager.loadRecent(false);
                    VodManager.loadFavorites(false);
                    refreshGroupList();
                }
                break;
                case MSG_NOTIFY_GROUPS:
                {
                    // groupAdapter is null before groups load and after a reset, so the notify is
                    // skipped in those states.
                    if (groupAdapter != null)
                    {
                        groupAdapter.notifyDataSetChanged();
                    }
                }
                break;
                case MSG_SHOW_CHANNELS:
                {
                    // showChannels drops these values if VodManager.channelsGroupId is not the
                    // group recorded in currentGroupId.
                    showChannels(VodManager.channels, VodManager.channelsGroupId, VodManager.channelsRestricted);
                }
                break;
                case MSG_OPEN_DETAIL:
                {
                    openChannelDetail();
                }
                break;
                case MSG_REFRESH_SEARCH:
                {
                    // refreshAdapters chooses between the search adapter and the grid adapter by
                    // searchMode.
                    refreshAdapters();
                }
                break;
                case MSG_PIN_FAILED:
                {
                    // The boxes and the message clear one second after the error text appears, and
                    // input is accepted again.
                    resetPinEntry();
                }
                break;
                case MSG_PIN_PASSED:
                {
                    resetPinEntry();
                    // Another group opened during the delay closed the panel: the PIN was for a
                    // group no longer shown, so nothing is unlocked.
                    if (checkPinLayout.getVisibility() != View.VISIBLE)
                    {
                        break;
                    }
                    checkPinLayout.setVisibility(View.GONE);

                    // The flag lets the showChannels call just below build the grid for the
                    // restricted group. showChannels clears the flag again, so each correct PIN
                    // unlocks one showing.
                    TalvoLio.pinUnlocked = true;
                    showChannels(VodManager.channels, VodManager.channelsGroupId, VodManager.channelsRestricted);

                    // Focus moves into the grid only when channelAdapter.getItemCount() is above
                    // zero. A negative selectedPosition starts at the first item.
                    if (channelAdapter.getItemCount() > 0)
                    {
                        if (channelAdapter.selectedPosition < 0)
                        {
                            channelAdapter.selectedPosition = 0;
                        }
                        channelAdapter.notifyItemChanged(channelAdapter.selectedPosition);

                        channelRecyclerView.requestFocus();
                        channelRecyclerView.requestFocusFromTouch();
                    }
                }
                break;
                case MSG_SEARCH_RESULTS:
                {
                    // Searching starts at three characters
                    if (searchKeyword.length() < 3)
                    {
                        showNoChannels();
                    }
                    else
                    {
                        // requestChannels returns at once, either an empty list or null, and that
                        // clears the old results. The real list arrives later through
                        // parseChannelList. Example: typing "abc" clears the results straight away
                        // and starts one request for "abc".
                        showSearchResults(requestChannels(searchKeyword));
                    }
                }
                break;
                case MSG_FOCUS_LIST:
                {
                    // Outside search mode this message does nothing. In search mode, focus goes to
                    // the results when there are any, starting at the first item if none is
                    // selected, and otherwise to the search button.
                    if (searchMode)
                    {
                        if (searchResultView.getAdapter() != null)
                        {
                            if (searchResultView.getAdapter().getItemCount() > 0)
                            {
                                if (searchAdapter.selectedPosition < 0)
                                {
                                    searchAdapter.selectedPosition = 0;
                                }
                                searchAdapter.notifyItemChanged(searchAdapter.selectedPosition);

                                searchResultView.requestFocus();
                                searchResultView.requestFocusFromTouch();
                            }
                            else
                            {
                                searchButton.requestFocus();
                                searchButton.requestFocusFromTouch();
                            }
                        }
                        else
                        {
                            searchButton.requestFocus();
                            searchButton.requestFocusFromTouch();
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the platform can recreate them.
     */
    public VodFragment()
    {

    }

    /**
     * Chooses where focus starts: the search button in search mode, the reload button while the
     * loading panel is up, and otherwise the group list. The null checks let this run before
     * onCreateView has bound the views.
     */
    @Override
    public void requestInitialFocus()
    {
        if (searchMode)
        {
            if (searchButton != null)
            {
                searchButton.requestFocus();
                searchButton.requestFocusFromTouch();
            }
        }
        else
        {
            if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE)
            {
                reloadButton.requestFocus();
                reloadButton.requestFocusFromTouch();
            }
            else if (groupListView != null)
            {
                groupListView.requestFocus();
                groupListView.requestFocusFromTouch();
            }
        }
    }

    /**
     * Handles one PIN key: 0 to 9 adds a digit and -1 removes the last one. The fourth digit is
     * compared with what FileUtils.readString returns for BSConfig.pinCodeKey, given
     * AppConstants.defaultPinCode as its default. A match schedules MSG_PIN_PASSED after 500 ms; a
     * mismatch schedules MSG_PIN_FAILED after 1000 ms.
     */
    public void onPinDigit(int digit)
    {
        if (pinChecking)
        {
            return;
        }

        // Any earlier result message is cleared as soon as a key is pressed.
        pinResultText.setText("");

        // -1 removes the last entered digit
        if (digit == -1)
        {
            int cutLen = enteredPin.length();
            // Example: with "12" entered, cutLen is 2, so box 2 loses its highlight, box 1 loses
            // its star and enteredPin becomes "1". The next digit then lands in box 1 again. With
            // nothing entered, the key does nothing.
            if (cutLen > 0 && cutLen < 4)
            {
                pinPassButtons[cutLen].setBackgroundResource(R.drawable.settings_pincode_pass_button_normal_bg);
                pinTexts[cutLen - 1].setText("");
                enteredPin = enteredPin.substring(0, cutLen - 1);
            }
            return;
        }

        // The next free box is found by scanning the box texts, not by the length of enteredPin.
        // Example: after two digits, boxes 0 and 1 hold "*", so the scan stops at 2. The digit is
        // appended, box 2 shows "*" and box 3 is highlighted as the next one.
        int emptyIndex = 0;
        for (; emptyIndex < 4; emptyIndex++)
        {
            if (pinTexts[emptyIndex].getText().length() == 0)
            {
                break;
            }
        }
        if (emptyIndex < 4)
        {
            enteredPin += digit;
            pinTexts[emptyIndex].setText("*");
            if (emptyIndex < 3)
            {
                pinPassButtons[emptyIndex + 1].setBackgroundResource(R.drawable.settings_pincode_pass_button_selected_bg);
            }

            // The fourth digit completes the PIN. Right after the check, whichever way it went,
            // enteredPin is cleared and pinChecking is set. The boxes keep their stars until the
            // delayed message resets them.
            if (emptyIndex == 3)
            {
                if (FileUtils.readString(BSConfig.pinCodeKey, AppConstants.defaultPinCode).equals(enteredPin))
                {
                    pinResultText.setText(context.getResources().getString(R.string.lock_correct_pin_code));
                    pinResultText.setTextColor(0xffffffff);

                    handler.sendEmptyMessageDelayed(MSG_PIN_PASSED, 500);
                }
                else
                {
                    pinResultText.setText(context.getResources().getString(R.string.settings_item_wrong_pin_code));
                    pinResultText.setTextColor(0xffff0000);

                    handler.sendEmptyMessageDelayed(MSG_PIN_FAILED, 1000);
                }
                enteredPin = "";
                pinChecking = true;
            }
        }
    }

    /**
     * Clears the search results, because passing null makes showSearchResults drop its adapter.
     */
    public void showNoChannels()
    {
        showSearchResults(null);
    }

    /**
     * Starts a search that completes later and returns an empty list at once, so the caller clears
     * what was shown. Results come back through VodChannelFetcher and parseChannelList. For any
     * AppConstants.buildVariant other than 2023 it returns null and starts nothing. A failure
     * while building the URL shows no results.
     */
    public List<VodChannelBean> requestChannels(String keyword)
    {
        if (AppConstants.buildVariant != 2023)
        {
            return null;
        }
        try
        {
            String sourceUrl = null;
            // t is 1, 2 or 3 for the movie, series or show catalogue, and 0 when none of them
            // applies. Example: in the series catalogue the URL ends with "&t=2".
            int type = 0;
            if (TalvoLio.isMovieCatalogue())
            {
                type = 1;
            }
            else if (TalvoLio.isSeriesCatalogue())
            {
                type = 2;
            }
            else if (TalvoLio.isShowCatalogue())
            {
                type = 3;
            }
            // The UTF-8 encoded keyword is appended directly after the API URL from BSUser,
            // followed by the catalogue type. Example: the keyword "tom jerry" is sent as
            // "tom+jerry".
            sourceUrl = BSUser.getApiUrl(BSUser.ApiType.VOD_SEARCH) + URLEncoder.encode(keyword, "UTF-8") + "&t=" + type;

            // Results arrive later through parseChannelList
            VodChannelFetcher fetcher = new VodChannelFetcher(this, sourceUrl, keyword);
            fetcher.start();
        }
        catch (Exception ignored) {
            showNoChannels();
        }
        return new ArrayList<>();
    }

    /**
     * Returns the page to its loading state. It drops the group and channel adapters, hides the
     * list, the grid and the hint, empty and PIN panels, and shows the loading panel. It also
     * clears groupsLoaded so that refreshGroupList builds the list again. The search button stays
     * hidden until groups arrive.
     */
    public void resetVodViews()
    {
        groupsLoaded = false;
        reloadButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
        groupTitle.setText("");
        groupAdapter = null;
        groupListView.setAdapter(null);
        groupListView.setVisibility(View.GONE);
        channelAdapter = null;
        channelRecyclerView.setAdapter(null);
        channelRecyclerView.setVisibility(View.GONE);
        favoriteHintLayout.setVisibility(View.GONE);
        noItemsLayout.setVisibility(View.GONE);
        checkPinLayout.setVisibility(View.GONE);
        setLoadingVisibility(View.VISIBLE);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_vod, null);
        // ViewScaler.of can return null, and then the layout keeps its unscaled sizes.
        ViewScaler scaler = ViewScaler.of(rootView, 3, 3);
        if (scaler != null) scaler.apply(rootView);

        listLayout = rootView.findViewById(R.id.vod_list_layout);
        listLayout.setVisibility(View.VISIBLE);
        reloadButton = rootView.findViewById(R.id.vod_reload_button);
        reloadButton.setVisibility(View.VISIBLE);
        // The fragment is the key listener for the reload button, the search button, the group
        // list and every PIN key, so onKey routes D-pad moves among them by view id.
        reloadButton.setOnKeyListener(this);
        reloadButton.setOnClickListener(this);
        searchButton = rootView.findViewById(R.id.vod_search_button);
        searchButton.setVisibility(View.GONE);
        searchButton.setOnKeyListener(this);
        searchButton.setOnClickListener(this);
        groupTitle = rootView.findViewById(R.id.vod_group_title);
        groupTitle.setText("");

        groupListView = rootView.findViewById(R.id.vod_group_lview);
        groupListView.setOnFocusChangeListener(this);
        // Each selection keeps the selected row selectionOffset pixels from the top of the list.
        groupListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                groupListView.setSelectionFromTop(position, selectionOffset);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        // A click marks the row as selected in both the list and its adapter, opens that group's
        // channels and keeps focus on the list.
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (groupAdapter != null)
                {
                    groupListView.setSelection(position);
                    groupAdapter.setSelectedIndex(position);
                    groupAdapter.notifyDataSetChanged();
                    selectGroup(position);

                    groupListView.requestFocus();
                    groupListView.requestFocusFromTouch();
                }
            }

        });
        groupListView.setOnKeyListener(this);
        groupListView.setVerticalScrollBarEnabled(false);
        channelRecyclerView = rootView.findViewById(R.id.vod_channel_rview);
        channelRecyclerView.setVisibility(View.GONE);
        // Layout is skipped entirely while channelAdapter is null, so nothing is laid out before
        // showChannels attaches an adapter. Before each layout the span is worked out from the
        // current width and copied into the adapter's spanCount.
        channelLayoutManager = new GridLayoutManager(requireContext(), AppConstants.maxVodColumns, RecyclerView.VERTICAL, false)
        {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
            {
                if (channelAdapter != null)
                {
                    // Columns follow the available width, between 2 and the configured maximum
                    int span = (int) Math.floor((double) getWidth() / rootView.getResources().getDimensionPixelSize(R.dimen.vod_channel_item_width));
                    // Two columns is the lower bound even if maxVodColumns is lower, because that
                    // check runs first. Example: getWidth() of 1100 and an item width of 200 give
                    // 5, and search mode lowers that to 4.
                    if (span < 2)
                    {
                        span = 2;
                    }
                    else if (span > AppConstants.maxVodColumns)
                    {
                        span = AppConstants.maxVodColumns;
                    }
                    if (span > 4 && searchMode)
                    {
                        span = 4;
                    }

                    setSpanCount(span);
                    channelAdapter.spanCount = span;
                    channelAdapter.orientation = RecyclerView.VERTICAL;
                    super.onLayoutChildren(recycler, state);
                }
            }
        };
        channelRecyclerView.setLayoutManager(channelLayoutManager);
        channelRecyclerView.addItemDecoration(new SpaceItemDecoration(5, 5, 5, 5));
        channelRecyclerView.setOnFocusChangeListener(this);
        favoriteHintLayout = rootView.findViewById(R.id.vod_favorite_hint_layout);
        favoriteHintLayout.setVisibility(View.GONE);
        noItemsLayout = rootView.findViewById(R.id.vod_no_items_layout);
        noItemsLayout.setVisibility(View.GONE);
        loadingLayout = rootView.findViewById(R.id.vod_loading_layout);
        setLoadingVisibility(View.VISIBLE);

        searchLayout = rootView.findViewById(R.id.vod_search_layout);
        searchLayout.setVisibility(View.GONE);
        searchResultView = rootView.findViewById(R.id.vod_search_result_rview);
        // Search results form a single horizontal row: the span is fixed at 1 and copied into
        // searchAdapter. As with the grid, nothing is laid out while no adapter exists.
        searchLayoutManager = new GridLayoutManager(requireContext(), 1, RecyclerView.HORIZONTAL, false)
        {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
            {
                if (searchAdapter != null)
                {
                    setSpanCount(1);
                    searchAdapter.spanCount = 1;
                    searchAdapter.orientation = RecyclerView.HORIZONTAL;
                    super.onLayoutChildren(recycler, state);
                }
            }
        };
        searchResultView.setLayoutManager(searchLayoutManager);
        searchResultView.addItemDecoration(new SpaceItemDecoration(10, 10, 10, 10));
        keyboardView = rootView.findViewById(R.id.vod_search_keyboard_view);
        // The fragment is set as the on-screen keyboard's listener, and reset clears the keyboard
        // before first use.
        keyboardView.listener = this;
        keyboardView.reset();

        checkPinLayout = rootView.findViewById(R.id.vod_check_pin_code_layout);
        checkPinLayout.setVisibility(View.GONE);
        pinPassButtons[0] = rootView.findViewById(R.id.vod_enter_pin_code_pass_button_1);
        pinPassButtons[1] = rootView.findViewById(R.id.vod_enter_pin_code_pass_button_2);
        pinPassButtons[2] = rootView.findViewById(R.id.vod_enter_pin_code_pass_button_3);
        pinPassButtons[3] = rootView.findViewById(R.id.vod_enter_pin_code_pass_button_4);
        // The first box starts highlighted, which marks where the next digit goes.
        pinPassButtons[0].setBackgroundResource(R.drawable.settings_pincode_pass_button_selected_bg);
        for (int i = 0; i < 4; i++)
        {
            // Each box's first child must be a TextView; any other view type fails here with a
            // ClassCastException.
            pinTexts[i] = (TextView) pinPassButtons[i].getChildAt(0);
            pinTexts[i].setText("");
        }
        pinResultText = rootView.findViewById(R.id.vod_check_pin_code_result_text);
        pinResultText.setText("");

        pinKeyButtons[0] = rootView.findViewById(R.id.vod_enter_pin_code_key_button_0);
        pinKeyButtons[1] = rootView.findViewById(R.id.vod_enter_pin_code_key_button_1);
        pinKeyButtons[2] = rootView.findViewById(R.id.vod_enter_pin_code_key_button_2);
        pinKeyButtons[3] = rootView.findViewById(R.id.vod_enter_pin_code_key_button_3);
        pinKeyButtons[4] = rootView.findViewById(R.id.vod_enter_pin_code_key_button_4);
        pinKeyButtons[5] = rootView.findViewById(R.id.vod_enter_pin_code_key_button_5);
        pinKeyButtons[6] = rootView.findViewById(R.id.vod_enter_pin_code_key_button_6);
        pinKeyButtons[7] = rootView.findViewById(R.id.vod_enter_pin_code_key_button_7);
        pinKeyButtons[8] = rootView.findViewById(R.id.vod_enter_pin_code_key_button_8);
        pinKeyButtons[9] = rootView.findViewById(R.id.vod_enter_pin_code_key_button_9);
        pinKeyButtons[10] = rootView.findViewById(R.id.vod_enter_pin_code_key_button_back);
        for (int i = 0; i < 11; i++)
        {
            pinKeyButtons[i].setOnClickListener(this);
            pinKeyButtons[i].setOnKeyListener(this);
        }

        // The page is forced to landscape each time its view is created, if an activity is
        // attached.
        if (getActivity() != null) getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The page starts in the loading state, and the group list appears once MSG_LOAD_GROUPS
        // runs refreshGroupList.
        resetVodViews();
        return rootView;
    }

    /**
     * Clears the typed digits and unblocks input. It highlights the first box again and empties
     * all boxes and the result text. It runs after each check and before the PIN panel is shown.
     */
    public void resetPinEntry()
    {
        enteredPin = "";
        pinChecking = false;
        for (int i = 0; i < 4; i++)
        {
            if (i == 0)
            {
                pinPassButtons[i].setBackgroundResource(R.drawable.settings_pincode_pass_button_selected_bg);
            }
            else
            {
                pinPassButtons[i].setBackgroundResource(R.drawable.settings_pincode_pass_button_normal_bg);
            }
            pinTexts[i].setText("");
        }
        pinResultText.setText("");
    }

    /**
     * Builds the group list once per load from the entry of VodManager.groupLists that
     * VodManager.currentGroupIndex() picks, then selects and opens the first group. If the adapter
     * cannot be built it stays null, but groupsLoaded is still set and loading is hidden. Every
     * call, whether it builds or not, leaves search mode and resets focus.
     */
    public void refreshGroupList()
    {
        if (!groupsLoaded)
        {
            // With no groups yet, nothing is built and groupsLoaded stays false, so a later
            // MSG_LOAD_GROUPS can try again.
            if (groupListView != null && VodManager.groupLists != null && !VodManager.groupLists.isEmpty())
            {
                try
                {
                    groupAdapter = new VodGroupAdapter(getActivity(), VodManager.groupLists.get(VodManager.currentGroupIndex()));
                }
                catch (Exception e)
                {
                    groupAdapter = null;
                }
                groupListView.setAdapter(groupAdapter);
                groupListView.setVisibility(View.VISIBLE);
                groupListView.setSelection(0);
                if (groupAdapter != null)
                {
                    groupAdapter.setSelectedIndex(0);
                    groupAdapter.notifyDataSetChanged();
                }

                selectGroup(0);

                reloadButton.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);

                groupsLoaded = true;
                setLoadingVisibility(View.GONE);
            }
        }

        if (searchMode)
        {
            setSearchMode(false);
        }

        requestInitialFocus();
    }

    /**
     * Leaves search, empties VodManager and returns the views to the loading state. It then asks
     * PlayerHandler to run startup again and puts focus on the reload button.
     */
    public void reloadAll()
    {
        setSearchMode(false);

        VodManager.clear();
        resetVodViews();

        PlayerHandler.sendImmediate(PlayerHandler.MSG_ACTION_STARTUP, PlayerHandler.STARTUP_PROCEED);

        reloadButton.requestFocus();
        reloadButton.requestFocusFromTouch();
    }

    /**
     * Records groupId as the only group whose channels showChannels will accept, shows the loading
     * panel and starts the matching VodManager load. No result is returned here. It does nothing
     * if the grid is not built yet, VodManager has no group lists, or groupId is null.
     */
    public final void openGroup(String groupId, boolean isLock)
    {
        if (channelRecyclerView != null && VodManager.groupLists != null && groupId != null)
        {
            setLoadingVisibility(View.VISIBLE);
            currentGroupId = groupId;

            // Negative ids are the built-in groups; "-5" holds the favorites
            if (groupId.equals("-5"))
            {
                VodManager.loadFavorites(true);
            }
            else if (groupId.equals("-3"))
            {
                VodManager.loadHistory();
            }
            else if (groupId.equals("-4"))
            {
                VodManager.loadRecent(true);
            }
            else
            {
                // Every other id is an ordinary group, loaded with its restricted flag.
                VodManager.loadGroup(groupId, isLock);
            }
        }
    }

    /**
     * Hides every content panel, then opens the group at index in groupAdapter and shows the
     * adapter's title. Loading is hidden first and shown again by openGroup, so it stays up only
     * while a load is pending. With no adapter or no groups it stops after hiding. Any exception,
     * such as an index past the end of the list, is swallowed and leaves the panels hidden.
     */
    public final void selectGroup(int index)
    {
        try
        {
            channelRecyclerView.setVisibility(View.GONE);
            favoriteHintLayout.setVisibility(View.GONE);
            noItemsLayout.setVisibility(View.GONE);

            checkPinLayout.setVisibility(View.GONE);

            setLoadingVisibility(View.GONE);

            if (groupAdapter == null || !FileUtils.hasItems(groupAdapter.groups))
            {
                return;
            }
            VodGroup group = groupAdapter.groups.get(index);
            if (group != null)
            {
                openGroup(group.getId(), group.isRestricted());
            }
            groupTitle.setText(groupAdapter.title);
        } catch (Exception ignored){}
    }

    /**
     * Copies the title and restricted flag from VodManager.currentChannel onto selectedChannel, then
     * opens the detail dialog. If either of the two is missing, focus returns to the grid.
     */
    public void openChannelDetail()
    {
        // The loading panel is hidden whether or not the dialog opens.
        setLoadingVisibility(View.GONE);

        if (VodManager.currentChannel != null && VodManager.selectedChannel != null)
        {
            VodManager.selectedChannel.fullTitle = VodManager.currentChannel.getTitle();
            VodManager.selectedChannel.restricted = VodManager.currentChannel.restricted;

            VodDetailDialog detailFragment = VodDetailDialog.newInstance(context, VodManager.selectedChannel, BSConfig.MenuType.VOD);
            // Shown only when neither isAdded() nor isRemoving() is true for the new dialog.
            if (detailFragment != null && !detailFragment.isAdded() && !detailFragment.isRemoving())
            {
                detailFragment.show(getParentFragmentManager(), detailFragment.dialogTag);
            }
        }
        else
        {
            channelRecyclerView.requestFocus();
            channelRecyclerView.requestFocusFromTouch();
        }
    }

    /**
     * Calls notifyDataSetChanged() on whichever adapter is on screen: the search results or the grid.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void refreshAdapters()
    {
        if (searchMode)
        {
            if (searchAdapter != null)
            {
                searchAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            if (channelAdapter != null)
            {
                channelAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns a search response body into search results. The body is wrapped in brackets so it
     * parses as a one-element array, and its "channels" field is read as text and parsed as a list
     * of VodChannelBean. Example: the body {"channels":[...]} becomes [{"channels":[...]}], and
     * element 0 yields the inner array. A parse error, a "channels" value of "null", an empty body
     * or an empty list all end in the catch, which clears the results.
     */
    public void parseChannelList(String keyword, String json)
    {
        try
        {
            String result = JSON.parseArray("[" + json + "]").getJSONObject(0).getString("channels");
            if (result.equals("null"))
            {
                throw new Exception();
            }
            if (TextUtils.isEmpty(json))
            {
                throw new Exception();
            }
            List<VodChannelBean> channelList = JSON.parseObject(result, new TypeReference<List<VodChannelBean>>() {});
            if (channelList == null)
            {
                throw new Exception();
            }
            if (channelList.isEmpty())
            {
                throw new Exception();
            }
            List<VodChannelBean> list = new ArrayList<>();
            for (VodChannelBean channel : channelList)
            {
                // Search results are never restricted. The types follow the current catalogue;
                // shows share the series vod type but keep their own tag type. With none of the
                // three catalogues, both fields stay as parsed.
                channel.restricted = false;
                if (TalvoLio.isMovieCatalogue())
                {
                    channel.vodType = BSConfig.VodType.MOVIE.ordinal();
                    channel.tagType = BSConfig.TagType.MOVIE.ordinal();
                }
                else if (TalvoLio.isSeriesCatalogue())
                {
                    channel.vodType = BSConfig.VodType.SERIES.ordinal();
                    channel.tagType = BSConfig.TagType.SERIES.ordinal();
                }
                else if (TalvoLio.isShowCatalogue())
                {
                    channel.vodType = BSConfig.VodType.SERIES.ordinal();
                    channel.tagType = BSConfig.TagType.SHOW.ordinal();
                }
                list.add(channel);
            }
            // Each bean was edited in place, so list holds the same objects as channelList.
            showSearchResults(list);
        }
        catch (Exception ignored)
        {
            showNoChannels();
        }
    }

    /**
     * Builds a new adapter for a non-empty list and attaches it to the results row. A null or
     * empty list, or a failure while building the adapter, leaves the row with no adapter. In the
     * results, down goes to the keyboard, up goes to the search button, left and right are
     * consumed, and back leaves search mode.
     */
    public void showSearchResults(List<VodChannelBean> channels)
    {
        if (FileUtils.hasItems(channels))
        {
            try
            {
                searchAdapter = new VodChannelAdapter(getActivity(), BSConfig.MenuType.VOD, channels, "",
                        new NavigationListener()
                        {
                            @Override
                            public boolean onReachBottom()
                            {
                                keyboardView.requestLayout();
                                keyboardView.requestFocus();
                                keyboardView.handler.sendEmptyMessage(PCKeyboardView.MSG_REQUEST_FOCUS);
                                return true;
                            }

                            @Override
                            public boolean onReachLeft()
                            {
                                return true;
                            }

                            @Override
                            public boolean onReachRight()
                            {
                                return true;
                            }

                            @Override
                            public boolean onReachTop()
                            {
                                searchButton.requestFocus();
                                searchButton.requestFocusFromTouch();
                                return true;
                            }

                            @Override
                            public boolean onBack()
                            {
                                setSearchMode(false);
                                return true;
                            }
                        });
                // Marks the adapter as search results with this fragment as owner. Unlike the
                // grid, it passes no layout manager to attachLayoutManager.
                searchAdapter.searchResult = true;
                searchAdapter.owner = this;
                searchAdapter.attachLayoutManager(null);
            }
            catch (Exception e)
            {
                searchAdapter = null;
            }
        }
        else
        {
            searchAdapter = null;
            searchResultView.setAdapter(null);
            return;
        }
        searchResultView.setAdapter(searchAdapter);
        // Item animations are turned off for the results row.
        searchResultView.setItemAnimator(null);
    }

    /**
     * The null check means calls made before the loading panel is bound do nothing.
     */
    public void setLoadingVisibility(int visibility)
    {
        if (loadingLayout != null)
        {
            loadingLayout.setVisibility(visibility);
        }
    }

    /**
     * Switches between the browse panels and the search panel. Turning search off also resets the
     * keyboard, drops the search adapter, refreshes the grid and moves focus to the group list.
     * Turning it on leaves focus to the caller.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void setSearchMode(boolean enabled)
    {
        searchMode = enabled;
        if (enabled)
        {
            groupTitle.setVisibility(View.GONE);
            listLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            groupTitle.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);

            keyboardView.reset();
            searchResultView.setAdapter(null);
            searchAdapter = null;

            if (channelAdapter != null)
            {
                channelAdapter.notifyDataSetChanged();
            }

            groupListView.requestFocus();
            groupListView.requestFocusFromTouch();
        }
    }

    /**
     * Puts a group's channels in the grid, replacing what was there. A null or empty list shows
     * the favorites hint for group "-5", and the no-items panel for any other group, then returns
     * focus to the group list. For a restricted group with items, the PIN panel appears instead of
     * the grid unless TalvoLio.pinUnlocked is set.
     */
    public void showChannels(List<VodChannelBean> channels, String groupId, boolean showPinView)
    {
        // Ignore results of a group that is no longer selected
        if (FileUtils.hasText(currentGroupId) && !currentGroupId.equals(groupId))
        {
            return;
        }
        // Hiding the grid drops its focus to the window's first view; a grid shown again takes it back.
        boolean gridFocused = channelRecyclerView.hasFocus();
        channelRecyclerView.setVisibility(View.GONE);
        favoriteHintLayout.setVisibility(View.GONE);
        noItemsLayout.setVisibility(View.GONE);

        checkPinLayout.setVisibility(View.GONE);

        setLoadingVisibility(View.GONE);

        if (FileUtils.hasItems(channels))
        {
            // Restricted groups ask for the PIN; a correct PIN lets the next call through once
            if (showPinView)
            {
                if (!TalvoLio.pinUnlocked)
                {
                    resetPinEntry();
                    checkPinLayout.setVisibility(View.VISIBLE);
                    pinKeyButtons[0].requestFocus();
                    pinKeyButtons[0].requestFocusFromTouch();
                    return;
                }
                else
                {
                    // The flag is cleared before the grid is built, so leaving this group and
                    // opening it again asks for the PIN again.
                    TalvoLio.pinUnlocked = false;
                }
            }
            // If the adapter cannot be built, the exception is swallowed and the grid stays
            // hidden.
            try
            {
                // In the grid, left and back return to the group list. Reaching the top, bottom or
                // right edge is consumed, so focus stays in the grid.
                channelAdapter = new VodChannelAdapter(getActivity(), BSConfig.MenuType.VOD, channels, groupId,
                       new NavigationListener()
                       {
                           @Override
                           public boolean onReachBottom()
                           {
                               return true;
                           }

                           @Override
                           public boolean onReachLeft()
                           {
                               groupListView.requestFocus();
                               groupListView.requestFocusFromTouch();
                               return true;
                           }

                           @Override
                           public boolean onReachRight()
                           {
                               return true;
                           }

                           @Override
                           public boolean onReachTop()
                           {
                               return true;
                           }

                           @Override
                           public boolean onBack()
                           {
                               groupListView.requestFocus();
                               groupListView.requestFocusFromTouch();
                               return true;
                           }
                       });
                channelAdapter.owner = this;
               // The grid passes its own layout manager, whose onLayoutChildren fills in
               // spanCount.
               channelAdapter.attachLayoutManager(channelLayoutManager);
                channelRecyclerView.setAdapter(channelAdapter);
                channelRecyclerView.setVisibility(View.VISIBLE);
                // Example: if the grid had focus when a new group's channels arrived, focus stays
                // in the grid and starts at the first item instead of the old position.
                if (gridFocused)
                {
                    channelAdapter.selectedPosition = 0;
                    channelRecyclerView.requestFocus();
                }
                channelRecyclerView.setItemAnimator(null);
            }
            catch (Exception ignored) {}
        }
        else
        {
            channelAdapter = null;
            channelRecyclerView.setAdapter(null);

            // An empty favorites group gets its own hint panel instead of the generic one.
            if ("-5".equals(groupId))
            {
                favoriteHintLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                noItemsLayout.setVisibility(View.VISIBLE);
            }
            groupListView.requestFocus();
            groupListView.requestFocusFromTouch();
        }
    }

    @Override
    public void onFocusChange(View v, boolean isFocus)
    {

    }

    /**
     * Every branch ends by focusing the clicked view, so focus stays on it after the action.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.vod_reload_button:
            {
                reloadAll();

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            case R.id.vod_search_button:
            {
                // The button toggles search mode. Focus stays on the button either way, because
                // this branch takes focus back after setSearchMode(false) has moved it to the
                // group list.
                setSearchMode(!searchMode);

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            // PIN keys 0 to 9 pass their digit to onPinDigit, and the back key passes -1 to delete
            // the last digit.
            case R.id.vod_enter_pin_code_key_button_0:
            {
                onPinDigit(0);

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            case R.id.vod_enter_pin_code_key_button_1:
            {
                onPinDigit(1);

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            case R.id.vod_enter_pin_code_key_button_2:
            {
                onPinDigit(2);

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            case R.id.vod_enter_pin_code_key_button_3:
            {
                onPinDigit(3);

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            case R.id.vod_enter_pin_code_key_button_4:
            {
                onPinDigit(4);

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            case R.id.vod_enter_pin_code_key_button_5:
            {
                onPinDigit(5);

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            case R.id.vod_enter_pin_code_key_button_6:
            {
                onPinDigit(6);

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            case R.id.vod_enter_pin_code_key_button_7:
            {
                onPinDigit(7);

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            case R.id.vod_enter_pin_code_key_button_8:
            {
                onPinDigit(8);

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            case R.id.vod_enter_pin_code_key_button_9:
            {
                onPinDigit(9);

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            case R.id.vod_enter_pin_code_key_button_back:
            {
                onPinDigit(-1);

                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
            default:
            {
                v.requestFocus();
                v.requestFocusFromTouch();
            }
            break;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(final boolean visible)
    {
        super.setUserVisibleHint(visible);

        // Each time the fragment becomes visible, requestInitialFocus sets focus again.
        if (visible)
        {
            requestInitialFocus();
        }
    }

    /**
     * Routes remote-control keys by the id of the view that has them. Keys that FileUtils reports
     * as unhandled or ignored pass through with false. All other keys, key-up events included,
     * return true unless a branch sets false, which lets the platform move focus or the list move
     * its selection.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        boolean bRet = false;

        if (FileUtils.isUnhandledKey(event) || FileUtils.isIgnoredKey(event))
        {
            bRet = false;
        }
        else
        {
            // Everything not let through explicitly below is consumed
            bRet = true;

            int vid = v.getId();
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                // Back leaves search mode first, and leaves the page through FileUtils.goBack only
                // when search is already off.
                if (FileUtils.isBackKey(event))
                {
                    if (searchMode)
                    {
                        setSearchMode(false);
                    }
                    else
                    {
                        FileUtils.goBack(requireContext());
                    }
                    return true;
                }

                // Left from the loading panel posts MSG_ACTION_FOCUS_PAGE_BUTTON to
                // TalvoLio.mainHandler, as left from the reload button and the group list also
                // does.
                if (vid == loadingLayout.getId())
                {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                    {
                        loadingLayout.clearFocus();

                        TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_FOCUS_PAGE_BUTTON);

                        bRet = true;
                    }
                }
                else if (vid == reloadButton.getId())
                {
                    // From the reload button, down enters the group list and right goes to the
                    // search button.
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        {
                            reloadButton.clearFocus();

                            TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_FOCUS_PAGE_BUTTON);
                            bRet = true;
                        }
                        break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        {
                            groupListView.requestFocus();
                            groupListView.requestFocusFromTouch();
                            bRet = true;
                        }
                        break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        {
                            searchButton.requestFocus();
                            searchButton.requestFocusFromTouch();
                            bRet = true;
                        }
                        break;
                        default:
                            break;
                    }
                }
                else if (vid == searchButton.getId())
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        {
                            reloadButton.requestFocus();
                            reloadButton.requestFocusFromTouch();
                            bRet = true;
                        }
                        break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        {
                            // Right moves into the grid only outside search, and only when the
                            // grid is visible and channelAdapter.getItemCount() is above zero.
                            // Otherwise the key is still consumed.
                            if (!searchMode)
                            {
                                if (channelAdapter != null && channelRecyclerView.getVisibility() == View.VISIBLE)
                                {
                                    if (channelAdapter.getItemCount() > 0)
                                    {
                                        if (channelAdapter.selectedPosition < 0)
                                        {
                                            channelAdapter.selectedPosition = 0;
                                        }
                                        channelAdapter.notifyItemChanged(channelAdapter.selectedPosition);

                                        channelRecyclerView.requestFocus();
                                        channelRecyclerView.requestFocusFromTouch();
                                        bRet = true;
                                    }
                                }
                            }
                        }
                        break;
                        // In search mode, down enters the results when the adapter has items and
                        // goes to the keyboard otherwise. Outside search mode, down enters the
                        // group list.
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        {
                            if (searchMode)
                            {
                                if (searchResultView.getAdapter() != null)
                                {
                                    if (searchAdapter != null && searchAdapter.getItemCount() > 0)
                                    {
                                        searchResultView.requestFocus();
                                        searchResultView.requestFocusFromTouch();

                                        bRet = true;
                                        break;
                                    }
                                }
                                keyboardView.requestLayout();
                                keyboardView.requestFocus();
                                keyboardView.handler.sendEmptyMessage(PCKeyboardView.MSG_REQUEST_FOCUS);
                                bRet = true;
                            }
                            else
                            {
                                groupListView.requestFocus();
                                groupListView.requestFocusFromTouch();
                                bRet = true;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                else if (vid == groupListView.getId())
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        {
                            reloadButton.clearFocus();

                            TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_FOCUS_PAGE_BUTTON);
                            bRet = true;
                        }
                        break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        {
                            // With the PIN panel open, right goes to its first key. Otherwise
                            // right enters the grid when it is visible and has items, starting at
                            // the first item if none is selected. If neither applies, the key is
                            // still consumed.
                            if (checkPinLayout.getVisibility() == View.VISIBLE)
                            {
                                pinKeyButtons[0].requestFocus();
                                pinKeyButtons[0].requestFocusFromTouch();
                                bRet = true;
                            }
                            else if (channelAdapter != null && channelRecyclerView.getVisibility() == View.VISIBLE)
                            {
                                if (channelAdapter.getItemCount() > 0)
                                {
                                    if (channelAdapter.selectedPosition < 0)
                                    {
                                        channelAdapter.selectedPosition = 0;
                                    }
                                    channelAdapter.notifyItemChanged(channelAdapter.selectedPosition);

                                    channelRecyclerView.requestFocus();
                                    channelRecyclerView.requestFocusFromTouch();
                                    bRet = true;
                                }
                            }
                        }
                        break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                        {
                            // Up from the first group goes to the search button; from any other
                            // row, false lets the list move its selection up.
                            if (groupListView.getSelectedItemPosition() == 0)
                            {
                                searchButton.requestFocus();
                                searchButton.requestFocusFromTouch();
                                bRet = true;
                            }
                            else
                            {
                                bRet = false;
                            }
                        }
                        break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        {
                            // Down on the last group is consumed, so focus cannot leave the list
                            // downwards. Elsewhere, false lets the list move down.
                            if (groupAdapter.getCount() > 0 && groupListView.getSelectedItemPosition() == groupAdapter.getCount() - 1)
                            {
                                bRet = true;
                            }
                            else
                            {
                                bRet = false;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                else if (vid == pinKeyButtons[0].getId())
                {
                    // Key 0 is the left end of the pad: left returns to the group list and right
                    // goes to the platform. The other keys are consumed, so within the pad focus
                    // moves only sideways.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                    {
                        groupListView.requestFocus();
                        groupListView.requestFocusFromTouch();
                        bRet = true;
                    }
                    else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    {
                        bRet = false;
                    }
                    else
                    {
                        bRet = true;
                    }
                }
                else if (vid == pinKeyButtons[10].getId())
                {
                    // The back key, at the right end of the pad, passes left to the platform and
                    // consumes every other key, right included.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                    {
                        bRet = false;
                    }
                    else
                    {
                        bRet = true;
                    }
                }
                else
                {
                    // Keys 1 to 9 pass left and right to the platform and consume everything else.
                    for (int i = 1; i < 10; i++)
                    {
                        if (vid == pinKeyButtons[i].getId())
                        {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                            {
                                bRet = false;
                            }
                            else
                            {
                                bRet = true;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return bRet;
    }

    /**
     * Turns a finger lift into a click on the touched view. Returning true consumes every touch
     * event, so the view's own touch handling does not run.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        int eventAction = event.getAction();
        if (eventAction == MotionEvent.ACTION_UP)
        {
            v.callOnClick();
        }
        return true;
    }

    /**
     * The pixel distance from the top of the group list at which onItemSelected keeps the selected
     * row. It is static and can be changed, so a new value applies to every instance.
     */
    public static int selectionOffset = 440;

    /**
     * Message codes handled by the handler above; the handler does nothing for any other code.
     */
    public static final int MSG_LOAD_GROUPS = 1;
    public static final int MSG_NOTIFY_GROUPS = 2;
    public static final int MSG_SHOW_CHANNELS = 11;
    public static final int MSG_OPEN_DETAIL = 12;
    public static final int MSG_REFRESH_SEARCH = 13;
    /**
     * onPinDigit is the only code that posts these two messages, and it delays both so the result
     * text stays visible before the panel resets.
     */
    public static final int MSG_PIN_FAILED = 21;
    public static final int MSG_PIN_PASSED = 22;

    /**
     * MSG_SEARCH_RESULTS runs a search for searchKeyword, and MSG_FOCUS_LIST moves focus into the
     * search results.
     */
    public static final int MSG_SEARCH_RESULTS = 31;
    public static final int MSG_FOCUS_LIST = 32;
}
