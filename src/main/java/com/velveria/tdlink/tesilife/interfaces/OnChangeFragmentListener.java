/*
 * Request to show a fragment named by class and tag, with arguments.
 */
package com.velveria.tdlink.tesilife.interfaces;

import android.os.Bundle;

public interface OnChangeFragmentListener
{
	public abstract void changeFragment(String fragmentClassName,  String fragmentTag,
			Bundle args, boolean isFinish);
}
