/*
 * Dialog that shows one line of text built from six string resources in the pattern (a/b) + (c -
 * d)/e = f, and closes when its button is tapped. onCreateView inflates the layout and then runs
 * findViews before setListeners and init, which both use the fields set in findViews.
 */
package com.velveria.tdlink.tesilife.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velveria.tdlink.tesilife.R;

public class HelpBolCal extends NoFrameDialogFragmetBase {

    private TextView    mTvFormula;     //公式
    private ImageButton mIBClose;       //關閉彈跳視窗
    
    /**
     * Takes no arguments; the text comes entirely from string resources.
     */
    public static HelpBolCal newInstance()
    {
        HelpBolCal f = new HelpBolCal();
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        
        View view = inflater.inflate(R.layout.help_bol_cal, container, false);
        
        findViews(view);
        setListeners();
        init();
        
        return view;
    }
    
    /*
     * 取得版面元件
     */
    private void findViews(View view)
    {
        mTvFormula = (TextView)view.findViewById(R.id.tv_formula);
        mIBClose = (ImageButton)view.findViewById(R.id.ib_close);
    }
    
    /*
     * 監聽者
     */
    private void setListeners()
    {
        mIBClose.setOnClickListener(mOnClickListener);
    }
    
    /*
     * 初始化
     */
    private void init()
    {
        // (x/y) + (z - a) / b = c
        // x = 碳水化合物
        // y = 碳水化合物因子
        // z = 血糖值
        // a = 目標血糖值
        // b = 校正因子
        // c = 劑量
        mTvFormula.setText(String.format("(%s/%s) + (%s - %s)/%s = %s", 
                getString(R.string.car_intake),
                getString(R.string.car_factor),
                getString(R.string.blood_glucose),
                getString(R.string.goal_bg),
                getString(R.string.corr_factor),
                getString(R.string.r_dosage)));
    }
    
    /*
     * 關閉彈跳視窗
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the dialog; nothing is returned to the caller.
            dismiss();
        }
    };
}
