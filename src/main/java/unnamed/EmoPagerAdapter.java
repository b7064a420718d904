/*
 * Feeds a pager one EmoMenuFragment per entry of pages, passing each its ChatDataSource set, the
 * shared selection listener and its page index. FragmentStatePagerAdapter calls getItem whenever a
 * page must be built or rebuilt, and keeps saved state for pages dropped from memory.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torvedor.talkbox.view.EmoMenuFragment;

import java.util.ArrayList;

/** One EmoMenuFragment page per emoticon set. */
public class EmoPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList pages;
    private final EmoMenuFragment.OnEmoSelectedListener listener;

    public EmoPagerAdapter(FragmentManager manager, ArrayList pages,
        EmoMenuFragment.OnEmoSelectedListener listener) {
        super(manager);
        this.pages = pages;
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        // Every entry of pages must be a ChatDataSource, or the cast throws when that page is
        // built.
        return EmoMenuFragment.newInstance((ChatDataSource) pages.get(position), listener, position);
    }

    @Override
    public int getCount() {
        // The page count follows the list's size at the time the pager asks.
        return pages.size();
    }
}
