// Stand-in for the crash-report receiver: a small local HTTP server that takes CrashReporter's form
// post and keeps each report's fields for the run to read.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CrashReceiver {
	private final HttpServer server;
	public final List<Map<String, String>> reports = new CopyOnWriteArrayList<Map<String, String>>();

	public CrashReceiver() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/debug/d", ex -> {
			Map<String, String> fields = new HashMap<String, String>();
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			reports.add(fields);
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
	}

	/** The URL for the app's vmc.crash_url setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/debug/d";
	}

	public void stop() {
		server.stop(0);
	}
}
