package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.function.Function;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

/**
 * Test harness: a fresh working folder with the module's plugin jar in plugins/, and the stand-in
 * server run in-process with its console output captured.
 */
public class Harness {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream console = System.out;
	public ConsoleServer server;

	/**
	 * Empties the working folder (target/run), copies ../JAR into plugins/, and points the JVM's
	 * HTTP proxy at a closed local port, so update checks reach no other machine.
	 */
	public Harness(String jar) throws IOException {
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		}
		if (!Path.of("").toAbsolutePath().endsWith(Path.of("target", "run"))) throw new IllegalStateException("not in target/run");
		try (Stream<Path> files = Files.walk(Path.of("."))) {
			files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(Path.of("."))).forEach(p -> p.toFile().delete());
		}
		new File("plugins").mkdirs();
		Files.copy(Path.of("..", jar), Path.of("plugins", jar), StandardCopyOption.REPLACE_EXISTING);
	}

	/** A local web server answering each /STAB/ path with body(path); the JVM's HTTP proxy points at it. */
	public static HttpServer web(Function<String, byte[]> body) throws IOException {
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/STAB/", x -> {
			byte[] bytes = body.apply(x.getRequestURI().getPath());
			x.sendResponseHeaders(200, bytes.length);
			x.getResponseBody().write(bytes);
			x.close();
		});
		web.start();
		System.setProperty("http.proxyPort", Integer.toString(web.getAddress().getPort()));
		return web;
	}

	/** Starts the server as its main does, output captured. */
	public Harness start() throws IOException {
		System.setOut(new PrintStream(out, true));
		server = new ConsoleServer();
		server.start();
		return this;
	}

	/** Types console lines. */
	public Harness run(String... lines) {
		for (String line : lines) server.handle(line);
		return this;
	}

	/** A spammer: sends the lines at once, again every 1.5 s, until text stands in the output. */
	public Harness burst(String text, String... lines) throws InterruptedException {
		for (int i = 0; i < 6 && count(text) == 0; i++) {
			run(lines);
			for (int j = 0; j < 15 && count(text) == 0; j++) Thread.sleep(100);
		}
		return await(text);
	}

	public String output() {
		return out.toString();
	}

	/** How often text stands in the output so far. */
	public int count(String text) {
		String all = output();
		int n = 0;
		for (int i = all.indexOf(text); i >= 0; i = all.indexOf(text, i + 1)) n++;
		return n;
	}

	/** Waits up to 15 s until text stands in the output at least times times. */
	public Harness await(String text, int times) throws InterruptedException {
		for (int i = 0; i < 150 && count(text) < times; i++) Thread.sleep(100);
		if (count(text) < times) throw new AssertionError("expected " + times + "x \"" + text + "\" in:\n" + output());
		return this;
	}

	public Harness await(String text) throws InterruptedException {
		return await(text, 1);
	}

	/** Stops the server if it runs, and gives the console back. */
	public void stop() {
		if (server != null) server.handle("stop");
		System.setOut(console);
	}
}
