// Stand-in for the app's back end, which can't be had: accounts, logins, verification codes, profile,
// sign-in, reading time and props.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Req;
import standin.server.Store.Prop;
import standin.server.Store.User;

final class Accounts {
	private final Store store;

	Accounts(Store store) {
		this.store = store;
	}

	void register(StandInServer server) {
		server.route("/user/checkuser", this::checkUser);
		server.route("/user/checkphone", this::checkPhone);
		server.route("/getfacility.htm", this::facility);
		server.route("/user/weixinregist", this::thirdPartyLogin);
		server.route("/user/phoneregist", this::phoneRegister);
		server.route("/associatedAccount.htm", this::associate);
		server.route("/user/goRelevance.htm", req -> {
			User user = req.need();
			return StandInServer.ok(Json.obj("isRelevance", user.merged, "email", user.email, "phone", user.phone));
		});
		server.route("/util/sendmess4", this::sendBindCode);
		server.route("/util/sendmessapp", this::sendCode);
		server.route("/user/updateblindphone", this::bindPhone);
		server.route("/user/updateuserpassword", this::changePassword);
		server.route("/user/userinfo", req -> StandInServer.ok(userInfo(req, req.need())));
		server.route("/user/newUserFreeReadActivity", this::newUserGift);
		server.route("/share/shareUser", req -> StandInServer.ok(Json.obj()));
		server.route("/user/userforgetpswbyphone", this::checkResetCode);
		server.route("/user/userforgetpassupdatebyphone", this::resetPassword);
		server.route("/user/updateuserinfo", this::updateUserInfo);
		server.route("/user/signinData", req -> {
			User user = req.need();
			return StandInServer.ok(Json.obj("totalDay", "" + user.signDays.size(), "todayXnb", "" + signReward(user),
					"signed", user.signDays.contains(Store.day(store.now())), "streak", streak(user)));
		});
		server.route("/user/residenceTimeMessage", this::readingTime);
		server.route("/user/residenceTime", this::reportReadingTime);
		server.route("/user/prop", this::props);
	}

	// ---- logins

	/** The reply of every login: the union of the shapes the app's login handlers read. */
	private Map<String, Object> login(Req req, User user) {
		rememberDevice(req, user);
		String token = store.issueToken(user);
		req.replyHeaders.put("token", token);
		Map<String, Object> content = userInfo(req, user);
		content.put("token", token);
		content.put("profile", Json.obj("sysPhone", user.phone, "sysMail", user.email));
		content.put("page", 0);
		content.put("userName", user.phone.isEmpty() ? user.name : user.phone);
		content.put("username", "" + user.id);
		content.put("nickName", user.nickname);
		content.put("gender", user.sex);
		content.put("namePath", avatar(req, user));
		content.put("balance", "" + user.coins);
		content.put("isRelevance", user.merged);
		content.put("email", user.email);
		return StandInServer.ok("登录成功", content);
	}

	/** Later device logins from the caller's device need no password. */
	private static void rememberDevice(Req req, User user) {
		if (!req.str("facility").isEmpty()) {
			user.facilities.add(req.str("facility"));
		}
	}

	private static String avatar(Req req, User user) {
		return req.base + "/img/u" + user.id + ".png" + (user.portrait == null ? "" : "?v=" + java.util.Arrays.hashCode(user.portrait));
	}

	/** user, wallet and vip as /user/userinfo sends them (vip.success "000" = no VIP, else endtime = days left). */
	private Map<String, Object> userInfo(Req req, User user) {
		long now = store.now();
		Map<String, Object> vip = user.vip(now)
				? Json.obj("success", "001", "endtime", "" + (user.vipEnd - now + Store.DAY - 1) / Store.DAY,
						"endDate", Store.date(user.vipEnd), "autoBuy", user.vipAutoBuy)
				: Json.obj("success", "000", "endtime", "0");
		return Json.obj("user", Json.obj("userId", "" + user.id, "userNickname", user.nickname,
				"userBigImage", avatar(req, user), "userSex", user.sex, "userMail", user.email, "userPhone", user.phone),
				"wallet", Json.obj("money", "" + user.coins, "ticket", "" + user.tickets), "vip", vip);
	}

