/*
 * Drives the STAB Reloaded Alpha1 jar through Harness. Each test starts from a fresh Harness,
 * types join, chat, perm, op and stab lines, and then waits on or counts the server output. Tests
 * check the offence list at OFFENCES and the server's banned-players.txt afterwards. chats builds
 * a burst of numbered messages for one player, so each spam case is a single run call.
 */
package me.blackburn.STAB;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Harness;

/** STAB Reloaded Alpha1 as the stand-in server loads it from plugins/STABReloaded.jar. */
class STABTest {
	/**
	 * CRLF-separated names; tests seed this file before start and read it back after kicks and
	 * commands.
	 */
	static final String OFFENCES = "plugins/STABReloaded/offencelist.dat";
	Harness h;

	@BeforeEach
	void setUp() throws Exception {
		h = new Harness("STABReloaded.jar");
	}

	@AfterEach
	void tearDown() {
		h.stop();
	}

	/**
	 * For example, chats("Ann", 2) gives "chat Ann message 0" and "chat Ann message 1".
	 */
	static String[] chats(String name, int n) {
		String[] lines = new String[n];
		for (int i = 0; i < n; i++) lines[i] = "chat " + name + " message " + i;
		return lines;
	}

	@Test
	void enableMakesTheFolderAndDisableSaysSo() throws Exception {
		h.start().await("==========  Welcome to STAB Reloaded  ==========").await("   >>> Registering Listeners... Done!");
		assertTrue(new File("plugins/STABReloaded").isDirectory());
		h.run("stop").await("========  STAB was disabled successfully =======");
		// Cleared once the console stop has shut the server down.
		h.server = null;
	}

	@Test
	void chatSpamKicksAndRecordsThenBansTheRecordedPlayer() throws Exception {
		h.start();
		Files.writeString(Path.of(OFFENCES), "Anna\r\n"); // a longer name holding Ann's
		// Five quick messages are enough for a first-offence kick.
		h.run("join Ann").run(chats("Ann", 5)).await("[kick Ann] Kicked for spamming!");
		// Polls for up to five seconds until the file reaches 11 bytes: "Anna\r\n" is 6 and
		// "Ann\r\n" adds 5.
		for (int i = 0; i < 50 && new File(OFFENCES).length() < 11; i++) Thread.sleep(100); // recorded after the kick
		assertEquals("Anna\r\nAnn\r\n", Files.readString(Path.of(OFFENCES)));
		// Ann is now on the list, so the same burst bans her.
		h.run("join Ann").run(chats("Ann", 5)).await("[kick Ann] Banned for spamming!");
		h.await("[broadcast] &b[STAB] &fAnn was BANNED for Spamming!");
		assertEquals("Ann", Files.readString(Path.of("banned-players.txt")).trim());
		h.run("join Ann").await("Ann can't join: banned");
	}

	@Test
	void spamRuleCountsStrikesInTheWindowAndHonoursExemptions() throws Exception {
		// This Harness setUp makes no plugin folder, so it is created before seeding the offence
		// list.
		Files.createDirectories(Path.of("plugins/STABReloaded"));
		Files.writeString(Path.of(OFFENCES), "Bex\r\n");
		// Four sends under the trigger, Opal is an op, Kex holds stab.exemptKick, and Bex holds
		// stab.exemptBan while already on the list.
		h.start().run("join Slo", "join Four", "join Opal", "op Opal", "join Kex", "perm Kex stab.exemptKick", "join Bex",
				"perm Bex stab.exemptBan");
		h.run(chats("Four", 4)).run(chats("Opal", 6)).run(chats("Kex", 6)).run(chats("Bex", 6));
		// One message a second from Slo never builds up to a strike.
		for (int i = 0; i < 5; i++) {
			h.run("chat Slo slow " + i);
			Thread.sleep(1000);
		}
		h.await("[kick Bex] Kicked for spamming!");
		// Only Bex is kicked, and the zero BANNED count shows that exemptBan spared the ban but
		// not the kick.
		assertEquals(1, h.count("[kick"), h.output());
		assertEquals(0, h.count("BANNED"));
		// Five more from Four, now within one window, do kick him.
		h.run(chats("Four", 5)).await("[kick Four] Kicked for spamming!");
	}

