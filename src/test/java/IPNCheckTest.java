/*
 * Runs three IPN checks in turn: each spoils one field of a fresh transaction, pays it and expects
 * the matching status.
 */
import static org.junit.Assert.assertEquals;

import com.normelia.paypalplugin.ipn.IPNTransaction;

import java.util.Map;

import org.junit.Test;

public class IPNCheckTest extends WebApp {

	@Test
	public void completedPaymentIsCheckedForTxnIdReceiverAndAmount() throws Exception {
		checkout1("5");
		transaction(lastCheckout()).setBizEmail("other@example.com");
		assertEquals(IPNTransaction.STATUS_RECEIVER_EMAIL_MISMATCH,
				eventId(payLast("Completed")));

		// the same IPN again, to another transaction: its txn_id was seen above
		Map ipn = (Map) PayPalStandIn.ipns.lastElement();
		// PayPalStandIn answers VERIFIED for this unchanged repeat, so only the txn_id check can
		// reject it.
		checkout1("5");
		assertEquals(IPNTransaction.STATUS_TXN_ID_DUPLICATE, eventId(postAndLog(
				(String) lastCheckout().get("notify_url"), ipn)));

		checkout1("5");
		// PayPalStandIn's mc_gross is 5.00, one cent above this.
		transaction(lastCheckout()).setPaymentAmount(4.99);
		assertEquals(IPNTransaction.STATUS_PAYMENT_AMOUNT_MISMATCH,
				eventId(payLast("Completed")));
	}
}
