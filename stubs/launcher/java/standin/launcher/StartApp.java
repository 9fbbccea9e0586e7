// Stand-in for the host (the phone and its user): starts the server stand-in and the app in
// Robolectric and follows the first screens; see the class comment.
package standin.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.com.garrolix.xrm.R;
import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start (not a test: its name keeps it out of the normal test run).
 * Starts the server stand-in, launches the manifest's launcher activity in Robolectric and follows
 * the app: privacy dialog, agree, login screen, password login as zhangsan, the WebView screen.
 * Each screen is printed (activity, visible texts, showing dialog) and saved as
 * target/screens/&lt;n&gt;-&lt;Activity&gt;.png.
 * Run: mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private final File mScreens = new File("target/screens");
    private int mCount;

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(PicassoProvider.class);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity welcome = open(launch);
            Dialog privacy = showingDialog();
            show(welcome, "first screen");
            if (privacy == null) {
                return;
            }
            privacy.findViewById(R.id.dialog_privacy_positive).performClick();

            Activity login = open(next(welcome));
            show(login, "after agreeing");
            ((EditText) login.findViewById(R.id.edt_rentcode)).setText(StandInServer.ENTERPRISE_CODE);
            ((EditText) login.findViewById(R.id.edt_username)).setText(StandInServer.USER);
            ((EditText) login.findViewById(R.id.edt_password)).setText(StandInServer.PASSWORD);
            ((CheckBox) login.findViewById(R.id.check_privacy)).setChecked(true);
            login.findViewById(R.id.btn_login).performClick();

            Activity main = open(next(login));
            idleFor(2000);
            show(main, "after logging in as " + StandInServer.USER);
        } finally {
            server.stop();
        }
    }

    /** Builds the activity the intent names and brings it to the resumed state. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Idles the main looper until the activity starts another one (background work posts to it). */
    private static Intent next(Activity from) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(from.getClass().getSimpleName() + " opened no next screen in 30 s"
                        + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            Thread.sleep(20);
        }
    }

    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Prints the screen and saves its PNG (a showing dialog drawn over the dimmed activity). */
    private void show(Activity activity, String when) throws IOException {
        View root = laidOut(activity.getWindow().getDecorView());
        Dialog dialog = showingDialog();
        String name = ++mCount + "-" + activity.getClass().getSimpleName() + (dialog != null ? "-dialog" : "") + ".png";
        System.out.println("== Screen " + mCount + " (" + when + "): " + activity.getClass().getName());
        System.out.println("   texts:  " + texts(root, new ArrayList<>()));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View window = laidOut(dialog.getWindow().getDecorView());
            System.out.println("   dialog: " + dialog.getClass().getName() + " " + texts(window, new ArrayList<>()));
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("   toast:  " + toast);
        }
        mScreens.mkdirs();
        File png = new File(mScreens, name);
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   png:    " + png.getPath());
    }

    /** The view as laid out, or measured and laid out within the screen if it has no size yet. */
    private static View laidOut(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            DisplayMetrics dm = view.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        return view;
    }

    /** Texts of the shown TextViews (buttons, check boxes, fields; an empty field by its hint), WebViews' pages. */
    private static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof WebView) {
            out.add("[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString().trim();
            if (text.isEmpty() && tv.getHint() != null) {
                text = "[" + tv.getHint() + "]";
            }
            if (!text.isEmpty()) {
                out.add(text.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
        return out;
    }
}
