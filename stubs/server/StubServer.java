/*
 * Stand-in for the wallpaper maker's web server (http://www.studio.example/topic1/wall/bubble/),
 * which can't be reached here: a small static HTTP server that serves the files of a folder
 * (stubs/www) by URL path, for any host name, and answers 404 for what is not there. The app
 * reaches it unchanged through the JVM's http.proxyHost/http.proxyPort settings pointed at this
 * machine; the JDK's HttpServer serves the proxy-form requests by their path.
 *
 * Run: java stubs/server/StubServer.java 8080   (then start the app's JVM with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080)
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer {

	public static HttpServer start(int port, File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File("stubs/www"));
		System.out.println("Serving stubs/www on 127.0.0.1:" + args[0]);
	}
}
