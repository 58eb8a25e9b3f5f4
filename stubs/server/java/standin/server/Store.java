// Stand-in for the app's back end, which can't be had: its in-memory state, seeded from the data files
// next to these classes on the class path (server.properties, users.tsv, books.tsv, chapters.txt,
// comments.tsv, props.tsv).
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

final class Store {
	static final long DAY = 24L * 3600 * 1000;
	/** Book events; the seeded counts stand for everything before the server started. */
	static final int CLICK = 0, SALE = 1, LIKE = 2, TICKET = 3, REWARD = 4, COLLECT = 5;
	/** goodsType of a deal, as the consumption record screen groups them. */
	static final int DEAL_CHAPTER = 2, DEAL_VIP = 4, DEAL_REWARD = 6;

	static final class User {
		long id;
		String name, password, nickname, sex, email = "", phone = "";
		final Set<String> aliases = new HashSet<String>(); // third-party openids linked to this account
		final Set<String> facilities = new HashSet<String>(); // devices this account logged in from
		int coins, tickets, merged;
		byte[] portrait; // a JPEG the user uploaded as avatar, or null
		long vipEnd;
		boolean vipAutoBuy, autoPay, registeredHere, freeReadGiven;
		final Set<String> bought = new HashSet<String>(); // "bookId:sort"
		final Set<Long> likedBooks = new HashSet<Long>();
		final Set<Long> likedComments = new HashSet<Long>();
		final Map<Long, Long> shelf = new LinkedHashMap<Long, Long>(); // bookId -> time added
		final List<Read> reads = new ArrayList<Read>();
		final List<Deal> deals = new ArrayList<Deal>();
		final List<Prop> props = new ArrayList<Prop>();
		final Set<String> signDays = new HashSet<String>();
		final Map<String, Long> readingMs = new HashMap<String, Long>(); // day -> reader time reported
		final Set<String> readingRewardDays = new HashSet<String>();

		boolean vip(long now) {
			return vipEnd > now;
		}
	}

	static final class Book {
		long id, updateTime;
		String title, author, category, brief;
		int sex, serial, free, price; // sex 1 boy / 0 girl; serial 2 = still being written, 1 = finished
		boolean vipFree;
		final int[] seeded = new int[6]; // counts per event kind before start
		final List<long[]> events = new ArrayList<long[]>(); // {time, kind, amount}
		final List<Chapter> chapters = new ArrayList<Chapter>();
		final List<Comment> comments = new ArrayList<Comment>();

		long total(int kind, long since) {
			long sum = since <= 0 ? seeded[kind] : 0;
			for (long[] event : events) {
				if (event[1] == kind && event[0] >= since) {
					sum += event[2];
				}
			}
			return sum;
		}

		Chapter chapter(long sort) {
			return sort >= 1 && sort <= chapters.size() ? chapters.get((int) sort - 1) : null;
		}

		/** The words of the chapters published since then (epoch ms; 0: all). */
		int words(long since) {
			int words = 0;
			for (Chapter chapter : chapters) {
				words += chapter.createTime >= since ? chapter.text.replace("\n", "").length() : 0;
			}
			return words;
		}
	}

	static final class Chapter {
		int sort, price;
		String title, text;
		long createTime;
	}

	static final class Comment {
		long id, userId, time;
		String userName, text;
		int sex, likes;
	}

	static final class Read {
		long bookId, time;
		int sort;
	}

	static final class Deal {
		long id, time, bookId;
		int fee, goodsType;
		String what;
	}

	static final class Prop {
		long id, start, end;
		String name, value, desc;
	}

	/** A payment order (never paid here) or a coin credit made by a test. */
	static final class Order {
		String id, payWay, what;
		long userId, time;
		String money;
		int coins;
		boolean paid;
	}

	final Properties settings = new Properties();
	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final Map<String, User> tokens = new HashMap<String, User>();
	final Map<String, String> smsCodes = new HashMap<String, String>();
	final Map<Long, Book> books = new LinkedHashMap<Long, Book>();
	final Map<String, String[]> redeemCodes = new HashMap<String, String[]>();
	final Set<String> usedRedeemCodes = new HashSet<String>();
	final List<Order> orders = new ArrayList<Order>();
	final List<String> feedback = new ArrayList<String>();
	final Random random = new SecureRandom();
	final long started = System.currentTimeMillis();
	long nextUserId = 10001, nextId = 1;
	int latestVersionCode;
	String latestVersionName = "";
	byte[] apk = new byte[0];

