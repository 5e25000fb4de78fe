/*
 * Decodes byte packets carried in an audio signal. Frames passed to addData are queued for a
 * background thread, which hands each one to soundDecode in arrival order. soundDecode runs every
 * frame through a second-order IIR filter whose history carries over between frames, appends the
 * output to recordbuf, and then works in one of two phases. First it measures noise until enough
 * consecutive quiet samples are seen; then it looks for sharp negative edges to lock a bit clock
 * and reads bits, lowest first, into bytes. A packet must open with byte 0x51 and goes to the
 * listener once eight bytes are collected, after which the decoding flags reset and noise
 * measurement starts again.
 */
package com.velveria.tdlink.audiodecodelibrary;

import android.os.Handler;
import android.os.Message;

import com.velveria.tdlink.audiodecodelibrary.util.DigitUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps all decoder state in unsynchronized fields that persist between soundDecode calls, so a
 * packet may span many input frames.
 */
public class AudioProcess {
    private ReadThread mReadThread;
    private ReadHandler mReadHandler;
    private final int MESSAGE_STOP_THREAD = 1;

    private final int MAXBUFSIZE = 1024;

    private final int PKT_PER_SEC = 44;
    private final int POINT_PER_BIT = 37;
    /**
     * Multiplied by the noise floor diff_max_n to form the edge threshold, for example -200 * 10 =
     * -2000.
     */
    private final int ONE_EDGE_DEFAULT = 10;   //number of average edge energy of preamble
    private final int ZERO_EDGE_DEFAULT = 5;   //number of average edge energy of zero bits

    private final int NOISE_LEVEL_P = 2000;     //threshold of "silent" signal after pre-processed
    private final int NOISE_LEVEL_N = -2000;    //threshold of "silent" signal after pre-processed
    private final int SILENT_TIME = 2000;       //number of silent points consider as not signal
    private final int DIFF_P_MIN = 200;         //supposed noisy d.c.
    private final int DIFF_N_MIN = -200;        //supposed noisy d.c.
    private final int NOISE_MIN_P = 200;        //supposed noisy level
    private final int NOISE_MIN_N = -200;       //supposed noisy level
    private final boolean NOTCH_FILTER = true;

    private final int TDBUS_HEADER = 0x51;  //packet header


    /**
     *音频信号
     */
    private short[] soundwave;  //receive buffer, small as MAXBUFSIZE
    private short[] debugwave;  //debug buffer
    private List<Short> recordbuf; //recorded buffer after pre-processed
    private List<Short> recordbuf_pre;

    /**
     * decoded bits and bytes
     */
    private List<Byte> decodeBit;
    private List<Byte> decodeByteBuf;   //store latest packet
    private List<Byte> decodeByteArray;

    //trigger implemented to catch the first preamble
    private List<Short> triggerBuffer;
    private boolean trigger_flag;

    private int decode_num, bit_num;    //decode_num is number of decoded bits, used in recieved packet check

    private boolean detectStart;
    private boolean clockSync;
    private boolean headerMatch;
    private int silent_count; //number of silent points

    /**
     * packet check variables
     */
    private int pktCount;   //check one packet 1 sec
    /**
     * Each slot holds the largest sample of one silence-scan pass; 44 passes fill the array before
     * noise levels are recomputed.
     */
    private int[] pkt_max_array;    //count max point in each packet
    private int[] pkt_min_array;    //count min point in each packet
    private int noiseStd_P;  //noise standard value (positive)
    private int noiseStd_N;  //noise standard value (negative)
    private int envNoise;       //尝试估计环境噪音
    private float SNR;          //for house vs. lab

    //for update  check  and decode
    private float theta;
    private float gain;
    private int missCount;
    private boolean micPresent;
    private int HdErrCount;//hreader error count
    private int initialTime;
    /**
     * Most positive and most negative samples seen in the current run of quiet samples; a loud
     * sample resets both to 0, and during decoding diff_max_n sets the edge threshold.
     */
    private int diff_max_p;
    private int diff_max_n;
    private int diff_max_temp;
    private int diff_sum;
    private double diff_mean;

