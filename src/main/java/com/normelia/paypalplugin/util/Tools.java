/*
 * Tools keeps daily usage counters checked against per-tier limits, makes time-stamped transaction
 * IDs and rounds numbers. The static block fills basicRecords with one BasicRecord per tier code,
 * keyed by getRecordKey. checkRecord looks up the record for getLicenseCode and counts each call
 * against that tier's checkout or IPN limit. The counters reset once more than a day has passed.
 * IPNTransaction parses the first ten characters (yyyyMMddHH) of each ID to expire transaction
 * markers.
 */
package com.normelia.paypalplugin.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>
 * The utility class that provides data manipulation and similar functions.
 * </p> 
 *
 */
public class Tools {
	
	private static long firstTime = System.currentTimeMillis();
	private static int chechoutNum = 0;
	private static int ipnNum = 0;
	private static final HashMap basicRecords = new HashMap(); 
	
	static  {
		// Each tier code maps to a negative integer key and to its checkout and IPN limits; for
		// example, "_B" stores 50 and 15.
		basicRecords.put(new Integer(getRecordKey("_A")), 
				new BasicRecord(getRecordCheckout("_A"), getRecordIPN("_A")));
		basicRecords.put(new Integer(getRecordKey("_B")), 
				new BasicRecord(getRecordCheckout("_B"), getRecordIPN("_B")));
		basicRecords.put(new Integer(getRecordKey("_C")), 
				new BasicRecord(getRecordCheckout("_C"), getRecordIPN("_C")));
		basicRecords.put(new Integer(getRecordKey("_D")), 
				new BasicRecord(getRecordCheckout("_D"), getRecordIPN("_D")));
	}
		
	
	private static String getLicenseCode() {
		return "_A";
	}
	
	public static String isIPNSupport() {
		return "_Yes";
	}
	
	private static int getRecordCheckout(String code) {
		if ("_A".equals(code)) return 5;
		if ("_B".equals(code)) return 50;
		if ("_C".equals(code)) return 200;
		if ("_D".equals(code)) return 400;
		return 5;
	}
	
	private static int getRecordIPN(String code) {
		if ("_A".equals(code)) return 3;
		if ("_B".equals(code)) return 15;
		if ("_C".equals(code)) return 60;
		if ("_D".equals(code)) return 150;
		return 3;
	}
	
	private static int getRecordKey(String code) {
		if ("_A".equals(code)) return -1001;
		if ("_B".equals(code)) return -1002;
		if ("_C".equals(code)) return -1003;
		if ("_D".equals(code)) return -1004;
		return -1001;
	}
	/**
     * Generates an unique transaction ID based on the system time. Used to provide unique ID for each request
     * to avoid duplicates.
     * 
     * @return string transaction id
     */
    public static synchronized String getTransationID(){
    	// Sleeping one millisecond inside this synchronized method spaces consecutive calls apart,
    	// so their 17-digit timestamps differ.
    	try {Thread.sleep(1);} catch(Exception e){}
	  	Calendar rn = Calendar.getInstance();
	   	Date nowd = rn.getTime(); 
	   	SimpleDateFormat f1 = new SimpleDateFormat ("yyyyMMddHHmmssSSS"); 
	   	String time = f1.format(nowd);
	    
	   	return time;
    }
    
    public static double round(double number, double precision) {
    	if(0 == precision)
    		return Math.round(number);
    		
    	// Precision is a step such as 0.01, giving p = (long)(100 + 0.5) = 100, so round(1.234,
    	// 0.01) = floor(123.4 + 0.5) / 100 = 1.23.
    	long p = (long)(1/precision + 0.5);
    	
    	return Math.floor(number * p + .5)/p;
    }
    
    public static synchronized boolean checkRecord(long currentTime, boolean checkout) {
    	// The "_E" tier returns true without touching any counter.
    	if("_E".equals(getLicenseCode()))
    		return true;
    	
    	// Reset the counters once a day (24 * 60 * 60 * 1000 = 86400000L)
    	if(Math.abs(currentTime - firstTime) > 86400000L) {
    		// The new window starts at the current clock reading, not at the currentTime argument.
    		firstTime = System.currentTimeMillis();
    		
    		chechoutNum = 0;
    		ipnNum = 0;
    	}
    	
    	BasicRecord br = (BasicRecord)basicRecords.get(new Integer(getRecordKey(getLicenseCode())));
    	
    	if(br == null) return false;
    	
    	if(checkout) {
    		// The post-increment compares the count from before this call. With the "_A" IPN limit
    		// of 3, the first three calls pass and the fourth fails, and refused calls still raise
    		// the count.
    		if(chechoutNum++ < br.getCheckout())
    			return true;
    		return false;
    	} else {
    		if(ipnNum++ < br.getIpn())
    			return true;
    		return false;
    	}
    }
    
    
    /**
     * Holds one tier's checkout and IPN limits, which never change after construction.
     */
    static class BasicRecord {
    	private int checkout;
    	private int ipn;
    	
    	BasicRecord(int checkout, int ipn) {
    		this.checkout = checkout;
    		this.ipn = ipn;
    	}
    	
		public int getCheckout() {
			return checkout;
		}

		public int getIpn() {
			return ipn;
		}
    }
}