	Store() {
		try {
			loadSettings();
			loadUsers();
			loadBooks();
			loadChapters();
			loadComments();
			loadProps();
		} catch (IOException e) {
			throw new IllegalStateException("seed data of the stand-in server unreadable", e);
		}
		latestVersionCode = setting("app.latestVersionCode", 1);
		latestVersionName = settings.getProperty("app.latestVersionName", "1.0");
	}

	int setting(String key, int fallback) {
		return Integer.parseInt(settings.getProperty(key, "" + fallback).trim());
	}

	long now() {
		return System.currentTimeMillis();
	}

	long newId() {
		return nextId++;
	}

	static String day(long time) {
		return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate().toString();
	}

	static String dateTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	static String date(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	// ---- accounts

	User findLogin(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		for (User user : users.values()) {
			if (name.equals(user.name) || name.equals(user.phone) || name.equalsIgnoreCase(user.email)
					|| user.aliases.contains(name)) {
				return user;
			}
		}
		return null;
	}

	User newUser(String name, String password, String nickname, String sex) {
		User user = new User();
		user.id = nextUserId++;
		user.name = name;
		user.password = password;
		user.nickname = nickname;
		user.sex = sex;
		if (name.contains("@")) {
			user.email = name;
		} else if (name.matches("1\\d{10}")) {
			user.phone = name;
		}
		users.put(user.id, user);
		return user;
	}

	String issueToken(User user) {
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(token, user);
		return token;
	}

	/** Sends (prints) a fresh 6-digit code to a phone number or mail address. */
	String sendSms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("[stand-in server] verification code for " + phone + ": " + code);
		return code;
	}

	boolean checkSms(String phone, String code, boolean consume) {
		String sent = smsCodes.get(phone);
		boolean good = sent != null && sent.equals(code);
		if (good && consume) {
			smsCodes.remove(phone);
		}
		return good;
	}

	void deal(User user, int goodsType, long bookId, int fee, String what) {
		Deal deal = new Deal();
		deal.id = newId();
		deal.time = now();
		deal.goodsType = goodsType;
		deal.bookId = bookId;
		deal.fee = fee;
		deal.what = what;
		user.deals.add(0, deal);
	}

	void extendVip(User user, long millis) {
		user.vipEnd = Math.max(user.vipEnd, now()) + millis;
	}

	// ---- books

	Book book(String id) {
		try {
			return books.get(Long.parseLong(id.trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Coins in yuan, as the replies write money ("0.20"). */
	String yuan(int coins) {
		return String.format("%.2f", coins / (double) setting("coins.perYuan", 100));
	}

	Set<String> categories() {
		Set<String> categories = new HashSet<String>();
		for (Book book : books.values()) {
			categories.add(book.category);
		}
		return categories;
	}

	void event(Book book, int kind, long amount) {
		book.events.add(new long[] { now(), kind, amount });
	}

	/** 0 free, 1 not purchased, 2 purchased (or open to this VIP). */
	int chapterState(User user, Book book, Chapter chapter) {
		if (chapter.price == 0) {
			return 0;
		}
		if (user == null) {
			return 1;
		}
		if (user.bought.contains(book.id + ":" + chapter.sort) || book.vipFree && user.vip(now())) {
			return 2;
		}
		return 1;
	}

	/** Debits and records a chapter purchase; false when coins are short. */
	boolean buyChapter(User user, Book book, Chapter chapter) {
		if (chapterState(user, book, chapter) != 1) {
			return true;
		}
		if (user.coins < chapter.price) {
			return false;
		}
		user.coins -= chapter.price;
		user.bought.add(book.id + ":" + chapter.sort);
		deal(user, DEAL_CHAPTER, book.id, chapter.price, chapter.title);
		event(book, SALE, 1);
		return true;
	}

	void read(User user, Book book, Chapter chapter) {
		Read read = new Read();
		read.bookId = book.id;
		read.sort = chapter.sort;
		read.time = now();
		user.reads.add(0, read);
	}

	Chapter addChapter(Book book, String title, String text, long time) {
		Chapter chapter = new Chapter();
		chapter.sort = book.chapters.size() + 1;
		chapter.title = title;
		chapter.text = text;
		chapter.price = chapter.sort <= book.free ? 0 : book.price;
		chapter.createTime = time;
		book.chapters.add(chapter);
		return chapter;
	}

	// ---- seed loading

	private static BufferedReader open(String name) throws IOException {
		InputStream in = Store.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("missing resource standin/server/" + name);
		}
		return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/** The tab-separated rows of a data file, comment lines (#) and blank lines left out. */
	private static List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader reader = open(name)) {
			for (String line; (line = reader.readLine()) != null;) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					rows.add(line.split("\t", -1));
				}
			}
		}
		return rows;
	}

