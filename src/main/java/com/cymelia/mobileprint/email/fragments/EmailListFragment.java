/*
 * Shows the message list for one email account and lets the user pick a folder, load older mail,
 * and open a message. Once an account is set and the view exists, setupFolderNavigation builds the
 * folder adapter and restores the saved folder, then fetchMessages asks EmailHelper.sendEmail to
 * load messages for that folder from a given date, with this fragment as listener. Retrieved
 * messages go into the retained messages list through showMessages, and refreshAdapter binds them
 * to the list view. Clicking a row starts an EmailDownloadTask, whose result is handed to the
 * activity's EmailSelectionHandler. The destroyed flag stops late async callbacks from touching
 * the activity.
 */
package com.cymelia.mobileprint.email.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.chilkatsoft.CkEmail;
import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.EmailListListener;
import com.cymelia.mobileprint.EmailLoadListener;
import com.cymelia.mobileprint.EmailSelectionHandler;
import com.cymelia.mobileprint.MessageSelectionListener;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.email.EmailAccount;
import com.cymelia.mobileprint.email.EmailHelper;
import com.cymelia.mobileprint.email.EmailListAdapter;
import com.cymelia.mobileprint.email.EmailMessage;
import com.cymelia.mobileprint.email.EmailServerInfo;
import com.cymelia.mobileprint.email.FolderAdapter;
import com.cymelia.mobileprint.email.Attachment;
import com.cymelia.mobileprint.fragments.BaseFragment;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.PreferencesManager;
import com.cymelia.mobileprint.manager.EmailManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmailListFragment extends BaseFragment implements EmailListListener,AdapterView.OnItemClickListener,EmailLoadListener,MessageSelectionListener {

	/**
	 * Tag used for every log line of this fragment.
	 */
	private static final String logTag2 = FPReflect.getSimpleName(EmailListFragment.class);
	
	// members
	private ListView listView = null;
	private EmailListAdapter emailAdapter = null;
	private EmailAccount emailAccount = null;
	private boolean destroyed = false;
	/**
	 * The host activity cast in onAttach; it stays null when the activity does not implement
	 * EmailSelectionHandler.
	 */
	private EmailSelectionHandler callback = null;
	// folder selection
	private int selectedFolderIndex = -1;	
	/**
	 * Message whose full content is being downloaded; onEmailDownloaded fills it in and passes it
	 * on.
	 */
	private EmailMessage selectedMessage = null;
	private EmailManager emailManager = null;
	private EmailHelper emailService = null;
	/**
	 * Created lazily by messageList() and kept across view recreation, so the list can be restored
	 * without a new download.
	 */
	private List<EmailMessage> messages = null;
	private FolderAdapter folderAdapter = null;
	private ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener(){
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			// Ignores the callback when the chosen position already matches the current folder,
			// for example the item selected during setup, so the same folder is not fetched twice.
			Logger.i(logTag2, " NavSelected: "+itemPosition+" itemId="+itemId);
			if(emailAccount != null && getView() != null && selectedFolderPosition() != itemPosition){
				// The index must be updated before persistFolder, because persistFolder reads the
				// name back through currentFolderName().
				selectedFolderIndex = itemPosition;
				persistFolder(itemPosition);
				refreshMessages();
			}
			return true;			
		}		
	};
	/**
	 * Upper date bound of the last fetch; "load more" moves it back one sync window at a time.
	 */
	private Date lastSyncDate = currentDate();
	// state
	private boolean listPopulated = false;
	
	//----------------------------------------------------------------------
	// Persist last selected folder.
	//----------------------------------------------------------------------	
	private void persistFolder(int itemPosition) {
		// The itemPosition argument is not used; the name comes from the already updated
		// selectedFolderIndex. A null name, from an empty adapter or an out-of-range index, is not
		// saved.
		String folderName = currentFolderName();
		if(folderName != null){
			AppServices.saveStringPreference(getActivity(), "_last_email_folder", folderName);
		}
	}

	//----------------------------------------------------------------------
	// Restore last selected folder.
	//----------------------------------------------------------------------		
	private int restoreFolderIndex() {
		int index = -1;
		SharedPreferences preferences = PreferencesManager.getPreferences(getActivity());
		// A key stored with a null value yields -1, while a missing key falls back to the Inbox.
		// Either way -1 results when no folder matches, and selectedFolderPosition() then maps
		// that to position 0.
		if(preferences.contains("_last_email_folder")){
			String folderName = preferences.getString("_last_email_folder", null);
			if(folderName != null){
				index = indexOfFolder(folderName);
			}
		}else{
			// default to Inbox when no folder was stored.
			index = indexOfFolder(getString(R.string.SDE_INBOX));
		}
		return index;
	}

	/**
	 * Linear, case-insensitive search that returns the first matching position, or -1. It needs
	 * folderAdapter to be built already.
	 */
	private int indexOfFolder(String folderName) {
		int index = -1;
		for(int i=0; i < folderAdapter.getCount(); i++){
			if(folderAdapter.getItem(i).getName().equalsIgnoreCase(folderName)){
				index = i;
				break;
			}
		}
		return index;
	}

	//----------------------------------------------------------------------
	// Configure reference to the callback recipient.
	// @override
	// @param activity
	//----------------------------------------------------------------------	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			// A host that does not implement EmailSelectionHandler leaves callback null instead of
			// failing the attach.
			callback = (EmailSelectionHandler)activity;
		}catch(ClassCastException e){}
	}
	//----------------------------------------------------------------------
	// Fragment creation.
	// @override
	// @param savedInstanceState
	//----------------------------------------------------------------------	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);		
		// Sets up the helpers once per fragment instance. The view callbacks use emailManager for
		// message downloads and emailService for list fetches.
		getActivity().getActionBar().setTitle(R.string.SDE_EMAIL2);
		MobilePrintApplication app = AppServices.getApplication(getActivity());
		emailManager = new EmailManager(app.getRestService());
		emailService = new EmailHelper(getActivity());
	}
	
	//----------------------------------------------------------------------
	// Creates the menu for the view.
	// @override
	// @param menu The menu object
	// @param inflater The menu inflater
	//----------------------------------------------------------------------
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.email_menu, menu);
	}

	//----------------------------------------------------------------------
	// Creates the fragment view, binds the message list and starts the
	// message download.
	// @override
	// @param inflater The view inflater
	// @param values The last saved values of the objects
	//----------------------------------------------------------------------		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle values ) {
		
		View view = inflater.inflate(R.layout.list, container, false);
        listView = (ListView)view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        
        // restore adapter, if previously built
        if(!messageList().isEmpty()){
	        refreshAdapter();
	        listPopulated = true;
        }
        
        // Without an account nothing is fetched here. setEmailAccount starts the fetch later.
        if(emailAccount != null){
        	setupFolderNavigation();
            // footer view (load more)
            View footerView = inflater.inflate(R.layout.email_list_more,null);
            // The footer sits at position emailAdapter.getCount(), which is how onItemClick tells
            // "load more" apart from a message row.
            listView.addFooterView(footerView,null,true);
        	// initiate message download
        	lastSyncDate = currentDate();
            fetchMessages(lastSyncDate);
        }
        
		return view;
	}
	
	
	//----------------------------------------------------------------------
	// @return the current date
	//----------------------------------------------------------------------	
	private Date currentDate(){
		return new Date(System.currentTimeMillis());
	}
	//----------------------------------------------------------------------
	// Build the folder list adapter.
	//----------------------------------------------------------------------	
	private void setFolderList(List<String> folders) {
		 // Uses the action bar's themed context so the folder spinner matches the action bar
		 // style.
		 Context actionBarThemedContext = getActivity().getActionBar().getThemedContext();
	     folderAdapter = new FolderAdapter(actionBarThemedContext, R.layout.navigation_spinner_item);
	     folderAdapter.addItems(folders);
	     folderAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
	     // Only an unset index (-1) is restored from preferences, so a folder already chosen in
	     // this instance survives view recreation.
	     if(selectedFolderIndex < 0){
	    	 selectedFolderIndex = restoreFolderIndex(); 
	     }
	}	
	
	//----------------------------------------------------------------------
	// Handles the selected action.
	// @override
	// @param item The action being performed
	//----------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		switch(item.getItemId())
		{
			// Home ends the activity with RESULT_CANCELED instead of navigating up.
			case android.R.id.home:
				finishWithResult();
				break; 
			case R.id.refresh:
				refreshMessages();
				break;
			default:
				Logger.e(logTag2, " not handling item="+item.getItemId());
				handled = super.onOptionsItemSelected(item);
				break;
		}		
		return handled;
	}	
	
	//----------------------------------------------------------------------
	// Clear view and download new messages.
	//----------------------------------------------------------------------	
	private void refreshMessages() {
		// Empties the shared list and resets the date window to now. The adapter is refreshed only
		// when the new results arrive in showMessages.
		messageList().clear();
		lastSyncDate = currentDate();
		fetchMessages(lastSyncDate);
	}

	//----------------------------------------------------------------------
	// Build the folder list.
	//----------------------------------------------------------------------	
	private void setupFolderNavigation() {			
		// show folder navigation for IMAP account
        List<String> folderNames = emailAccount.getEmailServerInfo().getFolderNames();
        // POP3 accounts get a single Inbox entry whatever folder names the server info holds.
        if(emailAccount.getEmailServerInfo().getProtocol() == EmailServerInfo.EmailProtocol.POP3){
	        // POP3 only has the Inbox
        	folderNames = new ArrayList<String>();
	        folderNames.add(getString(R.string.SDE_INBOX));
	     }
        // setup folder navigation.
    	setFolderList(folderNames);
    	getActivity().getActionBar().setTitle(R.string.SDE_EMAIL2);
    	// Only IMAP shows the folder spinner. Other protocols still get folderAdapter, so
    	// currentFolderName() resolves their first folder.
    	if(emailAccount.getEmailServerInfo().getProtocol() == EmailServerInfo.EmailProtocol.IMAP)
    	{
    		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    		getActivity().getActionBar().setListNavigationCallbacks(folderAdapter, navigationListener);
    		getActivity().getActionBar().setSelectedNavigationItem(selectedFolderPosition());
    	}
	}
	
	private int selectedFolderPosition(){
		// Clamps the unset value -1, or any negative index, to 0. For example, -1 gives 0 and 3
		// gives 3.
		return (selectedFolderIndex > 0) ? selectedFolderIndex : 0;
	}
	
	private void finishWithResult(){
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}
	
	private void fetchMessages(Date syncDate) {	
		// A plain fetch, as opposed to a "load more" request.
		fetchMessagesSince(syncDate, false);
	}
	
	private void fetchMessagesSince(Date since, boolean loadMore){
		// Inbox for POP3
		String folderName = currentFolderName();
		// Hands the folder, start date and loadMore flag to EmailHelper. This fragment receives
		// the start, failure and result callbacks.
		emailService.sendEmail(emailManager, emailAccount, folderName, since, loadMore, this);
	}
	
	private String currentFolderName(){
		// Returns null when there are no folders or the position is past the end, for example
		// position 0 with an empty adapter.
		return (!folderAdapter.isEmpty() && selectedFolderPosition() < folderAdapter.getCount()) ? folderAdapter.getItem(selectedFolderPosition()).getName() : null;
	}
	
	//---------------------------------------------------------------------------------------------------------------
	// View events
	//---------------------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------
	// View event listener.
	// @override
	// @param adapterView The adapter on which the click happened.
	// @param view The view within the adapter that was clicked (this will be a view provided by the adapter)
	// @param position The position of the view in the adapter
	// @param id The row id of the item that was clicked
	//----------------------------------------------------------------------	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		// Positions below the adapter count are message rows; the position equal to the count is
		// the footer added in onCreateView.
		if(position < emailAdapter.getCount()){
			selectedMessage = (EmailMessage)emailAdapter.getItem(position);
			// fetch message
			emailManager.new EmailDownloadTask(emailAccount, 
											   selectedMessage, 
											   folderAdapter.getItem(selectedFolderPosition()).getName(), 
											   this).execute();		
		}else if(position == emailAdapter.getCount()){
			// Load more
			fetchMessagesSince(lastSyncDate, true);
			// The fetch above uses the current bound, and only then is the bound moved back by
			// daysToSync days of 86,400,000 ms each. With 7 days it moves back 604,800,000 ms. The
			// long literal keeps the product in long arithmetic.
			lastSyncDate = new Date(lastSyncDate.getTime() - (emailAccount.getDaysToSync() * 86400000L));
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	// AsyncTask events
	//---------------------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------
	// Setup progress bar.
	// @override
	//----------------------------------------------------------------------	
	@Override
	public void onAsyncTaskStart() {
		// After onDestroy the activity may be gone, so UI calls are skipped.
		if(!destroyed){
			getActivity().setProgressBarIndeterminateVisibility(true);
		}
	}
	//----------------------------------------------------------------------
	// Event: Email access event failure. 
	// @override
	// @ param errorMsg Error message
	//----------------------------------------------------------------------	
	@Override
	public void onCallFailed(String errorMsg) {
		if(!destroyed){
			getActivity().setProgressBarIndeterminateVisibility(false);
			// A null message falls back to the generic "unable to connect" text.
			if(errorMsg != null){
				AppServices.showMessage(getActivity(), errorMsg);
			}else{
				AppServices.showMessage(getActivity(), R.string.SDE_UNABLE_CONNECT_SERVER);
			}
		}		
	}
	//----------------------------------------------------------------------
	// Event: Email messages retrieved. 
	// @override
	// @ param emails Retrieved messages
	//----------------------------------------------------------------------	
	@Override
	public void emailMessagesRetrieved(List<EmailMessage> emails){
		// Results that arrive after destruction are dropped entirely, so they are not kept for a
		// later view.
		if(!destroyed){
			getActivity().setProgressBarIndeterminateVisibility(false);
			showMessages(emails);
		}
	}
	
	@Override
	public void onEmailDownloaded(CkEmail email) {
		if(!destroyed){
			getActivity().setProgressBarIndeterminateVisibility(false);
			// load content into message object
			if(email != null){
				applyEmailContent(selectedMessage, email);
				callback.emailSelected(selectedMessage, email);
			}
		}
	}
	
	//---------------------------------------------------------------------------------------------------------------
	// EmailMessage mutator
	//---------------------------------------------------------------------------------------------------------------
	private void applyEmailContent(EmailMessage message, CkEmail email){
		if(email != null){
			if(email.HasHtmlBody()){
				message.setThreadId(email.getHtmlBody());
			}
			if(email.HasPlainTextBody()){
				message.setBody(email.getPlainTextBody());
			}
			if(email.get_NumAttachments() > 0){
				message.setHasAttachments(true);
				List<Attachment> attachments = new ArrayList<Attachment>();
				for(int i=0; i< email.get_NumAttachments(); i++){
					Attachment item = new Attachment();					
					item.setName(email.getAttachmentFilename(i));
					attachments.add(item);
				}
	  			message.setAttachments(attachments);
	  		}else{
	  			message.setHasAttachments(false);
	  		}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
	
	//---------------------------------------------------------------------------------------------------------------
	// Accessors and mutators
	//---------------------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------
	// Mutator: specify the account to do a mail fetch
	// @param account the Account
	//----------------------------------------------------------------------	
	public void setEmailAccount(EmailAccount account){
		// A null account is ignored. If the view does not exist yet, onCreateView sets up folders
		// and fetches once it runs.
		if(account != null){
			emailAccount = account;
			if((getView() != null)){
				fetchMessages(lastSyncDate);
			}
		}
	}	
	
	private void showMessages(List<EmailMessage> messages)
	{
		if(messages != null)
		{			
			// The first result after a restore or creation replaces the list; later results, such
			// as "load more" pages, are appended.
			if(listPopulated)
			{
				messageList().clear();
				listPopulated = false;
			}
			messageList().addAll(messages);					  
		}
		// Don't refresh adapter if view was destroyed, wait for next live view to call refresh
		if(getView() != null){
			refreshAdapter();
		}
	}

	//----------------------------------------------------------------------
	// Accessor / mutator:
	//----------------------------------------------------------------------		
	private List<EmailMessage> messageList() {
		if(messages == null){
			messages = new ArrayList<EmailMessage>();
		}
		return messages;
	}	
	
	/**
	 * Every refresh goes through getEmailAdapter, which also rebinds the adapter to the current
	 * list view.
	 */
	private void refreshAdapter() {
		 getEmailAdapter().setEmails(messageList());
	}
	private EmailListAdapter getEmailAdapter() {
		
		// The adapter is created once and reused. The listView reference changes with each new
		// view, so setAdapter is repeated.
		if(emailAdapter == null)
		{
			emailAdapter = new EmailListAdapter(getActivity());
			emailAdapter.setSelectionListener(this);
		}
		if(listView != null)
		{
			listView.setAdapter(emailAdapter);
		}
		return emailAdapter;
	}
	
	
	//---------------------------------------------------------------------------------------------------------------
	// MessageSelectionListener
	//---------------------------------------------------------------------------------------------------------------
	@Override
	public void onMessageSelected(EmailMessage message) {
		// Called by the adapter's selection listener, so a later onEmailDownloaded applies to this
		// message.
		this.selectedMessage = message;
	}
}
