package com.normelia.paypalplugin.ipn;

import com.normelia.paypalplugin.util.Constants;
import com.normelia.paypalplugin.util.LoggerUtils;
import com.normelia.paypalplugin.util.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * The IPN Handler servlet. This servlet accepts the parameters from the PayPal
 * server, and post back to PayPal to validate the IPN return. 
 * </p> 
 *
 */
public class IPNServlet extends HttpServlet {
    
    public IPNServlet() {}

    /**
     * Initializes servlet
     * 
     * @exception ServletException 
     */
    public void init() throws ServletException {
        // The duplicate-ID map is kept in application scope so every request in this web app
        // checks against one shared set. Each run of init replaces it with an empty map.
        ServletContext application = getServletContext();
    	
        // Initialize transactionIDs application global variable. It's used to
        // keep track of all transaction IDs at runtime to avoid any
        // duplicate IPN notifications.
        application.setAttribute(Constants.TXN_IDS, new HashMap());
        
        String realPath = application.getRealPath("/");
        String logPath = new File(realPath, "WEB-INF/NormeLia").getPath();
        String logLevel = getServletConfig().getInitParameter(LoggerUtils.INIT_PARM_LOG_LEVEL);
        // Without a log_level init parameter, logging runs at DEBUG.
        if(logLevel == null) logLevel = "DEBUG";
        LoggerUtils.init(logPath, "%d [%t] (%F:%L) - %m%n", logLevel);
    }
    
