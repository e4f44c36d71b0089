package com.normelia.paypalplugin.ipn;

import java.util.EventObject;

/** 
 * <p>
 * The IPN event. <code>IPNTransaction</code> notifies its <code>IPNListener</code>s of it
 * when the status of the IPN return is set. Its ID is that status, its source the transaction.
 * </p> 
 */
public class IPNEvent extends EventObject {
	private int id;

	/**
	 * The class constructor.
	 * @param id the status of the IPN return
	 * @param source the IPN transaction
	 */
	public IPNEvent(int id, Object source) {
		// EventObject throws IllegalArgumentException on a null source, so an event always needs
		// its transaction.
		super(source);
		this.id = id;
	}

	/**
	 * Gets the event ID.
	 * @return the status of the IPN return
	 */
	public int getId() {
		return id;
	}
}
