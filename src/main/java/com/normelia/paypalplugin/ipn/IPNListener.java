package com.normelia.paypalplugin.ipn;

/** 
 * <p>
 * The IPN event listener interface. An IPN listener is pluggable to IPN transaction handling
 * flows to do some post-handling job when the IPN return is handled.
 * </p> 
 */
public interface IPNListener {
	/**
	 * This method is called when a new IPN event is notified by the IPN transaction
	 * @param ipnEvent
	 */
	public void ipnNotified(IPNEvent ipnEvent);
}
