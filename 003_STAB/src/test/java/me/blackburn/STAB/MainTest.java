/*
 * Drives the STAB 2.1.0r jar through Harness, using start to write STAB.properties first and
 * settle to wait for threads a join or command starts. Tests cover defaults and reload, chat
 * logging, login delay and mutes, the caps and spam rules with their exemptions, warnings, bans by
 * name and by address, bans through a mcbans plugin, the command monitor and whitelist, join
 * notices, stab commands, shutdown, rCON over object streams, the updater against a local
 * HttpServer, and ThreadJanitor.
 */
package me.blackburn.STAB;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.Harness;

/** STAB 2.1.0r as the stand-in server loads it from plugins/STAB2.1.0r.jar. */
class MainTest {
	static final String DIR = "plugins/StopTalkingAutoBan/";
	/**
	 * The line a muted Ann receives whenever her chat or a messaging command is blocked.
	 */
	static final String MUTED = "[to Ann] &b[STAB] &cYou have been MUTED! Chatting has been disabled!";
	Harness h;

	@BeforeEach
	void setUp() throws Exception {
		h = new Harness("STAB2.1.0r.jar");
		new File(DIR).mkdirs();
	}

	@AfterEach
	void tearDown() {
		h.stop();
	}

	/** Starts with these STAB.properties lines after the tests' own (chat at login, no rCON). */
	Harness start(String... settings) throws Exception {
		// Properties takes the last value for a repeated key, so a setting such as
		// "noChatOnLogin=yes" overrides the default written before it.
		Files.writeString(Path.of(DIR + "STAB.properties"), "noChatOnLogin=no\nallowRCON=no\n" + String.join("\n", settings));
		return h.start();
	}

	/**
	 * Types the lines, then waits until the threads they started have ended (a join's welcome,
	 * same-IP notice, address log and ban and mute tables), all but the chat threads and the janitor.
	 */
	Harness settle(String... lines) throws InterruptedException {
		// Snapshots the live threads, so only threads started by these lines are joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		h.run(lines);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && !t.getName().equals("TJanitor") && h.server.getPlayerExact(t.getName()) == null) t.join(5000);
		return h;
	}

	static String read(String file) throws Exception {
		return Files.readString(Path.of(DIR + file));
	}

	/**
	 * For example, lines("chat Ann spam ", 2) gives "chat Ann spam 0" and "chat Ann spam 1".
	 */
	static String[] lines(String prefix, int n) {
		String[] lines = new String[n];
		for (int i = 0; i < n; i++) lines[i] = prefix + i;
		return lines;
	}

	@Test
	void enableWritesEveryDefaultKeepsSetValuesAndReloadKeepsWatching() throws Exception {
		start("numOfMessages=3", "kickedText=Out!").await("Version 2.1.0r was enabled successfully!");
		Properties saved = new Properties();
		saved.load(new FileReader(DIR + "STAB.properties"));
		// Every default key is saved alongside the values the test set.
		assertTrue(saved.keySet().containsAll(new ConfigFile().getDefaults().keySet()));
		assertEquals("3", saved.get("numOfMessages"));
		assertEquals("Out!", saved.get("kickedText"));
		assertTrue(read("Logs/STABChatLog.txt").startsWith("[[MM/DD] [hh:mm:ss]][PlayerName]   => Chat Message"));
		for (String f : new String[] { "offencelist.txt", "mutelist.txt", "cmdWhitelist.txt", "Logs/STABIPlog.txt", "Logs/playerLog.txt" })
			assertTrue(new File(DIR + f).isFile(), f);

		// Ann joins before the reload, so the second enable must hook her as an online player.
		h.run("join Ann", "stab reload").await("[STAB] was disabled successfully!").await("Version 2.1.0r was enabled successfully!", 2);
		// Three messages meet numOfMessages=3 and kick her with the custom kickedText.
		h.run(lines("chat Ann spam ", 3)).await("[kick Ann] Out!"); // Ann, online at enable, is hooked
	}

