/*
 * The test picks the activity to start, makes an AppHost so the app's services can be bound and
 * started, and sets the activity up to its resumed state. It then pumps the host twenty times with
 * 100 ms pauses so that the services' work reaches the window. Afterwards it prints the window's
 * visible texts depth first and draws the decor view into a PNG under target/. launcher reads the
 * manifest with the JDK's DOM parser, and print walks the view tree.
 */
package com.mivorio.dev872461.app1074912;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here: the launcher activity from the manifest's
 * MAIN/LAUNCHER filter, or the screen named by -Dscreen=ClassName. Prints the texts its window
 * shows and writes a screenshot to target/. Run: mvn -B -q test -Dtest=AppStart [-Dscreen=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        String name = screen.isEmpty() ? launcher() : screen;
        // "Main" becomes the package plus ".Main", ".Main" gets the package in front, and any
        // other dotted name is used as written.
        if (!name.contains(".")) {
            name = AppStart.class.getPackage().getName() + "." + name;
        } else if (name.startsWith(".")) {
            name = AppStart.class.getPackage().getName() + name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // Created before the activity so the bind registrations exist when its onCreate binds.
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // The screen's services run their work (on their own threads too) before the window is read.
        for (int i = 0; i < 20; i++) {
            host.pump();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        print(root);
        // Math.max(1, …) because createBitmap rejects a zero width or height, as with a view that
        // was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", type.getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static String launcher() throws Exception {
        // The manifest path is resolved against the working directory.
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        // The first activity in document order with both the MAIN action and the LAUNCHER category
        // wins; its android:name is returned as written, such as ".Main", which start() then
        // completes.
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            NodeList actions = activity.getElementsByTagName("action");
            NodeList categories = activity.getElementsByTagName("category");
            boolean main = false;
            boolean launcher = false;
            for (int j = 0; j < actions.getLength(); j++) {
                // |= keeps main true once any action matches.
                main |= "android.intent.action.MAIN".equals(((Element) actions.item(j)).getAttribute("android:name"));
            }
            for (int j = 0; j < categories.getLength(); j++) {
                launcher |= "android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"));
            }
            if (main && launcher) {
                return activity.getAttribute("android:name");
            }
        }
        throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
    }

    private static void print(View view) {
        // A hidden or gone view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        // A WebView is a ViewGroup too, so its children are still visited after its url line.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
