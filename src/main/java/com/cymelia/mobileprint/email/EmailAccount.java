/*
 * Holds one stored email account for ORMLite, which maps each annotated field to a column of the
 * emailAccounts table and builds instances through the private no-argument constructor. Other code
 * creates an account through the public constructor, which fixes the owner, and fills in the rest
 * with setters. clone copies every persisted field into a new instance the same way.
 */
package com.cymelia.mobileprint.email;

import com.valmelix.FPReflect;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An email account as stored in the database, including its server information.
 */
@DatabaseTable(tableName="emailAccounts")
public class EmailAccount implements Serializable {

	private static final long serialVersionUID = -7312334577964975664L;
	
    @SuppressWarnings("unused")
    private static final String TAG = FPReflect.getSimpleName(EmailAccount.class);

    /**
     * ORMLite assigns the id on insert; allowGeneratedIdInsert lets a row that already has a
     * non-zero id, such as a clone given an id through set_id, be inserted under that id instead.
     */
    @DatabaseField(generatedId = true, columnName="id", allowGeneratedIdInsert = true, unique = true)
    private int id;
    
    /**
     * These constants repeat the column names from the annotations, so queries built with them
     * match the table; change both together.
     */
    public static final String ID = "id";
    public static final String OWNER_ID = "ownerId";
    
    @DatabaseField(columnName="ownerId")
    private String _ownerId;
    
    @DatabaseField(columnName="emailAddress")
    private String _emailAddress;
    
    @DatabaseField(columnName="password")
    private String _password;
    
    public static final String PSWD_ID = "password";
    
    @DatabaseField(columnName="default_account")
    private boolean _defaultAccount;
    public static final String DEFAULT_ACCOUNT = "default_account";

    /**
     * Stored as one serialized value rather than as columns, so EmailServerInfo must stay
     * Serializable and its contents cannot be queried.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName="emailServerInfo")
    public EmailServerInfo _emailServerInfo;
    
    @DatabaseField(columnName="nickName")
    private String _nickName;
    
    @DatabaseField(columnName="daysToSync")
    private int _daysToSync;
    
    @Override
    public EmailAccount clone() {
        // The server info is copied by reference, so the clone and this account share one
        // EmailServerInfo object, and a change made through either is seen by both.
        EmailAccount newCopy = new EmailAccount(this.getOwnerId());
        newCopy.set_id(this.get_id());
        newCopy.setEmailAddress(this.getEmailAddress());
        newCopy.setPassword(this.getPassword());
        newCopy.setDefaultAccount(this.isDefaultAccount());
        newCopy.setNickName(this.getNickName());
        newCopy.setEmailServerInfo(this.getEmailServerInfo());
        newCopy.setDaysToSync(this.getDaysToSync());
        
        return newCopy;
    }
    
    public EmailAccount(String ownerId) {
        this.setOwnerId(ownerId);
    }
    
    // this constructor for ORMLiteJava only!
    @SuppressWarnings("unused")
    private EmailAccount() {
        // required
    }

    public int get_id() {
        return id;
    }
    public void set_id(int _id) {
        this.id = _id;
    }
    public String getEmailAddress() {
        return _emailAddress;
    }

    public void setEmailAddress(String _emailAddress) {
        this._emailAddress = _emailAddress;
    }
    
    public String getPassword() {
        return _password;
    }
    public void setPassword(String _password) {
        this._password = _password;
    }

    public boolean isDefaultAccount() {
        return _defaultAccount;
    }
    public void setDefaultAccount(boolean _defaultAccount) {
        this._defaultAccount = _defaultAccount;
    }

    public EmailServerInfo getEmailServerInfo() {
        return _emailServerInfo;
    }
    public void setEmailServerInfo(EmailServerInfo _emailServerInfo) {
        this._emailServerInfo = _emailServerInfo;
    }
    public String getNickName() {
        return _nickName;
    }
    public void setNickName(String _nickName) {
        this._nickName = _nickName;
    }

    public void setDaysToSync(int _daysToSync) {
        this._daysToSync = _daysToSync;
    }

    public int getDaysToSync() {
        return _daysToSync;
    }

    public String getOwnerId() {
        return _ownerId;
    }

    /**
     * This setter is private, so after construction the owner changes only when ORMLite fills the
     * field from the database.
     */
    private void setOwnerId(String _ownerId) {
        this._ownerId = _ownerId;
    }
}
