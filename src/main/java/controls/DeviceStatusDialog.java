/*
 * Shows a printer's status as an icon picked from an integer code plus a line of text, and closes
 * when touched outside. All the work happens in the constructor, so the content view is set before
 * setStatusImage and the text lookup call findViewById.
 */
package controls;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymelia.mobileprint.R;

/***
 * DeviceStatusDialog is a Dialog box which displays the Printer status for a given device.
 */
public class DeviceStatusDialog extends Dialog {
  
    public DeviceStatusDialog(Context context, int nodistroPrinterStatus, String nodistroPrinterStatusString) {
        super(context);

        setCanceledOnTouchOutside(true);
        setTitle(R.string.SDE_PRINTER_STATUS);
        setContentView(R.layout.ctrl_device_status);
        setStatusImage(nodistroPrinterStatus);

        TextView statusText = ((TextView)findViewById(R.id.device_status_text));
        // A null or empty status string is replaced by the SDE_FAILED_RETRIEVE_PRINTER message, so
        // the text view is never left blank.
        if ((nodistroPrinterStatusString == null) || (nodistroPrinterStatusString.length() == 0)) {
          nodistroPrinterStatusString = getContext().getString(R.string.SDE_FAILED_RETRIEVE_PRINTER);
        }
        
        statusText.setText(nodistroPrinterStatusString);
    }

    private void setStatusImage(int nodistroPrinterStatus) {
        ImageView iv = (ImageView)findViewById(R.id.device_status_image);

        // Codes 0 and 4 share the nogo icon, 2 gets uprun and 3 caution; 1 and every unlisted
        // code, such as -1 or 7, fall to the unknown icon.
        switch (nodistroPrinterStatus) {
          case 0:
          case 4:
            iv.setImageResource(R.drawable.ic_status_nogo);
            break;
          case 2:
            iv.setImageResource(R.drawable.ic_status_uprun);
            break;
          case 3:
            iv.setImageResource(R.drawable.ic_status_caution);
            break;
          case 1:
          default:  // any other status shows the unknown icon
            iv.setImageResource(R.drawable.ic_status_unknown);
            break;
        }
    }
}
