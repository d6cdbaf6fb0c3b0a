// Stand-in for the app's PHP server (WeBoth), not served anywhere: data is kept in memory, loaded from the seed file.
package weboth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The in-memory state and the logic of every action. Replies are built from Json.obj maps and
 * lists; {@link #handle} is synchronized, so state changes are seen by every later request.
 */
final class Store {
	static final int PAGE_SIZE = 4;
	static final List<String> TYPES = Arrays.asList("糗事", "挑战", "爱好", "杂项", "秘密");
	static final String NO_MATCH = "暂时没有匹配到合适的人，明天再来吧~";
	static final String NO_USER = "用户不存在";
	private static final String TIME_RE = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";

	static final class User {
		int id;
		String name, sex, school, grade, image;
		/** Completed achievements; follows holds every followed one, completed ones included. */
		final Set<Integer> done = new TreeSet<Integer>(), follows = new TreeSet<Integer>();
	}

	static final class Achieve {
		int id, creator, mesg;
		String type, title, content, image, time;
	}

	static final class Channel {
		String name, image, intro;
		final Set<Integer> followers = new TreeSet<Integer>();
	}

	static final class Post {
		int id, user, comments;
		boolean anonymous;
		String time, topic, images, content, tag;
		final Set<Integer> praisers = new TreeSet<Integer>();
	}

	private final Map<Integer, User> users = new TreeMap<Integer, User>();
	private final Map<Integer, Achieve> achieves = new TreeMap<Integer, Achieve>();
	private final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	private final Map<Integer, Post> posts = new TreeMap<Integer, Post>();
	private final List<String> defaultImages = new ArrayList<String>();
	/** Where SetAchieveAction keeps uploaded files: a fresh temp directory, made once the seed is loaded. */
	Path uploadDir;
	/** The placeholder images the seed's paths name (/WeBoth/upload/<name>): the folder images/ beside the seed. */
	Path imageDir;

	// ---- seed ----

	static Store load(Path seed) throws IOException {
		Store s = new Store();
		List<String> lines = Files.readAllLines(seed, StandardCharsets.UTF_8);
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).replace("\uFEFF", "").trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				s.seedLine(line.split("\\|", -1));
			} catch (RuntimeException e) {
				throw new IOException(seed + ":" + (n + 1) + ": bad line (" + e + "): " + line);
			}
		}
		s.uploadDir = Files.createTempDirectory("weboth-upload");
		s.imageDir = seed.resolveSibling("images");
		return s;
	}

	private void seedLine(String[] f) {
		String kind = f[0];
		if (kind.equals("user") && f.length == 7) {
			User u = new User();
			u.id = Integer.parseInt(f[1]);
			u.name = f[2];
			u.sex = f[3];
			u.school = f[4];
			u.grade = f[5];
			u.image = f[6];
			users.put(u.id, u);
		} else if (kind.equals("achieve") && f.length == 9) {
			Achieve a = new Achieve();
			a.id = Integer.parseInt(f[1]);
			a.type = f[2];
			a.title = f[3];
			a.content = f[4];
			a.image = f[5];
			a.creator = known(users, Integer.parseInt(f[6])).id;
			a.time = f[7];
			a.mesg = Integer.parseInt(f[8]);
			if (!TYPES.contains(a.type) || !isTime(a.time)) {
				throw new IllegalArgumentException("type or time");
			}
			achieves.put(a.id, a);
		} else if ((kind.equals("done") || kind.equals("follow")) && f.length == 3) {
			User u = known(users, Integer.parseInt(f[1]));
			for (int id : ids(f[2])) {
				known(achieves, id);
				u.follows.add(id);
				if (kind.equals("done")) {
					u.done.add(id);
				}
			}
		} else if (kind.equals("channel") && f.length == 5) {
			Channel c = new Channel();
			c.name = f[1];
			c.image = f[2];
			c.intro = f[3];
			for (int id : ids(f[4])) {
				c.followers.add(known(users, id).id);
			}
			channels.put(c.name, c);
		} else if (kind.equals("post") && f.length == 11) {
			Post p = new Post();
			p.id = Integer.parseInt(f[1]);
			p.user = known(users, Integer.parseInt(f[2])).id;
			p.time = f[3];
			p.topic = f[4];
			p.anonymous = f[5].equals("1");
			p.images = f[6];
			p.content = f[7];
			p.tag = f[8];
			p.comments = Integer.parseInt(f[9]);
			for (int id : ids(f[10])) {
				p.praisers.add(known(users, id).id);
			}
			if (!isTime(p.time) || !(p.tag.isEmpty() || channels.containsKey(p.tag))) {
				throw new IllegalArgumentException("time or channel");
			}
			posts.put(p.id, p);
		} else if (kind.equals("image") && f.length == 2) {
			defaultImages.add(f[1]);
		} else {
			throw new IllegalArgumentException("unknown record or wrong field count");
		}
	}

	private static <T> T known(Map<Integer, T> m, int id) {
		T t = m.get(id);
		if (t == null) {
			throw new IllegalArgumentException("unknown id " + id);
		}
		return t;
	}

	private static List<Integer> ids(String csv) {
		List<Integer> r = new ArrayList<Integer>();
		for (String s : csv.split(",")) {
			if (!s.trim().isEmpty()) {
				r.add(Integer.parseInt(s.trim()));
			}
		}
		return r;
	}

	// ---- dispatch ----

	/** The reply for action name, or null for an unknown action. upName/upData: the "upfile" part, if any. */
	synchronized Object handle(String action, Map<String, String> p, String upName, byte[] upData) throws IOException {
		switch (action) {
		case "AchieveListAction":
			return achieveList(p);
		case "AchieveSearchAction":
			return achieveSearch(p);
		case "AchieveDetailsAction":
			return achieveDetails(p);
		case "SetAchieveAction":
			return result(setAchieve(p, upName, upData));
		case "AchieveDefaultImageAction":
			return new ArrayList<String>(defaultImages);
		case "SearchByTopicAction":
			return searchByTopic(p);
		case "TagListAction":
			return tagList(p);
		case "SetTagConcernAction":
		case "CancelTagConcernAction": {
			User u = user(p.get("userId"));
			Channel c = channels.get(String.valueOf(p.get("tagName")));
			boolean set = action.startsWith("Set");
			return result(u != null && c != null && (set ? c.followers.add(u.id) : c.followers.remove(u.id)));
		}
		case "CompleteAchieveAction":
		case "CancelCompleteAchieveAction":
		case "SetAchieveConcernAction": {
			User u = user(p.get("userId"));
			Achieve a = achieves.get(id(p.get("achieveId")));
			if (u == null || a == null) {
				return result(false);
			} else if (action.equals("CompleteAchieveAction")) {
				return result(u.follows.add(a.id) | u.done.add(a.id));
			} else if (action.equals("CancelCompleteAchieveAction")) {
				return result(u.follows.remove(a.id) | u.done.remove(a.id));
			}
			return result(u.follows.add(a.id));
		}
		case "PraiseAction":
		case "CancelPraiseAction": {
			User u = user(p.get("userId"));
			Post post = posts.get(id(p.get("postId")));
			boolean set = action.equals("PraiseAction");
			return result(u != null && post != null && (set ? post.praisers.add(u.id) : post.praisers.remove(u.id)));
		}
		case "UserMeetAction": {
			User u = user(p.get("userId"));
			User other = user(p.get("meetUser"));
			if (u == null || other == null) {
				return noMatch(NO_USER);
			}
			return u == other ? noMatch("不能Yo自己哦~") : common(u, other);
		}
		case "MatchAction":
			return match(p);
		default:
			return null;
		}
	}

	// ---- achievements ----

	private Object achieveList(Map<String, String> p) {
		final User u = user(p.get("userId"));
		String type = p.get("achieveType");
		List<Object> rows = new ArrayList<Object>();
		Map<String, Object> r = Json.obj("userGetCount", 0, "totalAchieveCount", 0, "pageIndex", 1, "totalPage", 0,
				"achieveList", rows);
		boolean header = type == null, all = "全部".equals(type) || "推荐".equals(type);
		if (u == null || !(header || all || TYPES.contains(type))) {
			return r;
		}
		List<Achieve> set = new ArrayList<Achieve>();
		int got = 0;
		for (Achieve a : achieves.values()) {
			if (header || all || a.type.equals(type)) {
				set.add(a);
				got += u.done.contains(a.id) ? 1 : 0;
			}
		}
		r.put("userGetCount", got);
		r.put("totalAchieveCount", set.size());
		Collections.sort(set, NEWEST);
		if (header) { // GainRcmdFragment's header: everything newer than lastTime
			final String last = p.get("lastTime");
			if (!isTime(last)) {
				return r;
			}
			for (Achieve a : set) {
				if (a.time.compareTo(last) > 0) {
					rows.add(row(a, u));
				}
			}
			r.put("totalPage", rows.isEmpty() ? 0 : 1);
			return r;
		}
		if ("推荐".equals(type)) {
			for (int i = set.size() - 1; i >= 0; i--) {
				if (u.done.contains(set.get(i).id)) {
					set.remove(i);
				}
			}
		}
		r.put("totalPage", (set.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		String cond = p.get("condition");
		int from = 0;
		if ("最热".equals(cond)) {
			String pi = p.get("pageIndex");
			int page = pi == null ? 1 : id(pi);
			if (page < 1) {
				return r;
			}
			r.put("pageIndex", page);
			from = (int) Math.min(Integer.MAX_VALUE, (page - 1L) * PAGE_SIZE);
			Collections.sort(set, new Comparator<Achieve>() {
				public int compare(Achieve a, Achieve b) {
					int c = getCount(b.id) - getCount(a.id);
					return c != 0 ? c : NEWEST.compare(a, b);
				}
			});
		} else if (cond == null || cond.equals("最新")) {
			String cursor = p.get("achieveTime");
			if (cursor != null && !cursor.isEmpty()) {
				if (!isTime(cursor)) {
					return r;
				}
				while (from < set.size() && set.get(from).time.compareTo(cursor) >= 0) {
					from++;
				}
			}
			r.put("pageIndex", from / PAGE_SIZE + 1);
		} else {
			return r;
		}
		for (int i = from; i < set.size() && i < from + PAGE_SIZE; i++) {
			rows.add(row(set.get(i), u));
		}
		return r;
	}

	private Object achieveSearch(Map<String, String> p) {
		User u = user(p.get("userId"));
		String q = p.get("achieveSearch");
		List<Object> rows = new ArrayList<Object>();
		if (u != null && q != null && !q.trim().isEmpty()) {
			for (Achieve a : newest()) {
				if (a.title.contains(q.trim())) {
					rows.add(row(a, u));
				}
			}
		}
		return Json.obj("achieveList", rows);
	}

	private Object achieveDetails(Map<String, String> p) {
		User u = user(p.get("userId"));
		Achieve a = achieves.get(id(p.get("achieveId")));
		List<Object> rows = new ArrayList<Object>();
		if (u != null && a != null && "get".equals(p.get("requestType"))) {
			for (User o : users.values()) {
				if (o != u && o.done.contains(a.id)) {
					rows.add(Json.obj("userImage", o.image, "userName", o.name, "getUser", str(o.id), "userSchool",
							o.school, "userGrade", o.grade, "userSex", o.sex, "commonList", commonList(u, o)));
				}
			}
		}
		return Json.obj("resultArray", rows);
	}

	private boolean setAchieve(Map<String, String> p, String upName, byte[] upData) throws IOException {
		User u = user(p.get("userId"));
		String type = p.get("achieveType"), title = trim(p.get("achieveTitle")), content = trim(p.get("achieveContent"));
		if (u == null || !TYPES.contains(type) || title.isEmpty() || content.isEmpty()) {
			return false;
		}
		Achieve a = new Achieve();
		a.id = achieves.isEmpty() ? 1 : Collections.max(achieves.keySet()) + 1;
		a.type = type;
		a.title = title;
		a.content = content;
		a.creator = u.id;
		a.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String image = trim(p.get("achieveImage"));
		a.image = image.startsWith("/") ? image : "";
		if (upData != null) {
			String safe = trim(upName).replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^[._]+", "");
			String name = "up" + a.id + "_" + (safe.isEmpty() ? "image" : safe);
			Files.write(uploadDir.resolve(name), upData);
			a.image = "/WeBoth/upload/" + name;
		}
		achieves.put(a.id, a);
		if ("1".equals(p.get("isGet"))) {
			u.done.add(a.id);
			u.follows.add(a.id);
		}
		return true;
	}

	// ---- topics, channels, matching ----

	private Object searchByTopic(Map<String, String> p) {
		User u = user(p.get("userId"));
		String topic = trim(p.get("topicName"));
		boolean exact = "1".equals(p.get("isExact"));
		List<Object> achieveRows = new ArrayList<Object>(), postRows = new ArrayList<Object>();
		if (u != null && !topic.isEmpty()) {
			for (Achieve a : newest()) {
				if (exact ? a.title.equals(topic) : a.title.contains(topic)) {
					achieveRows.add(row(a, u));
				}
			}
			List<Post> list = new ArrayList<Post>(posts.values());
			Collections.sort(list, new Comparator<Post>() {
				public int compare(Post a, Post b) {
					int c = b.time.compareTo(a.time);
					return c != 0 ? c : b.id - a.id;
				}
			});
			for (Post post : list) {
				if (exact ? post.topic.equals(topic) : post.topic.contains(topic)) {
					User w = users.get(post.user);
					postRows.add(Json.obj("userImage", w.image, "userName", w.name, "postUser", str(w.id), "postId",
							str(post.id), "userSex", w.sex, "postTime", post.time, "postTopic", post.topic, "isAnonymity",
							post.anonymous ? 1 : 0, "postImage", post.images, "postContent", post.content, "postTag",
							post.tag, "postComment", str(post.comments), "postPraise", str(post.praisers.size()),
							"hasPraised", String.valueOf(post.praisers.contains(u.id))));
				}
			}
		}
		return Json.obj("achieveTopic", achieveRows, "postTopic", postRows);
	}

	private Object tagList(Map<String, String> p) {
		final User u = user(p.get("userId"));
		List<Object> concern = new ArrayList<Object>(), hot = new ArrayList<Object>();
		if (u != null) {
			List<Channel> list = new ArrayList<Channel>(channels.values());
			for (Channel c : list) {
				if (c.followers.contains(u.id)) {
					concern.add(Json.obj("tagImage", c.image, "tagName", c.name, "tagIntroduce", c.intro));
				}
			}
			Collections.sort(list, new Comparator<Channel>() {
				public int compare(Channel a, Channel b) {
					int c = b.followers.size() - a.followers.size();
					return c != 0 ? c : a.name.compareTo(b.name);
				}
			});
			for (Channel c : list) {
				hot.add(Json.obj("tagImage", c.image, "tagName", c.name, "tagIntroduce", c.intro, "isConcern",
						c.followers.contains(u.id)));
			}
		}
		return Json.obj("concernTag", concern, "hotTag", hot);
	}

	private Object match(Map<String, String> p) {
		User u = user(p.get("userId"));
		if (u == null) {
			return noMatch(NO_USER);
		}
		User best = null;
		int bestCount = 0;
		for (User o : users.values()) { // ascending id, so ties keep the lowest id
			int n = commonList(u, o).size();
			if (o != u && n > bestCount) {
				best = o;
				bestCount = n;
			}
		}
		return best == null ? noMatch(NO_MATCH) : common(u, best);
	}

	/** other as seen by asker; score = share of asker's completed achievements that other completed too, in percent. */
	private Map<String, Object> common(User asker, User other) {
		List<Object> list = commonList(asker, other);
		long score = asker.done.isEmpty() ? 0 : Math.round(100.0 * list.size() / asker.done.size());
		return Json.obj("userImage", other.image, "userName", other.name, "getUser", str(other.id), "userSex", other.sex,
				"userSchool", other.school, "userGrade", other.grade, "score", String.valueOf(score), "commonList", list,
				"ifMatch", true, "matchError", "");
	}

	private static Map<String, Object> noMatch(String error) {
		return Json.obj("userImage", "", "userName", "", "getUser", "", "userSex", "", "userSchool", "", "userGrade", "",
				"score", "", "commonList", new ArrayList<Object>(), "ifMatch", false, "matchError", error);
	}

	/** [{"achieveTitle"}] of the achievements both users completed, newest first. */
	private List<Object> commonList(User a, User b) {
		List<Object> r = new ArrayList<Object>();
		for (Achieve x : newest()) {
			if (a.done.contains(x.id) && b.done.contains(x.id)) {
				r.add(Json.obj("achieveTitle", x.title));
			}
		}
		return r;
	}

	// ---- helpers ----

	private static final Comparator<Achieve> NEWEST = new Comparator<Achieve>() {
		public int compare(Achieve a, Achieve b) {
			int c = b.time.compareTo(a.time);
			return c != 0 ? c : b.id - a.id;
		}
	};

	private List<Achieve> newest() {
		List<Achieve> list = new ArrayList<Achieve>(achieves.values());
		Collections.sort(list, NEWEST);
		return list;
	}

	private Map<String, Object> row(Achieve a, User u) {
		return Json.obj("achieveUser", str(a.creator), "userName", users.get(a.creator).name, "achieveId", str(a.id),
				"achieveTitle", a.title, "achieveImage", a.image, "achieveContent", a.content, "mesgCount", str(a.mesg),
				"getCount", str(getCount(a.id)), "achieveTime", a.time, "achieveType", a.type, "isGet",
				u.done.contains(a.id) ? "1" : u.follows.contains(a.id) ? "0" : "");
	}

	private int getCount(int achieveId) {
		int n = 0;
		for (User u : users.values()) {
			n += u.done.contains(achieveId) ? 1 : 0;
		}
		return n;
	}

	private User user(String id) {
		return users.get(id(id));
	}

	/** The number in s, or -1 when s is missing or not a number. */
	private static int id(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static Map<String, Object> result(boolean ok) {
		return Json.obj("result", ok);
	}

	private static String str(int n) {
		return String.valueOf(n);
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	private static boolean isTime(String s) {
		return s != null && s.matches(TIME_RE);
	}
}
