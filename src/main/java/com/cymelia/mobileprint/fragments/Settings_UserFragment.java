/*
 * User settings page showing the company name, account email and a push notification toggle.
 * onCreateView binds the cells, creates the SecurityHelper that supplies the email and push state,
 * and calls refreshProfile. Toggle changes reach updatePushNotifications through onCheckedChanged,
 * which registers or unregisters push with the user's token and then stores the new flag.
 */
package com.cymelia.mobileprint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.AppPreferences;
import com.cymelia.mobileprint.utils.AppState;

import controls.PrintOptionToggleCell;
import controls.SettingsCell;

public class Settings_UserFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = FPReflect.getSimpleName(Settings_UserFragment.class);
    private SettingsCell companyNameCell;
    private SettingsCell emailCell;
    private SettingsCell notificationsCell;
    private PrintOptionToggleCell notificationsToggle;
    /**
     * Source of the email and stored push flag, and the endpoint for register and unregister;
     * created in onCreateView.
     */
    private SecurityHelper pushService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // retain this fragment across configuration changes
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.user_fragment, container, false);

        // setup UI Views
        companyNameCell = (SettingsCell) v.findViewById(R.id.company_name);
        emailCell = (SettingsCell) v.findViewById(R.id.user_email);
        notificationsCell = (SettingsCell) v.findViewById(R.id.notifications);
        // Only the cell's title shows; the on or off state lives in the separate toggle view.
        notificationsCell.setContentVisible(View.GONE);
        notificationsToggle = (PrintOptionToggleCell) v.findViewById(R.id.notifications_toggle);
        notificationsToggle.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);

        pushService = new SecurityHelper(AppState.getInstance().getApp());

        // fill controls with data
        refreshProfile();

        return v;
    }

    private void refreshProfile() {
        String supportName = AppPreferences.getSupportName(AppState.getInstance().getApp());
        // An empty support name hides the whole cell rather than showing a blank value.
        if (supportName.length() > 0) {
            // display company name if set
            companyNameCell.setContent(supportName);
        } else {
            companyNameCell.setVisibility(View.GONE);
        }

        // Only cloud users see the email and push settings; for other users the listener is not
        // attached.
        if (AppState.getInstance().getUser().isCloudUser()) {
            // show email
            emailCell.setContent(pushService.getEmail());

            notificationsCell.setVisibility(View.VISIBLE);
            // The checked state is set before the listener is attached, so filling in the stored
            // value does not trigger onCheckedChanged.
            notificationsToggle.setIsChecked(pushService.isPushNotificationsEnabled());
            notificationsToggle.setOnCheckedChangeListener(this);
        } else {
            // hide email and push notification toggle
            emailCell.setVisibility(View.GONE);
            notificationsCell.setVisibility(View.GONE);
            notificationsToggle.setVisibility(View.GONE);
        }
    }

    private void updatePushNotifications(boolean enabled) {
        try {
            MobilePrintApplication app = AppState.getInstance().getApp();
            // The stored flag changes only after register or unregister returns. If either throws,
            // the flag stays as it was, the error is logged and the toggle is set back to match it.
            if (enabled) {
                pushService.registerPush(getActivity(), app.getUserInfo().getTokenId());
                pushService.setPushNotificationsEnabled(enabled);
            } else {
                pushService.unregisterPush(getActivity(), app.getUserInfo().getTokenId());
                pushService.setPushNotificationsEnabled(enabled);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error unregistring Push Notifications", e);
            // The listener is detached while the toggle is reset, so the reset does not call back
            // into updatePushNotifications and repeat the request.
            notificationsToggle.setOnCheckedChangeListener(null);
            notificationsToggle.setIsChecked(pushService.isPushNotificationsEnabled());
            notificationsToggle.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isPushEnabled) {
        updatePushNotifications(isPushEnabled);
    }
}