	private Object checkUser(Req req) {
		String name = req.any("userName", "phone");
		String password = req.any("sysPassword", "password");
		User user = store.findLogin(name);
		if (user == null || !user.password.equals(password)) {
			throw new Failure("1", "用户名或密码错误");
		}
		return login(req, user);
	}

	/** SMS-code login: logs in the account of this phone, or opens one for it. */
	private Object checkPhone(Req req) {
		String phone = req.str("phone");
		if (!store.checkSms(phone, req.any("captcha", "sysPassword"), true)) {
			throw new Failure("1", "验证码错误");
		}
		User user = store.findLogin(phone);
		if (user == null) {
			user = store.newUser(phone, Long.toHexString(store.random.nextLong()), nickname(phone), "男");
			user.registeredHere = true;
		}
		return login(req, user);
	}

	private static String nickname(String login) {
		String tail = login.contains("@") ? login.substring(0, login.indexOf('@')) : login;
		return "书友" + tail.substring(Math.max(0, tail.length() - 4));
	}

	/**
	 * Device login with a phone number: logs in when the caller already holds this account's session or the
	 * account has logged in from this device before; otherwise page 2 (confirm with the password) for a known
	 * number, flag 1 (register) for an unknown one.
	 */
	private Object facility(Req req) {
		User user = store.findLogin(req.str("phone"));
		if (user == null) {
			throw new Failure("1", "该号码尚未注册");
		}
		if (user == req.user || user.facilities.contains(req.str("facility"))) {
			return login(req, user);
		}
		return StandInServer.ok("请输入密码确认", Json.obj("page", 2));
	}

	private Object thirdPartyLogin(Req req) {
		String openId = req.str("userFlag");
		if (openId.isEmpty()) {
			throw new Failure("1", "第三方账号信息缺失");
		}
		User user = store.findLogin(openId);
		if (user == null) {
			String nick = req.str("userNickname").isEmpty() ? nickname(openId) : req.str("userNickname");
			String sex = "女".equals(req.str("userSex")) || "2".equals(req.str("userSex")) ? "女" : "男";
			user = store.newUser(req.str("sysFlag") + ":" + openId, Long.toHexString(store.random.nextLong()), nick, sex);
			user.aliases.add(openId);
			user.registeredHere = true;
		}
		return login(req, user);
	}

	private Object phoneRegister(Req req) {
		String name = req.str("sysPhone");
		String password = req.str("sysPassword");
		if (!validLogin(name)) {
			throw new Failure("1", "请输入正确的手机号或邮箱");
		}
		if (store.findLogin(name) != null) {
			throw new Failure("1", "该账号已注册");
		}
		if (password.length() < 6) {
			throw new Failure("1", "密码至少6位");
		}
		if (!store.checkSms(name, req.str("captcha"), true)) {
			throw new Failure("1", "验证码错误");
		}
		User user = store.newUser(name, password, nickname(name), "男");
		user.registeredHere = true;
		return login(req, user);
	}

	private static boolean validPhone(String phone) {
		return phone.matches("1\\d{10}");
	}

