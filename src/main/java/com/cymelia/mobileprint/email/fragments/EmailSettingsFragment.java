/*
 * Backs a form for adding or editing an email account. The user picks a server preset from the
 * list, or enters host, port, protocol and SSL by hand; Next copies the form into `account` and
 * starts a connection test. On a successful test the account is cached as the default, the
 * listener is told, and the back stack pops. Delete asks for confirmation, then goes through the
 * `EmailManager`, whose result is passed on to the listener. The `destroyed` flag makes each async
 * callback do nothing once the fragment is destroyed.
 */
package com.cymelia.mobileprint.email.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import cache.StoreToCacheTask;

import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.j256.ormlite.support.ConnectionSource;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.email.EmailAccount;
import com.cymelia.mobileprint.email.EmailHelper;
import com.cymelia.mobileprint.email.EmailServerInfo;
import com.cymelia.mobileprint.fragments.BaseFragment;
import com.cymelia.mobileprint.EmailAccountListener;
import com.cymelia.mobileprint.AsyncTaskCallback;
import com.cymelia.mobileprint.AccountCheckListener;
import com.cymelia.mobileprint.EmailAccountTask;
import com.cymelia.mobileprint.manager.EmailManager;
import com.cymelia.mobileprint.manager.AppServices;

import controls.PrintOptionToggleCell;

public class EmailSettingsFragment extends BaseFragment implements AdapterView.OnItemClickListener, AsyncTaskCallback, AccountCheckListener {
  static private final String TAG = FPReflect.getSimpleName(EmailSettingsFragment.class);

  private ListView listView;
  private EditText nickNameField, emailAddressField, passwordField, serverField, portField;
  private LinearLayout additionalSettings;
  private Spinner protocolSpinner;
  private ImageView settingsToggleIcon;
  private PrintOptionToggleCell sslModeToggle;
  private EmailAccountListener listener;
  private SecurityHelper securityHelper;
  public EmailManager accountManager;
  public EmailAccount account;
  /**
   * Set in onDestroy and checked by hideKeyboard and each async callback, so results that arrive
   * late never touch getActivity() or the view.
   */
  protected boolean destroyed;
  private View syncPeriodLayout;
  // Number of days of mail to sync, chosen in the sync period spinner
  private int daysToSync = 3;

