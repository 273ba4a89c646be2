/*
 * Drives the email features from the launcher as a user would. Setup seeds alice's mailbox, then
 * resets the process, registers, signs in and starts the launcher. open() taps a home entry and
 * builds the activity it starts. Tests add an account through the settings form, then list, page,
 * switch folders, preview and print. Throughout, they wait with await, which idles the main looper
 * until a condition holds or fails after 20 seconds.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valmelix.host.LockSmithDevice;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.email.EmailAccount;
import com.cymelia.mobileprint.email.EmailMessage;
import com.cymelia.mobileprint.email.fragments.EmailListFragment;
import com.cymelia.mobileprint.email.fragments.EmailPreviewFragment;
import com.cymelia.mobileprint.email.fragments.EmailSettingsFragment;
import com.cymelia.mobileprint.manager.PreferencesManager;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Email jobs from EmailActivity as the home screen starts it, against GreenMail on 127.0.0.1
 * (IMAP and POP3) seeded with a message that carries attachments, an older one and an IMAP folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PassedLicenceCheck.class)
public class EmailJobsTest {

  /**
   * Bytes of the PDF attachment, compared byte for byte with the file handed to printing.
   */
  private static final byte[] PDF = "%PDF-1.4 report".getBytes();
  private GreenMail mail;
  private Activity home;

  @Before
  public void start() throws Exception {
    // Port 0 with dynamicPort lets GreenMail pick free ports, which the tests read back through
    // getImap and getPop3.
    mail = new GreenMail(new ServerSetup[] {
        new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
        new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort() });
    mail.start();
    GreenMailUser alice = mail.setUser("alice@localhost", "alice@localhost", "secret");
    // Delivered now: the one recent message, carrying the PDF and zip attachments.
    alice.deliver(message("Quarterly report", "See the report.", true));
    // Dated four days back, so it falls outside the first listing and only shows after "load
    // more".
    mail.getManagers().getImapHostManager().getInbox(alice)
        .appendMessage(message("Old news", "From last week.", false), new Flags(), new Date(System.currentTimeMillis() - 4 * 86400000L));

    // A second IMAP folder, holding one message, for the folder tests.
    mail.getManagers().getImapHostManager().createMailbox(alice, "Archive")
        .appendMessage(message("Archived plan", "Kept.", false), new Flags(), new Date());

    Application process = RuntimeEnvironment.getApplication();
    // The process is reset before the helper is cleared and the app registered, so nothing from an
    // earlier test carries into this sign-in.
    LockSmithDevice.newProcess();
    // the cache helper of an earlier test is not this process's
    ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
    LockSmithDevice.register(process);
    LockSmithHost.signIn(process);
    PreferencesManager.getPreferences(process).edit().putBoolean("RanBefore", true).commit();
    new SecurityHelper(process).setUserId("user-1");
    // home is the launcher activity whose entries open() searches.
    home = AppStart.startLauncher(AppStart.createApplication());
  }

  /** The next test is a process of its own. */
  @After
  public void stop() throws Exception {
    mail.stop();
    LockSmithDevice.newProcess();
  }

  private static MimeMessage message(String subject, String text, boolean attachments) throws Exception {
    // A null session is enough to build the message in memory; it is only delivered or appended,
    // never sent.
    MimeMessage m = new MimeMessage((Session) null);
    m.setFrom("Bob <bob@localhost>");
    m.setRecipients(Message.RecipientType.TO, "alice@localhost");
    m.setSubject(subject);
    m.setSentDate(new Date());
    MimeMultipart parts = new MimeMultipart();
    MimeBodyPart body = new MimeBodyPart();
    body.setText(text);
    parts.addBodyPart(body);
    if (attachments) {
      parts.addBodyPart(attachment("report.pdf", PDF, "application/pdf"));
      parts.addBodyPart(attachment("tools.zip", new byte[] {'P', 'K', 3, 4}, "application/zip"));
    }
    m.setContent(parts);
    // saveChanges brings the MIME headers in line with the content before the message is stored.
    m.saveChanges();
    return m;
  }

  private static MimeBodyPart attachment(String name, byte[] data, String type) throws Exception {
    MimeBodyPart part = new MimeBodyPart();
    part.setDataHandler(new jakarta.activation.DataHandler(new jakarta.mail.util.ByteArrayDataSource(data, type)));
    part.setFileName(name);
    // The attachment disposition and file name are what mark this part as a file rather than body
    // text.
    part.setDisposition(Part.ATTACHMENT);
    return part;
  }

  /** Taps the home screen's entry with this label and starts what it opens. */
  private Activity open(int label) {
    // The home list is the first child of content_frame, and its rows are DeviceEntry items
    // matched by title.
    ListView list = (ListView) ((ViewGroup) home.findViewById(R.id.content_frame)).getChildAt(0);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (((DeviceEntry) list.getAdapter().getItem(i)).getTitle().equals(home.getString(label))) {
        // Robolectric records the started activity instead of launching it, so the activity is
        // built and set up here from the recorded intent.
        list.performItemClick(null, i, i);
        Intent intent = shadowOf(home).getNextStartedActivity();
        try {
          return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
              .setup().get();
        } catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }
      }
    }
    // Reached only when no row title equals the label.
    throw new AssertionError("no entry " + home.getString(label));
  }

  /**
   * Same 20-second limit as CloudTestBase.until, but the deadline is checked before each idle.
   */
  private static void await(BooleanSupplier done) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out");
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /**
   * The fragment in content_frame, or null when none is attached.
   */
  private static Fragment shown(Activity activity) {
    return activity.getFragmentManager().findFragmentById(R.id.content_frame);
  }

  /** Fills the settings form for the IMAP server and presses Next. */
  private Activity setUpAccount(String password) throws Exception {
    // Spinner position 1 selects IMAP, and the POP3 test passes 0.
    return setUpAccount(password, 1, mail.getImap().getPort());
  }

  private Activity setUpAccount(String password, int protocol, int port) throws Exception {
    Activity settings = open(R.string.SDE_ADD_EMAIL_ACCOUNT);
    // The form fields are looked up only once the settings fragment is shown.
    await(() -> shown(settings) instanceof EmailSettingsFragment);
    ((EditText) settings.findViewById(R.id.email_address)).setText("alice@localhost");
    ((EditText) settings.findViewById(R.id.password)).setText(password);
    ((EditText) settings.findViewById(R.id.email_server)).setText("127.0.0.1");
    ((Spinner) settings.findViewById(R.id.protocol)).setSelection(protocol);
    // Runs any pending work from the protocol selection before the port is typed.
    shadowOf(Looper.getMainLooper()).idle();
    ((EditText) settings.findViewById(R.id.port)).setText(String.valueOf(port));
    settings.findViewById(R.id.next).performClick();
    return settings;
  }

  private List<EmailAccount> stored(Activity activity) throws Exception {
    // Reads the stored accounts through the activity's own database helper.
    return ((BasicActivity) activity).getDbHelper().getEmailAccountDao().queryForAll();
  }

  /** Job 1: the connection is tested, the account stored with its password encrypted, then deleted. */
  @Test
  public void accountIsTestedStoredAndDeleted() throws Exception {
    Activity settings = setUpAccount("wrong");
    // A wrong password fails the connection test, which is shown as a toast, and nothing is
    // stored.
    await(() -> settings.getString(R.string.SDE_FAILED_CONNECT).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(stored(settings).isEmpty());

    Activity ok = setUpAccount("secret");
    // With the right password, the settings activity finishes once the account is stored.
    await(ok::isFinishing);
    List<EmailAccount> accounts = stored(ok);
    assertEquals(1, accounts.size());
    assertEquals("alice@localhost", accounts.get(0).getEmailAddress());
    // The stored password is not the plain text.
    assertNotEquals("secret", accounts.get(0).getPassword());

    Activity again = open(R.string.SDE_ADD_EMAIL_ACCOUNT);
    // Opening the same entry again fills the form from the stored account.
    await(() -> "alice@localhost".equals(((EditText) again.findViewById(R.id.email_address)).getText().toString()));
    // Delete asks for confirmation, and the positive button confirms it.
    shadowOf(again).clickMenuItem(R.id.delete);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The query may throw while the delete is running; such a poll counts as not done yet.
    await(() -> { try { return stored(again).isEmpty(); } catch (Exception e) { return false; } });
  }

  /** Opened for the settings of a stored account, the settings screen is on the back stack once. */
  @Test
  public void settingsOfAStoredAccountArePushedOnce() throws Exception {
    await(setUpAccount("secret")::isFinishing);
    Activity again = open(R.string.SDE_ADD_EMAIL_ACCOUNT);
    await(() -> "alice@localhost".equals(((EditText) again.findViewById(R.id.email_address)).getText().toString()));
    // Exactly one back-stack entry for the settings fragment.
    assertEquals(1, again.getFragmentManager().getBackStackEntryCount());
  }

  private ListView inbox() throws Exception {
    await(setUpAccount("secret")::isFinishing);
    // Two rows: the recent message and the "load more" footer.
    return messages(open(R.string.SDE_EMAIL2), 2);
  }

  /** The message list once it holds count rows (messages and the "load more" footer). */
  private static ListView messages(Activity emails, int count) throws Exception {
    // Waits for the list fragment, its view and its adapter to exist, and for the adapter to hold
    // exactly count rows, so the row lookups that follow see a complete list.
    await(() -> shown(emails) instanceof EmailListFragment && shown(emails).getView() != null
        && ((ListView) shown(emails).getView().findViewById(R.id.list)).getAdapter() != null
        && ((ListView) shown(emails).getView().findViewById(R.id.list)).getAdapter().getCount() == count);
    return (ListView) shown(emails).getView().findViewById(R.id.list);
  }

  private static String subject(ListView list, int row) {
    return ((EmailMessage) list.getAdapter().getItem(row)).getSubject();
  }

  /** Job 2: the inbox lists the messages of the last days; "load more" adds the older ones. */
  @Test
  public void inboxListsRecentMessagesAndLoadsMore() throws Exception {
    ListView list = inbox();
    assertEquals(2, list.getAdapter().getCount()); // the message and the "load more" footer
    EmailMessage first = (EmailMessage) list.getAdapter().getItem(0);
    assertEquals("Quarterly report", first.getSubject());
    assertEquals("Bob <bob@localhost>", first.getFrom());
    assertTrue(first.hasAttachments());

    // Row 1 is the footer; clicking it loads the older message, which then takes row 1 and makes
    // three rows.
    list.performItemClick(null, 1, 1);
    await(() -> list.getAdapter().getCount() == 3);
    assertEquals("Old news", subject(list, 1));
  }

  /** IMAP folders come from the server; the folder picked last is opened next time. */
  @Test
  public void imapFolderIsRemembered() throws Exception {
    ListView inbox = inbox();
    Activity emails = (Activity) inbox.getContext();
    // IMAP accounts show their folders as list navigation in the action bar.
    assertEquals(ActionBar.NAVIGATION_MODE_LIST, emails.getActionBar().getNavigationMode());
    // Index 1 is expected to be Archive, whose one message shows above the footer.
    emails.getActionBar().setSelectedNavigationItem(1);
    assertEquals("Archived plan", subject(messages(emails, 2), 0));

    // Reopening the email screen starts in the folder picked last.
    assertEquals("Archived plan", subject(messages(open(R.string.SDE_EMAIL2), 2), 0));
  }

  /** A POP3 account lists its inbox, newest first; POP3 knows only when a message was sent. */
  @Test
  public void pop3InboxIsListed() throws Exception {
    // Spinner position 0 selects POP3.
    await(setUpAccount("secret", 0, mail.getPop3().getPort())::isFinishing);
    // Three rows: both inbox messages are listed at once, plus the footer.
    ListView list = messages(open(R.string.SDE_EMAIL2), 3);
    // Old news is built after the report in setup, so its sent date is later and it comes first
    // when sorted newest first.
    assertEquals("Old news", subject(list, 0));
    assertEquals("Quarterly report", subject(list, 1));
  }

  /** Jobs 3 and 4: the message opens in the preview, and printing everything hands the print screen the saved files. */
  @Test
  public void messageOpensAndPrintsWithAttachments() throws Exception {
    ListView list = inbox();
    Activity emails = (Activity) list.getContext();
    // Tapping row 0 replaces the list with the preview fragment.
    list.performItemClick(list.getChildAt(0), 0, 0);
    await(() -> shown(emails) instanceof EmailPreviewFragment && shown(emails).getView() != null);
    View preview = shown(emails).getView();
    assertEquals("Bob <bob@localhost>", ((TextView) preview.findViewById(R.id.email_preview_from)).getText().toString());
    assertEquals("Quarterly report", ((TextView) preview.findViewById(R.id.email_preview_subj)).getText().toString());

    // "All" saves the message as an .eml file and passes it with the PDF as a multipart job.
    Intent all = print(emails, R.string.SDE_ALL);
    @SuppressWarnings("unchecked")
    ArrayList<String> files = (ArrayList<String>) all.getSerializableExtra("_new_multipart_job");
    assertEquals(2, files.size()); // the message and the PDF; the archive is skipped
    assertTrue(files.get(0).endsWith(".eml"));
    assertTrue(new String(Files.readAllBytes(new File(files.get(0)).toPath())).contains("Subject: Quarterly report"));
    assertArrayEquals(PDF, Files.readAllBytes(new File(files.get(1)).toPath()));
    // The zip attachment is not among the files.
    assertFalse(files.get(1).contains("tools.zip"));

    Intent single = print(emails, R.string.SDE_EMAIL_ONLY);
    // "Email only" passes just the .eml as a single job, together with its size.
    assertEquals(files.get(0), single.getStringExtra("_new_job"));
    assertEquals(new File(files.get(0)).length(), single.getLongExtra("_new_job_size", 0));
  }

  /** Picks an option of the print menu; returns the intent that starts the print screen. */
  private static Intent print(Activity emails, int option) throws Exception {
    // The print menu opens a dialog whose option buttons are matched by their text.
    shadowOf(emails).clickMenuItem(R.id.print);
    ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.email_options_layout);
    for (int i = 0; i < buttons.getChildCount(); i++) {
      if (emails.getString(option).equals(((TextView) buttons.getChildAt(i)).getText().toString())) {
        // Every button with matching text is clicked; with no match, nothing is started and the
        // wait below times out.
        buttons.getChildAt(i).performClick();
      }
    }
    ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
    // Each poll consumes the next started-for-result intent and stops only at one for
    // PrintJobActivity.
    await(() -> (started[0] = shadowOf(emails).getNextStartedActivityForResult()) != null
        && PrintJobActivity.class.getName().equals(started[0].intent.getComponent().getClassName()));
    // The print screen is started with request code 121.
    assertEquals(121, started[0].requestCode);
    return started[0].intent;
  }
}
