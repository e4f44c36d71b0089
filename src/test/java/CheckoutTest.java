/*
 * Checks what TestServlet's two checkout forms post to PayPalStandIn and the page that comes back,
 * and that an itemized cart's IPN verifies. Each test posts a form through WebApp, then reads the
 * posted variables back with lastCheckout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normelia.paypalplugin.ipn.IPNTransaction;

import java.util.Map;

import org.junit.Test;

public class CheckoutTest extends WebApp {

	@Test
	public void checkout1PostsTheRoundedAmountAndRelaysThePage() throws Exception {
		// The web app is expected to round 12.345 half up to two places, giving 12.35.
		String page = checkout1("12.345");
		Map posted = lastCheckout();
		assertEquals("_xclick", posted.get("cmd"));
		assertEquals("Books", posted.get("item_name"));
		assertEquals("12.35", posted.get("amount"));
		assertEquals("seller@example.com", posted.get("business"));
		assertEquals("NormeLia.PayPalCheckout", posted.get("bn"));
		// The trans_id must be 17 digits, the same length as the yyyyMMddHHmmssSSS markers used in
		// IPNTest.
		assertTrue(((String) posted.get("notify_url"))
				.matches("http://localhost:\\d+/TestServletx\\.ipn\\?trans_id=\\d{17}"));
		// PayPalStandIn's own page has no base tag, so this one is added on the way back.
		assertTrue(page.contains("<head><base href=\"https://www.paypal.com/\">"));
		assertTrue(page.contains("Total: 12.35 USD"));
		// the stand-in gives the page's length; the page relayed is longer by the base tag
		assertTrue(page.trim().endsWith("</html>"));
	}

	@Test
	public void checkout2PostsTheNumberedItems() throws Exception {
		checkout2("1.5", "2.25");
		Map posted = lastCheckout();
		assertEquals("_cart", posted.get("cmd"));
		assertEquals("1", posted.get("upload"));
		assertEquals("Pen", posted.get("item_name_1"));
		assertEquals("1.5", posted.get("amount_1"));
		assertEquals("Ink", posted.get("item_name_2"));
		assertEquals("2.25", posted.get("amount_2"));
	}

	@Test
	public void itemizedCentsAddUpToThePaidAmount() throws Exception {
		// Summed as doubles, 0.10 + 0.20 gives 0.30000000000000004, while PayPalStandIn sends
		// mc_gross 0.30 from a BigDecimal; the amount check must still pass.
		checkout2("0.10", "0.20");
		assertEquals(IPNTransaction.STATUS_VERIFIED, eventId(payLast("Completed")));
	}

	private static String checkout2(String price1, String price2) throws Exception {
		return checkout("Checkout", "Checkout2", "email", "seller@example.com", "itemname1",
				"Pen", "itemprice1", price1, "itemname2", "Ink", "itemprice2", price2);
	}
}
