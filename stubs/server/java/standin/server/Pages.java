// Stand-in for the app's back end, which can't be had: the web pages the app's WebViews open (store channels,
// search, sign-in, VIP, recharge, records, redeem codes, feedback, share pages), cover images and the APK.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;
import standin.server.Store.Book;
import standin.server.Store.Deal;
import standin.server.Store.Order;
import standin.server.Store.User;

final class Pages {
	private final Store store;
	private final Books books;
	private final Accounts accounts;
	private final Money money;

	Pages(Store store, Books books, Accounts accounts, Money money) {
		this.store = store;
		this.books = books;
		this.accounts = accounts;
		this.money = money;
	}

	void register(StandInServer server) {
		server.route("/all", req -> channel(req, "精选", 4));
		server.route("/boy", req -> channel(req, "男生", 1));
		server.route("/girl", req -> channel(req, "女生", 0));
		server.route("/book/searchpop", this::search);
		server.route("/user/signin", this::signIn);
		server.route("/vip/vip", this::vip);
		server.route("/user/recharge", this::recharge);
		server.route("/topup.htm", this::recharge);
		server.route("/user/wechatrecharge", req -> html(req, "微信支付", "<p>微信支付需在App内完成，网页无法支付。</p>"));
		server.route("/user/alipayrecharge", req -> html(req, "支付宝支付", "<p>支付宝支付需在App内完成，网页无法支付。</p>"));
		server.route("/topupLog.htm", this::rechargeLog);
		server.route("/user/myBill.htm", this::bill);
		server.route("/user/exchange", this::exchange);
		server.route("/user/feedback", this::feedback);
		server.route("/share/book/*", this::shareBook);
		server.route("/share/toDownload", this::download);
		server.route("/APP_OPENUSERLOGIN", req -> html(req, "登录", "<p>请在App中登录。</p>"));
		server.route("/APP_OPENREGISTER", req -> html(req, "注册", "<p>请在App中注册。</p>"));
		server.route("/bookapp/APP_OPENUSERCENTER", req -> html(req, "个人中心", "<p>请返回App的个人中心。</p>"));
		server.route("/img/*", this::image);
		server.route("/download/*", req -> {
			if (store.apk.length == 0) {
				return html(req, "下载", "<p>暂无安装包。</p>");
			}
			Reply reply = new Reply("application/vnd.android.package-archive", store.apk);
			reply.headers.put("Content-Disposition", "attachment; filename=CCReader.apk");
			return ranged(req, reply);
		});
	}

	/** "Range: bytes=FROM-[TO]" (TO past the end is cut to it) gives 206 with that part, as a resumed download asks. */
	static Reply ranged(Req req, Reply reply) {
		String range = req.headers.getFirst("Range");
		if (range == null || !range.startsWith("bytes=") || !range.contains("-")) {
			return reply;
		}
		String[] ends = range.substring(6).split("-", 2);
		int length = reply.body.length;
		int from = ends[0].trim().isEmpty() ? 0 : (int) Math.min(Long.parseLong(ends[0].trim()), length);
		int to = ends[1].trim().isEmpty() ? length - 1 : (int) Math.min(Long.parseLong(ends[1].trim()), length - 1);
		byte[] part = java.util.Arrays.copyOfRange(reply.body, from, Math.max(from, to + 1));
		Reply partial = new Reply(reply.type, part);
		partial.headers.putAll(reply.headers);
		partial.status = 206;
		partial.headers.put("Content-Range", "bytes " + from + "-" + (from + part.length - 1) + "/" + length);
		return partial;
	}

	// ---- page frame

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A page; a session found in the request is kept in a cookie for the links that carry no header. */
	private static Reply html(Req req, String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title)
				+ "</title><style>body{font-family:sans-serif;margin:12px;color:#333}a{color:#c2410c}"
				+ "li{margin:8px 0}.note{color:#888;font-size:90%}.msg{background:#fff3e0;padding:8px}</style>"
				+ "</head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
		Reply reply = new Reply("text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
		if (req.user != null) {
			reply.headers.put("Set-Cookie", "token=" + req.token + "; Path=/");
		}
		return reply;
	}

	private static String loginLinks() {
		return "<p>您还没有登录。<a href=\"/APP_OPENUSERLOGIN\">登录</a> · <a href=\"/APP_OPENREGISTER\">注册</a></p>";
	}

	private static String tokenField(Req req) {
		return "<input type=\"hidden\" name=\"token\" value=\"" + esc(req.token) + "\">";
	}

	private static String bookLine(Book book) {
		return "<li><a href=\"/book/book?id=" + book.id + "\">" + esc(book.title) + "</a> <span class=\"note\">"
				+ esc(book.author) + " · " + esc(book.category) + " · " + (book.serial == 2 ? "连载中" : "已完结")
				+ "</span><br>" + esc(book.brief) + "</li>";
	}

	// ---- store

