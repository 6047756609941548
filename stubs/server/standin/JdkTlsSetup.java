package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import javax.net.ssl.SSLContext;

/**
 * Part of the app server stand-in. Robolectric puts Conscrypt first among the security providers,
 * and the JDK's TLS stack, which the stand-in serves with, sets up its tables once per process
 * from the first provider that answers; Conscrypt lacks some of the curves it lists. Surefire runs
 * this listener before any test, so those tables are built from the JDK's own providers.
 */
public class JdkTlsSetup extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(null, null, null);
        ssl.createSSLEngine();
    }
}
