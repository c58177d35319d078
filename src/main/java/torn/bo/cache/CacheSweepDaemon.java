/*
 * Calls the module's sweepCachedData on a repeating Swing timer, every sweepDelay milliseconds
 * once started, while holding a lock object that callers can obtain through getLock to keep their
 * own work from overlapping a sweep.
 */
package torn.bo.cache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import torn.bo.DatabaseModule;

/**
 * A timer that periodically lets the module dispose unused
 * cached data
 */

public class CacheSweepDaemon implements ActionListener
{
    private Timer timer;
    private DatabaseModule module;
    private final Object lock = new Object();
    
    public CacheSweepDaemon(DatabaseModule module, int sweepDelay) 
    {
        this.module = module;
        // Swing timers repeat by default and run this listener on the event dispatch thread.
        this.timer = new Timer(sweepDelay, this);
    }
    
    
    public void start()
    {
        timer.start();
    }
    
    public void stop()
    {
        timer.stop();
    }
    
    public void actionPerformed(ActionEvent e) 
    {
        sweep();
    }

    private void sweep() 
    {
        synchronized(lock)
        {
            module.sweepCachedData();
        }
    }

    public Object getLock() 
    {
        return lock;    
    }
}
