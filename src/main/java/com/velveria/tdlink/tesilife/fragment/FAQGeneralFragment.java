/*
 * Shows one FAQ category as an expandable list, with question groups built from a downloaded text
 * index and a search box that filters them. On start it either shows a no-connection dialog or
 * calls initCategoryAndQuestion. That method reads the cached index when DownloadFAQResource
 * reports it newest; otherwise DownloadContentAsyncTask fetches it, saves it to external storage,
 * and passes it back. processCatagoryContent then turns the index lines into per-category question
 * and HTML-URL arrays for QuestionExpandableAdapter. Clicks, search and the adapter all share that
 * adapter's maps, so it must exist before searching or clicking does anything.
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
import android.widget.TextView;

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

public class FAQGeneralFragment extends FAQContentFragmentBase {

	/**
	 * Created only by processCatagoryContent on well-formed content and stays null until then; the
	 * search watcher checks for null, and the click listener relies on children existing only once
	 * it is set.
	 */
	private QuestionExpandableAdapter mQuestionExpandableAdapter;
	/**
	 * The fragment-manager tag this fragment was added with; it selects file names, title,
	 * categories and patterns, and only "FRAGMENT_FAQ_DIABETES_101" is handled.
	 */
	private String mTag;

	public static FAQGeneralFragment newInstance() {
		FAQGeneralFragment f = new FAQGeneralFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here so every later branch on mTag sees the tag from the transaction that added
		// this fragment.
		mTag = getTag();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The base class builds the view, so fields such as mContent and mFiledSearch are ready
		// before listeners are attached.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Set Listeners
		setListeners();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle();

		// When the dialog is flagged and the cached content is not newest, nothing is loaded,
		// because neither the cache nor the network can supply the list.
		if (mShowInternetDialog && !DownloadFAQResource.isNewestContent2()) {
			showNoConnectionAlertDialog();
		} else {
			// Init Category and Question
			initCategoryAndQuestion();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismiss No Connection
		dismissNoConnectionAlerDialog();
	}

	/**
	 * Init Category and Question
	 */
	private void initCategoryAndQuestion() {

		// Builds two index URLs, the user's language first and US English as fallback. For mLang
		// "de" they end in "/app/faq_v2/de/knowledge_de.txt" and
		// "/app/faq_v2/en/knowledge_en.txt". The second URL is also what the download task can
		// fall back to.
		try {
			mLang = getWebSiteLanguageCode(mLocale);
			// Set URL
			String langTxtFileName = "";
			String defaultLangTxtFileName = "";
			if (mTag.equals("FRAGMENT_FAQ_DIABETES_101")) {
				langTxtFileName = String.format("knowledge_%1$s", mLang);
				defaultLangTxtFileName = String.format("knowledge_%1$s", Locale.US.getLanguage());
			}

			URL[] urls = new URL[] {
					new URL(String.format(mFaqSiteHost + "/app/faq_v2/%1$s/%2$s.txt", mLang, langTxtFileName)),
					new URL(String.format(mFaqSiteHost + "/app/faq_v2/%1$s/%2$s.txt", Locale.US.getLanguage(),
							defaultLangTxtFileName)) };

			// Stale content goes through the async task, whose onPostExecute calls
			// processCatagoryContent; fresh content is read from the local copy synchronously.
			if (!DownloadFAQResource.isNewestContent2()) {
				// Content not up to date, download it
				DownloadContentAsyncTask task = new DownloadContentAsyncTask(getActivity());
				task.execute(urls);
			} else {
				// mContentIdx2 picks which of the two URLs the cached file belongs to, so the
				// local path matches the language that was actually stored.
				File file = DownloadFAQResource.convertUrlToSDFile(getActivity(), urls[DownloadFAQResource.mContentIdx2].toString(),
						false);
				ByteArrayBuffer baf = DownloadFAQResource.GetByteArrayBufferFromFile(file);
				// A null buffer means no readable local file, and the list is simply left unset.
				if (baf != null) {
					// If mContentIdx2 != 0, the default (US) content is used,
					// so the locale and language code are switched to US
					if (DownloadFAQResource.mContentIdx2 != 0) {
						mLocale = Locale.US;
						mLang = getWebSiteLanguageCode(mLocale);
					}
					// Runs after the locale switch so the per-question HTML URLs are built with
					// the fallback language, not the user's.
					processCatagoryContent(baf);
				}
			}
		} catch (IOException e) {
			Log.e(mTag, "URL error", e);
		}

	}

	@Override
	protected void setListeners() {
		super.setListeners();
		// The child-click listener opens a question and the text watcher filters the list; both
		// read the adapter created later.
		mContent.setOnChildClickListener(mContentChildOnClickListener);
		mFiledSearch.addTextChangedListener(mFiledSearchTextWatcher);
	}

	/**
	 * Set Title
	 */
	public void setTitle() {
		// Both ids stay 0 for any tag other than the Diabetes 101 one.
		int iconResId = 0;
		int textResId = 0;
		if (mTag.equals("FRAGMENT_FAQ_DIABETES_101")) {
			iconResId = R.drawable.faq_icons_diabetes_101;
			textResId = R.string.faq_category_title_diabetes_101;
		}
		mTitleIcon.setImageResource(iconResId);
		mTitle.setText(textResId);
	}

	/**
	 * Process Content and set adapter to Content
	 * 
	 * @param result
	 *            File Content
	 */
	public void processCatagoryContent(ByteArrayBuffer result) {
		// Turns index lines of the form "<code>_<question>" into two maps keyed by category name:
		// question texts, and the HTML URLs or local paths at the same indexes. Any malformed line
		// or empty input sets mDownloadContentError, and the fragment then pops itself off the
		// back stack.
		String[] categories = null;
		String faqCategory = "";
		Map<String, String[]> questionMap = new HashMap<String, String[]>();
		Map<String, String[]> questionHtmlFileMap = new HashMap<String, String[]>();

		// Check menu
		if (mTag.equals("FRAGMENT_FAQ_DIABETES_101")) {
			categories = getResources().getStringArray(R.array.faq_diabetes_101_category);
			faqCategory = "knowledge";

		}
		if (result != null && result.length() > 0) {
			// Carriage returns are stripped first because the split uses the platform line
			// separator, which on Android is "\n", so CRLF files still split cleanly.
			String data = new String(result.toByteArray()).replace("\r", "");

			// Process Data
			String[] dataline = data.split(System.getProperty("line.separator"));
			int len = categories.length;
			for (int i = 0; i < len; i++) {
				String regularExpression = "";
				// Set regular expression
				if (mTag.equals("FRAGMENT_FAQ_DIABETES_101")) {
					// The category's position in the resource array chooses its code prefix, so
					// the array order must match m, d, e, p, o. For example, "m001" goes to
					// category 0.
					switch (i) {
					case 0:
						regularExpression = "m[0-9]{3}";
						break;
					case 1:
						regularExpression = "d[0-9]{3}";
						break;
					case 2:
						regularExpression = "e[0-9]{3}";
						break;
					case 3:
						regularExpression = "p[0-9]{3}";
						break;
					case 4:
						regularExpression = "o[0-9]{3}";
						break;
					default:
						break;
					}
				}

				List<String> htmls = new ArrayList<String>();
				List<String> questions = new ArrayList<String>();
				// Every category scans all lines again and keeps only those whose code matches its
				// pattern.
				for (String line : dataline) {
					// Get HTML and question
					String[] tmp = line.split("_");
					// Check Content is malformed
					if (tmp.length < 2) {
						mDownloadContentError = true;
						break;
					}
					// The code is lowercased so "M001" still matches "m[0-9]{3}". Only the text
					// between the first and second underscore becomes the question.
					String html = tmp[0].trim().toLowerCase(mLocale);
					String question = tmp[1];
					// For a match with mLang "de", the URL ends in
					// "/app/faq_v2/de/knowledge/m001.html".
					if (html.matches(regularExpression)) {
						// Build URL, use the local file if the content is up to date
						String url = String.format(mFaqSiteHost + "/app/faq_v2/%1$s/%2$s/%3$s.html", mLang,
								faqCategory, html);
						// When the cache is newest, the entry becomes the absolute path of the
						// local copy instead of the web URL.
						if (DownloadFAQResource.isNewestContent2()) {
							url = DownloadFAQResource.convertUrlToSDFile(getActivity(), url, false).getAbsolutePath();
						}
						htmls.add(url);
						questions.add(question);
					}
				}

				// Both arrays are filled in the same order, so a child index selects a question
				// and its HTML at the same position.
				questionHtmlFileMap.put(categories[i], htmls.toArray(new String[0]));
				questionMap.put(categories[i], questions.toArray(new String[0]));
			}
			if (!mDownloadContentError) {
				// The last category's group is expanded right after the adapter is set.
				mQuestionExpandableAdapter = new QuestionExpandableAdapter(categories, questionMap, questionHtmlFileMap);
				mContent.setAdapter(mQuestionExpandableAdapter);
				// Auto expand last group
				mContent.expandGroup(categories.length - 1);
			}
		} else {
			// File Content Error
			mDownloadContentError = true;
		}

		// The fragment also closes after a malformed line, even if some categories were already
		// parsed.
		if (mDownloadContentError) {
			softBackButtonToPopBackStack();
		}
	}

	/**
	 * The listener for content and expand childs
	 */
	private ExpandableListView.OnChildClickListener mContentChildOnClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// The flag is recomputed on every click, so a connection lost since start is noticed.
			mShowInternetDialog = needShowDialog();
			if (mShowInternetDialog && !DownloadFAQResource.isNewestContent2()) {
				showNoConnectionAlertDialog();
			} else {
				String[] categories = mQuestionExpandableAdapter.getCategories();
				Map<String, String[]> questionHtmlMap = mQuestionExpandableAdapter.getQuestionHtmlFileMap();
				// The group and child positions index the same arrays the adapter displays, so the
				// text and HTML stay paired.
				String url = questionHtmlMap.get(categories[groupPosition])[childPosition];
				if (DownloadFAQResource.isNewestContent2() && !url.startsWith("file:///") && !url.startsWith("http://")) {
					url = "file:///" + url;
				}
				showFAQContent(url);
			}
			return true;
		}
	};

	/**
	 * Filed Search Text Watcher
	 */
	private TextWatcher mFiledSearchTextWatcher = new TextWatcher() {

		// Filters questions by case-insensitive substring while online. Matching questions stay
		// visible, and a group with no matches is collapsed. An empty or newline-only keyword
		// collapses everything and restores the initial all-visible state.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// A null adapter means content has not been processed yet, so typing has no effect.
			if (InternetUtils.isOnLine(getActivity()) && mQuestionExpandableAdapter != null) {
				String keyword;
				if (s == null) {
					keyword = "";
				} else {
					keyword = s.toString().toLowerCase(mLocale);
				}

				if (!keyword.equals("") && !keyword.equals("\n")) {
					Map<String, String[]> questionMap = mQuestionExpandableAdapter.getQuestionMap();
					Map<String, Boolean[]> questionExpandedMap = mQuestionExpandableAdapter.getQuestionExpandedMap();
					// These are the adapter's own map objects, so edits here change what
					// getChildView reads even before the setters run.
					Map<String, Boolean> expandedGroupMap = mQuestionExpandableAdapter.getExpandedGroupMap();

					// Clear Map
					expandedGroupMap.clear();

					for (String key : questionMap.keySet()) {
						int i = 0;
						int inVisableCount = 0;
						String[] questions = questionMap.get(key);
						for (String question : questions) {
							// For keyword "insulin", a question "When to take Insulin?" lowercases
							// to a match and stays visible.
							if (question.toLowerCase(mLocale).indexOf(keyword) != -1) {
								// Show
								questionExpandedMap.get(key)[i] = true;
							} else {
								// Hide
								questionExpandedMap.get(key)[i] = false;
								inVisableCount++;
							}
							i++;
						}
						// All childs are hiding
						if (inVisableCount == questions.length) {
							// A group is hidden only when its hidden count equals its question
							// count, so an empty category also counts as all hidden.
							expandedGroupMap.put(key, false);
						} else {
							expandedGroupMap.put(key, true);
						}
					}

					// Expand or collapse group
					for (String key : expandedGroupMap.keySet()) {
						// Group positions are found by the category's index in the adapter array,
						// because the map keys carry no position.
						String[] categories = mQuestionExpandableAdapter.getCategories();
						int i = 0;
						for (String category : categories) {
							if (key.equals(category)) {
								boolean expanded = expandedGroupMap.get(key);
								// Exceptions from expanding or collapsing a group are swallowed,
								// so one failing group does not stop the rest.
								try {
									if (expanded) {
										mContent.expandGroup(i);
									} else {
										mContent.collapseGroup(i);
									}
								} catch (Exception e) {
								}
								break;
							}
							i++;
						}
					}

					// These setters hand back the same map objects already edited above;
					// notifyDataSetChanged then redraws the children with the new visibility.
					mQuestionExpandableAdapter.setQuestionExpandedMap(questionExpandedMap);
					mQuestionExpandableAdapter.setExpandedGroupMap(expandedGroupMap);
					mQuestionExpandableAdapter.notifyDataSetChanged();
				} else {
					// Collapse All
					int groupCount = mQuestionExpandableAdapter.getGroupCount();
					// The group count comes from the adapter, so it matches the positions the list
					// view holds.
					for (int i = 0; i < groupCount; i++) {
						try {
							mContent.collapseGroup(i);
						} catch (Exception e) {
						}
					}
					// Init Question Expanded Map as initial state
					mQuestionExpandableAdapter.initQuestionExpanded();
					// initQuestionExpanded marks every question and group visible again before the
					// redraw.
					mQuestionExpandableAdapter.notifyDataSetChanged();
				}

			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Get question content from server
	 */
	private class DownloadContentAsyncTask extends FAQFragmentBase.DownloadContentAsyncTaskBase {

		/**
		 * The activity context this task was created with.
		 */
		private Context mContext;

		public DownloadContentAsyncTask(Context con) {
			super();
			this.mContext = con;
		}

		/**
		 * Get (and create) the directory on external storage for the related path
		 * 
		 * @param relatedpath
		 *            path of the file below "faq_v2/"
		 */
		private File getExternalDir(String relatedpath) {
			// Builds the directory chain for a relative path under ".ifora_hm" on external
			// storage, creating missing levels. The last segment is treated as the file name and
			// is not created. It returns null when storage is removed or an exception occurs.
			File result = null;
			try {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
					File sdDir = Environment.getExternalStorageDirectory();
					List<String> dirs = new ArrayList<String>(Arrays.asList(relatedpath.split("/")));
					// For "de/knowledge_de.txt" the list becomes [".ifora_hm", "de",
					// "knowledge_de.txt"], and the directory made is "<sd>/.ifora_hm/de".
					dirs.add(0, ".ifora_hm");
					result = sdDir;
					for (int i = 0; i < dirs.size() - 1; i++) {
						result = new File(result, dirs.get(i));
						if (!result.exists()) {
							result.mkdir();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Get related Path
		 * 
		 * @return the downloaded URL without everything up to "faq_v2/"
		 */
		private String getRelatedpath() {
			// Strips everything up to and including "faq_v2/" from the downloaded URL.
			// ".../app/faq_v2/de/knowledge_de.txt" becomes "de/knowledge_de.txt"; a URL without
			// the marker is returned whole.
			StringBuffer buffer = new StringBuffer(mDownloadedUrl.toString());
			int idx = buffer.indexOf("faq_v2/");
			if (idx != -1) {
				buffer.delete(0, (idx + "faq_v2/".length()));
			}
			return buffer.toString();
		}

		@Override
		protected void onPostExecute(ByteArrayBuffer result) {
			super.onPostExecute(result);
			// Only a non-empty download is saved; the content is processed below either way.
			if (result != null && result.length() > 0) {

				String relatedpath = getRelatedpath();
				File dir = getExternalDir(relatedpath);

				try {
					List<String> dirs = new ArrayList<String>(Arrays.asList(relatedpath.split("/")));
					// The file name is the last path segment, such as "knowledge_de.txt", placed
					// in the directory made above.
					File file = new File(dir, dirs.get(dirs.size() - 1));
					// An existing copy is deleted first so the new download replaces it
					// completely.
					if (file.exists()) {
						file.delete();
					}
					FileOutputStream fileOutput = new FileOutputStream(file);
					try {
						fileOutput.write(result.toByteArray());
					} finally {
						fileOutput.close();
					}

					// Set only after the write and close succeed; any failure leaves the flag
					// unchanged.
					DownloadFAQResource.mCategoryFileExisted2 = true;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The progress dialog is dismissed before processing, so even a failed download ends
			// it; a null result then makes processCatagoryContent report an error and pop back.
			dismissProgressDialog();
			processCatagoryContent(result);
		}
	}

	/**
	 * Question Expandable ListView adapter
	 * 
	 */
	private class QuestionExpandableAdapter extends BaseExpandableListAdapter {

		/**
		 * Holds categories as groups and their questions as children. Two flag maps decide
		 * visibility: a child is shown only if its group flag and its own flag are both true.
		 */
		private String[] mCategories;
		private Map<String, String[]> mQuestionMap;
		/**
		 * Keyed like mQuestionMap, holding the HTML URL or local path for each question at the
		 * same index.
		 */
		private Map<String, String[]> mQuestionHtmlFileMap = new HashMap<String, String[]>();
		/**
		 * For each category, one visibility flag per question, indexed like the question array.
		 */
		private Map<String, Boolean[]> mQuestionExpandedMap;
		/**
		 * Category name to whether any question in it is visible; it is package-private while the
		 * other fields are private.
		 */
		Map<String, Boolean> mExpandedGroupMap = new HashMap<String, Boolean>();
		private LayoutInflater mInflater;

		public QuestionExpandableAdapter(String[] categories, Map<String, String[]> data, Map<String, String[]> questionRawFileMap) {
			this.mCategories = categories;
			this.mQuestionMap = data;
			this.mQuestionHtmlFileMap = questionRawFileMap;

			// Set before initQuestionExpanded so the adapter is fully usable as soon as it is
			// built.
			mInflater = LayoutInflater.from(getActivity());

			// Init Question Expanded Map
			initQuestionExpanded();
		}

		public String[] getCategories() {
			return mCategories;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String[] questions = mQuestionMap.get(mCategories[groupPosition]);
			return questions[childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mQuestionMap.get(mCategories[groupPosition]).length;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder childViewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.faq_content_child2, null);

				childViewHolder = new ChildViewHolder();
				childViewHolder.question = (TextView) convertView.findViewById(R.id.tv_question);
				convertView.setTag(childViewHolder);
			} else {
				childViewHolder = (ChildViewHolder) convertView.getTag();
			}

			String displayQuestion = String.valueOf(getChild(groupPosition, childPosition));
			childViewHolder.question.setText(displayQuestion);

			// If a group flag is missing from the map, unboxing the null Boolean here throws, so
			// every category key must be in the map.
			if (mExpandedGroupMap.get(mCategories[groupPosition])) {
				if (mQuestionExpandedMap.get(mCategories[groupPosition])[childPosition]) {
					childViewHolder.question.setVisibility(View.VISIBLE);
				} else {
					childViewHolder.question.setVisibility(View.GONE);
				}
			} else {
				childViewHolder.question.setVisibility(View.GONE);
			}

			return convertView;
		}

		public Map<String, Boolean> getExpandedGroupMap() {
			return mExpandedGroupMap;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mCategories[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return mCategories.length;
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
			String displayCategory = mCategories[groupPosition];
			groupViewHolder.category.setText(displayCategory);
			// The arrow image follows the list view's expanded state for the group, not
			// mExpandedGroupMap.
			groupViewHolder.categoryImg.setImageResource(isExpanded ? R.drawable.faq_arrow_02 : R.drawable.faq_arrow_01);
			return convertView;
		}

		public Map<String, Boolean[]> getQuestionExpandedMap() {
			return mQuestionExpandedMap;
		}

		public Map<String, String[]> getQuestionHtmlFileMap() {
			return mQuestionHtmlFileMap;
		}

		public Map<String, String[]> getQuestionMap() {
			return mQuestionMap;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Init Question Expanded Map
		 */
		public void initQuestionExpanded() {
			// Reuses existing maps by clearing them, so callers holding these maps see the reset.
			// Every question and group is then marked visible.
			if (mQuestionExpandedMap == null) {
				mQuestionExpandedMap = new HashMap<String, Boolean[]>();
			} else {
				mQuestionExpandedMap.clear();
			}
			if (mExpandedGroupMap == null) {
				mExpandedGroupMap = new HashMap<String, Boolean>();
			} else {
				mExpandedGroupMap.clear();
			}
			for (String key : mQuestionMap.keySet()) {
				Boolean[] questionExpandeds = new Boolean[mQuestionMap.get(key).length];
				int len = questionExpandeds.length;
				for (int i = 0; i < len; i++) {
					questionExpandeds[i] = true;
				}
				mQuestionExpandedMap.put(key, questionExpandeds);
				mExpandedGroupMap.put(key, true);
			}
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Replaces the map getChildView reads; the list is only redrawn after
		 * notifyDataSetChanged.
		 */
		public void setExpandedGroupMap(Map<String, Boolean> expandedGroupMap) {
			this.mExpandedGroupMap = expandedGroupMap;
		}

		/**
		 * Same contract as setExpandedGroupMap: each array must be as long as its category's
		 * question array.
		 */
		public void setQuestionExpandedMap(Map<String, Boolean[]> questionExpandedMap) {
			this.mQuestionExpandedMap = questionExpandedMap;
		}

		class GroupViewHolder {
			TextView category;
			ImageView categoryImg;
		}

		class ChildViewHolder {
			TextView question;
		}

	}

}