	@Test
	void chatIsLoggedNewcomersWaitAndMutedPlayersAreBlocked() throws Exception {
		// With noChatOnLogin on, Ann's first message is refused; the 2.5 s wait outlasts the 1 s
		// refresh.
		start("noChatOnLogin=yes", "refreshRateInSeconds=1").run("join Ann", "chat Ann too early");
		h.await("[to Ann] &cChat has been disabled at login! Please wait a few seconds and try again!");
		Thread.sleep(2500);
		h.run("chat Ann hello").await("[chat] <Ann> hello");
		// The refused message never reaches chat, yet it is still written to the chat log, as the
		// next check shows.
		assertEquals(0, h.count("too early\n"));
		String log = read("Logs/STABChatLog.txt");
		assertTrue(log.contains("][Ann] => too early\r\n") && log.contains("][Ann] => hello\r\n"), log);

		// The chat plus /msg, /pm, /r, /tell and /t are seven blocked lines; /spawn is not a
		// messaging command and reaches the server.
		h.run("stab mute Ann", "chat Ann quiet", "cmd Ann /msg Bob hi", "cmd Ann /pm Bob hi", "cmd Ann /r hi", "cmd Ann /tell Bob hi",
				"cmd Ann /t Bob hi", "cmd Ann /spawn");
		assertEquals(7, h.count(MUTED), h.output());
		assertEquals(1, h.count("[to Ann] Unknown command."), "only /spawn goes through");
	}

	@Test
	void capsRuleKicksLoudMessagesOfNonAdmins() throws Exception {
		// Opal is an op, so his all-capitals message passes; "ABCD" and "ABcde" pass as well, and
		// only "ABCde" below kicks Ann.
		start().run("join Ann", "join Opal", "op Opal", "chat Opal HELLO THERE", "chat Ann ABCD", "chat Ann ABcde");
		assertEquals(0, h.count("[kick"));
		h.run("chat Ann ABCde").await("[kick Ann] Your last message contained too many capital letters!");
	}

	@Test
	void chatLogIsBackedUpPastMBbeforeLogBackup() throws Exception {
		// Logging backs up once the length exceeds 0 MB, and the header line already makes the
		// file non-empty, so the first chat triggers a backup.
		start("MBbeforeLogBackup=0").run("join Ann", "chat Ann hi").await("Old chatlog can be found at:");
		File[] backups = new File(DIR + "Logs").listFiles((d, n) -> n.endsWith("-chatLogBackup.txt"));
		assertEquals(1, backups.length);
		assertTrue(Files.readString(backups[0].toPath()).endsWith("][Ann] => hi\r\n"));
		// The new log holds the header and then a line with a single space.
		assertEquals("[[MM/DD] [hh:mm:ss]][PlayerName]   => Chat Message\r\n \r\n", read("Logs/STABChatLog.txt"));
	}

	@Test
	void chatSpamKicksThenBansAndSparesExemptPlayers() throws Exception {
		Files.writeString(Path.of(DIR + "offencelist.txt"), "Bex\r\nAn\r\n"); // not Ann
		start().run("join Ann", "join Ex", "perm Ex stab.exempt", "join Kex", "perm Kex stab.exemptKick", "join Bex",
				"perm Bex stab.exemptBan");
		// Ex holds stab.exempt and Kex stab.exemptKick; Bex holds stab.exemptBan while already
		// listed.
		h.run(lines("chat Ex spam ", 6)).run(lines("chat Kex spam ", 6)).run(lines("chat Bex spam ", 6));
		h.run(lines("chat Ann spam ", 6)).await("[kick Ann] You have been KICKED for SPAMMING!");
		// Bex is still kicked, since exemptBan spares only the ban.
		h.await("[broadcast] &b[STAB] &cAnn[Ann] was KICKED for Chat Spamming!").await("[kick Bex] You have been KICKED");
		assertTrue(read("offencelist.txt").contains("Ann\r\n"));
		assertTrue(read("Logs/playerLog.txt").contains("]Ann was KICKED for Chat Spamming!(spam 5)\r\n"));
		assertEquals(2, h.count("[kick"), "Ex and Kex stay");

		h.run("join Ann").await("Player \"Ann\" has previously been kicked by STAB!");
		// Ann is now listed, so her next burst bans her.
		h.run(lines("chat Ann again ", 6)).await("[kick Ann] You have been BANNED for SPAMMING!");
		h.await("[broadcast] &b[STAB] &cAnn[Ann] was BANNED for Chat Spamming!");
		h.run("join Ann").await("Ann can't join: banned");
		assertEquals(1, h.count("You have been BANNED"), "Bex is not banned");
	}

