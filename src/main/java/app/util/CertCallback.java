package app.util;

import com.android.volley.toolbox.HurlStack;

/**
 * Outcome of CertificateManager.checkCerts for one domain.
 */
public interface CertCallback {

    /**
     * Another check is still downloading certificates; the caller may ask again later.
     */
    void onBusy(String domain);

    /**
     * The certificates could not be prepared; msg is the user-facing text.
     */
    void onError(String domain, String msg);

    /**
     * The stack trusts the domain's certificates; requests to the domain go through it.
     */
    void onReady(String domain, HurlStack stack);
}
