package com.normelia.paypalplugin;

import com.normelia.paypalplugin.ipn.IPNListener;
import com.normelia.paypalplugin.ipn.IPNTransaction;
import com.normelia.paypalplugin.util.Constants;
import com.normelia.paypalplugin.util.LoggerUtils;
import com.normelia.paypalplugin.util.Tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * PayPal checkout
 */
public class PayPalCheckout {

	/**
	 * Checkout succeeded
	 */
	public static final int SUCCESS = 1;

	/**
	 * Connection to PayPal failed
	 */
	public static final int FAIL_CONNECTION = -1;

	/**
	 * License has expired
	 */
	public static final int FAIL_LICENSE_EXPIRE = -2;

	private static final String CMD_XCLICK = "_xclick";

	private static final String CMD_EXT = "_ext-enter";

	private static final String CMD_CART = "_cart";

	private String bizEmail;

	private String image = "https://www.paypal.com/images/x-click-but01.gif";

	private String cmd;

	/**
	 * Listeners are moved, not copied, into the next IPN transaction, so each checkout with IPN
	 * consumes them; a checkout without IPN leaves them queued.
	 */
	private Vector ipnListeners = new Vector();

	public PayPalCheckout(String bizEmail) {
		this.bizEmail = bizEmail;
	}

	/**
	 * Adds an IPN listener; it is handed to the IPN transaction on the next checkout
	 * 
	 * @param listener
	 */
	public void addIPNListener(IPNListener listener) {

		ipnListeners.add(listener);
	}

	/**
	 * Checkout without IPN
	 * 
	 * @param cart
	 *            the shopping cart
	 * @param response
	 *            the response the PayPal page is written to
	 * @return SUCCESS, FAIL_CONNECTION or FAIL_LICENSE_EXPIRE
	 */
	public int checkout(PayPalShoppingCart cart, HttpServletResponse response) {

		return checkoutWithIPN(cart, null, response, null);
	}

	/**
	 * Checkout
	 * 
	 * @param cart
	 *            the shopping cart
	 * @param request
	 *            the client request, used to build the IPN notify URL
	 * @param response
	 *            the response the PayPal page is written to
	 * @param app
	 *            the servlet context holding the IPN transactions
	 * @return SUCCESS, FAIL_CONNECTION or FAIL_LICENSE_EXPIRE
	 */
	public int checkoutWithIPN(PayPalShoppingCart cart,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext app) {

		// This check runs before any connection is made; a false result returns without writing to
		// the response.
		if (!Tools.checkRecord(System.currentTimeMillis(), true)) {
			return FAIL_LICENSE_EXPIRE;
		}

		HttpClient httpclient = new HttpClient();
		PostMethod postMethod = new PostMethod(Constants.PAYPAL_HTTPS_URL);

		try {
			ArrayList pairs = null;
			if (cart instanceof PayPalDetailsShoppingCart) {
				setCmd(CMD_CART);
				pairs = getPairForDetailsCart((PayPalDetailsShoppingCart) cart);
			} else {
				// Resets cmd so an earlier detail checkout on this object does not turn an
				// aggregate cart into _cart.
				setCmd(null);
				pairs = getPairForAggregateCart(cart);
			}
			// register an IPN transaction when IPN is supported
			if ("_Yes".equals(Tools.isIPNSupport()) && app != null) {
				// IPN is registered only when the support flag is "_Yes" and a context is given;
				// checkout() passes a null context, so it never registers.
				processIPN(app, request, pairs, cart);
			}

			// A null pairs list throws here and is reported as FAIL_CONNECTION by the catch below.
			NameValuePair[] postVariables = new NameValuePair[pairs.size()];

			for (int i = 0; i < pairs.size(); i++) {
				postVariables[i] = (NameValuePair) pairs.get(i);
			}

			postMethod.setRequestBody(postVariables);

			httpclient.executeMethod(postMethod);

			// Get server response and post it to client browser
			Header[] headers = postMethod.getResponseHeaders();

			for (int i = 0; headers != null && i < headers.length; i++) {
				// the body is rewritten below: its length and transfer encoding are the container's
				if ("Content-Length".equalsIgnoreCase(headers[i].getName())
						|| "Transfer-Encoding".equalsIgnoreCase(headers[i].getName()))
					continue;
				response.setHeader(headers[i].getName(), headers[i].getValue());
				HeaderElement[] elements = headers[i].getValues();

				for (int j = 0; elements != null && j < elements.length; j++) {
					response.addHeader(elements[j].getName(),
							elements[j].getValue());
				}
			}

			// The body is decoded with the charset PayPal declares and rewritten line by line.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					postMethod.getResponseBodyAsStream(), postMethod.getResponseCharSet()));
			PrintWriter pw = response.getWriter();

			String res = in.readLine();
			String base = null;
			while (res != null) {
				// relative links of the PayPal page must resolve against PayPal
				if (base == null && "<head>".equalsIgnoreCase(res.trim())) {
					base = "<base href=\"https://www.paypal.com/\">";
					pw.println(res + base);
				} else
					pw.println(res);
				res = in.readLine();
			}
			in.close();

			pw.flush();

		} catch (Exception e) {
			// Any failure, including one while copying the body, returns FAIL_CONNECTION, and the
			// client may already hold partial output.
			e.printStackTrace();
			return FAIL_CONNECTION;
		} finally {
			// Runs on every path, including the return inside catch.
			postMethod.releaseConnection();
		}

		return SUCCESS;
	}

