/*
 * Shows a bolus estimate computed as (blood glucose − target) / correction factor + carbohydrate
 * intake / carbohydrate factor. onCreateView opens the database and services, binds the views,
 * attaches listeners, then fills the fields from the latest glucose reading and the saved factors.
 * Pressing the calculate button runs canCal and, only if every check passes, calBos. calBos clamps
 * the result to 0–35, then saves both factors to shared preferences and to the setting service so
 * the next visit starts with them. A missing or stale reading shows a warning whose confirm button
 * leaves the page.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.MainActivity;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.PreferenceDefaultValue;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.interfaces.CustomAlertOnClickListener;
import com.velveria.tdlink.tesilife.service.DataService;
import com.velveria.tdlink.tesilife.service.SettingService;
import com.velveria.tdlink.tesilife.util.DateUtils;
import com.velveria.tdlink.tesilife.util.DbHelper;
import com.velveria.tdlink.tesilife.util.GuiUtils;
import com.velveria.tdlink.tesilife.util.MathUtils;
import com.velveria.tdlink.tesilife.util.MedicalRecordUtils;
import com.velveria.tdlink.tesilife.util.SharePreferencesUtils;
import com.velveria.tdlink.tesilife.view.KeyboardAwareRelativeLayout;
import com.velveria.tdlink.tesilife.vo.BGRecordVO;
import com.velveria.tdlink.tesilife.widget.edittext.AEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 大卡公式輸入頁
 */
public class BolCalFragment extends Fragment {
  public static final String TAG = BolCalFragment.class.getSimpleName();

  // constraints
  private final float CARBO_MAX = 300.0f;// 攝取的碳水化合物g上限值
  private final float CORRF_MAX = 500.0f;// 修正系數上限值
  private final float CORRF_MIN = 6.0f;// 修正系數下限值
  private final float CARBF_MAX = 100.0f;// 碳水化合物系數上限值
  private final float CARBF_MIN = 2.0f;// 碳水化合物系數下限值
  private final float MAX_BOLUS = 35.0f;// 大卡公式結果上限值
  private final float MIN_BOLUS = 0.0f;// 大卡公式結果下限值

  /**
   * Indices into the bol_err string array loaded in init; each one selects the message showWarnDlg
   * shows for one failed check.
   */
  private final int ERR_CARBO_NO = 2;
  private final int ERR_CORRF_NO = 0;
  private final int ERR_CARBF_NO = 1;
  private final int ERR_NOBGDATA_NO = 3;
  private final int ERR_NOBGTARGET_NO = 4;
  private final int ERR_INPUT_NO = 5;

  // data member
  private TDLinkEnum.GlucoseUnit mBGUnit;
  private String[] errs;
  private MainActivity mActivity;
  /**
   * Holds at most one warning dialog. While it is non-null, showWarnDlg ignores new messages. The
   * confirm handler and onDestroyView set it back to null.
   */
  private Dialog mWarnDlg;
  private DataService mDataService;
  private SettingService mSettingService;
  /**
   * Read from the DEMO_MODE preference and passed to both services and to the latest-record query.
   */
  private Boolean mIsDemo;

  // gui control
  private KeyboardAwareRelativeLayout mRlRoot;
  private ImageButton mIbBack;
  private ImageButton mIbHelp;
  private TextView mTvBg;
  private TextView mTvBgUnit;
  private AEditText mEtGoalBg;
  private TextView mTvGoalBgUnit;
  private AEditText mEtCorrFac;
  private TextView mTvCorrFacUnit;
  private AEditText mEtCarFac;
  private AEditText mEtCarInt;
  private LinearLayout mLlResult;
  private TextView mTvResult;
  private Button mBtnCal;

  public static BolCalFragment newInstance() {
    BolCalFragment fragment = new BolCalFragment();
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.bolus_cal, container, false);

