/*
 * Title-less confirmation dialog that shows a title and a message taken from string resource ids;
 * OK calls the listener and cancel only closes. The views are looked up in onCreate, so the
 * buttons are null until the dialog is first created.
 */
package controls;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cymelia.mobileprint.R;

public class AddRemoveDialog extends Dialog
  implements android.view.View.OnClickListener {
	  
	Button okButton;
	Button cancelButton;
	
	Activity activity;
	
	int titleRes;
	
	int messageRes;
	
	OnAddOrRemoveListener listener;

	public AddRemoveDialog(Activity a, AddRemoveDialog.OnAddOrRemoveListener listener, int title, int message) {
		
		super(a);
		
	    activity = a;
		
	    this.listener = listener;
		
        titleRes = title;
		
		messageRes = message;
		
	}
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.add_remove_alertdialog);

		TextView title = (TextView) findViewById(R.id.title);
		
		title.setText(titleRes);
		
		TextView message = (TextView) findViewById(R.id.message);
		
		message.setText(messageRes);
		
        okButton = (Button) findViewById(R.id.ok);
        
        cancelButton = (Button) findViewById(R.id.cancel);

        okButton.setOnClickListener(this);
        
        cancelButton.setOnClickListener(this);
         
	}

	@Override
	public void onClick(View v) {
	      switch (v.getId()) {
	      case R.id.ok:
	            // Hands the listener titleRes rather than messageRes; the listener is called
	            // without a null check, so one must be passed to the constructor.
	            listener.onAddOrRemoveContact(titleRes);
	            break;
	      }
	      // Runs for both buttons after the switch, so cancel simply closes the dialog.
	      dismiss();
	}

	public interface OnAddOrRemoveListener {
		
		public void onAddOrRemoveContact(int message);
	 
	}
}
