/*
 * Runs the mail-server work as AsyncTasks: listing messages in a time window, fetching one
 * message, testing a login and reading IMAP folder names. It also reads and deletes stored
 * accounts through the cache and fetches server defaults over REST. Each server task opens its own
 * Store with connect, records it in openStores, and closes it in a finally block with close.
 * disconnectAll can close those stores from outside the tasks. Each task reports to its listener
 * on the main thread, telling failure apart from an empty result.
 */
package com.cymelia.mobileprint.manager;

import android.os.AsyncTask;

import com.chilkatsoft.CkEmail;
import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.AccountCallback;
import com.cymelia.mobileprint.AccountCheckListener;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.EmailDefaultsRequest;
import com.cymelia.mobileprint.EmailListListener;
import com.cymelia.mobileprint.EmailLoadListener;
import com.cymelia.mobileprint.EmailResultCallback;
import com.cymelia.mobileprint.EmailServerParser;
import com.cymelia.mobileprint.JsonHttpHelper;
import com.cymelia.mobileprint.SiteSearchResult;
import com.cymelia.mobileprint.email.EmailAccount;
import com.cymelia.mobileprint.email.EmailMessage;
import com.cymelia.mobileprint.email.EmailServerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import cache.CacheDbHelper;
import cache.DeleteEmailAccountCallable;
import cache.ReadDefaultEmailAccountCallable;
import jakarta.mail.FetchProfile;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.search.MessageIDTerm;
import xerox.cloudprint.RestService;

/**
 * E-mail accounts of the user: server defaults from the cloud, the stored default account, and
 * the mail server itself (IMAP or POP3, with or without SSL) through jakarta.mail.
 */
public class EmailManager extends RestServiceManager {
	private static final String TAG = FPReflect.getSimpleName(EmailManager.class);
	/**
	 * 24 × 60 × 60 × 1000 milliseconds, the unit daysToSync is converted with.
	 */
	private static final long DAY_MS = 86400000L;

	/** Stores of the tasks still running, closed by disconnectAll. */
	private static final Set<Store> openStores = Collections.synchronizedSet(new HashSet<Store>());

	public EmailManager(RestService service) {
		super(service);
	}

	public EmailManager(RestService service, CacheDbHelper cacheDbHelper) {
		super(service, cacheDbHelper);
	}

	/** Logs in to the account's server: imap/pop3, with "s" for SSL. */
	private static Store connect(EmailAccount account) throws MessagingException {
		EmailServerInfo info = account.getEmailServerInfo();
		// Any protocol other than IMAP, None included, logs in as pop3. SSL appends "s", giving
		// imaps or pop3s, which also picks the property prefix below.
		String protocol = (info.getProtocol() == EmailServerInfo.EmailProtocol.IMAP) ? "imap" : "pop3";
		if (info.getEncryption() == EmailServerInfo.EncryptionType.SSL) {
			protocol += "s";
		}
		Properties props = new Properties();
		// Both timeouts are 30 seconds, one for opening the socket and one for each read, so a
		// dead server fails the task instead of blocking it.
		props.put("mail." + protocol + ".connectiontimeout", "30000");
		props.put("mail." + protocol + ".timeout", "30000");
		Store store = Session.getInstance(props).getStore(protocol);
		store.connect(info.getHost(), info.getPort(), account.getEmailAddress(), account.getPassword());
		// The store is recorded only after a successful login; if connect throws, the caller's
		// store stays null and close(null) does nothing.
		openStores.add(store);
		return store;
	}

	private static void close(Store store) {
		if (store != null) {
			// Removed before closing, so a later disconnectAll does not try to close it again.
			openStores.remove(store);
			try {
				store.close();
			} catch (MessagingException e) {
				Logger.e(TAG, "close - ", e);
			}
		}
	}

	private static Folder openFolder(Store store, String folderName) throws MessagingException {
		// A null folder name falls back to INBOX.
		Folder folder = store.getFolder(folderName != null ? folderName : "INBOX");
		// The folder opens read-only, and each caller closes it with close(false), so nothing on
		// the server is changed or expunged.
		folder.open(Folder.READ_ONLY);
		return folder;
	}

	private static long uidOf(Folder folder, Message message) throws MessagingException {
		// Folders that do not implement UIDFolder give 0.
		return (folder instanceof UIDFolder) ? ((UIDFolder) folder).getUID(message) : 0;
	}

