/*
 * Runs a single-client remote console over a TCP socket that exchanges serialized Java objects.
 * startServer spins a background thread that repeatedly calls waitForConnection; each accepted
 * client must first send the uppercase hex SHA-1 of the configured RCONpass, and on success
 * processConnection loops sending a status snapshot and reading one prompt per cycle until the
 * client says BYE! or the link fails. The socket, streams and stop flag are instance fields shared
 * by these methods, so only one client is served at a time and closeConnection releases that
 * client's resources.
 */
package me.blackburn.STAB;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class Server {
	protected ServerSocket server;
    protected Socket connection;
    private ObjectInputStream input;
    private ObjectOutputStream output;
    private Thread thread;
    /**
     * Checked before each accept and at the end of each session cycle.
     */
    private boolean pleaseStop = false;
    Main main;
    
    /* Define the port number that the Server should listen on 
     * 1 equals 1 client, no multiple connections. */
    public Server(Main instance, int port) {
    	main = instance;
    	if(main.config.getBoolean("allowRCON")) {
	        try{
	            // A backlog of 1 queues at most one pending connection; if binding fails the error
	            // is only logged and server stays null.
	            server = new ServerSocket(port, 1);
	            //Allow socket address reuse
	            server.setReuseAddress(true);
	            if(main.log != null) {
	            	main.log.info("[STAB rCON] running on port: " + server.getLocalPort());
	            }
	        } catch(Exception e){
	        	if(main.log != null) {
	        		main.log.info("[STAB rCON] <ERR> Unable to bind port: " + port + " but we will keep trying later.");
	            }
	        }
    	}
    }

	/* Start listening for connections
     * on a background thread. */
    public void startServer(){
    	if(main.config.getBoolean("allowRCON")) {
	    	// Resetting the flag lets a restart after a stop run the accept loop again; nothing
	    	// starts unless allowRCON is true.
	    	pleaseStop = false;
	    	thread = new Thread(new Runnable() {
	            public void run() {
	                // Any exception escaping waitForConnection, such as a failed accept, ends this
	                // loop silently.
	                try {
	                    while(!pleaseStop) waitForConnection();
	                }
	                catch(Exception e) { }
	            }
	        });
	        thread.start();
    	}	
    }
	    
    /* Wait for a connection.  This method blocks
     * until a client connects. */
    public void waitForConnection() throws IOException {
    	connection = server.accept();
    	connection.setSoLinger(true, 10000);
    	// After 100 seconds without client data, readObject throws an IOException, which ends the
    	// session in processConnection.
    	connection.setSoTimeout(100000); /* 100 second timout */    	
    	// Output is created and flushed before input because the ObjectInputStream constructor
    	// blocks reading the peer's stream header; if both sides opened input first they would
    	// wait on each other.
    	output = new ObjectOutputStream(connection.getOutputStream());
        output.flush();
        input = new ObjectInputStream(connection.getInputStream()) {
        	@Override
        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        		// Only java.lang.String descriptors resolve; any other class, arrays included,
        		// raises InvalidClassException, which ends the handshake or session.
        		if (!String.class.getName().equals(desc.getName())) {
        			throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
        		}
        		return super.resolveClass(desc);
        	}

        	@Override
        	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        		// Dynamic proxy classes are always refused.
        		throw new InvalidClassException("Unexpected proxy class in stream");
        	}
        };
        // substring(1) drops the leading slash InetAddress.toString prints when no host name is
        // set.
        main.log.info("[STAB rCON] Recieved connection from: " + connection.getInetAddress().toString().substring(1));
        //GO Server Authentication
        try {
        	// The first object must equal SHA-1 of RCONpass as uppercase hex, two digits per byte.
        	// A match answers OK and enters the session; otherwise FAIL is sent and the socket
        	// closed. Any exception during this handshake also closes without the in-game
        	// disconnect broadcast.
        	String in = input.readObject().toString();
            //Check connections password!
            if(in.equals(byteArrayToHexString(computeHash(main.config.getString("RCONpass"))))) {
            	main.log.info("[STAB rCON] Auth: SUCCESS!");
            	sendData("OK");
            	main.bukkit.broadcastMessage(ChatColor.AQUA + "[STAB rCON]" + ChatColor.GREEN + " has connected!");
            	processConnection();
            } else {
            	sendData("FAIL");
            	main.log.info("[STAB rCON] Auth: FAIL!");
            	closeConnection(false);
            }
		} catch (Exception e) {
			closeConnection(false);
		}
    	
    }
	    
    /* The process connection method does the majority of the work with
     * interacting with the client about requesting information. */
    public void processConnection() {
    	String message = "";
    	// Each cycle sends, in this order, server name, MOTD, a String[] of online names, one chat
    	// line or NoChat, online count and max players, then blocks for one prompt; the client
    	// must read in the same order.
    	while (true){
	    	try{
            	sendData(main.bukkit.getServerName());
            	sendData(main.getMotd());
            	Player[] list = main.bukkit.getOnlinePlayers();
            	String[] strs = new String[list.length];
            	for (int i = 0; i < list.length; i++){
            		strs[i] = list[i].getName();
            	}
            	sendData(strs);
            	if(!main.playerListener.chatLog.isEmpty()){
					// chatLog serves as a queue: the oldest entry is sent and removed, so a
					// backlog drains one line per cycle.
					sendData(main.playerListener.chatLog.firstElement());
					main.playerListener.chatLog.remove(0);
				} else {
					sendData("NoChat");
				}
            	sendData(main.bukkit.getOnlinePlayers().length); /* INT */
            	sendData(main.bukkit.getMaxPlayers()); /* INT */
            	// BYE! ends the session; a prompt starting with > is broadcast and queued into
            	// chatLog so later cycles echo it back; one starting with ^ has two characters
            	// dropped before running as a console command, e.g. "^ say hi" runs "say hi".
            	// Other prompts are ignored.
            	message = (String) input.readObject(); /* Wait for prompt */
            	if(message.equals("BYE!")) break;
            	else if(message.startsWith(">")) { //SEND CHAT
            		message = message.substring(1);
            		//Send via chat
					main.playerListener.chatLog.add("[STAB rCON] " + message);
					main.bukkit.broadcastMessage(ChatColor.AQUA + "[STAB rCON] " + ChatColor.GOLD + message);
            	} else if(message.startsWith("^")) { //SEND Command
            		message = message.substring(2);
            		main.bukkit.dispatchCommand(main.bukkit.getConsoleSender(), message);
            	}
            	// Paces the loop; an interrupt only skips the pause.
            	Thread.sleep(100);
			} catch (InterruptedException ex) {
			} catch (ClassNotFoundException e) {
	            // invalid object received
	            e.printStackTrace();
	        } catch (IOException e) {
				//connection severed
				break;
			}
            // Leaves only when output is shut down and either a stop was requested or the socket
            // reports not connected.
            if ((pleaseStop || !connection.isConnected()) && connection.isOutputShutdown()) break;
        }
	    closeConnection(true);
    }
    
    /* Close the connection - release the resources... */
    public void closeConnection(boolean wasAuth) {
    	try {
    		//Make sure client knows we are closing the connection.
    		sendData("DISCONNECT");
    		if(wasAuth) main.bukkit.broadcastMessage(ChatColor.AQUA + "[STAB rCON]" + ChatColor.RED + " has disconnected!");
    		main.log.info("[STAB rCON] Closed Connection: " + connection.getInetAddress().toString());
            output.close();
            input.close();
            connection.close();
        }catch(IOException ioException) {
        }
    }
    
    public void sendData(String msg) {
        // A write failure closes the socket instead of throwing, so later sends fail too and the
        // next readObject ends the session; the log line appears only when that close itself
        // fails.
        try {
        	output.writeObject(msg);
            output.flush();
        }catch(Exception e) {
            try {
				connection.close();
			} catch (IOException e1) {
				main.log.info("[STAB rCON] <ERR> Unable to push data to stream! Closing connection...");
			}
        }
    }
    
    public void sendData(String[] msg) {
        try {
        	output.writeObject(msg);
            output.flush();
        }catch(Exception e) {
            try {
				connection.close();
			} catch (IOException e1) {
				main.log.info("[STAB rCON] <ERR> Unable to push data to stream! Closing connection...");
			}
        }
    }
    
    /**
     * Hashes the default-charset bytes of x with SHA-1, giving 20 bytes.
     */
    public static byte[] computeHash(String x) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-1");
        d.reset();
        d.update(x.getBytes());
        return d.digest();
    }
    
    public static String byteArrayToHexString(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
        // Masking with 0xff turns a negative byte such as -1 into 255; values under 16 get a
        // leading zero so each byte is exactly two digits, e.g. 10 becomes 0A after the final
        // uppercase.
        int v = b[i] & 0xff;
        if (v < 16) {
            sb.append('0');
            }
            sb.append(Integer.toHexString(v));
            }
        return sb.toString().toUpperCase();
    }
    
	public void sendData(int object) {
		try {
			// Integers travel as decimal strings, so the client reads them through the same String
			// path.
			output.writeObject(Integer.toString(object));
            output.flush();
		} catch (IOException e1) {
			main.log.info("[STAB rCON] <ERR> Unable to push data to stream! Closing connection...");
			try {
				connection.close();
			} catch (IOException e) { }
		}	
	}
}
