/*
 * Drives the STAB 1.2.5 jar through Harness, which feeds console-style lines such as join, chat,
 * quit, perm, cmd and stab to a server and lets a test wait on its output with await or tally it
 * with count. Each test gets a fresh Harness in setUp and stops it in tearDown. Tests seed files
 * under DIR before start, then read back what the plugin wrote. They cover enable and disable, the
 * update check against a local HttpServer, chat and address logging, the ban-list check at join,
 * the kick-then-ban spam rule, command warnings, the stab commands and the chat-log backup taken
 * at enable.
 */
package me.blackburn.STAB;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.Harness;

/** STAB 1.2.5 as the stand-in server loads it from plugins/STAB.jar. */
class MainTest {
	/**
	 * The plugin's folder for config, logs, offence list and chat backups; tests build their paths
	 * by appending a file name to it.
	 */
	static final String DIR = "plugins/StopTalkingAutoBan/";
	/**
	 * Replaced mid-test in updateCheckReadsVersionThroughTheProxy, so tearDown stops whichever
	 * Harness is current.
	 */
	Harness h;

	@BeforeEach
	void setUp() throws Exception {
		h = new Harness("STAB.jar");
		// Made before start so a test can seed config.yml, offencelist.txt or a log before the
		// plugin enables.
		new File(DIR).mkdirs();
	}

	@AfterEach
	void tearDown() {
		h.stop();
	}

	/**
	 * Paths are relative to the working directory, so callers pass DIR-prefixed names or server
	 * files such as banned-players.txt.
	 */
	static String read(String file) throws Exception {
		return Files.readString(Path.of(file));
	}

	@Test
	void enableWritesDefaultsReadsOldLogsHooksOnlinePlayersAndDisableStopsThreads() throws Exception {
		// This older line must still head the file after Bob joins, showing that enable appends to
		// the IP log instead of truncating it.
		Files.writeString(Path.of(DIR + "STABIPlog.txt"), "Old , /10.0.0.9:1\r\n");
		h.start().await("[broadcast] &b[STAB]&cVers: 1.2.5&a  [ONLINE]");
		String config = read(DIR + "config.yml");
		assertTrue(config.startsWith("#STAB is created by PluginAuthor"));
		for (String key : new String[] { "logChat: true", "logIPs: true", "numOfMessages: 2", "updateDialog: true",
				"kickedText: You have been KICKED for SPAMMING!", "bannedText: You have been BANNED for SPAMMING!" })
			assertTrue(config.contains(key), key);
		assertTrue(new File(DIR + "offencelist.txt").isFile() && new File(DIR + "chatBackups").isDirectory());
		h.run("join Bob 10.0.0.8").await("Starting ChatThread for player 'Bob'");
		// The check stops after the colon because the port after Bob's address is not fixed.
		assertTrue(read(DIR + "STABIPlog.txt").startsWith("Old , /10.0.0.9:1\r\nBob , /10.0.0.8:"), "old log kept");

		PluginManager pm = h.server.getPluginManager();
		// Disabling must end Bob's chat thread; the await below fails if it does not.
		pm.disablePlugin(pm.getPlugin("StopTalkingAutoBan"));
		h.await("Stopping chat thread for Bob");
		// Loading the jar again and enabling it finds Bob already online, so the new instance
		// hooks him and starts his chat thread a second time, which is the count of 2 awaited
		// below.
		pm.enablePlugin(((PluginLoader) pm).loadPlugin(new File("plugins/STAB.jar")));
		h.await("Players are already connected! Hooking!").await("Starting ChatThread for player 'Bob'", 2);
	}

	@Test
	void updateCheckReadsVersionThroughTheProxy() throws Exception {
		// A one-element array, so the served body changes when the second run sets it to the
		// current version.
		String[] version = { "1.2.6" };
		HttpServer web = Harness.web(path -> version[0].getBytes());
		try {
			h.start().await("A NEW VERSION OF STAB IS AVAILABLE!");
			Main main = (Main) h.server.getPluginManager().getPlugin("StopTalkingAutoBan");
			// The dialog thread must have left the NEW state, so the update branch really started
			// it.
			assertNotEquals(Thread.State.NEW, main.update.getState(), "dialog thread started");
			h.stop();
			version[0] = "1.2.5";
			h = new Harness("STAB.jar");
			// Points the http.proxyPort system property at the local server before the second
			// start.
			System.setProperty("http.proxyPort", Integer.toString(web.getAddress().getPort()));
			h.start().await("[STAB] is up to date!");
			// The second Harness has fresh output, so any NEW VERSION line here would come from
			// the up-to-date run.
			assertEquals(0, h.count("NEW VERSION"));
		} finally {
			web.stop(0);
		}
	}

