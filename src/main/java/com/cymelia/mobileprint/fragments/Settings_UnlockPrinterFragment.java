/*
 * Two-step printer unlock screen. An entered code is first checked with canUnlockPrinter; on
 * success the returned device is shown in the banner and the unlock button appears. Tapping that
 * button calls unlockPrinter with the code and the device id, and on success returns to HomeAct.
 * The progress bar is shown when either request starts and hidden when it fails or succeeds, not
 * in onTaskFinish.
 */
package com.cymelia.mobileprint.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valmelix.FPIntent;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.PrinterRetrievalListener;
import com.cymelia.mobileprint.HomeAct;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.FavoritesDeviceManager;
import com.cymelia.mobileprint.models.devices.Device;

import controls.ActionableEditText;
import controls.PrinterBanner;

public class Settings_UnlockPrinterFragment extends BaseFragment implements View.OnKeyListener, View.OnClickListener {

    private PrinterBanner printerBanner;
    private ActionableEditText codeInput;
    private Button unlockButton;

    private ProgressBar progressBar;
    /**
     * Null until retrieveDeviceCallback succeeds; the unlock button stays hidden until then, and
     * onClick reads its id.
     */
    private Device device;

    /**
     * Tapping the field's drawable submits the code, the same as pressing Enter.
     */
    private ActionableEditText.DrawableClickListener drawableClickListener = new ActionableEditText.DrawableClickListener() {
        @Override
        public void onClick(ActionableEditText.DrawableClickListener.DrawableSide clickArea) {
            submitCode();
        }
    };

    /**
     * Handles the final unlock request, made after a device has been retrieved.
     */
    private PrinterRetrievalListener unlockCallback = new PrinterRetrievalListener() {
        @Override
        public void onTaskStart() {
            setProgressVisible(progressBar, true);
        }

        @Override
        public void onTaskFinish() {

        }

        @Override
        public void onCallFailed(CallFailure callFailure) {
            // Any unlock failure shows its message as given, with no special case for a 404 code,
            // unlike the code check below.
            setProgressVisible(progressBar, false);
            AppServices.showMessage(getActivity(), callFailure.getMessage());
        }

        @Override
        public void onPrinterRetrieved(Device printer) {
            setProgressVisible(progressBar, false);
            AppServices.showMessage(getActivity(), R.string.SDE_UNLOCK_SUCCESSFUL);
            // return to the home screen, clearing the activity stack above it
            final Intent intent = new FPIntent(getActivity(), HomeAct.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            FPIntent.startActivity(Settings_UnlockPrinterFragment.this, intent);
        }
    };

    /**
     * Handles the code check; a success only shows the printer and does not unlock it yet.
     */
    private PrinterRetrievalListener retrieveDeviceCallback = new PrinterRetrievalListener() {
        @Override
        public void onTaskStart() {
            setProgressVisible(progressBar, true);
        }

        @Override
        public void onTaskFinish() {

        }

        @Override
        public void onCallFailed(CallFailure callFailure) {
            setProgressVisible(progressBar, false);
            if (callFailure != null) {
                int errCode = callFailure.getCode();
                // A 404 is shown as an invalid code, other failures show their own message in a
                // long toast, and a null failure only hides the progress bar.
                if(errCode == 404) {
                    AppServices.showMessage(getActivity(), R.string.SDE_CODE_INVALID_PLEASE);
                } else {
                    Toast.makeText(getActivity(), callFailure.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onPrinterRetrieved(Device printer) {
            setProgressVisible(progressBar, false);
            device = printer;
            printerBanner.setPrinter(device);
            setProgressVisible(printerBanner, true);
            setProgressVisible(unlockButton, true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = inflater.inflate(R.layout.activity_unlock_printer, container, false);
        bindViews(root);

        return root;
    }

    private void bindViews(View root){

        printerBanner = (PrinterBanner) root.findViewById(R.id.unlockCode_printer);
        codeInput = (ActionableEditText) root.findViewById(R.id.canUnlockCode_search);
        codeInput.setDrawableClickListener(drawableClickListener);

        codeInput.setFuzz(100);
        codeInput.setupActions();

        codeInput.setOnKeyListener(this);

        unlockButton = (Button) root.findViewById(R.id.unlockButton);
        unlockButton.setOnClickListener(this);

        progressBar = (ProgressBar) root.findViewById(R.id.getDevice_fromCode_wait);
    }

    /**
     * Blank input is ignored. Otherwise the previous result is hidden first, so an old banner and
     * button are not shown while a new code is checked, and the keyboard is closed before the
     * request.
     */
    private void submitCode() {

        if (!TextUtils.isEmpty(codeInput.getText())) {

            hideResults();
            AppServices.hideKeyboard(getActivity(), codeInput.getWindowToken());
            View v = getView();
            v.findViewById(R.id.unlockCodeMessageTextView).setSelected(true);

            FavoritesDeviceManager manager = new FavoritesDeviceManager(app.getRestService(), getCacheDbHelper());
            manager.canUnlockPrinter(codeInput.getText().toString(), retrieveDeviceCallback);
        }
    }

    /**
     * Used for the banner and button as well as the progress bar; GONE is used, so hidden views
     * take no layout space.
     */
    private void setProgressVisible(View view, boolean visible) {

        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void hideResults() {

        setProgressVisible(printerBanner, false);
        setProgressVisible(unlockButton, false);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Reachable only after a successful code check, because the button is hidden before
            // that; the code is read from the field again at tap time.
            case R.id.unlockButton:
                FavoritesDeviceManager manager = new FavoritesDeviceManager(app.getRestService(), getCacheDbHelper());
                manager.unlockPrinter(codeInput.getText().toString(), device.getDeviceId(), unlockCallback);
                break;
        }
    }

    /**
     * Enter on key down submits; returning false lets the key event continue to the field's
     * default handling.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    submitCode();
                    break;

                default:
                    break;
            }
        }
        return false;
    }
}
