/*
 * Shows one email and prints it or its attachments. emailSelected stores the message and its
 * CkEmail and must run before the view is built, because building reads currentMessage. A message
 * with attachments gets a tabbed layout whose message and attachment tabs are built lazily by
 * tabFactory; otherwise a single body view is used. Printing turns a choice into a list of
 * indices, where -1 means the email itself, passed to EmailHelper.downloadAttachments.
 * taskListener then starts a print intent for the files. The detached flag stops task callbacks
 * from using the activity after onDetach or onDestroy.
 */
package com.cymelia.mobileprint.email.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.chilkatsoft.CkEmail;
import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.WebViewHelper;
import com.cymelia.mobileprint.AttachmentTaskCallback;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.EmailSelectionHandler;
import com.cymelia.mobileprint.ErrorDialogs;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.email.Attachment;
import com.cymelia.mobileprint.email.EmailHelper;
import com.cymelia.mobileprint.email.EmailMessage;
import com.cymelia.mobileprint.email.EmailOptionsDialog;
import com.cymelia.mobileprint.fragments.BaseFragment;
import com.cymelia.mobileprint.manager.AppServices;

import controls.JobCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class EmailPreviewFragment extends BaseFragment implements EmailSelectionHandler 
{
	//------------------------------------------------------------------------------------------------------------
	// Constant(s) & Member Variables
	//------------------------------------------------------------------------------------------------------------
	private static final String logTag3 = FPReflect.getSimpleName(EmailPreviewFragment.class);
	// data	
	private View attachmentsView;
	/**
	 * Source for attachment downloads; indices in download requests refer to its attachment
	 * positions.
	 */
	private CkEmail currentEmail = null;
	private EmailMessage currentMessage = null;
	// view	
	private WebView webView = null;
	private TextView fromView = null;
	private TextView dateView = null;
	private TextView subjectView = null;
	private ImageView headerToggle = null;
	private View bodyView;
	private EmailHelper emailService = null;
	/**
	 * Parent of the web view, kept so onDestroy can remove the web view before destroying it.
	 */
	private LinearLayout headerContainer = null;
	// state
	private volatile boolean detached = false;
	//---------------------------------------------------------------------------------------------------------------
	// Tab content
	//---------------------------------------------------------------------------------------------------------------
	 private TabHost.TabContentFactory tabFactory = new TabHost.TabContentFactory(){
        @Override
        public View createTabContent(String tabTag){
        	
            View tabBody = null;
            if("message".equalsIgnoreCase(tabTag))
            {
            	// The body view is built once and reused if the tab asks again; building it also
            	// sets webView and headerContainer.
            	if(bodyView == null){
            		bodyView = buildSimpleView(getActivity().getLayoutInflater(),null,R.layout.email_body_layout);
            	}
            	tabBody = bodyView;
            }else if("attch".equalsIgnoreCase(tabTag))
            {
            	// The attachment list is built once. Each card is tagged with its position in
            	// getAttachments(), which the click listener sends as the attachment index.
            	if(attachmentsView == null && currentMessage.hasAttachments())
            	{
            		// inflate view
            		attachmentsView = getActivity().getLayoutInflater().inflate(R.layout.email_attch_layout, null);
            		LinearLayout attachmentsLayout = (LinearLayout)attachmentsView.findViewById(R.id.email_attachments);
            		ViewGroup.LayoutParams attachViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);            	
            		ViewGroup.MarginLayoutParams paramMargins = new ViewGroup.MarginLayoutParams(attachViewParams);
            		// These margins are in pixels, not density-independent units.
            		paramMargins.setMargins(5, 5, 5, 5); 
            		LinearLayout.LayoutParams attachLayoutParams = new LinearLayout.LayoutParams(paramMargins);
            		// populate
            		int index = 0;
            		for(Attachment attch: currentMessage.getAttachments())
            		{
            			String filename = attch.getName();
            			String fileExt = AppServices.getFileIconName(filename);
                        java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
                        // Every card shows the message's date and time, not a date of the
                        // attachment itself.
                        String date = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(currentMessage.getDate());
                        String time = timeFormat.format(currentMessage.getDate());
                        JobCell jobCell = new JobCell(getActivity());
                        jobCell.setOnClickListener(attachmentClickListener);
                        jobCell.setBackgroundResource(R.drawable.emailbox_shadow);
                        jobCell.setFileIcon(fileExt);
                        jobCell.setExtension(fileExt.toUpperCase());
                        jobCell.setTopText(filename);
                        jobCell.setMiddleText(getString(R.string.SDE_ADDED) + " " + date + " " + time);
            			jobCell.setTag(index++);
            			attachmentsLayout.addView(jobCell, attachLayoutParams);
            		}
            	}
            	tabBody = attachmentsView;
            }
            // An unknown tag, or an attachment tab for a message without attachments, gets an
            // empty placeholder view.
            if(tabBody == null)
            {
            	tabBody = new View(getActivity());
            }
            return tabBody;
        }
    };
    //---------------------------------------------------------------------------------------------------------------
	// Listener(s)
	//---------------------------------------------------------------------------------------------------------------    
    private View.OnClickListener attachmentClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) 
		{				
			// Downloads only the tapped attachment, as a one-element index list.
			List<Integer> testIndexes = Arrays.asList(new Integer[]{(Integer)view.getTag()});
			emailService.downloadAttachments(currentEmail, testIndexes, taskListener);
		}
    };

    //---------------------------------------------------------------------------------------------------------------
	// Options
	//---------------------------------------------------------------------------------------------------------------
	private EmailOptionsDialog printDialog = null;
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener(){
		@Override
		public void onDismiss(DialogInterface dialog) 
		{
			Integer optionSelected = ((EmailOptionsDialog)dialog).getSelectedOption();
			Logger.i(logTag3, " Email print options="+optionSelected);
			// A null selection downloads nothing.
			if(optionSelected != null)
			{
				List<Integer> testIndexes = new ArrayList<Integer>();
				// -1 asks for the email alone, -2 for every attachment, and -3 for both; any other
				// value is one attachment index. With -3 and two attachments the list becomes [-1,
				// 0, 1].
				if(optionSelected == Integer.valueOf(-1))
				{
					// just the email, no attachments
					testIndexes.add(-1);
				}
				else if(optionSelected == Integer.valueOf(-2))
				{
					// all attachments
					testIndexes.addAll(allAttachmentIndices(currentEmail));
				}
				else if(optionSelected == Integer.valueOf(-3))
				{
					// All
					testIndexes.add(-1);
					testIndexes.addAll(allAttachmentIndices(currentEmail));
				}
				else
				{
					testIndexes.add(optionSelected);
				}				
				// download
				emailService.downloadAttachments(currentEmail, testIndexes, taskListener);
			}				
		}
		// Returns 0 to n-1 from the CkEmail's own attachment count, for example [0, 1, 2] for
		// three attachments.
		private List<Integer> allAttachmentIndices(CkEmail email){
			List<Integer> indices = new ArrayList<Integer>();
			for(int i = 0; i < email.get_NumAttachments(); i++){
				indices.add(i);
			}
			return indices;
		}
	};
	private AttachmentTaskCallback taskListener = new AttachmentTaskCallback(){
		@Override
		public void onTaskStart() {
			if(!detached){
				getActivity().setProgressBarIndeterminateVisibility(true);
			}
		}		
		@Override
		public void onTaskFinish() {
			if(!detached){
				getActivity().setProgressBarIndeterminateVisibility(false);
			}
		}
		@Override
		public void onCallFailed(CallFailure failure) {
			if(!detached){
				getActivity().setProgressBarIndeterminateVisibility(false);
				ErrorDialogs.showErrorDialog(getActivity(), failure);
			}
		}
		@Override
		public void onAttachmentsReady(final List<String> files) {
			if(!detached){
				getActivity().setProgressBarIndeterminateVisibility(true);
				Intent printIntent = null;
				// Several files go into one multipart intent carrying the sender; a single file
				// uses a plain print intent. An empty list shows the unsupported-type message and
				// starts nothing.
				if(files.size() > 1){
					printIntent = emailService.createMultipartPrintIntent((ArrayList<String>)files, currentMessage.getFrom());
				}else if(files.size() == 1){
					printIntent = emailService.createPrintIntent(files.get(0));
				}else{
					AppServices.showMessage(getActivity(), R.string.SDE_UNSUPPORTED_FILE_TYPE);
				}
				if(printIntent != null){	
					// use compatibility wrapper class
					LockSmithWrapper.startActivityForResultCompat(getActivity(), printIntent, 121);
				}
			}
		}
		@Override
		public void onAttachmentsSkipped(List<String> files) {
			// Reports that only part of the selected attachments could be used.
			if(!detached){
				AppServices.showMessage(getActivity(), R.string.SDE_SOME_ATTACHMENTS_SELECTED);
			}
		}				
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reset on attach so a re-attached instance handles callbacks again.
		detached = false;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		detached = true;
	}

    //---------------------------------------------------------------------------------------------------------------
	// Life cycle
	//---------------------------------------------------------------------------------------------------------------
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{   
		super.onCreate(savedInstanceState); 	
		setHasOptionsMenu(true);
		getActivity().getActionBar().setTitle(R.string.SDE_EMAIL2);
		// Clears any list navigation the action bar shows, so no folder spinner appears over the
		// preview.
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		emailService = new EmailHelper(getActivity());
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.email_menu, menu);
		// visibility
		menu.findItem(R.id.print).setVisible(true);		
		// Shares the list screen's menu, showing print and hiding refresh.
		menu.findItem(R.id.refresh).setVisible(false);
	}	
	
	//----------------------------------------------------------------------
	// Creates the fragment view and its back key handling.
	// @override
	// @param inflater The view inflater
	// @param values The last saved values of the objects
	//----------------------------------------------------------------------	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{				
		// Clears header references from any earlier view so buildSimpleView looks them up again in
		// the new layout.
		fromView = null;
        dateView = null;
        subjectView = null;
    	headerToggle = null;            
        View fragmentView = buildTabbedView(inflater, container);  
        // key handling
        fragmentView.setFocusableInTouchMode(true);
        fragmentView.requestFocus();
        // Back is consumed on both key-down and key-up, but the back stack is popped only on
        // key-up, so one press pops exactly once.
        fragmentView.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_BACK){
					if (event.getAction() == KeyEvent.ACTION_UP){
						getActivity().getFragmentManager().popBackStack();
					}
					handled = true;
				}
				return handled;
			}        	
        });
        return fragmentView;
    }
    
    //----------------------------------------------------------------------
	// View initialization
	//----------------------------------------------------------------------	
    private View buildTabbedView(LayoutInflater inflater, ViewGroup container){
    	
    	View fragmentView = null;
    	// A message without attachments, or a null message, goes to the single body layout.
    	if(currentMessage != null && currentMessage.hasAttachments())
    	{
	    	fragmentView = inflater.inflate(R.layout.email_preview, container, false);        
	        // headers
	        fromView = (TextView)fragmentView.findViewById(R.id.email_preview_from);
	        dateView = (TextView)fragmentView.findViewById(R.id.email_preview_date);
	        subjectView = (TextView)fragmentView.findViewById(R.id.email_preview_subj);
	    	headerToggle = (ImageView)fragmentView.findViewById(R.id.email_header_toggle);        
	        // setup tab view
	        TabHost tabHost = findTabHost(fragmentView);
	        // setup() is needed before addTab on a TabHost found with findViewById.
	        tabHost.setup(); 
	        tabHost.addTab(tabHost.newTabSpec("message").setIndicator(getString(R.string.SDE_MESSAGE)).setContent(tabFactory));
	        // Attachment tab (if exists)
	        if(currentMessage != null &&
	           currentMessage.hasAttachments())
	        {
	        	String tabTitle = getString(R.string.SDE_ATTACHMENT);
	        	int attachCount = currentMessage.getAttachments().size();
	        	// A single attachment uses the singular title; for example, three attachments give
	        	// "3" followed by the plural string.
	        	if(attachCount > 1)
	        	{
	        		tabTitle = String.format("%d %s",attachCount,getString(R.string.SDE_ATTACHMENTS));
	        	}
	        	tabHost.addTab(tabHost.newTabSpec("attch").setIndicator(tabTitle).setContent(tabFactory));
	        }
    	}else{
    		// no attchments
    		fragmentView = buildSimpleView(inflater,container, R.layout.email_body);    	
    	}   	
    	return fragmentView;
    }    

    //----------------------------------------------------------------------
	// Accessor
	//----------------------------------------------------------------------    
    private TabHost findTabHost(View view) {
    	return (TabHost)view.findViewById(android.R.id.tabhost);
	}
	//---------------------------------------------------------------------------------------------------------------
	// Action handling in Action Bar
	//---------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		switch(item.getItemId())
		{
			case android.R.id.home:
				// Home returns to the previous fragment rather than ending the activity.
				getActivity().getFragmentManager().popBackStack();
				break;
			case R.id.print:
				startPrint();
				break;
			default:
				Logger.e(logTag3, " not handling item="+item.getItemId());
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}	
	
	 //---------------------------------------------------------------------------------------------------------------
	// Clean up, release resources
	//---------------------------------------------------------------------------------------------------------------
    @Override
	public void onDestroy() {
		 super.onDestroy();
		 detached = true;
		 // The web view is taken out of its parent before destroy() and the field cleared, so it
		 // is not used after being destroyed.
		 if(headerContainer != null){
			 headerContainer.removeView(webView);
		 }
		 if(webView != null){
			 webView.destroy();		 
			 webView = null;			 
		 }
	}
	
    //---------------------------------------------------------------------------------------------------------------
	// EmailSelectionHandler
	//---------------------------------------------------------------------------------------------------------------		
	@Override
	public void emailSelected(EmailMessage selectedMessage, CkEmail selectedEmail) {
		// A call where either argument is null is ignored. Without a view, only the fields are
		// stored and buildSimpleView sets the title later.
		if(selectedMessage != null && selectedEmail != null){
			this.currentEmail = selectedEmail;
			this.currentMessage = selectedMessage;
			if(getView() != null){
				updateTitle();
			}
		}
	}
    
    private void updateTitle() {
    	getActivity().getActionBar().setTitle(currentMessage.getFrom());
	}

	//---------------------------------------------------------------------------------------------------------------
	// Print support
	//---------------------------------------------------------------------------------------------------------------
    private void startPrint(){
		// A message without attachments skips the dialog and downloads just the email, as index
		// -1.
		if(currentMessage.hasAttachments()){
			showPrintOptions();
		}else{
			// just email
			emailService.downloadAttachments(currentEmail, Arrays.asList(new Integer[]{-1}), taskListener);
		}							
	}
    private void showPrintOptions(){
		// The dialog result is read in dismissListener, whichever way the dialog closes.
		printDialog = new EmailOptionsDialog(getActivity());
		printDialog.setOptions(buildPrintOptionLabels());
		printDialog.setCanceledOnTouchOutside(true);
		printDialog.setOnDismissListener(dismissListener);
		printDialog.show();
	}
    /**
     * Builds the labels in the order All, Email only, All attachments, then one per attachment.
     * For two attachments that gives five labels; without attachments, only "Email only".
     */
    private List<String> buildPrintOptionLabels(){
		
		List<String> options = new ArrayList<String>();
		if(currentMessage.hasAttachments()){
			options.add(getString(R.string.SDE_ALL));
		}
		options.add(getString(R.string.SDE_EMAIL_ONLY));
		if(currentMessage.hasAttachments()){
			options.add(getString(R.string.SDE_ALL_ATTACHMENTS));
		}
		if(currentMessage.hasAttachments()){
			for(Attachment att: currentMessage.getAttachments()){
				options.add(attachmentLabel(att));
			}
		}		
		return options;
	}
	/**
	 * Names longer than 25 characters are cut to their first 25; shorter names are returned as
	 * they are.
	 */
	private String attachmentLabel(Attachment attachment) {
		String optionName = attachment.getName();
		if(attachment.getName().length() > 25){
			optionName = optionName.substring(0,25);
		}
		return optionName;
	}	
	
	//---------------------------------------------------------------------------------------------------------------
	// View initialization
	//---------------------------------------------------------------------------------------------------------------	
	private View buildSimpleView(LayoutInflater inflater, ViewGroup container, int layoutId)
	{
		// Inflated without a parent even when a container is given, so the container argument is
		// not used.
		View fragView = inflater.inflate(layoutId,null);        
        // Each header view is looked up only if still null, so views already set from the tabbed
        // layout are kept.
        if(fromView == null)
        {
        	fromView = (TextView)fragView.findViewById(R.id.email_preview_from);
        }
        if(dateView == null)
        {
        	dateView = (TextView)fragView.findViewById(R.id.email_preview_date);
        }
        if(subjectView == null)
        {
        	subjectView = (TextView)fragView.findViewById(R.id.email_preview_subj);
        }
        if(headerToggle == null)
        {
        	headerToggle = (ImageView)fragView.findViewById(R.id.email_header_toggle);
        }
        webView = (WebView)fragView.findViewById(R.id.email_preview_webview);
        headerContainer = (LinearLayout)fragView.findViewById(R.id.email_preview);
        // Needs currentMessage to be set, that is emailSelected must have run before the view is
        // built.
        getActivity().getActionBar().setTitle(currentMessage.getFrom());
        fromView.setText(currentMessage.getFrom());
        dateView.setText(String.format("%s %s", formatDate(currentMessage.getDate()), formatTime(currentMessage.getDate())));
        subjectView.setText(currentMessage.getSubject());
        headerToggle.setOnClickListener(headerToggleListener);        
        // body
        String emailText = (currentMessage.getThreadId() != null && currentMessage.getThreadId().length() > 0) ? currentMessage.getThreadId() : plainTextAsHtml(currentMessage.getBody());
        WebViewHelper.loadDataWithBaseUrlCompat(webView, null, emailText, "text/html", "utf-8", null);
		
        return fragView;
	}
	private String plainTextAsHtml(String text){
		// Null text passes through as null.
		return (text != null) ? TextUtils.htmlEncode(text) : null;
	}
	private String formatDate(Date date){
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(date);
	}
	private String formatTime(Date date){
		java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
		return timeFormat.format(date);
	}
	private View.OnClickListener headerToggleListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			toggleHeaderDetails(v);
		}
	};
	private View findFragmentView(int viewId){
		// Works only while the fragment has a view.
		return getView().findViewById(viewId);
	}
	//----------------------------------------------------------------------
	// Handler for the toggle button on fragment, toggles the visibility
	// of the header details.
	// @param v The view for the reference for the click action
	//----------------------------------------------------------------------
	public void toggleHeaderDetails(View v) 
	{
		// The date and subject rows are always shown or hidden together, keyed on the date row's
		// current visibility. The icon shows collapse while they are expanded and expand while
		// they are hidden.
		if(findFragmentView(R.id.email_preview_date_layout).getVisibility() == View.GONE)
		{
			findFragmentView(R.id.email_preview_date_layout).setVisibility(View.VISIBLE);
			findFragmentView(R.id.email_preview_subj_layout).setVisibility(View.VISIBLE);
			headerToggle.setImageResource(R.drawable.ic_action_collapse);
		}
		else
		{
			findFragmentView(R.id.email_preview_date_layout).setVisibility(View.GONE);
			findFragmentView(R.id.email_preview_subj_layout).setVisibility(View.GONE);
			headerToggle.setImageResource(R.drawable.ic_action_expand);
		}
	}
}
