/*
 * Hosts the user area as a ViewPager2 with two tab fragments. binding exists only between
 * onCreateView and onDestroyView, and pagerAdapter is created in onViewCreated.
 * requestInitialFocus and selectTab reach the tab fragments only through their static handlers,
 * LoginFragment.handler and UserTabFragment.handler.
 */
package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import app.adapter.UserPagerAdapter;
import app.databinding.UserBinding;
import app.user.UserTabFragment;

import com.newbraz.p2p.R;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.talvolio.android.SopApplication;

/**
 * Two tabs in a ViewPager2 filled by UserPagerAdapter. Swiping is turned off in onViewCreated,
 * so the tab changes only through code.
 */
public class UserFragment extends BaseKeyFragment
{
    /**
     * These values are pager positions, passed straight to setCurrentItem and compared with
     * getCurrentItem.
     */
    public static final int TAB_FIRST = 0;
    public static final int TAB_SECOND = 1;

    /**
     * The tab indexes, for tab arguments. Source-only: it has no runtime effect.
     */
    @IntDef({TAB_FIRST, TAB_SECOND})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TabIndex {}

    public UserBinding binding;
    public UserPagerAdapter pagerAdapter;

    @Override
    public void requestInitialFocus()
    {
        if (binding != null && pagerAdapter != null)
        {
            // Closes the keyboard, then messages the fragment of the current tab. Any exception is
            // ignored, for example a NullPointerException when that tab's handler does not exist
            // yet.
            try
            {
                hideKeyboard();
                int currentTab = binding.userViewPager.getCurrentItem();
                if (currentTab == TAB_FIRST) LoginFragment.handler.sendEmptyMessage(LoginFragment.MSG_SHOW_FORM);
                if (currentTab == TAB_SECOND) UserTabFragment.handler.sendEmptyMessage(UserTabFragment.MSG_FOCUS);
            }
            catch (Exception ignored) { }
        }
    }

    public final void hideKeyboard()
    {
        if (getActivity() != null)
        {
            View view = getActivity().getCurrentFocus();
            // Gets the input service from the application context, while the window token comes
            // from the activity's focused view.
            InputMethodManager im = (InputMethodManager)SopApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if ((view != null) && (im != null))
                im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void selectTab(@TabIndex final int tabIndex)
    {
        if (binding != null)
        {
            // Only TAB_FIRST is acted on: it switches the page and shows the login form. Any other
            // index leaves the pager unchanged.
            if (tabIndex == TAB_FIRST)
            {
                binding.userViewPager.setCurrentItem(TAB_FIRST);
                LoginFragment.handler.sendEmptyMessage(LoginFragment.MSG_SHOW_FORM);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_user_main, container, false);
        ViewPager2 usersPager = view.findViewById(R.id.user_view_pager);
        binding = new UserBinding((LinearLayout) view, usersPager);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the binding is dropped, requestInitialFocus and selectTab do nothing until
        // onCreateView runs again.
        binding = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        pagerAdapter = new UserPagerAdapter(this);
        binding.userViewPager.setAdapter(pagerAdapter);
        binding.userViewPager.setUserInputEnabled(false);
        // A limit of 2 keeps both tab pages built, so their handlers can receive messages while
        // their tab is off screen.
        binding.userViewPager.setOffscreenPageLimit(2);
    }

    @Override
    public void setUserVisibleHint(boolean value) {
        super.setUserVisibleHint(value);
    }
}
