// A stand-in for the Dorvavia import servlet (the maker's server, which can't be had here),
// to try and test the DorvaviaImporter plug-in. It takes what ImportWorker sends: a PUT of an
// XML document, or with type=jar of a jar of them, and answers what it imported, computed from the body.
// Start: java stubs/ImportServlet.java [port] [username] [password]   (defaults 8080 sysadmin sysadmin)
// Bodies that can't be parsed answer 500; the reason goes to ImportServlet.log in the working folder.

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ImportServlet {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		final String username = args.length > 1 ? args[1] : "sysadmin";
		final String password = args.length > 2 ? args[2] : "sysadmin";
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/dorvavia/import", exchange -> handle(exchange, username, password));
		server.start();
		System.out.println("Import servlet stand-in on http://localhost:" + port + "/dorvavia/import");
	}

	private static void handle(HttpExchange exchange, String username, String password) throws java.io.IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		int code = 200;
		StringBuffer answer = new StringBuffer();
		if (!"PUT".equals(exchange.getRequestMethod())) {
			code = 405;
		} else if (!username.equals(params.get("username")) || !password.equals(params.get("password"))) {
			code = 401;
		} else {
			try {
				if ("jar".equals(params.get("type"))) {
					JarInputStream jar = new JarInputStream(new ByteArrayInputStream(body));
					for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
						if (entry.getName().endsWith(".xml"))
							describe(answer, "'" + entry.getName() + "'", jar.readAllBytes());
					}
				} else {
					describe(answer, "document", body);
				}
			} catch (Exception e) {
				code = 500;
				answer.setLength(0);
				Files.writeString(Paths.get("ImportServlet.log"), new Date() + " import failed: " + e + "\n",
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
		}
		byte[] out = "true".equals(params.get("result")) ? answer.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
		exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static void describe(StringBuffer answer, String name, byte[] xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		answer.append("Imported ").append(name).append(": root element <").append(doc.getDocumentElement().getTagName())
				.append(">, ").append(doc.getElementsByTagName("*").getLength()).append(" elements\n");
	}
}
