/*
 * Shows the current clipboard text in a web view and, when the print item is chosen, renders that
 * view into a bitmap file in temporary storage and hands the file to the print-job launcher.
 * Clipboard reading goes through readFromClipboard, which uses the text clipboard before API 11
 * and otherwise turns the first clip item into text with coerceToText. Every lifecycle callback is
 * routed through LockSmithWrapper and LockSmithHelper.KeyManager. When no key or scope is
 * available, creation, start and new intents are recorded in the deferred flags and pendingIntent.
 * The first later callback that gets a scope replays them in create, post-create, start order
 * through the keyed* methods, which reach BasicActivity.
 */
package com.cymelia.mobileprint;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithHelper;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.valmelix.transformer.wrapper.WebViewHelper;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.IntentLauncher;

import controls.ResizableWebView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class ClipboardActivity extends BasicActivity {

    /**
     * Intent received by onNewIntent while no key or activity check passed; onResume later
     * delivers it to keyedOnNewIntent once the check passes, then clears it.
     */
    private transient Intent pendingIntent;
    /**
     * Set when onResume fell through to the plain superclass path; onPause, onPostResume, onStop
     * and onSaveInstanceState then also skip their keyed versions so each pair stays matched.
     */
    private transient boolean resumeBypassed;
    /**
     * True while onCreate could not enter a key scope; onStart, onRestart, onNewIntent and
     * onResume replay keyedOnCreate and keyedOnPostCreate, clearing the flag first so the replay
     * runs at most once.
     */
    private transient boolean deferredCreate;
    /**
     * Set by onStart when it could not enter scope; onResume and onNewIntent then run
     * keyedOnStart, and onRestart runs keyedOnStart followed by keyedOnStop.
     */
    private transient boolean deferredStart;
    /**
     * Set by onSaveInstanceState on the bypassed path; onCreate then passes null to keyedOnCreate
     * instead of a bundle written only by the superclass.
     */
    private transient boolean stateSaved;
    /**
     * When true, a deferred create is replayed through LockSmithWrapper.callOnCreate and
     * callOnPostCreate with persistableState instead of the keyed methods.
     */
    private transient boolean usesPersistableState;
    /**
     * Bundle kept by onCreate when creation is deferred and handed to the replayed create;
     * onSaveInstanceState sets it to null on the bypassed path, so a later replay gets null.
     */
    private transient Bundle savedState;
    private transient Object persistableState;

	/**
	 * Both displays the clipboard text and is captured for printing; its on-screen width and
	 * height become the size limits passed to the write task.
	 */
	private ResizableWebView clipboardWebView;
	
	/**
	 * Created on first use by getFileWriteListener and reused for every write task.
	 */
	private BitmapWriteTask.WriteListener fileListener = null;

    private void keyedOnCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is added, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
				
		getActionBar().setTitle(R.string.SDE_CLIPBOARD);
		clipboardWebView = (ResizableWebView) findViewById(R.id.clip_board_webView);
		clipboardWebView.getSettings().setJavaScriptEnabled(true);
		
		// clipboard text is shown as text, never as markup or script
		String contextAsString = TextUtils.htmlEncode(readFromClipboard(this));
		// The encoded text is wrapped in a justified body; with null base and history URLs the
		// page is built from this string alone.
		String allHtmlStr = String.format("<html><body style=\"text-align:justify\"> %s </body></Html>", contextAsString);
		WebViewHelper.loadDataWithBaseUrlCompat(clipboardWebView, null, allHtmlStr, "text/html", "UTF-8", null);
	}

    @Override
    protected int getChildLayout() {
        // Layout id given to BasicActivity; keyedOnCreate expects it to hold the
        // clip_board_webView view.
        return R.layout.clipboard_capture_fragment;
    }

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.clipboard_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the print item gets extra handling; every item, print included, still reaches the
		// superclass.
		switch(item.getItemId())
		{
		case R.id.menu_print:
			prepareForPrint();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
    private void keyedOnPause() {
		super.onPause();
		
        // Turns off the progress spinner that printClipBoard shows while the bitmap is written.
        setProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * On a written file the listener dismisses the wait dialog and starts a print job for that
	 * path. A null file means no file was produced, so the activity finishes with RESULT_CANCELED.
	 */
	private BitmapWriteTask.WriteListener getFileWriteListener() {
		if(fileListener == null) {
			fileListener = new BitmapWriteTask.WriteListener() {
				
				@Override
				public void onWriteStart() {
					Logger.i(TAG, "fileListener - onWriteStart");
				}
				
				@Override
				public void onFileWritten(PathWrapper bitmapFile) {

					hidePleaseWaitDialog();
					if(bitmapFile !=null) {
						Logger.i(TAG, "fileListener - onFileWritten="+bitmapFile.getAbsolutePath());
						Intent sendIntent = new FPIntent();
						sendIntent.setType(AppServices.getMimeType(bitmapFile.getName()));
						FPIntent.addFileExtra(sendIntent, AppStorage.getUriFor(bitmapFile));
						
						IntentLauncher.startPrintJob(ClipboardActivity.this, bitmapFile);
					} else {
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			};
		}
		return fileListener;		
	}
	
	/**
	 * Put captured picture into temp storage to create the print job 
	 */	
	private void prepareForPrint() {
		showPleaseWaitDialog();
		
		// The wait dialog shown first is dismissed in the listener's onFileWritten.
		printClipBoard(clipboardWebView.getWidth(), clipboardWebView.getHeight());
	}
	
	private void printClipBoard(int maxWidth, int maxHeight) {
		// Target is temp_storage_dir inside app storage, named from the clipboard text; mkdirs
		// creates the folder if it is absent.
		PathWrapper bitmapFile =new PathWrapper(AppStorage.getStorageDirectory().getPath()+"/"+getString(R.string.temp_storage_dir), getClipboardName());
		bitmapFile.getParentFile().mkdirs();

		// capturePicture records the whole page content, not only the visible part, so its size
		// can exceed the view's.
		Picture webPagePicture = clipboardWebView.capturePicture();

		if(webPagePicture !=null){
			try {
				setProgressBarIndeterminateVisibility(true);
				PictureDrawable webPageDrawable = new PictureDrawable(webPagePicture);
				// The bitmap is drawn at the page's full size before the size check, which only
				// decides what arguments the task receives.
				BitmapWriteTask writeTask = new BitmapWriteTask(pictureDrawable2Bitmap(webPageDrawable), bitmapFile, 
						getFileWriteListener(), false);
			    // A page that fits the view runs the task with no arguments; otherwise it gets the
			    // limits. For example, a 1080x2400 picture in a 1080x1600 view passes (1080,
			    // 1600).
			    if(webPageDrawable.getIntrinsicHeight() <= maxHeight && webPageDrawable.getIntrinsicWidth() <= maxWidth)
			    	writeTask.execute();
			    else 
			    	writeTask.execute(maxWidth, maxHeight);
			} catch (Throwable e) {
				Logger.e(TAG, " printWebPage:", e);
				cancelCapture();
			}
		} else {
			cancelCapture();
		}
	}
	
    public String getClipboardName(){
        // Reads the clipboard again, so the name follows the clipboard at print time rather than
        // the text loaded in keyedOnCreate.
        String srcString = readFromClipboard(this);
        String tempString;
        // scrub all characters reserved in file names
        if(srcString == null || srcString.length() == 0)
            tempString = getString(R.string.SDE_CLIPBOARD);
        else {
            // Keeps at most the first 25 characters, so a 40-character clip becomes its first 25.
            // Each replace then swaps one listed character for an underscore: "a:b?c" becomes
            // "a_b_c". A null or empty clipboard uses the clipboard title string instead.
            tempString = srcString.substring(0, srcString.length() <= 25?srcString.length():25);
            tempString = tempString.replace('"', '_');
            tempString = tempString.replace('*', '_');
            tempString = tempString.replace('>', '_');
            tempString = tempString.replace('<', '_');
            tempString = tempString.replace('/', '_');
            tempString = tempString.replace('\\', '_');
            tempString = tempString.replace('|', '_');
            tempString = tempString.replace('?', '_');
            tempString = tempString.replace(':', '_');
            tempString = tempString.replace('\n', '_');
        }
		return tempString;
	}
	
    /**
     * Shared by the null-picture and exception paths; no print job is started and the caller sees
     * RESULT_CANCELED.
     */
    private void cancelCapture(){
		Logger.e(TAG, " can't load web page");
		setResult(Activity.RESULT_CANCELED);
		finish();
    }
    
    /**
     * Draws the picture into a new bitmap of its intrinsic size in RGB_565, two bytes per pixel
     * with no alpha. createBitmap throws for a zero width or height, and printClipBoard catches
     * that.
     */
    private static Bitmap pictureDrawable2Bitmap(PictureDrawable drawable) throws Exception {
        Bitmap dstBmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(dstBmp);

        canvas.drawPicture(drawable.getPicture());

        return dstBmp;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public String readFromClipboard(Context context) {
        String sClip;
        // Below API 11 only the text clipboard exists. From API 11 the ClipData clipboard is used:
        // it returns "" when there is no primary clip, and otherwise uses only the first item.
        if(Build.VERSION.SDK_INT < 11) {
            ClipboardManager clipboard =
                    (ClipboardManager) LockSmithWrapper.getSystemServiceCompat(context, Context.CLIPBOARD_SERVICE);
            sClip = clipboard.getText().toString();
        } else {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) LockSmithWrapper.getSystemServiceCompat(context, Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null) {
                sClip = "";
            } else {
                String mimeType = clip.getDescription().getMimeType(0);
                ClipData.Item item = clip.getItemAt(0);
                sClip = coerceToText(context, item, mimeType).toString();
            }
        }
        return sClip;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CharSequence coerceToText(Context context, ClipData.Item item, String mimeType) {
        // Tries, in order, the item's own text, the text behind its URI, then its intent. An item
        // with none of these yields "".
        CharSequence text = item.getText();
        if (text != null) {
            return text;
        }
        Uri uri = item.getUri();
        if (uri != null) {
            FileInputStream stream = null;
            try {
                AssetFileDescriptor descr = context.getContentResolver().openTypedAssetFileDescriptor(
                        uri, "text/*", null);
                stream = descr.createInputStream();
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                StringBuilder builder = new StringBuilder(128);
                char[] buffer = new char[8192];
                int len;
                while ((len=reader.read(buffer)) > 0) {
                    builder.append(buffer, 0, len);
                }
                return builder.toString();
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                Logger.w("ClippedData", "Failure loading text", e);
                return e.toString();
            } finally {
                // Runs on every path out of the try, so the stream is closed whether reading
                // succeeded, failed or returned early; a failed close is ignored.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
            // the content could not be opened as text, so use the URI itself
            return uri.toString();
        }
        // Only reached when the item has neither text nor a URI; the text then comes from the
        // intent's extras through FPIntent.readExtra.
        Intent intent = item.getIntent();
        if (intent != null) {
          text = FPIntent.readExtra(intent, 1);
        } else {
            text = "";
        }

        return text;
    }    


    /**
     * Each keyed* method below reaches the BasicActivity version of one callback. The overrides
     * further down call them only when the key checks allow, and call the plain superclass
     * otherwise.
     */
    private void keyedOnActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
    }

    private void keyedOnDestroy() {
        super.onDestroy();
    }

    private void keyedOnNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void keyedOnPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void keyedOnPostResume() {
        super.onPostResume();
    }

    private void keyedOnRestart() {
        super.onRestart();
    }

    private void keyedOnRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void keyedOnResume() {
        super.onResume();
    }

    private void keyedOnSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void keyedOnStart() {
        super.onStart();
    }

    private void keyedOnStop() {
        super.onStop();
    }

    private void keyedOnTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }

    private void keyedOnUserInteraction() {
        super.onUserInteraction();
    }


    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        // Without a valid key the result is dropped entirely. For request code 65281, result 1
        // finishes, while results 2 to 4 show the MDM prompt with the intent's data string and
        // then finish. Every other request first goes through revokeOutputGrant and then reaches
        // the keyed handler.
        if (LockSmithWrapper.hasValidKey) {
            LockSmithWrapper.updatePromptState(true);
            if (i == 65281) {
                if (i2 == 1) {
                    super.finish();
                } else if (i2 == 2
                        || i2 == 3
                        || i2 == 4) {
                    LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, intent.getDataString(), i2);
                    super.finish();
                }
            } else {
                LockSmithWrapper.revokeOutputGrant(this, i, i2, intent);
                keyedOnActivityResult(i, i2, intent);
            }
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        // With no key, the superclass is created with null state and the activity finishes at
        // once. With a scope, the keyed create runs and the finally block exits the scope even if
        // creation throws. Otherwise only the state is kept for a later replay.
        if (!LockSmithWrapper.ensureKeyOrBlock(this)) {
            super.onCreate(null);
            super.finish();
        } else if (LockSmithHelper.KeyManager.enterScope(this, true)) {
            try {
                deferredCreate = false;
                LockSmithWrapper.invokeApplicationOnCreate();
                keyedOnCreate(stateSaved? null : savedInstanceState);
                LockSmithWrapper.applySecureFlag(getWindow());
            } finally {
                LockSmithHelper.KeyManager.exitScope();
            }
        } else {
            // creation is deferred to a later lifecycle callback
            deferredCreate = true;
            savedState = savedInstanceState;
        }
    }

    @Override
    protected void onDestroy() {
        // The keyed destroy runs only if the keyed create really ran; an activity whose create was
        // still deferred is destroyed through the superclass alone.
        if (LockSmithWrapper.hasValidKey && !deferredCreate) {
            keyedOnDestroy();
        } else {
            super.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When the check fails, the intent is parked for onResume and only the superclass sees it.
        // When it passes, any deferred create and start are replayed before the intent is
        // delivered.
        if (!LockSmithWrapper.hasValidKey || !LockSmithHelper.KeyManager.checkActivity(this)) {
            pendingIntent = intent;
            super.onNewIntent(intent);
        } else {
            try {
                pendingIntent = null;
                LockSmithWrapper.invokeApplicationOnCreate();
                if (deferredCreate) {
                    deferredCreate = false;
                    if (usesPersistableState) {
                        LockSmithWrapper.callOnCreate(this, savedState, (PersistableBundle) persistableState);
                        LockSmithWrapper.callOnPostCreate(this, savedState, (PersistableBundle) persistableState);
                    } else {
                        keyedOnCreate(savedState);
                        keyedOnPostCreate(savedState);
                    }
                }
                if (deferredStart) {
                    deferredStart = false;
                    keyedOnStart();
                }
                keyedOnNewIntent(intent);
            } finally {
                LockSmithHelper.KeyManager.exitScope();
            }
        }
    }

    @Override
    public void onPause() {
        // Prompt state is cleared before pausing, and exitScope in finally runs even if the pause
        // throws.
        LockSmithWrapper.updatePromptState(false);
        try {
            if (resumeBypassed) {
                super.onPause();
            } else {
                keyedOnPause();
            }
        } finally {
            LockSmithHelper.KeyManager.exitScope();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // With no key the activity finishes. With create still deferred, only the superclass runs,
        // because the keyed create it would follow has not happened.
        if (!LockSmithWrapper.hasValidKey) {
            super.onPostCreate(null);
            super.finish();
        } else if (deferredCreate) {
            super.onPostCreate(savedInstanceState);
        } else {
            keyedOnPostCreate(savedInstanceState);
        }
    }

    @Override
    protected void onPostResume() {
        if (resumeBypassed) {
            super.onPostResume();
        } else {
            keyedOnPostResume();
        }
    }

    @Override
    protected void onRestart() {
        // Unlike onStart, replaying a deferred start here also runs keyedOnStop, so keyedOnRestart
        // sees a start-then-stop sequence before the framework's next onStart.
        if (!LockSmithWrapper.hasValidKey || !LockSmithHelper.KeyManager.checkActivity(this)) {
            super.onRestart();
        } else {
            LockSmithWrapper.invokeApplicationOnCreate();
            try {
                if (deferredCreate) {
                    deferredCreate = false;
                    if (usesPersistableState) {
                        LockSmithWrapper.callOnCreate(this, savedState, (PersistableBundle) persistableState);
                        LockSmithWrapper.callOnPostCreate(this, savedState, (PersistableBundle) persistableState);
                    } else {
                        keyedOnCreate(savedState);
                        keyedOnPostCreate(savedState);
                    }
                }
                if (deferredStart) {
                    deferredStart = false;
                    keyedOnStart();
                    keyedOnStop();
                }
                keyedOnRestart();
            } finally {
                LockSmithHelper.KeyManager.exitScope();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        keyedOnRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        if (!isFinishing()) {
            LockSmithWrapper.updatePromptState(true);
        }

        final PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);

        // A keyed resume needs all four: not finishing, screen on, a valid key and a passing
        // activity check. It then replays create, post-create, start and any pending intent in
        // that order, applies the secure flag, and resumes.
        if (!isFinishing() && powerManager.isScreenOn()
                && LockSmithWrapper.hasValidKey && LockSmithHelper.KeyManager.checkActivity(this)) {
            LockSmithWrapper.invokeApplicationOnCreate();
            if (deferredCreate) {
                deferredCreate = false;
                if (usesPersistableState) {
                    LockSmithWrapper.callOnCreate(this, savedState, (PersistableBundle) persistableState);
                    LockSmithWrapper.callOnPostCreate(this, savedState, (PersistableBundle) persistableState);
                } else {
                    keyedOnCreate(savedState);
                    keyedOnPostCreate(savedState);
                }
            }
            if (deferredStart) {
                deferredStart = false;
                keyedOnStart();
            }
            if (pendingIntent != null) {
                keyedOnNewIntent(pendingIntent);
                pendingIntent = null;
            }
            resumeBypassed = false;
            LockSmithWrapper.applySecureFlag(getWindow());
            keyedOnResume();
        } else {
            if (! powerManager.isScreenOn()) {
                Logger.d("LockSmithWrapper", "screen off .. skip on resume");
            }
            // Marks this cycle as bypassed, so the matching pause, post-resume, stop and save use
            // the superclass paths.
            resumeBypassed = true;
            super.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // On the bypassed path, savedState is set to null and stateSaved is set, so a later replay
        // or recreate starts from null state.
        if (resumeBypassed) {
            stateSaved = true;
            savedState = null;
            super.onSaveInstanceState(outState);
        } else {
            stateSaved = false;
            keyedOnSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        // If the scope is refused, the start is only recorded; with a scope, any deferred create
        // is replayed first so keyedOnStart never runs before keyedOnCreate.
        if (!LockSmithWrapper.hasValidKey || !LockSmithHelper.KeyManager.enterScope(this, true)) {
            deferredStart = true;
            super.onStart();
        } else {
            try {
                deferredStart = false;
                LockSmithWrapper.invokeApplicationOnCreate();
                if (deferredCreate) {
                    deferredCreate = false;
                    if (usesPersistableState) {
                        LockSmithWrapper.callOnCreate(this, savedState, (PersistableBundle) persistableState);
                        LockSmithWrapper.callOnPostCreate(this, savedState, (PersistableBundle) persistableState);
                    } else {
                        keyedOnCreate(savedState);
                        keyedOnPostCreate(savedState);
                    }
                }
                keyedOnStart();
            } finally {
                LockSmithHelper.KeyManager.exitScope();
            }

        }
    }

    @Override
    protected void onStop() {
        LockSmithWrapper.updatePromptState(false);
        if (resumeBypassed) {
            super.onStop();
        } else {
            keyedOnStop();
        }
        // Logs are flushed after stopping on both paths.
        Logger.flushLogs();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Same three-way choice as onPostCreate: finish without a key, superclass only while
        // create is deferred, keyed otherwise.
        if (!LockSmithWrapper.hasValidKey) {
            super.onTitleChanged(title, color);
            super.finish();
        } else if (deferredCreate) {
            super.onTitleChanged(title, color);
        } else {
            keyedOnTitleChanged(title, color);
        }
    }

    @Override
    public void onUserInteraction() {
        // Activity is noted before the keyed call; there is no key check here, so every
        // interaction reaches BasicActivity.
        LockSmithHelper.KeyManager.noteUserActivity();
        keyedOnUserInteraction();
    }

}
