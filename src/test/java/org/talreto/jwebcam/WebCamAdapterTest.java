/*
 * Tests the Swing `WebCamAdapter` and the static image helpers of both adapter classes. The class
 * setup installs a driver with two dummy devices, and each test gets a fresh adapter. After each
 * test the adapter is stopped and the test pauses so device closing can finish. `frame` polls
 * `snapshot` until a frame exists. `picture` builds a fixed 160 by 120 image for the encode,
 * decode and save checks.
 */
package org.talreto.jwebcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamEvent;
import com.github.sarxos.webcam.WebcamListener;
import com.github.sarxos.webcam.WebcamPanel;
import com.github.sarxos.webcam.WebcamPicker;
import com.github.sarxos.webcam.ds.dummy.WebcamDummyDriver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs under xvfb-run: the dummy devices draw their frames on the display.
 */
public class WebCamAdapterTest {

    WebCamAdapter adapter = new WebCamAdapter();

    @BeforeClass
    public static void dummyCameras() {
        Webcam.setDriver(new WebcamDummyDriver(2));
    }

    @After
    public void stopAdapter() throws Exception {
        adapter.stop();
        // WebcamPanel.stop() closes the device again on a SwingWorker, which must not meet the
        // next test's open of the same device.
        Thread.sleep(500);
    }

    /**
     * With two dummy devices only the indexes 0 and 1 are valid.
     */
    static String name(int index) {
        return Webcam.getWebcams().get(index).getName();
    }