	@Test
	void stabCommandsShowListsAndChangeOffencesAndBans() throws Exception {
		Files.createDirectories(Path.of("plugins/STABReloaded"));
		Files.writeString(Path.of(OFFENCES), "Carl\r\nDave\r\n");
		Files.writeString(Path.of("banned-players.txt"), "Dave\n");
		h.start().run("join Ed", "perm Ed stab.exempt", "stab", "stab version", "stab help", "stab list offenders",
				"stab list exempt");
		String out = h.output();
		assertTrue(out.contains("[console] &b[STAB]&c Type /stab help for available commands"));
		assertTrue(out.contains("[console] &b[STAB-Reloaded]&cVers: Alpha1&a[ONLINE]"));
		assertTrue(out.contains("[console] &a/stab ro <player>&d Removes offence from player"));
		assertTrue(out.contains("[console] &aCarl\n") && out.contains("[console] &cDave\n"), "green warned, red banned");
		assertTrue(out.contains("========Exempt Players========\n[console] &aEd\n"));

		h.run("stab ro Carl").await("[console] &aCarl was removed from the Offencelist!");
		assertEquals("Dave\r\n", Files.readString(Path.of(OFFENCES)));
		h.run("stab unban Dave").await("[console] &a[Dave] was unbanned successfully!");
		h.run("stab removeall confirm").await("All players have been removed from the Offencelist!");
		assertEquals("", Files.readString(Path.of(OFFENCES)));
	}

	@Test
	void stabCommandsRefuseBadInputAndSendersWithoutRights() throws Exception {
		Files.createDirectories(Path.of("plugins/STABReloaded"));
		Files.writeString(Path.of(OFFENCES), "Ab\r\n");
		Files.writeString(Path.of("banned-players.txt"), "Ab\n");
		// Joe lacks rights; the Ab names are too short; bare ro, unban, removeall and list lack
		// their arguments.
		h.start().run("join Joe", "cmd Joe /stab removeall confirm", "stab ro Ab", "stab unban Ab", "stab ro", "stab unban",
				"stab removeall", "stab list");
		h.await("[to Joe] &cYou do not have permission to do that.");
		assertEquals(2, h.count("Player name MUST be longer than 2 characters."));
		assertEquals(2, h.count("You MUST specify a player name."));
		h.await("you must type 'confirm' after this command!").await("Please specify which list to view.");
		// Every refusal left the ban list and the offence list as they were seeded.
		assertEquals(0, h.count("unbanned"));
		assertEquals("Ab", Files.readString(Path.of("banned-players.txt")).trim());
		assertEquals("Ab\r\n", Files.readString(Path.of(OFFENCES)));
	}

	@Test
	void reloadLoadsTheJarAgainAndWarnsWhenItIsMissing() throws Exception {
		h.start().run("stab reload").await("[console] &aSTAB was reloaded successfully!");
		// A reload disables and enables the plugin, so the welcome banner appears twice.
		assertEquals(2, h.count("Welcome to STAB Reloaded"));
		h.run("stab version").await("Vers: Alpha1");
		h.run("join Ann").run(chats("Ann", 5)).await("[kick Ann] Kicked for spamming!");

		// With the jar renamed, reload cannot find it, leaves the plugin off, and stab becomes an
		// unknown command.
		Files.move(Path.of("plugins/STABReloaded.jar"), Path.of("plugins/STAB-renamed.jar"));
		h.run("stab reload").await("[WARNING] [STAB] Could not re-enable STAB-Reloaded! Was the plugin JAR file renamed?");
		h.run("stab version").await("[console] Unknown command.");
	}
}
