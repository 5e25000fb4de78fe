/*
 * Shares health-record data by email through the Android chooser: two chart bitmaps saved as PNG
 * files, plain text, or a CSV export of one measurement type. The bitmap and CSV paths check
 * connectivity, delete the file whose path shared preferences recorded at the previous send, write
 * the new file to the public Pictures directory, open an ACTION_SEND_MULTIPLE chooser and record
 * the new path for the next call to delete. The CSV export leaves the calling thread: ExportToCSV
 * shows a progress dialog and starts CreateCSVThread, which builds the file from the database and
 * posts one message to CreateCSVHandler, which dismisses the dialog and opens the chooser.
 */
package com.velveria.tdlink.tesilife.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.R;
import com.velveria.tdlink.tesilife.constant.TDLinkEnum;
import com.velveria.tdlink.tesilife.fragment.FAQFragmentBase;
import com.velveria.tdlink.tesilife.service.DataService;
import com.velveria.tdlink.tesilife.vo.BGRecordVO;
import com.velveria.tdlink.tesilife.vo.ExtraBGRecordVO;
import com.velveria.tdlink.tesilife.vo.MedicalRecordVO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Send Bitmap to mail.
 * 
 */
public class ShareUtils {

    /**
     * Saves both bitmaps under the fixed names image1.png and image2.png and offers them to a mail
     * app; false means offline or a null argument, while true only means the inputs passed these
     * checks, not that a chooser opened.
     */
    public static boolean sendBmpToMail(Context context, String mailTo, Bitmap glucoseBmp,
            Bitmap factorBmp) {
        boolean result = false;

        if (!InternetUtils.isOnLine(context)) {
            new AlertDialog.Builder(context)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.connet_to_internet)
                            .show();
        } else if (glucoseBmp != null && factorBmp != null && context != null) {
            
            // String.valueOf turns the stored value, default "", into a path, and an empty path
            // means nothing was recorded; the files of a send stay on disk until the next call,
            // since the receiving app reads them after startActivity has returned.
            String bitmapName1 = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "SEND_TREND_CHART_FILE", ""));
            String bitmapName2 = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "SEND_TREND_CHART_FILE2", ""));
            
            if(bitmapName1.length() > 0){
                File file = new File(bitmapName1);
                if(file.exists()){
                    file.delete();
                }
            }
            if(bitmapName2.length() > 0){
                File file = new File(bitmapName2);
                if(file.exists()){
                    file.delete();
                }
            }
            
            // createImageFile also deletes a file already under the same name, and a null result
            // means writing failed, in which case no chooser is shown.
            File bitmapFile1 = createImageFile(context, glucoseBmp, "image1.png");
            File bitmapFile2 = createImageFile(context, factorBmp, "image2.png");
            
            if (bitmapFile1 != null && bitmapFile2 != null) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(Uri.fromFile(bitmapFile1));
                uris.add(Uri.fromFile(bitmapFile2));
            
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/png");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.email_title));
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_title));
                intent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.email_content));
                // A recipient is filled in only for a non-empty mailTo, and EXTRA_EMAIL takes a
                // String array, hence the one-element array.
                if(!TextUtils.isEmpty(mailTo)){
                    String[] TOemail={mailTo};
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, TOemail);
                }
                context.startActivity(Intent.createChooser(intent, "Send email..."));

                // Paths are recorded only after a chooser was started, so if writing failed the
                // preferences keep the earlier paths, whose files were already deleted above.
                SharePreferencesUtils.setValueToSharedPreferences(context, "SEND_TREND_CHART_FILE", bitmapFile1.getAbsolutePath());
                SharePreferencesUtils.setValueToSharedPreferences(context, "SEND_TREND_CHART_FILE2", bitmapFile2.getAbsolutePath());
            }
            
            result = true;
        }

        return result;
    }

    /**
     * Sends only when online, subject and content are non-null and content is non-empty; the text
     * goes out as text/html with no recipient set.
     */
    public static boolean sendTextToMail(Context context, String title, String subject,
            String content) {
        boolean result = false;

        if (!InternetUtils.isOnLine(context)) {
            new AlertDialog.Builder(context).setTitle(R.string.confirm)
                            .setMessage(R.string.connet_to_internet).show();

        }
        else if (subject != null && context != null && content != null && content.length() > 0) {
            Intent Email = new Intent(Intent.ACTION_SEND);
            Email.setType("text/html");
            Email.putExtra(Intent.EXTRA_SUBJECT, subject);
            Email.putExtra(Intent.EXTRA_TEXT, content);
            context.startActivity(Intent.createChooser(Email, "Send email..."));
            result = true;
        }

        return result;
    }

    /**
     * Writes the bitmap as PNG, a lossless format for which the quality argument of 100 has no
     * effect, into the public Pictures directory under the given name, replacing any existing
     * file; any exception makes the method return null.
     */
    public static File createImageFile(Context context, Bitmap glucoseBmp, String saved_image_file_name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (!dir.exists()) {
            dir.mkdirs();
        }
        File saved_image_file = new File(dir, saved_image_file_name);

        if (saved_image_file.exists()) {
            saved_image_file.delete();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(saved_image_file);
            glucoseBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            saved_image_file = null;
        }
        finally {
            // The finally block closes the stream on the exception path; after the successful
            // close inside the try, closing again has no effect.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return saved_image_file;
    }

    /**
     * Captures the root view of the given view, not the view itself, so the whole window ends up
     * in the bitmap.
     */
    public static Bitmap ConverViewToBitmap(View view) {
        view = view.getRootView();
        view.setDrawingCacheEnabled(true);
        // The cache is copied before caching is switched off, because disabling the drawing cache
        // releases the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        Canvas c = new Canvas(bitmap);      
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
               View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());  
        view.draw(c);
        return bitmap;
    }
    
    
    /**
     * CreateCSVHandler is built here with the no-argument Handler constructor, so it binds to this
     * thread's Looper; call this from the main thread so that handleMessage can dismiss the dialog
     * and start an activity. type picks the measurement (0 BG up to 5 Chol), and cancel equal to 0
     * adds the note column; true means the worker thread was started.
     */
    public static boolean ExportToCSV(final Context context, FragmentManager fragmentManager, String mailTo, int type, int day, int cancel) {
        boolean result = false;
        
        if (!InternetUtils.isOnLine(context)) {
            new AlertDialog.Builder(context)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.connet_to_internet)
                            .show();
        } else if (context != null) {
            // The tag must match the one handleMessage dismisses, and the dialog is shown before
            // the thread starts so the dismissal cannot come first.
            FAQFragmentBase.ProcessDialogFragment.newInstance() .show(fragmentManager, "FRAGMENT_PROCESS_DIALOG");

            CreateCSVHandler createCSVHandler = new CreateCSVHandler(context, fragmentManager, mailTo);
            CreateCSVThread createCSVThread = new CreateCSVThread(context, fragmentManager, createCSVHandler, type, day, cancel);
            createCSVThread.start();
            result = true;
        }
        return result;
    }
    
    private static class CreateCSVThread extends Thread{
        private int mType;
        private int mDay;
        private int mSendNote;
        private Context mContext;
        private FragmentManager mManager;
        private CreateCSVHandler mCreateCSVHandler;
        
        public CreateCSVThread(Context context, FragmentManager manager, CreateCSVHandler createCSVHandler, int type, int day, int cancel){
            mContext = context;
            mManager = manager;
            mCreateCSVHandler = createCSVHandler;
            mType = type;
            mDay = day;
            // cancel is kept as mSendNote: 0 adds the note column to header and rows, any other
            // value leaves it out.
            mSendNote = cancel;
        }
        
        @Override
        public void run() {
            File file = threadFunc();
            
            // The message is sent in every case so the handler dismisses the progress dialog.
            // After an IOException no file is set, so no chooser appears.
            if(file != null){
                // The file is set before the message is sent so that handleMessage finds it; the
                // message value -1 is never inspected.
                mCreateCSVHandler.setCSVFile(file);
            }
            mCreateCSVHandler.sendEmptyMessage(-1);
        }

        /**
         * Deletes the previously recorded CSV, writes record.csv to the Pictures directory as a
         * BOM, one header line and one line per matching record, and returns that file, or null
         * after an IOException.
         */
        private File threadFunc(){
            File file = null;
            String fileName = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "SEND_CSV_FILE", ""));

            if(fileName.length() > 0){
                File delfile = new File(fileName);
                if(delfile.exists()){
                    delfile.delete();
                }
            }
            
            String saved_csv_file_name = "record.csv";
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            File csv_file = new File(dir, saved_csv_file_name);
            if (csv_file.exists()) {
                csv_file.delete();
            }

            BufferedWriter bfw = null;
            try {
                // Both lists are built before the output file is opened, so the database is read
                // before anything is written.
                List<String> csvHeader = getCSVHeader();
                List<String> csvData = getCSVData();
            
                bfw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csv_file), "UTF8"));
                // write UTF-8 BOM
                bfw.write("\uFEFF");
                    
                // Header cells are joined with commas and not quoted; with mType 0 and mSendNote 0
                // there are six cells separated by five commas.
                for(int i = 0; i < csvHeader.size(); i++){
                    bfw.write(csvHeader.get(i) + (i == (csvHeader.size() - 1) ? "" : ","));
                }
                bfw.newLine();
                if(csvData.size() > 0){
                    for(String strData : csvData){
                        bfw.write(strData);
                        bfw.newLine();
                    }
                }
                bfw.flush();
                bfw.close();
                
                // The file is handed back only once flush and close have succeeded.
                file = csv_file;
                
            }catch(IOException e){
                e.printStackTrace();
            }finally{
                if(bfw != null){
                    try{
                        bfw.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
            return  file;
        }
        
        /**
         * Any glucose unit setting other than mgdL is treated as mmolL; getCholUnit and getUaUnit
         * collapse their settings to two units the same way.
         */
        private TDLinkEnum.GlucoseUnit getBgUnit(){
            return MedicalRecordUtils.getGlucoseUnitSetting(mContext).equals(TDLinkEnum.GlucoseUnit.mgdL) ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
        }
        
        private TDLinkEnum.GlucoseUnit getCholUnit(){
            return MedicalRecordUtils.getCholUnitSetting(mContext).equals(TDLinkEnum.GlucoseUnit.mgdL) ? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
        }
        
        private TDLinkEnum.UaUnit getUaUnit(){
            return (MedicalRecordUtils.getUaUnitSetting(mContext)).equals(TDLinkEnum.UaUnit.mgdL) ? TDLinkEnum.UaUnit.mgdL : TDLinkEnum.UaUnit.µmolL;
        }
        
        
        /**
         * Picks the unit string shown in the value column header from mType: BG, UA and Chol
         * follow the user's unit settings, Ketone and Lactate are always mmol/L and Hb is g/dL.
         */
        private String getUnitStr(){
            int res_unit = 0;
            
            switch(mType){
            case 0:         //BG
                res_unit = MedicalRecordUtils.getGlucoseUnitSetting(mContext).equals(TDLinkEnum.GlucoseUnit.mgdL) ? R.string.mg_dl : R.string.mmol_l;
                break;
            case 1:         //Ketone
                res_unit = R.string.mmol_l;
                break;
            case 2:         //Hb
                res_unit = R.string.g_dl;
                break;
            case 3:         //Lactate
                res_unit = R.string.mmol_l;
                break;
            case 4:         //UA
                res_unit = MedicalRecordUtils.getUaUnitSetting(mContext).equals(TDLinkEnum.UaUnit.mgdL) ? R.string.mg_dl : R.string.µmol_l;
                break;
            case 5:         //Chol
                res_unit = MedicalRecordUtils.getCholUnitSetting(mContext).equals(TDLinkEnum.GlucoseUnit.mgdL) ? R.string.mg_dl : R.string.mmol_l;
                break;
            }
            
           return mContext.getString(res_unit);
            
        }
        
        /**
         * Column order has to match the rows built in getCSVData: date, time, type, value with
         * unit in parentheses, then period only when mType is 0, then note only when mSendNote is
         * 0.
         */
        private List<String> getCSVHeader(){
            String unitStr = getUnitStr();
            
            List<String> Header = new ArrayList<String>();
            Header.add(mContext.getResources().getString(R.string.date));
            Header.add(mContext.getResources().getString(R.string.time));
            Header.add(mContext.getResources().getString(R.string.type));
            Header.add(mContext.getResources().getString(R.string.value)+"("+unitStr+")");
            if(mType == 0){
                Header.add(mContext.getResources().getString(R.string.period));
            }
            if(mSendNote == 0){
                Header.add(mContext.getResources().getString(R.string.note));
            }
            return Header;
        }
        
        private List<String> getCSVData(){
            List<String>  data = new ArrayList<String>();
            
            DbHelper mDbHelper = DbHelper.getDbHelper(mContext);
            SQLiteDatabase mDb = mDbHelper.openDb();
            // The stored demo flag is read back through toString and Boolean.valueOf, then given
            // to both the service and the query.
            boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "DEMO_MODE", false).toString());
            DataService mDataService = DataService.newInstance(mDb, isDemoMode);
            
            
            // Records are requested with a null measure type and filtered below by comparing each
            // record's type with measureType.
            List<MedicalRecordVO> medicalRecords = mDataService.findMedicalRecordByMeasureType(null, isDemoMode);
            
            if (medicalRecords != null) {
                // An mType outside 0 to 5 keeps the BG default.
                PCLinkLibraryEnum.MeasurementType measureType = PCLinkLibraryEnum.MeasurementType.BG;
                switch(mType){
                case 0:
                    measureType = PCLinkLibraryEnum.MeasurementType.BG;
                    break;
                case 1:
                    measureType = PCLinkLibraryEnum.MeasurementType.KT;
                    break;
                case 2:
                    measureType = PCLinkLibraryEnum.MeasurementType.HB;
                    break;
                case 3:
                    measureType = PCLinkLibraryEnum.MeasurementType.LACTATE;
                    break;
                case 4:
                    measureType = PCLinkLibraryEnum.MeasurementType.UA;
                    break;
                case 5:
                    measureType = PCLinkLibraryEnum.MeasurementType.CHOL;
                    break;
                    default:
                        break;
                }
                
                PCLinkLibraryEnum.MeasurementType type;
                double value;
                for (int index = 0; index < medicalRecords.size(); index++) {
                    MedicalRecordVO medicalRecordVO = medicalRecords.get(index);
                    // Any record that is not a BGRecordVO is cast to ExtraBGRecordVO; only BG
                    // records carry a slot.
                    if(medicalRecordVO instanceof BGRecordVO){
                        value = ((BGRecordVO)medicalRecordVO).getGlucose();
                        type = ((BGRecordVO)medicalRecordVO).getMeasurementType();
                    }else {
                        value = ((ExtraBGRecordVO)medicalRecordVO).getValue();
                        type = ((ExtraBGRecordVO)medicalRecordVO).getMeasurementType();
                    }
                    
                    String strValue = "";
                    String strType = "";
                    String strSlot = "";
                    TDLinkEnum.GlucoseUnit glucoseUnit;
                    TDLinkEnum.UaUnit uaUnit;
                    
                    // The value string is built for every record before the type filter; BG and
                    // Chol are converted to the chosen unit through getGlucoseValue, UA through
                    // getUaValue, and Hb and Lactate are formatted with the pattern "#0.0".
                    switch (type) {
                        case BG:
                            strType = mContext.getString(R.string.bg);
                            glucoseUnit = getBgUnit();
                            strValue = String.valueOf(MedicalRecordUtils.getGlucoseValue(value, glucoseUnit, mContext.getResources()));
                            strSlot = ((BGRecordVO)medicalRecordVO).getSlot().toString();
                            break;
                        case KT:
                            strType = mContext.getString(R.string.ketone);
                            strValue = String.valueOf(MedicalRecordUtils.getKetoneValue(value, mContext.getResources()));
                            break;
                        case HB:
                            strType = mContext.getString(R.string.hb);
                            strValue = MathUtils.convertValueToString(value, "#0.0");
                            break;
                        case LACTATE:
                            strType = mContext.getString(R.string.lactate);
                            strValue = MathUtils.convertValueToString(value, "#0.0");
                            break;
                        case UA:
                            strType = mContext.getString(R.string.ua);
                            uaUnit = getUaUnit();
                            strValue = String.valueOf(MedicalRecordUtils.getUaValue(value, uaUnit, mContext.getResources()));
                            break;
                        case CHOL:
                            strType = mContext.getString(R.string.chol);
                            glucoseUnit = getCholUnit();
                            strValue = String.valueOf(MedicalRecordUtils.getGlucoseValue(value, glucoseUnit, mContext.getResources()));
                            break; 
                        default:
                            break;
                    }
                    
                    // Only records of the requested measurement type become rows.
                    if(type == measureType){
                        // quotes inside the note are doubled so the quoted CSV field stays intact; a
                        // record without a note gets an empty field
                        String strNote = (medicalRecordVO.getContent() == null ? "" : medicalRecordVO.getContent()).replace("\"", "\"\"");
                        // Every field is quoted, and the period and note fields are added on the
                        // same conditions as the header; mType 0 with mSendNote 0 gives
                        // "date","time","type","value","slot","note", while mType 1 with mSendNote
                        // 1 gives "date","time","type","value".
                        StringBuffer strBuf = new StringBuffer();
                        strBuf.append("\"").append(DateUtils.getDateString(mContext, mContext.getResources().getConfiguration().locale, medicalRecordVO.getMeasureDate(), false, false)).append("\",")
                              .append("\"").append(DateUtils.getTimeString(mContext, medicalRecordVO.getMeasureDate())).append("\",")
                              .append("\"").append(strType).append("\",")
                              .append("\"").append(strValue).append(mType == 0 ? "\",\"" : "").append(mType == 0 ? strSlot : "").append(mSendNote == 0 ? "\",\"" : "").append(mSendNote == 0 ? strNote : "").append("\"");
                        data.add(strBuf.toString());
                    }
                }
            
            }
            return data;
        }
    }
    
    /**
     * Runs on the thread that created it, normally the main thread, and opens the mail chooser for
     * the file the worker thread passed in through setCSVFile.
     */
    private static class CreateCSVHandler extends Handler {
        private Context mContext;
        private FragmentManager mManager;
        private String mMailTo;
        private File mCsvFile;

        public CreateCSVHandler(Context context, FragmentManager manager, String mailTo) {
            mContext = context;
            mManager = manager;
            mMailTo = mailTo;
        }

        @Override
        public void handleMessage(Message msg) {
            // If no file was set, only the progress dialog is dismissed.
            GuiUtils.dismissDialogFragment(mManager, "FRAGMENT_PROCESS_DIALOG");
            // The path is recorded only after a chooser was started, so the next export deletes
            // exactly this file.
            if (mCsvFile != null) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(Uri.fromFile(mCsvFile));

                Intent Email = new Intent(Intent.ACTION_SEND_MULTIPLE);
                Email.setType("application/csv");
                Email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                Email.putExtra( Intent.EXTRA_TITLE, mContext.getString(R.string.email_title));
                Email.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.email_title));
                Email.putExtra(android.content.Intent.EXTRA_TEXT, mContext.getString(R.string.email_content));
                if (!TextUtils.isEmpty(mMailTo)) {
                    String[] TOemail = { mMailTo };
                    Email.putExtra(android.content.Intent.EXTRA_EMAIL, TOemail);
                }
                
                mContext.startActivity(Intent.createChooser(Email, "Send email..."));

                SharePreferencesUtils.setValueToSharedPreferences(mContext, "SEND_CSV_FILE", mCsvFile.getAbsolutePath());
            }
        }

        /**
         * Called from the worker thread just before it posts the message that handleMessage reacts
         * to.
         */
        public void setCSVFile(File file) {
            mCsvFile = file;
        }

    }
}
