/*
 * Installs a process-wide handler for uncaught exceptions that logs the thread name, message and
 * stack trace. It then hands the exception to whatever default handler existed before install(),
 * or, if there was none, waits five seconds and exits with status 1. install() is guarded by a
 * flag, so repeated calls keep the first saved handler instead of chaining to itself.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.service.CLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/*
 Uncaught exception handler that logs the thread name and stack trace, then passes
 the exception on to the previous default handler or exits the process.
 */

public class CMTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CMTUncaughtExHandler";
    @SuppressWarnings("PMD.BeanMembersShouldSerialize")
    private static Thread.UncaughtExceptionHandler sDefaultUEH;

    private static boolean sInstalled;

    private CMTUncaughtExceptionHandler() {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        String threadName = "";
        String exMessage = "";

        if(thread != null) {
            threadName =  thread.getName();
        }

        if(ex != null) {
            StringWriter stringWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stringWriter));
            exMessage += " ex.message = " + ex.getMessage();
            exMessage += " stack =" + stringWriter.toString();
        }

        StringBuilder sb = new StringBuilder();
        String s = "Thread name = " + threadName + exMessage;
        // Copies s in 1000-character pieces; for a 2500-character s, i runs 0 to 2 and takes
        // [0,1000), [1000,2000) and [2000,2500), so sb ends up equal to s.
        for(int i=0;i<=s.length()/1000;i++) {
            int start = i * 1000;
            int end = (i + 1) * 1000;
            if(end > s.length()) end = s.length();
            sb.append(s.substring(start, end));
        }

        CLog.e(TAG,sb.toString());

        if (sDefaultUEH != null) {
            sDefaultUEH.uncaughtException(thread, ex);
        } else {
            // wait a little before exiting
            try {
                Thread.sleep(5000);
            }
            catch(InterruptedException e) {}

            System.exit(1);
        }
    }

    public synchronized static void install() {

        if(!sInstalled) {
            CLog.i(TAG, "installing handler");
            sDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CMTUncaughtExceptionHandler());
            sInstalled = true;
        }
    }

}
