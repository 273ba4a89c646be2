package com.cymelia.mobileprint.email;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * This class represents a data model for a single email
 */
public class EmailMessage implements Serializable {

	/**
	 * Changing this value stops messages serialized with the old value from being deserialized.
	 */
	private static final long serialVersionUID = 2508331307372361587L;
	
	/**
	 * Fields start as null or false. No setter validates its input.
	 */
	private String			  subject		   = null;
	private String 			  from			   = null;
	private String			  body			   = null;
	private Date			  date			   = null;
	/**
	 * Set separately from attachments, so it can be true while the attachment list is null.
	 */
	private boolean			  hasAttachments   = false;
	private List<Attachment>  attachments	   = null;
	private String			  threadId		   = null;
	/**
	 * EmailListAdapter uses this id to track which row is selected.
	 */
	private String 			  messageId		   = null;

	/**
	 * Get the subject of the email
	 * @return subject of the email
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Set the subject of the email
	 * @param subject subject of the email
	 */
	public void setSubject(String subject) {
			this.subject = subject;
	}


	/**
	 * Get the from field of the email
	 * @return from field of the email
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * Set the from field of the email
	 * @param from from field of the email
	 */
	public void setFrom(String from) {
		this.from = from;
	}



	/**
	 * Get the body of the email
	 * @return body field of the email
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Set the body of the email
	 * @param body body of the email
	 */
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Get the the date the email was sent
	 * @return
	 */
	public Date getDate() {
		// Returns the stored Date object itself, so a caller that changes it also changes this
		// message.
		return date;
	}
	
	/**
	 * Set the date the email was sent
	 * @param date
	 */
	public void setDate(Date date) {
		this.date = date;
	}
	
	/**
	 * hasAttachments
	 * @return hasAttachments
	 */
	public boolean hasAttachments() {
		return hasAttachments;
	}
	
	/**
	 * Set whether the email has attachments or not
	 * @param hasAttachments whether the email has attachments or not
	 */
	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}
	
    /**
     * Get the list of attachments associated with this email
     * @return list of attachments associated with this email
     */
    public List<Attachment> getAttachments() {
        // Returns the stored list itself, so changes made by the caller show in this message.
        return attachments;
    }
	
	/**
	 * Set the list of attachments associated with this email
	 * @param attachments the list of attachments associated with this email
	 */
	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}
	
	public String getThreadId() {
		return threadId;
	}
	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	
}
