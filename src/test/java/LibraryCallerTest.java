/*
 * Calls PayPalCheckout as a library user would, from a servlet of its own mapped into the web app,
 * and checks the variables that reach PayPalStandIn. Each test sets CallerServlet's static cart
 * and mode, posts an empty form to /Caller, then reads the last checkout. IPN events land in
 * CallerServlet.status.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.normelia.paypalplugin.PayPalCheckout;
import com.normelia.paypalplugin.PayPalDetailsShoppingCart;
import com.normelia.paypalplugin.PayPalShoppingCart;
import com.normelia.paypalplugin.PayPalShoppingItem;
import com.normelia.paypalplugin.ipn.IPNEvent;
import com.normelia.paypalplugin.ipn.IPNListener;
import com.normelia.paypalplugin.ipn.IPNTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;

public class LibraryCallerTest extends WebApp {

	/**
	 * A library caller's servlet: checks out the cart that the test sets, with IPN or without
	 */
	public static class CallerServlet extends HttpServlet implements IPNListener {
		/**
		 * Static because Jetty creates the servlet instance and the test cannot reach it; set
		 * before each post.
		 */
		static PayPalShoppingCart cart;

		static boolean withIPN;

		/**
		 * Holds only the id of the last IPNEvent; each new event overwrites it.
		 */
		static int status;

		protected void doPost(HttpServletRequest request, HttpServletResponse response) {
			PayPalCheckout checkout = new PayPalCheckout("seller@example.com");
			// Registered for both paths, but without IPN no notify_url is posted, so no event
			// comes.
			checkout.addIPNListener(this);
			if (withIPN) {
				checkout.checkoutWithIPN(cart, request, response, getServletContext());
			} else {
				checkout.checkout(cart, response);
			}
		}

		public void ipnNotified(IPNEvent ipnEvent) {
			status = ipnEvent.getId();
		}
	}

	@BeforeClass
	public static void addCaller() {
		// JUnit runs WebApp's @BeforeClass first, so context already exists here.
		context.addServlet(CallerServlet.class, "/Caller");
	}

	private static Map checkout(PayPalShoppingCart cart, boolean withIPN) throws IOException {
		CallerServlet.cart = cart;
		CallerServlet.withIPN = withIPN;
		// The relayed page is dropped; only what PayPalStandIn recorded is checked.
		PayPalStandIn.post(url + "Caller", vars());
		return lastCheckout();
	}

	@Test
	public void checkoutWithoutIPNPostsNoNotifyUrl() throws Exception {
		Map posted = checkout(new PayPalShoppingCart("Books", 5), false);
		assertEquals("_xclick", posted.get("cmd"));
		// The amount 5 is expected as the double's text, 5.0, not rounded to two places.
		assertEquals("5.0", posted.get("amount"));
		assertFalse(posted.containsKey("notify_url"));
	}

	@Test
	public void currencyCodeReachesTheIPNCurrencyCheck() throws Exception {
		PayPalShoppingCart cart = new PayPalShoppingCart("Books", 5);
		cart.setOptionalVariables(new NameValuePair[] { new NameValuePair("currency_code", "EUR") });
		// PayPalStandIn's IPN takes mc_currency from currency_code, so it sends EUR.
		assertEquals("EUR", checkout(cart, true).get("currency_code"));
		payLast("Completed");
		assertEquals(IPNTransaction.STATUS_VERIFIED, CallerServlet.status);

		checkout(cart, true);
		// The transaction now expects USD against the IPN's EUR; status still holds VERIFIED, so
		// this assert needs a new event.
		transaction(lastCheckout()).setPaymentCurrency("USD");
		payLast("Completed");
		assertEquals(IPNTransaction.STATUS_PAYMENT_CURRENCY_MISMATCH, CallerServlet.status);
	}

	@Test
	public void extEnterRedirectsToXclick() throws Exception {
		PayPalShoppingCart cart = new PayPalShoppingCart("Books", 5);
		cart.setOptionalVariables(new NameValuePair[] { new NameValuePair("_ext-enter", "1") });
		Map posted = checkout(cart, false);
		assertEquals("_ext-enter", posted.get("cmd"));
		// cmd _ext-enter is expected to carry the cart's own cmd along as redirect_cmd.
		assertEquals("_xclick", posted.get("redirect_cmd"));
		assertEquals("Books", posted.get("item_name"));
	}

	@Test
	public void itemOptionalVariablesTakeTheItemNumber() throws Exception {
		PayPalShoppingItem pen = new PayPalShoppingItem("Pen", 1.5);
		pen.setOptionalVariables(new NameValuePair[] { new NameValuePair("quantity", "2") });
		ArrayList items = new ArrayList();
		items.add(new PayPalShoppingItem("Ink", 2));
		items.add(pen);
		Map posted = checkout(new PayPalDetailsShoppingCart(items), false);
		// Pen is the second item, so its quantity takes the suffix _2.
		assertEquals("2", posted.get("quantity_2"));
		assertFalse(posted.containsKey("quantity_1"));
	}
}
