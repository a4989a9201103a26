/*
 * Copies every regular file of the sample folder into a fresh temporary folder and serves that
 * folder over HTTP on the loopback address at a free port. Tests change what a sync receives by
 * calling write, and compare against served bytes by calling read.
 */
package promo.ads;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** The promo sample of stubs/promo, copied to a temporary folder the tests may change, served on 127.0.0.1. */
public class PromoServer {
	public final Path root;
	public final String baseUrl;
	private final HttpServer server;

	public PromoServer() throws IOException {
		root = Files.createTempDirectory("promo");
		Path sample = Paths.get("stubs/promo");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(p)) {
					// The path relative to the sample keeps subfolders such as pngs/ under root.
					Path target = root.resolve(sample.relativize(p).toString());
					Files.createDirectories(target.getParent());
					Files.copy(p, target);
				}
			}
		}
		// Port 0 lets the system pick a free port; baseUrl reads the actual port once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The request path without its leading slash, resolved under root: a request for
			// /pngs/a.png reads root/pngs/a.png.
			File file = root.resolve(exchange.getRequestURI().getPath().substring(1)).toFile();
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				// Length -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		// Ends with a slash, so file names can be appended directly.
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void write(String name, String text) throws IOException {
		Files.write(root.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] read(String name) throws IOException {
		return Files.readAllBytes(root.resolve(name));
	}

	public void stop() {
		server.stop(0);
	}
}
