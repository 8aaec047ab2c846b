/*
 * Holds one lazily created instance with a single int flag that starts at 1; reset and clear both
 * put it back to 1.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

/**
 * Process-wide switch for reporting timed-out API calls. While it is above zero, the network layer
 * hands each call that ends in a Volley TimeoutError to ApiTimeoutService.
 */
public class App {
    private static App instance;

    /** 1: report timeouts to the exception log, 0: do not. */
    private int timeoutServiceFlag = 1;

    /**
     * synchronized, so two threads calling it first at the same moment still share one instance.
     */
    public static synchronized App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    public int getTimeoutServiceFlag() {
        return timeoutServiceFlag;
    }

    public int getApiTimeoutRetries() {
        return timeoutServiceFlag;
    }

    /** Back to the state of a fresh start, used on logout. */
    public void reset() {
        timeoutServiceFlag = 1;
    }

    public void clear() {
        reset();
    }
}
