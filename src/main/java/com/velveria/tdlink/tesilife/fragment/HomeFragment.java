/*
 * Drives a home screen that shows the latest reading of each measurement type. Six toggle buttons
 * act as one selector: the checked one picks the type whose newest record fills the top panel,
 * with range highlighting, while a list shows the newest record of every type. onCreate opens the
 * database, and init, run once the view exists, reads the unit settings. init then fills lastVos,
 * a seven-slot list in a fixed order (glucose, its paired hematocrit, ketone, hemoglobin, lactate,
 * uric acid, cholesterol), and checks the first toggle, whose listener calls updateTopUI.
 * parseVoByType turns one record into the four display strings that both the top panel and
 * RecordAdapter use. tbSelId and lvSelPos hold the selection that the panel and the adapter share.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.ValueState;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum.GlucoseUnit;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum.UaUnit;
import com.velveria.tdlink.tesilife.obj.AudioObj;
import com.velveria.tdlink.tesilife.obj.MeasureObj;
import com.velveria.tdlink.tesilife.service.DataService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.NotifyUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.vo.BGRecordVO;
import com.velveria.tdlink.tesilife.vo.ExtraBGRecordVO;
import com.velveria.tdlink.tesilife.vo.MedicalRecordVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that owns the home layout; MainActivity is assumed as host, since the activity is cast
 * to it in onCreate and in updateTopUI.
 */
public class HomeFragment extends Fragment {

