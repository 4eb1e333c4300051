package RalneMex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Stand-in for the Dropbox API v2 servers (api, content and notify hosts), for the tests and the
 * README example of DropboxApiClient. A small HTTP server on a local port that serves the
 * endpoints the client calls over a real in-memory tree of folders and files with ids, revisions,
 * sizes, content hashes, times and revision histories: files (metadata, listing and its long poll, upload
 * in one request or an upload session, download also by revision, copy, move, delete, revisions, restore,
 * search, a thumbnail scaled from an image, an HTML table as the preview of a CSV file, export of the
 * .paper files it marks exportable, a folder as zip), shared links, and one account (individual, or a
 * team member once "team" is set) with its space usage. It renders nothing else. It checks the bearer
 * token it was started with (header, or the "authorization" query parameter) and answers failures in
 * Dropbox's JSON error form.
 * Endpoints are registered by name in the constructor as RPC (JSON argument in the body), CONTENT
 * (argument in the "arg" parameter or Dropbox-API-Arg header; a result with content sends the
 * content and the result in the Dropbox-API-Result header) or OPEN (like RPC, refusing a token).
 * Start: java stubs/DropboxStandIn.java PORT TOKEN, then point the client's ServerUrl at
 * http://localhost:PORT.
 */
@SuppressWarnings("unchecked")
public class DropboxStandIn {

	/** An endpoint: gives the result of a call from its argument. */
	interface Endpoint {
		Object call(Map<String, Object> arg, Call call) throws Exception;
	}
	
	/** One request: the body it carries and the file content it answers with, if any. */
	static class Call {
		byte[] body;
		byte[] content;
	}
	
	/** A failure, answered with its status and body. */
	static class Failure extends RuntimeException {
		final int status;
		Failure(int status, String body) {
			super(body);
			this.status = status;
		}
	}
	
	/** A file or folder; a deleted one stays in its folder as a tombstone. */
	static class Node {
		String name, id, rev, clientModified, serverModified;
		boolean folder, deleted;
		byte[] data = new byte[0];
		Node parent;
		TreeMap<String, Node> children = new TreeMap<>();
		List<Node> versions = new ArrayList<>(); //its revisions, newest first
		long changed; //number of its last change
	}
	
	/** A shared link: its file or folder and settings. */
	static class Link {
		Node node;
		String visibility, expires;
	}
	
	static final int RPC = 0, CONTENT = 1, OPEN = 2;
	
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String token;
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	private final Map<String, Integer> kinds = new HashMap<>();
	final Node root = new Node();
	final Map<String, Node> ids = new HashMap<>();
	final Map<String, Node> revs = new HashMap<>();
	final Map<String, ByteArrayOutputStream> sessions = new HashMap<>();
	final Map<String, Link> links = new LinkedHashMap<>();
	int linkPage = 200; //links on a page of sharing/list_shared_links
	long pollSecond = 1000L; //milliseconds a long poll waits for each second of its timeout
	String givenName = "Dana", surname = "Miller", email = "dana.miller@example.com", country = "DE";
	String team; //the name of the account's team, or null for an individual account
	long changes;
	private long counter;
	
