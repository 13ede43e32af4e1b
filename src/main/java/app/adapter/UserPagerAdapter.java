/*
 * Gives a ViewPager2 the two pages of the user page and builds a new fragment for each one.
 * UserFragment.TAB_FIRST gets the login form and every other position gets the user tab.
 * FragmentStateAdapter calls createFragment only when it needs a page.
 */
package app.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.auth.LoginFragment;
import app.auth.UserFragment;
import app.user.UserTabFragment;

/**
 * The two tabs of the user page: 0 the login form, 1 the user tab.
 */
public class UserPagerAdapter extends FragmentStateAdapter
{
    public UserPagerAdapter(@NonNull UserFragment fragment)
    {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position)
    {
        if (position == UserFragment.TAB_FIRST)
            return new LoginFragment();
        return new UserTabFragment();
    }

    @Override
    public int getItemCount()
    {
        return 2;
    }
}