	@Test
	void logsEachChatLineAndEachNewAddressOnce() throws Exception {
		// Ann chats once, quits and rejoins from the same address, and Ben joins from another one.
		h.start().run("join Ann 10.0.0.1", "chat Ann hello there", "quit Ann", "join Ann 10.0.0.1", "join Ben 10.0.0.2");
		assertEquals("[Ann]-[Ann]-[1] ==> hello there\r\n", read(DIR + "STABChatLog.txt"));
		String ips = read(DIR + "STABIPlog.txt");
		assertTrue(ips.startsWith("Ann , /10.0.0.1:") && ips.contains("Ben , /10.0.0.2:") && ips.split("Ann").length == 2, ips);

		// The assertions that follow expect the plugin to read this rewritten config on later
		// events, without a restart.
		Files.writeString(Path.of(DIR + "config.yml"), "logChat: false\nlogIPs: false\n");
		h.run("chat Ben not logged", "join Cy 10.0.0.3");
		assertFalse(read(DIR + "STABChatLog.txt").contains("not logged"));
		assertFalse(read(DIR + "STABIPlog.txt").contains("Cy"));
	}

	@Test
	void joinKicksANameOnTheBanList() throws Exception {
		h.start();
		Files.writeString(Path.of("banned-players.txt"), "Bobby\n"); // after the server has read it
		// "Bob" is part of "Bobby", so only a whole-name match keeps Bob in while Bobby is kicked.
		h.run("join Bob", "join Bobby").await("[kick Bobby] You have been BANNED for SPAMMING!");
		h.await("[broadcast] &b[STAB] &4Bobby was kicked for spamming.");
		assertEquals(0, h.count("[kick Bob]"), "Bob is only part of a line");
	}

	@Test
	void chatSpamKicksRecordsThenBansOnTheNextOffence() throws Exception {
		// Carla is a longer name containing Carl; a part-name match would wrongly treat Carl as an
		// earlier offender and ban him at once.
		Files.writeString(Path.of(DIR + "offencelist.txt"), "Carla\r\n");
		h.start().run("join Carla", "join Carl").await("Starting ChatThread for player 'Carl'");
		// Three quick messages exceed the default numOfMessages of 2 that enable wrote into
		// config.yml.
		h.burst("[kick Carl] You have been KICKED for SPAMMING!", "chat Carl a", "chat Carl b", "chat Carl c");
		h.await("[broadcast] &b[STAB] &cCarl[Carl] was KICKED for Spamming!");
		// Carl is appended after Carla, so his first offence is recorded and he is kicked, not
		// banned.
		assertEquals("Carla\r\nCarl\r\n", read(DIR + "offencelist.txt"));

		// The removal and disconnect must be logged before Carl rejoins; his rejoin is the second
		// ChatThread start for him.
		h.await("[STAB]Carl removed.").await("Carl has disconnected").run("join Carl").await("Starting ChatThread for player 'Carl'", 2);
		h.burst("[kick Carl] You have been BANNED for SPAMMING!", "chat Carl a", "chat Carl b", "chat Carl c");
		h.await("[broadcast] &b[STAB] &cCarl[Carl] was BANNED for Spamming!");
		h.await("Carl was BANNED from the Server for Spamming!"); // logged once the ban is stored
		// The ban is stored in the server's ban list, which is why the next join below is refused.
		assertEquals("Carl", read("banned-players.txt").trim());
		h.run("join Carl").await("Carl can't join: banned");
	}

	@Test
	void spamRuleSparesSlowChatExemptPlayersAndCountsAboveNumOfMessages() throws Exception {
		// Raises the threshold to three, so exactly three messages are still allowed.
		Files.writeString(Path.of(DIR + "config.yml"), "numOfMessages: 3\n");
		h.start().run("join Ann", "join Ed", "perm Ed stab.exempt", "join Nia");
		h.await("Starting ChatThread for player 'Nia'");
		// Ann and Nia each send three, which equals numOfMessages and so must not kick.
		h.run("chat Ann 1", "chat Ann 2", "chat Ann 3", "chat Nia 1", "chat Nia 2", "chat Nia 3");
		// Ed holds stab.exempt, so six messages from him are ignored.
		for (int i = 0; i < 6; i++) h.run("chat Ed spam");
		// Waits out the counting window, so Ann's next three start a fresh count.
		Thread.sleep(3500);
		h.run("chat Ann 4", "chat Ann 5", "chat Ann 6");
		Thread.sleep(1500);
		assertEquals(0, h.count("[kick"), h.output());
		// Four messages from Nia, one above numOfMessages, must kick her.
		h.burst("[kick Nia] You have been KICKED", "chat Nia 1", "chat Nia 2", "chat Nia 3", "chat Nia 4");
	}

