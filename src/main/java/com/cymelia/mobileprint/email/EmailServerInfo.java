package com.cymelia.mobileprint.email;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Mail server settings of an e-mail account. Stored serialized in the account row, so it stays
 * Serializable.
 */
public class EmailServerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Ordinals follow the protocol spinner: POP3 0, IMAP 1. */
    public enum EmailProtocol {
        POP3, IMAP, None
    }

    /** Ordinals follow the SSL toggle: 0 off, 1 on. */
    public enum EncryptionType {
        None, SSL
    }

    private String host;
    private int port;
    private EmailProtocol protocol = EmailProtocol.None;
    private EncryptionType encryption = EncryptionType.None;
    private List<String> folderNames = new ArrayList<String>();
    private int authenticationMode;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public EmailProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = EmailProtocol.values()[protocol];
    }

    public EncryptionType getEncryption() {
        return encryption;
    }

    public void setEncryption(int encryption) {
        this.encryption = EncryptionType.values()[encryption];
    }

    public List<String> getFolderNames() {
        return folderNames;
    }

    public void setFolderNames(List<String> folderNames) {
        this.folderNames = (folderNames != null) ? folderNames : new ArrayList<String>();
    }

    public void setAuthenticationMode(int authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    /** Back to no server, as for a new account. */
    public void reset() {
        host = null;
        port = 0;
        protocol = EmailProtocol.None;
        encryption = EncryptionType.None;
        folderNames.clear();
    }
}