	private static boolean validLogin(String name) {
		return validPhone(name) || name.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** type 0: link a third-party openid; 1: link another account (its password); 3: bind the SIM's own number. */
	private Object associate(Req req) {
		User user = req.need();
		String phone = req.str("phone");
		User other = store.findLogin(phone);
		String type = req.str("type");
		if ("1".equals(type)) {
			if (other == null || !other.password.equals(req.str("password"))) {
				throw new Failure("1", "账号或密码错误");
			}
			if (other == user) {
				throw new Failure("1", "不能关联自己的账号");
			}
		} else if ("0".equals(type) || "3".equals(type)) {
			if (phone.isEmpty() || other != null && other != user) {
				throw new Failure("1", "该账号已关联其他账号");
			}
			if ("0".equals(type)) {
				user.aliases.add(phone);
			} else {
				user.phone = phone;
			}
		} else {
			throw new Failure("1", "关联失败！");
		}
		user.merged = 1;
		rememberDevice(req, user);
		return StandInServer.ok("关联成功", Json.obj("isRelevance", 1));
	}

	// ---- verification codes, phone, password

	private Object sendBindCode(Req req) {
		String phone = req.str("phone");
		if (!validPhone(phone)) {
			throw new Failure("1", "请输入正确的手机号");
		}
		checkPhoneFree(phone, req.user);
		store.sendSms(phone);
		return StandInServer.ok("验证码已发送", Json.obj());
	}

	private Object sendCode(Req req) {
		String phone = req.str("phone");
		if (!validLogin(phone)) {
			throw new Failure("1", "请输入正确的手机号");
		}
		store.sendSms(phone);
		return StandInServer.ok("验证码已发送", Json.obj());
	}

	/** Refuses a phone that another account than user already uses. */
	private void checkPhoneFree(String phone, User user) {
		User owner = store.findLogin(phone);
		if (owner != null && owner != user) {
			throw new Failure("1", "该手机号已被其他账号绑定");
		}
	}

	private Object bindPhone(Req req) {
		User user = req.need();
		String phone = req.str("sysPhone");
		checkPhoneFree(phone, user);
		if (!store.checkSms(phone, req.str("captcha"), true)) {
			throw new Failure("1", "验证码错误");
		}
		user.phone = phone;
		return StandInServer.ok("绑定成功", Json.obj("sysPhone", phone));
	}

	private Object changePassword(Req req) {
		User user = req.need();
		if (!user.password.equals(req.str("oldLoginPassword"))) {
			throw new Failure("1", "原密码错误");
		}
		if (req.str("sysPassword").length() < 6) {
			throw new Failure("1", "新密码至少6位");
		}
		user.password = req.str("sysPassword");
		return StandInServer.ok("修改成功", Json.obj());
	}

	private User resetTarget(Req req) {
		User user = store.findLogin(req.str("phone"));
		if (user == null) {
			throw new Failure("1", "该账号尚未注册");
		}
		return user;
	}

	private Object checkResetCode(Req req) {
		resetTarget(req);
		if (!store.checkSms(req.str("phone"), req.str("captcha"), false)) {
			throw new Failure("1", "验证码错误");
		}
		return StandInServer.ok("验证通过", Json.obj());
	}

	private Object resetPassword(Req req) {
		User user = resetTarget(req);
		if (req.str("sysPassword").length() < 6) {
			throw new Failure("1", "密码至少6位");
		}
		if (!store.checkSms(req.str("phone"), req.str("captcha"), true)) {
			throw new Failure("1", "验证码错误");
		}
		user.password = req.str("sysPassword");
		return StandInServer.ok("密码已重置", Json.obj());
	}

	private Object updateUserInfo(Req req) {
		User user = req.need();
		String nick = req.any("userNickname", "nickName", "nickname");
		String image = req.str("userImage"); // avatar: Base64 of a JPEG
		if (nick.isEmpty() && req.str("userSex").isEmpty() && image.isEmpty()) {
			throw new Failure("1", "没有要修改的内容");
		}
		if (nick.length() > 16) {
			throw new Failure("1", "昵称最多16个字");
		}
		if (!image.isEmpty()) {
			try {
				user.portrait = java.util.Base64.getDecoder().decode(image);
			} catch (IllegalArgumentException e) {
				throw new Failure("1", "头像格式错误");
			}
		}
		if (!nick.isEmpty()) {
			user.nickname = nick;
		}
		if (!req.str("userSex").isEmpty()) {
			user.sex = "女".equals(req.str("userSex")) || "0".equals(req.str("userSex")) ? "女" : "男";
		}
		return StandInServer.ok("修改成功", userInfo(req, user));
	}

	// ---- gifts, sign-in, reading time

	/** Accounts opened here get the new-reader gift once: some days of VIP free reading. */
	private Object newUserGift(Req req) {
		User user = req.need();
		if (!user.registeredHere || user.freeReadGiven) {
			throw new Failure("1", user.freeReadGiven ? "已领取过新用户礼包" : "仅限新注册用户");
		}
		user.freeReadGiven = true;
		int days = store.setting("newuser.vipDays", 5);
		store.extendVip(user, days * Store.DAY);
		return StandInServer.ok("新用户赠送" + days + "天免费畅读", Json.obj("days", days));
	}

	/** Days signed in a row up to yesterday, or up to today once signed today. */
	private int streak(User user) {
		long day = store.now();
		if (!user.signDays.contains(Store.day(day))) {
			day -= Store.DAY;
		}
		int streak = 0;
		while (user.signDays.contains(Store.day(day))) {
			streak++;
			day -= Store.DAY;
		}
		return streak;
	}

	/** Coins today's sign-in gives (or gave): grows with the streak, capped. */
	int signReward(User user) {
		int before = streak(user) - (user.signDays.contains(Store.day(store.now())) ? 1 : 0);
		return Math.min(store.setting("signin.base", 10) + before * store.setting("signin.step", 5),
				store.setting("signin.max", 30));
	}

	/** One sign-in a day; returns the coins given. */
	int signIn(User user) {
		String today = Store.day(store.now());
		if (user.signDays.contains(today)) {
			throw new Failure("1", "今天已经签到过了");
		}
		int reward = signReward(user);
		user.signDays.add(today);
		user.coins += reward;
		return reward;
	}

	/** Minutes read today; reaching the goal the first time today gives a day of VIP free reading (flag 1). */
	private Object readingTime(Req req) {
		User user = req.need();
		String today = Store.day(store.now());
		Long ms = user.readingMs.get(today);
		int minutes = (int) ((ms == null ? 0 : ms) / 60000);
		int goal = store.setting("reading.rewardMinutes", 30);
		if (minutes >= goal && user.readingRewardDays.add(today)) {
			int days = store.setting("reading.rewardDays", 1);
			store.extendVip(user, days * Store.DAY);
			return Json.obj("head", Json.obj("flag", "1", "desc", "已阅读" + goal + "分钟，畅读好礼+" + days + "天"),
					"content", Json.obj("time", minutes));
		}
		return StandInServer.ok(Json.obj("time", minutes));
	}

	/** A stay on a screen: pid 13 (reader) adds to today's reading time. */
	private Object reportReadingTime(Req req) {
		User user = req.need();
		long start, end;
		try {
			start = Long.parseLong(req.str("at"));
			end = Long.parseLong(req.str("lt"));
		} catch (NumberFormatException e) {
			throw new Failure("1", "时间格式错误");
		}
		if ("13".equals(req.str("pid")) && end > start) {
			String day = Store.day(start);
			Long before = user.readingMs.get(day);
			user.readingMs.put(day, (before == null ? 0 : before) + end - start);
		}
		return StandInServer.ok(Json.obj());
	}

	/** type 1: props still valid, 2: expired ones. content is an array. */
	private Object props(Req req) {
		User user = req.need();
		boolean valid = !"2".equals(req.str("type"));
		List<Object> list = new ArrayList<Object>();
		for (Prop prop : user.props) {
			if ((prop.end > store.now()) == valid) {
				list.add(Json.obj("propid", "" + prop.id, "propName", prop.name, "codeValue", prop.value,
						"desc", prop.desc, "starttime", Store.date(prop.start), "endtime", Store.date(prop.end)));
			}
		}
		return StandInServer.ok(Books.page(list, req.num("pageNo", 1), req.num("pageSize", 10)));
	}

	/** Redeems a code issued by the test hook, once; returns what it gave. */
	String redeem(User user, String code) {
		String[] what = store.redeemCodes.get(code);
		if (what == null) {
			throw new Failure("1", "兑换码无效");
		}
		if (!store.usedRedeemCodes.add(code)) {
			throw new Failure("1", "兑换码已使用");
		}
		StringBuilder gave = new StringBuilder();
		for (String item : what) {
			String[] part = item.split(":");
			if ("vip".equals(part[0])) {
				store.extendVip(user, Integer.parseInt(part[1]) * 30 * Store.DAY);
				gave.append("VIP").append(part[1]).append("个月 ");
			} else if ("ticket".equals(part[0])) {
				user.tickets += Integer.parseInt(part[1]);
				gave.append("月票").append(part[1]).append("张 ");
			} else if ("prop".equals(part[0])) {
				Prop prop = new Prop();
				prop.id = store.newId();
				prop.name = part[1];
				prop.value = part[2];
				prop.start = store.now();
				prop.end = prop.start + Integer.parseInt(part[3]) * Store.DAY;
				prop.desc = "兑换码 " + code;
				user.props.add(0, prop);
				gave.append(prop.name).append(prop.value).append(' ');
			}
		}
		return gave.toString().trim();
	}
}
