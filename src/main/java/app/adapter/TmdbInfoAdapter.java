/*
 * Shows a detail panel for a list of TMediaBean items, one page per bean, filled from that bean
 * each time the page is bound. Selection comes from outside through setSelected, which records
 * selectedPosition, rebinds and scrolls the cached layout manager. onBindViewHolder compares
 * selectedPosition with animatedPosition so that the fade-in plays once per selection change.
 * setSelected does nothing until onAttachedToRecyclerView has stored the RecyclerView and its
 * layout manager. The play and info buttons open VOD details through playBean, and the list button
 * toggles My List membership through VodManager.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.newbraz.p2p.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.tmdb.TMediaBean;
import org.talvolio.android.beans.vod.VodChannelBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.EpgCache;
import org.talvolio.android.bs.VodManager;

import ui.ViewScaler;

public class TmdbInfoAdapter extends RecyclerView.Adapter<TmdbInfoAdapter.TmdbInfoHolder> {

    public Context context;
    public List<TMediaBean> items;
    /**
     * Position last stored by setSelected, and -1 until the first selection.
     */
    public int selectedPosition;
    /**
     * Selection the fade-in last played for. Because it starts at -1, equal to selectedPosition,
     * no animation runs before the first selection.
     */
    public int animatedPosition;
    public Animation fadeInAnimation;
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    /**
     * Bound to the main looper, so a message posted from any thread leads to notifyDataSetChanged
     * on the UI thread, but only when msg.what equals refreshWhat.
     */
    public Handler handler;

    /**
     * Static and mutable; the handler compares against whatever value it holds when each message
     * is handled.
     */
    public static int refreshWhat = 10;

    /**
     * The button views are null-checked wherever they are used, while all other views are
     * dereferenced during binding without checks, so the layout has to provide them.
     */
    public class TmdbInfoHolder extends RecyclerView.ViewHolder {

        public TmdbInfoHolder(View view) {
            super(view);
            backdropImage = view.findViewById(R.id.tmedia_backdrop);
            logoImage = view.findViewById(R.id.tmedia_logo);
            logoText = view.findViewById(R.id.tmedia_logo_text);
            infoLayout = view.findViewById(R.id.tmedia_info);

            overviewText = view.findViewById(R.id.tmedia_overview);

            subInfoLayout = view.findViewById(R.id.tmedia_info_sub);
            voteText = view.findViewById(R.id.tmedia_vote);
            releaseText = view.findViewById(R.id.tmedia_release);
            lengthText = view.findViewById(R.id.tmedia_length);
            genreFrame = view.findViewById(R.id.tmedia_frame_genre);
            genreText = view.findViewById(R.id.tmedia_genre);
            playButton = view.findViewById(R.id.tmedia_btn_play);
            listButton = view.findViewById(R.id.tmedia_btn_list);
            infoButton = view.findViewById(R.id.tmedia_btn_info);

            ViewScaler scaler = ViewScaler.of(view, 3, 3);
            if (scaler != null) {
                scaler.apply(view);
            }
        }

        public ImageView backdropImage;    // Backdrop
        public ImageView logoImage;    // Logo
        public TextView logoText;   // Title info

        public LinearLayout infoLayout;
        public TextView overviewText; // Overview
        public LinearLayout subInfoLayout; // Misc info
        public TextView voteText; // vote
        public TextView releaseText; // release
        public TextView lengthText; // length
        public RelativeLayout genreFrame;
        public TextView genreText;
        public TextView playButton; // Play button
        public TextView listButton; // List button
        public TextView infoButton; // Info button
    }


    public TmdbInfoAdapter(Context c, List<TMediaBean> items) {
        this.context = c;
        this.items = items;
        animatedPosition = -1;
        selectedPosition = -1;
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.dash_info_item_fade_in);
        recyclerView = null;
        layoutManager = null;
        handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == refreshWhat) {
                    notifyDataSetChanged();
                }
            }
        };
    }

    @SuppressLint("SetTextI18n") @Override
    public void onBindViewHolder(@NonNull TmdbInfoHolder holder, int position) {
        // The fade-in starts on the first page bound after each selection change. animatedPosition
        // then matches, so later binds for the same selection do not replay it.
        if (animatedPosition != selectedPosition) {
            animatedPosition = selectedPosition;
            holder.itemView.startAnimation(fadeInAnimation);
        }
        TMediaBean bean = items.get(position);
        // Every optional view is hidden and cleared first, so a recycled holder shows nothing from
        // its previous bean. Each section below becomes visible only when the bean has data for
        // it.
        holder.logoImage.setVisibility(View.GONE);
        holder.logoText.setVisibility(View.GONE);
        holder.infoLayout.setVisibility(View.VISIBLE);
        holder.overviewText.setVisibility(View.GONE);
        holder.subInfoLayout.setVisibility(View.GONE);
        holder.voteText.setVisibility(View.GONE);
        holder.releaseText.setVisibility(View.GONE);
        holder.lengthText.setVisibility(View.GONE);
        holder.genreFrame.setVisibility(View.GONE);
        holder.logoText.setText("");
        holder.overviewText.setText("");
        holder.voteText.setText("");
        holder.releaseText.setText("");
        holder.lengthText.setText("");
        holder.genreText.setText("");
        String backdropPath = bean.getBackdropPath();
        if (!backdropPath.isEmpty()) {
            Glide.with(context).
                    load(backdropPath).
                    priority(Priority.HIGH).
                    diskCacheStrategy(DiskCacheStrategy.RESOURCE).
                    into(holder.backdropImage);
        }
        else {
            // Drops the previous item's backdrop, and its load if still under way.
            Glide.with(context).clear(holder.backdropImage);
            holder.backdropImage.setImageDrawable(null);
        }
        String logoPath = bean.getLogoPath();
        if (!logoPath.isEmpty()) {
            // The logo view is shown before the load finishes and is hidden again by the listener
            // if loading fails. Both callbacks return false, which leaves Glide's normal handling
            // of the target in place.
            holder.logoImage.setVisibility(View.VISIBLE);
            Glide.with(context).
                    load(logoPath).
                    priority(Priority.HIGH).
                    diskCacheStrategy(DiskCacheStrategy.RESOURCE).
                    listener(new RequestListener() {
                        // Keeps the logo visible only once it has loaded
                        public boolean handleResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.logoImage.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException exception, Object model, Target target, boolean isFirstResource) {
                            holder.logoImage.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            handleResourceReady((Drawable) resource, model, target, dataSource, isFirstResource);
                            return false;
                        }
                    }).
                    into(holder.logoImage);
        }
        else {
            // Without a logo path, the title is shown as text instead. A previous item's logo load
            // still under way is cancelled, so it cannot show its logo here.
            Glide.with(context).clear(holder.logoImage);
            if (bean.TT != null && !bean.TT.isEmpty()) {
                holder.logoText.setText(bean.TT);
                holder.logoText.setVisibility(View.VISIBLE);
            }
        }
        if (bean.isLiveChannel()) {
            // For live channels, the overview slot shows the text EpgCache.buildEpgHtml builds for
            // the channel id, and it stays hidden when that text is empty.
            CharSequence sq = EpgCache.buildEpgHtml(bean.getID());
            if (sq.length() > 0) {
                holder.overviewText.setText(sq);
                holder.overviewText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (bean.OV != null && !bean.OV.isEmpty()) {
                holder.overviewText.setText(bean.OV);
                holder.overviewText.setVisibility(View.VISIBLE);
            }
        }
        // The sub-info row becomes visible as soon as any of the vote, release year or length is
        // shown. The vote uses one decimal in the default locale, so 7.46 prints as "☆ 7.5", or
        // with a comma where the locale uses one.
        if (bean.VA > 0) {
            holder.voteText.setText(String.format("☆ %.1f", bean.VA));
            holder.voteText.setVisibility(View.VISIBLE);
            holder.subInfoLayout.setVisibility(View.VISIBLE);
        }
        if (bean.RD != null && !bean.RD.isEmpty()) {
            holder.releaseText.setText(bean.getReleaseYear());
            holder.releaseText.setVisibility(View.VISIBLE);
            holder.subInfoLayout.setVisibility(View.VISIBLE);
        }
        String lengthLabel;
        // For TP 1, RT is read as minutes: 135 gives "2h 15 minutes" and 45 gives "45 minutes".
        // Beans whose TP is neither 1 nor 2 get no length line.
        if (bean.TP == 1) {
            if (bean.RT > 0) {
                int hours = bean.RT / 60;
                int minutes = bean.RT % 60;
                if (hours > 0) {
                    lengthLabel = hours + "h " + minutes + " minutes";
                }
                else {
                    lengthLabel = minutes + " minutes";
                }
                holder.lengthText.setText(lengthLabel);
                holder.lengthText.setVisibility(View.VISIBLE);
                holder.subInfoLayout.setVisibility(View.VISIBLE);
            }
        }
        if (bean.TP == 2) {
            // For TP 2, both the season and episode counts must be above zero, and each picks a
            // singular or plural word; NS 1 and NE 8 give "1 Season / 8 Episodes".
            if (bean.NS > 0 && bean.NE > 0) {
                if (bean.NS > 1) {
                    lengthLabel = bean.NS + " Seasons / ";
                }
                else {
                    lengthLabel = bean.NS + " Season / ";
                }
                if (bean.NE > 1) {
                    lengthLabel += bean.NE + " Episodes";
                }
                else {
                    lengthLabel += bean.NE + " Episode";
                }
                holder.lengthText.setText(lengthLabel);
                holder.lengthText.setVisibility(View.VISIBLE);
                holder.subInfoLayout.setVisibility(View.VISIBLE);
            }
        }
        if (bean.GI != null && !bean.GI.isEmpty()) {
            holder.genreText.setText(bean.GI);
            holder.genreFrame.setVisibility(View.VISIBLE);
        }
        // The play and info buttons both open the details screen through playBean.
        if (holder.playButton != null) {
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playBean(bean);
                }
            });
        }
        if (holder.infoButton != null) {
            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playBean(bean);
                }
            });
        }
        if (holder.listButton != null) {
            // The label reflects My List membership at bind time. The click handler checks
            // membership again, so the toggle follows VodManager's current state even when the
            // label is out of date.
            boolean match = VodManager.isInMyList(bean.ID);

            holder.listButton.setText(match ? "\u2713   Minha Lista" : "+   Minha Lista");
            holder.listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (VodManager.isInMyList(bean.ID)) {
                        VodManager.removeFromMyList(bean.ID);
                        holder.listButton.setText("+   Minha Lista");
                    }
                    else {
                        // The My List entry copies the id, title and poster, and is tagged SERIES
                        // when TP is 2 and MOVIE otherwise.
                        VodChannelBean channel = new VodChannelBean();
                        channel._id = bean.ID;
                        channel.fullTitle = bean.TT;
                        channel.poster = bean.PP;
                        channel.tagType = (bean.TP == 2) ?
                                BSConfig.TagType.SERIES.ordinal() : BSConfig.TagType.MOVIE.ordinal();
                        VodManager.addToMyList(channel);
                        holder.listButton.setText("\u2713   Minha Lista");
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public TmdbInfoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A single layout and view type are used for every bean.
        View view = LayoutInflater.from(context).inflate(R.layout.dashboard_tmdb_media_info, parent, false);
        return new TmdbInfoHolder(view);
    }

    /**
     * Does nothing for a null bean or one without an ID. The year is appended only to a title, and
     * when both RD and the derived year are non-empty.
     */
    public final void playBean(TMediaBean bean) {
        if (bean != null && bean.ID != null) {
            VodManager.currentChannel = new VodChannelBean();
            VodManager.currentChannel.fullTitle = bean.TT;
            String date = bean.RD;
            if (bean.TT != null && date != null && !date.isEmpty()) {
                String year = bean.getReleaseYear();
                if (year != null && !year.isEmpty()) {
                    VodManager.currentChannel.fullTitle += " (" + year + ")";
                }
            }
            // currentChannel and currentMenuType are both set before openDetails runs.
            VodManager.currentChannel.restricted = false;
            TalvoLio.currentMenuType = BSConfig.MenuType.VOD_DETAILS;
            VodManager.openDetails(bean.ID);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSelected(int position) {
        // Out-of-range positions are ignored. Nothing happens, not even storing the position,
        // until onAttachedToRecyclerView has cached both recyclerView and layoutManager.
        if (position >= 0 && position < getItemCount()) {
            if (recyclerView != null) {
                if (layoutManager != null) {
                    selectedPosition = position;
                    notifyItemChanged(position);
                    // notifyDataSetChanged rebinds every page after the single-item notify, so the
                    // page reached by scrollToPosition is rebound with the new selectedPosition
                    // and plays the fade-in.
                    notifyDataSetChanged();
                    layoutManager.scrollToPosition(position);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply the positions.
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // The layout manager is read once, at attach time. If it is set on the RecyclerView later,
        // layoutManager stays null and setSelected does nothing.
        this.recyclerView = recyclerView;
        layoutManager = recyclerView.getLayoutManager();
    }
}
