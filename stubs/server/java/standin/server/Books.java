// Stand-in for the app's back end, which can't be had: books, lists and rankings, catalogue and chapter
// content with purchases, comments, likes, shelves and reading history.
package standin.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;
import standin.server.Store.Book;
import standin.server.Store.Chapter;
import standin.server.Store.Comment;
import standin.server.Store.Read;
import standin.server.Store.User;

final class Books {
	private final Store store;

	Books(Store store) {
		this.store = store;
	}

	void register(StandInServer server) {
		server.route("/book/bookstack", this::category);
		server.route("/mx/more.htm", this::more);
		server.route("/vipFreeBooks.htm", this::vipFreeBooks);
		server.route("/ranking.htm", this::ranking);
		server.route("/book/book", this::details);
		server.route("/book/addClick.htm", req -> {
			store.event(book(req, "id", "bookid"), Store.CLICK, 1);
			return StandInServer.ok(Json.obj());
		});
		server.route("/book/videoClick.htm", req -> {
			book(req, "bookId", "bookid");
			return StandInServer.ok(Json.obj());
		});
		server.route("/book/praise.htm", this::praise);
		server.route("/book/commentlist", this::comments);
		server.route("/book/makecomments", this::makeComment);
		server.route("/book/commentlikes", this::likeComment);
		server.route("/book/searchRecom.htm", this::recommend);
		server.route("/book/cataloguebook", this::catalogue);
		server.route("/book/contentbook", req -> req.get() ? purchaseInfo(req) : content(req));
		server.route("/book/pay", this::pay);
		server.route("/book/sbcc.htm", req -> StandInServer.ok(Json.obj()));
		server.route("/book/rep.htm", req -> {
			throw new Failure("1", "暂不支持话费支付"); // no carrier billing here
		});
		server.route("/book/stack", this::stack);
		server.route("/book/collection", this::collection);
		server.route("/book/record", this::recentReading);
		server.route("/book/readLog.htm", this::readLog);
	}

	// ---- helpers

	static String cover(Req req, Book book) {
		return req.base + "/img/" + book.id + ".png";
	}

	/** The book named by the first present parameter, or the "no such book" failure. */
	Book book(Req req, String... names) {
		Book book = store.book(req.any(names));
		if (book == null) {
			throw new Failure("1", "书籍不存在");
		}
		return book;
	}

	static <T> List<T> page(List<T> all, int pageNo, int size) {
		size = Math.max(1, size);
		int from = Math.max(0, (pageNo - 1) * size);
		return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
	}

	static int pages(int count, int size) {
		return (count + Math.max(1, size) - 1) / Math.max(1, size);
	}

	/** Books of a sex (1 boy, 0 girl; anything else: all), most clicked first. */
	List<Book> byClicks(int sex) {
		List<Book> list = new ArrayList<Book>();
		for (Book book : store.books.values()) {
			if (sex != 0 && sex != 1 || book.sex == sex) {
				list.add(book);
			}
		}
		Collections.sort(list, new Comparator<Book>() {
			public int compare(Book a, Book b) {
				return Long.compare(b.total(Store.CLICK, 0), a.total(Store.CLICK, 0));
			}
		});
		return list;
	}

	/** The list item of /mx/more.htm, the VIP free books and the rankings. */
	private static Map<String, Object> item(Req req, Book book) {
		return Json.obj("bookId", book.id, "bookName", book.title, "authorName", book.author,
				"coverName", cover(req, book), "intro", book.brief, "category", book.category,
				"sumClick", "" + book.total(Store.CLICK, 0));
	}

	private static Map<String, Object> catalogueEntry(Chapter chapter) {
		return Json.obj("cataloguesort", chapter.sort, "cataloguename", chapter.title, "createtime", chapter.createTime);
	}

	// ---- lists

	private Object category(Req req) {
		List<Book> list = new ArrayList<Book>();
		for (Book book : byClicks(req.num("booksex", 4))) {
			if (req.str("type").isEmpty() || "null".equals(req.str("type")) || book.category.equals(req.str("type"))) {
				list.add(book);
			}
		}
		int size = req.num("pageSize", 10);
		List<Object> items = new ArrayList<Object>();
		for (Book book : page(list, req.num("pageNum", 1), size)) {
			items.add(Json.obj("id", book.id, "bookname", book.title, "author", book.author, "bookcover", cover(req, book),
					"bookmess", book.brief, "category", book.category, "booksex", book.sex));
		}
		return StandInServer.ok(Json.obj("pageinfo", Json.obj("pages", pages(list.size(), size), "total", list.size(),
				"pageNum", req.num("pageNum", 1), "list", items)));
	}

