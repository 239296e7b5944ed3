/*
 * Shows sarxos webcams in a Swing WebcamPanel: start looks a device up by name, sizes it, builds
 * and starts a panel, and stop shuts the panel and the device down again. The instance registers
 * itself on the active device and relays its open, close, dispose and image events to its own
 * listener list, so callers subscribe once and keep getting events after a switch. As an
 * ItemListener it moves the live panel to another Webcam item, reusing the size and mirror flag
 * kept in its fields. Static helpers turn images into JPEG bytes, Base64 text or files and back.
 */
package org.talreto.jwebcam;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamEvent;
import com.github.sarxos.webcam.WebcamListener;
import com.github.sarxos.webcam.WebcamPanel;
import com.github.sarxos.webcam.WebcamResolution;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class WebCamAdapter implements WebcamListener, ItemListener, Thread.UncaughtExceptionHandler {

    /**
     * Receivers of the relayed events, called in the order they were added; a listener added twice
     * is called twice, and remove takes off one entry.
     */
    private List<WebcamListener> listeners;
    private Webcam webcam;
    boolean mirrorMode;
    String deviceName;
    WebcamPanel wcp;
    /**
     * Kept size in pixels; start overwrites it and a device switch reuses it.
     */
    int width = 128;
    int height = 128;

    public WebCamAdapter() {
        listeners = new ArrayList<WebcamListener>();
    }

    @Override
    public void webcamOpen(WebcamEvent we) {
        // Relaying walks the list directly, so a listener must not add or remove listeners from
        // inside its callback.
        for (WebcamListener wcl : listeners) {
            wcl.webcamOpen(we);
        }
    }

    @Override
    public void webcamClosed(WebcamEvent we) {
        for (WebcamListener wcl : listeners) {
            wcl.webcamClosed(we);
        }
    }

    @Override
    public void webcamDisposed(WebcamEvent we) {
        for (WebcamListener wcl : listeners) {
            wcl.webcamDisposed(we);
        }
    }

    @Override
    public void webcamImageObtained(WebcamEvent we) {
        for (WebcamListener wcl : listeners) {
            wcl.webcamImageObtained(we);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Items are compared by identity, so picking the current webcam again does nothing; a
        // switch happens only while a started panel shows a webcam, so after stop() a pick does
        // nothing.
        if (e.getItem() != webcam) {

            if (webcam != null && wcp != null) {

                wcp.stop();
                // This adapter is detached before close(), so the old device's closed event never
                // reaches the forwarded listeners; it is attached to the new device before the
                // new panel starts.
                webcam.removeWebcamListener(this);
                webcam.close();
                // The item must be a Webcam or this cast fails. A deselect event carries the
                // current device, which the identity check above skips, so only the select event
                // switches.
                webcam = (Webcam) e.getItem();
                webcam.addWebcamListener(this);
                // A panel's webcam is fixed, so the new device gets the kept size and a new panel.
                webcam.setViewSize(new Dimension(width, height));
                // Passing false builds the panel without starting it, so mirroring is set first
                // and the start runs on the thread below; anyone holding the old panel must fetch
                // the new one through getWebcamPanel.
                wcp = new WebcamPanel(webcam, false);
                wcp.setMirrored(mirrorMode);

                System.out.println("selected " + webcam.getName());

                // restart the panel off the event thread
                Thread t = new Thread() {

                    @Override
                    public void run() {
                        // Reads the field when the thread runs, which is the panel built just
                        // above.
                        wcp.start();
                    }
                };
                t.setName("example-stoper");
                t.setDaemon(true);
                // An exception thrown while starting goes to uncaughtException instead of ending
                // the thread silently.
                t.setUncaughtExceptionHandler(WebCamAdapter.this);
                t.start();

            }
        }
    }

    /**
     * Prints the failing thread's name and the stack trace to standard error; nothing is rethrown
     * or recorded.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        System.err.println(String.format("Exception in thread %s", t.getName()));
        e.printStackTrace();
    }

    public WebcamPanel getWebcamPanel() {
        return wcp;
    }

    public static List<Webcam> getSystemCamDevices() {
        return Webcam.getWebcams();
    }

    /**
     * Copies the device list into an array of the same length and order.
     */
    public static Webcam[] getSystemCamDevicesAsArray() {
        List<Webcam> devices = getSystemCamDevices();
        Webcam[] devs = new Webcam[devices.size()];
        for (int i = 0; i < devs.length; i++) {
            devs[i] = devices.get(i);
        }
        return devs;
    }

    public boolean isMirrorMode() {
        return mirrorMode;
    }

    public void setMirrorMode(boolean mirrorMode) {
        this.mirrorMode = mirrorMode;
    }

    /**
     * Null gives an empty string; any other image gives its JPEG bytes as standard Base64, which
     * may contain '+', '/' and '='.
     */
    public static String encodeImage(BufferedImage bimage) throws Exception {
        String data = "";
        if (bimage == null) {
            return data;
        }
        data = java.util.Base64.getEncoder().encodeToString(convertImageToByteArray(bimage));
        return data;
    }

    /**
     * Reverses encodeImage; ImageIO.read yields null when no reader recognises the decoded bytes.
     */
    public static BufferedImage decodeImage(String data) throws Exception {
        return convertByteArrayToImage(java.util.Base64.getDecoder().decode(data));
    }

    public static String encodeImageURLSafe(BufferedImage bimage) throws Exception {
        String data = "";
        if (bimage == null) {
            return data;
        }
        data = java.util.Base64.getEncoder().encodeToString(convertImageToByteArray(bimage));

        // Percent-encodes the Base64 symbols that have a meaning in URLs, e.g. '+' becomes %2B, so
        // the text survives in a query string.
        data = URLEncoder.encode(data, "UTF-8");
        return data;
    }

    public static BufferedImage decodeImageURLSafe(String data) throws Exception {
        // URLDecoder turns '+' into a space, so only output of encodeImageURLSafe belongs here,
        // not plain Base64.
        return decodeImage(URLDecoder.decode(data, "UTF-8"));
    }

    public static byte[] convertImageToByteArray(BufferedImage bimage) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG is lossy, so a round trip through these helpers gives a similar image, not an
        // identical one.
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
     * Opening the stream creates or truncates the file before encoding, so if encoding throws the
     * file is left empty; the whole JPEG is built in memory and then copied in one go.
     */
    public static void saveImageToFile(BufferedImage bimage, File f) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (FileOutputStream fos = new FileOutputStream(f)) {
            ImageIO.write(bimage, "jpg", baos);
            baos.flush();
            baos.writeTo(fos);
        }

    }

    public WebcamPanel start(String deviceName) {
        // VGA is 640 x 480.
        Dimension dim = WebcamResolution.VGA.getSize();
        return start(deviceName, dim.width, dim.height);
    }

    public WebcamPanel start(String deviceName, int width, int height) {
        this.width = width;
        this.height = height;

        // Only a running or starting panel is stopped along with its device; an idle panel is
        // simply replaced below.
        if (wcp != null) {
            if (wcp.isStarted() || wcp.isStarting()) {
                wcp.stop();
                wcp = null;
                webcam.close();
            }

        }

        // Names must match exactly and the last match wins; with no match the field keeps the
        // device from an earlier start, which is then started again, and null is returned only if
        // no device was ever found.
        for (Webcam wc : getSystemCamDevices()) {
            if (wc.getName().equals(deviceName)) {
                webcam = wc;
            }
        }

        if (webcam != null) {
            // The size is set before the panel starts, because the panel opens the device; the
            // adapter is attached once, so its listeners get the device's events.
            webcam.removeWebcamListener(this);
            webcam.addWebcamListener(this);
            webcam.setViewSize(new Dimension(width, height));
            wcp = new WebcamPanel(webcam);
            wcp.setMirrored(mirrorMode);
            wcp.start();
            return wcp;
        }

        return null;
    }

    /**
     * Closes the device only while the panel is running or starting; the webcam field is kept, so
     * snapshot still reads the last device.
     */
    public void stop() {

        if (wcp != null) {
            if (wcp.isStarted() || wcp.isStarting()) {
                wcp.stop();
                webcam.close();
                wcp = null;
            }
        }
    }

    public void addWebCamListener(WebcamListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(WebcamListener listener) {
        this.listeners.remove(listener);
    }

    public void removeAllListeners() {
        this.listeners.clear();
    }

    public BufferedImage snapshot() {

        if (webcam != null) {
            // Takes one frame straight from the device, apart from the panel.
            return webcam.getImage();
        }

        return null;
    }

    /**
     * A panel that is still starting counts as not playing.
     */
    public boolean isPlaying() {
        if (wcp != null) {
            return wcp.isStarted();
        } else {
            return false;
        }
    }

}
