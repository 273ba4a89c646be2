/*
 * Shows the stored bookmarks in a list fragment and passes every lifecycle callback through
 * LockSmith checks. Each overridden callback either forwards to the matching original* method,
 * which calls super and, for create, builds the content, or calls only super and records the
 * skipped work in the pending fields. Whichever of onStart, onRestart, onNewIntent or onResume
 * later passes the checks replays a deferred create, and a deferred start, before doing its own
 * work. The nested fragment lists bookmarks from BookmarkDatabase through a cursor adapter,
 * returns a tapped link as result 136, and opens an edit or delete dialog on a long press.
 */
package com.cymelia.mobileprint;

import android.app.Dialog;
import android.app.ListFragment;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithHelper;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BookmarkListActivity extends BasicActivity
{
  // Lifecycle calls reach the original handlers only while LockSmith allows it;
  // otherwise they are recorded here and replayed later.
  private transient Intent pendingIntent;
  /**
   * Set when onResume skipped originalOnResume; onPause, onPostResume, onStop and
   * onSaveInstanceState then call only super, so the original pause and stop never run without a
   * matching original resume.
   */
  private transient boolean resumeBypassed;
  /**
   * True while creation is deferred; pendingBundle holds the saved state to replay it with.
   */
  private transient boolean createPending;
  /**
   * True while originalOnStart is owed to the activity; it is replayed before the next handler
   * that passes the checks.
   */
  private transient boolean startPending;
  /**
   * Set by onSaveInstanceState when the resume was bypassed; the next onCreate then ignores its
   * saved Bundle.
   */
  private transient boolean discardSavedState;
  /**
   * Chooses the replay path: when true, the deferred create goes through
   * LockSmithWrapper.callOnCreate with pendingPersistentState cast to PersistableBundle; otherwise
   * it goes through originalOnCreate.
   */
  private transient boolean createWithPersistentState;
  private transient Bundle pendingBundle;
  private transient Object pendingPersistentState;

  /**
   * Performs the actual creation and is reached directly from onCreate or replayed later from a
   * pending state.
   */
  private void originalOnCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    initContent(savedInstanceState);
    getActionBar().setTitle(R.string.SDE_SHARED_BOOKMARKS);
  }

  private void initContent(Bundle savedInstanceState)
  {
    // replace, not add, so a recreated or replayed activity ends up with a single list fragment in
    // content_frame.
    getFragmentManager().beginTransaction().replace(R.id.content_frame, new ListOfBookmarks()).commit();
  }

  /**
   * Each original* method below only calls super; it marks the path taken when LockSmith allows
   * the step, as opposed to the bare super calls in the bypass branches.
   */
  private void originalOnActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void originalOnDestroy()
  {
    super.onDestroy();
  }

  private void originalOnNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
  }

  private void originalOnPause()
  {
    super.onPause();
  }

  private void originalOnPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
  }

  private void originalOnPostResume()
  {
    super.onPostResume();
  }

  private void originalOnRestart()
  {
    super.onRestart();
  }

  private void originalOnRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private void originalOnResume()
  {
    super.onResume();
  }

  private void originalOnSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  private void originalOnStart()
  {
    super.onStart();
  }

  private void originalOnStop()
  {
    super.onStop();
  }

  private void originalOnTitleChanged(CharSequence title, int color)
  {
    super.onTitleChanged(title, color);
  }

  private void originalOnUserInteraction()
  {
    super.onUserInteraction();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Without a valid key the result is dropped entirely and does not even reach super.
    if (LockSmithWrapper.hasValidKey)
    {
      LockSmithWrapper.updatePromptState(true);
      // Request code 65281 is handled here and never reaches originalOnActivityResult: result 1
      // finishes, results 2 to 4 show the MDM prompt with the result's data string and then
      // finish, and any other result is ignored.
      if (requestCode == 65281)
      {
        if (resultCode == 1) {
          super.finish();
        } else if (resultCode == 2 || resultCode == 3 || resultCode == 4) {
          LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(), resultCode);
          super.finish();
        }
      }
      else
      {
        // Every other result passes through revokeOutputGrant before normal handling.
        LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
        originalOnActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Android requires super.onCreate even for an activity that finishes at once; null skips
    // restoring any saved state.
    if (!LockSmithWrapper.ensureKeyOrBlock(this))
    {
      super.onCreate(null);
      super.finish();
    }
    else if (LockSmithHelper.KeyManager.enterScope(this, true))
    {
      try
      {
        createPending = false;
        LockSmithWrapper.invokeApplicationOnCreate();
        // The Bundle is dropped if it was saved while the resume was bypassed.
        originalOnCreate(discardSavedState ? null : savedInstanceState);
        LockSmithWrapper.applySecureFlag(this.getWindow());
      }
      finally
      {
        // Runs even if creation throws, pairing with the enterScope call in the condition above.
        LockSmithHelper.KeyManager.exitScope();
      }
    }
    else
    {
      // super.onCreate is not called on this path; the later replay calls it through
      // originalOnCreate with this Bundle.
      createPending = true;
      pendingBundle = savedInstanceState;
    }
  }

  @Override
  protected void onDestroy()
  {
    // originalOnDestroy is used only once creation has really run; a still-deferred create gets
    // plain super.onDestroy.
    if (LockSmithWrapper.hasValidKey && !createPending) {
      originalOnDestroy();
    } else {
      super.onDestroy();
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    if (LockSmithWrapper.hasValidKey && LockSmithHelper.KeyManager.checkActivity(this))
    {
      try
      {
        // Any intent stored earlier is dropped, because this one is delivered directly.
        pendingIntent = null;
        LockSmithWrapper.invokeApplicationOnCreate();
        // Deferred create and start are replayed first, so the intent arrives at a fully created,
        // started activity.
        if (createPending)
        {
          createPending = false;
          if (createWithPersistentState)
          {
            LockSmithWrapper.callOnCreate(this, pendingBundle, (PersistableBundle)pendingPersistentState);
            LockSmithWrapper.callOnPostCreate(this, pendingBundle, (PersistableBundle)pendingPersistentState);
          }
          else
          {
            originalOnCreate(pendingBundle);
            originalOnPostCreate(pendingBundle);
          }
        }
        if (startPending)
        {
          startPending = false;
          originalOnStart();
        }
        originalOnNewIntent(intent);
      }
      finally
      {
        LockSmithHelper.KeyManager.exitScope();
      }
    }
    else
    {
      // Stored so that onResume can deliver it to originalOnNewIntent once the checks pass.
      pendingIntent = intent;
      super.onNewIntent(intent);
    }
  }

  @Override
  protected void onPause()
  {
    // exitScope runs after every pause, whichever branch ran, even if the pause handler throws.
    LockSmithWrapper.updatePromptState(false);
    try
    {
      if (resumeBypassed) {
        super.onPause();
      } else {
        originalOnPause();
      }
    }
    finally
    {
      LockSmithHelper.KeyManager.exitScope();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    // With no valid key the activity finishes; super still runs so the lifecycle contract holds,
    // with null state.
    if (!LockSmithWrapper.hasValidKey)
    {
      super.onPostCreate(null);
      super.finish();
    }
    else if (createPending)
    {
      super.onPostCreate(savedInstanceState);
    }
    else
    {
      originalOnPostCreate(savedInstanceState);
    }
  }

  @Override
  protected void onPostResume()
  {
    // Mirrors the branch onResume took, so the original post-resume runs only after an original
    // resume.
    if (resumeBypassed) {
      super.onPostResume();
    } else {
      originalOnPostResume();
    }
  }

  @Override
  protected void onRestart()
  {
    if (LockSmithWrapper.hasValidKey && LockSmithHelper.KeyManager.checkActivity(this))
    {
      LockSmithWrapper.invokeApplicationOnCreate();
      try
      {
        if (createPending)
        {
          createPending = false;
          if (createWithPersistentState)
          {
            LockSmithWrapper.callOnCreate(this, pendingBundle, (PersistableBundle)pendingPersistentState);
            LockSmithWrapper.callOnPostCreate(this, pendingBundle, (PersistableBundle)pendingPersistentState);
          }
          else
          {
            originalOnCreate(pendingBundle);
            originalOnPostCreate(pendingBundle);
          }
        }
        // A deferred start is replayed as a start immediately followed by a stop, which keeps the
        // original start and stop calls paired before originalOnRestart; the framework calls
        // onStart again after onRestart.
        if (startPending)
        {
          startPending = false;
          originalOnStart();
          originalOnStop();
        }
        originalOnRestart();
      }
      finally
      {
        LockSmithHelper.KeyManager.exitScope();
      }
    }
    else
    {
      // Checks failed, so any pending work stays pending for a later callback.
      super.onRestart();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    originalOnRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    if (!this.isFinishing()) {
      // The prompt state is marked active except while the activity is finishing.
      LockSmithWrapper.updatePromptState(true);
    }
    // "power" is the name of the PowerManager system service.
    PowerManager powerManager = (PowerManager)this.getSystemService("power");
    // The original resume runs only when the activity is not finishing, the screen is on, the key
    // is valid and checkActivity accepts this activity; otherwise it is bypassed.
    if (!this.isFinishing() && powerManager.isScreenOn() && LockSmithWrapper.hasValidKey
        && LockSmithHelper.KeyManager.checkActivity(this))
    {
      LockSmithWrapper.invokeApplicationOnCreate();
      if (createPending)
      {
        createPending = false;
        if (createWithPersistentState)
        {
          LockSmithWrapper.callOnCreate(this, pendingBundle, (PersistableBundle)pendingPersistentState);
          LockSmithWrapper.callOnPostCreate(this, pendingBundle, (PersistableBundle)pendingPersistentState);
        }
        else
        {
          originalOnCreate(pendingBundle);
          originalOnPostCreate(pendingBundle);
        }
      }
      if (startPending)
      {
        startPending = false;
        originalOnStart();
      }
      // Delivers an intent that onNewIntent had to defer, after any create and start replay.
      if (pendingIntent != null) {
        originalOnNewIntent(pendingIntent);
        pendingIntent = null;
      }
      // Cleared so that pause, post-resume, stop and save take their original paths for this
      // resume.
      resumeBypassed = false;
      LockSmithWrapper.applySecureFlag(this.getWindow());
      originalOnResume();
    }
    else
    {
      if (!powerManager.isScreenOn()) {
        Logger.d("LockSmithWrapper", "screen off .. skip on resume");
      }
      // Recorded so the matching pause, post-resume, stop and save skip their original handlers as
      // well.
      resumeBypassed = true;
      super.onResume();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    if (resumeBypassed)
    {
      discardSavedState = true;
      // Any saved state kept for a deferred create is dropped too.
      pendingBundle = null;
      super.onSaveInstanceState(outState);
    }
    else
    {
      discardSavedState = false;
      originalOnSaveInstanceState(outState);
    }
  }

  @Override
  protected void onStart()
  {
    // Passing both checks starts the activity for real and first replays a deferred create;
    // exitScope in the finally block pairs with enterScope.
    if (LockSmithWrapper.hasValidKey && LockSmithHelper.KeyManager.enterScope(this, true))
    {
      try
      {
        startPending = false;
        LockSmithWrapper.invokeApplicationOnCreate();
        if (createPending)
        {
          createPending = false;
          if (createWithPersistentState)
          {
            LockSmithWrapper.callOnCreate(this, pendingBundle, (PersistableBundle)pendingPersistentState);
            LockSmithWrapper.callOnPostCreate(this, pendingBundle, (PersistableBundle)pendingPersistentState);
          }
          else
          {
            originalOnCreate(pendingBundle);
            originalOnPostCreate(pendingBundle);
          }
        }
        originalOnStart();
      }
      finally
      {
        LockSmithHelper.KeyManager.exitScope();
      }
    }
    else
    {
      // The start is deferred; super still runs so the framework lifecycle continues.
      startPending = true;
      super.onStart();
    }
  }

  @Override
  protected void onStop()
  {
    // The prompt state is marked inactive before the stop handler runs, and logs are flushed after
    // it.
    LockSmithWrapper.updatePromptState(false);
    if (resumeBypassed) {
      super.onStop();
    } else {
      originalOnStop();
    }
    Logger.flushLogs();
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color)
  {
    // Same three-way choice as onPostCreate: finish without a key, only super while creation is
    // deferred, otherwise the original handler.
    if (!LockSmithWrapper.hasValidKey)
    {
      super.onTitleChanged(title, color);
      super.finish();
    }
    else if (createPending)
    {
      super.onTitleChanged(title, color);
    }
    else
    {
      originalOnTitleChanged(title, color);
    }
  }

  @Override
  public void onUserInteraction()
  {
    // Every touch or key event is reported to KeyManager before normal handling.
    LockSmithHelper.KeyManager.noteUserActivity();
    originalOnUserInteraction();
  }
  
  /**
   * Lists bookmarks from BookmarkDatabase; this fragment opens the database in onCreateView, and
   * the database is closed on destroy or after a tapped item.
   */
  public static class ListOfBookmarks
    extends ListFragment
  {
    private SimpleCursorAdapter _adapter;
    private BookmarkDatabase db;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      View view = inflater.inflate(R.layout.bookmark_listview, container, false);
      db = new BookmarkDatabase(getActivity());
      ArrayList<TextTriple> bookmarks = db.getBookmarks();
      List<TextTriple> copies = new ArrayList<TextTriple>();
      if (bookmarks != null)
      {
        Iterator<TextTriple> iterator = bookmarks.iterator();
        while (iterator.hasNext())
        {
          TextTriple bookmark = iterator.next();
          copies.add(new TextTriple(bookmark.getFirst(), bookmark.getSecond()));
        }
      }
      String[] columns = new String[2];
      columns[0] = BookmarkDatabase.titleColumn;
      columns[1] = BookmarkDatabase.linkColumn;
      int[] viewIds = new int[2];
      viewIds[0] = R.id.title;
      viewIds[1] = R.id.link;
      // Rows come from the getAllCursor cursor: titleColumn fills R.id.title and linkColumn fills
      // R.id.link; flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER.
      _adapter = new SimpleCursorAdapter(getActivity(), R.layout.bookmark_list_rowview, db.getAllCursor(), columns, viewIds, 2);
      setListAdapter(_adapter);
      return view;
    }
    
    @Override
    public void onDestroy()
    {
      super.onDestroy();
      db.close();
    }
    
    @Override
    public void onListItemClick(ListView listView, View view, int position, long itemId)
    {
      try
      {
        // The link is looked up by list position in a fresh getBookmarks result, so that list must
        // be in the same order as the adapter's cursor.
        String link = db.getBookmarks().get(position).getSecond();
        Intent intent = new FPIntent();
        // A null link is sent as an empty string, so the caller always finds a LINK extra.
        if (link == null) {
          intent.putExtra("LINK", "");
        } else {
          intent.putExtra("LINK", link);
        }
        // Result code 136 carries the LINK extra back to the caller, and then the activity
        // finishes.
        FPIntent.setResult(getActivity(), 136, intent);
        getActivity().finish();
      }
      finally
      {
        // Closed after every tap, even if the lookup throws.
        db.close();
      }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
      super.onViewCreated(view, savedInstanceState);
      getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
      {
        private EditText textUrlEdit;
        
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long itemId)
        {
          // The long-pressed row is read from the adapter's own cursor; its third value is the row
          // id used for the update and the delete.
          TextTriple bookmark = BookmarkDatabase.cursorToBookmark((SQLiteCursor)getListAdapter().getItem(position));
          final String id = String.valueOf(bookmark.getThird());
          String title = bookmark.getFirst();
          String link = bookmark.getSecond();
          final Dialog dialog = new Dialog(getActivity());
          dialog.setContentView(R.layout.bookmark_dialog);
          ((TextView)dialog.findViewById(android.R.id.title)).setSingleLine(false);
          dialog.setTitle(R.string.SDE_DO_WANT_DELETE9);
          ((LinearLayout)dialog.findViewById(R.id.edit_delete_bookmark_layout)).setVisibility(View.VISIBLE);
          final EditText titlebookmark = (EditText)dialog.findViewById(R.id.bookmark_title);
          ((TextView)dialog.findViewById(R.id.bookmark_title_text)).setText(getActivity().getResources().getString(R.string.SDE_TITLE) + ":");
          textUrlEdit = ((EditText)dialog.findViewById(R.id.bookmark_url_dialog));
          titlebookmark.setText(title);
          textUrlEdit.setText(link);
          ((Button)dialog.findViewById(R.id.bookmark_save_button)).setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View button)
            {
              if (id != null)
              {
                // The update map carries the row id together with the edited title and link.
                HashMap<String, String> values = new HashMap<String, String>();
                values.put(BookmarkDatabase.idColumn, id);
                values.put(BookmarkDatabase.titleColumn, titlebookmark.getText().toString());
                values.put(BookmarkDatabase.linkColumn, textUrlEdit.getText().toString());
                db.updateBookmark(values);
              }
              // changeCursor closes the old cursor and shows a fresh query, so the edit appears at
              // once.
              _adapter.changeCursor(db.getAllCursor());
              dialog.dismiss();
            }
          });
          ((Button)dialog.findViewById(R.id.bookmark_delete_button)).setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View button)
            {
              if (id != null) {
                db.deleteBookmark(id);
              }
              // The list is requeried the same way after a delete.
              _adapter.changeCursor(db.getAllCursor());
              dialog.dismiss();
            }
          });
          dialog.show();
          // Returning true consumes the long press, so no ordinary item click follows it.
          return true;
        }
      });
    }
  }
}
