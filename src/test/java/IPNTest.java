/*
 * Follows an IPN from checkout to the status TestServlet logs, and shows how transactions and
 * their markers leave the servlet context. Most tests pay through PayPalStandIn and read the event
 * id from the log lines written meanwhile. The last test drives IPNTransaction directly on the
 * context with hand-made markers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.normelia.paypalplugin.ipn.IPNTransaction;
import com.normelia.paypalplugin.util.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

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
		// A verified transaction is expected to be gone from the context under its trans_id.
		assertNull(transaction(checkout));

		// PayPal's retry of the same IPN finds no transaction
		assertEquals(0, eventId(postAndLog((String) checkout.get("notify_url"), ipn)));
	}

	@Test
	public void ipnPostedByHandIsInvalid() throws Exception {
		checkout1("3");
		// PayPalStandIn never sent BYHAND, so the post-back for this IPN comes back INVALID.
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
		// There is no trans_id query, so no transaction is found; NOTRANS was never sent either,
		// hence INVALID in the log.
		String log = postAndLog(url + "x.ipn",
				vars("txn_id", "NOTRANS", "payment_status", "Completed"));
		assertTrue(log.contains("No transaction. IPN return = INVALID"));
		assertEquals(0, eventId(log));
	}

	@Test
	public void settingAStatusDropsExpiredMarkersAndKeepsPendingTransactions() {
		// a time zone where it is now 00:30, so that an hour ago was the day before
		long now = System.currentTimeMillis();
		// now % 86400000 is the time since UTC midnight. At 15:00 UTC the offset is 0.5 h − 15 h =
		// −14.5 h, which is below −12 h, so 24 h is added to give +9.5 h, where it is 00:30. The
		// final offset stays within −12 h to +12 h.
		int offset = (int) (30 * 60000L - now % 86400000L);
		TimeZone.setDefault(new SimpleTimeZone(offset < -12 * 3600000 ? offset + 86400000 : offset, "00:30"));
		ServletContext app = context.getServletContext();
		ArrayList markers = new ArrayList();
		app.setAttribute(Constants.TRANSACTION_MARKER, markers);
		// A marker of a long-past day, in the same 17-digit form as transaction IDs.
		String expired = "20200101000000000";
		String anHourAgo = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(now - 3600000L));
		app.setAttribute(expired, "an expired transaction");
		app.setAttribute(anHourAgo, "a transaction of an hour ago");
		markers.add(expired);
		markers.add(anHourAgo);
		IPNTransaction pending = new IPNTransaction();
		IPNTransaction verified = new IPNTransaction();
		IPNTransaction[] transactions = { pending, verified };
		for (int i = 0; i < transactions.length; i++) {
			transactions[i].setServletContext(app);
			app.setAttribute(transactions[i].getId(), transactions[i]);
			markers.add(transactions[i].getId());
		}

		// Setting only the pending status is expected to leave all four markers in place.
		pending.setStatus(IPNTransaction.STATUS_PAYMENT_PENDING);
		assertEquals(4, markers.size());
		verified.setStatus(IPNTransaction.STATUS_VERIFIED);
		// The hour-old marker falls on the previous local day yet must survive; only the expired
		// marker and the verified transaction go.
		assertEquals(Arrays.asList(new String[] { anHourAgo, pending.getId() }), markers);
		assertNull(app.getAttribute(expired));
		assertNull(app.getAttribute(verified.getId()));
		assertSame(pending, app.getAttribute(pending.getId()));
	}
}
