/*
 * Scroll callback that passes the view with its new and old x and y offsets.
 */
package com.velveria.tdlink.tesilife.interfaces;

import android.view.View;

public interface ScrollViewListener
{
	void onScrollChanged(View view, int x, int y, int oldx, int oldy);
}
