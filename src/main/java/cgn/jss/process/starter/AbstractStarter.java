package cgn.jss.process.starter;

import cgn.csta.configdbclient.server.ReloadComponentStarter;

/**
 * An abstract {@link StarterIF starter}. Subclasses need only to start and stop their individual components
 * 
 */
public abstract class AbstractStarter implements StarterIF
{
    ReloadComponentStarter reloadComponentStarter = new ReloadComponentStarter();

    /** {@inheritDoc} */
    @Override
    public final void start()
    {
        // The reload component starts before the subclass components, so the listener port is
        // available by the time startProcess runs; a failure here means startProcess is never
        // called.
        reloadComponentStarter.start();
        startProcess();
    }

    /** {@inheritDoc} */
    @Override
    public final void stop()
    {
        // Stop runs in the same order as start, so subclass components keep running briefly after
        // the reload component is stopped.
        reloadComponentStarter.stop();
        stopProcess();
    }

    /** {@inheritDoc} */
    public int getListenerPort()
    {
        return reloadComponentStarter.getPort();
    }

    /** Start all components needed for this application */
    protected abstract void startProcess();

    /** Stop all components needed for this application */
    protected abstract void stopProcess();
}
