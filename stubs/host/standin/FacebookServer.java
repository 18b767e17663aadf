// Stand-in for Facebook's REST server: a small local HTTP server for the two calls FacebookApi makes.
// video.getUploadLimits answers its own limits; video.upload reads the multipart body, stores the file
// part and answers its vid and link, or error_msg when the access token is missing.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class FacebookServer {
	private final HttpServer server;
	private final File store;
	private int uploads = 0;

	/** Fields of the last upload, file part under "filename". */
	public final Map<String, String> lastFields = new HashMap<String, String>();

	public FacebookServer(int lengthSeconds, long sizeBytes, File store) throws IOException {
		this.store = store;
		store.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/method/video.getUploadLimits", ex -> answer(ex,
				"{\"length\":" + lengthSeconds + ",\"size\":" + sizeBytes + "}"));
		server.createContext("/method/video.upload", this::upload);
		server.start();
	}

	/** Points the app's settings at this server. */
	public void use() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/method/";
		System.setProperty("vmc.fb_limits_url", base + "video.getUploadLimits");
		System.setProperty("vmc.fb_upload_url", base + "video.upload");
	}

	public File uploaded(int vid) {
		return new File(store, vid + ".mp4");
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9);
		// ISO-8859-1 keeps one char per byte, so the file part comes back unchanged.
		String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		// Parts end at the closing boundary; a body without one holds none.
		body = body.substring(0, Math.max(body.lastIndexOf("\r\n--" + boundary + "--"), 0));
		lastFields.clear();
		for (String part : body.split("\r\n--" + boundary + "\r\n")) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String head = part.substring(0, split);
			String name = head.contains("filename=\"") ? "filename" : head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			lastFields.put(name, part.substring(split + 4));
		}
		String token = lastFields.get("access_token");
		if (token == null || token.isEmpty() || !lastFields.containsKey("filename")) {
			answer(ex, "{\"error_code\":102,\"error_msg\":\"A session key is required for calling this method\"}");
			return;
		}
		int vid = ++uploads;
		Files.write(uploaded(vid).toPath(), lastFields.get("filename").getBytes(StandardCharsets.ISO_8859_1));
		answer(ex, "{\"vid\":" + vid + ",\"link\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/v/" + vid + "\"}");
	}

	private static void answer(HttpExchange ex, String json) throws IOException {
		byte[] out = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
