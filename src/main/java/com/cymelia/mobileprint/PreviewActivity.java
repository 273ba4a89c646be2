/*
 * Shows a print preview of one job part as a list of PNG page images, behind a lifecycle layer
 * that holds activity callbacks back until LockSmithWrapper has a valid key and KeyManager admits
 * the activity. When allowed, onCreate runs initViews, which reads the job part id, builds PNG
 * options sized to the screen and schedules one preview task on the executor; the PreviewCallback
 * methods then either hand the result to the UI thread or reschedule the task. When not allowed,
 * onCreate, onStart and onNewIntent only record flags and state, and the next permitted onStart,
 * onRestart, onResume or onNewIntent first replays the missed create, post-create and start steps
 * in that order. resumedByBase records which path onResume took, and the later pause, stop and
 * save callbacks branch on it.
 */
package com.cymelia.mobileprint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.Window;
import android.widget.ListView;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.manager.PrintActions;

/**
 * Preview activity for displaying documents prior to print.
 */
public class PreviewActivity extends BasicActivity implements PreviewCallback {
    /**
     * Zero delay, so rescheduling after an empty result polls again at once.
     */
    private static final int TASK_DELAY = 0;
    /**
     * Id under which the executor tracks the preview task, so generatedPreview can reschedule the
     * same task.
     */
    private static final String PREVIEW_TASK_ID = "Preview";
    private static final String APPLICATION_PNG = "application/png";
    private String _jobPartId = null;
    private PendingTask task = new PendingTask();
    private ScheduledTaskExecutor _taskExecutor;
    /**
     * Set as a side effect of getScreenDimensions and read by loadPreviewImages, so the options
     * must be built before any page is bound.
     */
    private int _width, _height;
    private ListView previewImageList = null;

    @Override
    protected int getChildLayout() {
        return R.layout.preview;
    }

    /**
     * Runs the real creation work; it is reached only once the key check passes, either directly
     * from onCreate or from a later callback that replays a deferred create.
     */
    private void initViews(Bundle savedInstanceState) {
        // Requested before the base onCreate because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(R.string.SDE_PREVIEW);

        Intent intent = getIntent();
        // May be null if the intent lacks the extra; it is passed unchanged to the preview request
        // and to the adapter.
        _jobPartId = intent.getStringExtra("job_part_id");

        previewImageList = (ListView) findViewById(R.id.preview_image_list);
        getTaskExecutor();
        initPreview();
    }

    /**
     * Returns the preview task executor, creating it on first use.
     */
    private ScheduledTaskExecutor getTaskExecutor() {
        // Created lazily so initPreview, generatedPreview and teardown all share one executor.
        if (_taskExecutor==null) {
            _taskExecutor = new ScheduledTaskExecutor(1);
        }
        return _taskExecutor;
    }

    /**
     * Schedules the task that generates the preview images.
     */
    public void initPreview() {
        // The activity is passed as callback, so the outcome arrives in generatedPreview or
        // onCallFailed.
        task.setTask(new PrintActions(_appState.getRestService()).generatePreview(_jobPartId, loadOptions(), this));
        task.setId(PREVIEW_TASK_ID);
        task.setDelay(TASK_DELAY);

        // The spinner stays visible until LoadPreviewImagesTask hides it.
        getTaskExecutor().scheduleTask(task.getTask(), PREVIEW_TASK_ID, 0);
        setProgressBarIndeterminateVisibility(true);
    }

    /**
     * Method to build the option set for a preview task: PNG output sized to the screen.
     * @return the preview options.
     */
    private ParamSetting loadOptions() {
        ParamSetting options = new ParamSetting();

        options.setText(APPLICATION_PNG);
        options.setType(getScreenDimensions());
        options.setIndex(0);
        options.setLimit(0);

        return options;
    }

    /**
     * Method to return the screen dimensions of the current device.
     * @return { PageRange } the dimensions of the screen.
     */
    private PageRange getScreenDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        _width = size.x;
        _height = size.y;

