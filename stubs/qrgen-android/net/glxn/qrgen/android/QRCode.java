/*
 * Encodes the text through the inherited createMatrix, paints each module as one pixel (set
 * modules black, the rest white), then hands the image to ImageIO in the format named by
 * imageType.
 */
package net.glxn.qrgen.android;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.glxn.qrgen.core.AbstractQRCode;
import net.glxn.qrgen.core.exception.QRGenerationException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for QRGen's Android QRCode (net.glxn.qrgen:android), which no registry here serves.
 * QRGen core and ZXing encode the text; the image is written with the JVM's ImageIO, as the app
 * runs on the JVM under Robolectric here.
 */
public class QRCode extends AbstractQRCode {

    private final String text;

    protected QRCode(String text) {
        this.text = text;
        qrWriter = new QRCodeWriter();
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    @Override
    protected void writeToStream(OutputStream stream) throws IOException, WriterException {
        BitMatrix matrix = createMatrix(text);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, imageType.name().toLowerCase(), stream);
    }

    @Override
    public File file() {
        return file("QRCode");
    }

    @Override
    public File file(String name) {
        try {
            File file = createTempFile(name);
            OutputStream stream = new FileOutputStream(file);
            try {
                writeTo(stream);
            } finally {
                stream.close();
            }
            return file;
        } catch (IOException e) {
            throw new QRGenerationException("Failed to create QR image file", e);
        }
    }
}
