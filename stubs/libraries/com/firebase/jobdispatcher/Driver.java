/* Stand-in for Firebase JobDispatcher's Driver interface (see FirebaseJobDispatcher). */
package com.firebase.jobdispatcher;

public interface Driver {
    void schedule(Job job);

    void cancel(String tag);

    void cancelAll();
}
