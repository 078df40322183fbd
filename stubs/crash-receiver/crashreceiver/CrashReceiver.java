package crashreceiver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A stand-in for the crash server that DAROApplication's ACRA sends its reports to (crash_uri).
 * An HTTP receiver on 127.0.0.1 that answers every request with 200 and keeps each report: the
 * path it was sent to, its body, and the login and password of its basic authentication.
 */
public class CrashReceiver {
	public static class Report {
		public String path, body, login, password;
	}

	public final BlockingQueue<Report> reports = new LinkedBlockingQueue<Report>();
	private final HttpServer server;

	public CrashReceiver(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			Report r = new Report();
			r.path = ex.getRequestURI().getPath();
			r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Basic ")) {
				String[] user = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
				r.login = user[0];
				r.password = user.length > 1 ? user[1] : null;
			}
			reports.add(r);
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