  static {
    // Runs once when the class is initialized; a missing native library is only logged, so the
    // class still loads.
    try {
      AppStorage.loadLibrary("chilkatemail");
    } catch (UnsatisfiedLinkError e) {
      Logger.e(TAG, e.getMessage());
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // If the host activity does not implement EmailAccountListener, the cast fails and listener
      // stays null.
      listener = (EmailAccountListener) activity;
    } catch (ClassCastException ignored) {
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getActivity().getActionBar().setTitle(R.string.SDE_ADD_EMAIL_ACCOUNT);
    getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    getActivity().setProgressBarIndeterminateVisibility(false);
    setHasOptionsMenu(true);
  }

  /**
   * Created on first use and then reused for the fragment's lifetime.
   */
  private SecurityHelper getSecurityHelper() {
    if (securityHelper == null)
      securityHelper = new SecurityHelper(getActivity());
    return securityHelper;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The delete item is made visible only for an account with a nonzero id; populateForm calls
    // invalidateOptionsMenu so this check runs again after an account is set.
    if (account != null && account.get_id() != 0)
      menu.findItem(R.id.delete).setVisible(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.email_settings, container, false);
    listView = (ListView) v.findViewById(R.id.list);
    listView.setOnItemClickListener(this);
    
    syncPeriodLayout = v.findViewById(R.id.email_sync_period_Layout);
    setupSyncPeriodSpinner(v);
    
    nickNameField = (EditText) v.findViewById(R.id.email_nickName);
    emailAddressField = (EditText) v.findViewById(R.id.email_address);
    passwordField = (EditText) v.findViewById(R.id.password);
    additionalSettings = (LinearLayout) v.findViewById(R.id.additional_settings);
    serverField = (EditText) v.findViewById(R.id.email_server);
    portField = (EditText) v.findViewById(R.id.port);
    sslModeToggle = (PrintOptionToggleCell) v.findViewById(R.id.sslMode);
    // Toggling SSL rewrites the port to the selected protocol's default for the new state: IMAP
    // gives 993 with SSL and 143 without. Any port typed by hand is overwritten.
    sslModeToggle.getButton().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                                         {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        applyProtocolDefaults((String) protocolSpinner.getSelectedItem(), isChecked);
      }
    });
    v.findViewById(R.id.settings_toggle).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleAdditionalSettings(v);
      }
    });
    settingsToggleIcon = (ImageView) v.findViewById(R.id.settings_toggle_icon);
    Button next = (Button) v.findViewById(R.id.next);
    next.setOnClickListener(new View.OnClickListener() {
                              /**
                               * Saves the form into the account and tests the connection
                               */
                              @Override
                              public void onClick(View v) {
                                saveFormToAccount();
                                // The fragment passes itself as the callback, so the test's
                                // outcome comes back to onConnectionTested on this instance.
                                getAccountManager().new TestConnectionTask(account, EmailSettingsFragment.this).execute(new Void[0]);
                              }
                            }
    );

    // The root view must be focusable and focused, or the key listener below never receives BACK;
    // BACK cancels the whole activity rather than popping the fragment.
    v.setFocusableInTouchMode(true);
    v.requestFocus();
    v.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          cancelAndFinish();
          handled = true;
        }
        return handled;
      }
    });
    // Must run before populateForm, which selects a protocol on this spinner.
    setupProtocolSpinner();
    if (account != null)
      populateForm();

    return v;
  }
  
  protected View getSyncPeriodLayout() {
    return syncPeriodLayout;
  }
  
  private Spinner setupSyncPeriodSpinner(View v) {
    Spinner spinner = (Spinner) v.findViewById(R.id.email_sync_period);

    // Positions here must match the mapping in onItemSelected below: 0→3 days, 1→7, 2→14, 3→28.
    String[] items = new String[] {
        String.format("3 %s", getString(R.string.SDE_DAYS1)),
        String.format("1 %s", getString(R.string.SDE_WEEK)),
        String.format("2 %s", getString(R.string.SDE_WEEK)),
        String.format("4 %s", getString(R.string.SDE_WEEK)),
    };
    // Create our own Spinner text adapter
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_action_item, items);
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
        // Choosing "2 weeks" (position 2) sets daysToSync to 14; any other position leaves the
        // current value unchanged.
        if (i == 0) {
          daysToSync = 3;
        } else if (i == 1) {
          daysToSync = 7;
        } else if (i == 2) {
          daysToSync = 14;
        } else if (i == 3) {
          daysToSync = 28;
        }
          
      }
      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
    spinner.setAdapter(adapter);

    return spinner;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Clears items already in the menu so only the delete menu's items remain.
    menu.clear();
    inflater.inflate(R.menu.delete_email_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Starts as true so home and delete report the event as consumed; only the default branch
    // defers to the superclass.
    boolean handled = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        cancelAndFinish();
        break;
      case R.id.delete:
        showDeleteConfirmation();
        break;
      default:
        Logger.i(TAG, "Not handled MenuItem=" + item.getTitle());
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // Each list row is an EmailServerInfo preset, and its host also becomes the action bar title.
    EmailServerInfo serverInfo = (EmailServerInfo) parent.getAdapter().getItem(position);
    getActivity().getActionBar().setTitle(serverInfo.getHost());
    listView.setVisibility(View.GONE);
    // The "Other" entry is matched case-insensitively by its label and opens the manual settings;
    // any other preset fills host, port and protocol instead.
    if (serverInfo.getHost().equalsIgnoreCase(getString(R.string.SDE_OTHER))) {
      additionalSettings.setVisibility(View.VISIBLE);
    } else {
      additionalSettings.setVisibility(View.GONE);
      serverField.setText(serverInfo.getHost());
      portField.setText(String.valueOf(serverInfo.getPort()));
      // The protocol enum's ordinal is used directly as a spinner position, so the enum order must
      // line up with the entries added in setupProtocolSpinner.
      protocolSpinner.setSelection(serverInfo.getProtocol().ordinal());
    }
  }

  public void saveFormToAccount() {
    // An account is created for the current user id when none was set through setAccount.
    if (account == null)
      account = EmailHelper.newAccount(getSecurityHelper().getUserId());

    account.setNickName(nickNameField.getText().toString());
    account.setEmailAddress(emailAddressField.getText().toString());
    account.setPassword(passwordField.getText().toString());
    String server = serverField.getText().toString();
    // Switching to a different host resets the server info before the new host is stored, so
    // settings from the old host are not carried over. Re-entering the same host in other letter
    // case keeps them.
    if (!server.equalsIgnoreCase(account.getEmailServerInfo().getHost()))
      account.getEmailServerInfo().reset();
    account.getEmailServerInfo().setHost(server);
    try {
      // An empty or non-numeric port is ignored, leaving whatever port the server info already
      // holds.
      account.getEmailServerInfo().setPort(Integer.parseInt(portField.getText().toString()));
    } catch (NumberFormatException ignored) {

    }
    // The protocol is stored as the spinner position: 0 for POP3, 1 for IMAP.
    account.getEmailServerInfo().setProtocol(protocolSpinner.getSelectedItemPosition());
    // Encryption is stored as 1 when the SSL toggle is on and 0 when it is off.
    if (sslModeToggle.isToggleChecked())
      account.getEmailServerInfo().setEncryption(1);
    else
      account.getEmailServerInfo().setEncryption(0);
    
    account.setDaysToSync(daysToSync);
    hideKeyboard();
  }

  /**
   * Hide the Software keyboard
   */
  public void hideKeyboard() {
    // A window token is needed to hide the keyboard, so nothing is done once the fragment is
    // destroyed or has no view.
    if (!destroyed && getView() != null) {
      InputMethodManager imm = (InputMethodManager) LockSmithWrapper.getSystemServiceCompat(getActivity(), Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
  }

  private void setupProtocolSpinner() {
    // Looked up inside additionalSettings, so onCreateView must assign that field before this
    // runs.
    protocolSpinner = (Spinner) additionalSettings.findViewById(R.id.protocol);
    // Entries are added in the order POP3 then IMAP, which fixes their positions at 0 and 1.
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.spinner_action_item);
    adapter.add(getString(R.string.SDE_POP3));
    adapter.add(getString(R.string.SDE_IMAP));
    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    protocolSpinner.setAdapter(adapter);
    protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
        // Picking a protocol rewrites the port and shows or hides the sync period row, using the
        // current SSL state.
        applyProtocolDefaults((String) parent.getItemAtPosition(i), sslModeToggle.isToggleChecked());
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
  }

  /**
   * Matches by localized label; an item equal to neither label leaves the port and sync period row
   * untouched. The sync period is shown only for IMAP.
   */
  private void applyProtocolDefaults(String selectedItem, boolean sslEnabled) {
    if (getString(R.string.SDE_IMAP).equals(selectedItem)) {
      if (sslEnabled)
        portField.setText("993");
      else
        portField.setText("143");
      getSyncPeriodLayout().setVisibility(View.VISIBLE);
    } else if (getString(R.string.SDE_POP3).equals(selectedItem)) {
      if (sslEnabled)
        portField.setText("995");
      else
        portField.setText("110");
      getSyncPeriodLayout().setVisibility(View.GONE);
    }
  }

  /**
   * May be called before the view exists; in that case onCreateView fills the form once it builds
   * the views.
   */
  public void setAccount(EmailAccount account) {
    this.account = account;
    if (getView() != null)
      populateForm();
  }

  /**
   * Host is copied only when non-null, and port only when positive; otherwise those fields keep
   * their current text.
   */
  private void populateForm() {
    if (account != null) {
      if (account.getEmailAddress() != null)
        emailAddressField.setText(account.getEmailAddress());
      else
        emailAddressField.setText("");
      if (account.getPassword() != null)
        passwordField.setText(account.getPassword());
      else
        passwordField.setText("");
      if (account.getEmailServerInfo() != null) {
        if (account.getEmailServerInfo().getHost() != null)
          serverField.setText(account.getEmailServerInfo().getHost());
        if (account.getEmailServerInfo().getPort() > 0)
          portField.setText(String.valueOf(account.getEmailServerInfo().getPort()));
        sslModeToggle.setIsChecked(account.getEmailServerInfo().getEncryption() != EmailServerInfo.EncryptionType.None);
        // A protocol of None skips the selection. Otherwise applyProtocolDefaults runs afterwards
        // and replaces the stored port with the default: an IMAP account on port 1143 without SSL
        // shows 143.
        if (account.getEmailServerInfo().getProtocol() != EmailServerInfo.EmailProtocol.None) {
          protocolSpinner.setSelection(account.getEmailServerInfo().getProtocol().ordinal());
          applyProtocolDefaults((String) protocolSpinner.getSelectedItem(), sslModeToggle.isToggleChecked());
        }
      }
      getActivity().invalidateOptionsMenu();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    destroyed = true;
  }

  /**
   * Stores the account in the local cache as the default account
   */
  protected void storeAccountToCache() {
    // The password is only kept when the security helper allows it
    if (!getSecurityHelper().isPasswordSaveEnabled())
      account.setPassword(null);
    // The account is marked as default. Because the password may already have been cleared on this
    // same object, the listener later receives it without a password when saving is disabled.
    account.setDefaultAccount(true);
    EmailAccountTask task = new EmailAccountTask(account, app.getUserName());
    // The store runs on the cache database's connection source with a null callback, so no result
    // comes back to this fragment.
    new StoreToCacheTask<>(task, null).execute(new ConnectionSource[]{getCacheDbHelper().getConnectionSource()});
  }

  protected EmailManager getAccountManager() {
    // Built on first use from the app's REST service and the cache database helper.
    if (accountManager == null)
      accountManager = new EmailManager(app.getRestService(), getCacheDbHelper());
    return accountManager;
  }

  /**
   * Finish the fragment and "Cancel" the activity result
   */
  public void cancelAndFinish() {
    // The result is set before finish() so the calling activity sees the cancellation.
    getActivity().setResult(Activity.RESULT_CANCELED);
    getActivity().finish();
  }

  /**
   * Called with the result of the connection test; on success the account is stored and the listener informed
   */
  @Override
  public void onConnectionTested(boolean success) {
    // The progress indicator is turned off whether the test passed or failed.
    if (!destroyed) {
      getActivity().setProgressBarIndeterminateVisibility(false);
      if (success) {
        // Caching runs before the listener call, so any password clearing has already happened
        // when the listener receives the account.
        storeAccountToCache();
        if (listener != null)
          listener.emailConnectionSuccessful(account);
        // Pops this fragment to return to the previous screen.
        getActivity().getFragmentManager().popBackStack();
      } else
        AppServices.showMessage(getActivity(), R.string.SDE_FAILED_CONNECT);
    }
  }


  private void deleteAccount() {
    if (account != null) {
      // Deletes by id and passes this fragment as the listener, so the result arrives in
      // onAccountDeleted.
      getAccountManager().deleteEmailAccount(account.get_id(), EmailSettingsFragment.this);
    }
  }

  @Override
  public void onAccountDeleted(boolean success) {
    if (!destroyed) {
      getActivity().setProgressBarIndeterminateVisibility(false);
      // Passes the delete result on unchanged and hides the progress indicator.
      listener.emailAccountDeleted(success);
    }
  }


  /**
   * When an AsyncTask starts lets show our indicator
   */
  @Override
  public void onAsyncTaskStart() {
    // Shows the progress indicator when a task begins; callbacks that finish a task turn it off
    // again.
    if (!destroyed)
      getActivity().setProgressBarIndeterminateVisibility(true);
  }
  
  @Override
  public void onCallFailed(String err) {
    if (!destroyed) {
      getActivity().setProgressBarIndeterminateVisibility(false);
      // A null error falls back to the generic "unable to connect" string.
      if (err != null)
        AppServices.showMessage(getActivity(), err);
      else 
        AppServices.showMessage(getActivity(), R.string.SDE_UNABLE_CONNECT_SERVER);
    }
  }

  public void toggleAdditionalSettings(View view) {
    // Expanding shows the collapse icon and collapsing shows the expand icon, so the icon always
    // offers the opposite action.
    if (additionalSettings.getVisibility() == View.GONE) {
      additionalSettings.setVisibility(View.VISIBLE);
      settingsToggleIcon.setImageResource(R.drawable.ic_action_collapse);
    } else {
      additionalSettings.setVisibility(View.GONE);
      settingsToggleIcon.setImageResource(R.drawable.ic_action_expand);
    }
  }

  private void showDeleteConfirmation() {
    AlertDialog.Builder builder;
    builder = new AlertDialog.Builder(getActivity());

    LayoutInflater inflater = getActivity().getLayoutInflater();
    // Inflated with no parent, since the dialog supplies its own container.
    View acc = inflater.inflate(R.layout.acc_del_conf, null);

    builder.setView(acc)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // Only "Yes" starts the deletion; "Cancel" just dismisses the dialog.
            deleteAccount();
            dialog.dismiss();
          }
        });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
      }
    });
    builder.show();
  }
}
