/*
 * Holds the root view of the user page and its ViewPager2. Both are fixed when the binding is
 * constructed.
 */
package app.databinding;

import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Views of R.layout.fragment_user_main: the root and the pager of the two user tabs.
 */
public class UserBinding
{
    public final LinearLayout root;
    public final ViewPager2 userViewPager;

    public UserBinding(LinearLayout root, ViewPager2 userViewPager)
    {
        this.root = root;
        this.userViewPager = userViewPager;
    }
}