    /**
     * Last three filter inputs and outputs, oldest at index 0, kept across calls so filtering is
     * continuous between frames.
     */
    private double [] buffer_x;   //low pass filter
    private double [] buffer_y;    //low pass filter

    public interface ReceiveCommandListener {
        void onReceiveCommand(List<Byte> command);
    }

    private ReceiveCommandListener mHandler;

    public AudioProcess(ReceiveCommandListener handler) {
        mHandler = handler;
        soundwave = new short[MAXBUFSIZE];
        debugwave = new short[MAXBUFSIZE*2];

        recordbuf = new ArrayList<Short>();
        recordbuf_pre = new ArrayList<Short>();

        decodeBit = new ArrayList<Byte>();
        decodeByteBuf = new ArrayList<Byte>();
        decodeByteArray = new ArrayList<Byte>();

        triggerBuffer = new ArrayList<Short>();
        trigger_flag = false;

        decode_num = 0;
        bit_num = 0;

        detectStart = false;
        clockSync = false;
        headerMatch = false;
        silent_count = 0;

        pktCount = 0;
        pkt_max_array = new int[PKT_PER_SEC];
        pkt_min_array = new int[PKT_PER_SEC];
        initialTime = 0;

        diff_max_p = 0;
        diff_max_n = 0;
        diff_max_temp = 0;
        diff_sum = 0;
        diff_mean = 0;

        buffer_x = new double[3];
        buffer_y = new double[3];
        buffer_x[0] = 0.000;
        buffer_x[1] = 0.000;
        buffer_x[2] = 0.000;
        buffer_y[0] = 0.000;
        buffer_y[1] = 0.000;
        buffer_y[2] = 0.000;
    }

