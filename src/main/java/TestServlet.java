import com.normelia.paypalplugin.PayPalCheckout;
import com.normelia.paypalplugin.PayPalDetailsShoppingCart;
import com.normelia.paypalplugin.PayPalShoppingCart;
import com.normelia.paypalplugin.PayPalShoppingItem;
import com.normelia.paypalplugin.ipn.IPNEvent;
import com.normelia.paypalplugin.ipn.IPNListener;
import com.normelia.paypalplugin.ipn.IPNTransaction;
import com.normelia.paypalplugin.util.LoggerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test servlet that posts a cart to PayPal and is registered as the IPN listener for its own
 * checkouts.
 */
public class TestServlet extends HttpServlet implements IPNListener{
	/**
	 * Constructor of the object.
	 */
	public TestServlet() {
		super();
	}

	/**
	 * Initialization of the servlet. <br>
	 *
	 * @throws ServletException if an error occurs
	 */
	public void init() throws ServletException {
	}

	/**
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// The Checkout parameter picks the cart kind; any other value, or none, leaves ret at 0,
		// so nothing is posted and nothing is written.
		String type = request.getParameter("Checkout");

		String email = request.getParameter("email");

		int ret = 0;

		if ("Checkout1".equals(type)) {

			String cartName = request.getParameter("cartname");

			String amount = request.getParameter("cartamount");

			// new Double throws NumberFormatException on a missing or non-numeric amount, and that
			// exception is not caught here.
			PayPalShoppingCart cart = new PayPalShoppingCart(cartName, new Double(
					amount).doubleValue());

			PayPalCheckout checkout = new PayPalCheckout(email);
			
			// The listener is handed to the IPN transaction inside checkoutWithIPN, so it must be
			// added before that call.
			checkout.addIPNListener(this);

			ret = checkout.checkoutWithIPN(cart, request, response, this
					.getServletContext());

		} else if ("Checkout2".equals(type)) {

			String itemName1 = request.getParameter("itemname1");

			String itemName2 = request.getParameter("itemname2");

			String price1 = request.getParameter("itemprice1");

			String price2 = request.getParameter("itemprice2");

			// Items are numbered in list order when posted, so item1 becomes item_name_1 and item2
			// becomes item_name_2.
			ArrayList items = new ArrayList();

			PayPalShoppingItem item1 = new PayPalShoppingItem(itemName1,
					new Double(price1).doubleValue());

			PayPalShoppingItem item2 = new PayPalShoppingItem(itemName2,
					new Double(price2).doubleValue());

			items.add(item1);

			items.add(item2);

			PayPalDetailsShoppingCart cart = new PayPalDetailsShoppingCart(
					items);

			PayPalCheckout checkout = new PayPalCheckout(email);
			
			checkout.addIPNListener(this);

			ret = checkout.checkoutWithIPN(cart, request, response, this
					.getServletContext());
		}

		// SUCCESS and 0 write nothing here; on SUCCESS the PayPal page has already been written to
		// the response.
		if (ret == PayPalCheckout.FAIL_CONNECTION) {
			response.getWriter().println("Connection to PayPal failed");
		} else if (ret == PayPalCheckout.FAIL_LICENSE_EXPIRE) {
			response.getWriter().println("License has expired");
		}
	}

	/**
	 * The doGet method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET requests are handled exactly like POST, parameters included.
		doPost(request, response);
	}

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
	}

	/**
	 * The event id carries the status; only verified notifications have their variables logged.
	 */
	public void ipnNotified(IPNEvent ipnEvent) {
		
		LoggerUtils.info("IPN Notified!!! event id = " + ipnEvent.getId());
		
		int ipnStatus = ipnEvent.getId();
		
		if (ipnStatus == IPNTransaction.STATUS_VERIFIED) {
			
			// The event source is the transaction that was registered during checkout.
			IPNTransaction ipn = (IPNTransaction) ipnEvent.getSource();
			
			HashMap ipnVarMap = ipn.getIpnVariables();
			
			Set paramNames = ipnVarMap.keySet(); // get all the keys of the ipn variables from the HashMap
			
			Iterator iter = paramNames.iterator();
			
			while (iter.hasNext()) {
				String paramName = (String)iter.next();
				String paramValue = (String)ipnVarMap.get(paramName);
				LoggerUtils.info("Response: Name = " + paramName + ", Value = " + paramValue);
			}				
		}
		
	}

}