    /**
     * Handles http GET requests
     * 
     * @param request servlet request
     * @param response servlet response
     * @exception ServletException 
     * @exception IOException 
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException {

        LoggerUtils.debug("Come to doGet....");
        // GET requests go through exactly the same validation as POST.
        doPost(request, response);

    }

      

    /**
     * Handles http POST requests. The PayPal IPN return will be handled here.
     * 
     * @param request servlet request
     * @param response servlet response
     * @exception ServletException 
     * @exception IOException 
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException {
        	LoggerUtils.debug("Come to doPost....");	
        
        Enumeration en = request.getParameterNames();
	    HashMap ipnVariables = new HashMap();
        // The post-back must start with cmd=_notify-validate, followed by every received
        // parameter. Values are URL-encoded as UTF-8 and names are left as they are. For example,
        // txn_id=9X and mc_gross=10.00 give "cmd=_notify-validate&txn_id=9X&mc_gross=10.00", in
        // the order getParameterNames yields them. Only the first value of a repeated parameter is
        // kept.
        String str = "cmd=_notify-validate";
        String paramName, paramValue;
        String encodingType = "UTF-8";

        while (en.hasMoreElements()) {
            paramName = (String) en.nextElement();
            paramValue = request.getParameter(paramName);
            // All IPN variables are extracted here for later use
            ipnVariables.put(paramName, paramValue);
            str = str + "&" + paramName + "=" + URLEncoder.encode(paramValue, encodingType);
        }
        
        LoggerUtils.debug("str = " + str);
        
        // Post back to PayPal to validate the IPN return
        URL u = new URL(Constants.PAYPAL_HTTPS_URL);
        URLConnection uc = u.openConnection();
        // setDoOutput makes the connection send a request body, which turns the HTTP request into
        // a POST.
        uc.setDoOutput(true);
        uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        PrintWriter pw = new PrintWriter(uc.getOutputStream());
        pw.println(str);
        pw.close();
            
        LoggerUtils.debug("Post back to PayPal....");
        
        // Read the output from PayPal to check if it's valid or not
        BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
        // Only the first response line is read, and it is compared against VERIFIED and INVALID
        // below.
        String res = in.readLine();
        in.close();
        
        String paymentStatus = request.getParameter("payment_status");
        String paymentAmount = request.getParameter("mc_gross");
        String paymentCurrency = request.getParameter("mc_currency");
        String txnId = request.getParameter("txn_id");
        String receiverEmail = request.getParameter("receiver_email");
        String trans_id = request.getParameter(IPNTransaction.TRANS_ID_PARAM);
        // A notification without trans_id is only logged, and no transaction status changes.
        if(trans_id == null) {
        	LoggerUtils.debug("No transaction. IPN return = " + res);
        	return;
        }
        // Transactions are stored as context attributes under their own ID. setStatus removes them
        // for every status except pending, so a later notification for a finished transaction
        // stops here.
        IPNTransaction transObj = (IPNTransaction)getServletContext().getAttribute(trans_id);
        if(transObj == null) {
        	// processed already, or unknown
        	LoggerUtils.debug("No transaction " + trans_id + ". IPN return = " + res);
        	return;
        }
       
        // Every notification that gets this far counts against the daily IPN quota. Once the quota
        // is used up, the transaction gets STATUS_LICENSE_EXPIRE and the IPN variables are not
        // attached.
        if(!Tools.checkRecord(System.currentTimeMillis(), false)) {
        	transObj.setStatus(IPNTransaction.STATUS_LICENSE_EXPIRE);
        	return;
        }
        
        // The variables are attached before setStatus so listeners notified from setStatus can
        // read them.
        transObj.setIpnVariables(ipnVariables);
        
        // For Completed payments the checks run in order: duplicate txn_id, receiver email,
        // amount, currency. The first one that fails decides the status. checkTxnId records the
        // txn_id before the later checks, so a notification rejected for email, amount or currency
        // still marks its txn_id as seen.
        if (res.equals("VERIFIED")) {
        	// valid return from PayPal
        	if("Pending".equals(paymentStatus)) {
        		transObj.setStatus(IPNTransaction.STATUS_PAYMENT_PENDING);
        	} else if("Failed".equals(paymentStatus)) {
        		transObj.setStatus(IPNTransaction.STATUS_PAYMENT_FAILED);
        	} else if("Denied".equals(paymentStatus)) {
        		transObj.setStatus(IPNTransaction.STATUS_PAYMENT_DENIED);
        	} else if("Refunded".equals(paymentStatus)) {
        		transObj.setStatus(IPNTransaction.STATUS_PAYMENT_REFUNDED);
        	} else if("Canceled".equals(paymentStatus)) {
        		transObj.setStatus(IPNTransaction.STATUS_PAYMENT_CANCELED);
        	} else if("Completed".equals(paymentStatus)) {
			  // Double check the transaction id if they are duplicated
    			if(!checkTxnId(txnId)) {
    				transObj.setStatus(IPNTransaction.STATUS_TXN_ID_DUPLICATE);
    	        } else {
    	        	// Check receiver's email address
    				if(!transObj.getBizEmail().equals(receiverEmail)) {
    					transObj.setStatus(IPNTransaction.STATUS_RECEIVER_EMAIL_MISMATCH);
    				} else {
    					// Check the total payment
    					if(transObj.getPaymentAmount() != new Double(paymentAmount).doubleValue()) {
    						transObj.setStatus(IPNTransaction.STATUS_PAYMENT_AMOUNT_MISMATCH);
    					} else {
    						// Check the currency
    						if(!transObj.getPaymentCurrency().equals(paymentCurrency)) {
    							transObj.setStatus(IPNTransaction.STATUS_PAYMENT_CURRENCY_MISMATCH);
    						} else {
							transObj.setStatus(IPNTransaction.STATUS_VERIFIED);
    						}
    					}
    	        	}
    			}
        	} else {
        		transObj.setStatus(IPNTransaction.STATUS_UNKOWN_PAYMENT_STATUS);
        	}
	    } else if (res.equals("INVALID")) {
	    	// PayPal reports the IPN return as invalid
    		transObj.setStatus(IPNTransaction.STATUS_INVALID);
	    } else {
	    	// Neither VERIFIED nor INVALID
    		transObj.setStatus(IPNTransaction.STATUS_UNKOWN_IPN_RETURN);
	    }

    }
    
    /**
     * Check if the incoming transaction ID has been processed or not.
     * A transaction ID seen for the first time is recorded as processed.
     * 
     * @param txnId transaction id
     * @return boolean 
     */
    private boolean checkTxnId(String txnId){
    	// The lookup and the insert share one lock on the shared map, so two concurrent
    	// notifications with the same txn_id cannot both pass. Values are first-seen times in
    	// milliseconds, and this method never removes entries.
    	HashMap transactionIDs = (HashMap)getServletContext().getAttribute(Constants.TXN_IDS);
    	
    	synchronized (transactionIDs) {
 			if(transactionIDs.containsKey(txnId)) {
 				// IPN is already received and handled
 				return false;
 			} else {
 				transactionIDs.put(txnId, Long.valueOf(System.currentTimeMillis()));
 				return true;
 			}
    	}
    }

    
    /**
     * Clean up resources
     */
    public void destroy() {
   
    }
    
}
