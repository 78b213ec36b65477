package cgn.jss.process.starter;

/**
 * An interface for the application starter. Its purpose is to start and stop all application relevant components.
 */
public interface StarterIF
{
    /**
     * Setup and start all components needed for this application
     */
    public void start();

    /**
     * Stop all components needed for this application
     */
    public void stop();

    /**
     * Get the listener port.
     * 
     * @return The listener port.
     */
    public int getListenerPort();
}
