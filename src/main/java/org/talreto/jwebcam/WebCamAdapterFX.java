/*
 * Shows live webcam frames in a JavaFX ImageView by running a capture loop as a one-shot Task on
 * its own thread. start picks a device, hands it to the task and starts the thread; call attaches
 * size listeners to the view, opens the device and, while the started flag holds, grabs frames,
 * keeps the newest BufferedImage and posts an FX copy to the view through Platform.runLater. stop
 * clears the flag, so the loop ends and the device closes on the worker thread. The static helpers
 * repeat those of WebCamAdapter for JPEG, Base64 and file conversion.
 */
package org.talreto.jwebcam;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamListener;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

public class WebCamAdapterFX extends Task<Void> {

    /**
     * Kept in fields so call can take an earlier pair off the view before adding new ones.
     */
    private ChangeListener<Number> clWidth, clHeight;

    private List<WebcamListener> listeners;
    private Webcam webcam;
    boolean mirrorMode;
    /**
     * Written by stop on the caller's thread and read by the loop on the worker thread; volatile
     * makes the change visible to the loop.
     */
    volatile boolean started = false;
    String deviceName;
    int width, height;
    /**
     * Newest frame, replaced on the worker thread with each frame obtained; null until the first
     * one arrives.
     */
    BufferedImage bimage;
    ImageView imgv;

    /**
     * Frames go into the given view, which may already sit in a scene.
     */
    public WebCamAdapterFX(ImageView imgv) {
        this.imgv = imgv;
    }

    public WebCamAdapterFX() {
        // A view of its own; it must be placed in a scene through getImageView for frames to be
        // seen.
        imgv = new ImageView();
    }

    public boolean isStarted() {
        return started;
    }

    public ImageView getImageView() {
        return imgv;
    }

    public BufferedImage getBufferedImage() {
        return bimage;
    }

    /**
     * The last device with a matching name wins; false when no name matches or this instance was
     * started before.
     */
    public boolean start(String webcamName) {
        Webcam wc = null;
        for (Webcam w : Webcam.getWebcams()) {
            if (w.getName().equals(webcamName)) {
                wc = w;
            }
        }
        if (wc != null) {
            return start(wc);
        }
        return false;

    }

    public boolean start(Webcam webcam) {
        // A Task can run only once, so this instance takes a webcam once; every later start returns
        // false, and a running capture keeps its webcam.
        if (started || this.webcam != null) {
            return false;
        }
        this.webcam = webcam;

        // The thread is not a daemon and keeps the JVM alive until the loop ends.
        Thread t = new Thread(this);

        t.start();

        return true;
    }

    /**
     * This only ends the loop after the current frame; the loop then closes the webcam.
     */
    public void stop() {
        started = false;

    }

    @Override
    protected Void call() throws Exception {
        // Holds the newest FX frame; each posted runnable reads it when it runs, so if several
        // frames arrive before the FX thread gets to them, all those runnables show the latest
        // one.
        final AtomicReference<WritableImage> ref = new AtomicReference<>();
        BufferedImage img = null;
        // Set on the worker thread as the loop begins, so isStarted reads false until then.
        started = true;
        if (webcam != null) {

            if (clHeight != null) {
                imgv.fitHeightProperty().removeListener(clHeight);
            }
            if (clWidth != null) {
                imgv.fitWidthProperty().removeListener(clWidth);
            }

            clWidth = new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                    // A width change keeps the view's current fit height, e.g. fitWidth set to 320
                    // with fitHeight 240 asks for 320 x 240; an unset fitHeight of 0 gives height
                    // 0.
                    webcam.setViewSize(new Dimension(newValue.intValue(), (int) imgv.fitHeightProperty().get()));
                }
            };

            clHeight = new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                    // The height case mirrors the width case: the new height is paired with the
                    // current fit width.
                    webcam.setViewSize(new Dimension((int) imgv.fitWidthProperty().get(), newValue.intValue()));
                }
            };

            imgv.fitWidthProperty().addListener(clWidth);
            imgv.fitHeightProperty().addListener(clHeight);

            // Opened on the worker thread after the listeners are in place, so start returns
            // without waiting for the device.
            webcam.open();

            // grab frames until stop() is called
            while (started) {

                try {

                    // A null frame is skipped and the loop asks again at once.
                    if ((img = webcam.getImage()) != null) {

                        bimage = img;

                        // Each frame gets a new image, as the one shown may only be changed on the
                        // FX Application Thread.
                        ref.set(SwingFXUtils.toFXImage(img, null));
                        // Releases cached resources of the frame; bimage still refers to the same
                        // image.
                        img.flush();

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                imgv.imageProperty().set(ref.get());

                            }
                        });

                    }

                } catch (Exception ex) {
                    // A failing frame is printed and the loop goes on, so one error does not end
                    // the capture.
                    ex.printStackTrace();

                }

            }
            // Reached once the loop sees started cleared; the device is closed on the same worker
            // thread that opened it.
            webcam.close();

        }

        // Task<Void> carries no result value.
        return null;
    }

    public boolean isMirrorMode() {
        return mirrorMode;
    }

    public void setMirrorMode(boolean mirrorMode) {
        this.mirrorMode = mirrorMode;
        // A mirrored view is the ImageView flipped horizontally.
        imgv.setScaleX(mirrorMode ? -1 : 1);
    }

    /**
     * Null becomes an empty string; any other image becomes JPEG bytes in standard Base64.
     */
    public static String encodeImage(BufferedImage bimage) throws Exception {
        String data = "";
        if (bimage == null) {
            return data;
        }
        data = java.util.Base64.getEncoder().encodeToString(convertImageToByteArray(bimage));
        return data;
    }

    public static BufferedImage decodeImage(String data) throws Exception {
        return convertByteArrayToImage(java.util.Base64.getDecoder().decode(data));
    }

    /**
     * The Base64 text is then percent-encoded as UTF-8 so it can travel inside a URL.
     */
    public static String encodeImageURLSafe(BufferedImage bimage) throws Exception {
        String data = "";
        if (bimage == null) {
            return data;
        }
        data = java.util.Base64.getEncoder().encodeToString(convertImageToByteArray(bimage));

        data = URLEncoder.encode(data, "UTF-8");
        return data;
    }

    /**
     * The percent-encoding is undone before the Base64 decode.
     */
    public static BufferedImage decodeImageURLSafe(String data) throws Exception {
        return decodeImage(URLDecoder.decode(data, "UTF-8"));
    }

    public static byte[] convertImageToByteArray(BufferedImage bimage) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bimage, "jpg", baos);
        baos.flush();
        return baos.toByteArray();
    }

    public static BufferedImage convertByteArrayToImage(byte[] array) throws Exception {
        InputStream in = new ByteArrayInputStream(array);
        BufferedImage bimage = ImageIO.read(in);
        return bimage;
    }

    /**
     * The target is truncated on open, before the JPEG is built in memory and copied over.
     */
    public static void saveImageToFile(BufferedImage bimage, File f) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (FileOutputStream fos = new FileOutputStream(f)) {
            ImageIO.write(bimage, "jpg", baos);
            baos.flush();
            baos.writeTo(fos);
        }

    }

    public static List<Webcam> getSystemCamDevices() {
        return Webcam.getWebcams();
    }

    /**
     * Same length and order as the device list.
     */
    public static Webcam[] getSystemCamDevicesAsArray() {
        List<Webcam> devices = getSystemCamDevices();
        Webcam[] devs = new Webcam[devices.size()];
        for (int i = 0; i < devs.length; i++) {
            devs[i] = devices.get(i);
        }
        return devs;
    }

}