    // setInstance must run before init, because init queries mDataService. findViews must run
    // before setListeners, which uses the bound views.
    setInstance();
    findViews(view);
    setListeners();
    init();

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Dismissed here so the dialog does not outlive the fragment's views; clearing the field lets
    // a later view show a new one.
    if (mWarnDlg != null) {
      mWarnDlg.dismiss();
      mWarnDlg = null;
    }
  }

  public void onBackPressed(TDLinkEnum.LeavePageState leaveCode, Object arg) {
    // Both arguments are ignored; every exit simply pops the back stack.
    getFragmentManager().popBackStack();
  }

  private void setInstance() {
    mActivity = (MainActivity) getActivity();

    DbHelper dbHelper = DbHelper.getDbHelper(mActivity);
    SQLiteDatabase sql = dbHelper.openDb();
    // The stored value is turned into a string and parsed, so anything other than "true" (ignoring
    // case) counts as false; the default is false.
    mIsDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", false).toString());
    mDataService = DataService.newInstance(sql, mIsDemo);
    mSettingService = SettingService.newInstance(sql, mIsDemo);
  }

  private void findViews(View view) {
    mRlRoot = (KeyboardAwareRelativeLayout) view.findViewById(R.id.rl_root);
    mIbBack = (ImageButton) view.findViewById(R.id.ib_back);
    mIbHelp = (ImageButton) view.findViewById(R.id.ib_help);
    mTvBg = (TextView) view.findViewById(R.id.tv_bg);
    mTvBgUnit = (TextView) view.findViewById(R.id.tv_bg_unit);
    mEtGoalBg = (AEditText) view.findViewById(R.id.et_goal_bg);
    mTvGoalBgUnit = (TextView) view.findViewById(R.id.tv_goal_bg_unit);
    mEtCorrFac = (AEditText) view.findViewById(R.id.et_corr_factor);
    mTvCorrFacUnit = (TextView) view.findViewById(R.id.tv_corr_factor_unit);
    mEtCarFac = (AEditText) view.findViewById(R.id.et_car_factor);
    mEtCarInt = (AEditText) view.findViewById(R.id.et_car_intake);
    mLlResult = (LinearLayout) view.findViewById(R.id.ll_result);
    mTvResult = (TextView) view.findViewById(R.id.tv_result);
    mBtnCal = (Button) view.findViewById(R.id.btn_cal);
  }

  private void setListeners() {
    mRlRoot.setOnKeyboardStateChangedListener(mOnKeyboardStateChangedListener);
    mIbBack.setOnClickListener(mOnClickListener);
    mIbHelp.setOnClickListener(mOnClickListener);
    mEtGoalBg.setOnFocusChangeListener(mOnFocusChangeListener);
    mEtGoalBg.setOnEditTextImeBackListener(mEditTextListener);
    mEtCorrFac.setOnFocusChangeListener(mOnFocusChangeListener);
    mEtCorrFac.setOnEditTextImeBackListener(mEditTextListener);
    mEtCarFac.setOnFocusChangeListener(mOnFocusChangeListener);
    mEtCarFac.setOnEditTextImeBackListener(mEditTextListener);
    mEtCarInt.setOnFocusChangeListener(mOnFocusChangeListener);
    mEtCarInt.setOnEditTextImeBackListener(mEditTextListener);
    mBtnCal.setOnClickListener(mOnClickListener);
  }

  private void init() {
    errs = getResources().getStringArray(R.array.bol_err);

    mBGUnit = MedicalRecordUtils.getGlucoseUnitSetting(mActivity);

    initUnit(mTvBgUnit);
    initUnit(mTvGoalBgUnit);
    initUnit(mTvCorrFacUnit);

    BGRecordVO latestBgRecord = (BGRecordVO) mDataService.findLastestMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType.BG, mIsDemo);

    // 帶入資料庫最新一筆血糖資料
    if (measuredTimeout(latestBgRecord)) {
      // With no reading, or one 120 minutes old or more, every field shows only the no-value hint.
      // The warning is opened with closeDlg true, so confirming it also leaves the page.
      setCtrlText(mTvBg);
      setCtrlText(mEtGoalBg);
      setCtrlText(mEtCorrFac);
      setCtrlText(mEtCarFac);
      setCtrlText(mEtCarInt);

      showWarnDlg(errs[ERR_NOBGDATA_NO], true);
    } else {
      // The target field is filled from index 1 of the returned list, which is the high bound of
      // the reading's time-slot range.
      List<Integer> tagetRange = setBgViewColor(latestBgRecord);
      String value = MedicalRecordUtils.getGlucoseValue(latestBgRecord.getGlucose(), mBGUnit, getResources());

      setCtrlText(mTvBg, value);

      // 帶入高低中建議值
      value = String.valueOf(MedicalRecordUtils.getGlucoseValue(tagetRange.get(1).intValue(), mBGUnit, getResources()));
      setCtrlText(mEtGoalBg, value);

      // 帶入上次輸入大卡公式修正系數與碳水化合物系數值
      float corrFactor = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "CORR_FACTOR",
          PreferenceDefaultValue.CORR_FACTOR).toString().replace(',', '.'));

      float carFactor = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "CAR_FACTOR",
          PreferenceDefaultValue.CAR_FACTOR).toString().replace(',', '.'));

      // calBos saves the correction factor in mg/dL, and commas are turned into dots before
      // parsing. Here it is truncated to an int and converted for display, so a stored 45.6 shows
      // as the value for 45. Zero or a negative value leaves only the hint.
      if (corrFactor > 0) {
        value = String.valueOf(MedicalRecordUtils.getGlucoseValue((int) corrFactor, mBGUnit, getResources()));
        setCtrlText(mEtCorrFac, value);
      } else {
        setCtrlText(mEtCorrFac);
      }

      setCtrlText(mEtCarFac, String.valueOf(carFactor));
      setCtrlText(mEtCarInt);
    }
  }

  /**
   * Sets the mg/dL label first, then overwrites it with mmol/L when that is the configured unit.
   */
  private void initUnit(TextView ctrl) {
    ctrl.setText("(" + getString(R.string.mg_dl) + ")");
    if (mBGUnit == TDLinkEnum.GlucoseUnit.mmolL) {
      ctrl.setText("(" + getString(R.string.mmol_l) + ")");
    }
  }

  /**
   * 偵測手動收鍵盤的事件，並清掉editText焦點
   */
  private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mOnKeyboardStateChangedListener = new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {
    @Override
    public void onKeyboardStateChanged(int keyboardState) {
      // Only state -2 clears the focus; every other state is ignored.
      switch (keyboardState) {
      case -2:
        clearFocus();
        break;
      default:
        break;
      }
    }
  };

  /**
   * ui的on click事件
   */
  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Focus is cleared before any action, so the focus listener hides the keypad first.
      clearFocus();

      switch (v.getId()) {
      case R.id.ib_back:
        onBackPressed(TDLinkEnum.LeavePageState.Back, null);
        break;
      case R.id.ib_help:
        showHelpDlg();
        break;
      case R.id.btn_cal:
        // When validation fails, the old result is hidden instead of being left beside the wrong
        // inputs.
        if (canCal()) {
          mLlResult.setVisibility(View.VISIBLE);
          calBos();
        } else {
          mLlResult.setVisibility(View.GONE);
        }
        break;
      }
    }
  };

  /**
   * ui的of focus change事件
   */
  private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (!hasFocus) {
        GuiUtils.setKeypadVisibility(mActivity, v, View.INVISIBLE);
      }
    }
  };

  /**
   * 按下系統虛擬返回鍵後，清焦點
   */
  private AEditText.AEditTextListener mEditTextListener = new AEditText.AEditTextListener() {
    @Override
    public void onImeBack(AEditText ctrl, String text) {
      clearFocus();
    }
  };

  private void clearFocus() {
    // Only the first focused field is cleared; a window holds one focused view at a time, so one
    // check is enough.
    if (mEtGoalBg.isFocused()) {
      mEtGoalBg.clearFocus();
    } else if (mEtCorrFac.isFocused()) {
      mEtCorrFac.clearFocus();
    } else if (mEtCarFac.isFocused()) {
      mEtCarFac.clearFocus();
    } else if (mEtCarInt.isFocused()) {
      mEtCarInt.clearFocus();
    }
  }

  /**
   * 顯示大卡公式說明
   */
  private void showHelpDlg() {
    HelpBolCal dlg = HelpBolCal.newInstance();
    dlg.show(getFragmentManager(), "FRAGMENT_HELP_DIALOG");
  }

  /**
   * 判斷量測資料是否在兩小時內，若沒有資料或已超時則return true
   * 
   * @param latestBGRecord
   */
  private boolean measuredTimeout(BGRecordVO latestBGRecord) {
    // For example, a reading 90 minutes old returns false, while one 120 minutes old or a null
    // record returns true.
    if (latestBGRecord != null) {
      Calendar latestTime = Calendar.getInstance();
      if (DateUtils.calculateDefferenceInMinutes(latestBGRecord.getMeasureDate().getTime(), latestTime.getTimeInMillis()) < 120) {
        return false;
      }
    }

    return true;
  }

  /**
   * 判斷輸入值是否合理，若有問題則顯示錯誤訊息並return false，合理則return true
   */
  private boolean canCal() {
    // Checks run in a fixed order and stop at the first failure, which shows only that message:
    // empty fields, unparsable text (-1), correction-factor range, carbohydrate-factor range,
    // intake equal to 0 or above 300, then a target of 0.
    boolean isOk = false;
    // 修正因子為6-500會依單位(mg/dl或mmol/L)做轉換
    float minCorF = Float.valueOf(MedicalRecordUtils.getGlucoseValue(CORRF_MIN, mBGUnit, getResources()).replace(',', '.'));
    // Both correction-factor limits are passed through the unit conversion and parsed with commas
    // turned into dots. In mmol/L, the input is therefore checked against the converted limits,
    // not against 6 and 500.
    float maxCorF = Float.valueOf(MedicalRecordUtils.getGlucoseValue(CORRF_MAX, mBGUnit, getResources()).replace(',', '.'));

    if (mEtGoalBg.getText().length() == 0 || mEtCorrFac.getText().length() == 0 || mEtCarFac.getText().length() == 0
        || mEtCarInt.getText().length() == 0) {
      // 不應該有使用者沒有輸入值的情況，發生時判斷為未知錯誤
      showWarnDlg(errs[ERR_INPUT_NO], false);
    } else if (getViewValue(mEtGoalBg) == -1 || getViewValue(mEtCorrFac) == -1 || getViewValue(mEtCarFac) == -1
        || getViewValue(mEtCarInt) == -1) {
      // 不應該有輸入的值無法轉成數字的情況，發生時判斷為未知錯誤
      showWarnDlg(errs[ERR_INPUT_NO], false);
    } else if (getViewValue(mEtCorrFac) < minCorF || getViewValue(mEtCorrFac) > maxCorF) {
      // The same range rule applies when the value is entered in mmol/L, because minCorF and
      // maxCorF are already in the display unit.
      showWarnDlg(errs[ERR_CORRF_NO], false);
    } else if (getViewValue(mEtCarFac) < CARBF_MIN || getViewValue(mEtCarFac) > CARBF_MAX) {
      // The carbohydrate factor has no glucose unit, so its 2–100 limits are used as they are.
      showWarnDlg(errs[ERR_CARBF_NO], false);
    } else if (getViewValue(mEtCarInt) == 0 || getViewValue(mEtCarInt) > CARBO_MAX) {
      // 攝取碳水化合物值不可為0且不可超過300
      showWarnDlg(errs[ERR_CARBO_NO], false);
    } else if (getViewValue(mEtGoalBg) == 0) {
      // 目標血糖值未輸入時視為0
      showWarnDlg(errs[ERR_NOBGTARGET_NO], false);
    } else {
      isOk = true;
    }

    return isOk;
  }

  /**
   * 計算大卡公式 (bg-目標值)/CF + 攝取的碳水化合物/CSR ，計算時會依單位轉換為mg/dl
   */
  private void calBos() {
    // For example, BG 180, target 120, correction factor 30, carbohydrate factor 10 and intake 60
    // (all in mg/dL) give 60/30 + 60/10 = 2 + 6 = 8.0.
    float bgValue = getViewValue(mTvBg);
    float goalValue = getViewValue(mEtGoalBg);
    float corValue = getViewValue(mEtCorrFac);

    // All three glucose-based values are converted to mg/dL so the formula runs in one unit; the
    // carbohydrate values have no glucose unit and stay as entered.
    if (mBGUnit == TDLinkEnum.GlucoseUnit.mmolL) {
      bgValue = (float) MedicalRecordUtils.convertMmolToMgdl(bgValue);
      goalValue = (float) MedicalRecordUtils.convertMmolToMgdl(goalValue);
      corValue = (float) MedicalRecordUtils.convertMmolToMgdl(corValue);
    }

    float carSysValue = getViewValue(mEtCarFac);
    float carValue = getViewValue(mEtCarInt);
    // 大卡公式計算
    float rVluae = (bgValue - goalValue) / corValue + (carValue / carSysValue);

    // A reading below target can make the sum negative, which becomes 0. For example, BG 80,
    // target 120, correction factor 20 and intake 10 with factor 10 give −2 + 1 = −1, which is
    // shown as 0.0. Sums above 35 are cut to 35.
    if (rVluae < MIN_BOLUS) {
      rVluae = MIN_BOLUS;
    }
    if (rVluae > MAX_BOLUS) {
      rVluae = MAX_BOLUS;
    }

    // Formatted with one decimal place, so 8 shows as "8.0".
    mTvResult.setText(MathUtils.convertValueToString(rVluae, "#0.0"));

    // 儲存修正系數與碳水化合物系數
    SharePreferencesUtils.setValueToSharedPreferences(mActivity, "CORR_FACTOR", corValue);
    // corValue was already converted to mg/dL above, so both stores hold it in mg/dL; init
    // converts it back for display.
    SharePreferencesUtils.setValueToSharedPreferences(mActivity, "CAR_FACTOR", carSysValue);
    HashMap<String, Float> map = new HashMap<String, Float>();
    map.put("CORR_FACTOR", corValue);
    map.put("CAR_FACTOR", carSysValue);
    mSettingService.updateSettingConfig(map);
  }

  private void showWarnDlg(String msg, final boolean closeDlg) {
    // If a dialog is already open, the new message is dropped rather than queued.
    if (mWarnDlg == null) {
      mWarnDlg = GuiUtils.showConfirmDialog(getActivity(), false, getString(R.string.error), msg, new CustomAlertOnClickListener() {
        @Override
        public void onClick(Dialog dialog, View v) {
          if (dialog != null) {
            dialog.dismiss();
            mWarnDlg = null;
            if (closeDlg) {
              // Clicking the back button runs the same path as a manual back press and pops this
              // page.
              mIbBack.performClick();
            }
          }
        }
      });
    }
  }

  private void setCtrlText(View ctrl) {
    setCtrlText(ctrl, null);
  }

  private void setCtrlText(View ctrl, String value) {
    // A null or empty value sets only the no-value hint and leaves any existing text in place.
    if (TextUtils.isEmpty(value)) {
      String hintStr = getString(R.string.no_value);
      if (ctrl instanceof EditText) {
        ((EditText) ctrl).setHint(hintStr);
      } else if (ctrl instanceof TextView) {
        ((TextView) ctrl).setHint(hintStr);
      }
    } else {
      if (ctrl instanceof EditText) {
        ((EditText) ctrl).setText(value);
      } else if (ctrl instanceof TextView) {
        ((TextView) ctrl).setText(value);
      }
    }

  }

  private float getViewValue(View ctrl) {
    String strValue = "0";
    // EditText extends TextView, so this branch reads every text control, input fields included.
    if (ctrl instanceof TextView) {
      strValue = ((TextView) ctrl).getText().toString();
    } else if (ctrl instanceof EditText) {
      strValue = ((EditText) ctrl).getText().toString();
    }

    float fValue = 0;
    // An empty field reads as 0. That is why canCal treats a target of 0 as missing and checks
    // emptiness separately first.
    if (TextUtils.isEmpty(strValue)) {
      fValue = 0;
    } else {
      try {
        // Commas become dots, so "12,5" parses as 12.5. Text that will not parse returns -1, which
        // canCal treats as invalid input.
        fValue = Float.valueOf(strValue.replace(',', '.'));
      } catch (NumberFormatException e) {
        e.getMessage();
        fValue = -1;
      }
    }

    return fValue;
  }

  /**
   * 根據測量時段判斷血糖結果屬於高低中, return指標值以提供自動帶入最後一次測量結果
   * 
   * @param bgRecord
   */
  private List<Integer> setBgViewColor(BGRecordVO bgRecord) {
    int glucoseLow = 0;
    int glucoseHigh = 0;
    int resId = R.color.statistics_normal_text_color;
    // Each time slot reads its own low and high target preferences. Any other slot reaches the
    // default branch and keeps both bounds at 0, so any positive reading is colored high.
    switch (bgRecord.getSlot()) {
    case General:
      glucoseLow = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "GEN_TARGET_LOW",
          PreferenceDefaultValue.GEN_TARGET_LOW);
      glucoseHigh = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "GEN_TARGET_HIGH",
          PreferenceDefaultValue.GEN_TARGET_HIGH);
      break;
    case AC:
      glucoseLow = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "AC_TARGET_LOW",
          PreferenceDefaultValue.AC_TARGET_LOW);
      glucoseHigh = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "AC_TARGET_HIGH",
          PreferenceDefaultValue.AC_TARGET_HIGH);
      break;
    case PC:
      glucoseLow = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "PC_TARGET_LOW",
          PreferenceDefaultValue.PC_TARGET_LOW);
      glucoseHigh = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "PC_TARGET_HIGH",
          PreferenceDefaultValue.PC_TARGET_HIGH);
      break;
    default:
      break;
    }

    // 小於最小值紀錄為低，大於最大值則記錄為高
    if ((int) bgRecord.getGlucose() > glucoseHigh) {
      resId = R.color.statistics_high_text_color;
    } else if ((int) bgRecord.getGlucose() < glucoseLow) {
      resId = R.color.statistics_low_text_color;
    }

    mTvBg.setTextColor(getResources().getColor(resId));

    // Index 0 holds the low bound and index 1 the high bound; init reads only index 1.
    List<Integer> rsult = new ArrayList<Integer>();
    rsult.add(glucoseLow);
    rsult.add(glucoseHigh);

    return rsult;
  }

}
