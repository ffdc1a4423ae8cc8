// Stand-in for the update server behind https://updates.example/ (the real one is not used by this
// build): a small HTTPS server on this machine for test runs. It serves the files of a folder that
// the run fills (market.xml, version.xml, the APKs their <path> names) by their path under /.
// The run points updates.example at it with -Djdk.net.hosts.file and makes its certificate
// trusted with -Djavax.net.ssl.trustStore; the key comes from -Djavax.net.ssl.keyStore.
package example.updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/** Answers GET /&lt;path&gt; with that file of the folder, or 404. */
public final class UpdateServer {
	private final HttpsServer mServer;
	private final File mRoot;

	private UpdateServer(InetSocketAddress address, SSLContext context, File root) throws IOException {
		mRoot = root.getCanonicalFile();
		mServer = HttpsServer.create(address, 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(context));
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/**
	 * Serves root on 127.0.0.2:443 (the address test-hosts gives updates.example) with the JVM's
	 * default SSL context.
	 */
	public static UpdateServer start(File root) throws IOException {
		try {
			return new UpdateServer(new InetSocketAddress("127.0.0.2", 443), SSLContext.getDefault(), root);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** Stops serving and frees the port. */
	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			File file = new File(mRoot, URI.create(exchange.getRequestURI().getRawPath()).getPath()).getCanonicalFile();
			if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
					|| !file.getPath().startsWith(mRoot.getPath() + File.separator)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} finally {
			exchange.close();
		}
	}
}
