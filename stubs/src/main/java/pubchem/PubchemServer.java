// Stand-in for the PubChem PUG REST service: answers the InChI look-ups of the PubChem engine from the small table
// compounds.tsv beside this file (InChI, CID, IUPAC name); 404 for an InChI not in the table.
package pubchem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class PubchemServer {

	/** The table shipped with the stand-in, relative to the project folder. */
	public static final String TABLE = "stubs/src/main/java/pubchem/compounds.tsv";

	/**
	 * Starts the server on 127.0.0.1 (port 0: a free one) with the compounds of the table.
	 * POST .../inchi/cids/TXT and .../inchi/property/IUPACName/TXT with the form field inchi.
	 */
	public static HttpServer start(int port, File table) throws IOException {
		Map<String, String[]> compounds = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t");
			if (!line.startsWith("#") && fields.length == 3) compounds.put(fields[0], fields);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rest/pug/compound/inchi/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			int column = path.endsWith("/cids/TXT") ? 1 : path.endsWith("/property/IUPACName/TXT") ? 2 : 0;
			String inchi = null;
			for (String field : body.split("&")) {
				if (field.startsWith("inchi=")) inchi = URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8);
			}
			int status = 200;
			String reply;
			if (column == 0 || inchi == null) {
				status = 400;
				reply = "Bad request";
			} else if (!compounds.containsKey(inchi)) {
				status = 404;
				reply = "No CID found";
			} else {
				reply = compounds.get(inchi)[column];
			}
			byte[] bytes = (reply + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Usage: PubchemServer [PORT [TABLE]]; the engine finds it with -DpubchemAddress=http://127.0.0.1:PORT */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : TABLE));
		System.out.println("PubChem stand-in at http://127.0.0.1:" + server.getAddress().getPort());
	}
}
