package app.auth;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import util.FileUtils;

public abstract class BaseKeyFragment extends Fragment
        implements View.OnKeyListener
{
    public abstract void requestInitialFocus();

    /**
     * True once the host has paused, stopped or destroyed this fragment; onResume clears it.
     */
    public boolean hostInactive = false;
    /**
     * Last value the activity passed to onVisibilityChanged while paging.
     */
    public boolean pageVisible = false;

    public void onHostPause()
    {
        hostInactive = true;
    }

    public void onHostStop()
    {
        hostInactive = true;
    }

    public void onHostDestroy()
    {
        hostInactive = true;
    }

    /**
     * Called by the activity when paging shows (true) or hides (false) this page.
     */
    public void onVisibilityChanged(boolean visible)
    {
        pageVisible = visible;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        hostInactive = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        onHostPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        onHostStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        onHostDestroy();
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event)
    {
        // Only the first key-down of a press counts, so holding Back does not call handleBack
        // again and again.
        if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN)
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                FileUtils.handleBack(requireContext());
                return true;
            }

        return false;
    }
}