    /** Waits up to ten seconds for the adapter's webcam to give a frame. */
    static BufferedImage frame(WebCamAdapter adapter) throws Exception {
        BufferedImage img = null;
        // `snapshot` gives `null` until the device delivers a frame. The loop polls up to 100
        // times at 100 ms.
        for (int i = 0; i < 100 && (img = adapter.snapshot()) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("no frame", img);
        return img;
    }

    static int count(List<String> events, String type) {
        return Collections.frequency(events, type);
    }

    @Test
    public void bothClassesListTheSameDevices() {
        List<Webcam> devices = WebCamAdapter.getSystemCamDevices();
        // The count of 2 matches `WebcamDummyDriver(2)`. Both array forms must list the same
        // devices in the same order.
        assertEquals(2, devices.size());
        assertArrayEquals(devices.toArray(), WebCamAdapter.getSystemCamDevicesAsArray());
        assertArrayEquals(devices.toArray(), WebCamAdapterFX.getSystemCamDevicesAsArray());
    }

    @Test
    public void startShowsThePanelAndStopEndsIt() throws Exception {
        // An unknown name yields `null` instead of a panel.
        assertNull(adapter.start("no such camera", 320, 240));

        WebcamPanel panel = adapter.start(name(0), 320, 240);
        assertTrue(panel.isStarted());
        assertTrue(adapter.isPlaying());
        BufferedImage img = frame(adapter);
        // The requested 320 by 240 size shows up in the snapshot's dimensions.
        assertEquals(320, img.getWidth());
        assertEquals(240, img.getHeight());

        adapter.stop();
        assertFalse(adapter.isPlaying());
        assertFalse(panel.getWebcam().isOpen());
    }

    @Test
    public void listenersGetTheEventsUntilRemoved() throws Exception {
        // A thread-safe list is used because the test thread reads the events while listener
        // callbacks may still add to it.
        final List<String> events = new CopyOnWriteArrayList<String>();
        WebcamListener recorder = new WebcamListener() {
            @Override
            public void webcamOpen(WebcamEvent we) {
                events.add("open");
            }

            @Override
            public void webcamClosed(WebcamEvent we) {
                events.add("closed");
            }

            @Override
            public void webcamDisposed(WebcamEvent we) {
            }

            @Override
            public void webcamImageObtained(WebcamEvent we) {
                events.add("image");
            }
        };
        adapter.addWebCamListener(recorder);

        // starting the same device again attaches the adapter only once
        adapter.start(name(0), 320, 240);
        frame(adapter);
        // This calls the `@After` method directly, so the stop and the 500 ms pause come before
        // the restart of the same device.
        stopAdapter();
        adapter.start(name(0), 320, 240);
        frame(adapter);
        // Trace: open, images, closed from the first stop, then open again. That gives 2 opens and
        // 1 close so far.
        assertEquals(2, count(events, "open"));
        assertEquals(1, count(events, "closed"));
        assertTrue(events.contains("image"));

        // After removal, the close from the second stop is not recorded, so the count stays at 1.
        adapter.removeListener(recorder);
        stopAdapter();
        assertEquals(1, count(events, "closed"));
    }

    @Test
    public void pickingAnotherWebcamSwitchesThePanel() throws Exception {
        adapter.start(name(0), 320, 240);
        frame(adapter);
        WebcamPicker picker = new WebcamPicker();
        picker.addItemListener(adapter);

        // Selecting index 1 sends an item event to the adapter. The asserts below expect device 1,
        // still at 320 by 240 and playing.
        picker.setSelectedIndex(1);

        assertEquals(name(1), adapter.getWebcamPanel().getWebcam().getName());
        BufferedImage img = frame(adapter);
        assertEquals(320, img.getWidth());
        assertEquals(240, img.getHeight());
        assertTrue(adapter.isPlaying());

        // once stopped, a pick starts nothing
        adapter.stop();
        // After a stop, a pick must not start capture again.
        picker.setSelectedIndex(0);
        assertFalse(adapter.isPlaying());
    }

    @Test
    public void mirrorModeReachesThePanel() {
        // Mirror mode set before `start` must carry over to the panel that `start` creates.
        adapter.setMirrorMode(true);
        assertTrue(adapter.start(name(0), 320, 240).isMirrored());
    }

    static BufferedImage picture() {
        // The orange oval gives the image non-uniform content for the encoding checks. The check
        // on the plain string expects at least one of "+", "/" or "=" in this picture's encoding.
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillOval(10, 10, 100, 80);
        g.dispose();
        return img;
    }

    @Test
    public void imageHelpersOfBothClassesBringTheImageBack() throws Exception {
        BufferedImage img = picture();
        String plain = WebCamAdapter.encodeImage(img);
        // Plain Base64 may contain "+", "/" and "=" padding. The URL-safe string checked next must
        // contain none of them.
        assertTrue(plain.matches(".*[+/=].*"));
        String urlSafe = WebCamAdapterFX.encodeImageURLSafe(img);
        assertFalse(urlSafe.matches(".*[+/=].*"));

        // There are four round trips, covering the plain and URL-safe forms of both classes. Only
        // the dimensions are compared, not the pixels.
        BufferedImage[] back = {
            WebCamAdapter.decodeImage(plain),
            WebCamAdapterFX.decodeImage(WebCamAdapterFX.encodeImage(img)),
            WebCamAdapterFX.decodeImageURLSafe(urlSafe),
            WebCamAdapter.decodeImageURLSafe(WebCamAdapter.encodeImageURLSafe(img))
        };
        for (BufferedImage b : back) {
            assertEquals(160, b.getWidth());
            assertEquals(120, b.getHeight());
        }
    }

    @Test
    public void imageHelpersHandleNoImage() throws Exception {
        // A `null` image encodes to an empty string in both classes.
        assertEquals("", WebCamAdapter.encodeImage(null));
        assertEquals("", WebCamAdapter.encodeImageURLSafe(null));
        assertEquals("", WebCamAdapterFX.encodeImage(null));
        assertEquals("", WebCamAdapterFX.encodeImageURLSafe(null));
        // Bytes that are not an image decode to `null` rather than throwing.
        assertNull(WebCamAdapter.convertByteArrayToImage("no image".getBytes()));
        assertNull(WebCamAdapterFX.convertByteArrayToImage("no image".getBytes()));
    }

    @Test
    public void saveImageToFileWritesAJpeg() throws Exception {
        // `createTempFile` creates empty files, which the save calls then fill.
        File swing = File.createTempFile("jwebcam", ".jpg");
        File fx = File.createTempFile("jwebcamfx", ".jpg");
        WebCamAdapter.saveImageToFile(picture(), swing);
        WebCamAdapterFX.saveImageToFile(picture(), fx);
        for (File f : new File[] {swing, fx}) {
            // Each file is read back with `ImageIO`, checked for 160 by 120, and deleted.
            BufferedImage back = ImageIO.read(f);
            assertEquals(160, back.getWidth());
            assertEquals(120, back.getHeight());
            f.delete();
        }
    }
}
