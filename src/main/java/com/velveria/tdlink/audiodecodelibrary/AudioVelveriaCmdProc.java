/*
 * Turns response frames from a meter into listener callbacks. A caller sets the expected reply
 * with setStatus and passes each received frame to parseData. parseData checks the frame, reads
 * its command byte and four data bytes, and picks an action from the command and the current
 * MeasureStatus; most matches return the status to Idle. The float parseDataStep records how far a
 * measurement sequence has got, so repeated frames raise each event once. Events go as Messages to
 * ProcHandler, which calls parseDataListener on the handler's thread; in BP mode most frames are
 * instead buffered per command and replayed in a fixed order by BPGetDataThread after three
 * seconds without new frames.
 */
package com.velveria.tdlink.audiodecodelibrary;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velveria.tdlink.audiodecodelibrary.util.DigitUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance keeps status, parseDataStep, lastCmd26Idx and the repeat map across calls, so
 * frames from one device must reach the same instance in arrival order.
 */
public class AudioVelveriaCmdProc
{
    /**
     * Each state names the reply parseData expects next, and the switch in parseData ignores
     * frames that do not match it. None and RequestCode accept no frame. parseData itself sets
     * QueryError, PullOutStrip and Idle.
     */
    enum MeasureStatus {
        INIT,
        None,
        WakeUp,

        //命令運行狀態
        Sleep,                  //休眠命令狀態
        RequestTemperature,     //溫度命令狀態
        RequestCode,    //CODE值
        BgmMeasure,         //測量結果檢測AD值
        ReadMeasureValue,       //讀野檔
        ClearStatus,
        QueryError,             //錯誤

        //上機使用
        PullOutStrip,   //檢測CorrectStrip幅度小於INSERTED前置狀態
        BgmRest,        //血糖機重置

        GetProjectCode,     //讀出 ProjectCode
        GetSerialNumber1,   //讀出 SerialNumber1

        GetSerialNumber2,
        Idle,           //閑置

        FWVersion,

        StripType,      //試紙插入判斷
        CodeCard,       //CODE卡存在判斷

    }

    private MeasureStatus status;

    /**
     * Receiver of every event that ProcHandler dispatches.
     */
    private parseDataListener mHandler;

    /**
     * What codes for Messages posted to procHandler, each selecting one listener callback in
     * handleMessage. They are compile-time constants, which lets them serve as switch case labels.
     */
    private final int MESSAGE_ON_ERROR = 0x00;

    private final int MESSAGE_ON_STRIP_INSERT = 0x01;
    private final int MESSAGE_ON_STRIP_INSERT2 = 0x02;
    private final int MESSAGE_ON_STRIP_TYPE = 0x03;
    private final int MESSAGE_ON_STRIP_PULL_OUT = 0x04;

    private final int MESSAGE_ON_RESULT_AVAILABLE = 0x05;
    private final int MESSAGE_ON_CODE_CARD = 0x06;
    private final int MESSAGE_ON_BGM_WAKEUP = 0x07;
    private final int MESSAGE_ON_READ_TEMPERATURE_VALUE = 0x08;
    private final int MESSAGE_ON_READ_VALUE = 0x09;
    private final int MESSAGE_ON_READ_VALUE_TIMEOUT = 0x0A;
    private final int MESSAGE_ON_BGM_MEASURING = 0x0B;
    private final int MESSAGE_ON_SLEEP = 0x0C;
    private final int MESSAGE_ON_CLEAR = 0x0D;
    private final int MESSAGE_ON_RESET = 0x0E;
    private final int MESSAGE_ON_PROJECT_CODE = 0x0F;
    private final int MESSAGE_ON_SERIAL_NUMBER1 = 0x10;
    private final int MESSAGE_ON_SERIAL_NUMBER2 = 0x11;
    private final int MESSAGE_ON_FV_VERSION = 0x12;
    private final int MESSAGE_ON_STRIP_PULL_OUT2 = 0x13;
    private final int MESSAGE_ON_CODE_CARD_REMOVE = 0x14;
    private final int MESSAGE_ON_BP_MEASURE_TIME = 0x15;
    private final int MESSAGE_ON_BP_MEASURE_RESULT = 0x16;

    /**
     * Bundle keys shared by the sendMsg overloads and handleMessage. The message type decides
     * their meaning: INT1 carries an error code, a measured value or a user number, and INT2
     * carries a mode or a raw temperature word.
     */
    private final String MESSAGE_PARAM_LIST = "MESSAGE_PARAM_LIST";
    private final String MESSAGE_PARAM_BOOL1 = "MESSAGE_PARAM_BOOL1";
    private final String MESSAGE_PARAM_FLOAT1 = "MESSAGE_PARAM_FLOAT1";
    private final String MESSAGE_PARAM_INT1 = "MESSAGE_PARAM_INT1";
    private final String MESSAGE_PARAM_INT2 = "MESSAGE_PARAM_INT2";
    private final String MESSAGE_PARAM_STR1 = "MESSAGE_PARAM_STR1";
    private final String MESSAGE_PARAM_STR2 = "MESSAGE_PARAM_STR2";

    /**
     * Keys of mBpDataMaps, one per BP command byte from 0x24 to 0x29, so a later frame of the same
     * command replaces the earlier one.
     */
    private final String CMD_24 = "CMD_24";
    private final String CMD_25 = "CMD_25";
    private final String CMD_26 = "CMD_26";
    private final String CMD_27 = "CMD_27";
    private final String CMD_28 = "CMD_28";
    private final String CMD_29 = "CMD_29";


    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the
     * constructing thread. Every listener callback runs on that thread, including those posted by
     * BPGetDataThread.
     */
    private ProcHandler procHandler;

