package com.normelia.paypalplugin.ipn;

import com.normelia.paypalplugin.util.Constants;
import com.normelia.paypalplugin.util.Tools;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;

/** 
 * <p>
 * The PayPal IPN transaction class. <code>IPNTransaction</code> controls the flow of the IPN return and notifies
 * <code>IPNListener</code>s the IPN return event.
 * </p> 
 */
public class IPNTransaction {
	/**
	 * The parameter name to pass the transaction ID. A different transaction ID is used by each of the
	 * checkout requests. 
	 */
	public static final String TRANS_ID_PARAM = "trans_id";
	
	/** License expired */
	public static final int STATUS_LICENSE_EXPIRE = -2;
	/** The payment has been verified */
	public static final int STATUS_VERIFIED = 1;
	/** The IPN return was reported as invalid by PayPal */
	public static final int STATUS_INVALID = 2;
	/** The payment is PAYMENT_PENDING */
	public static final int STATUS_PAYMENT_PENDING = 3;
	/** The payment is PAYMENT_FAILED */
	public static final int STATUS_PAYMENT_FAILED = 4;
	/** The payment is PAYMENT_DENIED */
	public static final int STATUS_PAYMENT_DENIED = 5;
	/** The payment is PAYMENT_REFUNDED */
	public static final int STATUS_PAYMENT_REFUNDED = 6;
	/** The payment is PAYMENT_CANCELED */
	public static final int STATUS_PAYMENT_CANCELED = 7;
	/** The transaction is a duplicate */
	public static final int STATUS_TXN_ID_DUPLICATE = 8;
	/** The receiver email does not match what the seller gives */
	public static final int STATUS_RECEIVER_EMAIL_MISMATCH = 9;
	/** The payment amount does not match what the seller gives */
	public static final int STATUS_PAYMENT_AMOUNT_MISMATCH = 10;
	/** The payment currency does not match what the seller gives */
	public static final int STATUS_PAYMENT_CURRENCY_MISMATCH = 11;
	/** Unkown payment status */
	public static final int STATUS_UNKOWN_PAYMENT_STATUS = 12;
	/** Unkown IPN return */
	public static final int STATUS_UNKOWN_IPN_RETURN = 100;
	
	/**
	 * Set from Tools.getTransationID as yyyyMMddHHmmssSSS. setStatus parses the first 10
	 * characters as yyyyMMddHH.
	 */
	private String id;
	private int status;
	private String bizEmail;
	private double paymentAmount;
	private String paymentCurrency;
	private HashMap ipnVariables;
	private Vector ipnListeners = new Vector();
	private ServletContext servletContext;
	
	/**
	 * The class constructor.
	 */
	public IPNTransaction() {
		id = Tools.getTransationID();
	}
	
	/**
	 * Adds a IPN listener.
	 * @param ipnListener
	 */
	public void addIPNListener(IPNListener ipnListener) {
		ipnListeners.add(ipnListener);
	}
	
	/**
	 * Removes a IPN listener.
	 * @param ipnListener
	 */
	public void removeIPNListener(IPNListener ipnListener) {
		ipnListeners.remove(ipnListener);
	}

	/**
	 * Gets the tranaction ID.
	 * @return the transaction ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the status of the IPN return.
	 * @return the status of the IPN return
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Sets the status of the IPN return. Notifies IPN listeners when it's set.
	 * @param status
	 */
	public void setStatus(int status) {
		// Every call notifies all listeners, even when the status does not change. Listeners run
		// on the caller's thread, before the context cleanup below.
		this.status = status;
		
		IPNEvent ipnEvent = new IPNEvent(status, this);
		
		for(int i=0; ipnListeners!=null && i<ipnListeners.size(); i++) {
			IPNListener listener = (IPNListener)ipnListeners.get(i);
			listener.ipnNotified(ipnEvent);
		}
		
		// A pending payment is not really processed yet, further notification from IPN is expected
		if (status != IPNTransaction.STATUS_PAYMENT_PENDING && servletContext != null) {
			// Processed, remove it from the global storage
			servletContext.removeAttribute(id);
			// When servletContext is set, this attribute must hold the marker list. A null value
			// makes the synchronized block throw NullPointerException.
			ArrayList transActionMarkers = (ArrayList)servletContext.getAttribute(Constants.TRANSACTION_MARKER);
			// We use transaction id as transaction marker. So we can obtain the creation date here.
			SimpleDateFormat hours = new SimpleDateFormat("yyyyMMddHH");
			// hours since the epoch
			long currentTime = hours.parse(id.substring(0, 10), new ParsePosition(0)).getTime() / 3600000L;
			synchronized (transActionMarkers) {
				// Walking backwards means removing entry i does not shift the entries still to be
				// visited.
				for (int i = transActionMarkers.size()-1; i>=0; i--) { // Reverse order
					String marker = (String) transActionMarkers.get(i);
					if (id.equals(marker)) {
						// Only the list entry goes here, because this transaction's context
						// attribute was already removed above.
						transActionMarkers.remove(marker);
						continue;
					}
					// Markers are compared by whole hours. With an interval of 5, a marker 6 hours
					// older than this transaction is removed and one 5 hours older is kept.
					long markerTime = hours.parse(marker.substring(0, 10), new ParsePosition(0)).getTime() / 3600000L;
					if (currentTime-markerTime > Constants.TRANSACTION_MARKER_INTERVAL) {
						// Expired, remove from the servlet context attributes
						transActionMarkers.remove(marker);
						// This drops the transaction stored under the expired marker, so checkouts
						// that never got a final status do not stay in the context.
						servletContext.removeAttribute(marker);
					}
				}
			}
		}
	}

	/**
	 * Gets the ID of the account for which the payment was sent.
	 * @return the ID of the account
	 */
	public String getBizEmail() {
		return bizEmail;
	}

	/**
	 * Sets the ID of the account for which the payment was sent.
	 * @param bizEmail
	 */
	public void setBizEmail(String bizEmail) {
		this.bizEmail = bizEmail;
	}
	
	/**
	 * Gets the payment amount.
	 * @return the payment amount
	 */
	public double getPaymentAmount() {
		return paymentAmount;
	}

	/**
	 * Sets the payment amount.
	 * @param paymentAmount
	 */
	public void setPaymentAmount(double paymentAmount) {
		this.paymentAmount = paymentAmount;
	}

	/**
	 * Gets the currency of the payment
	 * @return the currency of the payment
	 */
	public String getPaymentCurrency() {
		return paymentCurrency;
	}

	/**
	 * Sets the currency of the payment
	 * @param paymentCurrency
	 */
	public void setPaymentCurrency(String paymentCurrency) {
		this.paymentCurrency = paymentCurrency;
	}

	/**
	 * Gets all return IPN variables that were sent from PayPal with the incoming request.
	 * @return all the return IPN variables
	 */
	public HashMap getIpnVariables() {
		return ipnVariables;
	}

	/**
	 * Sets all return IPN variables that were sent from PayPal with the incoming request.
	 * @param ipnVariables
	 */
	public void setIpnVariables(HashMap ipnVariables) {
		// The map is stored as given, so later changes to it show through getIpnVariables.
		this.ipnVariables = ipnVariables;
	}

	
	/**
	 * Gets the servlet context.
	 * @return the servlet context
	 */
	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * Sets the servlet context. 
	 * @param servletContext
	 */
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}


}
