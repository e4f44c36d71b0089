/*
 * Holds a list of items and derives the inherited total from them. It sums each item's amount and
 * passes the sum to Tools.round with step 0.01; a null list gives 0.
 */
package com.normelia.paypalplugin;

import com.normelia.paypalplugin.util.Tools;

import java.util.ArrayList;

public class PayPalDetailsShoppingCart extends PayPalShoppingCart {

	private ArrayList items;

	public PayPalDetailsShoppingCart(ArrayList items) {
		setItems(items);
	}

	public ArrayList getItems() {
		return items;
	}

	public void setItems(ArrayList items) {

		this.items = items;

		double tatalPayment = 0;

		// Each element must be a PayPalShoppingItem, or the cast fails.
		for (int i = 0; items != null && i < items.size(); i++) {
			PayPalShoppingItem item = (PayPalShoppingItem) items.get(i);
			tatalPayment += item.getAmountVal();
		}

		this.totalAmount = Tools.round(tatalPayment, 0.01);
	}
}
