package me.blackburn.STAB;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Made for every chat line. With backupServerLogs on, a chat log grown past MBbeforeLogBackup
 * megabytes is moved to a dated backup in the Logs folder, and a new one is started with its
 * header line.
 */
public class Logging {

	public Logging(Main plugin, String message) {
		if (!plugin.config.getBoolean("backupServerLogs")
				|| plugin.chatFile.length() <= plugin.config.getInt("MBbeforeLogBackup") * 1024L * 1024L) {
			return;
		}
		File backup = new File(Main.mainDirectory + File.separator + "Logs" + File.separator
				+ new SimpleDateFormat("MMddyy-HHmmss").format(new Date()) + "-chatLogBackup.txt");
		plugin.log.info("[STAB] We've noticed that your ChatLog file has become exceptionally large....");
		if (plugin.chatFile.renameTo(backup)) {
			// recreates only the missing chat log, with its header line
			plugin.config.checkFileExistence(plugin.logFile, plugin.chatFile, plugin.offenceFile, plugin.whitelistFile,
					plugin.playerLog, plugin.mutelist);
			plugin.log.info("[STAB] Old chatlog can be found at: " + backup.getAbsolutePath());
		}
	}
}
