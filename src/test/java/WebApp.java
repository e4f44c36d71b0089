import com.normelia.paypalplugin.ipn.IPNTransaction;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The web app of src/main/webapp as its web.xml joins it, in an embedded Jetty, with
 * paypal.url pointing at the PayPal stand-in of stubs/. Surefire gives each test class
 * a JVM, and so a server, of its own: each test class that extends it stays within the
 * day's licence quota.
 */
public abstract class WebApp {

	static WebAppContext context;

	static String url;

	static String standInUrl;

	private static Server server;

	private static HttpServer standIn;

	@BeforeClass
	public static void start() throws Exception {
		standIn = PayPalStandIn.start(0);
		// Port 0 gave a free port; the one actually taken is read back here.
		standInUrl = "http://localhost:" + standIn.getAddress().getPort() + "/cgi-bin/webscr";
		System.setProperty("paypal.url", standInUrl);
		server = new Server(new InetSocketAddress("localhost", 0));
		context = new WebAppContext("src/main/webapp", "/");
		// the web app is copied under target/, where its log is written: src/ stays as it is
		context.setCopyWebDir(true);
		context.setTempDirectory(Files.createTempDirectory(Paths.get("target"), "webapp").toFile());
		// The test and the web app then share one IPNTransaction class, so the casts in
		// transaction() work.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		standIn.stop(0);
	}

	static Map vars(String... namesAndValues) {
		Map vars = new HashMap();
		// Names and values come in pairs; an odd count throws ArrayIndexOutOfBoundsException, and
		// a repeated name keeps its last value.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			vars.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return vars;
	}

	/**
	 * Posts a form of TestServlet's page, and returns the page relayed
	 */
	static String checkout(String... namesAndValues) throws IOException {
		return PayPalStandIn.post(url + "TestServlet", vars(namesAndValues));
	}

	static String checkout1(String amount) throws IOException {
		return checkout("Checkout", "Checkout1", "email", "seller@example.com",
				"cartname", "Books", "cartamount", amount);
	}

	/**
	 * The variables of the last checkout that reached the stand-in
	 */
	static Map lastCheckout() {
		return (Map) PayPalStandIn.checkouts.lastElement();
	}

	static String transId(Map checkout) {
		String notifyUrl = (String) checkout.get("notify_url");
		// 9 is the length of "trans_id="; the id runs to the end of the URL, so trans_id must come
		// last.
		return notifyUrl.substring(notifyUrl.indexOf("trans_id=") + 9);
	}

	static IPNTransaction transaction(Map checkout) {
		// This is null once the transaction has left the context.
		return (IPNTransaction) context.getServletContext().getAttribute(transId(checkout));
	}

	/**
	 * Pays a checkout with the stand-in's Pay form, and returns what the web app logged meanwhile
	 */
	static String pay(int checkout, String paymentStatus) throws IOException {
		return postAndLog(standInUrl, vars("cmd", "pay", "checkout", "" + checkout,
				"payment_status", paymentStatus));
	}

	static String payLast(String paymentStatus) throws IOException {
		// Checkouts are numbered from 0.
		return pay(PayPalStandIn.checkouts.size() - 1, paymentStatus);
	}

	/**
	 * Posts variables, and returns what the web app logged meanwhile
	 */
	static String postAndLog(String url, Map vars) throws IOException {
		File log = new File(context.getServletContext().getRealPath("/"), "WEB-INF/NormeLia/log");
		// Only what is written after this length is returned, so the web app must have logged
		// before the post returns.
		int before = (int) log.length();
		PayPalStandIn.post(url, vars);
		byte[] logged = Files.readAllBytes(log.toPath());
		return new String(logged, before, logged.length - before, "UTF-8");
	}

	/**
	 * The last event id that TestServlet logged, 0 for none
	 */
	static int eventId(String log) {
		// Negative ids match too.
		Matcher matcher = Pattern.compile("IPN Notified!!! event id = (-?\\d+)").matcher(log);
		int id = 0;
		while (matcher.find()) {
			id = Integer.parseInt(matcher.group(1));
		}
		return id;
	}
}