	@Test
	void withoutWarningsTheFirstOffenceBansAndBanByIPBansTheAddress() throws Exception {
		// With useWarnings off the first offence bans, and banByIP bans the address itself, which
		// turns away Bob joining from it.
		start("useWarnings=no", "banByIP=yes").run("join Ann 10.0.0.7").run(lines("chat Ann spam ", 6));
		h.await("[kick Ann] You have been BANNED for SPAMMING!");
		h.run("join Bob 10.0.0.7").await("Bob can't join: banned");
		assertEquals("10.0.0.7", Files.readString(Path.of("banned-ips.txt")).trim());
	}

	@Test
	void withoutBansOffendersAreOnlyKicked() throws Exception {
		Files.writeString(Path.of(DIR + "offencelist.txt"), "Rex\r\n");
		// Rex is already listed, yet with useBans off both of his offences only kick him.
		start("useBans=no", "numOfMessages=3").run("join Rex").run(lines("chat Rex spam ", 3));
		h.await("[kick Rex] You have been KICKED for SPAMMING!");
		h.run("join Rex").run(lines("chat Rex again ", 3)).await("[kick Rex] You have been KICKED for SPAMMING!", 2);
		assertEquals("", Files.readString(Path.of("banned-players.txt")).trim());
	}

	@Test
	void spamNeedsNumOfMessagesWithinTheRefreshWindow() throws Exception {
		// Two's two messages stay under three; Slo's messages, 1.2 s apart, never fit three into
		// the 1 s window.
		start("numOfMessages=3", "refreshRateInSeconds=1").run("join Slo", "join Two").run(lines("chat Two hi ", 2));
		for (int i = 0; i < 5; i++) {
			h.run("chat Slo slow " + i);
			Thread.sleep(1200);
		}
		assertEquals(0, h.count("[kick"), h.output());
		h.run(lines("chat Slo fast ", 3)).await("[kick Slo] You have been KICKED for SPAMMING!");
	}

	/**
	 * Records each command it receives as label plus arguments, so the test can check the exact
	 * ban STAB issued.
	 */
	static class FakeMCBans extends JavaPlugin {
		final List<String> bans = new CopyOnWriteArrayList<String>();

