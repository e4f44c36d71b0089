/*
 * Describes one line of a detailed cart: a name and a price rounded by Tools.round with step 0.01,
 * plus optional variables. A null name becomes an empty string only in the constructor;
 * setItemName stores null as given.
 */
package com.normelia.paypalplugin;

import com.normelia.paypalplugin.util.Tools;

import org.apache.commons.httpclient.NameValuePair;

/**
 * 当payPalDetailsShoppingCart，包含的商品属性
 * 
 */
public class PayPalShoppingItem {

	private String itemName;

	private double amountVal;

	private NameValuePair[] optionalVariables;

	public PayPalShoppingItem(String itemName, double amountVal) {
		if (itemName == null)
			this.itemName = "";
		else
			this.itemName = itemName;
		this.amountVal = Tools.round(amountVal, 0.01);
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getAmount() {
		return amountVal + "";
	}

	public double getAmountVal() {
		return amountVal;
	}

	public NameValuePair[] getOptionalVariables() {
		return optionalVariables;
	}

	public void setOptionalVariables(NameValuePair[] optionalVariables) {
		this.optionalVariables = optionalVariables;
	}

	/**
	 * A cart built earlier keeps its total, since the sum is only taken in setItems.
	 */
	public void setAmountVal(double amountVal) {
		this.amountVal = Tools.round(amountVal, 0.01);
	}

}
