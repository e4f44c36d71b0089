/*
 * Carries one named total for a PayPal payment, plus optional extra variables and the currency
 * they select. A null name becomes an empty string, and the total passes through Tools.round with
 * step 0.01. getTotalAmount returns the double's default string form, so 12.5 is returned as 12.5,
 * not 12.50.
 */
package com.normelia.paypalplugin;

import com.normelia.paypalplugin.util.Tools;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Payment shopping cart
 * 
 */
public class PayPalShoppingCart {
	protected String paymentCurrency = "USD";

	protected NameValuePair[] optionalVariables;

	protected String shoppingCartName;

	protected double totalAmount;

	// prevent direct construct
	protected PayPalShoppingCart() {
	}

	public PayPalShoppingCart(String shoppingCartName, double totalAmount) {
		if (shoppingCartName == null)
			this.shoppingCartName = "";
		else
			this.shoppingCartName = shoppingCartName;
		this.totalAmount = Tools.round(totalAmount, 0.01);
	}

	public String getShoppingCartName() {
		return shoppingCartName;
	}

	public String getTotalAmount() {
		return totalAmount + "";
	}

	public double getTotalAmountVal() {
		return totalAmount;
	}

	public NameValuePair[] getOptionalVariables() {
		return optionalVariables;
	}

	/**
	 * Only the first currency_code pair sets the currency. With no such pair, the earlier value
	 * stays, USD by default, and a null array also leaves it unchanged.
	 */
	public void setOptionalVariables(NameValuePair[] optionalVariables) {

		this.optionalVariables = optionalVariables;

		for (int i = 0; optionalVariables != null && i < optionalVariables.length; i++) {
			NameValuePair variable = optionalVariables[i];
			if ("currency_code".equals(variable.getName())) {
				this.paymentCurrency = variable.getValue();
				break;
			}

		}

	}

	public String getPaymentCurrency() {
		return paymentCurrency;
	}

}