	/** When a message arrived; POP3 knows only when it was sent. */
	private static Date dateOf(Message message) throws MessagingException {
		return (message.getReceivedDate() != null) ? message.getReceivedDate() : message.getSentDate();
	}

	public static void disconnectAll() {
		// Iterates a copy because close removes each store from openStores during the loop.
		for (Store store : new ArrayList<Store>(openStores)) {
			close(store);
		}
	}

	/**
	 * Lists the messages of a folder, newest first: those of the account's daysToSync window that
	 * ends at since, or with loadMore the window before it.
	 */
	public class SendEmailTask extends AsyncTask<Void, Void, List<EmailMessage>> {
		private EmailAccount account;
		private String folderName;
		private Date since;
		private boolean loadMore;
		private EmailListListener listener;

		public SendEmailTask(EmailAccount account, String folderName, Date since, boolean loadMore, EmailListListener listener) {
			this.account = account;
			this.folderName = folderName;
			this.since = since;
			this.loadMore = loadMore;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			listener.onAsyncTaskStart();
		}

		@Override
		protected List<EmailMessage> doInBackground(Void... params) {
			// Worked example with daysToSync 7 and since = T: window is 604,800,000 ms. Without
			// loadMore, end is T and messages dated in [T − 7 days, T) are kept. With loadMore,
			// end is T − 7 days and the range is [T − 14 days, T − 7 days).
			long window = account.getDaysToSync() * DAY_MS;
			long end = loadMore ? since.getTime() - window : since.getTime();
			Store store = null;
			try {
				store = connect(account);
				Folder folder = openFolder(store, folderName);
				Message[] messages = folder.getMessages();
				FetchProfile profile = new FetchProfile();
				profile.add(FetchProfile.Item.ENVELOPE);
				profile.add(UIDFolder.FetchProfileItem.UID);
				// Fetches the envelope and UID of every message in one batch, rather than one
				// server round trip per message in the loop.
				folder.fetch(messages, profile);
				List<EmailMessage> result = new ArrayList<EmailMessage>();
				// Walks from the last message to the first, so the list is newest first as far as
				// the server's order follows arrival.
				for (int i = messages.length - 1; i >= 0; i--) {
					Date date = dateOf(messages[i]);
					// Messages with no received or sent date are skipped, and the window is
					// half-open, so a message dated exactly at end belongs to the next window.
					if (date != null && date.getTime() < end && date.getTime() >= end - window) {
						result.add(toEmailMessage(messages[i], new CkEmail(messages[i], uidOf(folder, messages[i])), date));
					}
				}
				folder.close(false);
				return result;
			} catch (Exception e) {
				Logger.e(TAG, "SendEmailTask - ", e);
				// Any failure returns null, which onPostExecute reports as onCallFailed; an empty
				// window returns an empty list instead.
				return null;
			} finally {
				close(store);
			}
		}

		private EmailMessage toEmailMessage(Message message, CkEmail email, Date date) throws MessagingException {
			EmailMessage item = new EmailMessage();
			// The cast assumes a MIME message; the Message-ID stored here is what
			// EmailDownloadTask searches for later.
			item.setMessageId(((MimeMessage) message).getMessageID());
			item.setSubject(email.subject());
			item.setFrom(InternetAddress.toUnicodeString(message.getFrom()));
			item.setDate(date);
			item.setBody(email.getPlainTextBody());
			item.setHasAttachments(email.get_NumAttachments() > 0);
			return item;
		}

		@Override
		protected void onPostExecute(List<EmailMessage> emailMessages) {
			if (emailMessages == null) {
				listener.onCallFailed(null);
			} else {
				listener.emailMessagesRetrieved(emailMessages);
			}
		}
	}

	/** Fetches one listed message, found by its Message-ID, as a CkEmail. */
	public class EmailDownloadTask extends AsyncTask<Void, Void, CkEmail> {
		private EmailAccount account;
		private EmailMessage message;
		private String folderName;
		private EmailLoadListener listener;
		/**
		 * Tells an error apart from a message that was not found: both return null, but only an
		 * error reaches onCallFailed.
		 */
		private boolean failed;

		public EmailDownloadTask(EmailAccount account, EmailMessage message, String folderName, EmailLoadListener listener) {
			this.account = account;
			this.message = message;
			this.folderName = folderName;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			listener.onAsyncTaskStart();
		}

