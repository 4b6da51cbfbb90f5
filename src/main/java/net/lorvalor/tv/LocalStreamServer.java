/*
 * Serves registered media sources over HTTP on the LAN so other devices can fetch them by URL. A
 * register call starts the listening socket if needed, stores the session under a random token in
 * the shared sessions map, holds a timed partial wake lock, picks a LAN address and returns the
 * stream URL. readRequest parses a request head and parseRange its Range header. serveRange then
 * writes the status and headers and asks the session for the bytes. Sessions leave the map through
 * unregister or the TTL sweeps, and the wake lock is released once the map is empty.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import app.route.TaskRunnable;
import net.lorvalor.tv.TextFormat;

public final class LocalStreamServer {
	/**
	 * Four hours (14,400,000 ms): the age past which a session is closed by the sweeps, and the
	 * timeout given to the wake lock so it lapses even if never released.
	 */
	private static final long SESSION_TTL_MS = 4L * 60L * 60L * 1000L;
	private static final int COPY_BUFFER_BYTES = 256 * 1024;
	private static final String TAG = "LorvalorLocalStream";

	public static LocalStreamServer instance;
	public static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Shared across all sessions, so each served request, 416 replies included, gets a distinct id
	 * starting at 1.
	 */
	public static final AtomicLong REQUEST_COUNTER = new AtomicLong();

	public ServerSocket serverSocket;
	public Thread serverThread;
	/**
	 * One lock for all sessions: registerStream takes it when it is not held, and it is released
	 * only once the sessions map is empty.
	 */
	public PowerManager.WakeLock wakeLock;
	/**
	 * Keyed by the 36-character hex token that appears in stream URLs; the concurrent map lets the
	 * sweeps remove entries while iterating.
	 */
	public final ConcurrentHashMap<String, StreamSession2> sessions = new ConcurrentHashMap<>();
	public final ExecutorService executor = Executors.newCachedThreadPool();
	public final Context appContext;

	public LocalStreamServer(Context context) {
		appContext = context.getApplicationContext();
	}

	public static boolean isAviMedia(String contentType, String title) {
		// Type and title are joined with a space so one set of tests covers both, and null parts
		// count as empty. For example, title "Film.AVI" matches endsWith and "film.avi (1)"
		// matches through ".avi ".
		String value = ((contentType == null ? "" : contentType) + " " + (title == null ? "" : title)).toLowerCase(Locale.ROOT);
		return value.contains("video/avi")
			|| value.contains("video/x-msvideo")
			|| value.endsWith(".avi")
			|| value.contains(".avi ");
	}

	public static String mimeTypeFor(String url) {
		String clean = url == null ? "" : url.toLowerCase(Locale.ROOT);
		int query = clean.indexOf('?');
		if (query >= 0) clean = clean.substring(0, query);
		if (clean.endsWith(".avi")) return "video/x-msvideo";
		if (clean.endsWith(".mp3") || clean.endsWith(".mp2")) return "audio/mpeg";
		if (clean.endsWith(".flac")) return "audio/flac";
		if (clean.endsWith(".m4a") || clean.endsWith(".m4b") || clean.endsWith(".aac")) return "audio/mp4";
		if (clean.endsWith(".ogg") || clean.endsWith(".oga") || clean.endsWith(".opus")) return "audio/ogg";
		if (clean.endsWith(".wma")) return "audio/x-ms-wma";
		if (clean.endsWith(".aif") || clean.endsWith(".aiff")) return "audio/aiff";
		if (clean.endsWith(".alac")) return "audio/mp4";
		if (clean.endsWith(".ape")) return "audio/x-ape";
		if (clean.endsWith(".ac3")) return "audio/ac3";
		if (clean.endsWith(".eac3")) return "audio/eac3";
		if (clean.endsWith(".dts")) return "audio/vnd.dts";
		if (clean.endsWith(".mka")) return "audio/x-matroska";
		if (clean.endsWith(".amr")) return "audio/amr";
		if (clean.endsWith(".ra")) return "audio/vnd.rn-realaudio";
		if (clean.endsWith(".dsf")) return "audio/x-dsf";
		if (clean.endsWith(".dff")) return "audio/x-dff";
		if (clean.endsWith(".wav")) return "audio/wav";
		if (clean.endsWith(".mkv")) return "video/x-matroska";
		if (clean.endsWith(".webm")) return "video/webm";
		if (clean.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
		if (clean.endsWith(".mov")) return "video/quicktime";
		if (clean.endsWith(".mp4") || clean.endsWith(".m4v")) return "video/mp4";
		return "";
	}

	public static void copyStream(InputStream input, BufferedOutputStream output, long bytes, StreamStats stats) throws IOException {
		byte[] buffer = new byte[COPY_BUFFER_BYTES];
		long remaining = bytes;
		// Stops early when the input ends, so fewer than bytes may be written; a zero or negative
		// count writes nothing, and a zero-length read just loops again.
		while (remaining > 0) {
			int max = (int) Math.min(buffer.length, remaining);
			int read = input.read(buffer, 0, max);
			if (read < 0) break;
			if (read == 0) continue;
			// Only the first non-empty read stamps firstByteTime, and only while that field is
			// still negative.
			if (stats.firstByteTime < 0) stats.firstByteTime = System.currentTimeMillis();
			stats.bytesSent += read;
			output.write(buffer, 0, read);
			remaining -= read;
		}
	}

	public static void closeQuietly(Object object) {
		// Anything that is not Closeable, null included, is ignored, and close failures are
		// swallowed.
		try { if (object instanceof Closeable) ((Closeable) object).close(); } catch (Exception ignored) {}
	}

	/**
	 * Synchronized so concurrent first calls build a single instance; the context is used only on
	 * that first call.
	 */
	public static synchronized LocalStreamServer getInstance(Context context) {
		if (instance == null) {
			instance = new LocalStreamServer(context);
		}
		return instance;
	}

	/** Ranks private IPv4 addresses: 192.168/16 first, then 172.16/12, then 10/8, then anything else. */
	public static int classifyLanAddress(String address) {
		if (TextUtils.isEmpty(address)) return 9;
		if (address.startsWith("192.168.")) return 0;
		if (address.startsWith("172.")) {
			try {
				int second = Integer.parseInt(address.split("\\.")[1]);
				if (second >= 16 && second <= 31) return 1;
			} catch (Exception ignored) {}
		}
		if (address.startsWith("10.")) return 2;
		return 3;
	}

	public static ByteRange parseRange(long total, String header) {
		// Default end when the total is unknown, one below Long.MAX_VALUE so the end + 1 passed to
		// writeRange cannot overflow.
		long end = Long.MAX_VALUE - 1L;
		if (!TextUtils.isEmpty(header) && header.toLowerCase(Locale.ROOT).startsWith("bytes=")) {
			try {
				String spec = header.substring(6).trim();
				// Multi-range specs, an empty spec and a spec without a dash are refused as
				// unsatisfiable. So are numbers that fail to parse, through the catch below.
				if (TextUtils.isEmpty(spec) || spec.contains(",")) return ByteRange.unsatisfiable(header);
				int dash = spec.indexOf('-');
				if (dash < 0) return ByteRange.unsatisfiable(header);
				String first = spec.substring(0, dash).trim();
				String last = spec.substring(dash + 1).trim();
				long start;
				if (TextUtils.isEmpty(first)) {
					// suffix range: the last N bytes
					if (total <= 0L || TextUtils.isEmpty(last)) return ByteRange.unsatisfiable(header);
					long suffix = Long.parseLong(last);
					if (suffix <= 0L) return ByteRange.unsatisfiable(header);
					// With total 1000, "bytes=-200" gives start 800 and end 999; a suffix larger
					// than the total starts at 0.
					start = Math.max(0L, total - suffix);
					end = total - 1L;
				} else {
					start = Long.parseLong(first);
					if (start < 0L) return ByteRange.unsatisfiable(header);
					if (TextUtils.isEmpty(last)) {
						// An open-ended "bytes=500-" with total 1000 ends at 999; with an unknown
						// total the end keeps the large default.
						if (total > 0L) end = total - 1L;
					} else {
						end = Long.parseLong(last);
					}
					if (end < start) return ByteRange.unsatisfiable(header);
				}
				// A start at or past a known size is refused, as in "bytes=1000-" with total 1000.
				// An explicit end past the size is clamped, so "bytes=500-2000" becomes 500 to
				// 999.
				if (total > 0L && start >= total) return ByteRange.unsatisfiable(header);
				return new ByteRange(start, total > 0L ? Math.min(end, total - 1L) : end, true, true, header);
			} catch (Exception e) {
				return ByteRange.unsatisfiable(header);
			}
		}
		// A missing header or a unit other than bytes= (any case) yields the whole resource from
		// 0, with the first flag false unlike the parsed ranges above.
		return new ByteRange(0L, total > 0L ? total - 1L : end, false, true, header);
	}

	public static RequestInfo readRequest(BufferedInputStream input) throws IOException {
		// The head is capped at 8192 bytes. Reading stops right after the terminating blank line,
		// so no body byte is consumed from the stream.
		byte[] buffer = new byte[8192];
		int length = 0;
		while (true) {
			int read = input.read();
			if (read == -1 || length >= 8192) break;
			buffer[length++] = (byte) read;
			// stop at the blank line that ends the headers
			if (length >= 4 && buffer[length - 4] == '\r' && buffer[length - 3] == '\n'
				&& buffer[length - 2] == '\r' && buffer[length - 1] == '\n') break;
		}
		String text = new String(buffer, 0, length, StandardCharsets.UTF_8);
		if (TextUtils.isEmpty(text)) return null;
		String[] lines = text.split("\r\n");
		if (lines.length == 0) return null;
		// The first line needs at least a method and a target separated by spaces; otherwise null
		// is returned, as it is for an empty read.
		String[] requestLine = lines[0].split(" ");
		if (requestLine.length < 2) return null;
		HashMap<String, String> headers = new HashMap<>();
		for (int index = 1; index < lines.length; index++) {
			int colon = lines[index].indexOf(':');
			if (colon > 0) {
				// Header names are trimmed and lower-cased, so lookups must use lower-case keys. A
				// repeated header keeps its last value, and lines with nothing before the colon
				// are skipped.
				String name = lines[index].substring(0, colon).trim().toLowerCase(Locale.ROOT);
				headers.put(name, lines[index].substring(colon + 1).trim());
			}
		}
		// The target is the second token of the request line and the method the first,
		// upper-cased.
		return new RequestInfo(requestLine[1].trim(), requestLine[0].trim().toUpperCase(Locale.ROOT), headers);
	}

	public static void sendError(Socket socket, int status, String reason, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream());
		String response = "HTTP/1.1 " + status + " " + reason + "\r\n"
			+ "Content-Type: text/plain; charset=utf-8\r\n"
			+ "Content-Length: " + body.length + "\r\n"
			+ "Connection: close\r\n\r\n";
		output.write(response.getBytes(StandardCharsets.UTF_8));
		output.write(body);
		output.flush();
	}

	public final void startServerIfNeeded() throws IOException {
		if (serverSocket != null && !serverSocket.isClosed()) return;

		// Port 0 lets the system pick a free port, and 50 is the backlog; with no override the
		// socket listens on every interface.
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName(lanHostOverride().isEmpty() ? "0.0.0.0" : lanHostOverride()));
		serverThread = new Thread(new TaskRunnable(9, this), "lorvalor-local-stream-server");
		serverThread.setDaemon(true);
		serverThread.start();
		LorvalorSupport.appendDebugLog(appContext, "local_stream_started", "port=" + serverSocket.getLocalPort(), null);
	}

	public final CastTarget registerStream(StreamSession2 session) throws IOException {
		Context context = appContext;
		long now = System.currentTimeMillis();
		for (Map.Entry<String, StreamSession2> item : sessions.entrySet()) {
			if (now - item.getValue().createdAt > SESSION_TTL_MS) {
				closeQuietly(item.getValue());
				sessions.remove(item.getKey());
			}
		}
		// Runs after the same expiry sweep as pruneExpiredStreams. If the sweep emptied the map
		// the lock is released here, and the block below takes it again for the new session.
		releaseWakeLockIfIdle();
		// Each of the 18 random bytes becomes two lower-case hex digits (byte 0x0A appends "0a"),
		// giving a 36-character token used as both map key and URL segment.
		byte[] buffer = new byte[18];
		RANDOM.nextBytes(buffer);
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 18; i++) {
			id.append(String.format(Locale.US, "%02x", buffer[i] & 0xFF));
		}
		String token = id.toString();
		sessions.put(token, session);
		try {
			if (wakeLock == null || !wakeLock.isHeld()) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (powerManager != null) {
					// The lock is partial, not reference-counted and timed to the TTL, so a single
					// release frees it and it lapses on its own after four hours. Failures are
					// only logged.
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LorvalorTV:LocalStream");
					wakeLock.setReferenceCounted(false);
					wakeLock.acquire(SESSION_TTL_MS);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "wakelock failed", e);
		}
		String host = lanHostOverride();
		try {
			List<String> direct = new ArrayList<String>();
			List<String> fallback = new ArrayList<String>();
			// With an override set the loop runs over an empty list and the override stays the
			// host; otherwise every up, non-loopback interface is scanned.
			for (NetworkInterface network : host.isEmpty() ? Collections.list(NetworkInterface.getNetworkInterfaces()) : new ArrayList<NetworkInterface>()) {
				if (!network.isUp() || network.isLoopback()) continue;
				String name = network.getName() == null ? "" : network.getName().toLowerCase(Locale.ROOT);
				// Site-local IPv4 addresses on interfaces whose names start with wlan, wifi, eth
				// or en go to direct and the rest to fallback; IPv6 and non-site-local addresses
				// are skipped.
				boolean wifiLike = name.startsWith("wlan") || name.startsWith("wifi")
					|| name.startsWith("eth") || name.startsWith("en");
				for (InetAddress address : Collections.list(network.getInetAddresses())) {
					if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) continue;
					if (wifiLike) direct.add(address.getHostAddress());
					else fallback.add(address.getHostAddress());
				}
			}
			if (!direct.isEmpty()) {
				// Each list is sorted with SortComparator and its first entry is taken; fallback
				// is used only when direct is empty.
				direct.sort(new SortComparator(this));
				host = direct.get(0);
			} else if (!fallback.isEmpty()) {
				fallback.sort(new SortComparator(this));
				host = fallback.get(0);
			}
		} catch (Exception e) {
			Log.w(TAG, "localAddress failed", e);
		}
		// When no address is found, the session is removed and closed and the lock released before
		// throwing, so nothing stays registered.
		if (TextUtils.isEmpty(host)) {
			sessions.remove(token);
			closeQuietly(session);
			releaseWakeLockIfIdle();
			throw new IOException("Nessun indirizzo LAN disponibile");
		}
		String title = session.title;
		// Runs of \ / : * ? " < > | become one underscore, and the + that URLEncoder produces
		// becomes %20. For example, "My: Film?.avi" becomes "My_ Film_.avi" and then
		// "My_%20Film_.avi", and an empty title uses lorvalor-stream.
		String safeTitle = (TextUtils.isEmpty(title) ? "lorvalor-stream" : title.trim()).replaceAll("[\\\\/:*?\"<>|]+", "_");
		String encoded = "stream";
		try {
			encoded = URLEncoder.encode(safeTitle, "UTF-8").replace("+", "%20");
		} catch (Exception ignored) {}
		// The URL holds the chosen host, the server port, then /stream/, the token and the encoded
		// title.
		String url = TextFormat.labelled("http://", host, ":")
			.append(serverSocket.getLocalPort()).append("/stream/").append(token)
			.append("/").append(encoded).toString();
		LorvalorSupport.appendDebugLog(context, "local_stream_registered", TextFormat.labelled("title=", title, " mime=")
			.append(session.contentType).append(" length=").append(session.length)
			.append(" url=").append(url).toString(), null);
		return new CastTarget(token, url, session.contentType, session.title, session.length);
	}

	public final void releaseWakeLockIfIdle() {
		if (!sessions.isEmpty()) return;
		try {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Closes and drops the sessions older than the TTL, then releases the wake lock if none is
	 * left.
	 */
	public final void pruneExpiredStreams() {
		long now = System.currentTimeMillis();
		for (Map.Entry<String, StreamSession2> item : sessions.entrySet()) {
			if (now - item.getValue().createdAt > SESSION_TTL_MS) {
				closeQuietly(item.getValue());
				sessions.remove(item.getKey());
			}
		}
		releaseWakeLockIfIdle();
	}

	/**
	 * Address the server binds to and puts in stream URLs instead of 0.0.0.0 and the picked LAN
	 * address (system property lorvalor.stream.host, e.g. 127.0.0.1 for runs and tests). Empty
	 * when unset, which keeps those defaults.
	 */
	public static String lanHostOverride() {
		return System.getProperty("lorvalor.stream.host", "");
	}

	/**
	 * Synchronized with the other register method and unregister, so starting the server and
	 * registering run as one step per call.
	 */
	public final synchronized CastTarget registerTelegramStream(ArrayList refs, String title, String contentType) throws IOException, InterruptedException, TimeoutException {
		startServerIfNeeded();
		return registerStream(new TelegramAviDataSource(appContext, title, contentType, refs));
	}

	public final synchronized CastTarget registerUriStream(Uri uri, String title, String contentType) throws IOException {
		startServerIfNeeded();
		return registerStream(new UriDataSource(appContext, title, contentType, uri));
	}

	public final synchronized void unregister(String id) {
		if (!TextUtils.isEmpty(id)) {
			// A null or empty id removes nothing but still releases the lock if the map is already
			// empty. An unknown id yields null, which closeQuietly ignores.
			StreamSession2 old = sessions.remove(id);
			closeQuietly(old);
		}
		releaseWakeLockIfIdle();
	}

	public final void serveRange(Socket socket, RequestInfo request, StreamSession2 session, ByteRange range) throws IOException {
		long requestId = REQUEST_COUNTER.incrementAndGet();
		if (!range.satisfiable) {
			long total = session.length;
			OutputStream output = new BufferedOutputStream(socket.getOutputStream());
			StringBuilder header = new StringBuilder("HTTP/1.1 416 Range Not Satisfiable\r\nServer: LorvalorTV\r\nAccept-Ranges: bytes\r\nConnection: close\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: ");
			Charset charset = StandardCharsets.UTF_8;
			header.append("Range non valido".getBytes(charset).length);
			header.append("\r\n");
			if (total >= 0L) {
				TextFormat.appendLabelled(header, "Content-Range: bytes */", total, "\r\n");
			}
			output.write(header.append("\r\n").toString().getBytes(charset));
			if (!"HEAD".equals(request.method)) {
				output.write("Range non valido".getBytes(charset));
			}
			output.flush();
			String details = "requestId=" + requestId + " avi=" + session.avi + " path=" + request.url + " title=" + session.title
				+ " mime=" + session.contentType + " rawRange=" + range.rawRange + " total=" + total;
			LorvalorSupport.appendDebugLog(appContext, "local_stream_range_416", details, null);
			return;
		}
		long total = session.length;
		long start = range.start;
		long end = range.end;
		boolean partial = range.partial;
		// Length of the inclusive range, so 800 to 999 gives 200. It is -1 when the total is
		// unknown, in which case no Content-Length is sent and the closed connection marks the
		// end.
		long contentLength = end >= start && total >= 0L ? end - start + 1L : -1L;
		String rawRange = range.rawRange;
		if (session.avi) {
			// only one reader per AVI session: a new request cancels the previous connection
			long previousId;
			long previousStart;
			Socket previous;
			// Under the session lock this request becomes the current reader and any other
			// still-open socket is remembered; that socket is closed only after the lock is left.
			synchronized (session.lock) {
				Socket current = session.socket;
				if (current != null && current != socket && !current.isClosed()) {
					previous = session.socket;
					previousId = session.requestId;
					previousStart = session.requestStart;
				} else {
					previousId = 0L;
					previousStart = -1L;
					previous = null;
				}
				session.socket = socket;
				session.requestId = requestId;
				session.requestStart = start;
			}
			if (previous != null) {
				closeQuietly(previous);
				StringBuilder details = TextFormat.labelledNumber(requestId, "newRequestId=", " oldRequestId=");
				details.append(previousId);
				TextFormat.appendLabelled(details, " oldStart=", previousStart, " newStart=");
				LorvalorSupport.appendDebugLog(session.context, "local_stream_avi_cancel_previous",
					details.append(start).append(" rawRange=").append(rawRange).append(" title=").append(session.title)
						.append(" mime=").append(session.contentType).toString(), null);
			}
		}
		StreamStats stats = new StreamStats();
		try {
			BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream());
			StringBuilder header = new StringBuilder("HTTP/1.1 ");
			header.append(partial ? "206 Partial Content" : "200 OK");
			header.append("\r\nServer: LorvalorTV\r\nAccept-Ranges: bytes\r\nConnection: close\r\nContent-Type: ");
			header.append(session.contentType);
			header.append("\r\nContent-Disposition: inline; filename=\"");
			// Quotes and CR/LF are removed from the title so it cannot end the quoted filename or
			// start a new header line.
			header.append(session.title.replace("\"", "").replace("\r", "").replace("\n", ""));
			header.append("\"\r\ntransferMode.dlna.org: Streaming\r\nAccess-Control-Allow-Origin: *\r\n");
			if (contentLength != -1L) {
				header.append("Content-Length: ");
				header.append(contentLength);
				header.append("\r\n");
			}
			// Content-Range is sent only on 206 replies with a known total, for example bytes
			// 800-999/1000.
			if (partial && total >= 0L) {
				header.append("Content-Range: bytes ");
				header.append(start);
				header.append("-");
				header.append(end);
				header.append("/");
				header.append(total);
				header.append("\r\n");
			}
			output.write(header.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			LorvalorSupport.appendDebugLog(appContext, "local_stream_range_request",
				new StringBuilder("requestId=").append(requestId).append(" avi=").append(session.avi)
					.append(" method=").append(request.method).append(" path=").append(request.url)
					.append(" title=").append(session.title).append(" mime=").append(session.contentType)
					.append(" rawRange=").append(range.rawRange).append(" response=").append(partial ? 206 : 200)
					.append(" start=").append(start).append(" end=").append(end).append(" total=").append(total)
					.append(" contentLength=").append(contentLength).append(" contentRange=")
					.append(partial && total >= 0L ? "bytes " + start + "-" + end + "/" + total : "-").toString(), null);
			if (!"HEAD".equals(request.method)) {
				// The second bound passed is end + 1, one past the last byte to send.
				session.writeRange(output, start, end + 1L, requestId, stats);
			}
			output.flush();
			long firstByteTime = stats.firstByteTime;
			LorvalorSupport.appendDebugLog(appContext, "local_stream_range_done",
				new StringBuilder("requestId=").append(requestId).append(" avi=").append(session.avi)
					.append(" start=").append(start).append(" end=").append(end).append(" bytes=").append(stats.bytesSent)
					.append(" telegramChunks=").append(stats.chunksSent).append(" firstByteMs=")
					.append(firstByteTime >= 0L ? firstByteTime - stats.startTime : -1L).append(" totalMs=")
					.append(System.currentTimeMillis() - stats.startTime).toString(), null);
		} finally {
			// Runs in finally with this request's id and socket, so it happens whether the copy
			// finished or threw.
			session.releaseSocket(requestId, socket);
		}
	}
}