	private Object channel(Req req, String title, int sex) {
		StringBuilder body = new StringBuilder();
		body.append(req.user == null ? loginLinks() : "<p>你好，" + esc(req.user.nickname) + "</p>");
		body.append("<p><a href=\"/book/searchpop\">搜索</a> · <a href=\"/vip/vip\">VIP</a> · "
				+ "<a href=\"/user/recharge\">充值</a></p><ul>");
		for (Book book : books.byClicks(sex)) {
			body.append(bookLine(book));
		}
		return html(req, title, body.append("</ul>").toString());
	}

	private Object search(Req req) {
		String query = req.any("q", "keyword");
		StringBuilder body = new StringBuilder("<form method=\"get\" action=\"/book/searchpop\">"
				+ "<input name=\"q\" value=\"" + esc(query) + "\"> <button>搜索</button></form>");
		if (!query.isEmpty()) {
			body.append("<ul>");
			int found = 0;
			String needle = query.toLowerCase(Locale.ROOT);
			for (Book book : books.byClicks(4)) {
				if (book.title.toLowerCase(Locale.ROOT).contains(needle)
						|| book.author.toLowerCase(Locale.ROOT).contains(needle)) {
					body.append(bookLine(book));
					found++;
				}
			}
			body.append("</ul>").append(found == 0 ? "<p>没有找到“" + esc(query) + "”相关的书。</p>" : "");
		}
		return html(req, "搜索", body.toString());
	}

	// ---- account pages

	private Object signIn(Req req) {
		User user = req.user;
		if (user == null) {
			return html(req, "每日签到", loginLinks());
		}
		String message = "";
		if (!req.str("sign").isEmpty()) {
			try {
				message = "签到成功，获得" + accounts.signIn(user) + "虫币";
			} catch (Failure failure) {
				message = failure.getMessage();
			}
		}
		boolean signed = user.signDays.contains(Store.day(store.now()));
		String body = (message.isEmpty() ? "" : "<p class=\"msg\">" + esc(message) + "</p>")
				+ "<p>累计签到 <b>" + user.signDays.size() + "</b> 天，余额 " + user.coins + " 虫币</p>"
				+ (signed ? "<p>今天已签到。</p>"
						: "<p><a id=\"sign\" href=\"/user/signin?sign=1&token=" + esc(req.token) + "\">签到+"
								+ accounts.signReward(user) + "币</a></p>");
		return html(req, "每日签到", body);
	}

	private Object vip(Req req) {
		User user = req.user;
		if (user == null) {
			return html(req, "VIP会员", loginLinks());
		}
		String message = "";
		if ("POST".equals(req.method)) {
			try {
				money.buyVip(user, req.num("num", 0), "1".equals(req.str("vipAutoBuy")));
				message = "VIP购买成功";
			} catch (Failure failure) {
				message = failure.getMessage();
			}
		}
		int price = store.setting("vip.monthPrice", 1000);
		StringBuilder body = new StringBuilder(message.isEmpty() ? "" : "<p class=\"msg\">" + esc(message) + "</p>");
		body.append(user.vip(store.now()) ? "<p>VIP有效期至 " + Store.date(user.vipEnd) + "</p>" : "<p>您还不是VIP。</p>");
		body.append("<p>余额 ").append(user.coins).append(" 虫币，VIP ").append(price).append(" 虫币/月</p>");
		for (int months : new int[] { 1, 3, 6, 12 }) {
			body.append("<form method=\"post\" action=\"/vip/vip\">").append(tokenField(req))
					.append("<input type=\"hidden\" name=\"num\" value=\"").append(months).append("\"><button>开通")
					.append(months).append("个月 (").append(months * price).append("虫币)</button></form>");
		}
		return html(req, "VIP会员", body.append(rechargeLinks(req)).toString());
	}

	/** The amounts, each as a WeChat and an Alipay link the app turns into a native payment. */
	private String rechargeLinks(Req req) {
		StringBuilder links = new StringBuilder("<h3>充值</h3><ul>");
		int perYuan = store.setting("coins.perYuan", 100);
		for (String amount : store.settings.getProperty("recharge.amounts", "").split(",")) {
			int yuan = Integer.parseInt(amount.trim());
			links.append("<li>").append(yuan).append("元 = ").append(yuan * perYuan).append("虫币 ")
					.append("<a href=\"/user/wechatrecharge?money=").append(yuan).append("&amp;payWay=2&amp;tokenData=")
					.append(esc(req.token)).append("\">微信支付</a> ")
					.append("<a href=\"/user/alipayrecharge?money=").append(yuan).append("&amp;payWay=5&amp;tokenData=")
					.append(esc(req.token)).append("\">支付宝</a></li>");
		}
		return links.append("</ul>").toString();
	}

	private Object recharge(Req req) {
		if (req.user == null) {
			return html(req, "充值", loginLinks());
		}
		return html(req, "充值", "<p>余额 " + req.user.coins + " 虫币</p>" + rechargeLinks(req)
				+ "<p><a href=\"/topupLog.htm\">充值记录</a> · <a href=\"/user/myBill.htm\">消费记录</a></p>");
	}