        // Height comes first: a 1080x1920 portrait screen gives PageRange(1920, 1080).
        return new PageRange( _height, _width);
    }

    private void callSuperOnDestroy() {
        super.onDestroy();
        if (getTaskExecutor()!=null) {
            getTaskExecutor().shutdownNow();
        }
    }

    @Override
    public void onCallFailed(CallFailure error) {
        // Posted to the UI thread because it shows a dialog and changes the progress indicator.
        runOnUiThread(new LoadPreviewImagesTask(null, error));
    }

    @Override
    public void generatedPreview(CodedText previewBinaryData) {
            // A positive code is treated as a finished result and shown; zero or below re-queues
            // the same task after TASK_DELAY, so code 0 polls again immediately and the spinner
            // stays on.
            if(previewBinaryData.getCode() > 0){
                    runOnUiThread(new LoadPreviewImagesTask(previewBinaryData, null));
            } else {
                    getTaskExecutor().rescheduleTask(PREVIEW_TASK_ID, TASK_DELAY);
            }

    }

    private class LoadPreviewImagesTask implements Runnable {
        private CodedText previewResult = null;
        private CallFailure error = null;

        public LoadPreviewImagesTask(CodedText previewResult, CallFailure error) {
            this.previewResult = previewResult;
            this.error = error;
        }
        @Override
        public void run() {
            // Hidden for both outcomes; an error wins over data, and with both null only the
            // spinner changes.
            setProgressBarIndeterminateVisibility(false);

            if (error != null) {
                ErrorDialogs.showErrorDialog(PreviewActivity.this, error);
            } else if (previewResult != null) {
                loadPreviewImages(previewResult);
            }
        }
    }

    /**
     * Method to bind the generated preview pages to the list.
     * @param previewData The data to load.
     */
    private void loadPreviewImages(CodedText previewData) {
        // Uses the width and height captured when the options were built.
        PreviewAdapter adapter = new PreviewAdapter(this,_width,_height);
        adapter.setQuery(_jobPartId);
        adapter.setData(previewData);
        previewImageList.setAdapter(adapter);
    }

    // Direct calls to the base lifecycle methods, used once the key is available.
    private void callSuperOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void callSuperOnNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void callSuperOnPause() {
        super.onPause();
    }

    private void callSuperOnPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void callSuperOnPostResume() {
        super.onPostResume();
    }

    private void callSuperOnRestart() {
        super.onRestart();
    }

    private void callSuperOnRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void callSuperOnResume() {
        super.onResume();
    }

    private void callSuperOnSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void callSuperOnStart() {
        super.onStart();
    }

    private void callSuperOnStop() {
        super.onStop();
    }

    private void callSuperOnTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }

    private void callSuperOnUserInteraction() {
        super.onUserInteraction();
    }

    // Lifecycle state kept while calls are deferred until the key is available.
    private transient boolean createDeferred;
    /**
     * Set when onStart ran without the key scope, so the base start is replayed later.
     */
    private transient boolean startDeferred;
    /**
     * True when onResume took the base-only path; pause, post-resume, stop and save follow the
     * matching branch.
     */
    private transient boolean resumedByBase;
    /**
     * Set when state was saved on the base-only path, so onCreate ignores the incoming bundle.
     */
    private transient boolean stateSaved;
    private transient boolean restoreWithPersistent;
    private transient Bundle savedState;
    private transient Object savedPersistentState;
    /**
     * An intent that arrived without a valid key, held for delivery in onResume.
     */
    private transient Intent pendingIntent;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a valid key the result is dropped, base handling included.
        if (LockSmithWrapper.hasValidKey) {
            LockSmithWrapper.updatePromptState(true);
            // This request code is consumed here and never reaches the base class: result 1
            // finishes, results 2 to 4 show the prompt with the result's data string (so data must
            // then be non-null) and finish, and any other result is ignored.
            if (requestCode == 65281) {
                if (resultCode == 1) {
                    super.finish();
                } else if (resultCode == 2
                        || resultCode == 3
                        || resultCode == 4) {
                    LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, data.getDataString(), resultCode);
                    super.finish();
                }
            } else {
                // Every other request code passes through revokeOutputGrant before normal
                // handling.
                LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, data);
                callSuperOnActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!LockSmithWrapper.ensureKeyOrBlock(this)) {
            // The base onCreate still runs, with no state, because an activity must call through
            // before it can finish.
            super.onCreate(null);
            super.finish();
        } else {
            // exitScope sits in finally so the scope is released even if initViews throws.
            if (KeyManager.enterScope(this, true)) {
                try {
                    createDeferred = false;
                    LockSmithWrapper.invokeApplicationOnCreate();
                    initViews(stateSaved ? null : savedInstanceState);
                    LockSmithWrapper.applySecureFlag(this.getWindow());
                } finally {
                    KeyManager.exitScope();
                }

            } else {
                // Scope refused: keep the bundle so a later permitted callback can run initViews
                // with it.
                createDeferred = true;
                savedState = savedInstanceState;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The executor is shut down only when initViews actually ran; a deferred or blocked create
        // takes the plain base teardown.
        if (LockSmithWrapper.hasValidKey && !createDeferred) {
            callSuperOnDestroy();
        } else {
            super.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replay order matters: deferred create and post-create, then deferred start, then the new
        // intent, so the intent reaches a fully created activity.
        if (LockSmithWrapper.hasValidKey && KeyManager.checkActivity(this)) {
            try {
                pendingIntent = null;
                LockSmithWrapper.invokeApplicationOnCreate();
                if (createDeferred) {
                    createDeferred = false;
                    if (restoreWithPersistent) {
                        LockSmithWrapper.callOnCreate(this, savedState, (PersistableBundle) savedPersistentState);
                        LockSmithWrapper.callOnPostCreate(this, savedState, (PersistableBundle) savedPersistentState);
                    } else {
                        initViews(savedState);
                        callSuperOnPostCreate(savedState);
                    }
                }
                if (startDeferred) {
                    startDeferred = false;
                    callSuperOnStart();
                }
                callSuperOnNewIntent(intent);
            } finally {
                KeyManager.exitScope();
            }
        } else {
            // Held so onResume can redeliver it once the key is valid.
            pendingIntent = intent;
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        // Paired with updatePromptState(true) in onResume and onActivityResult.
        LockSmithWrapper.updatePromptState(false);
        try {
            if (resumedByBase) {
                super.onPause();
            } else {
                callSuperOnPause();
            }
        } finally {
            KeyManager.exitScope();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Mirrors onCreate: without a key the base step runs with no state and the activity
        // finishes; while create is deferred only the base step runs, since the replay calls
        // callSuperOnPostCreate itself.
        if (!LockSmithWrapper.hasValidKey) {
            super.onPostCreate(null);
            super.finish();
        } else if (createDeferred) {
            super.onPostCreate(savedInstanceState);
        } else {
            callSuperOnPostCreate(savedInstanceState);
        }
    }

    @Override
    protected void onPostResume() {
        if (resumedByBase) {
            super.onPostResume();
        } else {
            callSuperOnPostResume();
        }
    }

    @Override
    protected void onRestart() {
        if (LockSmithWrapper.hasValidKey && KeyManager.checkActivity(this)) {
            LockSmithWrapper.invokeApplicationOnCreate();
            try {
                if (createDeferred) {
                    createDeferred = false;
                    if (restoreWithPersistent) {
                        LockSmithWrapper.callOnCreate(this, savedState, (PersistableBundle) savedPersistentState);
                        LockSmithWrapper.callOnPostCreate(this, savedState, (PersistableBundle) savedPersistentState);
                    } else {
                        initViews(savedState);
                        callSuperOnPostCreate(savedState);
                    }
                }
                if (startDeferred) {
                    startDeferred = false;
                    callSuperOnStart();
                    // Start is followed at once by stop so the base class is back in the stopped
                    // state before the restart and the real onStart that follows it.
                    callSuperOnStop();
                }
                callSuperOnRestart();
            } finally {
                KeyManager.exitScope();
            }
        } else {
            super.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        callSuperOnRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        if (!isFinishing()) {
            LockSmithWrapper.updatePromptState(true);
        }
        PowerManager power = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Any one of these conditions skips all replay and marks the resume as base-only.
        if (isFinishing() || !power.isScreenOn() || !LockSmithWrapper.hasValidKey || !KeyManager.checkActivity(this)) {
            if (!power.isScreenOn()) {
                Logger.d("LockSmithWrapper", "screen off .. skip on resume");
            }
            resumedByBase = true;
            super.onResume();
        } else {
            LockSmithWrapper.invokeApplicationOnCreate();
            if (createDeferred) {
                createDeferred = false;
                if (restoreWithPersistent) {
                    LockSmithWrapper.callOnCreate(this, savedState, (PersistableBundle) savedPersistentState);
                    LockSmithWrapper.callOnPostCreate(this, savedState, (PersistableBundle) savedPersistentState);
                } else {
                    initViews(savedState);
                    callSuperOnPostCreate(savedState);
                }
            }
            if (startDeferred) {
                startDeferred = false;
                callSuperOnStart();
            }
            // Cleared before delivery so the same intent is never delivered twice.
            if (pendingIntent != null) {
                Intent deliveredIntent = pendingIntent;
                pendingIntent = null;
                callSuperOnNewIntent(deliveredIntent);
            }
            // Cleared so later pause, stop and save take the full path.
            resumedByBase = false;
            LockSmithWrapper.applySecureFlag(this.getWindow());
            callSuperOnResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A base-only save also drops the kept bundle, so a deferred create will not replay stale
        // state.
        if (resumedByBase) {
            stateSaved = true;
            savedState = null;
            super.onSaveInstanceState(outState);
        } else {
            stateSaved = false;
            callSuperOnSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        // Without a key or scope, only the base start runs and the flag asks a later callback to
        // replay it.
        if (!LockSmithWrapper.hasValidKey || !KeyManager.enterScope(this, true)) {
            startDeferred = true;
            super.onStart();
        } else {
            try {
                startDeferred = false;
                LockSmithWrapper.invokeApplicationOnCreate();
                if (createDeferred) {
                    createDeferred = false;
                    if (restoreWithPersistent) {
                        LockSmithWrapper.callOnCreate(this, savedState, (PersistableBundle) savedPersistentState);
                        LockSmithWrapper.callOnPostCreate(this, savedState, (PersistableBundle) savedPersistentState);
                    } else {
                        initViews(savedState);
                        callSuperOnPostCreate(savedState);
                    }
                }
                callSuperOnStart();
            } finally {
                KeyManager.exitScope();
            }
        }
    }

    @Override
    protected void onStop() {
        LockSmithWrapper.updatePromptState(false);
        if (resumedByBase) {
            super.onStop();
        } else {
            callSuperOnStop();
        }
        // Runs after either branch, so logs are flushed on every stop.
        Logger.flushLogs();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Same gating as onPostCreate: no key finishes the activity, and a deferred create gets
        // only the base behaviour.
        if (!LockSmithWrapper.hasValidKey) {
            super.onTitleChanged(title, color);
            super.finish();
        } else if (createDeferred) {
            super.onTitleChanged(title, color);
        } else {
            callSuperOnTitleChanged(title, color);
        }
    }

    @Override
    public void onUserInteraction() {
        // Every interaction is reported to KeyManager before the base handler runs.
        KeyManager.noteUserActivity();
        callSuperOnUserInteraction();
    }

}
