/*
 * Shows the FAQ home screen with three entries: Diabetes 101, Medication and external links. While
 * offline, Medication and Diabetes 101 still open when their cached content is newest, but the
 * links entry always shows the no-connection dialog. The links entry opens a browser; the other
 * two replace the content of the parent fragment's "fragment_stack" container. The tag given there
 * is what FAQGeneralFragment reads through getTag to choose its content.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velveria.tdlink.tesilife.DownloadFAQResource;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.util.InternetUtils;

import java.util.Locale;

public class FAQHomeFragment extends FAQFragmentBase {

	/**
	 * Entry rows, hidden for some languages by initLabel.
	 */
	private RelativeLayout mDiabetes101;
	private RelativeLayout mMedication;
	private RelativeLayout mLinks;

	public static FAQHomeFragment newInstance() {
		FAQHomeFragment f = new FAQHomeFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflates its own layout and returns it instead of the base class's view.
		View view = inflater.inflate(R.layout.faq_home, container, false);
		// Find views
		findViews(view);
		// Set listeners
		setListeners();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so a locale change takes effect when the screen is shown again.
		initLabel();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismiss No Connection
		dismissNoConnectionAlerDialog();
	}

	/**
	 * find views
	 * 
	 * @param view
	 *            root view of the layout
	 */
	private void findViews(View view) {
		// Must run before setListeners, which dereferences these fields.
		mLinks = (RelativeLayout) view.findViewById(R.id.links_background);
		mMedication = (RelativeLayout) view.findViewById(R.id.medication_background);
		mDiabetes101 = (RelativeLayout) view.findViewById(R.id.diabetes_101_background);
	}

	/**
	 * Set Listener
	 */
	private void setListeners() {
		mLinks.setOnClickListener(mOnClickListener);
		mMedication.setOnClickListener(mOnClickListener);
		mDiabetes101.setOnClickListener(mOnClickListener);
	}

	/**
	 * Init Label
	 */
	private void initLabel() {

		// Hides the Diabetes 101 and Medication rows for Italian, Hebrew ("he" or the older Java
		// code "iw") and Greek, and shows them otherwise.
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// If language is Italian, Hebrew or Greek, hide Diabetes 101 and Medication
		if (language.equals(Locale.ITALY.getLanguage()) || language.equals("he") || language.equals("iw")
				|| locale.getLanguage().equals("el")) {
			mDiabetes101.setVisibility(View.GONE);
			mMedication.setVisibility(View.GONE);
		} else {
			mDiabetes101.setVisibility(View.VISIBLE);
			mMedication.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The listener for buttons in home
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Fragment fragment = null;
			String tag = "";

			// Offline access is allowed only for an entry whose cached content is newest;
			// otherwise the dialog is shown and the click ends.
			if (!InternetUtils.isOnLine(getActivity())) {
				if (v.getId() == R.id.medication_background) {
					if (DownloadFAQResource.isNewestContent()) {
					} else {
						showNoConnectionAlertDialog();
						return;
					}
				} else if (v.getId() == R.id.diabetes_101_background) {
					if (DownloadFAQResource.isNewestContent2()) {
					} else {
						showNoConnectionAlertDialog();
						return;
					}
				} else {
					showNoConnectionAlertDialog();
					return;
				}
			}

			int categoryId = v.getId();
			switch (categoryId) {
			case R.id.medication_background:
				// Set tag
				mLocale.getLanguage();
				// The tag set here is the one this fragment is later found and identified by.
				fragment = FAQMedicationFragment.newInstance();
				tag = "FRAGMENT_FAQ_MEDICATION";
				break;
			case R.id.diabetes_101_background:
				// FAQGeneralFragment only fills itself in for this exact tag, so the string must
				// match the one it checks.
				fragment = FAQGeneralFragment.newInstance();
				tag = "FRAGMENT_FAQ_DIABETES_101";
				break;
			case R.id.links_background:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String url = "http://www.vendor.example";

				// The URL is chosen by the configured locale: US country keeps the default, any
				// other country switches, and en_ZA is checked last so it overrides the non-US
				// choice.
				if (!mLocale.getCountry().equals(Locale.US.getCountry())) {
					url = "http://www.faqsite.example/diamond";
				}
				if (mLocale.toString().equals("en_ZA")) {
					url = "http://www.vendor-za.example/diamond/Diamond_mini_MeterOverview.html";
				}
				Uri data = Uri.parse(url);
				intent.setData(data);
				startActivity(intent);
				return;
			default:
				break;
			}
			if (fragment != null) {
				// The parent's child manager is used, so this fragment must be nested inside a
				// parent fragment that holds "fragment_stack".
				FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_stack, fragment, tag);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Adding to the back stack lets Back, and softBackButtonToPopBackStack in the
				// category fragment, return to this home screen.
				ft.addToBackStack(null);
				ft.commit();
			}
		}
	};

}
