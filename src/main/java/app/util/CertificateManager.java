/*
 * Builds a Volley HurlStack whose TLS trust store holds only the certificate files listed in
 * CertDatabase for one domain, and reports the outcome through CertCallback. checkCerts starts
 * each run. With no stored entries it fetches a settings list on a background thread, saves each
 * line as an entry and calls checkCerts(2) again. With entries it counts the files already on disk
 * and starts one download thread per missing file. Whichever step brings downloadedCount up to
 * downloadTotal calls buildSslStack, which compares each file's MD5 with its entry before adding
 * it. The static downloading flag is shared by all instances; while it is set, deleteAllCerts and
 * checkCerts(1) back off.
 */
package app.util;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.core.Logger;
import app.core.SchoolApp;
import app.db.CertDatabase;
import app.download.FileUtil;
import model.CertEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateManager {

    /**
     * Attempt counters for each entry's download, indexed like the entry list read in checkCerts
     * and replaced with zeros whenever checkCerts finds entries.
     */
    int[] retryCounts;
    /**
     * Entries present on disk or finished downloading in the current run; reset by checkCerts and
     * changed only while holding this instance's lock.
     */
    int downloadedCount;
    /**
     * Number of entries the current run needs; the run is complete when downloadedCount equals it.
     */
    int downloadTotal;
    private String tag = "CertificateUtils";
    private String host;
    private String domain;
    private CertCallback callback;
    /**
     * Taken from SchoolApp once when the class loads, and used for every file directory and
     * database lookup.
     */
    private static Context appContext = SchoolApp.getInstance().getContext();
    /**
     * Static, so a run on any instance blocks checkCerts(1) and deleteAllCerts on all instances;
     * cleared just before a run calls buildSslStack or when it ends in onError.
     */
    private static boolean downloading = false;
    /**
     * Counts settings-list attempts and is set to 0 only by the constructor, so its limit of three
     * attempts covers every run of this instance.
     */
    int downloadRetries;
    /**
     * Lets one MD5 mismatch per instance trigger a full wipe and re-download; the next mismatch
     * reports onError instead.
     */
    int settingsRetries = 0;
    /**
     * Set by buildSslStack when a certificate fails its MD5 check, so callers skip onReady;
     * cleared at the start of every buildSslStack call.
     */
    private boolean certRejected;

    public CertificateManager(CertCallback callback, String host, String domain) {
        this.host = host;
        this.domain = domain;
        this.callback = callback;
        this.downloadRetries = 0;
        this.downloadedCount = 0;
        this.downloadTotal = 0;
    }

    /**
     * Hashes input with MD5 and writes each digest byte as two lowercase hex digits, giving the
     * 32-character string that buildSslStack compares with the stored value.
     */
    private String md5Hex(byte[] input) {
        StringBuilder result = new StringBuilder();
        try {
            MessageDigest bmd5 = MessageDigest.getInstance("MD5");
            bmd5.update(input);

            byte[] digest = bmd5.digest();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes "ff" rather
                // than "ffffffff"; a value below 16, such as 10, gives "a", and the check below
                // pads it to "0a".
                String tmp = Integer.toHexString(digest[i] & 0xFF);
                if (tmp.length() == 1) {
                    result.append("0");
                }
                result.append(tmp);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Loads each entry's certificate file, compares the MD5 of its encoded form with the entry,
     * and adds it to a fresh keystore. It then wraps a TLS context built on that keystore in a
     * HurlStack. A file that fails to parse is printed and left out. A file that cannot be opened,
     * or a path with no "/", ends the method with null. On an MD5 mismatch it returns null with
     * certRejected set, after either restarting the run or reporting onError.
     */
    private HurlStack buildSslStack(List<CertEntry> certEntryList) {
        certRejected = false;
        try {
            CertificateFactory cf = null;
            cf = CertificateFactory.getInstance("X.509");

            // Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance("BKS");
            // A keystore must be loaded before entries can be added; loading from null creates an
            // empty one held only in memory.
            keyStore.load(null, null);
            for (int i = 0; i < certEntryList.size(); i++) {
                CertEntry certEntry = certEntryList.get(i);
                // Certificates live in the external "cert/" files directory when it exists, else
                // in the internal files directory; downloadCert, checkCerts and the delete methods
                // make the same choice, so paths agree.
                File x = appContext.getExternalFilesDir("cert/");
                if (x == null || !x.exists()) {
                    x = appContext.getFilesDir();
                }
                String pathToLoad = x.getPath();
                // The stored name is the entry path from its first "/" onward, so an entry
                // "ca/root.cer" maps to "/root.cer" under the directory.
                File file = new File(pathToLoad, certEntry.getFilePath().substring(certEntry.getFilePath().indexOf("/")));

                // Load the SSL certificate from an InputStream
                InputStream caInput = new FileInputStream(file.getAbsolutePath());

                try {
                    Certificate ca = cf.generateCertificate(caInput);
                    // Verify MD5
                    String md5 = md5Hex(ca.getEncoded());
                    if (!md5.equals(certEntry.getMd5())) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            Logger.log(tag, String.format("憑證綁定>>[%s]憑證MD5認證失敗[%s]", host, certEntry.getFilePath()));
                            Logger.log(tag, String.format("憑證綁定>>[%s]file md5=[%s]", host, md5));
                            Logger.log(tag, String.format("憑證綁定>>[%s]setting md5=[%s]", host, certEntry.getMd5()));

                            // try again
                            if (settingsRetries == 0) {
                                settingsRetries++;
                                deleteAllCerts(); //刪除所有現在儲存的
                                checkCerts(2);
                                certRejected = true;
                                return null;
                            }

                            jsonObject.put("message", "憑證異常3");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        downloading = false;
                        callback.onError(domain, "憑證異常(3)");
                        certRejected = true;
                        return null;
                    }
                    // The loop index keeps each alias distinct, e.g. "av-ca0", "av-ca1".
                    keyStore.setCertificateEntry("av-ca" + i, ca);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Closed even when parsing or the MD5 check fails, including the early returns
                    // above.
                    caInput.close();
                }
            }

            // Create a TrustManager that trusts the CAs in our KeyStore
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            // No URL rewriter; every request through this stack uses the socket factory built
            // above.
            return new HurlStack(null, context.getSocketFactory());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Makes one download attempt for entry i on a new thread, and a failed attempt calls this
     * method again from that thread. Attempts after the first wait three seconds on the calling
     * thread. A fourth call for the same entry ends the run with onError instead of downloading,
     * so each entry gets three attempts.
     */
    private void downloadCert(CertEntry entry, int i) {
        if (!(retryCounts[i] <= 0)) {
            Logger.log(tag, String.format("憑證綁定>>[%s]下載憑證睡三秒[%s]", host, entry.getFilePath()));
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        retryCounts[i]++;
        if (retryCounts[i] > 3) {
            JSONObject jsonObject = new JSONObject();
            try {
                Logger.log(tag, String.format("憑證綁定>>[%s]憑證下載失敗[%s]", host, entry.getFilePath()));
                jsonObject.put("message", "憑證異常2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            downloading = false;
            callback.onError(domain, "憑證異常(2)");
            return;
        }

        Logger.log(tag, String.format("憑證綁定>>[%s]開始下載憑證[%s]", host, entry.getFilePath()));
        Thread certThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The entry's file path is appended to the certificate base URL from
                    // SchoolApp.
                    String completeUrl = SchoolApp.getInstance().getCertUrl().concat(entry.getFilePath());
                    URL url = new URL(completeUrl);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    InputStream in = connection.getInputStream();

                    File x = appContext.getExternalFilesDir("cert/");
                    if (x == null || !x.exists()) {
                        x = appContext.getFilesDir();
                    }
                    String pathToStore = x.getPath();
                    FileUtil.saveStream(pathToStore, entry.getFilePath().substring(entry.getFilePath().indexOf("/")), in);
                    // Incremented from several download threads under the instance lock.
                    boolean allDone;
                    // checkCerts holds this same lock, so a thread started there waits until
                    // checkCerts has finished counting the files already present. Because allDone
                    // is computed inside the lock, only the thread whose increment reaches
                    // downloadTotal sees true.
                    synchronized (CertificateManager.this) {
                        downloadedCount++;
                        allDone = downloadedCount == downloadTotal;
                    }

                    Logger.log(tag, String.format("憑證綁定>>[%s]完成下載憑證[%s]", host, entry.getFilePath()));
                    Logger.log(tag, String.format("憑證綁定>>[%s]downlaodedCount=%d, downloadMultiCaCount=%d", host, downloadedCount, downloadTotal));
                    if (allDone) {
                        // 完成建立
                        List<CertEntry> entries = CertDatabase.getInstance(appContext).getEntries(domain);
                        // Cleared before buildSslStack so that its MD5-mismatch path can call
                        // deleteAllCerts, which does nothing while downloading is set.
                        downloading = false;
                        HurlStack stack = buildSslStack(entries);
                        if (!certRejected) {
                            callback.onReady(domain, stack);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure this entry goes back through downloadCert, which waits and
                    // counts the attempt.
                    downloadCert(entry, i);
                }
            }
        });
        certThread.start();
    }

    /**
     * Fetches the settings list with the same pattern as downloadCert: attempts after the first
     * wait three seconds, and the fourth attempt counted by downloadRetries ends with onError. The
     * thread stores each line of the response as an entry for the domain. It then calls
     * checkCerts(2) whether the fetch worked or failed; if the database is still empty, that call
     * comes back here for the next attempt.
     */
    private void downloadSettings(final String domain) {
        if (!(downloadRetries <= 0)) {
            Logger.log(tag, String.format("憑證綁定>>[%s]下載設定檔[%s]", host, domain));
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        downloadRetries++;
        if (downloadRetries > 3) {
            JSONObject jsonObject = new JSONObject();
            try {
                Logger.log(tag, String.format("憑證綁定>>[%s]憑證設定檔下載失敗[%s]", host, domain));
                jsonObject.put("message", "憑證異常1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            downloading = false;
            callback.onError(domain, "憑證異常(1)");
            return;
        }

        Logger.log(tag, String.format("憑證綁定>>[%s]開始下載憑證設定檔[%s]", host, domain));
        Thread txtThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://cert.vendor.example/allcerts.txt");
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    List<String> lines = new ArrayList<String>();
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                    }
                    // All lines are read before any is stored, so a failure while reading stores
                    // nothing and falls through to the retry below.
                    for (String entryLine : lines) {
                        //Save to DB
                        CertDatabase.getInstance(appContext).addEntry(entryLine, domain);
                    }
                    Logger.log(tag, String.format("憑證綁定>>[%s]完成下載憑證設定檔[%s]", host, domain));
                    // Passing 2 skips the busy check, since downloading is already set for this
                    // run.
                    checkCerts(2);
                } catch (Exception e) {
                    e.printStackTrace();
                    checkCerts(2);
                }
            }
        });
        txtThread.start();
    }

    /**
     * Skipped while a run is in progress. Otherwise it deletes each file directly inside the
     * certificate directory and calls clearAll on the database. When the external directory is
     * missing this is the app's internal files directory, and its files are deleted too.
     */
    public void deleteAllCerts() {
        if (downloading) {
            Logger.log(tag, String.format("憑證綁定>>[%s]憑證處理中，阻擋刪除。[]", host));
            return;
        }
        File x = appContext.getExternalFilesDir("cert/");
        if (x == null || !x.exists()) {
            x = appContext.getFilesDir();
        }
        Logger.log(tag, String.format("憑證綁定>>[%s]全部砍掉重來。", host));
        File dir = x;
        for (File file : dir.listFiles()) {
            file.delete();
        }
        CertDatabase.getInstance(appContext).clearAll();
    }

    /**
     * Deletes the stored file of every entry for the given domain, and also their database rows
     * when removeDb is true. If no file was deleted, including when the domain has no entries, it
     * falls back to deleteAllCerts, which is itself skipped while a run is in progress.
     */
    public void deleteCerts(String domain, boolean removeDb) {
        File x = appContext.getExternalFilesDir("cert/");
        if (x == null || !x.exists()) {
            x = appContext.getFilesDir();
        }
        String pathToLoad = x.getPath();

        Logger.log(tag, String.format("憑證綁定>>[%s]憑證路徑 = " + pathToLoad, host));
        List<CertEntry> certEntryList = CertDatabase.getInstance(appContext).getEntries(domain);
        int deletedCount = 0;
        for (int i = 0; i < certEntryList.size(); i++) {
            CertEntry certEntry = certEntryList.get(i);
            File file = new File(pathToLoad, certEntry.getFilePath().substring(certEntry.getFilePath().indexOf("/")));
            boolean delete = file.delete();
            if (delete) {
                deletedCount++;
            }
            Logger.log(tag, String.format("憑證綁定>>[%s]刪除憑證%s。[%s]", host, delete, certEntry.getFilePath()));
            if (removeDb) {
                CertDatabase.getInstance(appContext).deleteEntry(certEntry);
            }
        }
        if (deletedCount == 0) {
            deleteAllCerts();
        }
    }

    //1:正常, 2:錯誤重試
    public synchronized void checkCerts(int check) {
        // Only check 1 is refused with onBusy during a run; 2, used by the retry and settings
        // paths, starts over even mid-run.
        if (check == 1 && downloading) {
            Logger.log(tag, String.format("憑證綁定>>[%s]憑證處理中，阻擋二次處理。[%s]", host, domain));
            callback.onBusy(domain);
            return;
        }

        // Set before any thread starts, so a concurrent checkCerts(1) or deleteAllCerts sees the
        // run.
        downloading = true;
        downloadedCount = 0;
        List<CertEntry> certEntryList = CertDatabase.getInstance(appContext).getEntries(domain);
        if (certEntryList.size() < 1) {
            Logger.log(tag, String.format("憑證綁定>>[%s]開始準備憑證，本地沒有設定檔[%s]", host, domain));
            downloadSettings(domain);
        } else {
            Logger.log(tag, String.format("憑證綁定>>[%s]開始準備憑證，本地有設定檔[%s]", host, domain));
            /* 檢查所有憑證是否存在 */
            retryCounts = new int[certEntryList.size()];
            downloadTotal = certEntryList.size();
            for (int i = 0; i < certEntryList.size(); i++) {
                CertEntry entry = certEntryList.get(i);
                File x = appContext.getExternalFilesDir("cert/");
                if (x == null || !x.exists()) {
                    x = appContext.getFilesDir();
                }
                String pathToLoad = x.getPath();
                final File file = new File(pathToLoad, entry.getFilePath().substring(entry.getFilePath().indexOf("/")));
                // Files already on disk count as done without a download; e.g. with three entries
                // and one file present, downloadedCount is 1 and two download threads start.
                if (file.exists()) {
                    downloadedCount++;
                    Logger.log(tag, String.format("憑證綁定>>[%s]憑證存在[%s]", host, entry.getFilePath()));
                } else {
                    Logger.log(tag, String.format("憑證綁定>>[%s]憑證不存在[%s]", host, entry.getFilePath()));
                    downloadCert(entry, i);
                }
            }

            //如果所有憑證都存在，直接呼叫
            if (downloadedCount >= downloadTotal) {
                downloading = false;
                HurlStack stack = buildSslStack(certEntryList);
                if (!certRejected) {
                    callback.onReady(domain, stack);
                }
            }
        }
    }
}
