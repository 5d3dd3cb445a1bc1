/*
 * Checks a remote version file against the built-in version string and can fetch and load a newer
 * plugin jar. checkForUpdates reads the first line into updVers and returns 0 when current or
 * unreadable, 1 when newer with auto update off, or 2 after autoUpdater ran. autoUpdater and
 * showUpdateDialog both build names from updVers, so checkForUpdates must have set it first.
 */
package me.blackburn.STAB;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.swing.JOptionPane;

import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.UnknownDependencyException;

/* Auto Updater Class */
public class Updater {
	public String updVers;
	private BufferedReader in;
	Main plugin;

	public Updater(Main instance) {
		plugin = instance;
	}

	public int checkForUpdates() {
		try {
			URL url = new URL("http://www.updates.example/STAB/version.txt");
			in = new BufferedReader(new InputStreamReader(url.openStream()));
			updVers = in.readLine();
			in.close();
			// A reply counts only when present and under 7 characters after trimming; any line
			// containing the built-in version is current, e.g. 2.1.0r, while 2.2.0 takes the
			// update branch.
			if (updVers != null && (updVers = updVers.trim()).length() < 7) {
				if(updVers.equalsIgnoreCase("2.1.0r") || updVers.contains("2.1.0r")) {
					plugin.log.info("** =============  [STAB] is up to date!  =============  **");
				} else { //We might have an update...
					plugin.log.info(">>>>>>>>>> A NEW VERSION OF STAB IS AVAILABLE! <<<<<<<<<<<" + updVers);
					if(plugin.config.getBoolean("autoUpdateSTAB")) {
						autoUpdater();
						return 2;
					}
					return 1;
				}
			} else {
				plugin.log.info(">> Unable to check version.. Is the update server down? <<");
			}
			if (in != null) in.close();
		} catch (MalformedURLException e) {
			plugin.log.info(">>         <ERR>Could not connect to update server!     <<");
		} catch (IOException e) {
			plugin.log.info(">>         <ERR>Could not connect to update server!     <<");
		}
		return 0;
	}

	public void autoUpdater() {
		plugin.log.info("**********************************************************");
		plugin.log.info("** ============= >  STAB AutoUpdater  < ==============  **");
		plugin.log.info("**********************************************************");
		plugin.log.info("** ============= >  Downloading latest version...       **");
		plugin.log.info("** ============= >  Disabling STAB...                   **");
		// The running plugin is disabled before downloading; existing jars are only marked for
		// deletion at JVM exit, and the new one is written as plugins/STAB plus updVers plus .jar.
		plugin.getPluginLoader().disablePlugin(plugin);
		try {
			BufferedInputStream in = new BufferedInputStream(new URL("http://updates.example/STAB/versions/v" + updVers + "/STAB.jar").openStream());
			File stabFile = new File("plugins" + File.separator + "STAB" + "2.1.0r" + ".jar");
			File legacyStabFile = new File("plugins/STAB.jar");
			if(stabFile.exists()) stabFile.deleteOnExit();
			if(legacyStabFile.exists()) legacyStabFile.deleteOnExit();
			Thread.sleep(1000);
			FileOutputStream fos = new FileOutputStream(new File("plugins/STAB" + updVers + ".jar"));
			byte[] data = new byte[512];
			int count;
			// Copies in 512 byte chunks, writing only count bytes from each read since the last
			// read is usually short.
			while ((count = in.read(data, 0, 512)) != -1) {
				fos.write(data, 0, count);
			}
			fos.close();
			in.close();
			plugin.log.info("** ============= >  Done! Re-enabling STAB!             **");
			if(stabFile.exists()) stabFile.deleteOnExit();
			if(legacyStabFile.exists()) legacyStabFile.deleteOnExit();
			// Loads and enables the newly written jar; a load or download failure is printed and
			// leaves the plugin disabled.
			plugin.getServer().getPluginManager().enablePlugin(plugin.getPluginLoader().loadPlugin(new File("plugins/STAB" + updVers + ".jar")));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {

		} catch (UnknownDependencyException e) {
			e.printStackTrace();
		} catch (InvalidPluginException e) {
			e.printStackTrace();
		}
		plugin.log.info("** DELETE ALL OLD VERSIONS OF STAB FROM /PLUGINS FOLDER **");
		plugin.log.info("**********************************************************");
	}

	public void showUpdateDialog(ConfigFile config) {
		// Shows a modal Swing yes/no prompt only while showUpdateDialog is true. Yes opens the
		// download page for updVers in the default browser; any other answer, closing the window
		// included, sets the flag false and rewrites the config through create, so the prompt
		// never returns.
		if(config.getBoolean("showUpdateDialog")) {
			int selection = JOptionPane.showConfirmDialog(null, "New [STAB] Version " + updVers + "! \n YES to open browser.    NO to never see this dialog again","Update!",JOptionPane.YES_NO_OPTION);
			if(selection == JOptionPane.YES_OPTION) {
				/* Open the download page in the default browser */
				try {
					String webpage = "http://api.adf.ly/api.php?key=YOUR_ADFLY_KEY&uid=YOUR_ADFLY_UID&advert_type=int&domain=adf.ly&url=http://updates.example/STAB/versions/v" + updVers + "/STAB.zip";
					Desktop.getDesktop().browse(URI.create(webpage));
				} catch (IOException e) {
					//Unable to open default browser
				} 
			} else {
				config.setBoolean("showUpdateDialog", false);
				config.create();
			}
		}
	}
}
