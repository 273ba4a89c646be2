/*
 * Checks two controls. SecurePrintDialog's save button must close the dialog only for an
 * acceptable passcode, and ActionSpinner must report a selection to its listener even when the
 * same position is picked again.
 */
package controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.cymelia.mobileprint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The passcode rule of SecurePrintDialog and ActionSpinner's notice of every pick, a re-pick included. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    /**
     * Shows a fresh dialog, types code into the passcode field and clicks save, counting the
     * dialog as still showing afterwards as a refusal. The arguments 0, 4 and 8 are passed as they
     * stand; with them, "12" is refused and "1234" accepted.
     */
    private static boolean accepts(Activity activity, boolean allowEmpty, String code) {
        SecurePrintDialog dialog = new SecurePrintDialog(activity, 0, 4, 8, allowEmpty);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.ctrl_secure_code)).setText(code);
        dialog.findViewById(R.id.ctrl_secure_save).performClick();
        return !dialog.isShowing();
    }

    @Test
    public void emptyPasscodeOnlyWhereAllowed() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // An empty code is refused unless allowEmpty is set, and allowEmpty does not relax the
        // rule for a non-empty code such as "12".
        assertFalse(accepts(activity, false, ""));
        assertTrue(accepts(activity, true, ""));
        assertFalse(accepts(activity, true, "12"));
        assertTrue(accepts(activity, false, "1234"));
    }

    @Test
    public void actionSpinnerNotifiesEveryPick() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ActionSpinner spinner = new ActionSpinner(activity, null);
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        // A one-element array lets the anonymous listener change a count the test reads, since
        // captured locals must be effectively final.
        final int[] calls = new int[1];
        spinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) { calls[0]++; }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        spinner.setSelection(1);
        assertEquals(1, calls[0]);
        // This picks the position that is already selected, which a plain Spinner does not report
        // to onItemSelected, so the count reaching 2 shows that ActionSpinner notifies on a
        // re-pick.
        spinner.setSelection(1);
        assertEquals(2, calls[0]);
    }
}
