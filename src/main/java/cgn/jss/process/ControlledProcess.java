/*
 * Hosts one managed process. main parses "-start <starter class> -name <name>", sets up log4j,
 * creates the StarterIF by reflection and hands it to run. run starts the starter, opens a socket
 * listener, registers with the PC and waits until shutdown is requested; it then unregisters,
 * stops the starter and closes the listener. A PC_SHUTDOWN message reaching handleMessage sets the
 * volatile shouldStop flag, which links the listener side to the run loop. main must set the
 * static logger before any other method logs.
 */
package cgn.jss.process;

import cgn.csta.configdbclient.Log4jLoader;
import cgn.csta.proto.jss.PCMessageClient;
import cgn.csta.proto.server.ConnectionRegisterable;
import cgn.csta.proto.server.MessageHandler;
import cgn.csta.proto.server.SocketClient;
import cgn.csta.proto.server.SocketServer;
import cgn.jss.process.starter.StarterIF;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Provides controlling of the process.
 */
public class ControlledProcess implements ConnectionRegisterable, MessageHandler<PCMessage.PCM> {

    /** logger */
    private static Logger logger = null;

    /** starter */
    private final StarterIF starter;

    /** process name */
    private final String name;

    /** pb-server */
    private SocketServer pbServer = null;

    /**
     * Constructor. 
     * @param starter starter
     * @param name process name
     */
    public ControlledProcess(StarterIF starter, String name) {
        this.starter = starter;
        this.name = name;
    }

    /**
     * Run the process.
     * Calls starter.start(),
     * then starts listener for PB-connect,
     * then enters main loop waiting for stop.
     * After stop called, unregisters itself on PC,
     * calls starter.stop() and exits.
     */
    public void run() {
        // Order matters: the starter has fully started before the listener opens and before
        // registration, so the PC learns of the process only after starter.start has returned.
        logger.debug("run(): enter.");
        starter.start();
        logger.debug("run(): start finished.");
        // The requested port comes from the cgn.jss.process.ClientPort property; the port actually
        // bound is read back from pbServer, and that value is what sendRegister reports.
        pbServer = new SocketServer(getMyPort(), this, PCMessage.PCM.class);
        pbServer.start();
        try {
        	// Short pause after starting the listener before its port is read for the log line and
        	// for registration; an interrupt just ends the pause.
        	Thread.sleep(100);
        } catch (InterruptedException ie) {}
        logger.debug("run(): listener started on port " + getMyPort() + " (" + pbServer.getPort() + ").");

        // main loop
        boolean regSent = false;
        // Registration is retried once per outer pass until sendRegister returns true. Each pass
        // waits up to ten one-second sleeps and checks shouldStop every second, so a stop request
        // is noticed within about a second.
        while (!shouldStop) {
            if (!regSent) {
                logger.debug("run(): sending register to PC.");
                regSent = sendRegister();
            }
            for (int i=0; i<10 && !shouldStop; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    logger.error("ControlledProcess(): mainLoop interrupted: ", e);
                    // The break only leaves the inner sleep loop; the outer loop keeps running
                    // until shouldStop is set.
                    break;
                }
            }
        }

        // try to unregister 10 times
        logger.debug("run(): main loop finished, preparing for shutdown.");
        // regSent is inverted to mean "no unregister needed": if registration never succeeded it
        // becomes true and the unregister loop is skipped; if it succeeded it becomes false and up
        // to 10 attempts are made, stopping at the first that returns true.
        regSent = !regSent;
        for (int unregCounter=10; !regSent&&unregCounter>0; unregCounter--) {
            logger.debug("run(): sending unregister to PC.");
            regSent = sendUnregister();
        }

        logger.debug("run(): stop.");
        // The starter is stopped while the listener is still open; the listener is closed only
        // afterward.
        starter.stop();
        logger.debug("run(): stop listening.");
        pbServer.stopListening();
        pbServer = null;

