/*
 * Hosts the FAQ screens as children of one container. On first creation it places FAQHomeFragment
 * in R.id.fragment_stack under the tag "FRAGMENT_FAQ_HOME" with a fade transition, and
 * onCreateView supplies the layout holding that container.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.tesilife.R;

public class FAQStackFragment extends Fragment {
	
	public static final String TAG = FAQStackFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a state restore the child fragment manager recreates its children itself, so
		// adding the home fragment again would stack a second copy.
		if (savedInstanceState != null) return;
		
		Fragment newFragment = FAQHomeFragment.newInstance();
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.fragment_stack, newFragment, "FRAGMENT_FAQ_HOME");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_stack, container, false);

		return view;
	}
	
}
