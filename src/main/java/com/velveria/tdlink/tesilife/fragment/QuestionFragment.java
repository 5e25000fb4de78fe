/*
 * Shows a questionnaire from an XML file on external storage in an expandable list, lets the user
 * choose one option per question and type values into editable options, and writes the edits back
 * into the same file. On creation, initValue finds the file with getQuestionPath, copying the
 * bundled assets folder out when no questions.xml exists yet. It parses the file with
 * initQuestions into Questions/Question/Option objects and deep-copies that tree with backupData
 * as a snapshot. The click, focus and IME-back listeners change mQuestions in place, and isModify
 * compares it with the snapshot field by field. On leaving, onBackPressed offers to save when
 * something changed, then afterShowAlertDialog pops the parent's child back stack or switches
 * tabs.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.ImportActivity;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.util.FileUtils;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.XmlUtils;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class QuestionFragment extends Fragment {
	public static final String TAG = "QuestionFragment";

	/**
	 * Path of the questions XML used both for loading and by saveValue; it is empty when storage
	 * is removed or no questions.xml could be found or copied.
	 */
	private String mPath;
	/**
	 * Live model edited by the listeners; the adapter holds the same instance, so
	 * notifyDataSetChanged shows every change.
	 */
	private Questions mQuestions;
	/**
	 * Snapshot taken at load and again after Yes or No in the leave dialog; isModify compares
	 * mQuestions against it.
	 */
	private Questions mBackupQuestions;
	private QuestionAdapter mAdapter;
	/**
	 * Set to true just before the leave dialog is shown and while afterShowAlertDialog switches
	 * tabs; every dialog button clears it.
	 */
	public boolean mAfterShowAlertDialogFlag;
	/**
	 * Kept so onStop can dismiss the dialog when an import has started.
	 */
	private AlertDialog alertDialog;

	private ImageButton mBack;
	private ExpandableListView mLvQuestion;

	public static QuestionFragment newInstance() {
		QuestionFragment fragment = new QuestionFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// findViews must run before setListeners and initValue, because both use the views it
		// looks up.
		View view = inflater.inflate(R.layout.question, container, false);
		findViews(view);
		setListeners();
		initValue();

		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (ImportActivity.sStartImport && alertDialog != null)
			alertDialog.dismiss();
	}

	private void findViews(View view) {
		mBack = (ImageButton) view.findViewById(R.id.btn_back);
		mLvQuestion = (ExpandableListView) view
				.findViewById(R.id.lv_question);
	}

	private void setListeners() {
		mBack.setOnClickListener(mOnClickListener);
		mLvQuestion.setOnChildClickListener(mOnChildClickListener);
	}

	/**
	 * param is used only for the Tab state, where its toString() is the tag of the tab to switch
	 * to; with no changes the page is left as if No had been chosen.
	 */
	public void onBackPressed(final TDLinkEnum.LeavePageState state, final Object param) {
		if (isModify()) {
			showAlertDialog(state, getString(R.string.saveandleave), param);
		} else {
			afterShowAlertDialog(state, R.string.no, param);
		}
	}

	/**
	 * When the path is empty or parsing fails, mQuestions and the snapshot are both null.
	 */
	private void initValue() {
		mPath = getQuestionPath(getActivity());
		mQuestions = initQuestions(getActivity(), mPath);
		mBackupQuestions = backupData(mQuestions);
		mAdapter = new QuestionAdapter(getActivity(), mQuestions);
		mLvQuestion.setAdapter(mAdapter);
	}

	/**
	 * Pull-parses the file into a Questions tree. name keeps the most recent start tag, and
	 * tagType the most recent question, options or option tag, so each non-blank text node belongs
	 * to the innermost such section. A Question is created on its answer text and appended on its
	 * text text, so answer must come before text. An Option is created on type and appended on
	 * text, and a later editvalue still reaches it through the shared reference. Returns null for
	 * an empty path, a missing file, or a parse or I/O error.
	 */
	public static Questions initQuestions(Context context, String path) {
		Questions entityObj = null;
		if (TextUtils.isEmpty(path)) {
			return entityObj;
		}
		InputStream input = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			context.getResources().getAssets();
			String filePath = path;

			input = new FileInputStream(filePath);
			Reader reader = new InputStreamReader(input, "utf-8");
			xpp.setInput(reader);

			int eventType = xpp.getEventType();
			String name = "";
			eventType = xpp.getEventType();
			Questions questions = null;
			Question question = null;
			Option option = null;
			// tagType is only ever moved forward by start tags and never reset by end tags. Case 0
			// is therefore reached only before the first question, option or options tag, so the
			// questions id must come first.
			int tagType = 0; // 0: questions, 1: question, 2: options, 3: option
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					name = xpp.getName();
					if (name.equals("question")) {
						tagType = 1;
					} else if (name.equals("options")) {
						tagType = 2;
					} else if (name.equals("option")) {
						tagType = 3;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Holds the trimmed text of whatever element is open, not only id. For
					// example, "  12\n" becomes "12", and whitespace-only text between tags
					// becomes empty and is skipped.
					String id = xpp.getText().trim();
					id = id.replace("\n", "");
					if (!TextUtils.isEmpty(id)) {
						switch (tagType) {
						// Creating the Questions object here means an id element must appear
						// before any question; otherwise questions is still null when a question
						// is added.
						case 0:
							if (name.equals("id")) {
								questions = new Questions();
								questions.id = Long.valueOf(id);
								questions.list = new ArrayList<Question>();
							}
							break;
						case 1:
							if (name.equals("answer")) {
								question = new Question();
								question.answer = Integer.valueOf(id);
								question.options = new ArrayList<Option>();
							} else if (name.equals("text")) {
								question.text = id;
								questions.list.add(question);
							}
							break;
						// Text directly inside options (tagType 2) has no case, so it is ignored.
						case 3:
							if (name.equals("type")) {
								option = new Option();
								// Starts editvalue as "", so an option without an editvalue
								// element still has non-null text, which isModify compares with
								// equals.
								option.editvalue = "";
								option.type = Integer.valueOf(id);
							} else if (name.equals("editable")) {
								option.editable = Integer.valueOf(id);
							} else if (name.equals("text")) {
								option.text = id;
								question.options.add(option);
								questions.list.set(questions.list.size() - 1,
										question);
							} else if (name.equals("editvalue")) {
								option.editvalue = id;
							}
							break;
						}
					}
				}
				eventType = xpp.next(); // move to next element
			}

			input.close();
			entityObj = questions;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			entityObj = null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			entityObj = null;
		} catch (IOException e) {
			e.printStackTrace();
			entityObj = null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return entityObj;
	}

	/**
	 * Deep copy: new Questions, Question and Option objects, with String fields shared because
	 * strings are immutable. Order is kept so isModify can compare by index. A null input gives
	 * null, a null list stays null, and a question whose options are null keeps null options in
	 * the copy.
	 */
	public static Questions backupData(Questions data) {
		Questions backupData;
		if (data != null) {
			backupData = new Questions();
			backupData.id = data.id;
			if (data.list != null) {
				Question question, backupQuestion;
				Option option, backupOption;
				backupData.list = new ArrayList<QuestionFragment.Question>();
				for (int i = 0; i < data.list.size(); i++) {
					question = data.list.get(i);
					backupQuestion = new Question();
					backupQuestion.answer = question.answer;
					backupQuestion.text = question.text;
					if (question.options != null) {
						backupQuestion.options = new ArrayList<QuestionFragment.Option>();
						for (int j = 0; j < question.options.size(); j++) {
							option = question.options.get(j);
							backupOption = new Option();
							backupOption.type = option.type;
							backupOption.editable = option.editable;
							backupOption.text = option.text;
							backupOption.editvalue = option.editvalue;
							backupQuestion.options.add(backupOption);
						}
					}
					backupData.list.add(backupQuestion);
				}
			} else {
				backupData.list = null;
			}
		} else {
			backupData = null;
		}
		return backupData;
	}

	/**
	 * Returns true at the first difference found, comparing ids, list sizes, each answer and text,
	 * and each option's type, editable, text and editvalue by index. A null on one side with a
	 * non-null on the other at any level also counts as a change. For example, choosing option 2
	 * on a question loaded with answer -1 makes the answers differ and returns true.
	 */
	public boolean isModify() {
		if (mQuestions != null) {
			if (mBackupQuestions == null || mQuestions.id != mBackupQuestions.id) {

				return true;
			}
			if (mQuestions.list != null) {
				if (mBackupQuestions.list == null
						|| mQuestions.list.size() != mBackupQuestions.list
								.size()) {

					return true;
				}
				Question question, backupQuestion;
				Option option, backupOption;
				for (int i = 0; i < mQuestions.list.size(); i++) {
					question = mQuestions.list.get(i);
					backupQuestion = mBackupQuestions.list.get(i);
					if (question.answer != backupQuestion.answer
							|| !question.text.equals(backupQuestion.text)) {

						return true;
					}
					if (question.options != null) {
						if (backupQuestion.options == null
								|| question.options.size() != backupQuestion.options
										.size()) {

							return true;
						}
						for (int j = 0; j < question.options.size(); j++) {
							option = question.options.get(j);
							backupOption = backupQuestion.options.get(j);
							if (option.type != backupOption.type
									|| option.editable != backupOption.editable
									|| !option.text.equals(backupOption.text)
									|| !option.editvalue
											.equals(backupOption.editvalue)) {

								return true;
							}
						}
					} else if (backupQuestion.options != null) {

						return true;
					}
				}
			} else if (mBackupQuestions.list != null) {

				return true;
			}
		} else if (mBackupQuestions != null) {

			return true;
		}

		return false;
	}

	/**
	 * Updates the file in place rather than generating it. It parses the existing XML, pairs the
	 * i-th question element with data.list[i] and the j-th option element with options[j],
	 * overwrites their child values through XmlUtils, then serializes the DOM back to the same
	 * path. No elements are added or removed, so the file must already hold as many question and
	 * option elements as data. Returns true once written, and false on a parser, SAX, I/O or
	 * transformer error.
	 */
	public static boolean saveValue(String path, Questions data) {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.parse(new File(path));

			Element elQuestions = (Element) doc.getElementsByTagName(
					"questions").item(0);
			XmlUtils.getStrElementValue(elQuestions, "id", "");

			Question question;
			Option option;
			Element elQuestion = XmlUtils.getElement(elQuestions, "question");
			Element elOptions, elOption;
			for (int i = 0; i < data.list.size(); i++) {
				question = data.list.get(i);
				XmlUtils.setElementValue(doc, elQuestion, "answer",
						question.answer);
				XmlUtils.setElementValue(doc, elQuestion, "text", question.text);

				elOptions = XmlUtils.getElement(elQuestion, "options");
				elOption = XmlUtils.getElement(elOptions, "option");
				for (int j = 0; j < question.options.size(); j++) {
					option = question.options.get(j);
					XmlUtils.setElementValue(doc, elOption, "type", option.type);
					XmlUtils.setElementValue(doc, elOption, "editable",
							option.editable);
					XmlUtils.setElementValue(doc, elOption, "text", option.text);
					XmlUtils.setElementValue(doc, elOption, "editvalue",
							option.editvalue);

					// The next option element, index j + 1, is looked up only when another option
					// remains, so the last pass makes no lookup past the end.
					if (j < question.options.size() - 1) {
						elOption = XmlUtils.getElement(elOptions, "option",
								j + 1);
					}
				}

				// Likewise, the next question element is fetched by index only while more
				// questions remain.
				if (i < data.list.size() - 1) {
					elQuestion = XmlUtils.getElement(elQuestions, "question",
							i + 1);
				}
			}

			// write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(new File(path));
			transformer.transform(source, result);

			return true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Deletes the copied HealthQuestion folder so the next getQuestionPath copies it from assets
	 * again. Returns false when storage is removed or the folder is absent. It returns true once
	 * DeleteRecursive has been called, without checking that call's own outcome.
	 */
	public static boolean removeQuestionFile(Context context) {
		boolean result = false;
		// Check sdcard
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
			return result;
		}

		String externalPath = Environment.getExternalStorageDirectory().toString();
		externalPath += "/.ifora_hm";
		String outDir = externalPath + "/HealthQuestion";
		File file = new File(outDir);
		if (!file.exists()) {
			return result;
		}
		FileUtils.DeleteRecursive(file);
		result = true;

		return result;
	}

	/**
	 * Only MEDIA_REMOVED is rejected; other storage states go on to the file checks. Once assets
	 * are copied, later runs find questions.xml on storage and load it, so edits saved with
	 * saveValue persist. Returns "" when no questions.xml is found even after the copy.
	 */
	public static String getQuestionPath(Context context) {
		String path = "";
		// 1. check sdcard
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
			return path;
		}

		// 2. create directory
		String externalPath = Environment.getExternalStorageDirectory().toString();

		externalPath += "/.ifora_hm";

		File file = new File(externalPath);
		// mkdir creates only this one level; the HealthQuestion subfolder comes from
		// copyFileOrDir.
		if (!file.exists())
			file.mkdir();

		// 3. get xml file and return it
		File xmlFile = getQuestionFile();
		if (xmlFile == null) {
			// 4. copy files from assets
			FileUtils.copyFileOrDir(context, "HealthQuestion", externalPath);
			xmlFile = getQuestionFile();
		}

		if (xmlFile != null) {
			getQuestionVersion();

			path = xmlFile.getPath();
		}

		return path;
	}

	/**
	 * Builds two asset paths, one for the device locale's code and one for English, and returns
	 * the first that exists in assets, or "" if neither does.
	 */
	private String getQuestionPath2() {
		String path = "";
		Locale locale = getResources().getConfiguration().locale;

		String mLang = getWebSiteLanguageCode(locale);
		String[] files = new String[2];
		files[0] = String.format("HealthQuestion/%1$s/questions.xml", mLang);
		files[1] = String.format("HealthQuestion/%1$s/questions.xml",
				getWebSiteLanguageCode(Locale.ENGLISH));
		path = getRealPath(files);

		return path;
	}

	/**
	 * Any locale whose country is Taiwan maps to "zh_TW" (Locale.TAIWAN.toString()); any other
	 * maps to its language, e.g. de_DE gives "de"; null gives "en".
	 */
	private String getWebSiteLanguageCode(Locale locale) {
		String lang = Locale.US.getLanguage();

		if (locale != null) {
			if (locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
				lang = Locale.TAIWAN.toString();
			} else {
				lang = locale.getLanguage();
			}
		}

		return lang;
	}

	/**
	 * Splits each candidate at its last slash. For example, "HealthQuestion/de/questions.xml"
	 * becomes folder "HealthQuestion/de" and name "questions.xml". It then checks whether that
	 * asset folder lists the name, trying file[0] before file[1]. Any exception, such as an
	 * unlistable folder, gives "".
	 */
	private String getRealPath(String[] file) {
		String path = "";

		try {
			String s = file[0].toString();
			String parameter = s.substring(s.lastIndexOf("/") + 1);
			s = s.substring(0, s.length() - parameter.length() - 1);
			List<String> items = Arrays
					.asList(getResources().getAssets().list(s));

			if (items.contains(parameter)) {
				return file[0].toString();
			} else {
				s = file[1].toString();
				parameter = s.substring(s.lastIndexOf("/") + 1);
				s = s.substring(0, s.length() - parameter.length() - 1);
				items = Arrays.asList(getResources().getAssets().list(s));
				if (items.contains(parameter)) {
					return file[1].toString();
				}
			}
		} catch (Exception e) {
		}

		return path;
	}

	/**
	 * Returns the first regular file named questions.xml among those FileUtils.getFiles returns
	 * for the HealthQuestion folder, or null if none matches.
	 */
	private static File getQuestionFile() {
		File result = null;

		String externalPath = Environment.getExternalStorageDirectory().toString();
		externalPath += "/.ifora_hm";
		File versionFolder = new File(externalPath + "/HealthQuestion");
		List<File> files = FileUtils.getFiles(versionFolder);

		for (File file : files) {
			if (file.isFile()) {
				String name = file.getName();
				if (name.equals("questions.xml")) {
					result = file;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Takes the first file whose name starts with "version_" and strips that prefix and ".txt".
	 * For example, "version_3.txt" gives "3". Returns "" if no such file exists.
	 */
	private static String getQuestionVersion() {
		String result = "";

		String externalPath = Environment.getExternalStorageDirectory().toString();
		externalPath += "/.ifora_hm";
		File versionFolder = new File(externalPath + "/HealthQuestion");
		List<File> files = FileUtils.getFiles(versionFolder);

		for (File file : files) {
			if (file.isFile()) {
				String name = file.getName();
				if (name.startsWith("version_")) {
					result = file.getName().replace("version_", "");
					result = result.replace(".txt", "");
					break;
				}
			}
		}

		return result;
	}

	/**
	 * The title is the profile string when leaving by Back and the settings-tab string otherwise.
	 * Yes saves, refreshes the snapshot, then leaves. Cancel only clears the flag and stays on the
	 * page. No refreshes the snapshot from the current edits without saving, so isModify reports
	 * false afterwards, then leaves.
	 */
	private void showAlertDialog(final TDLinkEnum.LeavePageState state,
			String message, final Object param) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(state == TDLinkEnum.LeavePageState.Back ? R.string.profile
				: R.string.tab_setting);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						saveValue(mPath, mQuestions);
						mBackupQuestions = backupData(mQuestions);
						afterShowAlertDialog(state, R.string.yes, param);
						mAfterShowAlertDialogFlag = false;
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAfterShowAlertDialogFlag = false;
					}
				});
		builder.setNeutralButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mBackupQuestions = backupData(mQuestions);
						afterShowAlertDialog(state, R.string.no, param);
						mAfterShowAlertDialogFlag = false;
					}
				});
		mAfterShowAlertDialogFlag = true;
		alertDialog = builder.show();
	}

	/**
	 * TabTouch falls through into Back, so it pops the parent's child back stack twice, while Back
	 * pops once. For Tab, a cancel id keeps the settings tab selected. Any other id pops once and
	 * selects the tab tagged param.toString(), holding the flag true during the switch.
	 */
	private void afterShowAlertDialog(TDLinkEnum.LeavePageState state,
			int clickedId, Object param) {
		switch (state) {
		case TabTouch:
			getParentFragment().getChildFragmentManager().popBackStack();
			// falls through: pops once more as for Back
		case Back:
			getParentFragment().getChildFragmentManager().popBackStack();
			break;
		case Tab:
			MainActivity activity = (MainActivity) getActivity();
			TabHost tabHost = activity.getTabBar();
			if (tabHost != null) {
				if (clickedId == R.string.cancel) {
					tabHost.setCurrentTabByTag("TAB_SETTING");
				} else {
					mAfterShowAlertDialogFlag = true;
					getParentFragment().getChildFragmentManager().popBackStack();
					tabHost.setCurrentTabByTag(param.toString());
					mAfterShowAlertDialogFlag = false;
				}
			}
			break;
		default:
			break;
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Rows are found through the clicked view's ancestors, so these cases depend on the
			// row layouts nesting tv_title and tv_value exactly two levels below the row root that
			// carries the holder tag.
			switch (v.getId()) {
			case R.id.btn_back:
				onBackPressed(TDLinkEnum.LeavePageState.Back, null);
				break;
			// Toggles the tapped question's group; onGroupExpanded then collapses any other open
			// group.
			case R.id.tv_title:
				View rootView = (View) v.getParent().getParent();
				if (rootView.getTag() instanceof QuestionHolder) {
					QuestionHolder holder = (QuestionHolder) rootView.getTag();
					if (!mLvQuestion.isGroupExpanded(holder.pos)) {
						mLvQuestion.expandGroup(holder.pos);
					} else {
						mLvQuestion.collapseGroup(holder.pos);
					}
				}
				break;
			// Tapping an option's text selects that option as the question's answer. Nothing
			// changes if it is already selected.
			case R.id.tv_value:
				rootView = (View) v.getParent();
				rootView = (View) rootView.getParent();
				OptionHolder holder = (OptionHolder) rootView.getTag();
				Question question = mQuestions.list.get(holder.groupPos);
				if (question.answer != holder.pos) {
					question.answer = holder.pos;
					mQuestions.list.set(holder.groupPos, question);
					GuiUtils.setKeypadVisibility(getActivity(), v, View.GONE);
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * Selects the tapped option in the same way as a tv_value tap. Returning false leaves the
	 * click unconsumed for the list's default handling.
	 */
	private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			Question question = mQuestions.list.get(groupPosition);
			if (question.answer != childPosition) {
				question.answer = childPosition;
				mQuestions.list.set(groupPosition, question);
				GuiUtils.setKeypadVisibility(getActivity(), v, View.GONE);
				mAdapter.notifyDataSetChanged();
			}
			return false;
		}
	};

	/**
	 * Groups are questions and children are their options, read straight from the shared Questions
	 * object. expandedPos is the group this adapter last saw expanded, or -1 for none, and is used
	 * to keep at most one group open through these callbacks.
	 */
	private class QuestionAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;
		private Questions questions;
		private int expandedPos;

		public QuestionAdapter(Context context, Questions input) {
			inflater = LayoutInflater.from(context);
			this.questions = input;
			expandedPos = -1;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return questions.list.get(groupPosition).options.get(childPosition);
		}

		/**
		 * Ids are plain positions, matching hasStableIds returning false.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return questions.list.get(groupPosition).options.size();
		}

		/**
		 * Listeners are attached only when a row is first inflated, and positions are rewritten on
		 * every bind, because recycled rows move between groups and options. The chosen option
		 * gets the selected background and check mark. An editable option (editable == 1) shows
		 * the numeric field for type 0 and the text field for any other type.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			OptionHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.lvcontent_option, null);
				holder = new OptionHolder();
				holder.tvValue = (TextView) convertView
						.findViewById(R.id.tv_value);
				holder.ivChecked = (ImageView) convertView
						.findViewById(R.id.iv_checked);
				holder.etSValue = (AEditText) convertView
						.findViewById(R.id.et_svalue);
				holder.etIValue = (AEditText) convertView
						.findViewById(R.id.et_ivalue);
				convertView.setTag(holder);
				holder.tvValue.setOnClickListener(mOnClickListener);
				holder.etSValue.setOnEditTextImeBackListener(mEditTextListener);
				holder.etSValue.setOnFocusChangeListener(mOnFocusChangeListener);
				holder.etIValue.setOnEditTextImeBackListener(mEditTextListener);
				holder.etIValue.setOnFocusChangeListener(mOnFocusChangeListener);
			} else {
				holder = (OptionHolder) convertView.getTag();
			}
			holder.groupPos = groupPosition;
			holder.pos = childPosition;

			Question question = questions.list.get(groupPosition);
			Option option = question.options.get(childPosition);
			holder.tvValue.setText(option.text);
			if (question.answer == childPosition) {
				convertView.setBackgroundColor(getResources().getColor(
						R.color.listitem_selected));
				holder.ivChecked.setVisibility(View.VISIBLE);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
				holder.ivChecked.setVisibility(View.GONE);
			}

			if (option.editable == 1) {
				if (option.type == 0) {
					holder.etIValue.setVisibility(View.VISIBLE);
					holder.etSValue.setVisibility(View.GONE);
					holder.etIValue.setText(option.editvalue);
				} else {
					holder.etIValue.setVisibility(View.GONE);
					holder.etSValue.setVisibility(View.VISIBLE);
					holder.etSValue.setText(option.editvalue);
				}
			} else {
				holder.etIValue.setVisibility(View.GONE);
				holder.etSValue.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return questions.list.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getGroupCount() {
			return questions.list.size();
		}

		/**
		 * answer -1 means nothing is chosen, and the current-value row is hidden. Otherwise answer
		 * must be a valid index into options; the row then shows that option's text and, if
		 * editable, its value field, chosen by type as in getChildView.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			QuestionHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.lvcontent_question,
						null);
				holder = new QuestionHolder();
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.ivExpand = (ImageView) convertView
						.findViewById(R.id.iv_expand);
				holder.rlCurrent = (RelativeLayout) convertView
						.findViewById(R.id.rl_current_value);
				holder.tvCurrentValue = (TextView) convertView
						.findViewById(R.id.tv_current_value);
				holder.ivCurrentChecked = (ImageView) convertView
						.findViewById(R.id.iv_current_checked);
				holder.etCurrentSValue = (AEditText) convertView
						.findViewById(R.id.et_current_svalue);
				holder.etCurrentIValue = (AEditText) convertView
						.findViewById(R.id.et_current_ivalue);
				convertView.setTag(holder);
				holder.tvTitle.setOnClickListener(mOnClickListener);
				holder.etCurrentSValue
						.setOnEditTextImeBackListener(mEditTextListener);
				holder.etCurrentSValue
						.setOnFocusChangeListener(mOnFocusChangeListener);
				holder.etCurrentIValue
						.setOnEditTextImeBackListener(mEditTextListener);
				holder.etCurrentIValue
						.setOnFocusChangeListener(mOnFocusChangeListener);
			} else {
				holder = (QuestionHolder) convertView.getTag();
			}
			holder.pos = groupPosition;

			Question question = questions.list.get(groupPosition);
			holder.tvTitle.setText(question.text);
			if (question.answer != -1) {
				Option option = question.options.get(question.answer);
				holder.rlCurrent.setVisibility(View.VISIBLE);
				holder.tvCurrentValue.setText(option.text);
				if (option.editable == 1) {
					if (option.type == 0) {
						holder.etCurrentIValue.setVisibility(View.VISIBLE);
						holder.etCurrentSValue.setVisibility(View.GONE);
						holder.etCurrentIValue.setText(option.editvalue);
					} else {
						holder.etCurrentIValue.setVisibility(View.GONE);
						holder.etCurrentSValue.setVisibility(View.VISIBLE);
						holder.etCurrentSValue.setText(option.editvalue);
					}
				} else {
					holder.etCurrentIValue.setVisibility(View.GONE);
					holder.etCurrentSValue.setVisibility(View.GONE);
					holder.etCurrentIValue.setText("");
					holder.etCurrentSValue.setText("");
				}
			} else {
				holder.rlCurrent.setVisibility(View.GONE);
				holder.tvCurrentValue.setText("");
				holder.etCurrentIValue.setText("");
				holder.etCurrentSValue.setText("");
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Hides the keypad only when the collapsed group is the one tracked as expanded.
		 */
		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
			if (expandedPos == groupPosition) {
				expandedPos = -1;
				GuiUtils.setKeypadVisibility(getActivity(), mLvQuestion, View.GONE);
			}
		}

		/**
		 * Collapsing the old group here triggers onGroupCollapsed for it before expandedPos moves
		 * to the new group.
		 */
		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
			if (expandedPos != groupPosition) {
				if (expandedPos != -1) {
					int oldPos = expandedPos;
					mLvQuestion.collapseGroup(oldPos);
				}
				expandedPos = groupPosition;
				GuiUtils.setKeypadVisibility(getActivity(), mLvQuestion, View.GONE);
			}
		}

	}

	/**
	 * Tag of a question row; pos is its group position, refreshed on each bind.
	 */
	private class QuestionHolder {
		TextView tvTitle;
		ImageView ivExpand;
		RelativeLayout rlCurrent;
		TextView tvCurrentValue;
		ImageView ivCurrentChecked;
		AEditText etCurrentSValue;
		AEditText etCurrentIValue;
		int pos;
	}

	/**
	 * Tag of an option row; groupPos and pos locate the option inside mQuestions, refreshed on
	 * each bind.
	 */
	public static class OptionHolder {
		TextView tvValue;
		ImageView ivChecked;
		AEditText etSValue;
		AEditText etIValue;
		int groupPos;
		int pos;
	}

	/**
	 * Runs when the keyboard is closed with Back inside an edit field. It finds the option through
	 * the row tag two levels up: on a question row that is the chosen option, on an option row the
	 * bound option. For type 0 it strips separators, so "1,234.5" becomes "12345".
	 */
	private AEditText.AEditTextListener mEditTextListener = new AEditText.AEditTextListener() {

		@Override
		public void onImeBack(AEditText ctrl, String text) {
			View rootView = (View) ctrl.getParent();
			rootView = (View) rootView.getParent();

			Option option;
			if (rootView.getTag() instanceof QuestionHolder) {
				QuestionHolder holder = (QuestionHolder) rootView.getTag();
				Question question = mQuestions.list.get(holder.pos);
				option = question.options.get(question.answer);
			} else {
				OptionHolder holder = (OptionHolder) rootView.getTag();
				Question question = mQuestions.list.get(holder.groupPos);
				option = question.options.get(holder.pos);
			}

			if (option.type == 0) {
				text = text.replace(",", "");
				text = text.replace(".", "");
				ctrl.setText(text);
			}

			// Clearing focus first lets the focus listener reformat a numeric value, if the field
			// held focus. The text read on the next line is then the locale-formatted string, and
			// that is what is stored.
			ctrl.clearFocus();
			option.editvalue = ctrl.getText().toString();
			GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.GONE);
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * On a question row with nothing chosen, the event is ignored. Focusing the field of an
	 * unselected option selects that option and returns without refreshing the list. On focus
	 * loss, a non-empty type 0 value is parsed as a double and shown through
	 * MathUtils.convertValueToLocaleString; text that does not parse is kept as is.
	 */
	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			View rootView = (View) v.getParent();
			rootView = (View) rootView.getParent();

			Option option;
			Question question;
			int qPos;
			if (rootView.getTag() instanceof QuestionHolder) {
				QuestionHolder holder = (QuestionHolder) rootView.getTag();
				question = mQuestions.list.get(holder.pos);
				if (question.answer == -1)
					return;
				option = question.options.get(question.answer);
				qPos = holder.pos;
			} else {
				OptionHolder holder = (OptionHolder) rootView.getTag();
				question = mQuestions.list.get(holder.groupPos);
				option = question.options.get(holder.pos);
				qPos = holder.groupPos;

				if (hasFocus && question.answer != holder.pos) {
					question.answer = holder.pos;
					mQuestions.list.set(holder.groupPos, question);
					return;
				}
			}

			if (!hasFocus) {
				// Reformatting applies only to type 0 fields with text; an empty field is stored
				// as "".
				if (option.type == 0 && ((AEditText) v).getText().length() > 0) {
					String oriText = ((AEditText) v).getText().toString();
					String text = oriText;
					try {
						Double value = Double.valueOf(((AEditText) v).getText()
								.toString());
						text = MathUtils.convertValueToLocaleString(
								getActivity(), value);
					} catch (NumberFormatException e) {
					}

					InputFilter[] fArray = new InputFilter[1];
					// The length limit is set to the shown text's length for this setText only, and
					// dropped after it so a later edit can be longer.
					fArray[0] = new InputFilter.LengthFilter(text.length());
					((AEditText) v).setFilters(fArray);

					((AEditText) v).setText(text);
					((AEditText) v).setFilters(new InputFilter[0]);
				}
				// The text is stored whenever the question has any answer, so on an option row it
				// reaches the bound option even when another option is chosen.
				if (question.answer != -1) {
					option.editvalue = ((AEditText) v).getText().toString();
					// indexOf uses Option's equals, which is not overridden here, so this finds
					// the same object and puts it back at its own index.
					question.options.set(question.options.indexOf(option), option);
					mQuestions.list.set(qPos, question);
				}
			}
		}
	};

	/**
	 * Root of the parsed tree; id is read from the file and compared by isModify but not written
	 * by saveValue.
	 */
	public static class Questions {
		private long id;
		public List<Question> list;
	}

	/**
	 * answer is an index into options, with -1 meaning no choice.
	 */
	public static class Question {
		public int answer;
		public String text;
		public List<Option> options;
	}

	/**
	 * editable 1 shows an input field, and type 0 makes it numeric; editvalue holds the typed
	 * value, "" by default.
	 */
	public static class Option {
		public int type;
		public int editable;
		public String text;
		public String editvalue;
	}
}