	private void loadSettings() throws IOException {
		try (BufferedReader reader = open("server.properties")) {
			settings.load(reader);
		}
	}

	private void loadUsers() throws IOException {
		// id login password nickname sex email phone tickets vipDays
		for (String[] row : rows("users.tsv")) {
			User user = new User();
			user.id = Long.parseLong(row[0]);
			user.name = row[1];
			user.password = row[2];
			user.nickname = row[3];
			user.sex = row[4];
			user.email = row[5];
			user.phone = row[6];
			user.tickets = Integer.parseInt(row[7]);
			user.vipEnd = Integer.parseInt(row[8]) > 0 ? started + Integer.parseInt(row[8]) * DAY : 0;
			users.put(user.id, user);
			nextUserId = Math.max(nextUserId, user.id + 1);
		}
	}

	private void loadBooks() throws IOException {
		// id title author category sex serial vipfree free price clicks sales likes tickets rewards updatedDaysAgo brief
		for (String[] row : rows("books.tsv")) {
			Book book = new Book();
			book.id = Long.parseLong(row[0]);
			book.title = row[1];
			book.author = row[2];
			book.category = row[3];
			book.sex = Integer.parseInt(row[4]);
			book.serial = Integer.parseInt(row[5]);
			book.vipFree = "1".equals(row[6]);
			book.free = Integer.parseInt(row[7]);
			book.price = Integer.parseInt(row[8]);
			book.seeded[CLICK] = Integer.parseInt(row[9]);
			book.seeded[SALE] = Integer.parseInt(row[10]);
			book.seeded[LIKE] = Integer.parseInt(row[11]);
			book.seeded[TICKET] = Integer.parseInt(row[12]);
			book.seeded[REWARD] = Integer.parseInt(row[13]);
			book.updateTime = started - Integer.parseInt(row[14]) * DAY;
			book.brief = row[15];
			books.put(book.id, book);
		}
	}

	/** Chapters: a line "@bookId title" starts one, the lines up to the next one are its paragraphs. */
	private void loadChapters() throws IOException {
		Map<Long, List<String[]>> byBook = new LinkedHashMap<Long, List<String[]>>();
		String[] current = null;
		StringBuilder text = new StringBuilder();
		try (BufferedReader reader = open("chapters.txt")) {
			for (String line; ; ) {
				line = reader.readLine();
				if (line == null || line.startsWith("@")) {
					if (current != null) {
						current[2] = text.toString().trim();
					}
					if (line == null) {
						break;
					}
					String[] head = line.substring(1).split(" ", 2);
					current = new String[] { head[0], head[1].trim(), "" };
					List<String[]> list = byBook.get(Long.parseLong(head[0]));
					if (list == null) {
						byBook.put(Long.parseLong(head[0]), list = new ArrayList<String[]>());
					}
					list.add(current);
					text.setLength(0);
				} else if (current != null && !line.startsWith("#") && !line.trim().isEmpty()) {
					text.append(line.trim()).append('\n');
				}
			}
		}
		for (Map.Entry<Long, List<String[]>> entry : byBook.entrySet()) {
			Book book = books.get(entry.getKey());
			List<String[]> list = entry.getValue();
			for (int i = 0; i < list.size(); i++) {
				// one chapter a day, the last one on the book's update day
				addChapter(book, list.get(i)[1], list.get(i)[2], book.updateTime - (list.size() - 1 - i) * DAY);
			}
		}
	}

	private void loadComments() throws IOException {
		// bookId userId userName sex daysAgo likes text
		for (String[] row : rows("comments.tsv")) {
			Comment comment = new Comment();
			comment.id = newId();
			comment.userId = Long.parseLong(row[1]);
			comment.userName = row[2];
			comment.sex = Integer.parseInt(row[3]);
			comment.time = started - Integer.parseInt(row[4]) * DAY;
			comment.likes = Integer.parseInt(row[5]);
			comment.text = row[6];
			books.get(Long.parseLong(row[0])).comments.add(comment);
		}
	}

	private void loadProps() throws IOException {
		// userId name value startDaysAgo validDays desc
		for (String[] row : rows("props.tsv")) {
			Prop prop = new Prop();
			prop.id = newId();
			prop.name = row[1];
			prop.value = row[2];
			prop.start = started - Integer.parseInt(row[3]) * DAY;
			prop.end = prop.start + Integer.parseInt(row[4]) * DAY;
			prop.desc = row[5];
			users.get(Long.parseLong(row[0])).props.add(prop);
		}
	}
}
