/*
 * Uses up the web app's daily checkout and IPN quota within a single test class.
 */
import static org.junit.Assert.assertEquals;

import com.normelia.paypalplugin.PayPalCheckout;
import com.normelia.paypalplugin.PayPalShoppingCart;
import com.normelia.paypalplugin.ipn.IPNTransaction;

import org.junit.Test;

public class LicenseTest extends WebApp {

	@Test
	public void quotaEndsTheSixthCheckoutAndTheFourthIPN() throws Exception {
		for (int i = 0; i < 5; i++) {
			checkout1("" + i);
		}
		// Called directly with a null response; the failure code comes back and nothing more
		// reaches PayPalStandIn.
		assertEquals(PayPalCheckout.FAIL_LICENSE_EXPIRE, new PayPalCheckout("seller@example.com")
				.checkout(new PayPalShoppingCart("Books", 1), null));
		assertEquals(5, PayPalStandIn.checkouts.size());

		for (int i = 0; i < 3; i++) {
			assertEquals(IPNTransaction.STATUS_VERIFIED, eventId(pay(i, "Completed")));
		}
		// Checkouts 0 to 2 are verified; the fourth IPN, for checkout 3, hits the limit.
		assertEquals(IPNTransaction.STATUS_LICENSE_EXPIRE, eventId(pay(3, "Completed")));
	}
}