	public static final String TAG = HomeFragment.class.getSimpleName();

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	/**
	 * activity must be assigned before setInstance, which builds the DataService from it. The
	 * glucose-unit reset runs here, so it is already stored when init reads GLUCOSE_UNIT.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
		setInstance();
		HollandForceResetGluUnit();
	}

	/**
	 * When the device's default language is Dutch, a stored glucose unit of "0", or a missing one
	 * (read with default "0"), is overwritten with "1". Under init's rule any value other than "0"
	 * means mmol/L, so this switches those users off mg/dL. An explicit non-"0" choice is left
	 * alone.
	 */
	public void HollandForceResetGluUnit() {
		if (Locale.getDefault().getLanguage()
				.equals(new Locale("nl", "").getLanguage())) {
			String unit = String
					.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
									getActivity(), "GLUCOSE_UNIT", "0"));
			if ("0".equals(unit)) {
				SharePreferencesUtils.setValueToSharedPreferences(
						getActivity(), "GLUCOSE_UNIT", "1");
			}
			unit = String
					.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
									getActivity(), "GLUCOSE_UNIT", "0"));
		}
	}

	/**
	 * findViews must run before setListeners, because the listeners are attached to the fields
	 * findViews fills.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.home, container, false);
		findViews(view);
		setListeners();
		return view;
	}

	/**
	 * init is deferred until the view exists, because it checks a toggle and sets the list
	 * adapter, and both need the found views.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
	}

	/**
	 * DEMO_MODE is stored as a Boolean with false as default; it goes through toString and
	 * Boolean.valueOf to become a primitive flag. A fresh DataService is built on each call over
	 * the opened database, so later queries use whichever demo flag was read last.
	 */
	private void setInstance() {
		DbHelper helper = DbHelper.getDbHelper(activity);
		SQLiteDatabase db = helper.openDb();
		isDemo = Boolean.valueOf((SharePreferencesUtils
				.getValueFromSharedPreferences(activity, "DEMO_MODE",
						Boolean.valueOf(false))).toString());
		dataService = DataService.newInstance(db, isDemo);
	}

	/**
	 * Caches every view the screen updates. Each of setListeners, init, updateTopUI and the
	 * adapter dereferences these fields, so they are only valid after onCreateView.
	 */
	private void findViews(View view) {
		mTb001 = (ToggleButton) view.findViewById(R.id.tb_001);
		mTb002 = (ToggleButton) view.findViewById(R.id.tb_002);
		mTb003 = (ToggleButton) view.findViewById(R.id.tb_003);
		mTb004 = (ToggleButton) view.findViewById(R.id.tb_004);
		mTb005 = (ToggleButton) view.findViewById(R.id.tb_005);
		mTb006 = (ToggleButton) view.findViewById(R.id.tb_006);
		mIbMeasure = (ImageButton) view.findViewById(R.id.ib_measure);
		mTvQC = (TextView) view.findViewById(R.id.tv_qc);
		mIvValue = (ImageView) view.findViewById(R.id.iv_value);
		mTvType = (TextView) view.findViewById(R.id.tv_type);
		mTvDate = (TextView) view.findViewById(R.id.tv_date);
		mTvValue = (TextView) view.findViewById(R.id.tv_value);
		mTvUnit = (TextView) view.findViewById(R.id.tv_unit);
		mLvRecord = (ListView) view.findViewById(R.id.lv_record);
		mRlBgHct = (RelativeLayout) view.findViewById(R.id.rl_bg_hct);
		mTvBgValueLeft = (TextView) view.findViewById(R.id.tv_bg_value_left);
		mTvBgUnitLeft = (TextView) view.findViewById(R.id.tv_bg_unit_left);
		mTvBgUnitRight = (TextView) view.findViewById(R.id.tv_bg_unit_Right);
		mTvHctValueRight = (TextView) view.findViewById(R.id.tv_hct_value_right);
		this.mGluAlarmImage = ((ImageView) view.findViewById(R.id.img_glu_alarm));
		this.mBtnGluAlarmOk = ((Button) view.findViewById(R.id.btn_glu_alarm_ok));
		this.mRlPopup = ((RelativeLayout) view.findViewById(R.id.rl_popup));
		this.mIvValueBg = (ImageView) view.findViewById(R.id.iv_value_bg);
		this.mIvValueBgL = (ImageView) view.findViewById(R.id.iv_value_bgL);
	}

	/**
	 * A single click listener serves the measure button, the alarm icon and the popup's OK button;
	 * it dispatches on view id.
	 */
	private void setListeners() {
		mIbMeasure.setOnClickListener(mOnClickListener);
		setOnCheckedChangeListener(mOnCheckedChangeListener);
		mLvRecord.setOnItemClickListener(mOnItemClickListener);
		this.mBtnGluAlarmOk.setOnClickListener(this.mOnClickListener);
		this.mGluAlarmImage.setOnClickListener(this.mOnClickListener);
	}

	/**
	 * Passing null detaches the listener from all six toggles; the checked-change listener uses
	 * this to stop its own setChecked calls from re-entering it.
	 */
	private void setOnCheckedChangeListener(
			OnCheckedChangeListener onCheckedChangeListener) {
		mTb001.setOnCheckedChangeListener(onCheckedChangeListener);
		mTb002.setOnCheckedChangeListener(onCheckedChangeListener);
		mTb003.setOnCheckedChangeListener(onCheckedChangeListener);
		mTb004.setOnCheckedChangeListener(onCheckedChangeListener);
		mTb005.setOnCheckedChangeListener(onCheckedChangeListener);
		mTb006.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	private void init() {
		// Demo mode may have changed since onCreate (About's switch), so it is read again for
		// each new view.
		setInstance();
		// A new MeasureObj is made for each view; getMeasureObj hands out this latest instance.
		measureObj = new MeasureObj(activity);
		// With tbSelId at -1, no toggle id matches it, so checking the first toggle below always
		// counts as a new selection and triggers updateTopUI.
		tbSelId = -1;
		lvSelPos = -1;

		bgUnit = GlucoseUnit.mgdL;
		// For the glucose and cholesterol units, a missing key keeps mg/dL, and any stored value
		// other than "0" selects the other unit.
		if (SharePreferencesUtils.checkSharedPreferencesKey(activity,
				"GLUCOSE_UNIT")) {
			String strUnit = String.valueOf(SharePreferencesUtils
					.getValueFromSharedPreferences(activity,
							"GLUCOSE_UNIT", ""));
			if (!"0".equals(strUnit)) {
				bgUnit = GlucoseUnit.mmolL;
			}
		}

		cholUnit = GlucoseUnit.mgdL;
		if (SharePreferencesUtils.checkSharedPreferencesKey(activity,
				"CHOL_UNIT")) {
			String strUnit = String.valueOf(SharePreferencesUtils
					.getValueFromSharedPreferences(activity,
							"CHOL_UNIT", ""));
			if (!"0".equals(strUnit)) {
				cholUnit = GlucoseUnit.mmolL;
			}
		}

		// Uric acid keeps the app-wide default, µmol/L, when no unit is stored.
		uaUnit = MedicalRecordUtils.getUaUnitSetting(activity);

		// initVos must come before the toggle is checked, because the checked-change listener
		// calls updateTopUI, which reads lastVos and the adapter.
		initVos();
		mTb001.setChecked(true);

		// The flag is a one-shot signal: it is cleared before measureObj.init() runs, so the init
		// happens once per setting of the flag.
		if (AudioObj.mInsertByMeter) {
			AudioObj.mInsertByMeter = false;
			measureObj.init();
		}

	}

	/**
	 * Maps the checked toggle to a measurement type, a title and a row index. For example, tb_003
	 * gives hemoglobin with lvSelPos 2, which reads lastVos index 3. The panel is first reset to
	 * an empty "no value" state, then filled from the record, if one exists. The value, date and
	 * unit come from parseVoByType. The high and low backdrops come from thresholds stored in
	 * preferences.
	 */
	private void updateTopUI() {
		lvSelPos = 0;
		boolean ishctVoHappend = false;
		MeasurementType type = MeasurementType.BG;
		this.mTvType.setText(getString(R.string.glucose));
		switch (tbSelId) {
		case R.id.tb_001:
			break;
		case R.id.tb_002:
			type = MeasurementType.KT;
			this.mTvType.setText(getString(R.string.ketone));

			lvSelPos = 1;

			break;
		case R.id.tb_003:
			this.mTvType.setText(getString(R.string.hemoglobin));
			type = MeasurementType.HB;
			lvSelPos = 2;
			break;
		case R.id.tb_004:
			this.mTvType.setText(getString(R.string.lactate));
			type = MeasurementType.LACTATE;
			lvSelPos = 3;
			break;
		case R.id.tb_005:
			this.mTvType.setText(getString(R.string.uricacid));
			type = MeasurementType.UA;
			lvSelPos = 4;
			break;
		case R.id.tb_006:
			this.mTvType.setText(getString(R.string.cholesterol));
			type = MeasurementType.CHOL;
			lvSelPos = 5;
			break;
		}
		// Resource id 0 leaves the value block with no image; a red or yellow block is set again
		// below only for out-of-range text.
		this.mIvValue.setImageResource(0x00);
		this.mTvValue.setVisibility(View.VISIBLE);
		this.mTvUnit.setVisibility(View.VISIBLE);
		this.mRlBgHct.setVisibility(View.GONE);
		this.mTvValue.setText(R.string.no_value);
		this.mTvUnit.setText("");
		this.mIvValueBg.setVisibility(View.INVISIBLE);
		this.mIvValueBgL.setVisibility(View.INVISIBLE);
		this.mGluAlarmImage.setVisibility(View.INVISIBLE);
		this.mTvDate.setText("");
		this.mTvQC.setVisibility(View.INVISIBLE);
		if (lvSelPos != -1) {
			// index 1 of lastVos holds the HCT record paired with the glucose record
			int tmpPos = lvSelPos;
			if (tmpPos > 0)
				tmpPos++;
			// A null slot means no record of that type exists, so the panel keeps the reset "no
			// value" state.
			if (lastVos.get(tmpPos) != null) {
				BloodGlucoseType voType1 = null;
				MeasurementType voType = null;
				double voValue = 0.0;
				ValueState hctState = ValueState.Invalid;
				MedicalRecordVO vo;

				// Glucose records carry a meal slot. The slot selects which pair of integer
				// targets (General, AC or PC) the raw glucose value is compared with. If stored
				// targets were 70 and 180, a reading of 200 would show only the high backdrop, and
				// one of 60 only the low one. Slots without a case here leave both backdrops
				// hidden.
				if ((lastVos.get(tmpPos) instanceof BGRecordVO)) {
					vo = (BGRecordVO) lastVos.get(tmpPos);
					voType1 = ((BGRecordVO) vo).getType1();
					voType = ((BGRecordVO) vo).getMeasurementType();
					voValue = ((BGRecordVO) vo).getGlucose();
					NotifyUtils.isGlucoseValueHighOverRange(voValue);
					this.mGluAlarmImage
							.setVisibility(NotifyUtils
									.isGlucoseValueHighOverRange(voValue) ? View.VISIBLE
									: View.INVISIBLE);
					this.mIvValueBg.setVisibility(View.INVISIBLE);
					BloodGlucoseType tmoSlot = ((BGRecordVO) vo).getSlot();
					MainActivity mActivity = (MainActivity) getActivity();
					switch (tmoSlot) {
					case General:
						Integer valueLow = (Integer) SharePreferencesUtils
								.getValueFromSharedPreferences(mActivity,
										"GEN_TARGET_LOW",
										PreferenceDefaultValue.GEN_TARGET_LOW);
						Integer valueHigh = (Integer) SharePreferencesUtils
								.getValueFromSharedPreferences(mActivity,
										"GEN_TARGET_HIGH",
										PreferenceDefaultValue.GEN_TARGET_HIGH);
						if (voValue > valueHigh.intValue())
							this.mIvValueBg.setVisibility(View.VISIBLE);
						if (voValue < valueLow.intValue()) {
							this.mIvValueBgL.setVisibility(View.VISIBLE);
						}
						break;
					case AC:
						Integer valueLowAe = (Integer) SharePreferencesUtils
								.getValueFromSharedPreferences(mActivity,
										"AC_TARGET_LOW",
										PreferenceDefaultValue.AC_TARGET_LOW);
						Integer valueHighAe = (Integer) SharePreferencesUtils
								.getValueFromSharedPreferences(mActivity,
										"AC_TARGET_HIGH",
										PreferenceDefaultValue.AC_TARGET_HIGH);
						if (voValue > valueHighAe.intValue())
							this.mIvValueBg.setVisibility(View.VISIBLE);
						if (voValue < valueLowAe.intValue()) {
							this.mIvValueBgL.setVisibility(View.VISIBLE);
						}
						break;
					case PC:
						Integer valueLowPc = (Integer) SharePreferencesUtils
								.getValueFromSharedPreferences(mActivity,
										"PC_TARGET_LOW",
										PreferenceDefaultValue.PC_TARGET_LOW);
						Integer valueHighPc = (Integer) SharePreferencesUtils
								.getValueFromSharedPreferences(mActivity,
										"PC_TARGET_HIGH",
										PreferenceDefaultValue.PC_TARGET_HIGH);
						if (voValue > valueHighPc.intValue())
							this.mIvValueBg.setVisibility(View.VISIBLE);
						if (voValue < valueLowPc.intValue()) {
							this.mIvValueBgL.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Index 1 can only hold the hematocrit record paired with glucose. If its
					// state is not Invalid, the panel switches to the split glucose/HCT layout.
					// The value shows as a truncated integer (42.7 shows "42") and is blank when
					// it is not positive.
					if (lastVos.get(tmpPos + 1) != null) {
						ExtraBGRecordVO hctVo = (ExtraBGRecordVO) lastVos
								.get(tmpPos + 1);
						double voHCTValue = 0.0D;

						if ((hctVo.getValue() > 0.0D)
								&& (hctVo.getValueState() != ValueState.Invalid)) {
							voHCTValue = hctVo.getValue();
						}
						if (hctVo.getValueState() != ValueState.Invalid) {
							this.mTvHctValueRight.setVisibility(View.VISIBLE);
							this.mTvBgUnitRight.setVisibility(View.VISIBLE);
							this.mTvValue.setVisibility(View.INVISIBLE);
							this.mTvUnit.setVisibility(View.INVISIBLE);
							this.mTvHctValueRight.setText(voHCTValue > 0.0D ? String
									.valueOf((int) voHCTValue) : "");
							this.mTvBgUnitRight.setText(R.string.po);
							this.mRlBgHct.setVisibility(View.VISIBLE);
							this.mTvHctValueRight.setVisibility(View.VISIBLE);
							ishctVoHappend = true;
						}
					}
				} else {
					// Thresholds for the other types are stored as Floats. Ketone values are
					// converted from mg/dL to mmol before the KT_HIGH comparison. Hemoglobin is
					// checked against both a high and a low limit; cholesterol, lactate and uric
					// acid only against a high one.
					vo = (ExtraBGRecordVO) lastVos.get(tmpPos);
					voType1 = ((ExtraBGRecordVO) vo).getType1();
					voType = ((ExtraBGRecordVO) vo).getMeasurementType();
					voValue = ((ExtraBGRecordVO) vo).getValue();
					hctState = ((ExtraBGRecordVO) vo).getValueState();

					if (voType == PCLinkLibraryEnum.MeasurementType.CHOL
							&& voValue > (Float) SharePreferencesUtils
									.getValueFromSharedPreferences(
											(MainActivity) getActivity(),
											"CHOL_HIGH",
											PreferenceDefaultValue.CHOL_HIGH)) {
						this.mIvValueBg.setVisibility(View.VISIBLE);
					}
					if (voType == MeasurementType.KT) {
						voValue = MedicalRecordUtils
								.convertKetoneMgdlToMmol(voValue);
						if (voValue > (Float) SharePreferencesUtils
								.getValueFromSharedPreferences(
										(MainActivity) getActivity(),
										"KT_HIGH",
										PreferenceDefaultValue.KT_HIGH)) {
							this.mIvValueBg.setVisibility(View.VISIBLE);
						}
					}
					if (voType == PCLinkLibraryEnum.MeasurementType.HB) {
						if (voValue > (Float) SharePreferencesUtils
								.getValueFromSharedPreferences(
										(MainActivity) getActivity(),
										"HB_HIGH",
										PreferenceDefaultValue.HB_HIGH)) {
							this.mIvValueBg.setVisibility(View.VISIBLE);
						} else if (voValue < (Float) SharePreferencesUtils
								.getValueFromSharedPreferences(
										(MainActivity) getActivity(),
										"HB_LOW",
										PreferenceDefaultValue.HB_LOW)) {
							this.mIvValueBgL.setVisibility(View.VISIBLE);
						}
					}
					if (voType == PCLinkLibraryEnum.MeasurementType.LACTATE
							&& voValue > (Float) SharePreferencesUtils
									.getValueFromSharedPreferences(
											(MainActivity) getActivity(),
											"LACTATE_HIGH",
											PreferenceDefaultValue.LACTATE_HIGH)) {
						this.mIvValueBg.setVisibility(View.VISIBLE);
					}
					if (voType == PCLinkLibraryEnum.MeasurementType.UA
							&& voValue > (Float) SharePreferencesUtils
									.getValueFromSharedPreferences(
											(MainActivity) getActivity(),
											"UA_HIGH",
											PreferenceDefaultValue.UA_HIGH)) {
						this.mIvValueBg.setVisibility(View.VISIBLE);
					}
				}
				// results holds type label, date, value text and unit at indexes 0 to 3.
				List<String> results = parseVoByType(vo, tmpPos);
				if ((vo != null)
						&& (voType1 == PCLinkLibraryEnum.BloodGlucoseType.QC)) {
					this.mTvQC.setVisibility(View.VISIBLE);
				}
				String typeStr = "";
				// parseVoByType replaces an out-of-meter-range glucose or cholesterol value with
				// the record_high or record_low text. Matching that suffix colours the value block
				// red or yellow.
				if ((vo != null) && (type == MeasurementType.BG)) {
					if (results.get(2)
							.endsWith(getString(R.string.record_high))) {
						this.mIvValue.setImageResource(R.drawable.home_block2_red);
					} else if (results.get(2)
							.endsWith(getString(R.string.record_low))) {
						this.mIvValue.setImageResource(R.drawable.home_block2_yellow);
					}
					if (hctState != ValueState.Invalid) {
						this.mTvValue.setVisibility(View.INVISIBLE);
						this.mTvUnit.setVisibility(View.INVISIBLE);
						this.mRlBgHct.setVisibility(View.VISIBLE);
						this.mTvHctValueRight.setVisibility(View.VISIBLE);
						typeStr = String.format("%s/%s",
								new Object[] { getString(R.string.glucose),
										getString(R.string.hct) });
					}
				} else if ((vo != null)
						&& (voType == PCLinkLibraryEnum.MeasurementType.CHOL)) {
					if (results.get(2)
							.endsWith(getString(R.string.record_high))) {
						this.mIvValue
								.setImageResource(R.drawable.home_block2_red);
					} else if (results.get(2)
							.endsWith(getString(R.string.record_low))) {
						this.mIvValue
								.setImageResource(R.drawable.home_block2_yellow);
					}
				}
				// A combined glucose/HCT label built above takes precedence over the plain type
				// label.
				this.mTvType
						.setText(typeStr.length() > 0 ? typeStr
								: results.get(0));
				if (ishctVoHappend) {
					this.mTvType.setText(((Object) this.mTvType.getText())
							+ "/" + getString(R.string.hct));
				}
				this.mTvDate.setText((CharSequence) results.get(1));
				this.mTvValue.setText((CharSequence) results.get(2));
				this.mTvUnit.setText((CharSequence) results.get(3));
				// The left half of the split layout mirrors the same value and unit. It is only
				// visible when the glucose/HCT layout was switched on.
				this.mTvBgValueLeft.setText((CharSequence) results.get(2));
				this.mTvBgUnitLeft.setText((CharSequence) results.get(3));
				this.mLvRecord.smoothScrollToPosition(lvSelPos);
			}
			// The adapter redraws its rows so that the highlighted row follows the new lvSelPos
			// and tbSelId. This also happens when the selected type has no record.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds lastVos in the fixed seven-slot order; a type with no record leaves a null in its
	 * slot so the indexes never shift. If the full record query returns null, lastVos keeps its
	 * previous contents, or stays null on the first call.
	 */
	private void initVos() {
		vos = dataService.findMedicalRecordByMeasureType(null, isDemo);
		if (vos != null) {
			if (lastVos == null)
				lastVos = new ArrayList<MedicalRecordVO>();
			else
				lastVos.clear();
			MedicalRecordVO vo = dataService
					.findLastestMedicalRecordByMeasureType(
							PCLinkLibraryEnum.MeasurementType.BG, isDemo);
			lastVos.add(vo);
			// The hematocrit reading is looked up as the record whose id is one below the latest
			// glucose record, e.g. glucose id 57 leads to id 56. It is kept only if that record is
			// an ExtraBGRecordVO of type HEMATOCRIT. Otherwise slot 1 gets null.
			if (vo != null) {
				MedicalRecordVO hctVo = dataService
						.findMedicalRecordVOByMedicalRecordId(
								vo.getMedicalRecordId() - 1, isDemo);
				if ((hctVo != null)
						&& ((hctVo instanceof ExtraBGRecordVO))
						&& (((ExtraBGRecordVO) hctVo).getMeasurementType() == PCLinkLibraryEnum.MeasurementType.HEMATOCRIT)) {
					vo = hctVo;
				} else {
					vo = null;
				}
			}
			lastVos.add(vo);
			vo = dataService.findLastestMedicalRecordByMeasureType(
					PCLinkLibraryEnum.MeasurementType.KT, isDemo);
			lastVos.add(vo);
			vo = dataService.findLastestMedicalRecordByMeasureType(
					MeasurementType.HB, isDemo);
			lastVos.add(vo);
			vo = dataService.findLastestMedicalRecordByMeasureType(
					MeasurementType.LACTATE, isDemo);
			lastVos.add(vo);
			vo = dataService.findLastestMedicalRecordByMeasureType(
					MeasurementType.UA, isDemo);
			lastVos.add(vo);
			vo = dataService.findLastestMedicalRecordByMeasureType(
					MeasurementType.CHOL, isDemo);
			lastVos.add(vo);
		}
		// The adapter is created once per list view (a tab switch builds a new view); later calls
		// only hand it the list again.
		if (adapter == null || mLvRecord.getAdapter() == null) {
			adapter = new RecordAdapter(activity, lastVos);
			mLvRecord.setAdapter(adapter);
		} else {
			adapter.setVos(lastVos);
		}
	}

	/**
	 * Refreshes the data after a new reading and selects the toggle for the given type. Types
	 * other than the five listed fall to glucose. Checking an unchecked toggle fires the listener,
	 * which calls updateTopUI. If the toggle was already checked no change event fires, so
	 * updateTopUI is called directly. Either way the adapter, which setVos does not notify, gets
	 * notifyDataSetChanged.
	 */
	public void reInit(BloodGlucoseType type) {
		initVos();
		boolean updated = false;
		switch (type) {
		case KETONE:
			if (!mTb002.isChecked()) {
				mTb002.setChecked(true);
				updated = true;
			}
			break;
		case HB:
			if (!mTb003.isChecked()) {
				mTb003.setChecked(true);
				updated = true;
			}
			break;
		case UA:
			if (!mTb005.isChecked()) {
				mTb005.setChecked(true);
				updated = true;
			}
			break;
		case CHOL:
			if (!mTb006.isChecked()) {
				mTb006.setChecked(true);
				updated = true;
			}
			break;
		case LACTATE:
			if (!mTb004.isChecked()) {
				mTb004.setChecked(true);
				updated = true;
			}
			break;
		default:
			if (!mTb001.isChecked()) {
				mTb001.setChecked(true);
				updated = true;
			}
			break;
		}
		if (!updated) {
			updateTopUI();
		}
	}

	/**
	 * Formats one record, or a placeholder, as four strings: type label, date, value text, unit.
	 * For a record, the value is shown in the configured unit, but the out-of-range test uses the
	 * stored raw value. Glucose and cholesterol above 600 or below 20, ketone above 8 or below 0.1
	 * mmol, and uric acid above 20 or below 3 become the record_high or record_low text. For a
	 * null record, typeIdx is the lastVos index (0 glucose, 1 hematocrit, 2 ketone through 6
	 * cholesterol). Any other index leaves the label empty, and the method then returns null.
	 */
	private List<String> parseVoByType(MedicalRecordVO vo, int typeIdx) {
		List<String> results = null;
		String typeStr = "";
		String unitStr = "";
		String strValue = "";
		String timeStr = "";
		if (vo != null) {
			timeStr = DateUtils.getDateString(activity, getResources()
					.getConfiguration().locale, vo.getMeasureDate(), true,
					false);
			// The subclass decides where the measurement type is read from; glucose records are
			// BGRecordVO, every other type is read as ExtraBGRecordVO.
			MeasurementType type;
			if ((vo instanceof BGRecordVO))
				type = ((BGRecordVO) vo).getMeasurementType();
			else
				type = ((ExtraBGRecordVO) vo).getMeasurementType();
			double value;
			switch (type) {
			case BG:
				typeStr = getString(R.string.glucose);
				if (bgUnit == GlucoseUnit.mgdL)
					unitStr = getString(R.string.mg_dl);
				else
					unitStr = getString(R.string.mmol_l);
				value = ((BGRecordVO) vo).getGlucose();

				strValue = String
						.valueOf(MedicalRecordUtils.getGlucoseValue(value,
								bgUnit, getResources()));
				int valueLow = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(activity,
								"AC_TARGET_LOW",
								PreferenceDefaultValue.AC_TARGET_LOW);
				int valueHigh = (Integer) SharePreferencesUtils
						.getValueFromSharedPreferences(activity,
								"AC_TARGET_HIGH",
								PreferenceDefaultValue.AC_TARGET_HIGH);
				if (value > 600.0D)
					strValue = getString(R.string.record_high);
				else if (value < 20.0D) {
					strValue = getString(R.string.record_low);
				}
				break;
			case KT:
				unitStr = getString(R.string.mmol_l);
				value = MedicalRecordUtils
						.convertKetoneMgdlToMmol(((ExtraBGRecordVO) vo)
								.getValue());
				strValue = MedicalRecordUtils.getKetoneValue(
						((ExtraBGRecordVO) vo).getValue(), getResources());

				typeStr = getString(R.string.ketone);
				if (value > 8.0D)
					strValue = getString(R.string.record_high);
				else if (value < 0.1F) {
					strValue = getString(R.string.record_low);
				}
				break;
			case HB:
				unitStr = getString(R.string.g_dl);
				strValue = MathUtils.convertValueToString(
						((ExtraBGRecordVO) vo).getValue(), "#0.0");
				typeStr = getString(R.string.hemoglobin);
				break;
			// Hematocrit has no unit string, so its unit text stays empty.
			case HEMATOCRIT:
				typeStr = getString(R.string.hct);
				strValue = MathUtils.convertValueToString(
						((ExtraBGRecordVO) vo).getValue(), "###");
				break;
			case LACTATE:
				unitStr = getString(R.string.mmol_l);
				strValue = MathUtils.convertValueToString(
						((ExtraBGRecordVO) vo).getValue(), "#0.0");
				typeStr = getString(R.string.lactate);
				break;
			case UA:
				if (uaUnit == UaUnit.mgdL)
					unitStr = getString(R.string.mg_dl);
				else
					unitStr = getString(R.string.µmol_l);
				value = ((ExtraBGRecordVO) vo).getValue();
				strValue = String.valueOf(MedicalRecordUtils.getUaValue(value,
						uaUnit, getResources()));
				typeStr = getString(R.string.uricacid);
				if (value > 20.0D)
					strValue = getString(R.string.record_high);
				else if (value < 3.0D) {
					strValue = getString(R.string.record_low);
				}
				break;
			case CHOL:
				if (cholUnit == GlucoseUnit.mgdL)
					unitStr = getString(R.string.mg_dl);
				else
					unitStr = getString(R.string.mmol_l);
				value = ((ExtraBGRecordVO) vo).getValue();
				strValue = String.valueOf(MedicalRecordUtils.getGlucoseValue(
						value, cholUnit, getResources()));
				if (value > 600.0D)
					strValue = getString(R.string.record_high);
				else if (value < 20.0D) {
					strValue = getString(R.string.record_low);
				}
				typeStr = getString(R.string.cholesterol);
			}
		} else {
			// Both value and date show the no-value text, so an empty slot still renders a
			// labelled row.
			strValue = getString(R.string.no_value);
			timeStr = getString(R.string.no_value);
			switch (typeIdx) {
			case 0:
				typeStr = getString(R.string.glucose);
				if (bgUnit == GlucoseUnit.mgdL)
					unitStr = getString(R.string.mg_dl);
				else
					unitStr = getString(R.string.mmol_l);
				break;
			case 1:
				unitStr = getString(R.string.po);
				typeStr = getString(R.string.hct);
				break;
			case 2:
				unitStr = getString(R.string.mmol_l);
				typeStr = getString(R.string.ketone);
				break;
			case 3:
				unitStr = getString(R.string.g_dl);
				typeStr = getString(R.string.hemoglobin);
				break;
			case 4:
				unitStr = getString(R.string.mmol_l);
				typeStr = getString(R.string.lactate);
				break;
			case 5:
				unitStr = getString(R.string.mg_dl);
				typeStr = getString(R.string.uricacid);
				break;
			case 6:
				unitStr = getString(R.string.mg_dl);
				typeStr = getString(R.string.cholesterol);
				break;
			}
		}

		if (!TextUtils.isEmpty(typeStr)) {
			results = new ArrayList<String>();
			results.add(typeStr);
			results.add(timeStr);
			results.add(strValue);
			results.add(unitStr);
		}

		return results;
	}

	/**
	 * The alarm icon fades the popup in from fully transparent over 300 ms with an accelerating
	 * curve; the OK button hides it again without animation.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_measure:
				activity.getAudioObj().pressMeasure();
				break;
			case R.id.img_glu_alarm:
				HomeFragment.this.mRlPopup.setVisibility(View.VISIBLE);
				Animation localAnimation = new AlphaAnimation(0.0F, 1.0F);
				localAnimation.setInterpolator(new AccelerateInterpolator());
				localAnimation.setDuration(300L);
				HomeFragment.this.mRlPopup.startAnimation(localAnimation);
				break;
			case R.id.btn_glu_alarm_ok:
				HomeFragment.this.mRlPopup.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Id of the toggle currently treated as selected; -1 means none yet.
	 */
	private int tbSelId;

	/**
	 * Selected row, 0 to 5. The lastVos index is one higher for rows above 0, because index 1 is
	 * the hematocrit slot.
	 */
	private int lvSelPos;

	private RecordAdapter adapter;

	protected DataService dataService;

	/**
	 * Result of the full record query; initVos only checks it for null before rebuilding lastVos.
	 */
	private List<MedicalRecordVO> vos;

	/**
	 * Seven fixed slots, shared by reference with RecordAdapter through its constructor and
	 * setVos.
	 */
	private List<MedicalRecordVO> lastVos;

	private MainActivity activity;

	private MeasureObj measureObj;

	private GlucoseUnit bgUnit;

	private UaUnit uaUnit;

	private GlucoseUnit cholUnit;

	private boolean isDemo;

	private String strNote;

	/**
	 * Makes the six toggles behave as a radio group. The listener detaches itself first, so that
	 * its own setChecked calls do not re-enter it, and reattaches at the end. For example, with
	 * tb_001 selected, checking tb_003 unchecks tb_001 (found via the root view), stores tb_003
	 * and refreshes the panel. Unchecking the selected toggle, or having any other toggle turn
	 * off, checks it again, so exactly one stays on.
	 */
	private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			HomeFragment.this.setOnCheckedChangeListener(null);
			if (tbSelId != buttonView.getId()) {
				if (isChecked) {
					if (tbSelId != -1) {
						ToggleButton prevTb = (ToggleButton) buttonView
								.getRootView().findViewById(tbSelId);
						prevTb.setChecked(false);
					}
					tbSelId = buttonView.getId();
					updateTopUI();
				} else {
					buttonView.setChecked(true);
				}
			} else {
				if (!isChecked)
					buttonView.setChecked(true);
			}
			HomeFragment.this
					.setOnCheckedChangeListener(HomeFragment.this.mOnCheckedChangeListener);
		}
	};

	/**
	 * Taps beyond the slot list or on the already selected row are ignored. Otherwise the matching
	 * toggle is checked, and the checked-change listener then sets tbSelId and calls updateTopUI.
	 * updateTopUI reassigns lvSelPos from the toggle.
	 */
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if ((position >= lastVos.size()) || (position == lvSelPos))
				return;
			lvSelPos = position;
			switch (lvSelPos) {
			case 0:
				mTb001.setChecked(true);
				break;
			case 1:
				mTb002.setChecked(true);
				break;
			case 2:
				mTb003.setChecked(true);
				break;
			case 3:
				mTb004.setChecked(true);
				break;
			case 4:
				mTb005.setChecked(true);
				break;
			case 5:
				mTb006.setChecked(true);
				break;
			}

		}
	};

	private ToggleButton tbPrev;

	private ToggleButton mTb001, mTb002, mTb003, mTb004, mTb005, mTb006;

	private ImageButton mIbMeasure;

	private ImageView mIvValue, mIvValueBg, mIvValueBgL, mGluAlarmImage;

	private TextView mTvType, mTvDate, mTvValue, mTvUnit, mTvBgValueLeft,
			mTvBgUnitLeft, mTvQC;

	private ListView mLvRecord;

	/**
	 * Lists one row per measurement type by skipping lastVos index 1. The glucose row shows its
	 * paired hematocrit inline instead of on a row of its own.
	 */
	private class RecordAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private List<MedicalRecordVO> lastVos;

		class ViewHolder {
			LinearLayout llHct;

			TextView tvDate;

			TextView tvType;

			TextView tvResult;

			TextView tvHctResult;

			TextView tvUnit;
		}

		public RecordAdapter(Context context, List<MedicalRecordVO> lastVos) {
			inflater = LayoutInflater.from(context);
			this.lastVos = lastVos;
		}

		public void setVos(List<MedicalRecordVO> lastVos) {
			this.lastVos = lastVos;
		}

		/**
		 * Seven slots give six rows; with no list, or an empty one, the count still falls back to
		 * six.
		 */
		@Override
		public int getCount() {
			return (lastVos != null) && (lastVos.size() > 0) ? lastVos.size() - 1
					: 6;
		}

		/**
		 * Converts a row position to its lastVos index. For example, position 1 returns index 2,
		 * the ketone record; an index past the end gives null.
		 */
		@Override
		public Object getItem(int position) {
			int tmpPos = position;
			if (position > 0)
				tmpPos++;
			return (lastVos != null) && (tmpPos < lastVos.size()) ? lastVos
					.get(tmpPos) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through ViewHolder, so every branch must reset each text and the HCT
		 * block, or an old row's values would remain. Odd positions get the light background and
		 * even ones the dark. The selected row then gets the background drawable of the checked
		 * toggle.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.lvcontent_home, null);
				holder = new ViewHolder();
				holder.llHct = (LinearLayout) convertView
						.findViewById(R.id.ll_hct);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.tvType = (TextView) convertView
						.findViewById(R.id.tv_type);
				holder.tvResult = (TextView) convertView
						.findViewById(R.id.tv_result);
				holder.tvUnit = (TextView) convertView
						.findViewById(R.id.tv_unit);
				holder.tvHctResult = (TextView) convertView
						.findViewById(R.id.tv_hct_result);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if ((position + 1) % 2 == 0)
				convertView.setBackgroundResource(R.drawable.home_list_light);
			else {
				convertView.setBackgroundResource(R.drawable.home_list_dark);
			}
			// list rows skip the HCT entry stored at index 1 of lastVos
			int tmpPos = position;
			int tmpLvSelPos = lvSelPos;
			if (tmpPos > 0)
				tmpPos++;
			if (tmpLvSelPos > 0)
				tmpLvSelPos++;

			if (tmpPos < lastVos.size()) {
				if (tmpPos == tmpLvSelPos)
					switch (tbSelId) {
					case R.id.tb_001:
						convertView.setBackgroundResource(R.drawable.home_list_001);
						break;
					case R.id.tb_002:
						convertView.setBackgroundResource(R.drawable.home_list_002);
						break;
					case R.id.tb_003:
						convertView.setBackgroundResource(R.drawable.home_list_003);
						break;
					case R.id.tb_004:
						convertView.setBackgroundResource(R.drawable.home_list_004);
						break;
					case R.id.tb_005:
						convertView.setBackgroundResource(R.drawable.home_list_005);
						break;
					case R.id.tb_006:
						convertView.setBackgroundResource(R.drawable.home_list_006);
					}
				// The HCT block is hidden by default and shown only for the glucose row when its
				// paired record has a positive value and a state other than Invalid.
				holder.llHct.setVisibility(View.GONE);

				MedicalRecordVO vo = null;
				ExtraBGRecordVO hctVo = null;
				if ((lastVos != null) && (lastVos.get(tmpPos) != null)) {
					if ((lastVos.get(tmpPos) instanceof BGRecordVO)) {
						vo = (BGRecordVO) lastVos.get(tmpPos);
						// Only the glucose row can be a BGRecordVO, so tmpPos here is 0 and tmpPos
						// + 1 is the hematocrit slot.
						hctVo = (ExtraBGRecordVO) lastVos.get(tmpPos + 1);
						((BGRecordVO) vo).getMeasurementType();
						((BGRecordVO) vo).getGlucose();

					} else {
						vo = (ExtraBGRecordVO) lastVos.get(tmpPos);
						((ExtraBGRecordVO) vo).getMeasurementType();
						((ExtraBGRecordVO) vo).getValue();
					}
					List<String> results = parseVoByType(vo, tmpPos);
					if ((hctVo != null) && (hctVo.getValue() > 0.0)
							&& hctVo.getValueState() != ValueState.Invalid) {
						holder.llHct.setVisibility(View.VISIBLE);
					}
					if (vo != null) {

						holder.tvType.setText((CharSequence) results.get(0));
						holder.tvDate.setText((CharSequence) results.get(1));
						holder.tvResult.setText((CharSequence) results.get(2));
						holder.tvUnit.setText((CharSequence) results.get(3));
						holder.tvHctResult
								.setText((hctVo != null)
										&& (hctVo.getValue() > 0.0)
										&& (hctVo.getValueState() != ValueState.Invalid) ? String
										.valueOf((int) hctVo.getValue()) : "");
						return convertView;
					}
				}
				// An empty slot blanks all texts here; parseVoByType's placeholder strings are not
				// used for list rows.
				if (vo == null) {
					holder.tvType.setText("");
					holder.tvDate.setText("");
					holder.tvResult.setText("");
					holder.tvUnit.setText("");
					holder.tvHctResult.setText("");
					return convertView;
				}
			} else {
                holder.llHct.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	private RelativeLayout mRlBgHct, mRlPopup;

	private TextView mTvBgUnitRight;

	private TextView mTvHctValueRight;

	private Button mBtnGluAlarmOk;

	/**
	 * Returns the MeasureObj created by the latest init; it is null until the first view has been
	 * created.
	 */
	public MeasureObj getMeasureObj() {
		return this.measureObj;
	}

}