    /**
     * Latest BP frame per command. setBpMode(true) installs a fresh map. It is a ConcurrentHashMap
     * because the replay thread reads it while parseData writes to it.
     */
    private volatile Map<String , List<Byte>> mBpDataMaps;
    /**
     * Current replay thread, or null; only assigned inside the synchronized start and stop
     * methods.
     */
    private BPGetDataThread mBPGetDataThread;

    /**
     * Serial number text: set from the 0x27 reply and extended by the 0x28 reply, both in
     * parseData and in BP replay.
     */
    private volatile String serialNo;

    /**
     * Returns to the start state: BP mode off, status FWVersion, progress 0 and an empty repeat
     * map. lastCmd26Idx and the BP frame map keep their values.
     */
    public void reInit(){
        mBpMode = false;
        status = MeasureStatus.FWVersion;
        parseDataStep = 0;
        lastMeasureValueMap = new HashMap<String, Integer>();
    }

    /**
     * The constructor must run on a thread with a Looper, or creating procHandler throws.
     */
    public AudioVelveriaCmdProc(parseDataListener handle){

        mHandler = handle;
        status = MeasureStatus.FWVersion;
        procHandler = new ProcHandler();
        parseDataStep = 0;
        lastMeasureValueMap = new HashMap<String, Integer>();
    }


    //BP Mode
    private boolean mBpMode = false;

    /**
     * 重新設置狀態
     *
     * @param status
     */
    public void setStatus(MeasureStatus status)
    {
        // Callers set the state before sending a command so that the matching reply is recognised.
        // parseDataStep is left untouched, so gated events already raised stay suppressed until
        // progress is reset.
        this.status = status;
    }


    /**
     * 設置BP模式
     *
     */
    public void setBpMode(boolean Mode)
    {
        // Enabling discards earlier BP frames by installing a new map and restarts the sequence at
        // FWVersion with progress 0. Disabling only clears the flag and leaves status and the map
        // as they are.
        mBpMode = Mode;
        if(mBpMode){
            mBpDataMaps = new ConcurrentHashMap<String, List<Byte>>();
            setStatus(MeasureStatus.FWVersion);
            parseDataStep = 0;
        }

    }

    /**
     * 返回狀態
     * @return
     */
    public MeasureStatus getStatus()
    {
        return this.status;
    }

    /**
     * parse流程控制
     */
    private float parseDataStep,lastCmd26Idx;



    //========================完成測量時頻道值不完全驗證============================
    private Map<String, Integer> lastMeasureValueMap;
    /**
     * Returns the smallest repeat count in lastMeasureValueMap, or 0 when it is empty. With {A:2,
     * B:0} it returns 0, so a single new distinct frame keeps the read timeout from firing.
     */
    private int getMinMapCnt()
    {
        int ret = 0;
        if (lastMeasureValueMap.isEmpty()) return 0;

        // Start value for the minimum, so counts above 99 would be reported as 99.
        ret = 99;
        for (int v : lastMeasureValueMap.values())
        {
            if (v < ret)
            {
                ret = v;
            }
        }
        return ret;
    }

