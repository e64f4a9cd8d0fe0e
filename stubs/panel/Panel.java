/*
 * Stand-in for the VPN panel (account expiry API) and the paste host (server
 * list, remote notice), which can't be reached here. It answers on 127.0.0.1
 * from the files beside it, and every https URL of this JVM is sent to it.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Panel
{
	private static final Path DIR = Paths.get("stubs", "panel");

	/** Starts the stand-in once per JVM and routes https to it. */
	public static synchronized void start() throws IOException
	{
		if (System.getProperty("panel.port") != null) return;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/expiry.php", exchange -> answer(exchange, 200, expiry(exchange.getRequestURI().getRawQuery())));
		server.createContext("/raw/", exchange -> {
			Path file = DIR.resolve("raw").resolve(exchange.getRequestURI().getPath().substring(5));
			if (Files.isRegularFile(file)) answer(exchange, 200, new String(Files.readAllBytes(file), "UTF-8"));
			else answer(exchange, 404, "not found");
		});
		server.start();
		final int port = server.getAddress().getPort();
		System.setProperty("panel.port", String.valueOf(port));
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL url) throws IOException
			{
				return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
			}
		});
	}

	/** Looks the account up in accounts.properties: name=password,expire_date. */
	private static String expiry(String query) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		Properties accounts = new Properties();
		try (FileInputStream in = new FileInputStream(DIR.resolve("accounts.properties").toFile()))
		{
			accounts.load(in);
		}
		String account = accounts.getProperty(String.valueOf(params.get("user")));
		if (account == null) return "{\"message\":\"username does not exist\"}";
		String[] fields = account.split(",", 2);
		if (!fields[0].equals(params.get("pass"))) return "{\"message\":\"wrong password\"}";
		return "{\"expire_date\":\"" + fields[1] + "\"}";
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
