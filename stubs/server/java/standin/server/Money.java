// Stand-in for the app's back end, which can't be had: coins, rewards, monthly tickets, VIP, payment orders
// (never paid here), the records of both, and the update check.
package standin.server;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Req;
import standin.server.Store.Book;
import standin.server.Store.Deal;
import standin.server.Store.Order;
import standin.server.Store.User;

final class Money {
	private final Store store;
	private final Books books;

	Money(Store store, Books books) {
		this.store = store;
		this.books = books;
	}

	void register(StandInServer server) {
		server.route("/book/getMoney", req -> {
			User user = req.need();
			return StandInServer.ok(Json.obj("money", user.coins, "balance", "" + user.coins,
					"mTicketNum", "" + user.tickets, "props", gifts(req)));
		});
		server.route("/book/rewards", req -> reward(req, req.num("rewardMoney", 0) * Math.max(1, req.num("rewardNum", 1)),
				"打赏" + req.str("propsNo") + "号礼物 " + req.str("rewardMsg")));
		server.route("/book/awardMoney.htm", req -> {
			if (req.num("price", 0) < 100) {
				throw new Failure("1", "打赏至少100虫币");
			}
			return reward(req, req.num("price", 0), "虫币打赏");
		});
		server.route("/book/awardMonthly.htm", this::monthlyTickets);
		server.route("/addMonthly.htm", this::buyTickets);
		server.route("/buyvip.htm", this::buyVip);
		server.route("/setVipAutoBuy.htm", req -> {
			req.need().vipAutoBuy = "1".equals(req.str("vipAutoBuy"));
			return StandInServer.ok(Json.obj("vipAutoBuy", req.need().vipAutoBuy));
		});
		server.route("/book/autopay", req -> {
			req.need().autoPay = "1".equals(req.str("type"));
			return StandInServer.ok(req.need().autoPay ? "已开启自动购买" : "已关闭自动购买",
					Json.obj("autoPay", req.need().autoPay));
		});
		server.route("/user/appPay", this::order);
		server.route("/user/purchaserecord", this::purchases);
		server.route("/user/rechargerecord", this::recharges);
		server.route("/user/checkversion", this::checkVersion);
		server.route("/start.htm", req -> StandInServer.ok(Json.obj("mobilePay", 0, "path", "", "marketingNumber", "")));
	}

	/** Coins given to a book: debited, counted for the book, recorded. */
	private Object reward(Req req, int coins, String what) {
		User user = req.need();
		Book book = books.book(req, "bookId", "bookid");
		if (coins <= 0) {
			throw new Failure("1", "打赏金额错误");
		}
		if (user.coins < coins) {
			throw new Failure("3", "虫币余额不足");
		}
		user.coins -= coins;
		store.event(book, Store.REWARD, coins);
		store.deal(user, Store.DEAL_REWARD, book.id, coins, what.trim());
		return StandInServer.ok("打赏成功", Json.obj("money", user.coins, "rewards", "" + book.total(Store.REWARD, 0)));
	}

	private Object monthlyTickets(Req req) {
		User user = req.need();
		Book book = books.book(req, "bookId", "bookid");
		int count = req.num("rewardMonthly", 0);
		if (count <= 0 || user.tickets < count) {
			throw new Failure("1", "月票不足");
		}
		user.tickets -= count;
		store.event(book, Store.TICKET, count);
		return StandInServer.ok("投票成功", Json.obj("mTicketNum", "" + user.tickets, "order", book.total(Store.TICKET, 0)));
	}

