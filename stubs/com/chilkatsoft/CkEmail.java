/*
 * Stand-in for com.chilkatsoft.CkEmail, the commercial mail library's parsed message (native
 * library "chilkatemail", not served). Only the members the app calls, handing the work on to
 * jakarta.mail (org.eclipse.angus:angus-mail).
 */
package com.chilkatsoft;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CkEmail {

	private final MimeMessage msg;
	private final long uid;

	/** A fetched message, copied so it stays readable once its folder is closed. */
	public CkEmail(Message message, long uid) throws MessagingException {
		// The library's CkEmail is created empty and then loaded, whereas this stub can only be
		// built from a jakarta.mail message. That message must be a MimeMessage or the cast
		// throws, and its content is copied through the MimeMessage copy constructor.
		this.msg = new MimeMessage((MimeMessage) message);
		this.uid = uid;
	}

	public String subject() {
		try {
			String subject = msg.getSubject();
			return (subject != null) ? subject : "";
		} catch (MessagingException e) {
			return "";
		}
	}

	public boolean SaveEml(String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			msg.writeTo(out);
			return true;
		} catch (IOException | MessagingException e) {
			return false;
		}
	}

	public CkEmail Clone() {
		try {
			return new CkEmail(msg, uid);
		} catch (MessagingException e) {
			return null;
		}
	}

	/** A file-system-safe name for this message, from its Message-ID or its subject and date. */
	public String generateFilename() {
		String name = null;
		try {
			name = msg.getMessageID();
			if (name == null) {
				name = subject() + "_" + (msg.getSentDate() != null ? msg.getSentDate().getTime() : uid);
			}
		} catch (MessagingException e) {
			name = String.valueOf(uid);
		}
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public boolean HasHtmlBody() {
		return findBody("text/html") != null;
	}

	public String getHtmlBody() {
		return findBody("text/html");
	}

	public boolean HasPlainTextBody() {
		return findBody("text/plain") != null;
	}

	public String getPlainTextBody() {
		return findBody("text/plain");
	}

	public int get_NumAttachments() {
		return attachments().size();
	}

	public String getAttachmentFilename(int index) {
		try {
			return MimeUtility.decodeText(attachments().get(index).getFileName());
		} catch (IOException | MessagingException e) {
			return null;
		}
	}

	/** Saves attachment index into dir and returns the file's path, or null on failure. */
	public String saveAttachment(int index, String dir) {
		try {
			File file = new File(dir, new File(getAttachmentFilename(index)).getName());
			((MimeBodyPart) attachments().get(index)).saveFile(file);
			return file.getPath();
		} catch (IOException | MessagingException e) {
			return null;
		}
	}

	private String findBody(String type) {
		try {
			return findBody(msg, type);
		} catch (IOException | MessagingException e) {
			return null;
		}
	}

	private static String findBody(Part part, String type) throws IOException, MessagingException {
		if (isAttachment(part)) {
			return null;
		}
		if (part.isMimeType(type)) {
			return part.getContent().toString();
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String body = findBody(multipart.getBodyPart(i), type);
				if (body != null) {
					return body;
				}
			}
		}
		return null;
	}

	private List<Part> attachments() {
		List<Part> parts = new ArrayList<Part>();
		try {
			collectAttachments(msg, parts);
		} catch (IOException | MessagingException e) {
			// the parts found so far
		}
		return parts;
	}

	private static void collectAttachments(Part part, List<Part> parts) throws IOException, MessagingException {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				collectAttachments(multipart.getBodyPart(i), parts);
			}
		} else if (part != null && part instanceof MimeBodyPart && isAttachment(part)) {
			parts.add(part);
		}
	}

	private static boolean isAttachment(Part part) throws MessagingException {
		return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
	}
}