	/**
	 * Stores a new IPN transaction in the servlet context and adds its notify URL.
	 * 
	 * @param app
	 *            the servlet context holding the IPN transactions
	 * @param request
	 *            the client request, used to build the IPN notify URL
	 * @param pairs
	 *            the variables posted to PayPal
	 * @param cart
	 *            the shopping cart
	 */   
	private void processIPN(ServletContext app, HttpServletRequest request,
			ArrayList pairs, PayPalShoppingCart cart) {

		IPNTransaction transaction = new IPNTransaction();

		// hand the listeners over to the transaction
		while (ipnListeners != null && !ipnListeners.isEmpty()) {
			IPNListener listener = (IPNListener) ipnListeners.remove(0);
			transaction.addIPNListener(listener);
		}

		transaction.setBizEmail(bizEmail);
		transaction.setPaymentAmount(cart.getTotalAmountVal());
		transaction.setPaymentCurrency(cart.getPaymentCurrency());
		transaction.setServletContext(app);

		String transId = transaction.getId();
		// The transaction is stored under its own id so the notify request can look it up by the
		// id parameter.
		app.setAttribute(transId, transaction);

		ArrayList markers;

		// Locking the context makes the get-or-create of the marker list atomic among callers of
		// this method; the list is locked separately when adding.
		synchronized (app) {
			markers = (ArrayList) app.getAttribute(Constants.TRANSACTION_MARKER);

			if (markers == null) {

				markers = new ArrayList();

				app.setAttribute(Constants.TRANSACTION_MARKER, markers);
			}
		}

		synchronized (markers) {
			markers.add(transId);
		}

		// The suffix is appended directly, so a request URL ending in /checkout gives
		// /checkoutx.ipn?<param>=<id>.
		String url = request.getRequestURL().toString();
		url += "x.ipn?";
		url += IPNTransaction.TRANS_ID_PARAM + "=" + transId;

		// Added after all other variables, so it is the last pair posted.
		pairs.add(new NameValuePair("notify_url", url));

		LoggerUtils.debug("notify_url = " + url);
	}

	/**
	 * Runs after setCmd(CMD_CART), so the aggregate pairs already hold cmd=_cart and upload=1;
	 * items are numbered from 1.
	 */
	private ArrayList getPairForDetailsCart(PayPalDetailsShoppingCart cart) {

		ArrayList pairs = getPairForAggregateCart(cart);

		ArrayList list = cart.getItems();

		for (int i = 0; list != null && i < list.size(); i++) {
			PayPalShoppingItem item = (PayPalShoppingItem) list.get(i);

			// Returns null rather than a partial list when an item has no name or amount.
			if (item.getItemName() == null || item.getAmount() == null)
				return null;

			pairs.add(new NameValuePair("item_name_" + (i + 1), item
					.getItemName()));
			pairs.add(new NameValuePair("amount_" + (i + 1), item.getAmount()));

			NameValuePair[] optional = item.getOptionalVariables();

			for (int j = 0; optional != null && j < optional.length; j++) {
				// An item's optional variables get its number as a suffix, so quantity on item 2
				// is posted as quantity_2.
				pairs.add(new NameValuePair(optional[j].getName() + "_"
						+ (i + 1), optional[j].getValue()));
			}

		}

		return pairs;
	}

	/**
	 * Optional cart variables are posted first and as given; one named _ext-enter switches an
	 * aggregate cart to cmd=_ext-enter with redirect_cmd=_xclick.
	 */
	private ArrayList getPairForAggregateCart(PayPalShoppingCart cart) {

		ArrayList pairs = new ArrayList();

		boolean cmdExt = false;

		NameValuePair[] optional = cart.getOptionalVariables();

		for (int j = 0; optional != null && j < optional.length; j++) {

			if (!cmdExt && CMD_EXT.equals(optional[j].getName()))
				cmdExt = true;

			pairs.add(optional[j]);
		}

		// cmd is null only for aggregate carts; a non-null cmd always takes the last branch.
		if (getCmd() == null && cmdExt) {
			pairs.add(new NameValuePair("cmd", CMD_EXT));
			pairs.add(new NameValuePair("redirect_cmd", CMD_XCLICK));
			pairs.add(new NameValuePair("item_name", cart
					.getShoppingCartName()));
			pairs.add(new NameValuePair("amount", cart.getTotalAmount()));
		} else if (getCmd() == null && !cmdExt) {
			pairs.add(new NameValuePair("cmd", CMD_XCLICK));
			pairs.add(new NameValuePair("item_name", cart
					.getShoppingCartName()));
			pairs.add(new NameValuePair("amount", cart.getTotalAmount()));
		} else {
			pairs.add(new NameValuePair("cmd", CMD_CART));
			pairs.add(new NameValuePair("upload", "1"));
		}

		pairs.add(new NameValuePair("image", getImage()));
		pairs.add(new NameValuePair("business", getBizEmail()));
		pairs.add(new NameValuePair(Constants.BN_NAME, Constants.BN_VALUE));

		return pairs;
	}

	public String getBizEmail() {
		return bizEmail;
	}

	public void setBizEmail(String bizEmail) {
		this.bizEmail = bizEmail;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

}