	/** The gifts of the reward dialog (RewardTask sends propsNo = index + 1 and rewardMoney = price). */
	private List<Object> gifts(Req req) {
		String[][] gifts = { { "鲜花", "100" }, { "咖啡", "300" }, { "蛋糕", "500" }, { "跑车", "1000" },
				{ "游艇", "5000" }, { "城堡", "10000" } };
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < gifts.length; i++) {
			list.add(Json.obj("id", "" + (i + 1), "name", gifts[i][0], "price", Integer.parseInt(gifts[i][1]),
					"message", "送给作者大大一份" + gifts[i][0] + "！", "icon", req.base + "/img/gift" + (i + 1) + ".png"));
		}
		return list;
	}

	/** Monthly tickets bought with coins (TicketActivity): num tickets at ticket.price coins each. */
	private Object buyTickets(Req req) {
		User user = req.need();
		int count = req.num("num", 0);
		if (count <= 0 || count > 100) {
			throw new Failure("1", "购买数量错误");
		}
		int price = count * store.setting("ticket.price", 100);
		if (user.coins < price) {
			throw new Failure("3", "虫币余额不足");
		}
		user.coins -= price;
		user.tickets += count;
		store.deal(user, 8, 0, price, "月票" + count + "张");
		return StandInServer.ok("购买成功", Json.obj("money", user.coins, "mTicketNum", "" + user.tickets));
	}

	/** num months at vip.monthPrice coins each; every month bought also gives monthly tickets. */
	private Object buyVip(Req req) {
		User user = req.need();
		buyVip(user, req.num("num", 0), "1".equals(req.str("vipAutoBuy")));
		return StandInServer.ok("VIP购买成功", Json.obj("money", user.coins, "endDate", Store.date(user.vipEnd)));
	}

	void buyVip(User user, int months, boolean autoBuy) {
		if (months <= 0 || months > 12) {
			throw new Failure("1", "购买月数错误");
		}
		int price = months * store.setting("vip.monthPrice", 1000);
		if (user.coins < price) {
			throw new Failure("3", "余额不足，请先充值");
		}
		user.coins -= price;
		store.extendVip(user, months * 30 * Store.DAY);
		user.vipAutoBuy = autoBuy;
		user.tickets += months * store.setting("vip.ticketsPerMonth", 1);
		store.deal(user, Store.DEAL_VIP, 0, price, "VIP" + months + "个月");
	}

	/** MD5 as 32 lower-case hex digits (as the app's fileMd5). */
	static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A payment order: payWay 2 gives WeChat's fields as a JSON string, 5 an Alipay order-info string. The
	 * order stays unpaid: no payment service answers here, so nothing credits coins for it.
	 */
	private Object order(Req req) {
		User user = req.need();
		String payWay = req.str("payWay");
		double yuan;
		try {
			yuan = Double.parseDouble(req.str("money"));
		} catch (NumberFormatException e) {
			yuan = 0;
		}
		if (!"2".equals(payWay) && !"5".equals(payWay)) {
			throw new Failure("1", "不支持的支付方式");
		}
		if (yuan <= 0) {
			throw new Failure("1", "金额错误");
		}
		Order order = new Order();
		order.id = "P" + System.currentTimeMillis() + store.newId();
		order.userId = user.id;
		order.time = store.now();
		order.payWay = payWay;
		order.money = String.format("%.2f", yuan);
		boolean reward = "1".equals(req.str("operate"));
		order.coins = reward ? req.num("price", 0) : (int) Math.round(yuan * store.setting("coins.perYuan", 100));
		order.what = reward ? "打赏 " + req.str("bookid") : "充值" + order.coins + "虫币";
		store.orders.add(0, order);
		String nonce = Long.toHexString(store.random.nextLong());
		String timestamp = "" + order.time / 1000;
		String data;
		if ("2".equals(payWay)) {
			Map<String, Object> fields = new TreeMap<String, Object>();
			fields.put("appid", store.settings.getProperty("wechat.appId", ""));
			fields.put("partnerid", store.settings.getProperty("wechat.partnerId", ""));
			fields.put("prepayid", "wx" + order.id);
			fields.put("package", "Sign=WXPay");
			fields.put("noncestr", nonce);
			fields.put("timestamp", timestamp);
			// WeChat Pay's app signing takes the MD5 of the fields sorted by key and written as
			// key=value pairs joined by &, with &key= and the merchant's API key appended. This
			// stub instead hashes the TreeMap's toString form, {appid=..., noncestr=...}, with no
			// merchant key, so WeChat would not verify this sign.
			fields.put("sign", md5(fields.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase());
			data = Json.write(fields);
		} else {
			String biz = Json.write(Json.obj("out_trade_no", order.id, "total_amount", order.money,
					"subject", order.what, "product_code", "QUICK_MSECURITY_PAY"));
			data = "app_id=" + encode(store.settings.getProperty("alipay.appId", "")) + "&biz_content=" + encode(biz)
					+ "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
					+ encode(Store.dateTime(order.time)) + "&version=1.0";
			// With sign_type=RSA2, Alipay expects a Base64 SHA256withRSA signature made with the
			// merchant's private key. This stub appends the MD5 hex of the unsigned parameter
			// string instead, so Alipay would not accept the order info.
			data += "&sign=" + encode(md5(data.getBytes(StandardCharsets.UTF_8)));
		}
		return StandInServer.ok("下单成功", Json.obj("payWay", payWay, "orderId", order.id, "data", data));
	}

	/** goodsType 0 all, else only that kind (2 chapters, 4 VIP, 6 rewards); dealTime in epoch ms. */
	private Object purchases(Req req) {
		User user = req.need();
		int type = req.num("goodsType", 0);
		List<Object> all = new ArrayList<Object>();
		for (Deal deal : user.deals) {
			if (type == 0 || deal.goodsType == type) {
				Book book = store.books.get(deal.bookId);
				all.add(Json.obj("dealRecordid", "" + deal.id, "dealTime", "" + deal.time, "fee", "" + deal.fee,
						"goodsType", deal.goodsType, "goodsName", deal.what,
						"bookinfo", Json.obj("bookname", book == null ? deal.what : book.title,
								"id", book == null ? 0 : book.id)));
			}
		}
		int size = req.num("pageSize", 10);
		return StandInServer.ok(Json.obj("pageTotal", Books.pages(all.size(), size), "total", all.size(),
				"list", Books.page(all, req.num("pageNum", 1), size)));
	}

	private Object recharges(Req req) {
		User user = req.need();
		List<Object> all = new ArrayList<Object>();
		for (Order order : store.orders) {
			if (order.userId == user.id) {
				all.add(Json.obj("orderId", order.id, "money", order.money, "coins", order.coins,
						"payWay", order.payWay, "state", order.paid ? "1" : "0", "what", order.what,
						"time", "" + order.time));
			}
		}
		int size = req.num("pageSize", 10);
		return StandInServer.ok(Json.obj("pageTotal", Books.pages(all.size(), size), "total", all.size(),
				"list", Books.page(all, req.num("pageNum", 1), size)));
	}

	/** update 1 when the latest version is newer than versionCode; md5 as the app computes it. */
	private Object checkVersion(Req req) {
		if (store.latestVersionCode <= req.num("versionCode", 0)) {
			return StandInServer.ok("已经是最新版本", Json.obj("update", 0, "version", store.latestVersionName));
		}
		return StandInServer.ok(Json.obj("update", 1, "version", store.latestVersionName,
				"versionCode", store.latestVersionCode, "md5", md5(store.apk),
				"downloadUrl", req.base + "/download/CCReader-" + store.latestVersionName + ".apk"));
	}
}
