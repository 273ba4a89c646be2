/*
 * Exercises the client's account and service calls against the local cloud server. It covers email
 * lookup and sign-in with a filled form, and token renewal and refusal through CloudAuthenticator.
 * It also covers push registration and withdrawal, saving the server setting from
 * ProxySettingsDialog, page previews of an uploaded file, and preferences saved and reloaded
 * through PrinterManager. Each test starts from CloudTestBase's server and cloud item.
 * Asynchronous results are taken with Calls.await or polled with until, both of which run the main
 * looper between checks.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.XrxSecurity.views.DynamicItem;
import com.cymelia.XrxSecurity.views.DynamicLayout;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.CloudAuthenticator;
import com.cymelia.mobileprint.manager.PrinterManager;
import com.cymelia.mobileprint.models.user.CloudPrintUser;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import xerox.cloudprint.RestService;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobilePrintApplication.class)
public class CloudServicesTest extends CloudTestBase {

    @Test
    public void signInLooksUpEmailFillsFormAndGetsToken() throws Exception {
        server.addUser("ann@example.com", "secret");
        SecurityHelper settings = new SecurityHelper(RuntimeEnvironment.getApplication());
        settings.setServerUrl(server.getBaseUrl());
        PrintItem2 login = settings.getClientInfo();
        Calls c = new Calls();
        // The lookup returns a profile whose required items build the sign-in form below.
        new LookupEmailTask(login, "ann@example.com", false, c.as(LoginInfoListener.class)).execute();
        UserProfile profile = c.await("onLoginInfoReceived");
        DynamicLayout form = new DynamicLayout(RuntimeEnvironment.getApplication(), null);
        form.populate(profile);
        List<DynamicItem> items = form.getRequiredItems();
        // The password item is still empty, so the form does not yet hold every required value.
        assertEquals(false, JsonHttpHelper.hasAllRequiredValues(items));
        // Only the item named Password is filled; the JSON array of all required items becomes the
        // sign-in body.
        for (DynamicItem item : items) if (item.getDictionaryName().equals("Password")) item.setDictionaryValue("secret");
        new GetAuthTokenTask(login, profile.getServiceUrl(), JsonHttpHelper.toJsonArray(items).toString(), c.as(AuthListener.class)).execute();
        AccountInfo account = c.await("onTokenReceived");
        assertEquals(server.getHostPort(), account.getPrimaryUrl());
        assertEquals(server.getHostPort(), account.getSecondaryUrl());
        // The new expiry lies ahead and is not counted as expired, yet an expiry one minute ahead
        // is, so isTokenExpired treats a token as expired at least a minute early.
        assertTrue(account.getTokenExpirationDate() > System.currentTimeMillis());
        assertFalse(AuthManager.isTokenExpired(account.getTokenExpirationDate()));
        assertTrue(AuthManager.isTokenExpired(System.currentTimeMillis() + 60000));

        // later sign-ins renew the stored token; the signed-in user keeps the new token and URLs
        MobilePrintApplication app = (MobilePrintApplication) RuntimeEnvironment.getApplication();
        // A fresh user object, so the token and URLs checked below can only come from this
        // authentication.
        app.setUserQuietly(new CloudPrintUser());
        // The return token of the first sign-in is stored as the user id for the authenticator to
        // present.
        settings.setUserId(account.getReturnToken());
        new CloudAuthenticator(app, c.as(AuthenticationListener.class)).startAuthentication();
        c.await("onAuthenticationSuccessful");
        assertEquals(server.getHostPort(), app.getUserInfo().getPrimaryUrl());
        // The renewed token is non-empty and differs from the one presented.
        assertTrue(app.getUserInfo().getTokenId().length() > 0 && !app.getUserInfo().getTokenId().equals(account.getReturnToken()));
        // An id the server never issued is refused, and the failure carries code 401.
        settings.setUserId("forged");
        new CloudAuthenticator(app, c.as(AuthenticationListener.class)).startAuthentication();
        assertEquals(401, c.<CallFailure>await("onAuthenticationFailed").getCode());
    }

    /** The push manager of an activity whose settings name the stand-in's path as the push service. */
    private PushNotificationManager pushManager(Activity activity, String path) throws Exception {
        SecurityHelper settings = new SecurityHelper(activity);
        settings.setPushNotificationsUrl(server.getBaseUrl() + path);
        return new PushNotificationManager(activity, settings.getClientInfo());
    }

    @Test
    public void pushRegistrationIsPostedAndWithdrawn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushNotificationManager push = pushManager(activity, "push");
        push.registerWithServer("token", "ann@example.com");
        // Registration finishes in the background; the id appears once the server has accepted it.
        until(() -> PushNotificationManager.getRegistrationId(activity) != null);
        // The server keys push clients by device id, and the token it received must equal the
        // stored registration id.
        JSONObject client = server.getPushClients().get(PushNotificationManager.getDeviceId(activity));
        assertEquals(PushNotificationManager.getRegistrationId(activity), client.getString("NotificationToken"));
        push.unregisterFromServer("token", "ann@example.com");
        until(() -> server.getPushClients().isEmpty());
        // Withdrawing also clears the stored registration id.
        assertEquals(null, PushNotificationManager.getRegistrationId(activity));
    }

    @Test
    public void pushRegistrationRefusedByTheServiceIsNotStored() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushNotificationManager push = pushManager(activity, "nopush");
        // registerWithGcm is called directly with the nopush path, whose service refuses the
        // registration, so no id may be stored.
        new RegisterDeviceTask(push.deviceInfo, "ann@example.com", PushNotificationManager.getDeviceId(activity), "token")
                .registerWithGcm(activity);
        assertEquals(null, PushNotificationManager.getRegistrationId(activity));
    }

    @Test
    public void savedServerSettingStoresTheConfiguredServiceUrls() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProxySettingsDialog dialog = new ProxySettingsDialog(activity, 0);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.XSServerTextView)).setText(server.getBaseUrl());
        // Saving writes the service URLs in the background, hence the wait on the push URL.
        dialog.findViewById(R.id.XSSaveButton).performClick();
        SecurityHelper settings = new SecurityHelper(activity);
        until(() -> settings.getPushServiceUrl() != null);
        // Trace: the base URL, which ends in '/', plus "push" gives the push URL, and the public
        // print URL is the base without that trailing slash.
        assertEquals(server.getBaseUrl() + "push", settings.getPushServiceUrl());
        assertEquals(server.getBaseUrl(), settings.getPublicPrintUrl() + "/");
        Calls c = new Calls();
        new GetPrinterTask(cloud, c.as(ItemListener.class)).execute();
        // The endpoints read from the server must list a pdf feature.
        assertTrue(c.<ServiceEndpoints>await("onItemRetrieved").getFeatures().containsKey("pdf"));
    }

    @Test
    public void previewPagesOfAnUploadedDocumentComeAsImages() throws Exception {
        File file = File.createTempFile("doc", ".pdf");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        Calls c = new Calls();
        new UploadFileTask(cloud, new com.valmelix.transformer.wrapper.PathWrapper(file.getPath()), "doc.pdf",
                c.as(ProgressListener.class), c.as(UploadProgressListener.class)).execute();
        String partId = c.<PrintJob>await("onJobUpdated").getItems().get(0).getTitle();
        PreviewJson json = new PreviewJson();
        // Requests two pages as image/jpeg; the other values are passed through as given.
        json.putPreviewInfo(2, "image/jpeg", 0, new PageRange(1100, 850));
        new PreviewTask(cloud, partId, json, c.as(ValueListener.class)).run();
        CodedText preview = c.await("onValue");
        // The result's code is 2, as requested, and its text is passed on to the image request.
        assertEquals(2, preview.getCode());
        new PreviewImageTask(cloud, partId, preview.getText(), 2, c.as(DownloadListener.class)).execute();
        byte[] jpeg = c.<BufferedInputStream>await("onDownloaded").readAllBytes();
        // The first two bytes must be the JPEG start-of-image marker FF D8.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
    }

    @Test
    public void preferencesSavedThroughThePrinterManagerAreLoadedBack() throws Exception {
        // The manager talks to the server's host and port directly through a RestService that
        // carries the token "token".
        PrinterManager manager = new PrinterManager(new RestService(server.getHostPort(), null, null, "token", false, false));
        manager.submitPrintJob(new FlagSet(true, false, 2));
        // The save is asynchronous; the wait ends when the server's stored preferences text
        // contains "DuplexSetting":1.
        until(() -> server.getPreferences().contains("\"DuplexSetting\":1"));
        Calls c = new Calls();
        manager.fetchPrinterQueue(c.as(PreferencesListener.class));
        FlagSet loaded = c.await("onPreferencesReceived");
        // From the saved (true, false, 2), the loaded set reports the flags true, false, true.
        assertEquals("true false true", loaded.isEnabled() + " " + loaded.isMultiple() + " " + loaded.isHidden());
    }
}
