/*
 * One test method serves as a program entry point. Once the local gateway, MQTT and BLE peers are
 * up, AppDriver launches the app and lets it run a second more. The top screen's class and texts
 * then go to standard output, and its rendering goes to a PNG file.
 */
package io.elvador.flirgwapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import io.elvador.flirgwapp.dataModel.FakeMqttHandler;
import io.elvador.flirgwapp.dataModel.FakeStandaloneGateway;
import io.elvador.flirgwapp.stubs.FakeGatewayBle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): runs the app as Android would, under Robolectric: the Application that the
 * manifest names, then its launcher activity, with the stand-ins up (the gateway's TCP and BLE
 * sides, the server on the local broker). Prints the texts that the screen shows and writes
 * target/main-screen.png. Not part of the test run: `mvn test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        // Started before launch so that they are ready when the app first connects.
        FakeStandaloneGateway.run();
        FakeMqttHandler.run();
        FakeGatewayBle.start(RuntimeEnvironment.getApplication(), "Plant-Floor");
        app.launch();
        // One second beyond launch's own idle, for connections and first replies to arrive.
        app.idle(1000);

        System.out.println("Screen: " + app.top().getClass().getSimpleName());
        for (String text : app.texts()) {
            System.out.println("  " + text);
        }
        View root = app.top().getWindow().getDecorView();
        // Native graphics mode makes draw produce real pixels; the bitmap matches the decor view
        // laid out on the 360×640 dp screen set above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, which under Maven is the module root.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
