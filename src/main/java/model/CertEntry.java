/*
 * Holds one certificate-list line as four final fields set once by the constructor (a row id, the
 * domain, the file path and the expected MD5), each read back unchanged by its getter.
 */
package model;

/**
 * One line of a domain's certificate list: the file to download (relative to the certificate
 * URL) and the MD5 its certificate must have.
 */
public class CertEntry {
    private final long id;
    private final String domain;
    private final String filePath;
    private final String md5;

    public CertEntry(long id, String domain, String filePath, String md5) {
        this.id = id;
        this.domain = domain;
        this.filePath = filePath;
        this.md5 = md5;
    }

    public long getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getMd5() {
        return md5;
    }
}
