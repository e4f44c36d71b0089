/*
 * PayPalStandIn: a plain stand-in for PayPal's payment service, to try and test this
 * project on one machine. It is not PayPal and pays nothing. On POST /cgi-bin/webscr:
 * - a checkout (cmd _xclick, _ext-enter or _cart) is kept and answered with a page that
 *   lists its items, its total and a Pay form;
 * - that Pay form (cmd pay) posts an IPN with a new txn_id to the checkout's notify_url;
 * - the IPN post-back (cmd _notify-validate) is answered VERIFIED when it repeats, unchanged,
 *   an IPN that the stand-in sent, else INVALID.
 *
 * Start: java stubs/PayPalStandIn.java 8081
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;

public class PayPalStandIn implements HttpHandler {

	/**
	 * The variables of each checkout received, by checkout number
	 */
	static final Vector checkouts = new Vector();

	/**
	 * The variables of each IPN sent
	 */
	static final Vector ipns = new Vector();

	private static final String[] PAYMENT_STATUSES = { "Completed", "Pending",
			"Failed", "Denied", "Refunded", "Canceled" };

	private static final String RUN = Long.toString(
			System.currentTimeMillis(), 36).toUpperCase();

	private static int paid = 0;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("PayPal stand-in at http://localhost:"
				+ server.getAddress().getPort() + "/cgi-bin/webscr");
	}

	/**
	 * Starts the stand-in on this machine
	 * 
	 * @param port
	 *            the port, 0 for any free one
	 * @return the running server
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/cgi-bin/webscr", new PayPalStandIn());
		// the IPN post-back arrives while a payment is still being sent
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map vars = decode(read(exchange.getRequestBody()).trim());
		String cmd = (String) vars.remove("cmd");
		System.out.println("cmd " + cmd + " received " + vars);

		if ("_notify-validate".equals(cmd)) {
			answer(exchange, 200, "text/plain", isSent(vars) ? "VERIFIED" : "INVALID");
		} else if ("pay".equals(cmd)) {
			answer(exchange, 200, "text/html", pay(vars));
		} else if ("_xclick".equals(cmd) || "_ext-enter".equals(cmd)
				|| "_cart".equals(cmd)) {
			vars.put("cmd", cmd);
			checkouts.add(vars);
			String action = "http://" + exchange.getRequestHeaders().getFirst("Host")
					+ "/cgi-bin/webscr";
			answer(exchange, 200, "text/html", page(checkouts.size() - 1, vars, action));
		} else {
			answer(exchange, 400, "text/plain", "unknown cmd " + cmd);
		}
	}

	/**
	 * The page of a checkout: its items, its total and the Pay form
	 */
	private static String page(int checkout, Map vars, String action) {
		StringBuffer page = new StringBuffer();
		page.append("<html>\n<head>\n<title>PayPal stand-in</title>\n</head>\n<body>\n");
		page.append("<h2>PayPal stand-in: checkout " + checkout + "</h2>\n<table>\n");
		List suffixes = suffixes(vars);
		for (int i = 0; i < suffixes.size(); i++) {
			page.append("<tr><td>" + escape((String) vars.get("item_name" + suffixes.get(i)))
					+ "</td><td>" + escape((String) vars.get("amount" + suffixes.get(i)))
					+ "</td></tr>\n");
		}
		page.append("</table>\n<p>Total: " + total(vars) + " " + currency(vars) + "</p>\n");
		page.append("<form method=\"post\" action=\"" + action + "\">\n");
		page.append("<input type=\"hidden\" name=\"cmd\" value=\"pay\">\n");
		page.append("<input type=\"hidden\" name=\"checkout\" value=\"" + checkout + "\">\n");
		page.append("<select name=\"payment_status\">\n");
		for (int i = 0; i < PAYMENT_STATUSES.length; i++) {
			page.append("<option>" + PAYMENT_STATUSES[i] + "</option>\n");
		}
		page.append("</select>\n<input type=\"submit\" value=\"Pay\">\n</form>\n</body>\n</html>\n");
		return page.toString();
	}

	/**
	 * Pays a checkout: posts an IPN to its notify_url
	 */
	private static String pay(Map vars) {
		Map checkout = (Map) checkouts.get(Integer.parseInt((String) vars.get("checkout")));
		String notifyUrl = (String) checkout.get("notify_url");
		if (notifyUrl == null) {
			return "<html><body>Paid. The checkout has no notify_url: no IPN sent.</body></html>";
		}
		Map ipn = new HashMap();
		Iterator names = checkout.keySet().iterator();
		while (names.hasNext()) {
			String name = (String) names.next();
			if (name.startsWith("item_name")) {
				ipn.put(name, checkout.get(name));
			}
		}
		ipn.put("txn_id", newTxnId());
		ipn.put("payment_status", vars.get("payment_status"));
		ipn.put("mc_gross", total(checkout).toString());
		ipn.put("mc_currency", currency(checkout));
		ipn.put("receiver_email", checkout.get("business"));
		ipns.add(ipn);
		String answer;
		try {
			answer = "answered OK: " + escape(post(notifyUrl, ipn));
		} catch (IOException e) {
			answer = "failed: " + escape(e.toString());
		}
		return "<html><body>Paid. IPN " + ipn.get("txn_id") + " sent to "
				+ escape(notifyUrl) + ", " + answer + "</body></html>";
	}

	private static synchronized String newTxnId() {
		return RUN + "-" + (++paid);
	}

	/**
	 * Whether the posted variables repeat, unchanged, an IPN that was sent
	 */
	private static boolean isSent(Map posted) {
		for (int i = 0; i < ipns.size(); i++) {
			// Here a post-back in any order, or with extra variables, still gets VERIFIED; PayPal
			// expects its message back unaltered, in the order it was sent.
			if (posted.entrySet().containsAll(((Map) ipns.get(i)).entrySet())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The suffixes of a checkout's amounts: "" for one amount, else _1 to _N
	 */
	private static List suffixes(Map vars) {
		List suffixes = new ArrayList();
		if (vars.containsKey("amount")) {
			suffixes.add("");
		}
		for (int i = 1; vars.containsKey("amount_" + i); i++) {
			suffixes.add("_" + i);
		}
		return suffixes;
	}

	private static BigDecimal total(Map vars) {
		BigDecimal total = new BigDecimal(0);
		List suffixes = suffixes(vars);
		for (int i = 0; i < suffixes.size(); i++) {
			total = total.add(new BigDecimal((String) vars.get("amount" + suffixes.get(i))));
		}
		return total.setScale(2, RoundingMode.HALF_UP);
	}

	private static String currency(Map vars) {
		String currency = (String) vars.get("currency_code");
		return currency == null ? "USD" : currency;
	}

	/**
	 * Posts variables as a form and returns the answer
	 */
	static String post(String url, Map vars) throws IOException {
		StringBuffer form = new StringBuffer();
		Iterator names = vars.keySet().iterator();
		while (names.hasNext()) {
			String name = (String) names.next();
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
					.append("=").append(URLEncoder.encode((String) vars.get(name), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		Writer out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
		out.write(form.toString());
		out.close();
		return read(connection.getInputStream());
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			read.write(buffer, 0, n);
		}
		in.close();
		return read.toString("UTF-8");
	}

	private static Map decode(String form) throws IOException {
		Map vars = new HashMap();
		String[] pairs = form.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int equals = pairs[i].indexOf('=');
			if (equals > 0) {
				vars.put(URLDecoder.decode(pairs[i].substring(0, equals), "UTF-8"),
						URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8"));
			}
		}
		return vars;
	}

	private static String escape(String text) {
		return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	}

	/**
	 * Answers with a page of the length that its Content-Length header gives
	 */
	private static void answer(HttpExchange exchange, int code, String type,
			String text) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
