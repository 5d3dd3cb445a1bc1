package me.blackburn.STAB;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

public class LogManipulation {

	/**
	 * Appends text as one CRLF-ended line, creating the file when it is missing. A write failure
	 * is logged, not thrown, since callers such as Builder have no try around it.
	 */
	public static void appendToFile(File file, String text) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
			writer.write(text + "\r\n");
			writer.close();
		} catch (IOException e) {
			Logger.getLogger("Minecraft").warning("[STAB] Could not write to " + file + ": " + e);
		}
	}
}
