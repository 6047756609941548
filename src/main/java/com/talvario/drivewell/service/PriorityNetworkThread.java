package com.talvario.drivewell.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.service.panic.PanicButtonManager;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This thread waits until it is woken up and then retries sending pending alerts while a network is available.
 */
public class PriorityNetworkThread extends Thread {
	/**
	 * Set by the receiver and read by run(); guarded by monitor. When true, the next wake-up waits
	 * 5 s before sending.
	 */
	private boolean networkChanged = false;
	/** receives intents with network changes */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.talvario.action.START_PRIORITY_NETWORK_THREAD")) {
                wakeUp();
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// give a 5 secs delay
				if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					// we have no network, so don't wake the thread
				} else {
					// The flag is set before wakeUp() so run() sees it once the await returns.
					synchronized (PriorityNetworkThread.this.monitor) {
						PriorityNetworkThread.this.networkChanged = true;
					}
                    wakeUp();
				}
			} else {
				// shouldn't be reachable - log and continue
				CLog.w("PriorityNetworkThread", "receiver got unknown action " + action);
			}
		}
	};
	/**
	 * monitor is this thread object, so synchronizing on it is the same as synchronized (this).
	 */
	final PriorityNetworkThread monitor = this;
	
	final Context context;
	final PanicButtonManager connectionState;
	final Configuration configuration;
	final ConnectionManager connectionManagers;

	
	/** lock used to waitOn */
    private final ReentrantLock lock;
 
    private final Condition condition;

    /** set by wakeUp() and cleared by run(); guarded by lock */
    private boolean wakeUpPending = false;

    /**
     * @param connectionState connection state to check each time we're awakened
     * @param configuration configuration
     */
    public PriorityNetworkThread(Context context, Configuration configuration, PanicButtonManager connectionState, ConnectionManager connectionManager){
        this.context = context;
        this.connectionState = connectionState;
        this.configuration = configuration;
        this.connectionManagers = connectionManager;
        this.lock = new ReentrantLock();
        this.condition = this.lock.newCondition();

        // register a receiver for network changes
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.START_PRIORITY_NETWORK_THREAD");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Local intents arrive through LocalBroadcastManager; system connectivity changes through the context.
		// unregisterReceiver() must be called to release it.
		LocalBroadcastManager.getInstance(this.context).registerReceiver(connectivityReceiver, filter);
		this.context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A true result keeps the retry loop in run() going; false ends it.
     */
    private boolean isStateReady(){
        return connectionState.sendPendingAlerts();
    }
    /**
     * wakes up the waiting thread
     */
    void wakeUp(){
        // Condition.signal requires holding the lock. The pending flag keeps a wake-up that
        // arrives while run() is not blocked in await().
        lock.lock();
        try{
            wakeUpPending = true;
            condition.signal();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void run(){
    	Thread.currentThread().setName("PriorityNetworkThread");

        try  {
            // Thread.interrupted() clears the flag. An interrupt during await or sleep throws
            // InterruptedException, which ends the loop below.
            while(!Thread.interrupted()){
                lock.lock();
                try{
                    // Blocks until wakeUp() signals; each pass handles one wake-up.
                    while (!wakeUpPending) {
                        condition.await();
                    }
                    wakeUpPending = false;
                }
                finally {
                    lock.unlock();
                }

                // The short delay applies only when a connectivity change caused the wake-up, not
                // the start intent.
                boolean doShortDelay = false;
                synchronized (this.monitor) {
                	doShortDelay = this.networkChanged;
                	this.networkChanged = false;
                }
                if (doShortDelay) {
                	// 5s delay before sending
                	sleep(5000l);
                }

                // if we woke the thread up from an Intent, and there is no network
                // then don't bother doing anything more in this thread
                if (connectionManagers.isAnyNetworkAvailable()) {

                    boolean isAlertDeliveredSuccessfully = isStateReady();

                    int numberOfRetries = 0;
                    // retry up to 6 times, 10s apart, while isStateReady() returns true
                    while (numberOfRetries < 6 && isAlertDeliveredSuccessfully){
                        sleep(10000);
                        isAlertDeliveredSuccessfully = isStateReady();
                        numberOfRetries++;
                    }

                }
            }
        }
        catch(InterruptedException e){
            // asked to quit
        }

        CLog.i("PriorityNetworkThread", "exiting network thread");
    }

	/**
	 * This only stops intent delivery; the thread keeps running until interrupted.
	 */
	public void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.connectivityReceiver);
		this.context.unregisterReceiver(this.connectivityReceiver);
	}

}
