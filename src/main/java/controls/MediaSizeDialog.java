package controls;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.MediaEntry;
import com.cymelia.mobileprint.R;

import java.util.ArrayList;
import java.util.List;

/** A dialog that allows the user to select one item from set of choices */
public class MediaSizeDialog extends Dialog implements AdapterView.OnItemClickListener {

    private static final String TAG = FPReflect.getSimpleName(MediaSizeDialog.class);

    private List<MediaEntry> mediaSizes;
    private ListView listView;
    private int selectedIndex;

    public MediaSizeDialog(Context aContext, List<MediaEntry> aMediaSizes, String aCurrent) {
        super(aContext);
        mediaSizes = aMediaSizes;
        setCanceledOnTouchOutside(true);
        setTitle(R.string.SDE_MEDIA_SIZE);
        setContentView(R.layout.list);
        listView = (ListView) findViewById(R.id.list);

        // Names are built in list order, so adapter positions match indices in mediaSizes.
        listView.setAdapter(new ArrayAdapter(getContext(), R.layout.checked_list_item, toNames(mediaSizes)));
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Pre-checks the entry whose key matches aCurrent.
        selectItem(aCurrent);
    }

    private void selectItem(String size) {
        // Falls back to the first entry when size is null or matches no key; keys are compared
        // ignoring case.
        int index = 0;
        if (size != null) {
            for (int i = 0; i < mediaSizes.size(); i++) {
                if (mediaSizes.get(i).getMediaTag().equalsIgnoreCase(size)) {
                    index = i;
                    break;
                }
            }
        }
        listView.setItemChecked(index, true);
        selectedIndex = index;
    }

    /** Get a list of names from a list */
    private List<String> toNames(List<MediaEntry> aList) {
        List<String> strings = new ArrayList<String>();
        for (MediaEntry name: aList) {
            strings.add(name.getName());
        }
        return strings;
    }

    /** Close the dialog when an item is selected */
    @Override
    public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId) {
        Logger.i(TAG, "list pos="+aPosition);
        selectedIndex = aPosition;
        dismiss();
    }

    /** Return the selected entry */
    public MediaEntry getSelected() {
        // selectedIndex starts at the pre-checked entry, so a dialog closed another way returns
        // that entry. An empty list throws here.
        return mediaSizes.get(selectedIndex);
    }
}
