/*
 * Container fragment whose child fragment manager hosts an AnalysisFragment in the fragment_stack
 * layout. The child is added once, on first creation, with a fade transition. onCreateView only
 * inflates the container.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velveria.tdlink.tesilife.R;

public class AnalysisStackFragment extends Fragment {

    public static final String TAG = AnalysisStackFragment.class.getSimpleName();

    public AnalysisStackFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return; // child restored by the child fragment manager

        final Fragment newFragment = AnalysisFragment.newInstance();

        // The child is added in onCreate, before the view exists. The child manager attaches it to
        // R.id.fragment_stack once onCreateView returns, so that layout must contain that id.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.fragment_stack, newFragment, AnalysisFragment.TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stack, container, false);
        return view;
    }
}
