/*
 * Feeds the onboarding pager: each entry of pages is a slide index, and getItem builds one
 * permission slide for it on request.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.settings.PermissionSlideFragment;

import java.util.List;

/** The onboarding pager: one PermissionSlideFragment per entry of pages (a slide index 0..6). */
public class IntroPagerAdapter extends FragmentPagerAdapter {
    private final List<Integer> pages;

    public IntroPagerAdapter(FragmentManager fragmentManager, int behavior, List<Integer> pages) {
        super(fragmentManager, behavior);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        // The slide gets its index from the list and the list's size, so entries [0, 2, 5] at
        // position 1 make slide 2 out of 3.
        return PermissionSlideFragment.newInstance(pages.get(position), pages.size());
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
