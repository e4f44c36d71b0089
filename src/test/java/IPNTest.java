import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.normelia.paypalplugin.ipn.IPNTransaction;
import com.normelia.paypalplugin.util.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.Test;

public class IPNTest extends WebApp {

	@Test
	public void completedPaymentIsVerifiedAndLeavesTheContext() throws Exception {
		checkout1("12.345");
		Map checkout = lastCheckout();
		String log = payLast("Completed");
		Map ipn = (Map) PayPalStandIn.ipns.lastElement();
		assertEquals(IPNTransaction.STATUS_VERIFIED, eventId(log));
		assertTrue(log.contains("Response: Name = txn_id, Value = " + ipn.get("txn_id")));
		assertTrue(log.contains("Response: Name = mc_gross, Value = 12.35"));
		assertNull(transaction(checkout));
	}

	@Test
	public void ipnPostedByHandIsInvalid() throws Exception {
		checkout1("3");
		String log = postAndLog((String) lastCheckout().get("notify_url"),
				vars("txn_id", "BYHAND", "payment_status", "Completed", "mc_gross", "3.00",
						"mc_currency", "USD", "receiver_email", "seller@example.com"));
		assertEquals(IPNTransaction.STATUS_INVALID, eventId(log));
	}

	@Test
	public void pendingPaymentKeepsTheTransaction() throws Exception {
		checkout1("4");
		Map checkout = lastCheckout();
		assertEquals(IPNTransaction.STATUS_PAYMENT_PENDING, eventId(payLast("Pending")));
		assertNotNull(transaction(checkout));
	}

	@Test
	public void ipnWithoutTransIdIsIgnored() throws Exception {
		String log = postAndLog(url + "x.ipn",
				vars("txn_id", "NOTRANS", "payment_status", "Completed"));
		assertTrue(log.contains("No transaction. IPN return = INVALID"));
		assertEquals(0, eventId(log));
	}

	@Test
	public void settingAStatusDropsExpiredMarkersAndKeepsPendingTransactions() {
		ServletContext app = context.getServletContext();
		ArrayList markers = new ArrayList();
		app.setAttribute(Constants.TRANSACTION_MARKER, markers);
		String expired = "20200101000000000";
		app.setAttribute(expired, "an expired transaction");
		markers.add(expired);
		IPNTransaction pending = new IPNTransaction();
		IPNTransaction verified = new IPNTransaction();
		IPNTransaction[] transactions = { pending, verified };
		for (int i = 0; i < transactions.length; i++) {
			transactions[i].setServletContext(app);
			app.setAttribute(transactions[i].getId(), transactions[i]);
			markers.add(transactions[i].getId());
		}

		pending.setStatus(IPNTransaction.STATUS_PAYMENT_PENDING);
		assertEquals(3, markers.size());
		verified.setStatus(IPNTransaction.STATUS_VERIFIED);
		assertEquals(Collections.singletonList(pending.getId()), markers);
		assertNull(app.getAttribute(expired));
		assertNull(app.getAttribute(verified.getId()));
		assertSame(pending, app.getAttribute(pending.getId()));
	}
}