	/** mType: a category name, or hot / new / end / free; anything else: all by clicks. */
	private Object more(Req req) {
		String type = req.str("mType");
		List<Book> list = new ArrayList<Book>();
		Set<String> categories = store.categories();
		for (Book book : byClicks(4)) {
			if ("end".equals(type) ? book.serial != 2 : "free".equals(type) ? book.vipFree
					: !categories.contains(type) || book.category.equals(type)) {
				list.add(book);
			}
		}
		if ("new".equals(type)) {
			Collections.sort(list, new Comparator<Book>() {
				public int compare(Book a, Book b) {
					return Long.compare(b.updateTime, a.updateTime);
				}
			});
		}
		int size = req.num("pageSize", 6);
		List<Object> result = new ArrayList<Object>();
		for (Book book : page(list, req.num("pageNo", 1), size)) {
			result.add(item(req, book));
		}
		return StandInServer.ok(Json.obj("totalPage", pages(list.size(), size), "total", list.size(), "result", result));
	}

	private Object vipFreeBooks(Req req) {
		List<Object> result = new ArrayList<Object>();
		for (Book book : byClicks(4)) {
			if (book.vipFree) {
				result.add(item(req, book));
			}
		}
		return StandInServer.ok(Json.obj("result", result));
	}

	/** Start of the ranking period: d today, w the last 7 days, m the last 30, z (or else) everything. */
	private long since(String period) {
		long now = store.now();
		if ("d".equals(period)) {
			return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		}
		return "w".equals(period) ? now - 7 * Store.DAY : "m".equals(period) ? now - 30 * Store.DAY : 0;
	}

	private static long rankValue(Book book, String type, long since) {
		if ("ry".equals(type)) {
			long count = 0;
			for (Comment comment : book.comments) {
				if (comment.time >= since) {
					count++;
				}
			}
			return count;
		}
		int kind = "cx".equals(type) ? Store.SALE : "ds".equals(type) ? Store.REWARD : "yp".equals(type) ? Store.TICKET
				: "dz".equals(type) ? Store.LIKE : Store.CLICK;
		return book.total(kind, since);
	}

