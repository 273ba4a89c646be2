package com.cymelia.mobileprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;
import android.widget.ToastPresenter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valmelix.host.LockSmithDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

/**
 * The program's start, as Android does it, under Robolectric: the device holds the
 * device-management client (its stand-in is registered), the Application named in the manifest is
 * created, the MAIN/LAUNCHER activity is started through its launcher intent, and what shows is
 * written to target/screens/start.png. Run it with: mvn -B test -Dtest=AppStart
 * The process begins with a bare platform Application, so that the app's own Application is
 * created only after the device is set up, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    LockSmithDevice.newProcess();
    LockSmithDevice.register(RuntimeEnvironment.getApplication());
    Application app = createApplication();
    Activity shown = startLauncher(app);
    File png = writeScreenshot(shown, "start.png");
    LockSmithDevice.newProcess();
    System.out.println("AppStart: " + app.getClass().getName() + " started " + shown.getClass().getName()
        + (shown.isFinishing() ? " (finishing)" : "") + "; toast: " + ShadowToast.getTextOfLatestToast()
        + "; screenshot: " + png);
  }

  /** Creates, attaches and starts the Application class named in the manifest. */
  static Application createApplication() throws Exception {
    Application process = RuntimeEnvironment.getApplication();
    Context base = process.getBaseContext();
    Application app = Instrumentation.newApplication(Class.forName(manifestApplication()), base);
    // The package's context now belongs to this Application, as LoadedApk.makeApplication leaves it
    ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", app);
    ReflectionHelpers.callInstanceMethod(base, "setOuterContext",
        ReflectionHelpers.ClassParameter.from(Context.class, app));
    ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", app);
    RuntimeEnvironment.setApplicationSupplier(() -> app);
    RuntimeEnvironment.application = app;
    bindServices(app);
    InstrumentationRegistry.getInstrumentation().callApplicationOnCreate(app);
    return app;
  }

  /** Robolectric binds no service by itself: the package's services answer binds as on a device. */
  private static void bindServices(Application app) throws Exception {
    for (ServiceInfo info : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
      Class<? extends Service> type;
      try {
        type = Class.forName(info.name).asSubclass(Service.class);
      } catch (ClassNotFoundException notBuilt) {
        continue;
      }
      Intent bind = new Intent(app, type);
      IBinder binder = Robolectric.buildService(type, bind).create().get().onBind(bind);
      if (binder != null) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), binder);
      }
    }
  }

  /** Starts the activity of the package's launcher intent. */
  static Activity startLauncher(Context context) throws Exception {
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> type =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, launch).setup().get();
  }

  /** Draws the activity's window, with the toast on show over it, into target/screens/name. */
  static File writeScreenshot(Activity activity, String name) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 320), Math.max(root.getHeight(), 480),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(0xFFFFFFFF);
    root.draw(canvas);
    Toast toast = ShadowToast.getLatestToast();
    if (toast != null) {
      // a text toast shows the platform's toast view with its text
      View view = toast.getView() != null ? toast.getView()
          : ToastPresenter.getTextToastView(activity, ShadowToast.getTextOfLatestToast());
      view.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.AT_MOST),
          View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
      view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
      canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f,
          bitmap.getHeight() - view.getHeight() - bitmap.getHeight() / 8f);
      view.draw(canvas);
    }
    File file = new File("target/screens", name);
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  private static String manifestApplication() throws Exception {
    Properties config = new Properties();
    try (InputStream in = AppStart.class.getClassLoader()
        .getResourceAsStream("com/android/tools/test_config.properties")) {
      config.load(in);
    }
    Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(config.getProperty("android_merged_manifest"))).getDocumentElement();
    String name = ((Element) manifest.getElementsByTagName("application").item(0)).getAttribute("android:name");
    if (name.isEmpty()) {
      return Application.class.getName();
    }
    return name.startsWith(".") ? manifest.getAttribute("package") + name : name;
  }
}
