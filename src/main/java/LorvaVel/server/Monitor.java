/*
 * Entry point of the monitor. It reads a configuration file for a log file, a listener file and
 * two ports, then loads the listeners into the shared AkentiManager. Two servers each start a
 * MonitorHelper thread per accepted socket, with a GarbageCollector thread sweeping the shared
 * connectionsTable. Log connections are wrapped as BufferedConnection and applet connections as
 * Connection; MonitorHelper decides how to handle a socket by that type.
 */
package LorvaVel.server;

import LorvaVel.util.BufferedConnection;
import LorvaVel.util.Connection;
import LorvaVel.util.Display;
import LorvaVel.util.Server;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

//
// class Monitor
//
// Monitor is the master machine
// 1) Activate the logServer and appletServer
// 2) Start monitoring all the illegal operations from Akenti
//

public class Monitor {
	//
	//  List all the class variables
	//
	static Display  display = null;
	/**
	 * Maps a user id to its applet Connection. MonitorHelper threads write to it and the
	 * GarbageCollector removes entries from it.
	 */
	static Hashtable  connectionsTable = new Hashtable();
	/**
	 * Root dispatcher with an empty key; it holds every listener read from the key file, stored by
	 * event key.
	 */
	static AkentiManager manager = new AkentiManager("");
	// sleepingTime is in milliseconds - 1min
	static final int sleepingTime = 60*1000;
	//
	// Keep a unique ID for internal references of the Akenti Events
	//
	private static int id = 1;
	/**
	 * Synchronized so that concurrent MonitorHelper threads get distinct ids, counting up from 1.
	 */
	public static synchronized int getUniqueId() {
		return(id++);
	}
	//
	//  List all the instance variables
	//
	Server logServer = null; 
	Server appletServer = null;
	GarbageCollector collector = null; 
	public Server initLogServer (int logPort, int backlog) {
		logServer = new Server(logPort, backlog) {
			public void run() {
				while(true) {
					try {
						MonitorHelper t = new MonitorHelper();
						t.connection = new BufferedConnection(serverSocket.accept());
						System.err.println("NEW APACHE CONNECTION");
						(new Thread(t)).start();
					} 
					catch (IOException exo) {
							// Accept failures are written to the display and the loop keeps
							// accepting. main creates display before either server thread starts.
							Monitor.display.write(exo.toString());
					}
				}
			}
		};
		return(logServer);
	}
	public Server initAppletServer(int appletPort, int backlog) {
		appletServer = new Server(appletPort, backlog) {
			public void run() {
				while(true) {
					try {
						MonitorHelper t = new MonitorHelper();
						t.connection = new Connection(serverSocket.accept());
						System.err.println("NEW APPLET CONNECTION");
						(new Thread(t)).start();
					} 
					catch (IOException exo) {
							Monitor.display.write(exo.toString());
					}
				}
			}
		};
		return(appletServer);
	}
	public static void main(String argv[]){
		int portPos=3;
		int appletPortPos=2;
		int keyPos=1;
		int logPos=0;
		String configValues[] = null;
		String keyFile = null;
		String logFile = null;
		int port = -1, appletPort=-1;
		// The order here must match logPos, keyPos, appletPortPos and portPos, since ReadConfig
		// returns values by index.
		String params[] = {	"MonitorLogFile",
							"MonitorKeyFile", 
							"MonitorAppletPort", "MonitorPort"};
		// Exactly one argument, the configuration file path, is accepted.
		if(argv.length != 1) {
			System.err.println("need a configuration file");
			System.exit(1);
		}
		System.err.println("Setting default Parameters....");
		try {
            configValues = ConfigSetup.ReadConfig(argv[0], params);
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			System.exit(1);
		}
        if(configValues[logPos] == null) {
            System.err.println("Akenti configuration file failed to specify MonitorLogFile");
            System.exit(1);
        }
		logFile = configValues[logPos];
        if(configValues[keyPos] == null) {
            System.err.println("Akenti configuration file failed to specify MonitorKeyFile");
            System.exit(1);
        }
        keyFile = configValues[keyPos];
        if(configValues[appletPortPos] == null) {
            System.err.println("Akenti configuration file failed to specify MonitorAppletPort");
            System.exit(1);
        }
        appletPort = Integer.parseInt(configValues[appletPortPos]);
        if(configValues[portPos] == null) {
            System.err.println("Akenti configuration file failed to specify MonitorPort");
            System.exit(1);
        }

        port = Integer.parseInt(configValues[portPos]);
		Monitor monitor = new Monitor();
		// Both servers are built with a backlog of 30 and only started after the listeners,
		// display and collector are ready.
		Server logServer = monitor.initLogServer(port,30);

		logServer.setName("Log Server");
		Server appletServer = monitor.initAppletServer(appletPort,30);
		appletServer.setName("Applet Server");
		// read listener options from file
		try {
			LoadAkentiListeners l = new LoadAkentiListeners(keyFile);
			// Listeners must be in the manager before any log connection is dispatched through it.
			l.load(manager);
			System.err.println(manager);
			display = new Display(new File(logFile));
			logServer.init();
			System.err.println(logServer);
			appletServer.init();
			System.err.println(appletServer);
			monitor.collector = new GarbageCollector(connectionsTable,sleepingTime);
			(new Thread(monitor.collector)).start();
			System.err.println("\ncollector is ready");
		} 
		catch (IOException exo) {
			System.err.println(exo);
			System.exit(1);
		}
		(new Thread(logServer)).start();
		appletServer.run();
	}
}