    public void soundDecode(short[] data, int length) {
        byte flag_one, flag_bit;    //flag is used to detect 1 or 0
        int onemove;        //half a bit, used to skip past an edge
        int edge_1 = ONE_EDGE_DEFAULT;

        int block_max_array[] = new int[PKT_PER_SEC]; //count max point in each block
        int block_min_array[] = new int[PKT_PER_SEC]; //count min point in each block
        int max_p_signal = 0;   //count max point in signal
        int min_p_signal = 0;   //count min point in signal
        int max_n_signal = 0;   //count max point in signal
        int min_n_signal = 0;   //count min point in signal

        int yn1,yn2,diff_temp,diff_energy;
        int noiselevel_p,noiselevel_n,pkt_max,pkt_min;

        flag_one = 1;
        flag_bit = 0;
        onemove = (int)Math.floor((double)POINT_PER_BIT/2);


        // Filtering happens before anything else, so every threshold below applies to filtered
        // samples, not raw ones.
        recordbuf_pre = preProcess(data, length);

        recordbuf.addAll(recordbuf_pre);

        if (!trigger_flag) {
            // Until the first clock sync, triggerBuffer keeps only the newest 2048 filtered
            // samples.
            addToListEnd(triggerBuffer, recordbuf_pre, 0, recordbuf_pre.size(), 2 * MAXBUFSIZE);
        } else {
            // After sync the buffer refills up to 2048 samples and then is copied into debugwave
            // on each later call, with no more samples added.
            if (triggerBuffer.size() < 2 * MAXBUFSIZE) {
                addToListEnd(triggerBuffer, recordbuf_pre, 0, recordbuf_pre.size(), 2 * MAXBUFSIZE);
            } else {
                addListToArray(debugwave, triggerBuffer, 0, 2 * MAXBUFSIZE);
            }
        }

        recordbuf_pre.clear();

        if (!detectStart) {

            // The frame extremes start from the first unscanned sample rather than 0, so a frame
            // with only positive samples still reports its true minimum.
            pkt_max = recordbuf.get(0);
            pkt_min = recordbuf.get(0);

            //取absolute max value
            int j;
            for (j = 0; j < MAXBUFSIZE; j++) {
                // The scan stops once silent_count passes SILENT_TIME; because silent_count
                // persists between calls, the 2001 quiet samples needed may span several frames.
                if (silent_count <= SILENT_TIME) { //当沒聲音，silent_count累積加1
                    if (mReadThread != null && !mReadThread.isAlive()) {
                        return;
                    }
                    diff_temp = recordbuf.get(j);

                    // The quiet band is the measured noise level widened to at least ±200, so a
                    // very low noise estimate cannot make the band narrower than that.
                    if(noiseStd_P >NOISE_MIN_P){
                        noiselevel_p = noiseStd_P;
                    }else{
                        noiselevel_p = NOISE_MIN_P;
                    }

                    if(noiseStd_N <NOISE_MIN_N){
                        noiselevel_n = noiseStd_N;
                    }else{
                        noiselevel_n = NOISE_MIN_N;
                    }

                    // Samples inside the band extend the quiet run and update its extremes; one
                    // sample outside it restarts the run and clears the sums.
                    if (recordbuf.get(j) <= noiselevel_p && recordbuf.get(j) >= noiselevel_n) {
                        silent_count++;

					/*
					 * use the the sum of all abs values of diff_temp, instead of mean
					 */
                        diff_sum += Math.abs(diff_temp);
                        if (diff_max_p < diff_temp) {
                            diff_max_p = diff_temp;
                        }

                        if (diff_max_n > diff_temp) {
                            diff_max_n = diff_temp;
                        }

                    } else {
                        silent_count = 0;
                        diff_sum = 0;
                        diff_max_p = 0;
                        diff_max_n = 0;
                    }

                    if (recordbuf.get(j) > pkt_max) {	//是什麼信號
                        pkt_max = recordbuf.get(j);
                    }

                    if (recordbuf.get(j) < pkt_min) {
                        pkt_min = recordbuf.get(j);
                    }
                } else {
                    break;
                }
            }

            // Drops exactly the j samples scanned; if the scan broke because silence was found,
            // the rest stay in recordbuf for the decoding phase on the next call.
            clearListRange(recordbuf,0,j);

            pkt_max_array[pktCount] = pkt_max;
            pkt_min_array[pktCount] = pkt_min;

            // Runs once every 44 scan passes, after pktCount has stepped through slots 0 to 43.
            if (pktCount >= (PKT_PER_SEC-1)) {
                if (initialTime >= 0) {
                    max_p_signal = pkt_max_array[0]; //get max point in signal
                    min_p_signal = pkt_max_array[0];
                    max_n_signal = pkt_min_array[0];
                    min_n_signal = pkt_min_array[0];

                    // Slides a window over two adjacent passes (kk and kk+1), giving 43 windows;
                    // because each window starts at 0, its maximum is never below 0 and its
                    // minimum never above 0.
                    for (int kk = 0; kk < (PKT_PER_SEC-1); kk++) { //kk-loop
                        if (mReadThread != null && !mReadThread.isAlive()) {
                            return;
                        }
                        block_max_array[kk] = 0;
                        block_min_array[kk] = 0;
                        for (int ik = 0; ik < 2; ik++) {
                            if (mReadThread != null && !mReadThread.isAlive()) {
                                return;
                            }
                            if (block_max_array[kk] < pkt_max_array[kk + ik]) {
                                block_max_array[kk] = pkt_max_array[kk + ik];
                            }

                            if (block_min_array[kk] > pkt_min_array[kk + ik]) {
                                block_min_array[kk] = pkt_min_array[kk + ik];
                            }
                        }
                        // get max / min in a sec
                        if (max_p_signal < block_max_array[kk]) {
                            max_p_signal = block_max_array[kk];
                        }

                        // min_p_signal ends as the quietest window's positive peak and
                        // min_n_signal as the quietest window's negative peak, so the noise level
                        // follows the calmest stretch rather than the loudest.
                        if (min_p_signal > block_max_array[kk]) {
                            min_p_signal = block_max_array[kk];
                        }

                        if (max_n_signal > block_min_array[kk]) {
                            max_n_signal = block_min_array[kk];
                        }

                        if (min_n_signal < block_min_array[kk]) {
                            min_n_signal = block_min_array[kk];
                        }
                    }

                    // Example: min_p_signal 1000 and min_n_signal -800 give noiseStd_P 1250,
                    // noiseStd_N -1050, and envNoise (1250 + 1050 - 500) / 2 = 900.
                    noiseStd_P = min_p_signal + 250;  //縮小空間

                    if (noiseStd_P > 10000) {
                        noiseStd_P = 10000;
                    }
                    noiseStd_N = min_n_signal - 250;  //縮小空間

                    if (noiseStd_N < -10000) {
                        noiseStd_N = -10000;
                    }

                    envNoise = (int)((noiseStd_P - noiseStd_N-500)/2);    //取得平均噪音

                    if (envNoise == 10000) {
                        SNR = 1;

                    } else {  //無奇異值
                        // Integer division, so with max_p_signal 4000 and envNoise 900 the stored
                        // SNR is 4, not 4.44.
                        SNR = (int) (max_p_signal / envNoise);
                    }
                } else {//initialTime < 0
                    initialTime += 1;
                }

                pktCount = 0;

                missCount += 1;

            }else{  //pktCount < number of packets
                pktCount += 1;
            }

            /**
             * start decode only when "silent" signal lasts more than SILENT_TIME points
             */
            if (silent_count > SILENT_TIME) {
                detectStart = true;
                pktCount = 0;
                silent_count = 0;

                // diff_sum holds the absolute values of the quiet run, so this is its mean
                // magnitude over SILENT_TIME samples.
                diff_mean = diff_sum/(double)SILENT_TIME;

                noiseStd_P = diff_max_p + 250;  //縮小空間

                noiseStd_N = diff_max_n - 250;  //縮小空間

                if (noiseStd_P > 10000) {
                    noiseStd_P = 10000;
                }

                if (noiseStd_N < -10000) {
                    noiseStd_N = -10000;
                }

                envNoise = (int)((noiseStd_P - noiseStd_N-500)/2);

                if (missCount == 0) {
                    SNR = 20;
                }

                if (diff_mean < DIFF_P_MIN) {
                    diff_mean = NOISE_MIN_P;
                }
            }
        } else {   //detectStart == true
            //reaches the condition for abrupt change ( 讓peak更突出）
            if (diff_max_p  < DIFF_P_MIN) {
                // Clamping to at least ±200 keeps the edge threshold at -2000 or below, so small
                // noise floors cannot make ordinary ripple count as an edge.
                diff_max_p = DIFF_P_MIN;
            }
            if (diff_max_n > DIFF_N_MIN) {
                diff_max_n = DIFF_N_MIN;
            }

            // The 57-sample margin keeps every index read below (up to clock_move + 2 = 38) inside
            // recordbuf; the loop also ends when the reader thread has been stopped.
            while (recordbuf.size() > (POINT_PER_BIT + 20) && (mReadThread == null || mReadThread.isAlive())) {
                if (!clockSync) {
                    // Second difference of the first three samples. Example: 1000, -500, -700 give
                    // -500 - 700 - 2000 = -3200, below a -2000 threshold, so it counts as an edge.
                    diff_energy = recordbuf.get(1) + recordbuf.get(2) - recordbuf.get(0) * 2;
                    if(diff_max_temp > diff_energy){
                        diff_max_temp = diff_energy;
                    }
                    if (diff_energy < 0 && diff_energy < (diff_max_n * edge_1)) {	//bit 邊緣
                        // The edge found while unsynced becomes bit 1 of the byte; skipping half a
                        // bit (18 samples) puts the next scan in the middle of the following bit
                        // period.
                        clockSync = true;
                        bit_num = bit_num + 1;

                        if(!trigger_flag )
                            trigger_flag = true;

                        // Removes the oldest 1500 samples of the debug capture, but only when at
                        // least 1500 are present.
                        clearListRange(triggerBuffer, 0, 1500);	//去掉前置音計算
                        clearListRange(recordbuf, 0, onemove);
                    } else {
                        // Steps two samples at a time while hunting for the first edge.
                        clearListRange(recordbuf, 0, 2);
                    }

                } else { //clockSync == true
                    flag_one = 0;
                    flag_bit = 0;
                    int clock_move;
                    // The loop ends at the first edge or after 37 positions; because the increment
                    // runs before the condition is checked, clock_move ends one past the position
                    // where the edge was found.
                    for (clock_move = 0; (flag_one == 0) & (flag_bit == 0)
                            & (clock_move < POINT_PER_BIT); clock_move++) {
                        if (mReadThread != null && !mReadThread.isAlive()) {
                            return;
                        }
                        yn1 = recordbuf.get(clock_move + 1);
                        yn2 = recordbuf.get(clock_move + 2);
                        diff_energy = yn1 + yn2 - recordbuf.get(clock_move) * 2;
                        if (diff_energy < 0 && diff_energy < (diff_max_n * edge_1)) {
                            flag_one = 1;
                        }
                    }

                    // An edge inside the bit period is a 1, and its absence is a 0; only bit slots
                    // 1 to 8 are stored, so slot 9 is read but discarded.
                    if (flag_one == 1) {
                        if ((bit_num >= 1) && (bit_num <= 8)) {	//bit order
                            decodeBit.add((byte)1);   //收到的音頻 頭8bits (decodeBit) 會去排除第1個8bits(preamble bit)
                            decode_num = decode_num + 1;
                        }

                        if (bit_num == 0) {
                            clearListRange(recordbuf, 0, onemove + clock_move);
                        } else {
                            // An early edge (clock_move below 28) realigns the clock by skipping
                            // past it plus half a bit; a late edge keeps the fixed 37-sample step
                            // so the clock does not drift forward.
                            if (clock_move < 28) {
                                clearListRange(recordbuf, 0, onemove + clock_move);
                            } else {
                                clearListRange(recordbuf, 0, POINT_PER_BIT);
                            }
                        }
                        bit_num++;
                    } else {   //flag_one == 0
                        if ((bit_num >= 1) && (bit_num <= 8)) {
                            decodeBit.add((byte)0);
                            decode_num = decode_num + 1;
                        }
                        // In slot 0 a missing edge leaves bit_num at 0, so the decoder waits there
                        // for the next edge before starting a new byte.
                        if(bit_num > 0){
                            bit_num++;
                        }
                        clearListRange(recordbuf, 0, POINT_PER_BIT);
                    }

                    // Slots cycle 0 to 9: slot 9 moves bit_num to 10, which resets it to 0.
                    if (bit_num > 9) {
                        bit_num = 0;
                    }

                    if (decodeBit.size() >= 8) { //8 bits = 1 byte
                        byte byte_convert = 0;
                        for (int ij = 0; ij < 8; ij++) {
                            if (mReadThread != null && !mReadThread.isAlive()) {
                                return;
                            }
                            // The first stored bit is the least significant. Example: bits
                            // 1,0,0,0,1,0,1,0 give 1 + 16 + 64 = 81 = 0x51.
                            byte_convert = (byte)((decodeBit.get(ij) << ij)	//Integer type
                                    + byte_convert);
                        }

                        decodeByteArray.add(byte_convert);

                        //remove decoded bits
                        clearListRange(decodeBit, 0, 8);
                        decode_num = decode_num - 8;

                        // Only the first byte of a packet is checked against the header; a
                        // mismatch drops all buffered bits, bytes and samples and returns to
                        // silence detection.
                        if (!headerMatch) {

                            if (decodeByteArray.get(0) == TDBUS_HEADER) {

                                headerMatch = true;

                            } else { //Header Mismatch
                                HdErrCount++;

                                //reset variables
                                clearListRange(decodeBit, 0, decodeBit.size());
                                clearListRange(decodeByteArray, 0, decodeByteArray.size());
                                clearListRange(recordbuf, 0, recordbuf.size());
                                detectStart = false;
                                clockSync = false;
                                bit_num = 0;
                                decode_num = 0;

                            }

                        } else if (decodeByteArray.size() == 8) {  //for SpO2  0x51

                            // Each listener gets its own list copy, so clearing decodeByteArray
                            // afterwards does not change what it received.
                            if (DigitUtil.confirmCheckSum(decodeByteArray)) {
                                decodeByteBuf.clear();
                                decodeByteBuf.addAll(decodeByteArray);

                                List<Byte> sendBuff = new ArrayList<Byte>();
                                sendBuff.addAll(decodeByteArray);
                                mHandler.onReceiveCommand(sendBuff);
                            } else {
                                List<Byte> sendBuff = new ArrayList<Byte>();
                                sendBuff.addAll(decodeByteArray);
                                // On checksum failure the eight bytes are still sent, with 0x02
                                // appended, so the listener receives nine bytes.
                                sendBuff.add((byte) 0x02);
                                mHandler.onReceiveCommand(sendBuff);
                            }
                            //Reset variable
                            clearListRange(decodeBit, 0, decodeBit.size());
                            clearListRange(decodeByteArray, 0, decodeByteArray.size());
                            clearListRange(recordbuf, 0, recordbuf.size());
                            detectStart = false;
                            clockSync = false;
                            headerMatch = false;
                            bit_num = 0;
                            decode_num = 0;
                            // Leaves the decode loop, since recordbuf has just been emptied and
                            // the next packet must be preceded by fresh silence.
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * IIR filter performed as pre-processing
     */
    private List<Short> preProcess(short[] inputBuf, int frameSize) {   //frameSize = number of samples to process
        List<Short> dspSignal = new ArrayList<Short>();

        double [] iir_b = new double [3];
        double [] iir_a = new double [3];


        if(NOTCH_FILTER){
            // IIR low pass filter
            iir_b[0] = 0.8704;
            iir_b[1] = 1.7214;
            iir_b[2] = 0.8704;

            iir_a[0] = 1;
            iir_a[1] = 1.7214;
            iir_a[2] = 0.7409;
        }

        for (int i = 0; i < frameSize; i++) {
            // Shifting the histories before adding the new sample keeps index 2 as the current
            // value and index 0 as the oldest.
            buffer_x[0] = buffer_x[1];
            buffer_x[1] = buffer_x[2];
            buffer_x[2] = (double)inputBuf[i];

            buffer_y[0] = buffer_y[1];
            buffer_y[1] = buffer_y[2];

            buffer_y[2] = iir_b[0] * buffer_x[2] + iir_b[1] * buffer_x[1]
                    + iir_b[2] * buffer_x[0] - iir_a[1] * buffer_y[1]
                    - iir_a[2] * buffer_y[0];
            dspSignal.add((short)Math.floor(buffer_y[2]+0.5));
        }

        return dspSignal;
    }

    /**
     * 移除列表单位
     * @param list 集合
     * @param start 開始位置
     * @param length 長度
     * @return true if the range was removed
     */
    private boolean clearListRange(Object list,int start,int length){
        boolean result = false;
        if((start < 0) || (length <= 0)){
            return result;
        }
        // Type arguments are erased at runtime, so both checks compare against plain ArrayList and
        // any ArrayList matches the first; other List classes are not changed.
        if(list.getClass().equals(new ArrayList<Byte>().getClass())){
            List<Byte>tmpList = (List<Byte>)list;
            if(tmpList.size() > (start + length -1)){
                result = true;
                tmpList.subList(start,start + length).clear();
            }
        }
        else if(list.getClass().equals(new ArrayList<Short>().getClass())){
            List<Short>tmpList = (List<Short>)list;
            if(tmpList.size() > (start + length -1)){
                result = true;
                tmpList.subList(start,start + length).clear();
            }
        }
        return result;
    }

    /**
     * 添加信息到末尾, keeping at most max_length elements in dest
     */
    private boolean addToListEnd(List<Short> dest,List<Short> sour,int start,int length,int max_length){
        boolean result = false;
        if(sour == null){
            return result;
        }
        if(dest == null){
            return result;
        }
        if((start < 0) || (length <= 0)){
            return result;
        }
        dest.addAll(sour.subList(start,start + length));
        if(dest.size() > max_length)
        {
            dest.subList(0, dest.size() - max_length).clear();
        }
        result = true;
        return result;
    }

    /**
     * 加载列表到数据
     */
    private boolean addListToArray(short[] dest, List<Short> sour, int start, int length){
        boolean result = false;
        if(sour == null){
            return result;
        }
        if((start < 0) || (length <= 0)){
            return result;
        }
        for(int i =0 ;i < length; i++){
            dest[i] = sour.get(start + i);
        }
        result = true;
        return result;
    }

    /**
     * 加載数据到列表
     */
    private boolean addArrayToList(List<Short> dest, short[] sour, int start, int length){
        boolean result = false;
        if(dest == null){
            return result;
        }
        if((start < 0) || (length <= 0)){
            return result;
        }
        for(int i =0 ;i < length; i++){
            dest.set(i,sour[start + i]);
        }
        result = true;
        return result;
    }


    /**
     * 开启读取
     */
    public void startRead(){
        if(mReadThread == null){
            mReadThread = new ReadThread();
            mReadHandler = new ReadHandler();
            mReadThread.start();
        }
    }

    /**
     * 添加数据
     * @param data
     */
    public void addData(short[] data){
        if(mReadThread != null){
            while(mReadThread.isSync()){
                Thread.yield();
            }
            mReadThread.setData(data);
        }
    }

    /**
     * 停止读取
     */
    public void stopRead(){
        if(mReadThread != null){
            mReadThread.stopRun();
        }
    }

    private class ReadThread extends Thread{

        /**
         * Raised while the queue is being changed; addData and run both spin on it before touching
         * the queue.
         */
        private volatile boolean sync = false;
        private volatile boolean isReading = true;
        private List<short[]> mDatas;
        public ReadThread() {
            super();
            mDatas = new ArrayList<short[]>();
        }

        public boolean isSync(){
            return sync;
        }

        public void stopRun(){
            isReading = false;
        }

        /**
         * Synchronized with getData, so adding and removing from the list cannot overlap.
         */
        public synchronized void setData(short[] data){
            sync = true;
            mDatas.add(data);
            sync = false;
        }

        /**
         * Takes the oldest queued frame, giving first-in, first-out processing.
         */
        private synchronized short[] getData(){
            short[] ss;
            sync = true;
            if(mDatas.size() == 0){
                ss = null;
            }
            else{
                ss = mDatas.get(0);
                mDatas.remove(0);
                sync = false;
            }
            return ss;
        }



        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            while(isReading){
                if(mDatas.size() > 0){
                    while(sync){
                        Thread.yield();
                    }
                    short[] data = getData();
                    if(data != null){
                        soundDecode(data, data.length);
                    }

                }

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Sent after the loop ends, so the stop reaches the handler's thread, and the
            // references are cleared there, only once decoding has finished.
            mReadHandler.sendEmptyMessage(MESSAGE_STOP_THREAD);
        }

    }

    private class ReadHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_STOP_THREAD:
                    mReadThread = null;
                    mReadHandler = null;
                    break;

                default:
                    break;
            }
        }
    }


}
