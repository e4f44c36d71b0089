package com.normelia.paypalplugin.util;

/**
 * Values are fixed when the interface is loaded. The paypal.url system property must be set before
 * the first use of PAYPAL_HTTPS_URL.
 */
public interface Constants {
    
	// PayPal URL; the system property paypal.url sets another
    public static final String PAYPAL_HTTPS_URL = System.getProperty("paypal.url", "https://www.paypal.com/cgi-bin/webscr");
    
    // BN Code
    public static final String BN_NAME = "bn";  // PayPal PayNow BN code
    public static final String BN_VALUE = "NormeLia.PayPalCheckout";
    
    // Application-scoped global variables
    public static final String TXN_IDS = "TXN_IDS";
    /**
     * This is the context attribute holding the list of transaction-ID markers that
     * IPNTransaction.setStatus expires.
     */
    public static final String TRANSACTION_MARKER = "TRANSACTION_MARKER";
    // expiry interval of transaction markers in hours, between the yyyyMMddHH prefixes of transaction IDs
    public static final int TRANSACTION_MARKER_INTERVAL = 5;
    
    // license
    public static final int LICENSE_A = 1;
    public static final int LICENSE_B = 2;
    public static final int LICENSE_C = 3;
    public static final int LICENSE_D = 4;
    public static final int LICENSE_E = 5;
}