		public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
			bans.add(label + " " + String.join(" ", args));
			return true;
		}
	}

	@Test
	void withMCBansLoadedTheBanGoesThroughItsBanCommand() throws Exception {
		Files.writeString(Path.of(DIR + "offencelist.txt"), "Mal\r\n");
		start();
		PluginManager pm = h.server.getPluginManager();
		FakeMCBans mcbans = new FakeMCBans();
		// Registered as "mcbans" with a ban command, the name Main looks up in onEnable.
		mcbans.initialize(h.server, (PluginLoader) pm, "mcbans", "1", Set.of("ban"), new File("plugins/mcbans"));
		pm.enablePlugin(mcbans);
		// The reload is needed because Main looks up mcbans only while enabling.
		settle("stab reload", "join Mal"); // Mal's join puts him, online now, in the ban table
		h.run(lines("chat Mal spam ", 6)).await("Mal was BANNED from the Server for Spamming!");
		assertEquals(List.of("ban Mal SpamBot [STAB]"), mcbans.bans);
	}

	@Test
	void commandMonitorCancelsTheNumOfCommandsthAndHonoursTheWhitelist() throws Exception {
		// The '#' line is skipped, so /spawn is the only whitelisted command.
		Files.writeString(Path.of(DIR + "cmdWhitelist.txt"), "#not read\r\n/spawn\r\n");
		start("numOfCommands=3").run("join Cy", "cmd Cy /spawn", "cmd Cy /spawn a", "cmd Cy /spawn b", "cmd Cy /spawn c");
		// Four /spawn commands are ignored as whitelisted, and /home 1 and 2 stay under
		// numOfCommands=3.
		h.run("cmd Cy /home 1", "cmd Cy /home 2");
		assertEquals(0, h.count("Do NOT spam"));
		h.run("cmd Cy /home 3").await("[to Cy] &cDo NOT spam commands! You WILL be banned!");
		// Four /spawn lines plus /home 1 and 2 give six unknown-command replies; /home 3 is
		// cancelled before reaching the server.
		assertEquals(6, h.count("[to Cy] Unknown command."), "the third is cancelled");
		h.await("[kick Cy] You have been KICKED for SPAMMING!").await("was KICKED for Command Spamming!");
		h.stop();

		h = new Harness("STAB2.1.0r.jar");
		new File(DIR).mkdirs();
		Files.writeString(Path.of(DIR + "cmdWhitelist.txt"), "/spawn\r\n");
		// In blacklist mode only the listed /spawn is watched, so four /home commands pass with no
		// warning.
		start("numOfCommands=3", "useCMDWhitelistAsBlacklist=yes").run("join Cy").run(lines("cmd Cy /home ", 4));
		assertEquals(0, h.count("Do NOT spam"));
		h.run("cmd Cy /spawn", "cmd Cy /spawn a", "cmd Cy /spawn b").await("[to Cy] &cDo NOT spam commands!");
	}

	@Test
	void joinWelcomesNewcomersReportsSharedAddressesAndLogsEachAddressOnce() throws Exception {
		// Opal gets the op before joining and Rita the reportIP permission, so both are told when
		// Ann joins from Opal's address; Al's address differs.
		start().run("join Al 10.0.0.12", "op Opal", "perm Rita stab.reportIP", "join Opal 10.0.0.1", "join Rita 10.0.0.9", "join Ann 10.0.0.1");
		h.await("[broadcast] &bWelcome to the server&c, Ann!").await("&b[STAB] &e[Ann] has joined.");
		h.await("[to Opal] &b[STAB] &4[Ann] &ahas logged in on the same IP as &c[Opal]&6(10.0.0.1:");
		h.await("[to Rita] &b[STAB] &4[Ann] &ahas logged in on the same IP as &c[Opal]");
		// Polls for up to five seconds until Ann's address is logged, so the quit below does not
		// race with it.
		for (int i = 0; i < 50 && !read("Logs/STABIPlog.txt").contains("Ann @ 10.0.0.1"); i++) Thread.sleep(100);
		h.run("quit Ann").await("&b[STAB] &e[Ann] has quit.");
		h.run("join Ann 10.0.0.1").await("&b[STAB] &e[Ann] has joined.", 2);
		Thread.sleep(500);
		// A rejoin must not leave two chat threads named Ann.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Ann")).count(), "one chat thread");
		assertEquals(0, h.count("same IP as &c[Al]"), "10.0.0.12 is another address");
		assertEquals(1, h.count("Welcome to the server&c, Ann!"));
		// Splitting with limit -1 keeps trailing parts, so the part count minus one is the number
		// of occurrences: exactly one.
		assertEquals(1, read("Logs/STABIPlog.txt").split("Ann @ 10.0.0.1", -1).length - 1);
	}

	@Test
	void stabCommandsListChangeMuteAndRefresh() throws Exception {
		Files.writeString(Path.of(DIR + "offencelist.txt"), "Carl\r\nDave\r\n");
		Files.writeString(Path.of(DIR + "mutelist.txt"), "Olly\r\n");
		Files.writeString(Path.of("banned-players.txt"), "Dave\n");
		start();
		settle("join Ann", "join Ed"); // so no join's thread prints among the commands' lines or rebuilds the mute table
		h.run("perm Ed stab.exempt", "stab", "stab version", "stab help", "stab list offenders", "stab list exempt", "stab mute Ann",
				"stab list muted");
		String out = h.output();
		assertTrue(out.contains("[console] &b[STAB]&c Type /stab help for available commands"));
		assertTrue(out.contains("[console] &b[StopTalkingAutoBan]&cVers: 2.1.0r&a[ONLINE]"));
		assertTrue(out.contains("[console] &a/stab refresh <player>&d Refreshes ChatThread for player"));
		assertTrue(out.contains("[console] &aCarl\n") && out.contains("[console] &cDave\n"), "green warned, red banned");
		assertTrue(out.contains("========Exempt Players========\n[console] &aEd\n"));
		assertTrue(out.contains("[console] &b[STAB] &aPlayer [Ann] was successfully muted!") && out.contains(MUTED));
		// Olly is offline, so his name is red; Ann is online, so hers is green.
		assertTrue(out.contains("[console] &cOlly\n[console] &aAnn\n"), "red offline, green online");

		h.run("stab unmute Ann").await("[to Ann] &b[STAB] &aYou have been UNMUTED! Chatting has been enabled!");
		h.run("stab unmute Olly").await("[console] &b[STAB] &dOffline player was successfully unmuted!");
		assertEquals("", read("mutelist.txt"));
		h.run("stab ro Carl").await("[console] &aCarl was removed from the Offencelist!");
		h.run("stab unban Dave").await("[console] &a[Dave] was unbanned successfully!");
		h.run("stab removeall confirm").await("All players have been removed from the Offencelist!");
		assertEquals("", read("offencelist.txt"));
		h.run("stab refresh Ann").await("[console] &b[STAB] &aPlayer was reloaded sucessfully!");
		h.run("stab refreshall").await("[console] &b[STAB] &aAll players have been reloaded!");
	}

	@Test
	void stabCommandsRefuseBadInputAndSendersWithoutRights() throws Exception {
		Files.writeString(Path.of(DIR + "offencelist.txt"), "Ab\r\n");
		Files.writeString(Path.of("banned-players.txt"), "Ab\n");
		// Opal is an op and cannot be muted; Zed is not online for mute, unmute or refresh.
		start().run("join Joe", "join Opal", "op Opal", "cmd Joe /stab removeall confirm", "stab ro Ab", "stab unban Ab", "stab ro",
				"stab unban", "stab removeall", "stab mute Opal", "stab mute Zed", "stab mute", "stab unmute Zed", "stab refresh Zed");
		h.await("[to Joe] &cYou do not have permission to do that.");
		assertEquals(2, h.count("Player name MUST be longer than 2 characters."));
		assertEquals(2, h.count("You MUST specify a player name."));
		h.await("you must type 'confirm' after this command!").await("&cThat player cannot be muted!");
		h.await("&cThat player was not found!").await("&cPlayername missing!").await("&cPlayer [Zed] was not found!");
		h.await("&cThat player could not be found!");
		assertEquals("Ab\r\n", read("offencelist.txt"));
		assertEquals("Ab", Files.readString(Path.of("banned-players.txt")).trim());
	}

	@Test
	void consoleStopKicksAndSavesPlayers() throws Exception {
		// The console stop kicks Ann with the shutdown message and saves her to players.txt.
		start().run("join Ann", "stop").await("[kick Ann] The server is shutting down. Please try again in a few minutes!");
		h.server = null;
		assertEquals("Ann", Files.readString(Path.of("players.txt")).trim());
	}

	/** Logs in with the password's hash, then answers each cycle in turn; returns what it got. */
	static List<Object> rcon(int port, String password, String... answers) throws Exception {
		List<Object> got = new ArrayList<Object>();
		try (Socket socket = new Socket("127.0.0.1", port)) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			out.writeObject(Server.byteArrayToHexString(Server.computeHash(password)));
			got.add(in.readObject());
			for (String answer : answers) {
				for (int i = 0; i < 6; i++) got.add(in.readObject());
				out.writeObject(answer);
				out.flush();
			}
			while (true) got.add(in.readObject());
		} catch (EOFException e) {
			return got;
		}
	}

	@Test
	void rconServesTheServerStateAndRunsChatAndCommandsAgainAfterReload() throws Exception {
		int port;
		// Binds port 0 to pick a free port, then releases it for rCON.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		start("allowRCON=yes", "RCONport=" + port, "RCONpass=abc1234").run("join Ann").await("[STAB rCON] running on port: " + port);
		List<Object> got = rcon(port, "abc1234", ">hello all", "^/stab version", "BYE!");
		assertEquals(List.of("OK", "Stand-in Server", "A Minecraft Server"), got.subList(0, 3));
		// The fourth object is the array of online player names.
		assertEquals(List.of("Ann"), List.of((String[]) got.get(3)));
		assertEquals(List.of("NoChat", "1", "20"), got.subList(4, 7));
		// Index 10 is the fourth object of the second cycle, the slot where "NoChat" stood in the
		// first, and it now holds the chat that was broadcast.
		assertEquals("[STAB rCON] hello all", got.get(10));
		assertEquals("DISCONNECT", got.get(got.size() - 1));
		h.await("[broadcast] &b[STAB rCON]&a has connected!").await("[broadcast] &b[STAB rCON] &6hello all");
		h.await("[console] &b[StopTalkingAutoBan]&cVers: 2.1.0r").await("[broadcast] &b[STAB rCON]&c has disconnected!");

		// A wrong hash gets FAIL and then DISCONNECT, with no cycles in between.
		assertEquals(List.of("FAIL", "DISCONNECT"), rcon(port, "wrong", "BYE!"));
		h.await("[STAB rCON] Auth: FAIL!");
		// The reload binds the same port again, which depends on onDisable waiting for the port to
		// be freed.
		h.run("stab reload").await("[STAB rCON] running on port: " + port, 2);
		assertEquals("OK", rcon(port, "abc1234", "BYE!").get(0));
	}

	/** A local web server for the update addresses: version.txt says version once, then 2.1.0r. */
	HttpServer updates(String version) throws Exception {
		byte[] jar = Files.readAllBytes(Path.of("plugins/STAB2.1.0r.jar"));
		String[] answer = { version };
		return Harness.web(path -> {
			byte[] body = path.equals("/STAB/version.txt") ? answer[0].getBytes() : jar;
			answer[0] = "2.1.0r";
			return body;
		});
	}

	@Test
	void updaterReplacesThePluginWithTheDownloadedJar() throws Exception {
		HttpServer web = updates("2.2.0r");
		try {
			// The downloaded jar is saved under the new version's name and enabled; its own check
			// then sees 2.1.0r and reports up to date.
			start().await("** ============= >  Done! Re-enabling STAB!             **").await("[STAB] is up to date!");
			assertTrue(new File("plugins/STAB2.2.0r.jar").isFile());
			Plugin now = h.server.getPluginManager().getPlugin("StopTalkingAutoBan");
			assertTrue(now.isEnabled());
			assertEquals(2, h.count("[INFO] Enabling StopTalkingAutoBan"));
			h.run("join Ann").run(lines("chat Ann spam ", 6)).await("[kick Ann] You have been KICKED for SPAMMING!");
		} finally {
			web.stop(0);
		}
	}

	@Test
	void updaterKeepsThePluginWhenUpToDateAskingOrUnreachable() throws Exception {
		// The cases are an equal version, a newer one with auto-update off, a version string that
		// cannot be compared, and no server at all.
		for (String[] c : new String[][] { { "2.1.0r", "autoUpdateSTAB=yes", "[STAB] is up to date!" },
				{ "2.2.0r", "autoUpdateSTAB=no", "A NEW VERSION OF STAB IS AVAILABLE! <<<<<<<<<<<2.2.0r" },
				{ "2.10.0rc", "autoUpdateSTAB=yes", ">> Unable to check version.. Is the update server down? <<" },
				{ null, "autoUpdateSTAB=yes", "<ERR>Could not connect to update server!" } }) {
			h = new Harness("STAB2.1.0r.jar");
			new File(DIR).mkdirs();
			HttpServer web = c[0] == null ? null : updates(c[0]);
			try {
				start(c[1]).await(c[2]).await("Version 2.1.0r was enabled successfully!");
				assertEquals(1, h.count("[INFO] Enabling StopTalkingAutoBan"), c[2]);
				assertEquals(0, h.count("AutoUpdater"), c[2]);
			} finally {
				h.stop();
				if (web != null) web.stop(0);
			}
		}
	}

	@Test
	void janitorDropsStaleBuildersAndEndsWhenStopped() throws Exception {
		// Waits for the janitor that onEnable started.
		start().run("join Ann", "join Bob").await("[STAB] Starting ThreadJanitor...");
		Main main = (Main) h.server.getPluginManager().getPlugin("StopTalkingAutoBan");
		Builder ann = main.playerListener.builders.get("Ann");
		ann.stopThread();
		Thread.sleep(1000); // its thread has ended and taken the builder out
		main.playerListener.builders.put("Ann", ann); // left without a thread, as refreshAll leaves one
		// A zero update time makes Ann's builder look stale to the janitor.
		ann.updateTime = 0;
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// A second janitor is started here; the one from enable keeps running.
		ThreadJanitor janitor = new ThreadJanitor(main);
		for (int i = 0; i < 50 && main.playerListener.builders.containsKey("Ann"); i++) Thread.sleep(100);
		assertEquals(Set.of("Bob"), main.playerListener.builders.keySet());

		janitor.stopJanitor = true;
		List<Thread> started = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
		// Keeps only the TJanitor thread that did not exist before this janitor was made.
		started.removeIf(t -> !t.getName().equals("TJanitor") || before.contains(t));
		assertEquals(1, started.size());
		started.get(0).interrupt(); // cuts its 60 s sleep short
		started.get(0).join(5000);
		assertTrue(!started.get(0).isAlive());
	}
}
