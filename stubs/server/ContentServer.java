/*
 * Stand-in for the app's content server, which can't be had: it answers on 127.0.0.1:88 every
 * request of the shared PROTOCOL.md (as read off the client code) for all three host names,
 * computing each answer from catalogue.txt beside it and from the users, bookmarks and feedback
 * that it keeps while it runs. It never hands out a paid level code.
 *
 * Alone:        java stubs/server/ContentServer.java        (from the project's folder, as root)
 * In-process:   server.ContentServer.start()               (once per JVM; a port already bound is reused)
 *               server.ContentServer.stop()                (for a test of reading offline)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ContentServer {

	static final int PORT = 88;
	static final int PAGE_SIZE = 9;
	static final String BIG5 = "Big5", GB2312 = "GB2312";

	static class Book {
		String id, catid, category, status, author, lastupdate, menus, name, description;
		List<String> paragraphs = new ArrayList<String>();
		Map<String, String> chapters = new LinkedHashMap<String, String>();          // chapterid -> name
		Map<String, List<String>> volumes = new LinkedHashMap<String, List<String>>(); // title -> chapterids

		String row() {
			return id + "," + name + "," + chapters.size() + "," + status + "," + id + "," + lastupdate;
		}
	}

	static final Map<String, Book> books = new LinkedHashMap<String, Book>();
	static String[] version;
	static final Map<String, String> passwords = new HashMap<String, String>();
	static final Map<String, Set<String>> bookmarks = new HashMap<String, Set<String>>();
	static final List<String> messages = new ArrayList<String>();
	static HttpServer server;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("content server on 127.0.0.1:" + PORT);
	}

	public static synchronized void start() throws IOException {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException e) {
			return; // the port is answered already, by this server started elsewhere
		}
		load(Paths.get("stubs", "server", "catalogue.txt").toString());
		server.createContext("/", ContentServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	static void load(String file) throws IOException {
		Book book = null;
		List<String> volume = null;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (f[0].equals("version")) {
				version = f;
			} else if (f[0].equals("book")) {
				book = new Book();
				book.id = f[1]; book.catid = f[2]; book.category = f[3]; book.status = f[4];
				book.author = f[5]; book.lastupdate = f[6]; book.menus = " " + f[7] + " ";
				book.name = f[8]; book.description = f[9];
				books.put(book.id, book);
			} else if (f[0].equals("paragraph")) {
				book.paragraphs.add(f[1]);
			} else if (f[0].equals("volume")) {
				volume = new ArrayList<String>();
				book.volumes.put(f[1], volume);
			} else {
				String id = line.substring(0, line.indexOf(' '));
				book.chapters.put(id, line.substring(id.length() + 1));
				volume.add(id);
			}
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String charset = path.equals("/data/js.aspx") ? GB2312 : path.equals("/member/msgedit.aspx") ? BIG5 : "UTF-8";
		Map<String, String> q = params(query, charset);
		Object answer;
		synchronized (ContentServer.class) {
			answer = answer(path, q, ex.getRequestHeaders().getFirst("Host"));
		}
		if (answer == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body = answer instanceof byte[] ? (byte[]) answer : encode((String) answer, path.equals("/data/js.aspx") ? GB2312 : BIG5);
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static Object answer(String path, Map<String, String> q, String host) throws IOException {
		Matcher m;
		if ((m = Pattern.compile("/i24/(\\w+)-(\\d+)\\.html").matcher(path)).matches()) {
			List<Book> list = menu(m.group(1));
			int page = Integer.parseInt(m.group(2));
			return rows(list.subList(Math.min(list.size(), (page - 1) * PAGE_SIZE), Math.min(list.size(), page * PAGE_SIZE)));
		}
		if ((m = Pattern.compile("/pics/(\\d+)\\.jpe|/pics/0/(\\d+)s\\.jpg").matcher(path)).matches()) {
			return cover(m.group(1) != null ? m.group(1) : m.group(2));
		}
		if ((m = Pattern.compile("/text/(\\d+)\\.html").matcher(path)).matches()) {
			Book b = books.get(m.group(1));
			return b == null ? null : itemPage(b);
		}
		if ((m = Pattern.compile("/texts/(\\d+)/(\\d+)/(\\d+)\\.html").matcher(path)).matches()) {
			Book b = books.get(m.group(2));
			if (b == null || !b.catid.equals(m.group(1)) || !b.chapters.containsKey(m.group(3))) return null;
			return b.chapters.get(m.group(3)) + "<br>" + String.join("<br>", b.paragraphs);
		}
		switch (path) {
		case "/i/keyword.html": {
			List<String> words = new ArrayList<String>();
			for (Book b : books.values()) words.add(b.id + " " + b.name);
			return String.join(",", words);
		}
		case "/data/js.aspx": {
			List<Book> found = new ArrayList<Book>();
			int count = Integer.parseInt(q.getOrDefault("count", "90"));
			String start = q.get("start"), key = q.containsKey("key") ? q.get("key").replaceFirst("^@", "") : null;
			for (Book b : books.values()) {
				boolean hit = start != null ? b.name.startsWith(start)
						: key != null && !key.isEmpty() && (b.name.contains(key) || b.author.contains(key));
				if (hit && found.size() < count) found.add(b);
			}
			return rows(found);
		}
		case "/app/version.html":
			return "x|" + version[1] + "|" + version[2] + "|http://" + host + "/app/veldavio.apk|" + version[3] + "|" + version[4];
		case "/app/veldavio.apk":
			return apk();
		case "/app/download.html":
			return "<html><body><a href=\"veldavio.apk\">" + version[1] + "</a></body></html>";
		case "/user/appcheckid.aspx":
			return passwords.containsKey(q.get("id")) ? "|0" : "|1";
		case "/user/appreg.aspx": {
			String id = q.getOrDefault("id", ""), pw = q.getOrDefault("pw", "");
			if (passwords.containsKey(id)) return "此帳號已被使用";
			if (id.length() < 4 || id.length() > 12 || pw.length() < 6 || pw.length() > 12) return "帳號或密碼的長度不對";
			passwords.put(id, pw);
			return user(id);
		}
		case "/user/applogin.aspx": {
			String id = q.get("id");
			return id != null && q.getOrDefault("pw", "").equals(passwords.get(id)) ? user(id) : "帳號或密碼錯誤";
		}
		case "/user/appuseredit.aspx": {
			String id = q.get("id");
			if (!passwords.containsKey(id) || !md5(passwords.get(id)).equals(q.get("pw")) || q.getOrDefault("npw", "").isEmpty())
				return "fail";
			passwords.put(id, q.get("npw"));
			return "|1|";
		}
		case "/user/bookupdate.aspx": {
			Set<String> marks = marks(q.get("userid"));
			List<String> dates = new ArrayList<String>();
			for (String id : q.getOrDefault("ids", "").split(",")) {
				if (!books.containsKey(id)) continue;
				marks.add(id);
				dates.add(id + "=" + books.get(id).lastupdate);
			}
			return String.join("|", dates);
		}
		case "/user/appbookmark.aspx": {
			Set<String> marks = marks(q.get("id"));
			if (q.containsKey("dels")) {
				marks.remove(q.get("dels"));
				return "|1|";
			}
			List<String> list = new ArrayList<String>();
			for (String id : marks) list.add(id + "|" + books.get(id).name);
			return String.join(",", list);
		}
		case "/member/msgedit.aspx":
			if (q.getOrDefault("content", "").isEmpty()) return "fail";
			messages.add(q.get("fuserid") + " " + q.get("email") + " " + q.get("title") + " " + q.get("content"));
			return "|ok|";
		}
		return null;
	}

	// books of a mainmenu code, newest first
	static List<Book> menu(String code) {
		List<Book> list = new ArrayList<Book>();
		for (Book b : books.values()) if (b.menus.contains(" " + code + " ")) list.add(b);
		list.sort(Comparator.comparing((Book b) -> b.lastupdate).reversed());
		return list;
	}

	static String rows(List<Book> list) {
		List<String> rows = new ArrayList<String>();
		for (Book b : list) rows.add(b.row());
		return String.join("|", rows);
	}

	static String itemPage(Book b) {
		StringBuilder sb = new StringBuilder("<html><!----###Info###---->");
		sb.append(String.join("|", b.catid, b.id, b.category, "", "" + b.chapters.size(), b.status,
				"/pics/" + b.id + ".jpe", b.author, b.lastupdate, b.description));
		sb.append("<!----###List###----><br>");
		for (Map.Entry<String, List<String>> volume : b.volumes.entrySet()) {
			sb.append("<!----###Subtitle###---->").append(volume.getKey()).append("<br>");
			for (String id : volume.getValue()) sb.append(id).append(" ").append(b.chapters.get(id)).append("<br>");
		}
		return sb.toString();
	}

	// the user record: 0 free | 1 "1" | 2 userid | 3 name | 4 password hash | 5 level code | 6 expiry | 7..10 free
	static String user(String id) {
		return "ok|1|" + id + "|" + id + "|" + md5(passwords.get(id)) + "|0||||||";
	}

	static Set<String> marks(String userid) {
		return bookmarks.computeIfAbsent(userid == null ? "" : userid, k -> new LinkedHashSet<String>());
	}

	static byte[] cover(String id) throws IOException {
		if (!books.containsKey(id)) return null;
		BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.getHSBColor(Integer.parseInt(id) % 12 / 12f, 0.5f, 0.9f));
		g.fillRect(0, 0, 60, 80);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// the newest version's package: a zip that names its version
	static byte[] apk() throws IOException {
		// The package holds only the entry assets/version with the version name, and no
		// AndroidManifest.xml or code, so Android's package installer cannot parse or install it
		// as an app; it can only carry the version name to a client that opens it as a zip.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("assets/version"));
		zip.write(version[1].getBytes(StandardCharsets.UTF_8));
		zip.close();
		return out.toByteArray();
	}

	// characters the charset can't hold go out as &#NNNNN;
	static byte[] encode(String s, String charset) {
		CharsetEncoder enc = Charset.forName(charset).newEncoder();
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) sb.append(enc.canEncode(c) ? String.valueOf(c) : "&#" + (int) c + ";");
		return sb.toString().getBytes(Charset.forName(charset));
	}

	static Map<String, String> params(String query, String charset) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (query == null) return q;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), charset));
		}
		return q;
	}

	static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