	private Object ranking(Req req) {
		final long since = since(req.any("rankType", "period"));
		final String type = req.str("type");
		int sex = req.num("sexType", 4);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if ("p".equals(req.str("port")) || "p".equals(type)) {
			// authors by the words they published in the period
			Map<String, Map<String, Object>> byAuthor = new LinkedHashMap<String, Map<String, Object>>();
			for (Book book : byClicks(sex)) {
				long words = book.words(since);
				Map<String, Object> row = byAuthor.get(book.author);
				if (row == null) {
					byAuthor.put(book.author, row = item(req, book));
					row.put("value", 0L);
					row.put("bookCount", 0);
				}
				row.put("value", (Long) row.get("value") + words);
				row.put("bookCount", (Integer) row.get("bookCount") + 1);
			}
			rows.addAll(byAuthor.values());
		} else {
			for (Book book : byClicks(sex)) {
				Map<String, Object> row = item(req, book);
				row.put("value", rankValue(book, type, since));
				row.put("totalValue", rankValue(book, type, 0));
				rows.add(row);
			}
		}
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int order = Long.compare((Long) b.get("value"), (Long) a.get("value"));
				if (order == 0 && a.containsKey("totalValue")) {
					order = Long.compare((Long) b.get("totalValue"), (Long) a.get("totalValue"));
				}
				return order;
			}
		});
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).put("rank", i + 1);
		}
		int size = req.num("pageSize", 10);
		return StandInServer.ok(Json.obj("totalPage", pages(rows.size(), size), "total", rows.size(),
				"result", page(rows, req.num("pageNo", 1), size)));
	}

	// ---- details, likes, comments, recommendations

	private Object details(Req req) {
		Book book = book(req, "id", "bookid");
		Map<String, Object> info = Json.obj("bookname", book.title, "bookcpid", "" + book.id, "id", book.id,
				"bookserialized", book.serial, "bookcover", cover(req, book), "author", book.author,
				"bookmess", book.brief, "updatetime", book.updateTime);
		Map<String, Object> data = Json.obj("num", "" + book.chapters.size(), "sum", "" + book.words(0),
				"bookInfo", info, "bookFilter", Json.obj("booktype", book.category, "booksex", book.sex));
		if (!book.chapters.isEmpty()) {
			data.put("firstcatalogue", catalogueEntry(book.chapters.get(0)));
			data.put("lastcatalogue", catalogueEntry(book.chapters.get(book.chapters.size() - 1)));
		}
		Map<String, Object> content = Json.obj("booktotal", Json.obj("read", book.total(Store.CLICK, 0),
				"collect", book.total(Store.LIKE, 0), "order", book.total(Store.TICKET, 0)),
				"rewards", "" + book.total(Store.REWARD, 0), "commentNum", book.comments.size(), "book", data);
		if (req.user != null) {
			content.put("onShelf", req.user.shelf.containsKey(book.id));
			Read read = lastRead(req.user, book.id);
			if (read != null) {
				content.put("bookrecord", catalogueEntry(book.chapter(read.sort)));
			}
		}
		return StandInServer.ok(content);
	}

	/** A like; a logged-in reader likes a book once. */
	private Object praise(Req req) {
		Book book = book(req, "bookid", "bookId", "id");
		if (req.user != null && !req.user.likedBooks.add(book.id)) {
			throw new Failure("1", "已经点过赞了");
		}
		store.event(book, Store.LIKE, 1);
		return StandInServer.ok("点赞成功", Json.obj("collect", book.total(Store.LIKE, 0)));
	}

	/** Both shapes the app reads: pages{total, pages, list} and totalNum/totalPage/result. */
	private Object comments(Req req) {
		Book book = book(req, "id", "bookId", "bookid");
		List<Comment> all = new ArrayList<Comment>(book.comments);
		Collections.sort(all, new Comparator<Comment>() {
			public int compare(Comment a, Comment b) {
				return Long.compare(b.time, a.time);
			}
		});
		int size = req.num("pageSize", 10);
		int pages = pages(all.size(), size);
		List<Object> list = new ArrayList<Object>();
		List<Object> result = new ArrayList<Object>();
		for (Comment comment : page(all, req.num("pageNum", req.num("pageNo", 1)), size)) {
			String avatar = req.base + "/img/u" + comment.userId + ".png";
			list.add(Json.obj("id", "" + comment.id, "userid", "" + comment.userId, "commentname", comment.userName,
					"commentdate", Store.dateTime(comment.time), "commentmess", comment.text, "likes", comment.likes,
					"replys", 0, "url", avatar));
			result.add(Json.obj("id", comment.id, "userId", comment.userId, "userName", comment.userName,
					"userSex", comment.sex, "comtTime", Store.dateTime(comment.time), "comtText", comment.text,
					"praise", comment.likes));
		}
		return StandInServer.ok(Json.obj("pages", Json.obj("total", all.size(), "pages", pages, "list", list),
				"totalNum", all.size(), "totalPage", pages, "result", result));
	}

	private Object makeComment(Req req) {
		User user = req.need();
		Book book = book(req, "bookid", "bookId");
		String text = req.any("commentmess", "text");
		int max = store.setting("comment.maxLength", 200);
		// emoji tags (<img .../N.gif .../>) don't count toward the length, as in the app
		if (text.isEmpty() || text.replaceAll("<img.*?/(\\d+)\\.gif.*?/>", "").length() > max) {
			throw new Failure("1", text.isEmpty() ? "评论内容不能为空" : "评论最多" + max + "字");
		}
		Comment comment = new Comment();
		comment.id = store.newId();
		comment.userId = user.id;
		comment.userName = user.nickname;
		comment.sex = "女".equals(user.sex) ? 0 : 1;
		comment.time = store.now();
		comment.text = text;
		book.comments.add(comment);
		return StandInServer.ok("评论成功", Json.obj("id", comment.id));
	}

	private Object likeComment(Req req) {
		User user = req.need();
		for (Book book : store.books.values()) {
			for (Comment comment : book.comments) {
				if (("" + comment.id).equals(req.any("id", "commentid", "commentId"))) {
					if (!user.likedComments.add(comment.id)) {
						throw new Failure("1", "已经点过赞了");
					}
					comment.likes++;
					return StandInServer.ok("点赞成功", Json.obj("likes", comment.likes));
				}
			}
		}
		throw new Failure("1", "评论不存在");
	}

	/** Most clicked books, six at a time (listnum = batch index), leaving out the book in id if given. */
	private Object recommend(Req req) {
		List<Book> list = byClicks(4);
		list.remove(store.book(req.any("id", "bookid")));
		List<Object> books = new ArrayList<Object>();
		int batches = Math.max(1, pages(list.size(), 6));
		for (Book book : page(list, req.num("listnum", 0) % batches + 1, 6)) {
			books.add(Json.obj("id", book.id, "bookname", book.title, "bookcover", cover(req, book), "author", book.author));
		}
		return StandInServer.ok(Json.obj("listbook", books));
	}

	// ---- catalogue, content, purchase

	/** The catalogue; 304 when the book has not changed since If-Modified-Since. */
	private Object catalogue(Req req) {
		Book book = book(req, "bookid", "bookId");
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		String since = req.headers.getFirst("If-Modified-Since");
		if (since != null) {
			try {
				if (book.updateTime / 1000 <= http.parse(since).getTime() / 1000) {
					Reply reply = new Reply(null, new byte[0]);
					reply.status = 304;
					return reply;
				}
			} catch (ParseException ignored) {
				// an unreadable date: send the catalogue
			}
		}
		List<Object> entries = new ArrayList<Object>();
		for (Chapter chapter : book.chapters) {
			entries.add(Json.obj("cataloguesort", chapter.sort, "cataloguename", chapter.title,
					"paystate", chapter.price > 0 ? 2 : 0, "price", chapter.price));
		}
		req.replyHeaders.put("Last-Modified", http.format(new Date(book.updateTime)));
		List<Object> volumes = Json.list();
		volumes.add(Json.obj("volume", "正文", "catalogue", entries));
		return StandInServer.ok(Json.obj("bookid", book.id, "bookname", book.title, "book", volumes));
	}

	private Chapter chapter(Req req, Book book) {
		Chapter chapter = null;
		try {
			chapter = book.chapter(Long.parseLong(req.any("cataloguesort", "ctimid")));
		} catch (NumberFormatException ignored) {
			// no such chapter
		}
		if (chapter == null) {
			throw new Failure("1", "章节不存在");
		}
		return chapter;
	}

	/**
	 * POST: the chapter text (state 0 free, 2 bought; 1 not bought: no text). With auto-pay on, an unbought
	 * chapter is bought on the way (flag 3 when coins are short). Phone-bill pay (hf) is not offered: flag 4.
	 */
	private Object content(Req req) {
		Book book = book(req, "bookid", "bookId");
		Chapter chapter = chapter(req, book);
		User user = req.user;
		int state = store.chapterState(user, book, chapter);
		if (state == 1 && "hf".equals(req.str("payWay"))) {
			throw new Failure("4", "暂不支持话费支付");
		}
		if (state == 1 && user != null && user.autoPay) {
			if (!store.buyChapter(user, book, chapter)) {
				throw new Failure("3", "余额不足，请充值");
			}
			state = 2;
		}
		if (state != 1 && user != null) {
			store.read(user, book, chapter);
		}
		Map<String, Object> info = Json.obj("bookid", book.id, "bookname", book.title, "id", chapter.sort,
				"cataloguesort", "" + chapter.sort, "cataloguename", chapter.title,
				"precataloguesort", "" + (chapter.sort - 1),
				"nextcataloguesort", "" + (chapter.sort < book.chapters.size() ? chapter.sort + 1 : 0));
		return StandInServer.ok(Json.obj("state", state, "content", state == 1 ? "" : chapter.text,
				"price", chapter.price, "money", user == null ? 0 : user.coins, "book", info));
	}

	/** GET: what buying the chapter takes (toll 1 = by chapter). */
	private Object purchaseInfo(Req req) {
		Book book = book(req, "bookid", "bookId");
		Chapter chapter = chapter(req, book);
		return StandInServer.ok(Json.obj("state", store.chapterState(req.user, book, chapter), "price", chapter.price,
				"toll", 1, "money", req.user == null ? 0 : req.user.coins,
				"offprice", store.yuan(chapter.price),
				"book", Json.obj("id", chapter.sort, "bookid", book.id, "cataloguesort", "" + chapter.sort)));
	}

	/** Buys a chapter at the server's price: goods = book id, ctimid = chapter sort. */
	private Object pay(Req req) {
		User user = req.need();
		Book book = book(req, "goods", "bookid");
		Chapter chapter = chapter(req, book);
		if (!store.buyChapter(user, book, chapter)) {
			throw new Failure("3", "余额不足，请充值");
		}
		return StandInServer.ok("购买成功", Json.obj("money", user.coins, "price", chapter.price));
	}

	// ---- shelf and history

	private Map<String, Object> shelfEntry(Req req, Book book, String sort) {
		Chapter last = book.chapters.isEmpty() ? null : book.chapters.get(book.chapters.size() - 1);
		return Json.obj("bookid", "" + book.id, "cataloguesort", sort, "bookinfo", Json.obj("id", "" + book.id,
				"bookname", book.title, "bookcover", cover(req, book), "author", book.author,
				"updatetime", book.updateTime, "bookserialized", book.serial,
				"booknewcatalogue", last == null ? "" : last.title));
	}

	/**
	 * bookid (comma list): the state of those books; phone with a session: the account's shelf; else the shelf
	 * a new reader starts with.
	 */
	private Object stack(Req req) {
		List<Object> list = new ArrayList<Object>();
		if (req.params.containsKey("bookid")) {
			addBooks(req, list, req.str("bookid"));
		} else if (req.user != null && !req.str("phone").isEmpty()) {
			for (Long id : req.user.shelf.keySet()) {
				Read read = lastRead(req.user, id);
				list.add(shelfEntry(req, store.books.get(id), read == null ? "" : "" + read.sort));
			}
		} else {
			addBooks(req, list, store.settings.getProperty("shelf.default", ""));
		}
		return StandInServer.ok(Json.obj("listreaderbook", list));
	}

	/** The shelf entries of the known books of a comma list of ids. */
	private void addBooks(Req req, List<Object> list, String ids) {
		for (String id : ids.split(",")) {
			Book book = store.book(id);
			if (book != null) {
				list.add(shelfEntry(req, book, ""));
			}
		}
	}

	/** The user's latest reading of the book, or null. */
	private static Read lastRead(User user, long bookId) {
		for (Read read : user.reads) {
			if (read.bookId == bookId) {
				return read;
			}
		}
		return null;
	}

	/** type 2 adds the books of the bookid list to the account's shelf, type 1 removes them. */
	private Object collection(Req req) {
		User user = req.need();
		boolean add = "2".equals(req.str("type"));
		if (!add && !"1".equals(req.str("type"))) {
			throw new Failure("1", "操作类型错误");
		}
		int done = 0;
		for (String id : req.str("bookid").split(",")) {
			Book book = store.book(id);
			if (book != null) {
				done++;
				if (add && !user.shelf.containsKey(book.id)) {
					user.shelf.put(book.id, store.now());
					store.event(book, Store.COLLECT, 1);
				} else if (!add) {
					user.shelf.remove(book.id);
				}
			}
		}
		if (done == 0) {
			throw new Failure("1", "书籍不存在");
		}
		return StandInServer.ok(add ? "已加入书架" : "已移出书架", Json.obj("count", user.shelf.size()));
	}

	/** The account's books by last read, newest first: {book -> [first read, last read]} in order. */
	private List<Read[]> readBooks(User user) {
		Map<Long, Read[]> byBook = new LinkedHashMap<Long, Read[]>();
		for (Read read : user.reads) {
			Read[] span = byBook.get(read.bookId);
			if (span == null) {
				byBook.put(read.bookId, new Read[] { read, read });
			} else {
				span[0] = read;
			}
		}
		return new ArrayList<Read[]>(byBook.values());
	}

	private Object recentReading(Req req) {
		List<Read[]> all = readBooks(req.need());
		int size = req.num("pageSize", 10);
		List<Object> list = new ArrayList<Object>();
		for (Read[] span : page(all, req.num("pageNum", 1), size)) {
			Book book = store.books.get(span[1].bookId);
			list.add(Json.obj("bookid", "" + book.id, "bookname", book.title, "bookcover", cover(req, book),
					"author", book.author, "cataloguesort", "" + span[1].sort,
					"cataloguename", book.chapter(span[1].sort).title, "updatetime", Store.dateTime(span[1].time),
					"createtime", Store.dateTime(span[0].time)));
		}
		return StandInServer.ok(Json.obj("pageinfo", Json.obj("pages", pages(all.size(), size), "total", all.size(),
				"list", list)));
	}

	private Object readLog(Req req) {
		List<Read[]> all = readBooks(req.need());
		int size = req.num("pageSize", 10);
		List<Object> result = new ArrayList<Object>();
		for (Read[] span : page(all, req.num("pageNo", 1), size)) {
			Book book = store.books.get(span[1].bookId);
			result.add(Json.obj("bookId", book.id, "bookName", book.title, "date", Store.dateTime(span[1].time),
					"cataloguesort", span[1].sort, "cataloguename", book.chapter(span[1].sort).title));
		}
		return StandInServer.ok(Json.obj("totalPage", pages(all.size(), size), "total", all.size(), "result", result));
	}
}
