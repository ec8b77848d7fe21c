/*
 * Stand-in for the JDK's old JPEG encoder (com.sun.image.codec.jpeg), gone since Java 7.
 * Writes the image with javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {

	private OutputStream out;

	JPEGImageEncoder(OutputStream out) {
		this.out = out;
	}

	public void encode(BufferedImage image) throws IOException {
		if (!ImageIO.write(image, "jpeg", out)) {
			throw new IOException("No JPEG writer for this image");
		}
	}
}
