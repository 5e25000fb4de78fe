/*
 * Hosts the partner page inside this fragment's own container, so the partner page runs under a
 * child fragment manager. The child is added once, with a fade transition, when the fragment is
 * first created.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.tesilife.R;

public class PartnerStackFragment extends Fragment {
	public static final String TAG = PartnerStackFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On restore, the child fragment manager brings back the saved child itself, so adding
		// another would stack a duplicate.
		if (savedInstanceState != null) return;

		Fragment newFragment = PartnerFragment.newInstance();
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.fragment_stack, newFragment, PartnerFragment.TAG);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_stack, container, false);
		return view;
	}

}
