package com.telbelia.j2em;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * AWT canvas showing the MIDlet offscreen image scaled to the canvas size. Each paint also drives
 * one emulator frame.
 */
public final class GameCanvas
extends Canvas {

    BufferedImage backBuffer;
    // Overlay image drawn on top of the MIDlet output. MIDlets do not see this layer.
    private Image overlay;
    private final KeyListener keyListener;

    public GameCanvas(boolean b) {
        super();
        keyListener = new CanvasKeyListener(this);
        // Creates the core first; its constructor sets the DeviceConfig size that setBounds reads.
        EmulatorCore.getInstance();
        this.setBounds(0, 0, DeviceConfig.width, DeviceConfig.height);
        this.addKeyListener(this.keyListener);
        this.addMouseListener(EmulatorCore.getInstance().getMouseHandler());
        this.addMouseMotionListener(EmulatorCore.getInstance().getMouseHandler());
    }

    /**
     * Set the overlay image to draw over the MIDlet.
     *
     * @param image the image to draw on top
     */
    public final void setOverlay(Image image) {
        overlay = image;
    }

    @Override
    public final void paint(Graphics graphics) {
        // The back buffer is rebuilt, black, whenever the canvas size changes.
        if (backBuffer == null
            || backBuffer.getWidth() != getWidth()
            || backBuffer.getHeight() != getHeight()) {
            backBuffer = new BufferedImage(getWidth(), getHeight(),
                BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = backBuffer.createGraphics();
            g2d.setColor(Color.black);
            g2d.fillRect(0, 0, getWidth(), getHeight());
        }

        Graphics bufferGraphics = backBuffer.getGraphics();

        // The canvas is redrawn only when the MIDlet screen was repainted; otherwise it keeps its
        // last image.
        if (EmulatorCore.getInstance().paintIfDirty()) {
            // Get the double buffer and scale it to the screen
            bufferGraphics.drawImage(EmulatorCore.getInstance().getOffscreen(), 0, 0, getWidth(), getHeight(), null);

            if (overlay != null) {
                // Drawn unscaled at the top-left, after the MIDlet image.
                bufferGraphics.drawImage(overlay, 0, 0, null);
            }

            // Time to render our buffered graphics to the canvas
            graphics.drawImage(backBuffer, 0, 0, null);
        }
        bufferGraphics.dispose();
        // runFrame sleeps to pace the frame, then repaint() schedules the next paint, so frames
        // continue while the canvas is shown.
        EmulatorCore.getInstance().runFrame();
        this.repaint();
    }

    /**
     * Paints directly, skipping the background clear done by the default Component.update.
     */
    @Override
    public final void update(Graphics graphics) {
        paint(graphics);
    }

    /**
     * Save the back buffer as a timestamped PNG file in the working directory.
     *
     * @param canvas the canvas whose back buffer is saved
     */
    static void saveScreenshot(GameCanvas canvas) {
        // Names are to the second, so two saves in the same second write the same file.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        File file = new File("screenshot_" + format.format(new Date()) + ".png");
        try {
            ImageIO.write(canvas.backBuffer, "PNG", file);
            System.out.println("Screenshot saved: " + file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