	/** Starts the stand-in. */
	public DropboxStandIn(int port, String token) throws IOException {
		this.token = token;
		root.folder = true;
		root.name = "";
		register("files/create_folder_v2", RPC, (a, c) -> {
			String path = text(a, "path");
			if (!path.startsWith("/")) {
				throw new Failure(400, "Error in call to API function \"files/create_folder_v2\": request body: path: '" + path + 
					"' did not match pattern '(/(.|[\\r\\n])*)|(ns:[0-9]+(/.*)?)'");
			}
			Node n = find(path);
			if (live(n)) path = freeName(path, a, n);
			return Map.of("metadata", meta(create(path, true)));
		});
		register("files/get_metadata", RPC, (a, c) -> {
			if (text(a, "path").isEmpty()) {
				throw new Failure(400, "Error in call to API function \"files/get_metadata\": The root folder is unsupported.");
			}
			Node n = find(text(a, "path"));
			if (n == null || (n.deleted && !flag(a, "include_deleted"))) throw error(409, "path", "not_found");
			return meta(n);
		});
		register("files/list_folder", RPC, (a, c) -> list(text(a, "path"), flag(a, "recursive"), flag(a, "include_deleted"),
			(int)number(a, "limit", Integer.MAX_VALUE), -1L, 0));
		register("files/list_folder/continue", RPC, (a, c) -> {
			String[] f = fields(text(a, "cursor"));
			return list(f[0], Boolean.parseBoolean(f[1]), Boolean.parseBoolean(f[2]), Integer.parseInt(f[3]), 
				Long.parseLong(f[4]), Integer.parseInt(f[5]));
		});
		register("files/list_folder/get_latest_cursor", RPC, (a, c) -> {
			Map<String, Object> listing = list(text(a, "path"), flag(a, "recursive"), flag(a, "include_deleted"), 
				(int)number(a, "limit", Integer.MAX_VALUE), changes, 0);
			return Map.of("cursor", listing.get("cursor"));
		});
		register("files/list_folder/longpoll", OPEN, (a, c) -> {
			String[] f = fields(text(a, "cursor"));
			long end = System.currentTimeMillis() + number(a, "timeout", 30L) * pollSecond;
			while (true) {
				Node folder = find(f[0]);
				List<Node> found = new ArrayList<>();
				if (live(folder)) collect(folder, Boolean.parseBoolean(f[1]), true, Long.parseLong(f[4]), found);
				long left = end - System.currentTimeMillis();
				if (!live(folder) || !found.isEmpty() || left <= 0L) return Map.of("changes", (!live(folder) || !found.isEmpty()));
				wait(left);
			}
		});
		register("files/upload", CONTENT, (a, c) -> commit(a, c.body));
		register("files/upload_session/start", CONTENT, (a, c) -> {
			String id = "pid_upload_session:" + Long.toString(1000000 + ++counter, 36);
			sessions.put(id, new ByteArrayOutputStream());
			sessions.get(id).write(c.body);
			return Map.of("session_id", id);
		});
		register("files/upload_session/append_v2", CONTENT, (a, c) -> {
			session(a).write(c.body);
			return null;
		});
		register("files/upload_session/finish", CONTENT, (a, c) -> {
			byte[] data = session(a).toByteArray();
			sessions.remove(text((Map<String, Object>)a.get("cursor"), "session_id"));
			return commit((Map<String, Object>)a.getOrDefault("commit", Map.of()), data);
		});
		register("files/download", CONTENT, (a, c) -> {
			Node n = file(a);
			if (exportable(n)) throw error(409, "unsupported_file");
			c.content = n.data;
			return meta(n);
		});
		register("files/export", CONTENT, (a, c) -> {
			Node n = file(a);
			if (!exportable(n)) throw error(409, "non_exportable");
			c.content = n.data;
			return Map.of("export_metadata", Map.of("name", n.name.substring(0, n.name.length() - 6) + ".md", "size", (long)n.data.length),
				"file_metadata", meta(n));
		});
		register("files/get_thumbnail", CONTENT, (a, c) -> {
			Node n = file(a);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(n.data));
			if (image == null) throw error(409, "unsupported_image");
			String[] box = a.getOrDefault("size", "w64h64").toString().substring(1).split("h");
			String mode = a.getOrDefault("mode", "strict").toString();
			double w = Integer.parseInt(box[0]), h = Integer.parseInt(box[1]), iw = image.getWidth(), ih = image.getHeight();
			//strict fits the box, bestfit the box or its transpose, fitone_bestfit covers the box or its transpose
			double scale = (mode.equals("fitone_bestfit") ? Math.min(Math.max(w / iw, h / ih), Math.max(h / iw, w / ih)) : 
				Math.min(w / iw, h / ih));
			if (mode.equals("bestfit")) scale = Math.max(scale, Math.min(h / iw, w / ih));
			scale = Math.min(scale, 1.0);
			BufferedImage thumbnail = new BufferedImage((int)Math.max(1L, Math.round(iw * scale)), 
				(int)Math.max(1L, Math.round(ih * scale)), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = thumbnail.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(thumbnail, a.getOrDefault("format", "jpeg").toString(), out);
			c.content = out.toByteArray();
			return meta(n);
		});
		register("files/get_preview", CONTENT, (a, c) -> {
			Node n = file(a);
			if (!lower(n.name).endsWith(".csv")) throw error(409, "unsupported_extension");
			StringBuilder html = new StringBuilder("<table>");
			for (String row : new String(n.data, StandardCharsets.UTF_8).split("\r?\n")) {
				html.append("<tr><td>").append(String.join("</td><td>", row.replace("&", "&amp;").replace("<", "&lt;").split(",", -1)))
					.append("</td></tr>");
			}
			c.content = html.append("</table>").toString().getBytes(StandardCharsets.UTF_8);
			return meta(n);
		});
		register("files/download_zip", CONTENT, (a, c) -> {
			Node n = find(text(a, "path"));
			if (!live(n)) throw error(409, "path", "not_found");
			if (!n.folder) throw error(409, "path", "not_folder");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip(n, n.name, zip);
			}
			c.content = out.toByteArray();
			return Map.of("metadata", meta(n));
		});
		register("files/list_revisions", RPC, (a, c) -> {
			if (text(a, "mode").equals("id") && !text(a, "path").startsWith("id:")) throw error(409, "path", "malformed_path");
			Node n = find(text(a, "path"));
			if (n == null || n.folder) throw error(409, "path", "not_found");
			List<Object> entries = new ArrayList<>();
			for (Node version : n.versions.subList(0, (int)Math.min(number(a, "limit", 10L), n.versions.size()))) entries.add(meta(version));
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("is_deleted", n.deleted);
			if (n.deleted) result.put("server_deleted", n.serverModified);
			result.put("entries", entries);
			return result;
		});
		register("files/restore", RPC, (a, c) -> {
			Node version = revs.get(checkRev(text(a, "rev")));
			if (version == null) throw error(409, "invalid_revision");
			Node n = find(text(a, "path"));
			if (live(n) && n.folder) throw error(409, "path_write", "conflict", "folder");
			if (!live(n)) n = create(text(a, "path"), false);
			write(n, version.data, version.clientModified);
			return meta(n);
		});
		register("files/search_v2", RPC, (a, c) -> search(text(a, "query"), (Map<String, Object>)a.getOrDefault("options", Map.of()), 0));
		register("files/search/continue_v2", RPC, (a, c) -> {
			Map<String, Object> state = (Map<String, Object>)parse(fields(text(a, "cursor"))[0]);
			return search(text(state, "query"), (Map<String, Object>)state.get("options"), (int)number(state, "offset", 0L));
		});
		register("files/copy_v2", RPC, (a, c) -> relocate(a, true));
		register("files/move_v2", RPC, (a, c) -> relocate(a, false));
		register("files/delete_v2", RPC, (a, c) -> {
			Node n = existing(a, "path", "path_lookup");
			Map<String, Object> metadata = meta(n);
			delete(n);
			return Map.of("metadata", metadata);
		});
		register("files/permanently_delete", RPC, (a, c) -> {
			Node n = existing(a, "path", "path_lookup");
			n.parent.children.remove(lower(n.name));
			forget(n);
			changes++;
			return null;
		});
		register("users/get_current_account", RPC, (a, c) -> {
			Map<String, Object> m = new LinkedHashMap<>();
			String name = givenName + " " + surname;
			m.put("account_id", "dbid:AA" + Integer.toHexString(email.hashCode()));
			m.put("name", Map.of("given_name", givenName, "surname", surname, "familiar_name", givenName, "display_name", name, 
				"abbreviated_name", "" + givenName.charAt(0) + surname.charAt(0)));
			m.put("email", email);
			m.put("email_verified", true);
			m.put("disabled", false);
			m.put("country", country);
			m.put("locale", "en");
			m.put("is_paired", false);
			m.put("account_type", Map.of(".tag", (team == null ? "basic" : "business")));
			m.put("root_info", (team == null ? Map.of(".tag", "user", "root_namespace_id", "3001", "home_namespace_id", "3001") :
				Map.of(".tag", "team", "root_namespace_id", "3000", "home_namespace_id", "3001", "home_path", "/" + name)));
			if (team != null) {
				m.put("team", Map.of("id", "dbtid:AA" + Integer.toHexString(team.hashCode()), "name", team));
				m.put("team_member_id", "dbmid:AA" + Integer.toHexString(email.hashCode()));
			}
			return m;
		});
		register("users/get_space_usage", RPC, (a, c) -> Map.of("used", used(root), "allocation", (team == null ? 
			Map.of(".tag", "individual", "allocated", 2147483648L) :
			Map.of(".tag", "team", "used", used(root), "allocated", 1099511627776L, "user_within_team_space_allocated", 0L,
				"user_within_team_space_limit_type", Map.of(".tag", "off"), "user_within_team_space_used_cached", used(root)))));
		register("sharing/create_shared_link_with_settings", RPC, (a, c) -> {
			Map<String, Object> settings = (Map<String, Object>)a.getOrDefault("settings", Map.of());
			Link link = new Link();
			link.node = existing(a, "path", "path");
			link.visibility = settings.getOrDefault("requested_visibility", "public").toString();
			link.expires = timestamp(settings, "expires", "sharing/create_shared_link_with_settings");
			String url = url() + "/s/" + Long.toString(1000000 + ++counter, 36) + "?dl=0";
			links.put(url, link);
			return linkMeta(url, link);
		});
		register("sharing/list_shared_links", RPC, (a, c) -> {
			String[] f = (a.containsKey("cursor") ? fields(text(a, "cursor")) : new String[] {text(a, "path"), "0"});
			Node only = (f[0].isEmpty() ? null : existing(Map.of("path", f[0]), "path", "path"));
			int offset = Integer.parseInt(f[1]), count = 0;
			List<Object> page = new ArrayList<>();
			for (Map.Entry<String, Link> e : links.entrySet()) {
				if (!live(e.getValue().node) || (only != null && e.getValue().node != only) || count++ < offset) continue;
				if (page.size() < linkPage) page.add(linkMeta(e.getKey(), e.getValue()));
			}
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("links", page);
			result.put("has_more", count > offset + page.size());
			if (count > offset + page.size()) result.put("cursor", cursor(f[0], "" + (offset + page.size())));
			return result;
		});
		register("sharing/revoke_shared_link", RPC, (a, c) -> {
			if (links.remove(text(a, "url")) == null) throw error(409, "shared_link_not_found");
			return null;
		});
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/2/", this::handle);
		server.setExecutor(executor);
		server.start();
	}
	
	/** Starts the stand-in from the command line. */
	public static void main(String[] args) throws IOException {
		DropboxStandIn standIn = new DropboxStandIn(Integer.parseInt(args[0]), args[1]);
		System.out.println("Dropbox stand-in at " + standIn.url() + "; stop it with Ctrl+C.");
	}
	
	/** Gets the URL to set as the client's ServerUrl. */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}
	
	/** Stops the stand-in. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}
	
	/** Adds an endpoint. */
	void register(String name, int kind, Endpoint endpoint) {
		endpoints.put(name, endpoint);
		kinds.put(name, kind);
	}
	
	/** Answers a request. */
	private void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(3);
		String rawQuery = exchange.getRequestURI().getRawQuery();
		Map<String, String> query = new HashMap<>();
		String type = "application/json";
		int status = 200;
		byte[] out;
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), 
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		try {
			Endpoint endpoint = endpoints.get(name);
			Call call = new Call();
			if (endpoint == null) throw new Failure(404, "Unknown API function: \"" + name + "\"");
			int kind = kinds.get(name);
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String bodyType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (kind == OPEN && auth != null) {
				throw new Failure(400, "Error in call to API function \"" + name + "\": Unexpected \"Authorization\" header.");
			}
			if (kind != OPEN && 
				!("Bearer " + token).equals((auth != null ? auth : query.get("authorization")))) {
				throw error(401, "invalid_access_token");
			}
			call.body = exchange.getRequestBody().readAllBytes();
			String arg = (kind == CONTENT ? exchange.getRequestHeaders().getFirst("Dropbox-API-Arg") : null);
			if (kind == CONTENT && call.body.length > 0 && !bodyType.startsWith("application/octet-stream")) {
				throw new Failure(400, "Error in call to API function \"" + name + "\": Bad HTTP \"Content-Type\" header: \"" + 
					bodyType + "\". Expecting \"application/octet-stream\".");
			}
			if (kind == CONTENT) arg = (arg != null ? arg : query.getOrDefault("arg", ""));
			else if (call.body.length > 0 != bodyType.startsWith("application/json")) {
				throw new Failure(400, "Error in call to API function \"" + name + "\": Bad HTTP \"Content-Type\" header;" +
					" expecting \"application/json\" with a body and none without.");
			}
			else arg = new String(call.body, StandardCharsets.UTF_8);
			Object parsed = (arg.isBlank() ? null : parse(arg));
			Object result;
			synchronized (this) {
				result = endpoint.call((parsed instanceof Map ? (Map<String, Object>)parsed : new HashMap<>()), call);
			}
			out = json(result).getBytes(StandardCharsets.UTF_8);
			if (call.content != null) {
				String range = exchange.getRequestHeaders().getFirst("Range");
				exchange.getResponseHeaders().set("Dropbox-API-Result", json(result));
				type = "application/octet-stream";
				out = call.content;
				if (range != null && range.matches("bytes=\\d+-\\d*")) {
					String[] ends = range.substring(6).split("-", -1);
					int from = (int)Math.min(Long.parseLong(ends[0]), out.length);
					int to = (ends[1].isEmpty() ? out.length : (int)Math.min(Long.parseLong(ends[1]) + 1, out.length));
					exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + out.length);
					out = Arrays.copyOfRange(out, from, Math.max(from, to));
					status = 206;
				}
			}
		}
		catch (Failure f) {
			status = f.status;
			out = f.getMessage().getBytes(StandardCharsets.UTF_8);
			type = (f.getMessage().startsWith("{") ? type : "text/plain; charset=utf-8");
		}
		catch (Exception e) {
			status = 400;
			out = ("Error in call to API function \"" + name + "\": could not decode input: " + e).getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=utf-8";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, (out.length == 0 ? -1 : out.length));
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(out);
		}
	}
	
	/** Creates Dropbox's error answer for a chain of tags, e.g. "path", "not_found". */
	static Failure error(int status, String... tags) {
		Map<String, Object> error = null;
		for (int i = tags.length - 1; i >= 0; i--) {
			Map<String, Object> level = new LinkedHashMap<>();
			level.put(".tag", tags[i]);
			if (error != null) level.put(tags[i], error);
			error = level;
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("error_summary", String.join("/", tags) + "/..");
		body.put("error", error);
		return new Failure(status, json(body));
	}
	
	/** Gets the node at a path ("" is the root, "id:x/rest" starts at Id x), or null; makeFolders creates missing folders. */
	Node walk(String path, boolean makeFolders) {
		Node node = root;
		if (path.startsWith("id:")) {
			int slash = (path + "/").indexOf('/');
			node = ids.get(path.substring(0, slash));
			path = path.substring(slash);
		}
		else if (!path.isEmpty() && !path.startsWith("/")) throw error(409, "path", "malformed_path");
		for (String part : path.split("/")) {
			if (part.isEmpty() || node == null) continue;
			Node next = node.children.get(lower(part));
			if (makeFolders && !live(next)) next = attach(node, part, true);
			else if (makeFolders && !next.folder) throw error(409, "path", "conflict", "file");
			node = next;
		}
		return node;
	}
	
	/** Gets the node at a path, or the revision of a "rev:" path; null if there is none. */
	Node find(String path) {
		return (path.startsWith("rev:") ? revs.get(path.substring(4)) : walk(path, false));
	}
	
	static boolean live(Node n) {
		return (n != null && !n.deleted);
	}
	
	static String lower(String text) {
		return text.toLowerCase(Locale.ROOT);
	}
	
	static String text(Map<String, Object> arg, String name) {
		return (arg.get(name) == null ? "" : arg.get(name).toString());
	}
	
	static boolean flag(Map<String, Object> arg, String name) {
		return Boolean.TRUE.equals(arg.get(name));
	}
	
	static long number(Map<String, Object> arg, String name, long otherwise) {
		return (arg.get(name) instanceof Number ? ((Number)arg.get(name)).longValue() : otherwise);
	}
	
	/** Gets a timestamp argument, or answers the error of a text that is not one. */
	static String timestamp(Map<String, Object> arg, String name, String function) {
		String value = text(arg, name);
		if (!value.isEmpty() && !value.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")) {
			throw new Failure(400, "Error in call to API function \"" + function + "\": " + name + ": '" + value + "' is not a timestamp.");
		}
		return value;
	}
	
	/** Makes a cursor of its fields. */
	static String cursor(String... fields) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(String.join("\n", fields).getBytes(StandardCharsets.UTF_8));
	}
	
	static String[] fields(String cursor) {
		return new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).split("\n", -1);
	}
	
	/** Gets the live file at the path of an argument, or answers Dropbox's lookup error. */
	Node file(Map<String, Object> arg) {
		Node n = find(text(arg, "path"));
		if (!live(n)) throw error(409, "path", "not_found");
		if (n.folder) throw error(409, "path", "not_file");
		return n;
	}
	
	/** Tells the kind of file that is exported rather than downloaded: a .paper document, exported as Markdown. */
	static boolean exportable(Node n) {
		return (!n.folder && lower(n.name).endsWith(".paper"));
	}
	
	/** Gets the upload session of a cursor argument, checking its offset, or answers Dropbox's lookup error. */
	ByteArrayOutputStream session(Map<String, Object> arg) {
		Map<String, Object> cursor = (Map<String, Object>)arg.getOrDefault("cursor", Map.of());
		ByteArrayOutputStream data = sessions.get(text(cursor, "session_id"));
		if (data == null) throw error(409, "not_found");
		if (number(cursor, "offset", -1L) != data.size()) throw error(409, "incorrect_offset");
		return data;
	}
	
	/** Stores uploaded content at the path of a commit argument in its write mode (add, overwrite, update). */
	Map<String, Object> commit(Map<String, Object> a, byte[] data) {
		String path = text(a, "path");
		Object mode = a.getOrDefault("mode", "add");
		String tag = (mode instanceof Map ? text((Map<String, Object>)mode, ".tag") : mode.toString());
		Node n = find(path);
		if (tag.equals("update") && 
			!checkRev(text((Map<String, Object>)mode, "update")).equals(live(n) ? n.rev : "")) {
			path = freeName(path, a, n);
		}
		else if (live(n) && (n.folder || tag.equals("add"))) path = freeName(path, a, n);
		String modified = timestamp(a, "client_modified", "files/upload");
		n = find(path);
		if (!live(n)) n = create(path, false);
		write(n, data, modified);
		return meta(n);
	}
	
	/** Gets the live node at the path of an argument, or answers Dropbox's not_found error. */
	Node existing(Map<String, Object> arg, String name, String tag) {
		Node n = find(text(arg, name));
		if (!live(n) || n == root) throw error(409, tag, "not_found");
		if (!text(arg, "parent_rev").isEmpty() && !checkRev(text(arg, "parent_rev")).equals(n.rev)) {
			throw error(409, "path_write", "conflict", "file");
		}
		return n;
	}
	
	/** Refuses a text that is not a revision, as Dropbox does. */
	static String checkRev(String rev) {
		if (!rev.matches("[0-9a-f]{9,}")) {
			throw new Failure(400, "Error in call to API function: '" + rev + "' did not match pattern '[0-9a-f]+'");
		}
		return rev;
	}
	
	/**
	 * Gets a free path for a path held by another node, or answers the conflict error when the argument does
	 * not ask for autorename.
	 */
	String freeName(String path, Map<String, Object> arg, Node holder) {
		if (!flag(arg, "autorename")) throw error(409, "path", "conflict", (live(holder) && holder.folder ? "folder" : "file"));
		int dot = path.lastIndexOf('.');
		dot = (dot > path.lastIndexOf('/') + 1 ? dot : path.length());
		for (int i = 1; ; i++) {
			String candidate = path.substring(0, dot) + " (" + i + ")" + path.substring(dot);
			if (!live(find(candidate))) return candidate;
		}
	}
	
	/** Adds a node at a path, creating the missing folders on the way. */
	Node create(String path, boolean folder) {
		int slash = path.lastIndexOf('/');
		if (slash < 0) throw error(409, "path", "not_found");
		return attach(walk(path.substring(0, slash), true), path.substring(slash + 1), folder);
	}
	
	Node attach(Node parent, String name, boolean folder) {
		Node n = new Node();
		n.name = name;
		n.folder = folder;
		n.parent = parent;
		n.id = "id:" + Long.toString(1000000 + ++counter, 36) + "AAAA";
		ids.put(n.id, n);
		parent.children.put(lower(name), n);
		touch(n);
		return n;
	}
	
	/** Records a change of a node and wakes the long polls. */
	void touch(Node n) {
		n.changed = ++changes;
		n.serverModified = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		notifyAll();
	}
	
	/** Stores new content in a file: a new revision, kept in its history, size, hash and times. */
	void write(Node file, byte[] data, String clientModified) {
		Node version = new Node();
		file.data = data;
		file.rev = String.format("%015x", 0x5a0000000L + ++counter);
		touch(file);
		file.clientModified = (clientModified.isEmpty() ? file.serverModified : clientModified);
		version.name = file.name;
		version.parent = file.parent;
		version.id = file.id;
		version.rev = file.rev;
		version.data = data;
		version.clientModified = file.clientModified;
		version.serverModified = file.serverModified;
		file.versions.add(0, version);
		revs.put(file.rev, version);
	}
	
	void delete(Node n) {
		n.deleted = true;
		touch(n);
		for (Node child : n.children.values()) if (!child.deleted) delete(child);
	}
	
	void forget(Node n) {
		ids.remove(n.id);
		n.children.values().forEach(this::forget);
	}
	
	long used(Node n) {
		long sum = (n.deleted ? 0L : n.data.length);
		for (Node child : n.children.values()) sum += used(child);
		return sum;
	}
	
	static String path(Node n) {
		return (n.parent == null ? "" : path(n.parent) + "/" + n.name);
	}
	
	/** Gets Dropbox's metadata of a node. */
	static Map<String, Object> meta(Node n) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(".tag", (n.deleted ? "deleted" : (n.folder ? "folder" : "file")));
		m.put("name", n.name);
		m.put("path_lower", lower(path(n)));
		m.put("path_display", path(n));
		if (!n.deleted) m.put("id", n.id);
		if (!n.deleted && !n.folder) {
			m.put("client_modified", n.clientModified);
			m.put("server_modified", n.serverModified);
			m.put("rev", n.rev);
			m.put("size", (long)n.data.length);
			m.put("is_downloadable", !exportable(n));
			if (exportable(n)) m.put("export_info", Map.of("export_as", "md"));
			m.put("content_hash", contentHash(n.data));
		}
		return m;
	}
	
	/** Gets Dropbox's metadata of a shared link. */
	static Map<String, Object> linkMeta(String url, Link link) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(".tag", (link.node.folder ? "folder" : "file"));
		m.put("url", url);
		m.put("name", link.node.name);
		m.put("id", link.node.id);
		m.put("path_lower", lower(path(link.node)));
		if (!link.expires.isEmpty()) m.put("expires", link.expires);
		m.put("link_permissions", Map.of("can_revoke", true, "resolved_visibility", Map.of(".tag", link.visibility)));
		return m;
	}
	
	/** Gets Dropbox's content hash: the SHA-256 of the SHA-256 of each 4 MB block. */
	static String contentHash(byte[] data) {
		try {
			MessageDigest all = MessageDigest.getInstance("SHA-256");
			for (int i = 0; i < data.length; i += 4194304) {
				all.update(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(data, i, Math.min(data.length, i + 4194304))));
			}
			return HexFormat.of().formatHex(all.digest());
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Lists a folder. A full listing (since -1) gives the live entries, and the deleted ones when asked; a
	 * listing since a change number gives every entry changed after it. The cursor of an unfinished listing
	 * holds the next offset; that of a finished one the current change number.
	 */
	Map<String, Object> list(String path, boolean recursive, boolean deleted, int limit, long since, int offset) {
		Node folder = find(path);
		List<Node> found = new ArrayList<>();
		List<Object> entries = new ArrayList<>();
		Map<String, Object> result = new LinkedHashMap<>();
		if (!live(folder)) throw error(409, "path", "not_found");
		if (!folder.folder) throw error(409, "path", "not_folder");
		collect(folder, recursive, (deleted || since >= 0L), since, found);
		int end = (int)Math.min((long)offset + limit, found.size());
		for (Node n : found.subList(Math.min(offset, end), end)) entries.add(meta(n));
		result.put("entries", entries);
		result.put("cursor", cursor(path, "" + recursive, "" + deleted, "" + limit, 
			"" + (end < found.size() ? since : changes), "" + (end < found.size() ? end : 0)));
		result.put("has_more", end < found.size());
		return result;
	}
	
	void collect(Node folder, boolean recursive, boolean deleted, long since, List<Node> found) {
		for (Node n : folder.children.values()) {
			if ((deleted || !n.deleted) && n.changed > since) found.add(n);
			if (recursive && n.folder) collect(n, true, deleted, since, found);
		}
	}
	
	/**
	 * Searches below the options' path for the live or deleted entries (file_status) whose name, or path
	 * unless filename_only, holds every word of the query, of the file categories and extensions asked for.
	 * A page holds max_results entries (100 unless set); the cursor of an unfinished search holds the next
	 * offset.
	 */
	Map<String, Object> search(String query, Map<String, Object> options, int offset) {
		Node folder = find(text(options, "path"));
		List<Node> found = new ArrayList<>();
		List<Object> matches = new ArrayList<>();
		Map<String, Object> result = new LinkedHashMap<>();
		if (!live(folder) || !folder.folder) throw error(409, "path", "not_found");
		collect(folder, true, true, -1L, found);
		found.removeIf(n -> {
			String name = lower(flag(options, "filename_only") ? n.name : path(n));
			String ext = (n.name.lastIndexOf('.') > 0 ? lower(n.name.substring(n.name.lastIndexOf('.') + 1)) : "");
			return n.deleted != text(options, "file_status").equals("deleted") ||
				!Arrays.stream(lower(query).split("\\s+")).allMatch(name::contains) ||
				(options.get("file_categories") instanceof List && !((List<?>)options.get("file_categories")).contains(category(n, ext))) ||
				(options.get("file_extensions") instanceof List && !((List<?>)options.get("file_extensions")).contains(ext));
		});
		int end = (int)Math.min(offset + number(options, "max_results", 100L), found.size());
		for (Node n : found.subList(Math.min(offset, end), end)) {
			matches.add(Map.of("match_type", Map.of(".tag", "filename"), "metadata", Map.of(".tag", "metadata", "metadata", meta(n))));
		}
		result.put("matches", matches);
		result.put("has_more", end < found.size());
		if (end < found.size()) result.put("cursor", cursor(json(Map.of("query", query, "options", options, "offset", end))));
		return result;
	}
	
	/** Gets the search category of a node from its extension. */
	static String category(Node n, String ext) {
		Matcher kind = Pattern.compile("(\\w+):[^;]* " + Pattern.quote(ext) + "[ ;]").matcher("image: jpg jpeg png gif bmp tif tiff heic webp;" +
			" document: doc docx odt rtf txt md; pdf: pdf; spreadsheet: xls xlsx ods csv; presentation: ppt pptx odp key;" +
			" audio: mp3 wav aac flac ogg m4a; video: mp4 mov avi mkv webm; paper: paper;");
		return (n.folder ? "folder" : (!ext.isEmpty() && kind.find() ? kind.group(1) : "others"));
	}
	
	/** Writes a node and its live descendants to a zip, under their path from the zipped folder. */
	void zip(Node n, String name, ZipOutputStream zip) throws IOException {
		zip.putNextEntry(new ZipEntry(name + (n.folder ? "/" : "")));
		zip.write(n.data);
		zip.closeEntry();
		for (Node child : n.children.values()) if (!child.deleted) zip(child, name + "/" + child.name, zip);
	}
	
	/** Copies or moves a node; a move leaves a tombstone at the old path and keeps the Id. */
	Map<String, Object> relocate(Map<String, Object> a, boolean copy) {
		Node from = existing(a, "from_path", "from_lookup");
		String to = text(a, "to_path");
		if (lower(to).startsWith(lower(path(from)) + "/")) throw error(409, "cant_move_folder_into_itself");
		if (live(find(to))) to = freeName(to, a, find(to));
		Node target;
		if (copy) target = copyTree(from, create(to, from.folder));
		else {
			Node tombstone = attach(from.parent, from.name, from.folder);
			ids.remove(tombstone.id);
			tombstone.deleted = true;
			target = create(to, from.folder);
			ids.remove(target.id);
			from.parent = target.parent;
			from.name = target.name;
			from.parent.children.put(lower(from.name), from);
			moved(from);
			target = from;
		}
		return Map.of("metadata", meta(target));
	}
	
	Node copyTree(Node from, Node to) {
		if (!to.folder) write(to, from.data, from.clientModified);
		for (Node child : from.children.values()) if (!child.deleted) copyTree(child, attach(to, child.name, child.folder));
		return to;
	}
	
	void moved(Node n) {
		n.changed = ++changes;
		n.children.values().forEach(this::moved);
	}
	
	/** Writes a value as JSON, with non-ASCII characters escaped. */
	static String json(Object value) {
		StringBuilder out = new StringBuilder();
		if (value instanceof Map || value instanceof List) {
			boolean isMap = (value instanceof Map);
			String separator = "";
			out.append(isMap ? '{' : '[');
			for (Object item : (isMap ? ((Map<?, ?>)value).entrySet() : (List<?>)value)) {
				out.append(separator);
				out.append(isMap ? json(((Map.Entry<?, ?>)item).getKey()) + ":" + json(((Map.Entry<?, ?>)item).getValue()) : json(item));
				separator = ",";
			}
			out.append(isMap ? '}' : ']');
		}
		else if (value instanceof String) {
			out.append('"');
			for (char c : ((String)value).toCharArray()) {
				out.append((c == '"' || c == '\\' ? "\\" + c : (c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int)c) : "" + c)));
			}
			out.append('"');
		}
		else out.append(value);
		return out.toString();
	}
	
	/** Parses JSON text into maps, lists, texts, Long or Double numbers, booleans and null. */
	static Object parse(String text) {
		int[] at = {0};
		Object value = parseValue(text, at);
		if (skip(text, at) < text.length()) throw new IllegalArgumentException("text after the JSON value");
		return value;
	}
	
	static int skip(String text, int[] at) {
		while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0]))) at[0]++;
		return at[0];
	}
	
	static Object parseValue(String text, int[] at) {
		char c = (skip(text, at) < text.length() ? text.charAt(at[0]) : '?');
		if (c == '{' || c == '[') {
			char close = (c == '{' ? '}' : ']');
			Map<String, Object> map = new LinkedHashMap<>();
			List<Object> list = new ArrayList<>();
			at[0]++;
			if (skip(text, at) < text.length() && text.charAt(at[0]) == close) {
				at[0]++;
				return (c == '{' ? map : list);
			}
			do {
				if (c == '{') {
					String key = (String)parseValue(text, at);
					if (skip(text, at) >= text.length() || text.charAt(at[0]++) != ':') {
						throw new IllegalArgumentException("':' expected");
					}
					map.put(key, parseValue(text, at));
				}
				else list.add(parseValue(text, at));
			} while (skip(text, at) < text.length() && text.charAt(at[0]++) == ',');
			if (text.charAt(at[0] - 1) != close) throw new IllegalArgumentException("'" + close + "' expected");
			return (c == '{' ? map : list);
		}
		if (c == '"') {
			StringBuilder value = new StringBuilder();
			for (at[0]++; text.charAt(at[0]) != '"'; at[0]++) {
				char ch = text.charAt(at[0]);
				if (ch == '\\') {
					ch = text.charAt(++at[0]);
					if (ch == 'u') {
						ch = (char)Integer.parseInt(text.substring(at[0] + 1, at[0] + 5), 16);
						at[0] += 4;
					}
					else if ("bfnrt".indexOf(ch) >= 0) ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
				}
				value.append(ch);
			}
			at[0]++;
			return value.toString();
		}
		int start = at[0];
		while (at[0] < text.length() && "{}[],:\" \t\r\n".indexOf(text.charAt(at[0])) < 0) at[0]++;
		String word = text.substring(start, at[0]);
		switch (word) {
			case "true":
				return true;
			case "false":
				return false;
			case "null":
				return null;
			default:
				return (word.matches("-?\\d+") ? (Object)Long.valueOf(word) : (Object)Double.valueOf(word));
		}
	}

}
