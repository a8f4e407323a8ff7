package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the firmware web site behind Bootloader.URL_FIRMWARE
 * (http://firmware.example/firmware?attredirects=0&d=1): the JDK's HTTP server on port 80 of the
 * address firmware.example resolves to (the hosts file named by -Djdk.net.hosts.file maps it to
 * this machine). /firmware serves the list, six lines an entry (link, name, version, board id,
 * app id in hex, a comment); /files/NAME serves the file NAME of the folder, or only its first
 * cut bytes before the connection drops.
 */
public class FirmwareServer {
	private static final String HOST = "firmware.example";

	private final File folder;
	private final StringBuilder list = new StringBuilder();
	private HttpServer server;
	/** The bytes of a file sent before the connection drops, -1 for the whole file. */
	public volatile int cut = -1;

	public FirmwareServer(File folder) {
		this.folder = folder;
	}

	/** Lists the folder's file name, linked at http://firmware.example/files/name. */
	public void add(String name, int version, int boardId, int appId, String comment) {
		list.append("http://" + HOST + "/files/" + name + "\n" + name + "\n" + Integer.toHexString(version) + "\n"
				+ Integer.toHexString(boardId) + "\n" + Integer.toHexString(appId) + "\n" + comment + "\n");
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
		server.createContext("/firmware", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, list.toString().getBytes("UTF-8"));
			}
		});
		server.createContext("/files/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
				if (cut >= 0 && file.isFile()) {
					exchange.sendResponseHeaders(200, 0);
					exchange.getResponseBody().write(Files.readAllBytes(file.toPath()), 0, cut);
					exchange.getResponseBody().flush();
					throw new IOException("connection dropped");
				}
				reply(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}
