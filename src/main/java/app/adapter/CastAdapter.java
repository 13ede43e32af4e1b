/*
 * Binds a list of cast members to rows that show a photo loaded with Glide and a name, inside a
 * scroll view supplied through setScrollView. The selection lives in fields inherited from
 * SelectableAdapter. The focus listener copies the scroll view's value into selectedPosition. The
 * key listener turns D-pad left and right into moveSelection calls, which go through
 * moveToPosition to move the scroll view and then call onItemSelected, while up and back go to the
 * NavigationListener. setScrollView must be called before any focus or key event arrives, because
 * both listeners read scrollView.
 */
package app.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.newbraz.p2p.R;

import androidx.annotation.NonNull;

import java.util.List;

import org.talvolio.android.beans.vod.VodChannelBean;

import util.FileUtils;

public class CastAdapter extends SelectableAdapter<CastAdapter.CastViewHolder> {
    public Context context;
    public List<VodChannelBean.Casts> casts;
    /**
     * Fixed at construction from casts.size(), so later changes to the list do not change what
     * getItemCount reports.
     */
    public int itemCount;
    public NavigationListener listener;
    public com.yarolegovich.discretescrollview.a_2<?> scrollView;

    public CastAdapter(Context context, List<VodChannelBean.Casts> casts,
                       NavigationListener listener) {
        this.context = context;
        this.casts = casts;
        this.listener = listener;
        this.focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Sync the selection with the scroll view's current item
                if (hasFocus && selectedPosition != scrollView.M()) {
                    selectedPosition = scrollView.M();
                    previousPosition = RecyclerView.NO_POSITION;
                }
            }
        };
        this.keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only key-down events act; every other event still reaches the final return true
                // and is consumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (FileUtils.isBackKey(event)) {
                        // Back is checked before the switch and is the only case whose return
                        // value comes from the listener, so the listener decides whether back is
                        // consumed.
                        return listener.onBack();
                    }
                    switch (keyCode) {
                        // Down, centre and enter do nothing here, but the final return true still
                        // consumes them.
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            listener.onReachTop();
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            // At the first row moveSelection returns false, and unlike the right
                            // key nothing wraps.
                            moveSelection(true);
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Example with 5 casts: from position 4, moveSelection tries 5, which
                            // fails the range check and returns false, so the selection wraps to
                            // position 0.
                            if (!moveSelection(false)) {
                                moveToPosition(0);
                            }
                            break;
                    }
                }
                return true;
            }
        };
        this.itemCount = casts.size();
    }

    @Override
    @NonNull
    public CastAdapter.CastViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.vod_cast_item, parent, false);
        return new CastAdapter.CastViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CastViewHolder holder, int position) {
        if (this.casts != null) {
            VodChannelBean.Casts cast = this.casts.get(position);
            if (cast != null) {
                // The same drawable serves as the placeholder while loading and as the image on
                // error, and DiskCacheStrategy.RESOURCE keeps the decoded result on disk rather
                // than the source data.
                String photoPath = cast.getPhotoPath();
                // With no photo path, the poster drops the previous cast's photo for the placeholder.
                if (photoPath != null && !photoPath.isEmpty())
                    Glide.with(this.context)
                            .load(photoPath)
                            .error(R.drawable.loading_user)
                            .priority(Priority.HIGH)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .placeholder(R.drawable.loading_user)
                            .into(holder.posterView);
                else {
                    // Clearing first cancels any load still pending for this recycled view, so
                    // that load cannot later overwrite the placeholder.
                    Glide.with(this.context).clear(holder.posterView);
                    holder.posterView.setImageResource(R.drawable.loading_user);
                }
                String name = cast.name;
                // With no name, the text is cleared, so no previous cast's name stays.
                if (name != null && !name.isEmpty())
                    holder.nameView.setText(name);
                else
                    holder.nameView.setText("");

            }
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public void setScrollView(com.yarolegovich.discretescrollview.a_2<?> view) {
        scrollView = view;
    }

    @Override
    public void onItemSelected(int position) {
        super.onItemSelected(position);
    }

    public void moveToPosition(int position) {
        // The scroll view is moved first, then onItemSelected records the new selection through
        // the base class.
        scrollView.T(position);
        onItemSelected(position);
    }

    /**
     * Steps one row from selectedPosition and returns true only when the target is within
     * 0..count-1; with zero items, or at either end, it returns false and nothing moves.
     */
    public boolean moveSelection(boolean backwards) {
        boolean result = false;
        int count = getItemCount();
        if (count != 0) {
            int pos = selectedPosition;
            if (backwards)
                pos--;
            else
                pos++;
            if (pos >= 0 && pos < count) {
                moveToPosition(pos);
                result = true;
            }
        }
        return result;
    }

    public static class CastViewHolder extends RecyclerView.ViewHolder {
        public ImageView posterView;
        public TextView nameView;

        public CastViewHolder(View view) {
            super(view);
            posterView = view.findViewById(R.id.vod_cast_item_image);
            nameView = view.findViewById(R.id.vod_cast_item_name);
            nameView.setText("");
            // ViewScaler.of can return null, and in that case the item keeps its inflated size.
            ui.ViewScaler adjuster = ui.ViewScaler.of(itemView, 3, 3);
            if (adjuster != null) {
                adjuster.apply(itemView);
            }
        }
    }
}
