/*
 * Tests `WebCamAdapterFX` against two dummy devices. Class setup installs the driver and starts
 * the JavaFX toolkit once. Each test then uses its own adapter. After each test the adapter is
 * stopped, and every device is polled until it reports closed. `nextFrame` waits by object
 * identity for a frame different from the last one seen.
 */
package org.talreto.jwebcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.ds.dummy.WebcamDummyDriver;

import java.awt.image.BufferedImage;

import javafx.application.Platform;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs under xvfb-run: the dummy devices and the JavaFX toolkit need a display.
 */
public class WebCamAdapterFXTest {

    /**
     * JUnit 4 creates a new instance for each test method, so every test starts with a fresh
     * adapter.
     */
    WebCamAdapterFX adapter = new WebCamAdapterFX();

    @BeforeClass
    public static void dummyCamerasAndToolkit() {
        Webcam.setDriver(new WebcamDummyDriver(2));
        try {
            // The empty runnable only brings the toolkit up. The catch accepts a toolkit already
            // started earlier in the same JVM.
            Platform.startup(new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    @After
    public void stopAdapter() throws Exception {
        adapter.stop();
        // the capture loop closes the webcam when it ends
        for (Webcam w : Webcam.getWebcams()) {
            // Each device gets up to 50 polls of 100 ms, about five seconds, to close.
            for (int i = 0; i < 50 && w.isOpen(); i++) {
                Thread.sleep(100);
            }
            assertFalse("device not released", w.isOpen());
        }
    }

    /** Waits up to ten seconds for a frame other than the given one. */
    BufferedImage nextFrame(BufferedImage seen) throws Exception {
        // Passing `null` waits for the first frame. Up to 100 polls of 100 ms give the ten
        // seconds.
        for (int i = 0; i < 100 && adapter.getBufferedImage() == seen; i++) {
            Thread.sleep(100);
        }
        assertNotSame("no new frame", seen, adapter.getBufferedImage());
        return adapter.getBufferedImage();
    }

    @Test
    public void startShowsFramesAndStopEndsTheCapture() throws Exception {
        // An unknown device name is refused with false and starts nothing.
        assertFalse(adapter.start("no such camera"));

        assertTrue(adapter.start(Webcam.getWebcams().get(0).getName()));
        nextFrame(null);
        assertTrue(adapter.isStarted());
        // The image view is filled separately from the buffered frame, so it gets its own
        // five-second poll.
        for (int i = 0; i < 50 && adapter.getImageView().getImage() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(adapter.getImageView().getImage());

        adapter.stop();
        assertFalse(adapter.isStarted());
        // a Task runs only once
        assertFalse(adapter.start(Webcam.getWebcams().get(0)));
    }

    @Test
    public void aSecondStartIsRefusedAndTheCaptureGoesOn() throws Exception {
        adapter.start(Webcam.getWebcams().get(0));
        BufferedImage frame = nextFrame(null);

        // A start while capturing is refused. The next line sees two more distinct frames, so
        // capture on device 0 continues, and device 1 is never opened.
        assertFalse(adapter.start(Webcam.getWebcams().get(1)));
        nextFrame(nextFrame(frame));
        assertFalse(Webcam.getWebcams().get(1).isOpen());
    }

    @Test
    public void mirrorModeFlipsTheImageView() {
        adapter.setMirrorMode(true);
        // A scaleX of -1 flips the view horizontally; the delta of 0 demands exact values.
        assertEquals(-1, adapter.getImageView().getScaleX(), 0);
        adapter.setMirrorMode(false);
        assertEquals(1, adapter.getImageView().getScaleX(), 0);
    }
}
