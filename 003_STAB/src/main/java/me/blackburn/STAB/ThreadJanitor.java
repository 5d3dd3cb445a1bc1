/*
 * Evicts stale builder entries on a background thread named TJanitor started by the constructor.
 * Each pass walks the shared builders table, removes every builder whose updateTime is below
 * current Unix seconds minus 900000, and forces a garbage collection after each removal, then
 * sleeps 60 seconds; setting stopJanitor ends the loop after the current sleep.
 */
package me.blackburn.STAB;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

//Thread_Janitor
//Periodically removes inactive Builders from the builders table.
public class ThreadJanitor implements Runnable {

	private Main plugin;
	public boolean stopJanitor = false;
	
	public ThreadJanitor(Main instance) {
		plugin = instance;
		stopJanitor = false;
		Thread janitor = new Thread(this, "TJanitor");
		janitor.start();
	}

	public void run() {
		plugin.log.info("[STAB] Starting ThreadJanitor...");
		while(!stopJanitor) {
			Enumeration<Builder> enumeration = plugin.playerListener.builders.elements();
			while(enumeration.hasMoreElements()) {
				Builder builder = enumeration.nextElement();
				if(builder.updateTime < (System.currentTimeMillis() / 1000L) - 900000) {
					// Entries are keyed by player name, so removal goes through the builder's
					// player.
					plugin.playerListener.builders.remove(builder.getPlayer().getName());
					gc();
				}
			}
			try {
				Thread.sleep(60000); // 60 seconds
			} catch (InterruptedException e) { }
		}
	}

	/**
	 * Blocks until the collector has cleared a weak reference to a throwaway object, proving a
	 * collection ran; System.gc repeats because one call need not collect.
	 */
	public static void gc() {
		Object obj = new Object();
	    WeakReference<Object> ref = new WeakReference<Object>(obj);
	    obj = null;
	    while(ref.get() != null) {
	          System.gc();
	    }
	}
}
