/*
 * Hosts the settings pages by inflating a stack container and, on first creation only, adding
 * SettingFragment as its root page; SettingFragment then pushes other pages into the same
 * container.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.tesilife.R;

public class SettingStackFragment extends Fragment {

	public static final String TAG = SettingStackFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On restore the child manager brings back its saved fragments, so adding here again would
		// stack a second menu.
		if (savedInstanceState != null) return;
		
		//進入設定首頁
		Fragment fragment = SettingFragment.newInstance();
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft;
		ft = fm.beginTransaction();
		// Not added to the back stack, so popping the stack cannot remove the root menu.
		ft.add(R.id.fragment_stack, fragment, "SettingFragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_stack, container, false);
		return view;
	} // end onCreateView
}