    /**
     * Parse Data From List<Byte>
     * @param list  List<Byte>
     */
    public void parseData(List<Byte> list)
    {
        // Checks and dispatches one frame. parseDataStep acts as a threshold: a branch fires only
        // while the step is below its value and then raises it, so duplicate frames give one
        // event. For example, an Idle 0x21 frame with d2 0x41 at step 5 raises the step to 9 and
        // sends MESSAGE_ON_STRIP_INSERT; the same frame again finds 9 and is ignored. Step 99
        // marks an error, and 5.1 sits between 5 and 6.
        int cmd = 0, d0 = 0, d1 = 0, d2 = 0, d3 = 0;
        // A frame shorter than eight bytes is dropped, and any pending command state is abandoned
        // by going to Idle.
        if (list.size() < 8)
        {
            status = MeasureStatus.Idle;
            return;
        }

        int len = list.size();
        // The byte before the last must be 0xA5 and the checksum must hold; otherwise the frame is
        // dropped the same way.
        if (0xA5 == DigitUtil.byteToInt(list.get(len -2)))
        {
            if (false == DigitUtil.confirmCheckSum(list))
            {
                status = MeasureStatus.Idle;
                return;
            }
        }
        else
        {
            status = MeasureStatus.Idle;
            return;
        }


        // Byte 1 is the command and bytes 2 to 5 are the data values d0 to d3.
        cmd = DigitUtil.byteToInt(list.get(1));
        d0 = DigitUtil.byteToInt(list.get(2));
        d1 = DigitUtil.byteToInt(list.get(3));
        d2 = DigitUtil.byteToInt(list.get(4));
        d3 = DigitUtil.byteToInt(list.get(5));

        // A 0x2e frame outside PullOutStrip switches to QueryError and step 99 unless the step is
        // already 99 or higher. In non-BP mode the same call then reaches the QueryError case,
        // which reports d0 as the error code. If the step was already at least 99, the frame goes
        // to the current state's case instead.
        if ((cmd == 0x2e ) && (status != MeasureStatus.PullOutStrip )) {
            if (parseDataStep < 99)
            {
                status = MeasureStatus.QueryError;
                parseDataStep = 99;
            }
        }


        // During BgmMeasure, a 0x21 frame whose d2 has bits 0x60 clear moves to PullOutStrip and
        // reports error 40. The non-short-circuit & evaluates every operand, which has no side
        // effect here.
        if( (cmd == 0x21 &
                ((d2 & 0x60) == 0) &
                (status == MeasureStatus.BgmMeasure) ) )//量測cmd,測試紙條正確,量測當中,拔掉試紙
        {
            status = MeasureStatus.PullOutStrip;
            sendMsg(MESSAGE_ON_ERROR, MESSAGE_PARAM_INT1, 40, MESSAGE_PARAM_LIST, list);
        }

        else if (cmd == 0x42 & d0 == 0x2c )//測量結果
        {
            // A 0x42 frame with d0 0x2c acts only after a read timeout left lastCmd26Idx above 13.
            // The step moves just past that value (lastCmd26Idx 14 gives step 15) and error 40 is
            // reported once. This branch consumes the frame either way.
            if(lastCmd26Idx > 13 && parseDataStep < lastCmd26Idx +1) {
                parseDataStep = lastCmd26Idx + 1;
                status = MeasureStatus.PullOutStrip;
                sendMsg(MESSAGE_ON_ERROR, MESSAGE_PARAM_INT1, 40, MESSAGE_PARAM_LIST, list);
            }
        }else if(mBpMode){
            // In BP mode any other frame is stored by command. Each frame, known or not, starts
            // the replay thread or restarts its three-second wait, and nothing is reported from
            // here.
            switch(cmd){
                case 0x24://BP project code
                    mBpDataMaps.put(CMD_24, list);
                    break;
                case 0x25://BP measure time
                    mBpDataMaps.put(CMD_25 , list);
                    break;
                case 0x26://BP measure result
                    mBpDataMaps.put(CMD_26 , list);
                    break;
                case 0x27://BP serial number 1
                    mBpDataMaps.put(CMD_27 , list);
                    break;
                case 0x28://BP serial number 2
                    mBpDataMaps.put(CMD_28 , list);
                    break;
                case 0x29://BP FW version
                    mBpDataMaps.put(CMD_29 , list);
                    break;
            }
            //啟動獲取BP資料
            startGetDataThread();
        }else if (cmd == 0x42 & d0 == 0x00 & status == MeasureStatus.Idle){//測量結果
            // In Idle, a 0x42 frame with d0 0 reports the strip insert with isReady false once,
            // from a fresh state or from the error step 99. Step 8 then blocks repeats.
            if ((parseDataStep == 99) || (parseDataStep < 8))
            {
                parseDataStep = 8;
                sendMsg(MESSAGE_ON_STRIP_INSERT2, MESSAGE_PARAM_LIST, list);
            }
        }
        else
        {
            switch (status)
            {
                case None:
                    break;
                case WakeUp://WakeUp command
                    // Wake-up is confirmed by a 0x21 reply whose d2 is 0, 1, 3 or 0x41; other d2
                    // values leave WakeUp pending.
                    if (cmd == 0x21)
                    {
                        switch ( d2 )
                        {
                            case 0: //沒有測試紙條插入
                            case 1: //測試紙條插入
                            case 3:
                            case 0x41: //測試紙條移除
                                status=MeasureStatus.Idle;
                                sendMsg(MESSAGE_ON_BGM_WAKEUP, MESSAGE_PARAM_LIST, list);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case Sleep://Sleep command
                    // Sleep, ClearStatus and BgmRest follow one pattern: the expected reply byte
                    // returns to Idle and echoes the frame, and other frames are ignored.
                    if (cmd == 0x50)
                    {
                        status = MeasureStatus.Idle;
                        sendMsg(MESSAGE_ON_SLEEP, MESSAGE_PARAM_LIST, list);
                    }
                    break;
                case RequestCode:
                    break;
                case RequestTemperature:
                    if (cmd == 0x44)//量測結果
                    {
                        // Step 10 lets one temperature reply through; later replies are ignored
                        // until the step is reset.
                        if (parseDataStep < 10 )
                        {
                            parseDataStep = 10;

                            status = MeasureStatus.Idle;
                            // The value is in little-endian tenths: d1 0x01 and d0 0x04 give 0x104
                            // = 260, sent as 26.0. The second word is built the same way from d3
                            // and d2.
                            float temperature = (float)((((d1 << 8) | (d0)))) / 10.0f;

                            int tmp = d3;
                            tmp = (tmp << 8) | d2;

                            sendMsg(MESSAGE_ON_READ_TEMPERATURE_VALUE, MESSAGE_PARAM_FLOAT1, (float)temperature, MESSAGE_PARAM_INT2, tmp, MESSAGE_PARAM_LIST, list);
                        }
                    }
                    break;
                case BgmMeasure://Measur command


                    // A 0x42 reply with d0 0x1a below step 12 sets step 12, returns to Idle and
                    // reports. Otherwise, a matching frame below step 11 sets step 11 and reports
                    // while staying in BgmMeasure. This gives at most one interim and one final
                    // report.
                    if (cmd == 0x42 & ( (d0 == 0x1a) | (d0 == 0) )  )//量測結果 and (0x1a:真結果 ,0=假結果證明未完成)
                    {
                        //真結果
                        if(d0 == 0x1a && parseDataStep < 12)
                        {
                            parseDataStep = 12;
                            status = MeasureStatus.Idle;
                            sendMsg(MESSAGE_ON_BGM_MEASURING, MESSAGE_PARAM_LIST, list);
                            break;
                        }

                        //假結果
                        if(parseDataStep < 11 )
                        {
                            parseDataStep = 11;
                            sendMsg(MESSAGE_ON_BGM_MEASURING, MESSAGE_PARAM_LIST, list);
                        }

                    }
                    break;

                case ReadMeasureValue:

                    // Reads the stored result while dropping exact repeats; lastMeasureValueMap
                    // keys frames by list.toString() and counts their repeats.
                    if (cmd == 0x26)//量測結果
                    {

                        // Timeout: once the smallest count reaches 3, the current step is saved in
                        // lastCmd26Idx, the map is cleared and only OnReadValueTimeout is called.
                        // Other branches later compare the step with lastCmd26Idx plus 1, 2 or 3.
                        int minCnt = getMinMapCnt();
                        if (minCnt >= 3)
                        {
                            // 同一筆資料重複三次以上視為逾時
                            lastCmd26Idx = parseDataStep;
                            lastMeasureValueMap.clear();
                            status = MeasureStatus.Idle;
                            sendMsg(MESSAGE_ON_READ_VALUE_TIMEOUT);
                            break;
                        }

                        // The first 0x26 frame of a read sets step 14 and resets the map to just
                        // this frame with count 0.
                        if (parseDataStep < 14 )
                        {
                            parseDataStep = 14;
                            // 一進入只執行一次
                            if (lastMeasureValueMap.size() > 0)
                            {
                                lastMeasureValueMap.clear();
                            }

                            lastMeasureValueMap.put(list.toString(),0);
                            }
                        else
                        {
                            // A repeated frame gets the map minimum plus one, not its own count
                            // plus one. Trace for frame A alone: it is reported at counts 0, 1 and
                            // 2; the fourth copy sets 3 and is dropped; the fifth triggers the
                            // timeout above.
                            if (lastMeasureValueMap.containsKey(list.toString()))
                            {
                                minCnt = getMinMapCnt();
                                lastMeasureValueMap.put(list.toString(), minCnt +1 );
                                if (minCnt + 1 >= 3)
                                {
                                    break;
                                }
                            }
                            else
                            {
                                // A new distinct frame adds count 0 and advances the step by one,
                                // which also keeps the minimum at 0.
                                lastMeasureValueMap.put(list.toString(),0);
                                parseDataStep++;
                            }
                        }

                        //==================================================================
                        int tmp = d1;
                        // The value is little-endian: d1 0x01 and d0 0x2C give 300.
                        tmp = (tmp << 8) | d0;
                        int value = tmp;
                        int mode = 10;

                        // The mode comes from the upper six bits of d3, (d3 & 0xfc) / 4. For d3
                        // 0xE0 that is 0x38, which maps to 13; unlisted codes give 10.
                        tmp = d3 & 0xfc;
                        tmp /= 4;
                        switch(tmp)
                        {
                            case 0x00://GD
                                mode = 0;
                                break;

                            case 0x07://180D
                                mode = 1;
                                break;

                            case 0x08://60D:
                            case 0x09://300D
                                // 0x08 and 0x09 map to 11 and 12.
                                mode = tmp + 3;
                                break;

                            case 0x30://GD:
                            case 0x31://GD:
                            case 0x32://GD:
                            case 0x33://GD:
                            case 0x34://GD:
                            case 0x35://GD:
                            case 0x36://GD:
                            case 0x37://GD:
                                // 0x30 to 0x37 map to 2 to 9.
                                mode = tmp - 0x2e;
                                break;

                            case 0x38://PP:
                            case 0x39://AC:
                                // 0x38 and 0x39 map to 13 and 14.
                                mode = tmp - 0x2b;
                                break;
                            //========================================================================
                            default://PP
                                mode = 10;
                                break;
                        }
                        //=======================================================================

                        status = MeasureStatus.Idle;
                        sendMsg(MESSAGE_ON_READ_VALUE, MESSAGE_PARAM_INT1, value, MESSAGE_PARAM_INT2, mode, MESSAGE_PARAM_LIST, list);
                    }
                    else if (cmd == 0x42 )//量測結果
                    {
                        // A 0x42 reply ends the read: progress goes back to 0 and the repeat map
                        // is cleared.
                        parseDataStep = 0;
                        status = MeasureStatus.Idle;
                        lastMeasureValueMap.clear();
                    }
                    break;

                case ClearStatus:
                    if (cmd == 0x31)
                    {
                        status = MeasureStatus.Idle;
                        sendMsg(MESSAGE_ON_CLEAR, MESSAGE_PARAM_LIST, list);
                    }
                    break;

                case QueryError:


                    // Reports d0 of the 0x2e reply as the error code.
                    if (cmd == 0x2e)//量測cmd
                    {

                        status = MeasureStatus.Idle;
                        sendMsg(MESSAGE_ON_ERROR, MESSAGE_PARAM_INT1, d0, MESSAGE_PARAM_LIST, list);
                    }
                    break;

                //=========================上機使用=====================================================================
                case PullOutStrip:

                    if(      cmd == 0x21 ) {
                        // A 0x21 frame with d2 4 or 1 has two outcomes. At step 99 it leaves the
                        // error state, resetting the step to 0 and going Idle. Otherwise it calls
                        // OnStripPullOut(list) for every such frame, with no step gate.
                        if(d2 == 4 ||d2 == 1) {
                            //Idle
                            if(parseDataStep == 99) {
                                parseDataStep = 0;
                                status = MeasureStatus.Idle;
                            } else {
                                sendMsg(MESSAGE_ON_STRIP_PULL_OUT2, MESSAGE_PARAM_LIST, list);
                                // Progress is reset only when it sits exactly two past the timeout
                                // step, for example 16 after a timeout at 14.
                                if (lastCmd26Idx > 13 && parseDataStep == lastCmd26Idx+2) {
                                    parseDataStep = 0;
                                }
                            }
                        }
                    }
                    else if(    cmd == 0x42 ){

                        // A 0x42 frame resets progress and returns to Idle.
                        parseDataStep = 0;
                        status = MeasureStatus.Idle;
                    }
                    break;

                //==============================================================================================================
                case  BgmRest :
                    if (cmd == 0xb0)
                    {
                        status = MeasureStatus.Idle;
                        sendMsg(MESSAGE_ON_RESET, MESSAGE_PARAM_LIST, list);
                    }
                    break;

                case  GetProjectCode :
                    // Step 4 sends the project code once per cycle. If the step is already 4 or
                    // more, the status stays GetProjectCode.
                    if (cmd == 0x24)
                    {
                        if (parseDataStep < 4  )
                        {
                            parseDataStep = 4;

                            // 轉成30C2 or 875A 這類的16進位字串
                            String tmp = String.format("%02x%02x",d1,d0);
                            // d1 then d0 as four hex digits: d1 0x30 and d0 0x26 give "3026".
                            // model is d2 in decimal, and userNumber ends equal to d3.
                            String projectCode = tmp;

                            // 轉成10進位
                            tmp = String.format("%d",d2);
                            String model = tmp;

                            // 轉成10進位
                            tmp = String.format("%d",d3);
                            int userNumber = Integer.valueOf(tmp);

                            status = MeasureStatus.Idle;
                            sendMsg(MESSAGE_ON_PROJECT_CODE, MESSAGE_PARAM_STR1, projectCode, MESSAGE_PARAM_STR2, model, MESSAGE_PARAM_INT1, userNumber, MESSAGE_PARAM_LIST, list);
                        }
                        break;
                    }

                    break;

                case  GetSerialNumber1 :
                    if (cmd == 0x27)
                    {
                        // Step 2 gates serial number 1 the same way.
                        if (parseDataStep < 2  )
                        {
                            parseDataStep = 2;

                            // Hex pairs run from d3 down to d0: d3 0x12, d2 0x34, d1 0x56, d0 0x78
                            // give "12345678", which replaces serialNo.
                            String tmpStr = String.format("%02x%02x%02x%02x",d3,d2,d1,d0);
                            String tmpA = tmpStr;

                            status = MeasureStatus.Idle;
                            // 取得serialNumber1
                            serialNo = tmpA;

                            sendMsg(MESSAGE_ON_SERIAL_NUMBER1, MESSAGE_PARAM_STR1, serialNo, MESSAGE_PARAM_LIST , list);

                        }
                        break;
                    }
                    break;
                case  GetSerialNumber2 :
                    if (cmd == 0x28)
                    {
                        // Step 3 gates serial number 2. Its text is appended to serialNo, so the
                        // first half must already have been read for the callback to get the full
                        // sixteen-digit text.
                        if (parseDataStep < 3  )
                        {
                            parseDataStep = 3;

                            String tmpStr = String.format("%02x%02x%02x%02x",d3,d2,d1,d0);
                            String tmpA = tmpStr;

                            status = MeasureStatus.Idle;
                            // 取得serialNumber2
                            serialNo += tmpA;

                            sendMsg(MESSAGE_ON_SERIAL_NUMBER2, MESSAGE_PARAM_STR1, serialNo, MESSAGE_PARAM_LIST ,list);
                        }
                        break;
                    }
                    break;

                case INIT:
                case Idle:

                    // In INIT or Idle, unsolicited 0x21 reports are mapped by d2 to strip events,
                    // each gated by its own step threshold.
                    if (cmd == 0x21)//WakeUp command
                    {
                        switch (d2)
                        {

                            case 0: //沒有測試紙條插入
                                // Pull-out with idle true fires below step 5, or right after a
                                // read timeout while the step still equals lastCmd26Idx above 13.
                                // d2 0 and d2 1 or 3 behave alike.
                                if ((parseDataStep < 5) || ((parseDataStep == lastCmd26Idx) && (lastCmd26Idx > 13)))
                                {
                                    parseDataStep = 5;
                                    sendMsg(MESSAGE_ON_STRIP_PULL_OUT, MESSAGE_PARAM_BOOL1, true, MESSAGE_PARAM_LIST, list);
                                }
                                break;
                            case 1: //測試紙條插入
                            case 3:
                                if ((parseDataStep < 5) || ((parseDataStep == lastCmd26Idx) && (lastCmd26Idx > 13)))
                                {
                                    if ((parseDataStep == lastCmd26Idx) && (d2 == 3)) {  }
                                    parseDataStep = 5;
                                    sendMsg(MESSAGE_ON_STRIP_PULL_OUT, MESSAGE_PARAM_BOOL1, true, MESSAGE_PARAM_LIST, list);
                                }
                                break;

                            case 0x4: //測試紙條移除
                            case 0x44:
                                // d2 4 or 0x44 raises error 40 once and parks progress at 99.
                                // Later checks, such as 0x42 with d0 0 in Idle or PullOutStrip,
                                // treat 99 as the error state.
                                if (parseDataStep < 99)
                                {
                                    parseDataStep = 99;
                                    sendMsg(MESSAGE_ON_ERROR, MESSAGE_PARAM_INT1, 40, MESSAGE_PARAM_LIST, list);
                                }
                                break;

                            case 0x41://查經結果發出event
                                // Reports strip insert with isReady true once, up to step 9.
                                if (parseDataStep < 9)
                                {
                                    parseDataStep = 9;
                                    sendMsg(MESSAGE_ON_STRIP_INSERT, MESSAGE_PARAM_LIST, list);
                                }
                                break;

                            case 0x42://試紙類型發出
                                // Reports result available once, up to step 13.
                                if (parseDataStep < 13 )
                                {
                                    parseDataStep = 13;
                                    sendMsg(MESSAGE_ON_RESULT_AVAILABLE, MESSAGE_PARAM_LIST, list);
                                }
                                break;

                            case 0x81://查code卡
                                // 5.1 marks a code card between steps 5 and 6, so a following
                                // strip type frame still passes both the step < 6 check and the
                                // step == 5.1 check.
                                if (parseDataStep < 5.1F)
                                {
                                    parseDataStep = 5.1F;
                                    sendMsg(MESSAGE_ON_CODE_CARD, MESSAGE_PARAM_LIST, list);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    else if (cmd == 0x2c)
                    {
                        // 0x2c in Idle reports strip type once, up to step 6.
                        if (parseDataStep < 6 )
                        {
                            parseDataStep = 6;
                            sendMsg(MESSAGE_ON_STRIP_TYPE, MESSAGE_PARAM_LIST, list);
                        }
                    }
                    break;
                case FWVersion:
                    // The firmware version is reported once at step 1 and the status stays
                    // FWVersion, so the following 0x24 or 0x42 reply is handled here too.
                    if(      cmd == 0x29 ) {
                        if (parseDataStep < 1){
                            parseDataStep = 1;
                            sendMsg(MESSAGE_ON_FV_VERSION, MESSAGE_PARAM_LIST, list);
                        }
                        break;
                    }else if( cmd == 0x42 ){
                        // 0x42 ends the start sequence: progress 0 and Idle.
                        parseDataStep = 0;
                        status = MeasureStatus.Idle;
                        break;
                    }else if( cmd == 0x24) {
                        // Only a project code with d0 0x26 and d1 0x30 is accepted, so projectCode
                        // here is always "3026"; other 0x24 frames are ignored in this state.
                        if(d0 == 0x26 && d1 == 0x30
                                && parseDataStep < 4 ){
                            parseDataStep = 4;

                            // 轉成30C2 or 875A 這類的16進位字串
                            String tmp = String.format("%02x%02x",d1,d0);
                            String projectCode = tmp;

                            // 轉成10進位
                            tmp = String.format("%d",d2);
                            String model = tmp;

                            // 轉成10進位
                            tmp = String.format("%d",d3);
                            int userNumber = Integer.valueOf(tmp);

                            status = MeasureStatus.Idle;
                            sendMsg(MESSAGE_ON_PROJECT_CODE, MESSAGE_PARAM_STR1, projectCode, MESSAGE_PARAM_STR2, model, MESSAGE_PARAM_INT1, userNumber, MESSAGE_PARAM_LIST, list);

                            break;
                        }
                    }
                    break;

                case  StripType:
                    // Strip type is sent once: from code-card step 5.1 to 6, or from any other
                    // step below 7 to 7 when d2 is above 0. After a timeout, step lastCmd26Idx + 2
                    // (16 for a timeout at 14) moves to + 3 and reports again.
                    if(      cmd == 0x2c ) {
                        if (parseDataStep < 7  )
                        {
                            if (parseDataStep == 5.1F)
                            {
                                parseDataStep = 6;
                                sendMsg(MESSAGE_ON_STRIP_TYPE, MESSAGE_PARAM_LIST, list);
                            }
                            else if (d2 > 0)
                            {
                                parseDataStep = 7;
                                sendMsg(MESSAGE_ON_STRIP_TYPE, MESSAGE_PARAM_LIST, list);
                            }

                        }
                        else if ((lastCmd26Idx > 13) && (parseDataStep == lastCmd26Idx + 2))
                        {
                            parseDataStep = lastCmd26Idx + 3;
                            sendMsg(MESSAGE_ON_STRIP_TYPE, MESSAGE_PARAM_LIST, list);
                        }
                        break;
                    }
                    break;
                case  CodeCard:
                    // Code card removal needs a 0x21 frame with d2 1 at step exactly 6, and then
                    // resets progress to 0; the status stays CodeCard.
                    if(      cmd == 0x21 && d2 == 0x01 ) {
                        if (parseDataStep == 6  )
                        {
                            parseDataStep = 0;
                            sendMsg(MESSAGE_ON_CODE_CARD_REMOVE, MESSAGE_PARAM_LIST, list);
                        }
                        break;
                    }
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * MeasureTread return
     */
    public interface parseDataListener
    {
        /**
         * Callbacks run on procHandler's thread, and bytes is the full received frame.
         * OnReadValue's type is the mode computed in parseData, and OnReadTemperatureValue's value
         * is the word built from d3 and d2.
         */
        void OnError(List<Byte> bytes, int errCode);                //error code return
        void OnStripInsert(List<Byte> bytes, boolean isReady);      //試紙插入返回
        void OnStripType(List<Byte> bytes);                         //試紙類型返回
        void OnStripPullOut(List<Byte> bytes, boolean idle);        //試紙移除返回
        void OnResultAvailable(List<Byte> bytes);                   //試紙類型已出
        void OnCodeCard(List<Byte> bytes);                          //CODE卡
        void OnCodeCardRemove(List<Byte> bytes);                          //CODE卡
        void OnBgmWakeUp(List<Byte> bytes);                         //WakeUp命令
        void OnReadTemperatureValue(List<Byte> bytes, float temperature, int value);                    //Temperature value readback
        void OnReadValue(List<Byte> bytes, int value, int type);    //測量結果readback
        void OnReadValueTimeout();      //測量timeout
        void OnBgmMeasuring(List<Byte> bytes);         //measuring
        void OnSleep(List<Byte> bytes);                //Sleep
        void OnClear(List<Byte> bytes);                //清除READBAK
        void OnReset(List<Byte> bytes);                //系統復位
        void OnProjectCode(List<Byte> bytes, String projectCode, String model, int userNumber);     //projectCode
        void OnSerialNumber1(List<Byte> bytes, String serialNo);           //serialNumber1
        void OnSerialNumber2(List<Byte> bytes, String serialNo);           //serialNumber2
        void OnFWVersion(List<Byte> bytes);                        //FW版本號
        void OnStripPullOut(List<Byte> bytes);                      //試紙移除返回
        void OnBpMeasureTime(List<Byte> bytes);         //Bp measure time
        void OnBpMeasureResult(List<Byte> bytes);         //Bp measure result


    }

    /**
     * parse deata handler
     */
    private class ProcHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Every key is read for every message, and keys a message lacks come back as Bundle
            // defaults (null, false, 0). The timeout message carries no Bundle, so getData returns
            // an empty one.
            List<Byte> list = (List<Byte>) msg.getData().getSerializable(MESSAGE_PARAM_LIST);
            boolean psDetect_bool = msg.getData().getBoolean(MESSAGE_PARAM_BOOL1);
            float temperature = msg.getData().getFloat(MESSAGE_PARAM_FLOAT1);
            int errCode = msg.getData().getInt(MESSAGE_PARAM_INT1);
            int value = msg.getData().getInt(MESSAGE_PARAM_INT2);
            String projectCode = msg.getData().getString(MESSAGE_PARAM_STR1);
            String model = msg.getData().getString(MESSAGE_PARAM_STR2);

            switch (msg.what)
            {
                //error command返回
                case MESSAGE_ON_ERROR:
                    mHandler.OnError(list, errCode);
                    break;

                //試紙插入(asy)返回
                case MESSAGE_ON_STRIP_INSERT:
                    mHandler.OnStripInsert(list, true);
                    break;

                //試紙插入返回
                case MESSAGE_ON_STRIP_INSERT2:
                    mHandler.OnStripInsert(list, false);
                    break;

                //試紙類型返回
                case MESSAGE_ON_STRIP_TYPE:
                    mHandler.OnStripType(list);
                    break;
                //================上機使用====================================
                //試紙移除返回
                case MESSAGE_ON_STRIP_PULL_OUT:
                    mHandler.OnStripPullOut(list, psDetect_bool);
                    break;
                //==================================================================

                //試紙類型發出
                case MESSAGE_ON_RESULT_AVAILABLE:
                    mHandler.OnResultAvailable(list);
                    break;

                //CODE卡
                case MESSAGE_ON_CODE_CARD:
                    mHandler.OnCodeCard(list);
                    break;

                //WakeUp命令
                case MESSAGE_ON_BGM_WAKEUP:
                    mHandler.OnBgmWakeUp(list);
                    break;

                //本身自測返回
                case MESSAGE_ON_READ_TEMPERATURE_VALUE:
                    mHandler.OnReadTemperatureValue(list, temperature, value);
                    break;

                //測量結果readback
                case MESSAGE_ON_READ_VALUE:
                    // INT1 holds the measured value and INT2 the mode, so errCode and value here
                    // carry value and type.
                    mHandler.OnReadValue(list, errCode, value);

                    break;

                //測量結果timeout
                case MESSAGE_ON_READ_VALUE_TIMEOUT:
                    mHandler.OnReadValueTimeout();
                    break;

                //測量結果readback
                case MESSAGE_ON_BGM_MEASURING:
                    mHandler.OnBgmMeasuring(list);
                    break;

                //休眠返回
                case MESSAGE_ON_SLEEP:
                    mHandler.OnSleep(list);
                    break;

                //清除READBACK
                case MESSAGE_ON_CLEAR:
                    mHandler.OnClear(list);
                    break;

                //復位
                case MESSAGE_ON_RESET:
                    mHandler.OnReset(list);
                    break;

                //projectCode
                case MESSAGE_ON_PROJECT_CODE:
                    // For this message INT1 is the user number.
                    mHandler.OnProjectCode(list, projectCode, model, errCode);
                    break;

                //serialNumber1
                case MESSAGE_ON_SERIAL_NUMBER1:
                    // STR1 carries the serial number text, read into projectCode above.
                    mHandler.OnSerialNumber1(list, projectCode);
                    break;

                //serialNumber2
                case MESSAGE_ON_SERIAL_NUMBER2:
                    mHandler.OnSerialNumber2(list, projectCode);
                    break;

                case MESSAGE_ON_FV_VERSION:
                    mHandler.OnFWVersion(list);
                    break;

                case MESSAGE_ON_STRIP_PULL_OUT2:
                    mHandler.OnStripPullOut(list);
                    break;

                case MESSAGE_ON_CODE_CARD_REMOVE:
                    mHandler.OnCodeCardRemove(list);
                    break;

                case MESSAGE_ON_BP_MEASURE_TIME:
                    mHandler.OnBpMeasureTime(list);
                    break;

                case MESSAGE_ON_BP_MEASURE_RESULT:
                    mHandler.OnBpMeasureResult(list);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Each sendMsg overload packs its arguments under the given keys and posts to procHandler, so
     * callbacks run later on that thread, not inside parseData. The list must implement
     * Serializable, or the cast throws ClassCastException.
     */
    private void sendMsg(int messageType, String str, List<Byte> list)
    {
        Message msg = procHandler.obtainMessage(messageType);
        Bundle bundle = new Bundle();
        bundle.putSerializable(str, (Serializable) list);

        msg.setData(bundle);
        procHandler.sendMessage(msg);
    }

    private void sendMsg(int messageType,
                         String str1, boolean bool,
                         String str2, List<Byte> list)
    {
        Message msg = procHandler.obtainMessage(messageType);
        Bundle bundle = new Bundle();
        bundle.putBoolean(str1, bool);
        bundle.putSerializable(str2, (Serializable) list);

        msg.setData(bundle);
        procHandler.sendMessage(msg);
    }

    private void sendMsg(int messageType,
                         String str1, int value,
                         String str2, List<Byte> list)
    {
        Message msg = procHandler.obtainMessage(messageType);
        Bundle bundle = new Bundle();
        bundle.putInt(str1, value);
        bundle.putSerializable(str2, (Serializable) list);

        msg.setData(bundle);
        procHandler.sendMessage(msg);
    }

    private void sendMsg(int messageType, String str1, float temperature, String str2, int value, String str3, List<Byte> list)
    {
        Message msg = procHandler.obtainMessage(messageType);
        Bundle bundle = new Bundle();
        bundle.putFloat(str1, temperature);
        bundle.putInt(str2, value);
        bundle.putSerializable(str3, (Serializable) list);

        msg.setData(bundle);
        procHandler.sendMessage(msg);
    }

    /**
     * Used for the read timeout, which carries no data.
     */
    private void sendMsg(int messageType)
    {
        Message msg = procHandler.obtainMessage(messageType);

        procHandler.sendMessage(msg);
    }

    private void sendMsg(int messageType,
                         String str1, int value,
                         String str2, int value2,
                         String str3, List<Byte> list)
    {
        Message msg = procHandler.obtainMessage(messageType);
        Bundle bundle = new Bundle();
        bundle.putInt(str1, value);
        bundle.putInt(str2, value2);
        bundle.putSerializable(str3, (Serializable) list);

        msg.setData(bundle);
        procHandler.sendMessage(msg);
    }

    private void sendMsg(int messageType,
                         String str1, String str1_value,
                         String str2, List<Byte> list)
    {
        Message msg = procHandler.obtainMessage(messageType);
        Bundle bundle = new Bundle();
        bundle.putString(str1, str1_value);
        bundle.putSerializable(str2, (Serializable) list);

        msg.setData(bundle);
        procHandler.sendMessage(msg);
    }

    private void sendMsg(int messageType,
                         String str1, String str1_value,
                         String str2, String str2_value,
                         String str3, int value,
                         String str4, List<Byte> list)
    {
        Message msg = procHandler.obtainMessage(messageType);
        Bundle bundle = new Bundle();
        bundle.putString(str1, str1_value);
        bundle.putString(str2, str2_value);
        bundle.putInt(str3, value);
        bundle.putSerializable(str4, (Serializable) list);

        msg.setData(bundle);
        procHandler.sendMessage(msg);
    }

    /**
     * Waits until BP frames stop arriving, then replays the stored ones through processCommands.
     */
    private class BPGetDataThread extends Thread{

        private long startTime;
        /**
         * Set by stopThread and checked between sleeps, so the loop ends within about 500 ms.
         */
        private boolean stop = false;

        private void stopThread(){
            stop = true;
        }

        BPGetDataThread(){
        }

        /**
         * Called for each new BP frame to move the deadline three seconds past now.
         */
        void reCount(){
            startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {

            startTime = System.currentTimeMillis();
            while (!stop){

                try {
                    sleep(500);
                } catch (InterruptedException e) {}

                // 3秒內未收到新資料即停止等待
                long currentTime = System.currentTimeMillis();
                // Exits once more than 3000 ms have passed since the last reCount. With 500 ms
                // sleeps, the real wait is 3 to 3.5 s after the last frame.
                if((currentTime - startTime) > 3000L){
                    break;
                }

            }

            // Clears the shared reference before replay, so a BP frame arriving during replay
            // starts a new thread rather than extending this one.
            stopGetDataThread();

            // Fixed replay order: firmware, project code, serial 1 then serial 2 (so serial 2 is
            // appended to serial 1), measure time, result. Missing commands are skipped without a
            // pause, and the entries stay in the map after replay.
            preProcessCommands(CMD_29);
            preProcessCommands(CMD_24);
            preProcessCommands(CMD_27);
            preProcessCommands(CMD_28);
            preProcessCommands(CMD_25);
            preProcessCommands(CMD_26);

        }

        /**
         * Returns true when a frame was stored for the key and the 500 ms pause finished. An
         * interrupt during the pause is caught and leaves the result false even though the frame
         * was processed.
         */
        private boolean preProcessCommands(String commandString){
            boolean ret = false;
            try {
                List<Byte> data = mBpDataMaps.get(commandString);
                if(data != null){
                    processCommands(data);
                    sleep(500);
                    ret = true;
                }

            } catch (InterruptedException e) {}
            return ret;
        }

        /**
         * Decodes like parseData but without checksum, status or step gates; the frames were
         * checked by parseData before being stored.
         */
        private void processCommands( List<Byte> list){

            int cmd = 0, d0 = 0, d1 = 0, d2 = 0, d3 = 0;

            cmd = DigitUtil.byteToInt(list.get(1));
            d0 = DigitUtil.byteToInt(list.get(2));
            d1 = DigitUtil.byteToInt(list.get(3));
            d2 = DigitUtil.byteToInt(list.get(4));
            d3 = DigitUtil.byteToInt(list.get(5));

            //BP MODE
            switch (cmd){
                case 0x24://BP project code
                    String projectCode = String.format("%02x%02x", d1,d0);
                    String model = String.format("%d", d2);
                    // Same project code format as parseData: d1 0x30 and d0 0x26 give "3026",
                    // model is d2 in decimal, and the user number is d3.
                    int userNumber =  d3;
                    sendMsg(MESSAGE_ON_PROJECT_CODE, MESSAGE_PARAM_STR1, projectCode,
                            MESSAGE_PARAM_STR2, model, MESSAGE_PARAM_INT1, userNumber,
                            MESSAGE_PARAM_LIST, list);
                    break;
                case 0x25://BP measure time
                    sendMsg(MESSAGE_ON_BP_MEASURE_TIME, MESSAGE_PARAM_LIST, list);
                    break;
                case 0x26://BP measure result
                    sendMsg(MESSAGE_ON_BP_MEASURE_RESULT, MESSAGE_PARAM_LIST, list);
                    break;
                case 0x27://BP serial number 1
                    String tmpStr = String.format("%02x%02x%02x%02x",d3,d2,d1,d0);
                    serialNo = tmpStr;
                    sendMsg(MESSAGE_ON_SERIAL_NUMBER1, MESSAGE_PARAM_STR1, serialNo, MESSAGE_PARAM_LIST ,list);
                    break;
                case 0x28://BP serial number 2
                    String tmpStr2 = String.format("%02x%02x%02x%02x",d3,d2,d1,d0);
                    serialNo += tmpStr2;
                    sendMsg(MESSAGE_ON_SERIAL_NUMBER2, MESSAGE_PARAM_STR1, serialNo, MESSAGE_PARAM_LIST ,list);
                    break;
                case 0x29://BP FW version
                    sendMsg(MESSAGE_ON_FV_VERSION, MESSAGE_PARAM_LIST, list);
                    break;
            }
        }
    }

    /**
     * Synchronized with stopGetDataThread, so a frame either restarts the waiting thread's timer
     * or, once the reference is cleared, creates a new thread.
     */
    private synchronized void startGetDataThread(){
        if(mBPGetDataThread==null){
            mBPGetDataThread = new BPGetDataThread();
            mBPGetDataThread.start();
        }else{
            mBPGetDataThread.reCount();
        }
    }

    /**
     * Only flags the thread; it is neither interrupted nor joined.
     */
    private synchronized void stopGetDataThread(){
        if(mBPGetDataThread!=null){
            mBPGetDataThread.stopThread();
            mBPGetDataThread=null;
        }
    }
}
