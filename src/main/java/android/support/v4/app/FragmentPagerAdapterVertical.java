package android.support.v4.app;

/**
 * Page adapter of ViewPagerVertical: a FragmentPagerAdapter, so its pages are kept in the
 * FragmentManager under "android:switcher:" + pager id + ":" + position.
 */
public abstract class FragmentPagerAdapterVertical extends FragmentPagerAdapter {

	public FragmentPagerAdapterVertical(FragmentManager fm) {
		super(fm);
	}
}