		@Override
		protected CkEmail doInBackground(Void... params) {
			Store store = null;
			try {
				store = connect(account);
				Folder folder = openFolder(store, folderName);
				Message[] found = folder.search(new MessageIDTerm(message.getMessageId()));
				// If the search finds nothing, the email is null and onEmailDownloaded receives
				// null.
				CkEmail email = (found.length > 0) ? new CkEmail(found[0], uidOf(folder, found[0])) : null;
				folder.close(false);
				return email;
			} catch (Exception e) {
				Logger.e(TAG, "EmailDownloadTask - ", e);
				failed = true;
				return null;
			} finally {
				close(store);
			}
		}

		@Override
		protected void onPostExecute(CkEmail email) {
			if (failed) {
				listener.onCallFailed(null);
			} else {
				listener.onEmailDownloaded(email);
			}
		}
	}

	/** Logs in with the account's settings; for IMAP it also reads the folder names. */
	public class TestConnectionTask extends AsyncTask<Void, Void, Boolean> {
		private EmailAccount account;
		private AccountCheckListener listener;

		public TestConnectionTask(EmailAccount account, AccountCheckListener listener) {
			this.account = account;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			listener.onAsyncTaskStart();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Store store = null;
			try {
				store = connect(account);
				if (account.getEmailServerInfo().getProtocol() == EmailServerInfo.EmailProtocol.IMAP) {
					List<String> names = new ArrayList<String>();
					// The pattern "*" lists every folder at any depth; the HOLDS_MESSAGES test
					// drops folders that can only contain other folders.
					for (Folder folder : store.getDefaultFolder().list("*")) {
						if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
							names.add(folder.getFullName());
						}
					}
					// Replaces the folder list on the caller's account object itself; POP3 logins
					// leave it unchanged and succeed once connect returns.
					account.getEmailServerInfo().setFolderNames(names);
				}
				return true;
			} catch (Exception e) {
				Logger.e(TAG, "TestConnectionTask - ", e);
				return false;
			} finally {
				close(store);
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			listener.onConnectionTested(success);
		}
	}

	public void deleteEmailAccount(final int id, final AccountCheckListener listener) {
		// Called on the caller's thread before the task starts; a thrown exception from the delete
		// reports false.
		listener.onAsyncTaskStart();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return new DeleteEmailAccountCallable(id, cacheDbHelper).call();
				} catch (Exception e) {
					Logger.e(TAG, "deleteEmailAccount - ", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				listener.onAccountDeleted(success);
			}
		}.execute();
	}

	/** The user's default accounts, their passwords decrypted with key. */
	public void getDefaultEmailAccount(final AccountCallback listener, final String key) {
		listener.onAsyncTaskStart();
		new AsyncTask<Void, Void, List<EmailAccount>>() {
			@Override
			protected List<EmailAccount> doInBackground(Void... params) {
				try {
					return new ReadDefaultEmailAccountCallable(cacheDbHelper, key).call();
				} catch (Exception e) {
					Logger.e(TAG, "getDefaultEmailAccount - ", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<EmailAccount> accounts) {
				// No accounts and a read failure are both reported the same way, as
				// "no_default_account".
				if (accounts == null || accounts.isEmpty()) {
					listener.onCallFailed("no_default_account");
				} else {
					listener.emailAccountsRetrieved(accounts);
				}
			}
		}.execute();
	}

	/** The mail server defaults of the user's company, from the cloud. */
	public void retrieveEmailServerInfo(final EmailResultCallback listener) {
		listener.onTaskStart();
		new AsyncTask<Void, Void, SiteSearchResult>() {
			@Override
			protected SiteSearchResult doInBackground(Void... params) {
				return JsonHttpHelper.wrapResponse(new EmailDefaultsRequest(client).getEmailDefaults());
			}

			@Override
			protected void onPostExecute(SiteSearchResult result) {
				// onTaskFinish runs before either outcome, so the listener ends its progress
				// display whether the request failed or not.
				listener.onTaskFinish();
				if (JsonHttpHelper.isFailure(result)) {
					listener.onCallFailed(new CallFailure(result));
				} else {
					listener.emailServerInfoRetrieved(EmailServerParser.parseServerInfo(result.getBody()));
				}
			}
		}.execute();
	}
}
