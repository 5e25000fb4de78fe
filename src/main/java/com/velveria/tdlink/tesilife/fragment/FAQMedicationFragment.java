/*
 * Shows the medication part of the FAQ as an expandable list. It has one group per category from a
 * string array resource, and each medicine row shows a brand, a generic name or action time, and
 * an image. onStart either shows the no-connection dialog or loads a text index, downloaded by the
 * inner task or read from a local copy. processCatagoryContent parses that index into per-category
 * maps that feed a new MedicationExpandableAdapter. Typing in the search field flips per-medicine
 * and per-category flags held in that adapter and expands or collapses groups to match, while
 * tapping a medicine row opens its HTML page through showFAQContent.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velveria.tdlink.tesilife.DownloadFAQResource;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.util.InternetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public class FAQMedicationFragment extends FAQContentFragmentBase {

	/**
	 * Created only when parsing the index succeeds, so the search watcher tests it for null before
	 * use.
	 */
	private MedicationExpandableAdapter mMedicaitonExpandableAdapter;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;

	private ExpandableListView.OnChildClickListener mContentChildOnClickListener = new ExpandableListView.OnChildClickListener() {
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Child 0 of each group is the title row, so a tap there is ignored and child n maps
			// to entry n - 1 of the category's HTML list; for example childPosition 3 opens entry
			// 2.
			if (childPosition > 0) {
				String[] categories = mMedicaitonExpandableAdapter.getCategories();
				Map<String, String[]> medicationHtmlFileMap = mMedicaitonExpandableAdapter.getMedicationHtmlFileMap();
				String url = medicationHtmlFileMap.get(categories[groupPosition])[childPosition - 1];
				// With local content the stored value is an absolute file path, so it gets a file
				// URI prefix; values already starting with a file or http scheme are left
				// unchanged.
				if (DownloadFAQResource.isNewestContent() && !url.startsWith("file:///") && !url.startsWith("http://")) {
					url = "file:///" + url; 
				}
				showFAQContent(url);
			}
			// Returning true marks every child click as handled, including taps on the title row.
			return true;
		}
	};

	private TextWatcher mFiledSearchTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filtering runs only while online and after the adapter exists; otherwise keystrokes
			// change nothing.
			if (InternetUtils.isOnLine(getActivity()) && mMedicaitonExpandableAdapter != null) {
				// Get search keyword, and convert to lowercase
				String keyword;
				if (s == null) {
					keyword = "";
				} else {
					keyword = s.toString().toLowerCase(mLocale);
				}
				// An empty keyword, or one holding only a newline, resets the view: every group is
				// collapsed, then initMedicationExpanded marks every category and medicine visible
				// again.
				if (keyword.equals("") || keyword.equals("\n")) { // Show all medicines
					int groupCount = mMedicaitonExpandableAdapter.getGroupCount();
					for (int i = 0; i < groupCount; i++) {
						try {
							mContent.collapseGroup(i);
						} catch (Exception ex) {
						}
					}
					mMedicaitonExpandableAdapter.initMedicationExpanded();
					mMedicaitonExpandableAdapter.notifyDataSetChanged();
				} else {
					// Get all medicines of each category
					Map<String, String[]> medicationMap = mMedicaitonExpandableAdapter.getMedicationMap();
					Map<String, Boolean[]> medicationExpandedMap = mMedicaitonExpandableAdapter.getMedicationExpandedMap();
					Map<String, Boolean> expandedGroupMap = mMedicaitonExpandableAdapter.getExpandedGroupMap();
					// Update the expanded value of each category
					expandedGroupMap.clear();
					// The flag arrays come from the adapter itself, so they are edited in place
					// and getChildView sees the result after notifyDataSetChanged.
					for (String key : medicationMap.keySet()) {
						String[] medications = medicationMap.get(key); // Get all medicines in this category
						int inVisableCount = 0;
						// Substring match on the lowercased label, which holds brand and second
						// field joined by "_". Example: keyword "ab" over "Abc_x" and "Def_y" sets
						// flags true and false, inVisableCount ends at 1 of 2, so the category
						// stays expanded; only when every medicine misses is the group marked
						// collapsed.
						for (int i = 0, len = medications.length; i < len; i++) {
							String medication = medications[i].toLowerCase(mLocale);
							if (medication.indexOf(keyword) == -1) { // Haven't found keyword
								medicationExpandedMap.get(key)[i] = false; // Don't expand the medicine
								inVisableCount++;
							} else { // have found keyword
								medicationExpandedMap.get(key)[i] = true; // Expand the medicine
							}
						}
						if (inVisableCount == medications.length) { // All medicines in this category are not found
							expandedGroupMap.put(key, false); // Collapse this category
						} else {
							expandedGroupMap.put(key, true); // Expand this category
						}
					}
					// Update the search result to UI
					for (String key : expandedGroupMap.keySet()) {
						String[] categories = mMedicaitonExpandableAdapter.getCategories();
						for (int i = 0, len = categories.length; i < len; i++) {
							if (key.equals(categories[i])) {
								boolean expanded = expandedGroupMap.get(key); // Get whether or not need to expand the category
								if (expanded) { // Expand this category
									mContent.expandGroup(i);
								} else { // Collapse this category
									mContent.collapseGroup(i);
								}
								break;
							}
						}
					}
					// These setters hand back the same map objects edited above;
					// notifyDataSetChanged then redraws rows so filtered-out medicines are laid
					// out as GONE.
					mMedicaitonExpandableAdapter.setMedicationExpandedMap(medicationExpandedMap);
					mMedicaitonExpandableAdapter.setExpandedGroupMap(expandedGroupMap);
					mMedicaitonExpandableAdapter.notifyDataSetChanged();
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	public static FAQMedicationFragment newInstance() {
		FAQMedicationFragment f = new FAQMedicationFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Create global configuration and initialize ImageLoader with this configuration
		mImageLoader = ImageLoader.getInstance();
		// The ImageLoader is a process-wide singleton, configured here with three worker threads
		// below normal priority, MD5-named disc cache files and one cached size per image in
		// memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
				.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2).memoryCacheSize(5242880) // 5MB
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator()).enableLogging().build();
		ImageLoader.getInstance().init(config);
		// Options shared by every displayImage call in getChildView, keeping images in both memory
		// and disc caches.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// setListeners attaches to mContent and mFiledSearch, so it runs after the base view has
		// been inflated.
		setListeners(); // set click listener
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(); // set title
		// Show no internet dialog ,unless download the newest FAQ content successfully or already opened the dialog
		if (mShowInternetDialog && !DownloadFAQResource.isNewestContent()) {
			showNoConnectionAlertDialog();
		} else {
			clearImageLoaderCache();
			initCategoryAndQuestion();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the loader's running display tasks while the fragment is not visible.
		mImageLoader.stop(); //the same as ImageLoader.getInstance().stop();
		dismissNoConnectionAlerDialog();
	}

	// Clear cache of the ImageLoader
	private void clearImageLoaderCache() {
		mImageLoader.clearMemoryCache();
		mImageLoader.clearDiscCache();
	}

	private void initCategoryAndQuestion() {
		try {
			// Two candidate index files: urls[0] in the site language from getWebSiteLanguageCode
			// and urls[1] in US English, for example "<host>/ifora/faq_v2/en/medicine_en.txt".
			URL[] urls = new URL[2];
			mLang = getWebSiteLanguageCode(mLocale);
			//Link  of tag file
			String langTxtFileName = String.format("medicine_%1$s", mLang);
			String defaultLangTxtFileName = String.format("medicine_%1$s", Locale.US.getLanguage());
			urls[0] = new URL(String.format(mFaqHost + "/ifora/faq_v2/%1$s/%2$s.txt", mLang, langTxtFileName));
			urls[1] = new URL(String.format(mFaqHost + "/ifora/faq_v2/%1$s/%2$s.txt", Locale.US.getLanguage(), defaultLangTxtFileName));
			// Without the newest content both URLs go to the download task, which ends in
			// onPostExecute; with it, the local file for the URL at
			// DownloadFAQResource.mContentIdx is read here synchronously.
			if (!DownloadFAQResource.isNewestContent()) { // If have not downloaded the newest content successfully
				// Download category
				DownloadMedicationContentAsyncTask task = new DownloadMedicationContentAsyncTask(getActivity());
				task.execute(urls);
			} else {
				// load local FAQ file
				File file = DownloadFAQResource.convertUrlToSDFile(getActivity(), urls[DownloadFAQResource.mContentIdx].toString(), false);
				ByteArrayBuffer baf = DownloadFAQResource.GetByteArrayBufferFromFile(file);
				if (baf != null) {
					// An index other than 0 means the US English file is in use, so mLocale and
					// mLang switch to US before parsing, because processCatagoryContent builds
					// every page and image URL from mLang.
					if (DownloadFAQResource.mContentIdx != 0) {
						mLocale = Locale.US;
						mLang = getWebSiteLanguageCode(mLocale);
					}
					processCatagoryContent(baf);
				}
			}
		} catch (IOException e) {
			Log.e("Medication", "URL error", e);
		}
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		mContent.setOnChildClickListener(mContentChildOnClickListener);
		mFiledSearch.addTextChangedListener(mFiledSearchTextWatcher);
	}

	public void setTitle() {
		mTitleIcon.setImageResource(R.drawable.faq_icons_medication);
		mTitle.setText(R.string.faq_category_title_medication);
	}

	/**
	 * Each index line has the form code_brand_second, for example "n005_Brand_Generic". For
	 * category position i a regex selects lines whose code belongs there: "od" for 0, "n" for 1,
	 * "i" for 2, each followed by three digits; matches() needs the whole code to fit, so "od005"
	 * never lands in category 1. The three maps hold page URLs, labels and image URLs at the same
	 * index per category.
	 */
	public void processCatagoryContent(ByteArrayBuffer result) {
		String[] categories = getResources().getStringArray(R.array.faq_medication_category);
		Map<String, String[]> medicationMap = new HashMap<String, String[]>();
		Map<String, String[]> medicationHtmlFileMap = new HashMap<String, String[]>();
		Map<String, String[]> medicationImageFileMap = new HashMap<String, String[]>();
		if (result != null && result.length() > 0) {
			String newResultData = new String(result.toByteArray());
			// Removing CR lets files with CRLF line ends split cleanly on the platform line
			// separator.
			newResultData = newResultData.replace("\r", ""); // Remove ASCII character CR
			String[] htmlFileNameAndMedications = newResultData.split(System.getProperty("line.separator"));
			for (int i = 0, len = categories.length; i < len; i++) {
				String htmlFileNameRegularExpression = "";
				// A category past index 2 keeps the empty pattern, which matches only an empty
				// code.
				switch (i) {
				case 0:
					htmlFileNameRegularExpression = "od[0-9]{3}";
					break;
				case 1:
					htmlFileNameRegularExpression = "n[0-9]{3}";
					break;
				case 2:
					htmlFileNameRegularExpression = "i[0-9]{3}";
					break;
				}
				List<String> htmls = new ArrayList<String>();
				List<String> medications = new ArrayList<String>();
				List<String> medicationImageFiles = new ArrayList<String>();
				for (String htmlFileNameAndMedication : htmlFileNameAndMedications) {
					String[] htmlAndMedicaitons = htmlFileNameAndMedication.split("_");
					// A line with fewer than three "_" parts sets the error flag and stops this
					// category's scan; the flag later blocks the adapter and pops the back stack.
					if (htmlAndMedicaitons.length < 3) {
						mDownloadContentError = true;
						break;
					}
					String html = htmlAndMedicaitons[0].trim().toLowerCase(mLocale);
					if (html.matches(htmlFileNameRegularExpression)) {
						// URLs use mLang, so a US fallback chosen in initCategoryAndQuestion
						// applies to pages and images too; with newest content each URL becomes
						// the absolute path of its local copy.
						String url = String.format(mFaqHost + "/ifora/faq_v2/%1$s/%2$s/%3$s.html", mLang, "medicine", html);
						if (DownloadFAQResource.isNewestContent()) {
							url = DownloadFAQResource.convertUrlToSDFile(getActivity(), url, false).getAbsolutePath();
						}
						htmls.add(url);
						// Brand and second field are rejoined with "_", which getChildView splits
						// again into exactly two parts.
						medications.add(htmlAndMedicaitons[1] + "_" + htmlAndMedicaitons[2]);
						String medicationImageFileUrl = String.format(mFaqHost + "/ifora/faq_v2/%1$s/%2$s/%3$s_pic.png", mLang, "medicine", html);
						if (DownloadFAQResource.isNewestContent()) {
							medicationImageFileUrl = DownloadFAQResource.convertUrlToSDFile(getActivity(), medicationImageFileUrl, false).getAbsolutePath();
						}
						medicationImageFiles.add(medicationImageFileUrl);
					}
				}
				medicationHtmlFileMap.put(categories[i], htmls.toArray(new String[0]));
				medicationMap.put(categories[i], medications.toArray(new String[0]));
				medicationImageFileMap.put(categories[i], medicationImageFiles.toArray(new String[0]));
			}
			if (mDownloadContentError == false) {
				mMedicaitonExpandableAdapter = new MedicationExpandableAdapter(categories, medicationMap, medicationHtmlFileMap, medicationImageFileMap);
				mContent.setAdapter(mMedicaitonExpandableAdapter);
				// Only the last category group is opened on first display.
				mContent.expandGroup(categories.length - 1);
			}
		} else {
			mDownloadContentError = true;
		}
		// Go back to the previous fragment and popup the alert dialog
		if (mDownloadContentError == true) {
			softBackButtonToPopBackStack();
		}
	}

	@SuppressWarnings("unused")
	private class DownloadMedicationContentAsyncTask extends DownloadContentAsyncTaskBase {
		private Context mContext;

		public DownloadMedicationContentAsyncTask(Context context) {
			super();
			this.mContext = context;
		}

		/**
		 * Builds the directory chain under external storage: ".ifora_hm" followed by every segment
		 * of relatedpath except the last, which is the file name. For "en/medicine_en.txt" it
		 * creates and returns ".ifora_hm/en"; when the storage state is MEDIA_REMOVED it returns
		 * null.
		 */
		private File getExternalDir(String relatedpath) {
			File rootDir = null;
			try {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
					rootDir = Environment.getExternalStorageDirectory();
					List<String> dirs = new ArrayList<String>(Arrays.asList(relatedpath.split("/")));
					dirs.add(0, ".ifora_hm");
					for (int i = 0; i < dirs.size() - 1; i++) {
						rootDir = new File(rootDir, dirs.get(i));
						if (!rootDir.exists()) {
							rootDir.mkdir();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rootDir;
		}

		/**
		 * Strips everything up to and including "faq_v2/" from the downloaded URL, so
		 * "<host>/ifora/faq_v2/en/medicine_en.txt" becomes "en/medicine_en.txt"; without that
		 * marker the whole URL is returned.
		 */
		private String getRelatedpath() {
			StringBuffer buffer = new StringBuffer(mDownloadedUrl.toString());
			int idx = buffer.indexOf("faq_v2/");
			if (idx != -1) {
				buffer.delete(0, "faq_v2/".length() + idx);
			}
			return buffer.toString();
		}

		@Override
		protected void onPostExecute(ByteArrayBuffer result) {
			super.onPostExecute(result);
			// write result (ByteArrayBuffer) to SD Card
			if (result != null && result.length() > 0) {
				String relatedpath = getRelatedpath();
				File dir = getExternalDir(relatedpath);
				try {
					List<String> dirs = new ArrayList<String>(Arrays.asList(relatedpath.split("/")));
					File file = new File(dir, dirs.get(dirs.size() - 1));
					if (file.exists()) {
						file.delete();
					}
					FileOutputStream fileOutput = new FileOutputStream(file);
					try {
						fileOutput.write(result.toByteArray());
					} finally {
						// Closing in finally releases the stream even when the write throws.
						fileOutput.close();
					}
					DownloadFAQResource.mCategoryFileExisted = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The progress dialog closes and the result is parsed whether or not saving worked; a
			// null or empty result makes processCatagoryContent set the error flag.
			dismissProgressDialog();
			processCatagoryContent(result); // set parsed data to the UI
		}

	}

	/**
	 * Adapter over the parsed maps, keyed by category name. Each group shows one title row plus
	 * its medicines, and row visibility comes from two flag maps: expandedGroupMap per category
	 * and medicationExpandedMap per medicine, both rebuilt by initMedicationExpanded and edited by
	 * the search watcher.
	 */
	private class MedicationExpandableAdapter extends BaseExpandableListAdapter {
		private String[] categories;
		private Map<String, String[]> medicationMap = new HashMap<String, String[]>();
		private Map<String, String[]> medicationHtmlFileMap = new HashMap<String, String[]>();
		private Map<String, String[]> medicationImageFileMap = new HashMap<String, String[]>();
		private Map<String, Boolean[]> medicationExpandedMap; // key: category name, value: medication's expanded of this category
		/**
		 * getChildView unboxes values from this map, so every category needs an entry;
		 * initMedicationExpanded puts one for each key of medicationMap.
		 */
		Map<String, Boolean> expandedGroupMap = new HashMap<String, Boolean>(); // key: category name, value: whether or not need to expand
		private LayoutInflater mInflater;

		public MedicationExpandableAdapter(String[] categories, Map<String, String[]> medicationMap, Map<String, String[]> medicationHtmlFileMap,
				Map<String, String[]> medicationImageFileMap) {
			this.categories = categories;
			this.medicationMap = medicationMap;
			this.medicationHtmlFileMap = medicationHtmlFileMap;
			this.medicationImageFileMap = medicationImageFileMap;
			this.mInflater = LayoutInflater.from(getActivity());
			// Starts with every category and medicine marked visible.
			initMedicationExpanded();
		}

		public String[] getCategories() {
			return categories;
		}

		// Child 0 is the title row, so medicines start at child 1
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String medication = null;
			childPosition--;
			if (childPosition >= 0) {
				medication = medicationMap.get(categories[groupPosition])[childPosition];
			}
			return medication;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// One extra child for the title row: a category with 4 medicines reports 5 children.
			return (medicationMap.get(categories[groupPosition]).length + 1);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder childViewHolder;
			if (convertView == null) {
				// Row views are found once and cached in the tag, so recycled rows skip
				// findViewById.
				convertView = mInflater.inflate(R.layout.faq_content_child_medication, null);
				childViewHolder = new ChildViewHolder();
				childViewHolder.rowTitle = (TableRow) convertView.findViewById(R.id.row_title);
				childViewHolder.titleGenericOrAction = (TextView) convertView.findViewById(R.id.tv_title_generic_or_action);
				childViewHolder.borderMiddle = convertView.findViewById(R.id.border_middle);
				childViewHolder.rowContent = (TableRow) convertView.findViewById(R.id.row_content);
				childViewHolder.brand = (TextView) convertView.findViewById(R.id.tv_brand);
				childViewHolder.genericOrAction = (TextView) convertView.findViewById(R.id.tv_generic_or_action);
				childViewHolder.image = (ImageView) convertView.findViewById(R.id.img_medication);
				childViewHolder.borderBottom = convertView.findViewById(R.id.border_bottom);
				convertView.setTag(childViewHolder);
			} else {
				childViewHolder = (ChildViewHolder) convertView.getTag();
			}

			if (childPosition == 0) {
				// Category position 2 labels its second column as action time; the others as
				// generic name.
				childViewHolder.titleGenericOrAction.setText(groupPosition == 2 ? R.string.action_time : R.string.generic_name);
			} else {
				String[] medicationInformation = String.valueOf(getChild(groupPosition, childPosition)).split("_");
				String brand = "", genericOrAction = "";
				// Labels that do not split into exactly two parts show blank text.
				if (medicationInformation.length == 2) {
					brand = medicationInformation[0];
					genericOrAction = medicationInformation[1];
				}
				childViewHolder.brand.setText(brand);
				childViewHolder.genericOrAction.setText(genericOrAction);
				// Clears the old bitmap first, because a recycled row could otherwise show another
				// medicine's image until the loader finishes.
				childViewHolder.image.setImageBitmap(null);
				String url = medicationImageFileMap.get(categories[groupPosition])[childPosition - 1];
				if (DownloadFAQResource.isNewestContent() && !url.startsWith("file:///") && !url.startsWith("http://")) {
					url = "file:///" + url; 
				}
				mImageLoader.displayImage(url, childViewHolder.image, mOptions);
			}

			// The title row shows only when its category is flagged; a medicine row shows only
			// when both its category flag and its own flag are true. Hidden rows stay in the list
			// with all their parts set to GONE.
			boolean expanded = expandedGroupMap.get(categories[groupPosition]);
			if (expanded) {
				if (childPosition == 0) {
					setTitleVisibility(childViewHolder, View.VISIBLE);
					setContentVisibility(childViewHolder, View.GONE);
				} else {
					expanded = medicationExpandedMap.get(categories[groupPosition])[childPosition - 1];
					if (expanded) {
						setTitleVisibility(childViewHolder, View.GONE);
						setContentVisibility(childViewHolder, View.VISIBLE);
					} else {
						setTitleVisibility(childViewHolder, View.GONE);
						setContentVisibility(childViewHolder, View.GONE);
					}
				}
			} else {
				setTitleVisibility(childViewHolder, View.GONE);
				setContentVisibility(childViewHolder, View.GONE);
			}

			return convertView;
		}

		public Map<String, Boolean> getExpandedGroupMap() {
			return expandedGroupMap;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return categories[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return categories.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder groupViewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.faq_content_group2, null);
				groupViewHolder = new GroupViewHolder();
				groupViewHolder.category = (TextView) convertView.findViewById(R.id.tv_category);
				groupViewHolder.categoryImg = (ImageView) convertView.findViewById(R.id.img_category);
				convertView.setTag(groupViewHolder);
			} else {
				groupViewHolder = (GroupViewHolder) convertView.getTag();
			}
			groupViewHolder.category.setText(categories[groupPosition]);
			// The arrow follows the list's own expanded state, not expandedGroupMap.
			groupViewHolder.categoryImg.setImageResource(isExpanded ? R.drawable.faq_arrow_02 : R.drawable.faq_arrow_01);

			return convertView;
		}

		public Map<String, Boolean[]> getMedicationExpandedMap() {
			return medicationExpandedMap;
		}

		public Map<String, String[]> getMedicationHtmlFileMap() {
			return medicationHtmlFileMap;
		}

		public Map<String, String[]> getMedicationMap() {
			return medicationMap;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Set the initial state of each medicine for the entire category
		 */
		public void initMedicationExpanded() { // Set medication of each category as expanded
			// Existing maps are cleared rather than replaced, so references already handed out by
			// the getters stay valid after a reset.
			if (medicationExpandedMap == null) {
				medicationExpandedMap = new HashMap<String, Boolean[]>();
			} else {
				medicationExpandedMap.clear();
			}

			if (expandedGroupMap == null) {
				expandedGroupMap = new HashMap<String, Boolean>();
			} else {
				expandedGroupMap.clear();
			}

			for (String key : medicationMap.keySet()) {
				Boolean[] medicationExpandeds = new Boolean[medicationMap.get(key).length];
				for (int i = 0, len = medicationExpandeds.length; i < len; i++) {
					medicationExpandeds[i] = true;
				}
				medicationExpandedMap.put(key, medicationExpandeds);
				expandedGroupMap.put(key, true); // Set medication of each category as expanded
			}
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// The title row (child 0) cannot be selected, matching the click listener that ignores
			// it.
			boolean isChildSelectable = true;
			if (childPosition == 0) {
				isChildSelectable = false;
			}
			return isChildSelectable;
		}

		public void setExpandedGroupMap(Map<String, Boolean> expandedGroupMap) {
			this.expandedGroupMap = expandedGroupMap;
		}

		public void setMedicationExpandedMap(Map<String, Boolean[]> medicationExpandedMap) {
			this.medicationExpandedMap = medicationExpandedMap;
		}

		class GroupViewHolder {
			TextView category;
			ImageView categoryImg;
		}

		class ChildViewHolder {
			TableRow rowTitle;
			TextView titleGenericOrAction;
			View borderMiddle;
			TableRow rowContent;
			TextView brand;
			TextView genericOrAction;
			ImageView image;
			View borderBottom;
		}

		/**
		 * Title row and middle border toggle together; setContentVisibility pairs the content row
		 * with the bottom border the same way.
		 */
		private void setTitleVisibility(ChildViewHolder childViewHolder, int visibility) {
			childViewHolder.rowTitle.setVisibility(visibility);
			childViewHolder.borderMiddle.setVisibility(visibility);
		}

		private void setContentVisibility(ChildViewHolder childViewHolder, int visibility) {
			childViewHolder.rowContent.setVisibility(visibility);
			childViewHolder.borderBottom.setVisibility(visibility);
		}
	}
}
