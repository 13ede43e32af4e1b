/*
 * Shows user profiles as rows with an avatar and a username, and reports the chosen profile's id
 * to a ProfileDialog.ProfileSelectListener on click. Avatars come from a drawable map that
 * AvatarUtils loads when the adapter is attached to its list, keyed by the profile's image field
 * read as an integer. Each bind stores the profile id on the holder, and the click and key
 * listeners read it from there, so recycled rows report their current profile. Key handling holds
 * focus at the top row and at the sides, and back posts PlayerHandler.MSG_HIDE_INFO to
 * TalvoLio.handler.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.newbraz.p2p.R;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.ProfileInfo;

import app.player.PlayerHandler;
import data.AvatarUtils;
import databinding.ProfileItemUserDialogBinding;
import util.FileUtils;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {
    public Context context;
    /**
     * Empty until onAttachedToRecyclerView replaces it, so rows bound before attachment get no
     * avatar.
     */
    public Map<Integer, Drawable> avatarCache = new HashMap<>();
    public final List<ProfileInfo.Profile> profiles;
    public ProfileDialog.ProfileSelectListener listener;

    public ProfileAdapter(List<ProfileInfo.Profile> profiles,
                          ProfileDialog.ProfileSelectListener listener) {
        this.profiles = profiles;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ProfileViewHolder holder, int position) {
        ProfileInfo.Profile profile = profiles.get(position);
        holder.profileId = profile._id;
        holder.binding.profileName.setText(profile.username);
        int avatarId;
        try {
            // Example: an image of "3" looks up key 3, while a null or non-numeric image such as
            // "abc" throws, is caught, and falls back to key 0.
            avatarId = Integer.parseInt(profile.image);
        } catch (Exception ignored) {
            avatarId = 0;
        }
        // A key missing from the map yields null, which leaves the avatar empty rather than
        // showing the previous row's image.
        holder.binding.profileItemAvatar.setImageDrawable(avatarCache.get(avatarId));

        holder.itemView.setOnClickListener(new ProfileClickListener(this, holder));
        holder.itemView.setOnKeyListener(new ProfileKeyListener(this, holder));
    }

    @NonNull
    @Override
    public ProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_item_user_dialog,
                        parent, false);

        // id holds the last view looked up, so the exception below names the view that was
        // missing.
        int id;

        id = R.id.profile_item_avatar;
        ImageView profileItemAvatar = FileUtils.findChildViewById(id, view);
        if (profileItemAvatar != null) {

            id = R.id.profile_name;
            TextView profileName = FileUtils.findChildViewById(id, view);
            if (profileName != null) {

                // The root is cast to LinearLayout, so the layout's root element must be a
                // LinearLayout.
                return new ProfileViewHolder(
                        new ProfileItemUserDialogBinding((LinearLayout) view, profileItemAvatar, profileName));
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    public void selectProfile(ProfileViewHolder holder, View view) {
        // Reports the id stored on the holder at its latest bind.
        listener.onProfileSelected(holder.profileId);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        context = recyclerView.getContext();
        // The map is replaced rather than merged each time the adapter is attached.
        avatarCache = AvatarUtils.getAvatars(context);
    }

    public static boolean handleKey(ProfileViewHolder holder,
                                    View view, int keyCode, KeyEvent event) {
        // Back is checked before the action, so its down event and its up event each post one
        // delayed message, and both are consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            TalvoLio.handler.sendEmptyMessageDelayed(PlayerHandler.MSG_HIDE_INFO, 100);
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Keep focus inside the list when already on the first row
                    return holder.getAdapterPosition() == 0;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Left and right are always consumed, so focus cannot leave the list sideways;
                    // down is not handled and moves normally.
                    return true;
            }
        }
        return false;
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder {
        public ProfileItemUserDialogBinding binding;
        public String profileId;

        public ProfileViewHolder(ProfileItemUserDialogBinding binding) {
            super(binding.root);
            this.binding = binding;
        }
    }

    public class ProfileClickListener implements View.OnClickListener {
        public RecyclerView.Adapter adapter;
        public ProfileViewHolder holder;

        public ProfileClickListener(RecyclerView.Adapter adapter, ProfileViewHolder holder) {
            this.adapter = adapter;
            this.holder = holder;
        }

        @Override
        public final void onClick(View view) {
            ((ProfileAdapter)adapter).selectProfile(holder, view);
        }
    }

    public class ProfileKeyListener implements View.OnKeyListener {
        public RecyclerView.Adapter adapter;
        public ProfileViewHolder holder;

        public ProfileKeyListener(RecyclerView.Adapter adapter, ProfileViewHolder holder) {
            this.adapter = adapter;
            this.holder = holder;
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            return ProfileAdapter.handleKey(holder, view, keyCode, event);
        }
    }
}