	@Test
	void chatTypeCommandsWarnANonAdminAfterTheFirstInTheWindow() throws Exception {
		h.start().run("join Dan").await("Starting ChatThread for player 'Dan'");
		// The first chat-type command in the window is let through without a warning.
		h.run("cmd Dan /msg Eve hi");
		assertEquals(0, h.count("Do NOT spam"));
		h.run("cmd Dan /tell Eve hi").await("[to Dan] &cDo NOT spam commands! You WILL be banned!2");
	}

	@Test
	void stabCommandsListRemoveAndUnban() throws Exception {
		// Carl is only listed, while Dave is listed and also banned, which sets the colour each
		// name gets in the offender list.
		Files.writeString(Path.of(DIR + "offencelist.txt"), "Carl\r\nDave\r\n");
		Files.writeString(Path.of("banned-players.txt"), "Dave\n");
		h.start().run("join Ed").await("Starting ChatThread for player 'Ed'"); // the join's thread has logged
		h.run("perm Ed stab.exempt", "stab version", "stab help", "stab list offenders", "stab list exempt");
		String out = h.output();
		assertTrue(out.contains("[console] &b[StopTalkingAutoBan]&cVers: 1.2.5&a[ONLINE]"));
		assertTrue(out.contains("[console] &a/stab removeall confirm"));
		assertTrue(out.contains("[console] &aCarl\n") && out.contains("[console] &cDave\n"), "green warned, red banned");
		assertTrue(out.contains("======Exempt Players======\n[console] &aEd\n"));

		h.run("stab ro Carl").await("[console] &aCarl was removed from the Offencelist!");
		assertEquals("Dave\r\n", read(DIR + "offencelist.txt"));
		h.run("stab unban Dave").await("[console] &a[Dave] was unbanned successfully!");
		assertEquals("", read("banned-players.txt").trim());
		h.run("stab removeall confirm").await("All players have been removed from the Offencelist!");
		assertEquals("", read(DIR + "offencelist.txt"));
	}

	@Test
	void stabCommandsRefuseBadInputAndSendersWithoutRights() throws Exception {
		Files.writeString(Path.of(DIR + "offencelist.txt"), "Abe\r\n");
		// Abe lacks the rights for removeall; "Ab" is too short for ro and unban; bare ro lacks a
		// name; removeall lacks confirm.
		h.start().run("join Abe", "cmd Abe /stab removeall confirm", "stab ro Ab", "stab unban Ab", "stab ro", "stab removeall");
		h.await("[to Abe] &cYou do not have permission to do that.");
		assertEquals(2, h.count("&cPlayer name MUST be longer than 2 characters."));
		h.await("&cYou MUST specify a player name.").await("you must type 'confirm' after this command!");
		// None of the refused commands touched the offence list.
		assertEquals("Abe\r\n", read(DIR + "offencelist.txt"));
		// The stab.Admin permission alone is enough for a player to run stab commands.
		h.run("perm Abe stab.Admin", "cmd Abe /stab version").await("[to Abe] &b[StopTalkingAutoBan]");
	}

	@Test
	void slowlyParsedChatLogIsBackedUpAtEnableWhileTheUpdateDialogIsOpen() throws Exception {
		StringBuilder log = new StringBuilder();
		// Thirty thousand lines make the chat log large, so parsing it at enable takes a while.
		for (int i = 0; i < 30000; i++) log.append("[Bob]-[Bob]-[1] ==> message number ").append(i).append("\r\n");
		Files.writeString(Path.of(DIR + "STABChatLog.txt"), log);
		// Headless, the dialog throws at once; holding the Updater thread here keeps it open.
		CountDownLatch answered = new CountDownLatch(1);
		// The handler is process-wide; it is reset in the finally block so later tests are not
		// affected.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			try {
				if (t.getName().equals("Updater")) answered.await();
			} catch (InterruptedException x) {
			}
		});
		HttpServer web = Harness.web(path -> "1.2.6".getBytes());
		try {
			// The backup message must come while the Updater thread is still held open.
			h.start().await("A NEW VERSION OF STAB IS AVAILABLE!").await("Old chatlog can be found at:");
			assertTrue(((Main) h.server.getPluginManager().getPlugin("StopTalkingAutoBan")).update.isAlive());
		} finally {
			answered.countDown();
			Thread.setDefaultUncaughtExceptionHandler(null);
			web.stop(0);
		}
		File[] backups = new File(DIR + "chatBackups").listFiles();
		// Exactly one backup file, holding the whole original log.
		assertEquals(1, backups.length);
		assertEquals(log.toString(), Files.readString(backups[0].toPath()));
		// After the backup the chat log holds just a carriage return.
		assertEquals("\r", read(DIR + "STABChatLog.txt"));
		assertEquals(0, h.count("Old IPlog"), "the short IP log is kept");
	}
}
