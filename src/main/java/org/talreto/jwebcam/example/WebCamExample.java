/*
 * Starts a small webcam viewer from the command line. `main` reads the arguments, can install a
 * two-device dummy driver, and takes the name of the first listed device. It then builds either a
 * Swing frame or a JavaFX stage around an adapter. In the Swing path the center of the frame is
 * filled only when the adapter reports that its device is open. In the JavaFX path the whole
 * window is built on the FX thread, and hiding the window stops the adapter.
 */
package org.talreto.jwebcam.example;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamEvent;
import com.github.sarxos.webcam.WebcamListener;
import com.github.sarxos.webcam.WebcamPicker;
import com.github.sarxos.webcam.ds.dummy.WebcamDummyDriver;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.talreto.jwebcam.WebCamAdapter;
import org.talreto.jwebcam.WebCamAdapterFX;

/**
 * Shows the first webcam in a Swing frame ("swing") or a JavaFX stage ("fx"). With "--dummy" the
 * webcam-capture WebcamDummyDriver with two dummy devices stands in for a camera.
 */
public class WebCamExample {

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        // Any argument equal to "--dummy" selects the dummy driver; it can be combined with "fx",
        // as in "--dummy fx".
        if (options.contains("--dummy")) {
            // The driver is set before the device list is read on the next statement, so the list
            // comes from the two dummy devices.
            Webcam.setDriver(new WebcamDummyDriver(2));
        }
        // An empty device list makes `get(0)` throw, which ends `main` before any window opens.
        final String first = WebCamAdapter.getSystemCamDevices().get(0).getName();
        // No arguments, or any arguments without "fx", lead to the Swing view.
        if (options.contains("fx")) {
            showFX(first);
        } else {
            showSwing(first);
        }
    }

    static void showSwing(String first) {
        final JFrame frame = new JFrame("jwebcam swing");
        final WebCamAdapter adapter = new WebCamAdapter();
        final WebcamPicker picker = new WebcamPicker();
        // picking another webcam switches the adapter's device
        picker.addItemListener(adapter);

        JButton button = new JButton("Snapshot");
        // Each click writes "snapshot.jpg", relative to the working directory. It prints the
        // Base64 length of the same image, and the catch keeps a failure from escaping into the
        // event thread.
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    BufferedImage image = adapter.snapshot();
                    WebCamAdapter.saveImageToFile(image, new File("snapshot.jpg"));
                    System.out.println("saved snapshot.jpg, Base64 length " + WebCamAdapter.encodeImage(image).length());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        adapter.addWebCamListener(new WebcamListener() {
            @Override
            public void webcamOpen(WebcamEvent we) {
                System.out.println("open " + we.getSource().getName());
                // each device has its own panel, shown once the device is open
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The cast holds because a `JFrame` content pane uses `BorderLayout` by
                        // default.
                        BorderLayout layout = (BorderLayout) frame.getContentPane().getLayout();
                        // `BorderLayout` keeps one component per region, but an old panel added
                        // there stays a child of the frame. So after a device switch the previous
                        // panel is removed first.
                        if (layout.getLayoutComponent(BorderLayout.CENTER) != null) {
                            frame.remove(layout.getLayoutComponent(BorderLayout.CENTER));
                        }
                        frame.add(adapter.getWebcamPanel(), BorderLayout.CENTER);
                        // Packing again sizes the frame to the new panel's preferred size.
                        frame.pack();
                    }
                });
            }

            @Override
            public void webcamClosed(WebcamEvent we) {
                System.out.println("closed " + we.getSource().getName());
            }

            @Override
            public void webcamDisposed(WebcamEvent we) {
            }

            @Override
            public void webcamImageObtained(WebcamEvent we) {
            }
        });

        frame.add(picker, BorderLayout.NORTH);
        frame.add(button, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
        // The listener is registered before this call, so the open event of this start reaches it
        // and places the panel.
        adapter.start(first);
    }

    static void showFX(final String first) {
        // `Platform.startup` starts the JavaFX toolkit and runs this block on the FX application
        // thread. It throws `IllegalStateException` if the toolkit is already running.
        Platform.startup(new Runnable() {
            @Override
            public void run() {
                final WebCamAdapterFX adapter = new WebCamAdapterFX();
                Stage stage = new Stage();
                stage.setTitle("jwebcam fx");
                // The `StackPane` centers the image view in a 640 by 480 scene.
                stage.setScene(new Scene(new StackPane(adapter.getImageView()), 640, 480));
                stage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        adapter.stop();
                    }
                });
                stage.show();
                // The stage is shown before capture starts.
                adapter.start(first);
            }
        });
    }
}
