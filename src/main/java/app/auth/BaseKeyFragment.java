package app.auth;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.util.FileUtils;

public abstract class BaseKeyFragment extends Fragment
        implements View.OnKeyListener
{
    public abstract void requestInitialFocus();

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event)
    {
        // Only the first key-down of a press counts, so holding Back does not call handleBack
        // again and again.
        if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN)
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                FileUtils.handleBack(I());
                return true;
            }

        return false;
    }
}