        logger.debug("run(): exit.");

    }

    /**
     * Written by stopSmoothly, which handleMessage calls on an accepted shutdown, and polled by
     * run; volatile makes the write visible to the run thread.
     */
    private volatile boolean shouldStop = false;

    /**
     * Stop the process smoothly.
     */
    public void stopSmoothly() {
        shouldStop = true;
    }

    /**
     * Reads the PC's port from cgn.jss.process.ServerPort. An unparsable value is logged and 9912
     * is used, so "abc" gives 9912.
     */
    private int getPCPort() {
        String pv = System.getProperty("cgn.jss.process.ServerPort", "9912");
        int sp = 9912;
        try {
            sp = Integer.parseInt(pv);
        } catch (NumberFormatException nfe) {
            logger.error("getPCPort(): invalid ServerPort ('" + pv + "'). ", nfe);
        }
        return sp;
    }

    /**
     * Same scheme for this process's own listen port, which defaults to 0 when the ClientPort
     * property is unset or unparsable.
     */
    private int getMyPort() {
        String pv = System.getProperty("cgn.jss.process.ClientPort", "0");
        int cp = 0;
        try {
            cp = Integer.parseInt(pv);
        } catch (NumberFormatException nfe) {
            logger.error("getPCPort(): invalid ClientPort ('" + pv + "'). ", nfe);
        }
        return cp;
    }

    /**
     * Builds a PC_REGISTER_PROCESS message with the name, the bound listener port (-1 without a
     * listener), the pid and the starter's admin port. It returns the send result, and run retries
     * while this is false.
     */
    private boolean sendRegister() {

        int port = -1;
        if (pbServer != null) {
            port = pbServer.getPort();
        } else {
            logger.error("sendRegister(): no pbserver!");
        }

        int pid = -1;
        // The runtime name usually has the form "pid@host", so "4321@box" gives pid 4321; any
        // other shape, or a non-numeric first part, leaves pid at -1.
        String[] sn = ManagementFactory.getRuntimeMXBean().getName().split("@");
        if (sn.length == 2) {
            try {
                pid = Integer.parseInt(sn[0]);
            } catch (NumberFormatException e) {
                ;
            }
        }

        int adminPort = starter.getListenerPort();
    	logger.info("registering adminport: " + adminPort);

        PCMessage.Register register = PCMessage.Register.newBuilder()
                .setProcessName(name)
                .setPort(port)
                .setPid(pid)
                .setAdminPort(adminPort)
                .build();

        PCMessage.PCM pcm = PCMessage.PCM.newBuilder()
                .setMessageType(PCMessage.MessageType.PC_REGISTER_PROCESS)
                .setRegister(register)
                .build();

        return new PCMessageClient(getPCPort()).sendReqToPC(pcm);

    }

    /**
     * Only the process name identifies what the PC should drop; the boolean result drives run's
     * loop of up to 10 attempts.
     */
    private boolean sendUnregister() {

        PCMessage.Unregister unregister = PCMessage.Unregister.newBuilder()
                .setProcessName(name)
                .build();

        PCMessage.PCM pcm = PCMessage.PCM.newBuilder()
                .setMessageType(PCMessage.MessageType.PC_UNREGISTER_PROCESS)
                .setUnregister(unregister)
                .build();

        return new PCMessageClient(getPCPort()).sendReqToPC(pcm);

    }

    // pb connections (connected to this process)
    private final LinkedList<SocketClient> pbConnections = new LinkedList<SocketClient>();

    /*
     * ConnectionRegisterable
     */
    public void addConnection(SocketClient sc) {
        synchronized (pbConnections) {
            pbConnections.add(sc);
        }
    }

    public void removeConnection(SocketClient sc) {
        synchronized (pbConnections) {
            pbConnections.remove(sc);
        }
    }

    public int getNumber() {
        return pbConnections.size();
    }

    /**
     * {@inheritDoc}
     */
    public PCMessage.PCM handleMessage(PCMessage.PCM req) {
        PCMessage.PCM rv = null;
        switch (req.getMessageType()) {
            case PC_SHUTDOWN:
                rv = generateShutdownResponse(req);
                break;
        }
        return rv;
    }

    /* private methods */

    private PCMessage.PCM generateStatusResponse(PCMessage.Ack ack) {
        return PCMessage.PCM.newBuilder().clear()
                .setMessageType(PCMessage.MessageType.PC_ACK)
                .setAck(ack)
                .build();
    }

    /**
     * Answers ACK_NOK when the request carries no shutdown payload or names another process; a
     * null own name accepts any name. On success it sets shouldStop and answers ACK_OK at once, so
     * run winds down afterward.
     */
    private PCMessage.PCM generateShutdownResponse(PCMessage.PCM req) {
        if (!req.hasShutdown()) {
            return generateStatusResponse(PCMessage.Ack.ACK_NOK);
        }
        if (name != null && !name.equals(req.getShutdown().getProcessName())) {
            return generateStatusResponse(PCMessage.Ack.ACK_NOK);
        }
        this.stopSmoothly();
        return generateStatusResponse(PCMessage.Ack.ACK_OK);
    }

    /**
     * write error to the output and to the log file.
     */
    public static void writeError(String errorStr) {
        writeError(errorStr, null);
    }

    /**
     * write error to the output and to the log file, with throwable.
     */
    public static void writeError(String errorStr, Throwable t) {
        // With a Throwable, only its message goes to stdout, while the log gets the full stack
        // trace. This relies on main having already set logger.
        if (t == null) {
            System.out.println(errorStr);
            logger.error(errorStr);
        } else {
            System.out.println(errorStr + "(Throwable: " + t.getMessage() + ")");
            logger.error(errorStr, t);
        }
    }
    
    
    /**
     * Logs the whole thread tree: it climbs from the current thread's group to the root group and
     * visits that group recursively.
     */
    private static void listThreads() {
		Thread thread = Thread.currentThread();
		ThreadGroup root = thread.getThreadGroup().getParent();
		//get the root thread group
		while (root.getParent() != null) {
		    root = root.getParent();
		}
		visit(root, 0);

	}

	private static void visit(ThreadGroup group, int level){
		String indent = "";
		for (int i = 0; i < level; i++) {
			indent += "  ";
		}
	    //print out info for this thread group
		logger.info(indent + "Group:" + group.getName() + "[" + group + "]");
	    indent += "  ";
	
	    //Get all threads and print out info
	    int numThreads = group.activeCount();
	    // activeCount is only an estimate, so the array is sized at twice that count. enumerate
	    // returns how many slots were actually filled, and false limits it to this group, leaving
	    // subgroups to the recursion below.
	    Thread[] threads = new Thread[numThreads*2];
	    numThreads = group.enumerate(threads, false);
	    for (int i=0; i<numThreads; i++) {
	    	Thread thread = threads[i];
			logger.info(indent + "Thread:" + thread.getName() + "[" + thread + "]" + ", daemon: " + thread.isDaemon());
	    }
	
	    //Get all subgroups from this group and recursively call this function
	    int numGroups = group.activeGroupCount();
	    ThreadGroup[] groups = new ThreadGroup[numGroups*2];
	    numGroups = group.enumerate(groups, false);
	    for (int i=0; i<numGroups; i++) {
	    	visit(groups[i], level+1);
	    }
	}
	
	/**
     * The main method.
     * Starts process.
     */
    public static void main(String[] args)  {
    	try {
	        String fileSep = System.getProperty("file.separator");

	        // Parameters check.
	        boolean hasParams = true;
	
	        // Expected form is "-start <starter class> -name <process name>", for example "-start
	        // cgn.jss.process.Dummy -name dummy"; any other count or flag order marks the
	        // parameters as wrong.
	        if (args.length != 4
	                || !"-start".equals(args[0])
	                || !"-name".equals(args[2]))
	        {
	            hasParams = false;
	        }

	        // Log4j.
	        String process = hasParams ? args[3] : "global";
	        System.setProperty("jss_process", process);
	        logger = Logger.getLogger(ControlledProcess.class);
	        logger.info("Start " + process + " process");
	        // Log4j properties loader.
	        // loads log4j properties for every process but configdb
	        if (!process.equals("configdb")) {
	        	Log4jLoader.getInstance("jss").loadLog4jProperties();
	        }
	
	        System.setProperty("libsqlitejdbc", System.getProperty("user.dir") + fileSep + "lib" + fileSep + "libsqlitejdbc.lib");
	
	        if (!hasParams) {
	            writeError("Wrong parameters.");
	            System.exit(1);
	        }
	
	        /*
	         * Starter class
	         */
	        Class<?> c = null;
	        try {
	            c = Class.forName(args[1]);
	        } catch (ClassNotFoundException ex) {
	            writeError("Class '" + args[1] + "' not found.");
	            System.exit(2);
	        }
	        // getInterfaces lists only interfaces the class declares itself, so a starter that
	        // gets StarterIF only through a superclass exits with code 3.
	        Class<?>[] interfaces = c.getInterfaces();
	        Class infClass = null;
	        for (Class<?> ci : interfaces) {
	            String cicn = ci.getCanonicalName();
	            if (cicn != null
	                    && cicn.equals("cgn.jss.process.starter.StarterIF")) {
	                infClass = ci;
	            }
	        }
	        if (infClass == null) {
	            writeError("Class '" + args[1] + "' doesn't implement StarterIF interface!");
	            System.exit(3);
	        }
	
	        ControlledProcess cp = null;
	        try {
	            // The starter needs a public no-argument constructor. run blocks for the whole
	            // life of the process, and each reflection failure maps to its own exit code, 4 to
	            // 8.
	            Constructor<?> cons = c.getConstructor();
	            StarterIF inst = (StarterIF)cons.newInstance();
	            logger.info("main(): Starting an instance of " + args[1]);
	            cp = new ControlledProcess(inst, args[3]);
	            cp.run();
	            logger.info("main(): Exiting from the run of " + args[1]);
	            // Logs the threads still alive after run returns, with their daemon flags.
	            listThreads();
	        } catch (NoSuchMethodException ex) {
	            writeError("No constructor found for class '" + args[1] + "'!");
	            System.exit(4);
	        } catch (InstantiationException ex) {
	            writeError("InstantiationException for class '" + args[1] + "'!");
	            System.exit(5);
	        } catch (IllegalAccessException ex) {
	            writeError("IllegalAccessException for class '" + args[1] + "'!");
	            System.exit(6);
	        } catch (InvocationTargetException ex) {
	            writeError("InvocationTargetException for class '" + args[1] + "'!");
	            System.exit(7);
	        } catch (ClassCastException e) {
	            writeError("ClassCastException for class '" + args[1] + "'!");
	            System.exit(8);
	        }
    	} catch (RuntimeException t) {
    		// log the exception before rethrowing it
    		logger.error("", t);
    		throw t;
    	}
    }

}
