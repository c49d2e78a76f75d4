/*
 * A single test used as the start command. It launches the app, prints the tab tags, the current
 * tab and every visible text on its screen, then renders that screen into a 480 by 800 image. The
 * native graphics mode is what makes the drawn bitmap hold real pixels, and the PNG is written
 * under target relative to the working directory.
 */
package opl.tnt.donate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (README): launches TextTCApp as a user does, with the feed stand-in serving,
 * prints the tabs and what the current tab shows, and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TextTCApp app = AppRun.launch().get();
        TabHost tabHost = app.getTabHost();
        List<String> tabs = AppRun.tabTags(tabHost);
        System.out.println("== Tabs: " + String.join(" | ", tabs));
        System.out.println("== Current tab " + tabHost.getCurrentTab() + ": " + tabs.get(tabHost.getCurrentTab()));
        for (String text : AppRun.visibleTexts(app.getCurrentActivity().getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
        View screen = app.getCurrentActivity().getWindow().getDecorView();
        // EXACTLY specs force 480 by 800 whatever the layout asks for. Together with layout, this
        // gives the decor view a real size, since an unmeasured view has zero size and draws
        // nothing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored. Try-with-resources closes the
            // file even if compression throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }
}
