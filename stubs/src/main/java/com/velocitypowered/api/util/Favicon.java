// Stand-in for Velocity's API (Velocity is not served here): only what 777Motd and the stand-in proxy use.
package com.velocitypowered.api.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/** A server list icon, held as a PNG data URL. */
public final class Favicon {
    private final String base64Url;

    public Favicon(String base64Url) {
        this.base64Url = base64Url;
    }

    /** Writes a 64x64 image as PNG; any other size is refused. */
    public static Favicon create(BufferedImage image) {
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            throw new IllegalArgumentException("A favicon must be 64x64, not "
                    + image.getWidth() + "x" + image.getHeight());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Favicon("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    public String getBase64Url() {
        return base64Url;
    }
}
