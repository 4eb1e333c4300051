package RalneMex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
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

/**
 * Stand-in for the Dropbox API v2 servers (api, content and notify hosts), for the tests and the
 * README example of DropboxApiClient. A small HTTP server on a local port that serves the
 * endpoints the client calls over a real in-memory tree of folders and files with ids, revisions,
 * sizes, content hashes and times. It checks the bearer token it was started with (header, or the
 * "authorization" query parameter) and answers failures in Dropbox's JSON error form.
 * Endpoints are registered by name in the constructor as RPC (JSON argument in the body), CONTENT
 * (argument in the "arg" parameter or Dropbox-API-Arg header; a result with content sends the
 * content and the result in the Dropbox-API-Result header) or OPEN (like RPC, without a token).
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
		long changed; //number of its last change
	}
	
	static final int RPC = 0, CONTENT = 1, OPEN = 2;
	
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String token;
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	private final Map<String, Integer> kinds = new HashMap<>();
	final Node root = new Node();
	final Map<String, Node> ids = new HashMap<>();
	long changes;
	private long counter;
	
	/** Starts the stand-in. */
	public DropboxStandIn(int port, String token) throws IOException {
		this.token = token;
		root.folder = true;
		root.name = "";
		register("files/create_folder_v2", RPC, (a, c) -> {
			String path = text(a, "path");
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
			(a.get("limit") instanceof Number ? ((Number)a.get("limit")).intValue() : Integer.MAX_VALUE), -1L, 0));
		register("files/list_folder/continue", RPC, (a, c) -> {
			String[] f = new String(Base64.getUrlDecoder().decode(text(a, "cursor")), StandardCharsets.UTF_8).split("\n", -1);
			return list(f[0], Boolean.parseBoolean(f[1]), Boolean.parseBoolean(f[2]), Integer.parseInt(f[3]), 
				Long.parseLong(f[4]), Integer.parseInt(f[5]));
		});
		register("files/list_folder/get_latest_cursor", RPC, (a, c) -> {
			Map<String, Object> listing = list(text(a, "path"), flag(a, "recursive"), flag(a, "include_deleted"), 
				(a.get("limit") instanceof Number ? ((Number)a.get("limit")).intValue() : Integer.MAX_VALUE), changes, 0);
			return Map.of("cursor", listing.get("cursor"));
		});
		register("files/upload", CONTENT, (a, c) -> {
			String path = text(a, "path");
			Object mode = a.getOrDefault("mode", "add");
			String tag = (mode instanceof Map ? text((Map<String, Object>)mode, ".tag") : mode.toString());
			Node n = find(path);
			if (tag.equals("update") && 
				!checkRev(text((Map<String, Object>)mode, "update")).equals(live(n) ? n.rev : "")) {
				path = freeName(path, a, n);
			}
			else if (live(n) && (n.folder || tag.equals("add"))) path = freeName(path, a, n);
			String modified = text(a, "client_modified");
			if (!modified.isEmpty() && !modified.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")) {
				throw new Failure(400, "Error in call to API function \"files/upload\": client_modified: '" + modified + "' is not a timestamp.");
			}
			n = find(path);
			if (!live(n)) n = create(path, false);
			write(n, c.body, modified);
			return meta(n);
		});
		register("files/download", CONTENT, (a, c) -> {
			Node n = find(text(a, "path"));
			if (!live(n)) throw error(409, "path", "not_found");
			if (n.folder) throw error(409, "path", "not_file");
			c.content = n.data;
			return meta(n);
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
		register("users/get_space_usage", RPC, (a, c) -> 
			Map.of("used", used(root), "allocation", Map.of(".tag", "individual", "allocated", 2147483648L)));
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
			if (kind != OPEN && 
				!("Bearer " + token).equals((auth != null ? auth : query.get("authorization")))) {
				throw error(401, "invalid_access_token");
			}
			call.body = exchange.getRequestBody().readAllBytes();
			String arg = (kind == CONTENT ? exchange.getRequestHeaders().getFirst("Dropbox-API-Arg") : null);
			if (kind == CONTENT) arg = (arg != null ? arg : query.getOrDefault("arg", ""));
			else if (call.body.length > 0 != String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json")) {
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
	
	Node find(String path) {
		return walk(path, false);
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
	
	void touch(Node n) {
		n.changed = ++changes;
		n.serverModified = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}
	
	/** Stores new content in a file: a new revision, size, hash and times. */
	void write(Node file, byte[] data, String clientModified) {
		file.data = data;
		file.rev = String.format("%015x", 0x5a0000000L + ++counter);
		touch(file);
		file.clientModified = (clientModified.isEmpty() ? file.serverModified : clientModified);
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
			m.put("is_downloadable", true);
			m.put("content_hash", contentHash(n.data));
		}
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
		String cursor = String.join("\n", path, "" + recursive, "" + deleted, "" + limit, 
			"" + (end < found.size() ? since : changes), "" + (end < found.size() ? end : 0));
		result.put("entries", entries);
		result.put("cursor", Base64.getUrlEncoder().withoutPadding().encodeToString(cursor.getBytes(StandardCharsets.UTF_8)));
		result.put("has_more", end < found.size());
		return result;
	}
	
	void collect(Node folder, boolean recursive, boolean deleted, long since, List<Node> found) {
		for (Node n : folder.children.values()) {
			if ((deleted || !n.deleted) && n.changed > since) found.add(n);
			if (recursive && n.folder) collect(n, true, deleted, since, found);
		}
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
