/*
 * Shows the second user tab as a plain layout and lets other code move the focus to it. The static
 * handler exists before any tab does and always acts on the most recently built instance. It needs
 * that instance's view to be present, so it does nothing before onCreateView or after the view is
 * destroyed.
 */
package app.user;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.newbraz.p2p.R;

/**
 * Second tab of the user page. Nothing in the app says what it shows, so its view is a plain,
 * focusable panel; message 11 to the static handler gives it the focus.
 */
public class UserTabFragment extends Fragment
{
    /**
     * This has the same value as LoginFragment.MSG_SHOW_FORM, but the two classes have separate
     * handlers, so the messages never meet.
     */
    public static final int MSG_FOCUS = 11;

    /** The tab whose view message 11 focuses; the most recently created one. */
    @SuppressLint("StaticFieldLeak")
    public static UserTabFragment current;

    /**
     * Created with the class, so messages can be sent before any tab exists; they act on the
     * current tab's view and are dropped while it has none.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            if (msg.what == MSG_FOCUS && current != null && current.getView() != null)
            {
                // requestFocusFromTouch lets the panel take the focus in touch mode as well.
                current.getView().requestFocus();
                current.getView().requestFocusFromTouch();
            }
        }
    };

    public UserTabFragment()
    {
        // Each new instance becomes the one the handler focuses.
        current = this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is not attached here; the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_user_tab, container, false);
    }
}
