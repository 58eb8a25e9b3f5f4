// Stand-in for the app's back end, which can't be had: a small working HTTP server (JDK httpserver only)
// that keeps real state in memory, seeded from the data files in standin/server/ on the class path.
package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's server, standing in for the real one.
 *
 * <p>Every JSON reply is HTTP 200 {"head":{"flag":"0","desc":..},"content":..}; a failure has another flag and a
 * desc ("2" = not logged in, "3" = too few coins). The session is the {@code token} issued at login (content.token and
 * a response header) and sent back as the {@code token} header, or, on web pages, as query/form {@code token} /
 * {@code tokenData} or cookie {@code token}. Any {@code sign} is accepted.
 *
 * <p>Some paths, the callers in the app that use them and what they take:
 * <ul>
 * <li>{@code /ranking.htm} (RankingListFragment via DynamicUrlTask): params {@code type} = cx|dj|ds|yp|dz|ry, or
 * {@code port=p} for the authors' list; {@code rankType} = d|w|m|z (day, week, month, total); {@code sexType} 1 boy /
 * 0 girl / other all; {@code pageNo}, {@code pageSize}. Reply content{totalPage, total, result[{rank, bookId,
 * bookName, authorName, coverName, intro, category, sumClick, value}]}.</li>
 * <li>BookInfoTask {@code /book/book}; BookViewReportTask {@code /book/addClick.htm} (id); RecommendBooksTask
 * {@code /book/searchRecom.htm} (listnum = page index, optional id = the book to leave out); BalanceTask and
 * CoinBalanceTask {@code /book/getMoney} (content{balance, mTicketNum, money}); RewardTask {@code /book/rewards};
 * CoinRewardTask {@code /book/awardMoney.htm}; MonthTicketTask {@code /book/awardMonthly.htm}; PayOrderTask
 * {@code /user/appPay}; VideoPlayReportTask {@code /book/videoClick.htm} (the task classes' own paths).
 * /book/getMoney also lists the reward dialog's gifts (props[{id, name, price, message, icon}]).
 * TicketActivity buys monthly tickets with coins: {@code /addMonthly.htm} (num; ticket.price coins each).</li>
 * <li>Forgotten password: send the code with {@code /util/sendmessapp} (phone), check it with
 * {@code /user/userforgetpswbyphone} (phone, captcha), set the new one with {@code /user/userforgetpassupdatebyphone}
 * (phone, captcha, sysPassword). Nickname, avatar: {@code /user/updateuserinfo} (userNickname[, userSex][, userImage = Base64 of a JPEG]).
 * Recharge records: {@code /user/rechargerecord} (pageNum, pageSize) content{pageTotal, list[{orderId, money, coins,
 * payWay, state "0" unpaid / "1" paid, time}]}. Comment like: {@code /book/commentlikes} (id = comment id).</li>
 * <li>{@code /mx/more.htm} mType: a category name, or hot | new | end | free; anything else lists all by clicks.</li>
 * </ul>
 *
 * <p>Test hooks (plain methods, called directly): {@link #credit(String, int)} (the only way coins reach an account
 * besides the daily sign-in), {@link #coins(String)}, {@link #lastSmsCode(String)}, {@link #issueRedeemCode(String...)},
 * {@link #issueToken(String)}, {@link #setLatestVersion(int, String, byte[])},
 * {@link #addChapter(long, String, String)}, {@link #finishBook(long)}, {@link #feedback()}. An account is named by
 * its login name, bound phone, mail or user id. Seeded: 13800000001 / 123456 (id 10001, phone bound, 3 monthly
 * tickets) and reader@example.com / abc123 (id 10002, no phone bound), both with 0 coins; books 1001-1006, the
 * first 3 chapters of each free, the rest 20 coins (1006 not free to VIPs). Verification codes are printed to
 * System.out. Payments (/user/appPay) never complete here, and phone-bill pay is refused (flag 4 / /book/rep.htm).
 */
public final class StandInServer {
	/** A failed call: becomes the envelope with this flag and desc. */
	static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String flag;

		Failure(String flag, String desc) {
			super(desc);
			this.flag = flag;
		}
	}

	interface Route {
		/** A Map is sent as JSON, a Reply as it is. */
		Object handle(Req req) throws Exception;
	}

	/** A non-JSON reply. */
	static final class Reply {
		int status = 200;
		String type;
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	/** One request: query and form parameters merged (form wins), the caller's session resolved. */
	static final class Req {
		final String method, path, base, token;
		final Headers headers;
		final Map<String, String> params;
		Store.User user;
		/** Headers to send with a JSON reply. */
		final Map<String, String> replyHeaders = new LinkedHashMap<String, String>();

		Req(String method, String path, String base, Headers headers, Map<String, String> params) {
			this.method = method;
			this.path = path;
			this.base = base;
			this.headers = headers;
			this.params = params;
			String token = headers.getFirst("token");
			if (token == null || token.isEmpty()) {
				token = params.containsKey("token") ? params.get("token") : params.get("tokenData");
			}
			if ((token == null || token.isEmpty()) && headers.getFirst("Cookie") != null) {
				for (String cookie : headers.getFirst("Cookie").split(";")) {
					if (cookie.trim().startsWith("token=")) {
						token = cookie.trim().substring(6);
					}
				}
			}
			this.token = token == null ? "" : token;
		}

		String str(String name) {
			String value = params.get(name);
			return value == null ? "" : value.trim();
		}

		/** The first parameter of these names that is present. */
		String any(String... names) {
			for (String name : names) {
				if (!str(name).isEmpty()) {
					return str(name);
				}
			}
			return "";
		}

		int num(String name, int fallback) {
			try {
				return Integer.parseInt(str(name));
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		/** The logged-in caller, or the "please log in" failure. */
		Store.User need() {
			if (user == null) {
				throw new Failure("2", "请先登录");
			}
			return user;
		}

		boolean get() {
			return "GET".equals(method);
		}
	}

	static Map<String, Object> ok(String desc, Object content) {
		return Json.obj("head", Json.obj("flag", "0", "desc", desc), "content", content);
	}

	static Map<String, Object> ok(Object content) {
		return ok("成功", content);
	}

	static Map<String, Object> fail(String flag, String desc) {
		return Json.obj("head", Json.obj("flag", flag, "desc", desc), "content", Json.obj());
	}

	private final Store store = new Store();
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, Route> prefixRoutes = new LinkedHashMap<String, Route>();
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private volatile boolean verbose;

	private StandInServer(int port) throws IOException {
		Accounts accounts = new Accounts(store);
		Books books = new Books(store);
		Money money = new Money(store, books);
		accounts.register(this);
		books.register(this);
		money.register(this);
		new Pages(store, books, accounts, money).register(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		http.start();
	}

	/** Binds 127.0.0.1 on this port (0: any free one) and serves until {@link #stop()}. */
	public static StandInServer start(int port) {
		try {
			return new StandInServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** "http://127.0.0.1:PORT", no trailing slash. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Port from args[0], else system property standin.port (under mvn exec:java, whose -Dexec.args would also
	 * reach the build's own exec step), else 8080.
	 */
	public static void main(String[] args) throws InterruptedException {
		String port = args.length > 0 ? args[0] : System.getProperty("standin.port", "8080");
		StandInServer server = start(Integer.parseInt(port.trim()));
		server.verbose = true;
		System.out.println("Stand-in server at " + server.url());
		new CountDownLatch(1).await();
	}

	// ---- test hooks

	/** Adds coins to an account (a test's own top-up); recorded as a paid recharge. */
	public void credit(String account, int coins) {
		synchronized (store) {
			Store.User user = account(account);
			user.coins += coins;
			Store.Order order = new Store.Order();
			order.id = "T" + store.newId();
			order.userId = user.id;
			order.time = store.now();
			order.payWay = "test";
			order.money = store.yuan(coins);
			order.coins = coins;
			order.paid = true;
			order.what = "测试充值";
			store.orders.add(0, order);
		}
	}

	public int coins(String account) {
		synchronized (store) {
			return account(account).coins;
		}
	}

	/** The last verification code sent to a phone number (or mail address), null if none is pending. */
	public String lastSmsCode(String phone) {
		synchronized (store) {
			return store.smsCodes.get(phone);
		}
	}

	/**
	 * A fresh redeem code, good once. Each item: "vip:MONTHS", "ticket:N" or "prop:NAME:VALUE:DAYS"; none = a
	 * 100 reading coupon for 30 days.
	 */
	public String issueRedeemCode(String... what) {
		synchronized (store) {
			String code;
			do {
				code = String.format("%08d", store.random.nextInt(100000000));
			} while (store.redeemCodes.containsKey(code));
			store.redeemCodes.put(code, what.length == 0 ? new String[] { "prop:阅读券:100:30" } : what.clone());
			return code;
		}
	}

	/** A session token for an account, as if it had just logged in. */
	public String issueToken(String account) {
		synchronized (store) {
			return store.issueToken(account(account));
		}
	}

	/** What /user/checkversion offers; the APK is served at the reply's downloadUrl with its md5. */
	public void setLatestVersion(int versionCode, String versionName, byte[] apk) {
		synchronized (store) {
			store.latestVersionCode = versionCode;
			store.latestVersionName = versionName;
			store.apk = apk.clone();
		}
	}

	/** Appends a chapter (paid unless within the book's free ones) and touches the book; returns its sort. */
	public int addChapter(long bookId, String title, String text) {
		synchronized (store) {
			Store.Book book = book(bookId);
			book.updateTime = store.now();
			return store.addChapter(book, title, text, book.updateTime).sort;
		}
	}

	/** Marks a book finished (no longer being written) and touches it. */
	public void finishBook(long bookId) {
		synchronized (store) {
			Store.Book book = book(bookId);
			book.serial = 1;
			book.updateTime = store.now();
		}
	}

	/** The feedback posted on /user/feedback, oldest first ("userId: text"). */
	public List<String> feedback() {
		synchronized (store) {
			return new ArrayList<String>(store.feedback);
		}
	}

	private Store.User account(String account) {
		Store.User user = store.findLogin(account);
		if (user == null && account.matches("\\d+")) {
			user = store.users.get(Long.parseLong(account));
		}
		if (user == null) {
			throw new IllegalArgumentException("no account " + account);
		}
		return user;
	}

	private Store.Book book(long bookId) {
		Store.Book book = store.books.get(bookId);
		if (book == null) {
			throw new IllegalArgumentException("no book " + bookId);
		}
		return book;
	}

	// ---- dispatch

	void route(String path, Route route) {
		if (path.endsWith("*")) {
			prefixRoutes.put(path.substring(0, path.length() - 1), route);
		} else {
			routes.put(path, route);
		}
	}

	private Route find(String path) {
		Route route = routes.get(path);
		if (route == null) {
			for (Map.Entry<String, Route> entry : prefixRoutes.entrySet()) {
				if (path.startsWith(entry.getKey())) {
					return entry.getValue();
				}
			}
		}
		return route;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] body = readAll(exchange.getRequestBody());
			if (body.length > 0 && (type == null || !type.startsWith("multipart/"))) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			String host = exchange.getRequestHeaders().getFirst("Host");
			Req req = new Req(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					host == null ? url() : "http://" + host, exchange.getRequestHeaders(), params);
			if (verbose) {
				System.out.println(req.method + " " + req.path + " " + params.keySet());
			}
			Object result;
			synchronized (store) {
				req.user = store.tokens.get(req.token);
				Route route = find(req.path);
				try {
					result = route == null ? fail("1", "没有这个接口: " + req.path) : route.handle(req);
				} catch (Failure failure) {
					result = fail(failure.flag, failure.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					result = fail("1", "服务器内部错误: " + e);
				}
			}
			Reply reply;
			if (result instanceof Reply) {
				reply = (Reply) result;
			} else {
				reply = new Reply("application/json;charset=UTF-8", Json.write(result).getBytes(StandardCharsets.UTF_8));
				reply.headers.putAll(req.replyHeaders);
			}
			for (Map.Entry<String, String> header : reply.headers.entrySet()) {
				exchange.getResponseHeaders().add(header.getKey(), header.getValue());
			}
			if (reply.type != null) {
				exchange.getResponseHeaders().set("Content-Type", reply.type);
			}
			boolean noBody = reply.status == 304 || "HEAD".equals(req.method);
			exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
			if (!noBody) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply.body);
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (IllegalArgumentException e) {
				into.put(name, value); // a raw % in a GET query built by string concatenation
			}
		}
	}
}
