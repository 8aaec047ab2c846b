/*
 * Declares one callback receiving a result object and a string naming its source.
 */
package callback;

public interface ResultCallback {
    void onResult(Object result, String from);
}
