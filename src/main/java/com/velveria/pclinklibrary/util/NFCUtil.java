/*
 * Helpers that let an Android activity work with NFC tags: check the adapter, set up
 * foreground-dispatch filters, read and write 4-byte blocks of NfcV tags, write NDEF text
 * messages, classify a tag's type and ping it. A discovered-tag intent goes to techDiscovered,
 * which checks for NfcV and starts readBlock; techWrite does the same for writeBlock. Each block
 * job runs on an AsyncTask through stnfcm24LRBasicOperation, and its results go to the caller's
 * onResult listener. The two instance methods at the end build raw read-multiple-block frames and
 * split long reads into 32-block sectors. No mutable state is shared; only the TAG and DEBUG
 * constants are.
 */
package com.velveria.pclinklibrary.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.velveria.pclinklibrary.nfcv.stnfcm24LRBasicOperation;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class NFCUtil {
	private static final String TAG = NFCUtil.class.getSimpleName();
    /**
     * Only gates the hex dump that subReadBlock logs after a successful read.
     */
    private static final boolean DEBUG = true;
    
    /**
     * Callbacks for block jobs; they are invoked from the AsyncTask background thread, so UI work
     * must be posted to the main thread. getData gets each read byte as an unsigned value from 0
     * to 255, plus the count. setData gets the index of each 4-byte chunk written, setDataFailed
     * gets the index of the first chunk that failed, and setDataFinished follows every write loop,
     * including one that failed.
     */
    public interface onResult{
    	void getData(int[] data, int size);
    	void setData(int size);
    	void setDataFinished();
    	void setDataFailed(int offset);
    }
     
    /**
     * Returns the default adapter, or null when the device has none. When the adapter exists but
     * is disabled, it opens the wireless settings screen and still returns the adapter, so the
     * caller must check isEnabled again later, for example on resume.
     */
    public static NfcAdapter checkNFCFunction(Activity activity){
    	// Check whether NFC functionality is enabled
    	NfcAdapter aNFCAdapter = NfcAdapter.getDefaultAdapter(activity); 
    	if (aNFCAdapter == null) { 
    		aNFCAdapter = null;
    	}else{
    		if(!aNFCAdapter.isEnabled()){
    			//Show setting screen to let user can turn on NFC
    			Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
    			activity.startActivity(intent);
    		}
    	}
    	return aNFCAdapter;
    }
    
    /**
     * True only when an adapter exists and is disabled. A device without NFC also gives false, so
     * false cannot tell "enabled" from "absent".
     */
    public static boolean needOpenNFCFunction(Activity aAppContext){
    	boolean ret = false;
    	// Check whether NFC functionality is available but disabled
    	NfcAdapter aNFCAdapter = NfcAdapter.getDefaultAdapter(aAppContext); 
    	if (aNFCAdapter != null) { 
    		if(!aNFCAdapter.isEnabled()) {
    			ret = true;
    		}
    	}
    	return ret;
    }
    
    /** 
     * @brief Function used to initialise the NFC List of Intent Filter 
     * @param aAppContext activity receiving the dispatched intents
     * @param intentFilters array of at least three entries that receives the filters
     * @return PendingIntent for foreground dispatch
     */
    public static PendingIntent initNFC( Activity aAppContext,IntentFilter intentFilters[]) 
    { 
        //For foreground dispatch of intents
    	PendingIntent pending = PendingIntent.getActivity(aAppContext, 0, new Intent(aAppContext, aAppContext.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

    	// The variable named tech holds the TAG_DISCOVERED action and the one named tag holds
    	// TECH_DISCOVERED; only the NDEF filter gets a MIME type.
    	IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED); 
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED); 
        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED); 
        
        // Filter for text plain
         try { 
        	 // The MIME type is a constant, and a MalformedMimeTypeException from it is swallowed.
        	 ndef.addDataType("text/plain");    
           } catch (IntentFilter.MalformedMimeTypeException e) {} 
           // The caller's array needs at least three slots, or these stores throw
           // ArrayIndexOutOfBoundsException. The order is NDEF, tag-discovered, tech-discovered.
           intentFilters[0] = ndef; 
           intentFilters[1] = tech; 
           intentFilters[2] = tag;
           return pending;
    }
    
    /** 
     * @brief TAG/TECH discovered. Called when android system discovered available 
     * TAG/TECH; reads the requested blocks when the tag supports NfcV 
     */ 
    public static void techDiscovered(Context aAppContext, Intent aIntent, int offset, int size, onResult listener) 
    { 
         final String action = aIntent.getAction();
         String[] targetTechList;

        // NDEF_DISCOVERED intents, tags without NfcV and a missing EXTRA_TAG all return without
        // calling the listener.
        if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) { 
        	aIntent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
    		   
        	final Tag tag = aIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        	if(tag == null){
        		return;
        	}
        
        	boolean isNfcV = false;
        	targetTechList = tag.getTechList();
        	String stringTechName = NfcV.class.getName();
        	// Tech names are compared as full class names, e.g. "android.nfc.tech.NfcV", which is
        	// the form getTechList returns.
        	for(String s : targetTechList){
			if(stringTechName.equals(s)) {
				isNfcV = true;
			}
        	}

		// A negative offset or a size of 0 or less also skips the read silently, so no listener
		// callback ever fires.
		if(isNfcV && offset >= 0 && size > 0){
			readBlock(aAppContext, tag, offset, size, listener);
        	}
        } 
    } 

	 
	/**
	 * Same checks as techWrite's read counterpart, but the tag and action string are passed in
	 * directly. A null data array throws NullPointerException at data.length.
	 */
	static public void techWrite(Context aAppContext, Tag tag, String actionType, byte[] uid, int offset, byte[] data, onResult listener) {         
		String[] targetTechList;

	        if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(actionType) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(actionType)) { 
	        	if(tag == null){
	        		return;
	        	}
	        	
	        	boolean isNfcV = false;
	        	targetTechList = tag.getTechList();
	        	String stringTechName = NfcV.class.getName();
	        	for(String s : targetTechList){
				if(stringTechName.equals(s)) {
					isNfcV = true;
	        		}
	        	}

			if(isNfcV && (offset >= 0 && data.length > 0)){
				writeBlock(aAppContext, tag, offset, data, listener);
	        	}
	        } 
	}
    
    /**
     * AsyncTask.execute runs tasks one after another on a single background thread, so queued
     * reads and writes never overlap.
     */
    private static void readBlock(final Context aAppContext, final Tag aTag, final int offset, final int size, final onResult listener) {
    	AsyncTask<Void, Void, Void> backgroundTask = new AsyncTask<Void, Void, Void>() { 
    		@Override
    		protected Void doInBackground(Void... aArgs) { 
    			subReadBlock(aAppContext, aTag, offset, size, listener);
    			return null; 
    		} 
    	}; 
    	backgroundTask.execute();
    }
    
    private static void subReadBlock(final Context aAppContext, final Tag aTag, final int offset, final int size, final onResult listener){
        // size counts bytes and a block is 4 bytes, so the remainder is dropped: a size of 10
        // reads 2 blocks (8 bytes), and a size of 3 reads none.
        int nbBlockToRead = size / 4;

        // offset is a block address, encoded as two bytes by Helper.
        byte[] addressStart = Helper.ConvertIntTo2bytesHexaFormat(offset);
        byte[] Numberofblocktoread = Helper.ConvertIntTo2bytesHexaFormat(nbBlockToRead);

        // A fixed two-byte memory size, turned into the hex string that m24LRReadBasicOp takes.
        byte[] MemSize = new byte[]{(byte) 0x7, (byte) 0xFF};
        String tmpmemsize = Helper.ConvertHexBytesToString(MemSize, MemSize.length);

        stnfcm24LRBasicOperation bop = new stnfcm24LRBasicOperation(aAppContext);
        // Only a return value of 0 delivers data. Any other result ends the method with no
        // callback and no log.
        if(bop.m24LRReadBasicOp(aTag, addressStart, Numberofblocktoread, tmpmemsize) == 0){
        	
        	// Index 0 of the answer is skipped, so result is one shorter. Masking with 0xFF turns
        	// signed bytes into 0–255, e.g. (byte)0xF3 becomes 243, not -13.
        	int[] result = new int[bop.ReadMultipleBlockAnswer.length - 1];
        	for(int i = 1; i < bop.ReadMultipleBlockAnswer.length; i++){
        		result[i - 1] = bop.ReadMultipleBlockAnswer[i] & 0xFF;
        	}
        	listener.getData(result, result.length);
        	
            if(result.length > 0){
            	StringBuilder sb = new StringBuilder();
            	// Eight values per line, each line prefixed with its starting index in hex. With
            	// 20 values the lines start at 0000, 0008 and 0010, and the last line holds 4
            	// values because the inner bound stops at the end.
            	for(int i = 0; i < result.length; i += 8){
            		 sb.append(String.format("Addr  %04x:", i));
            		 
            		 for(int j = 0; j < 8 && (i + j < result.length + 0); j++){
            			 sb.append(String.format("  %02x", result[i + j]));
            		 }
            		 sb.append(System.getProperty("line.separator"));
            	}
            	if (DEBUG) Log.i(TAG, sb.toString());
            }           
            return;
        }
    }
    
    private static void writeBlock(final Context aAppContext, final Tag aTag, final int offset, final byte[] data, final onResult listener) {
    	AsyncTask<Void, Void, Void> backgroundTask = new AsyncTask<Void, Void, Void>() { 
    		@Override
    		protected Void doInBackground(Void... aArgs) { 
    			subWriteBlock(aAppContext, aTag, offset, data, listener);
    			return null; 
    		} 
    	}; 
    	backgroundTask.execute();
    }
    
    //use four byte per time
    private static void subWriteBlock(final Context aAppContext, final Tag aTag, final int offset, final byte[] data, final onResult listener) {
        // Only whole 4-byte chunks are written: 10 bytes give 2 blocks, and the last 2 bytes are
        // ignored.
        int counts = data.length / 4;

        stnfcm24LRBasicOperation bop = new stnfcm24LRBasicOperation(aAppContext);
        for(int i = 0; i < counts; i++){
        	 // Chunk i goes to block offset + i and takes bytes i*4 to i*4+3.
        	 byte[] addressStart = Helper.ConvertIntTo2bytesHexaFormat(offset + i);
        	 byte[] dataToWrite = Arrays.copyOfRange(data, i * 4, i * 4 + 4);
        	 // On a nonzero result the loop stops after setDataFailed(i); the chunks before i stay
        	 // written on the tag.
        	 if(bop.m24LRWriteBasicOp(aTag, addressStart, dataToWrite) != 0){
                 listener.setDataFailed(i);
                 break;
        	 }
        	 listener.setData(i);
        }
        // Reached after both success and failure, so a failing write reports setDataFailed and
        // then setDataFinished.
        listener.setDataFinished();
    }
    
    /** 
     * @brief Write a message to a tag using pre-formatted (ie NDEF) 
     * technology, or format the tag with the message 
     * @param aDebug show toasts describing the result
     * @return boolean true if written with no error, otherwise false 
     */ 
     public static boolean writeTag(final Activity aAppContext,  final NdefMessage message, Tag mTag, final boolean aDebug) { 
       // The serialized length is what gets compared with the tag's getMaxSize below.
       int size = message.toByteArray().length; 
       int blocks = size / 4;
       
      try { 
        // An already-formatted NDEF tag is written directly. Otherwise the tag is formatted with
        // the message, and a tag with neither technology returns false.
        Ndef ndef = Ndef.get(mTag);
        if (ndef != null) { 
          try {
          ndef.connect(); 
            
          if (!ndef.isWritable()) { 
            if (aDebug) toast(aAppContext, "Tag is read-only."); 
            return false; 
          }
          if (ndef.getMaxSize() < size) { 
            if (aDebug) toast(aAppContext, "Tag capacity is " + ndef.getMaxSize() + " bytes, message is " + size + " bytes."); 
            return false; 
          }
          ndef.writeNdefMessage(message); 
          if (aDebug) toast(aAppContext, "Wrote message to pre-formatted tag.");
          return true; 
          } finally {
            // Runs on every return and exception path, so the connection is released even when the
            // method returns early.
            closeQuietly(ndef);
          }
        }
        else { 
          NdefFormatable format = NdefFormatable.get(mTag); 
          if (format != null) { 
            try { 
              format.connect(); 
              format.format(message); 
              if (aDebug) toast(aAppContext, "Formatted tag and wrote message"); 

              return true; 
            } catch (IOException e) { 
              if (aDebug) toast(aAppContext, "Failed to format tag."); 
              return false; 
            } finally {
              closeQuietly(format);
            }
          }
          else { 
            if (aDebug) toast(aAppContext, "Tag doesn't support NDEF."); 
            return false; 
          } 
        } 
      } catch (Exception e) { 
        if (aDebug) toast(aAppContext, "Failed to write tag"); 
      } 
        
      // Reached only after the outer catch; every other path returns earlier.
      return false;  
    } 

     public static NdefMessage getStringAsNdef(String aMessage){
    	 // getBytes uses the platform default charset. The record is a MIME-media record of type
    	 // text/plain with an empty ID.
    	 byte[] textBytes    = aMessage.getBytes(); 
         NdefRecord  textRecord  = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0], textBytes); 
         NdefMessage msg = new NdefMessage(new NdefRecord[] {
            textRecord
        });
         return msg;
     }
     
    /** 
     * @brief Shows a short toast with the given text 
     */ 
    public static  void toast(Activity aAppContext, String text) { 
      // Toast needs a thread with a Looper, so call this from the main thread. writeTag calls it
      // directly.
      Toast.makeText(aAppContext, text, Toast.LENGTH_SHORT).show(); 
    }

    /**
     * Close errors are ignored so that, inside the finally blocks, they cannot replace the
     * method's result or exception.
     */
    private static void closeQuietly(TagTechnology tech) {
      try {
        tech.close();
      } catch (IOException e) {
      }
    }

    /**
     * The categories decodeTagType can return; UNKNOWN is the default when nothing matches.
     */
    public static enum NfcTagTypes {

   	 NFC_TAG_TYPE_UNKNOWN,

   	 NFC_TAG_TYPE_1,

   	 NFC_TAG_TYPE_2,

   	 NFC_TAG_TYPE_3,

   	 NFC_TAG_TYPE_4A,

   	 NFC_TAG_TYPE_4B,

   	 NFC_TAG_TYPE_A,

   	 NFC_TAG_TYPE_B,

   	 NFC_TAG_TYPE_F,

   	 NFC_TAG_TYPE_V,  

   	};
   	
   	/**
   	 * Checks Ndef first and compares its type string. Type 4 is split by NfcA or NfcB in the tech
   	 * list, and any other NDEF type maps to V only when NfcV is present. Without Ndef, IsoDep is
   	 * split into 4A or 4B; otherwise the raw techs are tried in the order A, B, F, V. For example,
   	 * a non-NDEF tag listing NfcA and MifareUltralight gives TYPE_A, and a type 4 tag with neither
   	 * NfcA nor NfcB stays UNKNOWN.
   	 */
   	private static NfcTagTypes decodeTagType (Tag pTag)
    {
      // Define the prefix android.nfc.tech
   	 String nfcTechPrefixStr = "android.nfc.tech."; 

   	 NfcTagTypes lType = NfcTagTypes.NFC_TAG_TYPE_UNKNOWN;
   	 List<String> lTechList = Arrays.asList(pTag.getTechList());
	// Check for Ndef Technology
   	Ndef lNdefTag = Ndef.get (pTag);
      if (lNdefTag != null)
   	{
   	     if (lNdefTag.getType().equals("org.nfcforum.ndef.type1"))
   	     {
   	    	 lType = NfcTagTypes.NFC_TAG_TYPE_1;
   	     }

   	    else if (lNdefTag.getType().equals("org.nfcforum.ndef.type2"))
   	    {
   	         lType = NfcTagTypes.NFC_TAG_TYPE_2;
   	    }
   	    	          
   	    else if (lNdefTag.getType().equals("org.nfcforum.ndef.type3"))
   	    {
   	    	lType = NfcTagTypes.NFC_TAG_TYPE_3;
   	    }
   	    	          
   	    else if (lNdefTag.getType().equals("org.nfcforum.ndef.type4"))
   	    {
   	    	// We have to distinguish between Type4A and Type4B tag
   	    	if (lTechList.contains(nfcTechPrefixStr+"NfcA"))
   	       {
   	    		lType = NfcTagTypes.NFC_TAG_TYPE_4A;
   	    	}

   	    	else if (lTechList.contains(nfcTechPrefixStr+"NfcB"))
   	       {
   	            	 lType = NfcTagTypes.NFC_TAG_TYPE_4B;  
   	       }
   	     }	    	          
   	    else if (lTechList.contains(nfcTechPrefixStr+"NfcV"))
   	    {
   	    	lType = NfcTagTypes.NFC_TAG_TYPE_V;
   	     }
   	}
   	// Judge for IsoDep Technology (either Type4A or Type4B)
   	else{      
   	    IsoDep lIsoDepTag = IsoDep.get (pTag);

   	    if (lIsoDepTag != null)
   	    {
   	    	if (lTechList.contains(nfcTechPrefixStr+"NfcA"))
   	       {
   	    		lType = NfcTagTypes.NFC_TAG_TYPE_4A;
   	    	}

   	    	else if (lTechList.contains(nfcTechPrefixStr+"NfcB"))
   	       {
   	    		lType = NfcTagTypes.NFC_TAG_TYPE_4B;
   	    	}
   	    }
   	    else
   	    {
   	    	// Technologies are checked in the order NFC-A, NFC-B, NFC-F, NFC-V
   	      if (lTechList.contains(nfcTechPrefixStr+"NfcA"))
   	       {
   	    	  lType = NfcTagTypes.NFC_TAG_TYPE_A; 
   	    	}

   	    	else  if (lTechList.contains(nfcTechPrefixStr+"NfcB"))
   	       {
   	    			lType = NfcTagTypes.NFC_TAG_TYPE_B;
   	    	}
   	    	else  if (lTechList.contains(nfcTechPrefixStr+"NfcF"))
   	       {
   	   	     lType = NfcTagTypes.NFC_TAG_TYPE_F; 
   	    	}

   	    	else  if (lTechList.contains(nfcTechPrefixStr+"NfcV"))
   	       {
   	    		    lType = NfcTagTypes.NFC_TAG_TYPE_V; 
   	    	}
   	     

   	     }
   	}	     
      
      return lType;
      
   }
   	 /**
   	  * Succeeds when a connect works. It uses IsoDep for 4A, NfcV for V, and otherwise Ndef or
   	  * NdefFormatable. If IsoDep.get or NfcV.get returns null, control falls through to the Ndef
   	  * path, and a tag with neither Ndef nor NdefFormatable gives false. connect is blocking I/O.
   	  */
   	 public static boolean pingTag(Tag pTag){
  		boolean ret = true;
  		Ndef lNdefTag = Ndef.get(pTag);
  		IsoDep lIsoDepTag;
  		NfcV lNfcvTag;
  		NfcTagTypes lType = decodeTagType (pTag);
  		if(lType == NfcTagTypes.NFC_TAG_TYPE_4A)
  		{
  			lIsoDepTag = IsoDep.get(pTag);
  			if(lIsoDepTag != null)
  			{
  				try 
  				{
  					// Closing first drops any earlier connection of this object, so connect starts
  					// fresh; the object is closed again on every path.
  					lIsoDepTag.close();
  					lIsoDepTag.connect();
  					if(lIsoDepTag.isConnected()){
  						lIsoDepTag.close();
  					}
  					else
  					{
  						lIsoDepTag.close();
  						ret = false;;
  					}
  				} catch (IOException e) 
  				{
  					Log.d(TAG, "IOException while Tag Ping !");
  					ret = false;;
  			    }
  				return ret;
  			}
  		}
   		if(lType == NfcTagTypes.NFC_TAG_TYPE_V)
   		{
   			lNfcvTag = NfcV.get(pTag);
  			if(lNfcvTag != null)
  			{
  				try {
   					lNfcvTag.close();
  					lNfcvTag.connect();
  					if(lNfcvTag.isConnected()){
  						lNfcvTag.close();
  					}
  					else
  					{
  						lNfcvTag.close();
  						ret = false;;
  					}
  				} catch (IOException e) {
  					Log.d(TAG, "IOException while Tag Ping !");
  					ret = false;;
  				}
  				return ret;
  			}
  		}
  		if (lNdefTag == null)
  		{
  			NdefFormatable lNdefFormatable = NdefFormatable.get(pTag);
  			if(lNdefFormatable !=null)
  			{
  				try 
  				{
  					lNdefFormatable.close();
  					lNdefFormatable.connect();
  					if(lNdefFormatable.isConnected()){
  						lNdefFormatable.close();
  		  			}
  					else{
  						lNdefFormatable.close();
  						ret = false;;
  					}  			
  				} catch (IOException e) {
  					Log.d(TAG, "IOException while Tag Ping !");
  					ret = false;;
  				}
  			}
  			else 
  			{
  				ret = false;;
  			}
  		}
  		else
  		{
  			try {
  				lNdefTag.close();
  				lNdefTag.connect();
  				if(lNdefTag.isConnected()){
  					lNdefTag.close();
  	  			}
  				else{
  					lNdefTag.close();
  					ret = false;;
  				}
  			} catch (IOException e) {
  				Log.d(TAG, "IOException while Tag Ping !");
  				ret = false;;
  			}
  		}
  		return ret;
  	}
   	 
   	/**
   	 * Reads any number of blocks by calling SendReadMultipleBlockCommand once per 32-block sector.
   	 * It returns a status byte followed by exactly the requested blocks' bytes, or the raw answer
   	 * of a failing call with its first byte set to 0x01.
   	 */
   	public byte[] SendReadMultipleBlockCommandCustom2(Tag myTag, byte[] StartAddress, byte[] bNbOfBlockToRead, boolean BasedOnTwoBytesAddress, boolean isAddressModeNeeded,String MemorySize) {
		byte[] temp;
		boolean checkCorrectAnswer = true;
		// this function permits to read more than 32 blocks
		int iNbOfBlockToRead = Helper.Convert2bytesHexaFormatToInt(bNbOfBlockToRead);
		int iStartAddress = Helper.Convert2bytesHexaFormatToInt(StartAddress);
		// Reads run in whole sectors of 32 blocks, so the start is rounded down to a sector
		// boundary. For a start of 70 and 40 blocks, reading begins at 64, two sectors are read
		// ((70 % 32 + 40) / 32 rounded up), and the buffer holds 2 * 128 + 1 = 257 bytes.
		int iAddressStartRead = iStartAddress / 32 * 32;
		int iNumberOfSectorToRead;
			
		// A ceiling division: start 32 with 32 blocks gives (0 + 32) / 32 = 1 sector, and start 32
		// with 33 blocks gives 2.
		if ((iStartAddress % 32 + iNbOfBlockToRead) % 32 == 0)
			iNumberOfSectorToRead = (iStartAddress % 32 + iNbOfBlockToRead) / 32;
		else
			iNumberOfSectorToRead = (iStartAddress % 32 + iNbOfBlockToRead) / 32 + 1;
		
			byte[] bAddressStartRead = Helper.ConvertIntTo2bytesHexaFormat(iAddressStartRead);
			//128 bytes will be readed in each sector
			byte[] AllReadDatas = new byte[(iNumberOfSectorToRead * 32 * 4) + 1];
			byte[] FinalResponse = new byte[(iNbOfBlockToRead * 4) + 1];
			String sMemorySize = MemorySize;
			// The memory-size string is padded to four digits and turned into two bytes, which are
			// compared byte by byte below.
			byte[] bLastMemoryAddress = Helper.ConvertStringToHexBytes(Helper.StringForceDigit(sMemorySize, 4));
			int incrementAddressStart0;
			int incrementAddressStart1;
			// read sector by sector; sectors beyond the last memory address are skipped
		for (int i = 0; i < iNumberOfSectorToRead; i++) {
				// Each sector adds 32 to the low address byte, and whenever the low byte passes 255
				// the excess carries into the high byte.
				incrementAddressStart0 = bAddressStartRead[0] + ((bAddressStartRead[1] & 0xFF) + i * 32) / 256;
				// For example, a start of 224 (0x00E0) with i = 1 gives high byte 0 + (224 + 32) /
				// 256 = 1, and after the adjustment below a low byte of 224 + 32 - 256 = 0, i.e.
				// address 0x0100.
				incrementAddressStart1 = bAddressStartRead[1] + (i * 32) - (incrementAddressStart0 * 256);
				// Java bytes above 0x7F are negative, so 256 is added to recover their unsigned
				// value before the carry is worked out.
				if (bAddressStartRead[0] < 0)
					incrementAddressStart0 = (bAddressStartRead[0]+256) + ((bAddressStartRead[1] & 0xFF) + i * 32) / 256;
				if (bAddressStartRead[1] < 0)
					incrementAddressStart1 = bAddressStartRead[1] + 256 + (i * 32) - (incrementAddressStart0 * 256);
			byte[] bAddressStart = new byte[2];
				// A sector is read if either its low or its high byte is not above the matching
				// last-address byte, compared as signed values. A skipped sector leaves zeros in
				// AllReadDatas.
				if ((incrementAddressStart1 <= bLastMemoryAddress[1])
						|| (incrementAddressStart0 <= bLastMemoryAddress[0])) {
				bAddressStart[0] = (byte) incrementAddressStart0;
				bAddressStart[1] = (byte) incrementAddressStart1;
				// 31 is sent for each 32-block sector, matching the 128 data bytes copied below.
				temp = SendReadMultipleBlockCommand(myTag, bAddressStart, (byte) 31, BasedOnTwoBytesAddress, isAddressModeNeeded);
					// Any nonzero status marks the final result, and a status of 0x01 returns this
					// sector's raw answer at once.
					if (!(temp[0] == 0x00))
					checkCorrectAnswer = false;
					if (temp[0] == 0x01) {
					temp[0] = 0x01;
					return temp;
				}
					// The first sector copies its status byte as well. Later sectors copy only
					// their 128 data bytes. An answer shorter than 129 bytes throws inside the
					// copy and returns with status 0x01.
					if (i == 0) {
					for (int j = 0; j <= (32 * 4); j++) {
							try {
							AllReadDatas[j] = temp[j];
						} catch (Exception e) {
							temp[0] = 0x01;
							return temp;
						}
					}
				} else {
						try {
						for (int j = 1; j <= (32 * 4); j++) {
							AllReadDatas[(i * (32 * 4)) + j] = temp[j];
						}
					} catch (Exception e) {
						temp[0] = 0x01;
						return temp;
					}
				}
			}
		}
			
		// The status is the first sector's status byte when every sector answered 0x00; otherwise
		// it is 0xAF.
		if (checkCorrectAnswer) {
				FinalResponse[0] = AllReadDatas[0];
		} else {
				FinalResponse[0] = (byte) 0xAF;
		}

		int iNbBlockToCopyInFinalReponse = Helper.Convert2bytesHexaFormatToInt(bNbOfBlockToRead);
		// Skips the bytes of the blocks before the requested start. A start of 70 skips 6 * 4 = 24
		// bytes, so FinalResponse[1] takes AllReadDatas[25], the first byte of block 70, since
		// block 64 begins at index 1.
		int iNumberOfBlockToIgnoreInAllReadData = (Helper.Convert2bytesHexaFormatToInt(StartAddress) % 32) * 4;

			for (int h = 1; h <= (iNbBlockToCopyInFinalReponse * 4); h++) {
			FinalResponse[h] = AllReadDatas[h + iNumberOfBlockToIgnoreInAllReadData];
		}

		return FinalResponse;
	}
   	
   	 /**
   	  * Builds one of four frame layouts. Addressed mode puts the tag ID into bytes 2–9 at send
   	  * time, so the ID needs at least 8 bytes. Two-byte addressing sends the address low byte
   	  * first. 0x23 is shared by all four layouts; the first byte differs.
   	  */
   	 public byte[] SendReadMultipleBlockCommand(Tag myTag,	byte[] StartAddress, byte NbOfBlockToRead, boolean BasedOnTwoBytesAddress, boolean isAddressModeNeeded) {
		byte[] ReadMultipleBlockFrame;
		byte[] response = { (byte) 0x01 };

		if (isAddressModeNeeded) {
			if (BasedOnTwoBytesAddress)
				ReadMultipleBlockFrame = new byte[13];
			else
				ReadMultipleBlockFrame = new byte[12];

				if (BasedOnTwoBytesAddress) {
				ReadMultipleBlockFrame[0] = (byte) 0x2a;
				ReadMultipleBlockFrame[1] = (byte) 0x23; // Read Multiple Block command
				ReadMultipleBlockFrame[10] = StartAddress[1];// LSB
				ReadMultipleBlockFrame[11] = StartAddress[0]; // MSB
				ReadMultipleBlockFrame[12] = NbOfBlockToRead;
			} else {
				ReadMultipleBlockFrame[0] = (byte) 0x22;
				ReadMultipleBlockFrame[1] = (byte) 0x23; // Read Multiple Block command
				ReadMultipleBlockFrame[10] = StartAddress[1];// Address
				ReadMultipleBlockFrame[11] = NbOfBlockToRead;
			}
		} else {
			if (BasedOnTwoBytesAddress)
				ReadMultipleBlockFrame = new byte[] { (byte) 0x0a,(byte) 0x23, StartAddress[1], StartAddress[0], NbOfBlockToRead };
			else
				ReadMultipleBlockFrame = new byte[] { (byte) 0x02,(byte) 0x23, StartAddress[1], NbOfBlockToRead };
		}
		// The counter starts at 1, so two failed attempts reach 3 and stop the
		// loop. Only an answer whose first byte is 0x00 or 0x01 ends the loop early.
		int errorOccured = 1;
		while (errorOccured != 0) {
				try {
				// Each attempt gets the NfcV tech again and does its own close, connect,
				// transceive and close.
				NfcV ndefNfcv = NfcV.get(myTag);
				if (isAddressModeNeeded) {
					// The ID bytes are copied in the order getId returns them.
					ReadMultipleBlockFrame[2] = myTag.getId()[0];
					ReadMultipleBlockFrame[3] = myTag.getId()[1];
					ReadMultipleBlockFrame[4] = myTag.getId()[2];
					ReadMultipleBlockFrame[5] = myTag.getId()[3];
					ReadMultipleBlockFrame[6] = myTag.getId()[4];
					ReadMultipleBlockFrame[7] = myTag.getId()[5];
					ReadMultipleBlockFrame[8] = myTag.getId()[6];
					ReadMultipleBlockFrame[9] = myTag.getId()[7];
				}
				
				ndefNfcv.close();
				ndefNfcv.connect();
					response = ndefNfcv.transceive(ReadMultipleBlockFrame);
					closeQuietly(ndefNfcv);
				if (response[0] == 0x00 || response[0] == 0x01)
					errorOccured = 0;
				else
					errorOccured++;
			} catch (Exception ex) {
				errorOccured++;
			}

			if (errorOccured == 3)
				break;
		}
		// Returns the last answer received, which may carry a status other than 0x00 or 0x01 after
		// three attempts, or the initial {0x01} when no transceive returned.
		return response;
	}

}