	private Object rechargeLog(Req req) {
		if (req.user == null) {
			return html(req, "充值记录", loginLinks());
		}
		StringBuilder body = new StringBuilder("<ul>");
		int count = 0;
		for (Order order : store.orders) {
			if (order.userId == req.user.id) {
				count++;
				body.append("<li>").append(Store.dateTime(order.time)).append(" ").append(esc(order.what)).append(" ")
						.append(order.money).append("元 ").append(order.paid ? "已到账" : "未支付").append("</li>");
			}
		}
		return html(req, "充值记录", count == 0 ? "<p>暂无充值记录。</p>" : body.append("</ul>").toString());
	}

	private Object bill(Req req) {
		if (req.user == null) {
			return html(req, "消费记录", loginLinks());
		}
		StringBuilder body = new StringBuilder("<ul>");
		for (Deal deal : req.user.deals) {
			Book book = store.books.get(deal.bookId);
			body.append("<li>").append(Store.dateTime(deal.time)).append(" ")
					.append(esc(book == null ? deal.what : book.title + " " + deal.what)).append(" -")
					.append(deal.fee).append("虫币</li>");
		}
		return html(req, "消费记录", req.user.deals.isEmpty() ? "<p>暂无消费记录。</p>" : body.append("</ul>").toString());
	}

	private Object exchange(Req req) {
		if (req.user == null) {
			return html(req, "兑换码", loginLinks());
		}
		String message = "";
		if (!req.str("code").isEmpty()) {
			try {
				message = "兑换成功：" + accounts.redeem(req.user, req.str("code"))
						+ " <a href=\"/bookapp/APP_OPENUSERCENTER\">返回个人中心</a>";
			} catch (Failure failure) {
				message = esc(failure.getMessage());
			}
		}
		return html(req, "兑换码", (message.isEmpty() ? "" : "<p class=\"msg\">" + message + "</p>")
				+ "<form method=\"post\" action=\"/user/exchange\">" + tokenField(req)
				+ "<input name=\"code\" placeholder=\"请输入兑换码\"> <button>兑换</button></form>");
	}

	private Object feedback(Req req) {
		String text = req.str("content");
		if ("POST".equals(req.method) && !text.isEmpty()) {
			String contact = req.str("contact");
			store.feedback.add((req.user == null ? "guest" : "" + req.user.id) + ": " + text
					+ (contact.isEmpty() ? "" : " (" + contact + ")"));
			return html(req, "服务与建议", "<p class=\"msg\">感谢您的反馈，我们会尽快处理。</p>");
		}
		return html(req, "服务与建议", "<form method=\"post\" action=\"/user/feedback\">" + tokenField(req)
				+ "<p><textarea name=\"content\" rows=\"6\" cols=\"30\" placeholder=\"请写下您的意见或建议\"></textarea></p>"
				+ "<p><input name=\"contact\" placeholder=\"联系方式（选填）\"></p><button>提交</button></form>");
	}

	// ---- share pages, images

	private Object shareBook(Req req) {
		String name = req.path.substring("/share/book/".length()).replace(".htm", "");
		Book book = store.book(name);
		if (book == null) {
			return html(req, "分享", "<p>书籍不存在。</p>");
		}
		return html(req, book.title, "<img src=\"/img/" + book.id + ".png\" alt=\"\"><p>" + esc(book.author) + " · "
				+ esc(book.category) + "</p><p>" + esc(book.brief) + "</p>"
				+ "<p><a href=\"/share/toDownload\">下载App阅读全文</a></p>");
	}

	private Object download(Req req) {
		User inviter = store.users.get(parseLong(req.str("userid")));
		return html(req, "下载App", (inviter == null ? "" : "<p>" + esc(inviter.nickname) + " 邀请你一起读书。</p>")
				+ (store.apk.length == 0 ? "<p>安装包即将上线。</p>"
						: "<p><a href=\"/download/CCReader-" + esc(store.latestVersionName) + ".apk\">下载安装包</a></p>"));
	}

	private static long parseLong(String text) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** /img/NAME.png: a solid PNG, colour from the name; covers 120x160, avatars (u...) 64x64. */
	private Object image(Req req) throws IOException {
		String name = req.path.substring("/img/".length()).replace(".png", "").replace(".jpg", "");
		int hash = name.hashCode() * 0x9E3779B1;
		int rgb = 0x404040 | (hash & 0xBFBFBF);
		boolean avatar = name.startsWith("u");
		Store.User user = avatar && name.substring(1).matches("\\d+") ? store.users.get(Long.parseLong(name.substring(1))) : null;
		if (user != null && user.portrait != null) {
			return new Reply("image/jpeg", user.portrait);
		}
		return new Reply("image/png", png(avatar ? 64 : 120, avatar ? 64 : 160, rgb));
	}

	static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < height; y++) {
				deflate.write(0); // filter: none
				for (int x = 0; x < width; x++) {
					deflate.write(rgb >> 16);
					deflate.write(rgb >> 8);
					deflate.write(rgb);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(header);
		data.writeInt(width);
		data.writeInt(height);
		data.write(new byte[] { 8, 2, 0, 0, 0 }); // 8-bit RGB
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(body.length);
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		data.write(name);
		data.write(body);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(body);
		data.writeInt((int) crc.getValue());
	}
}
