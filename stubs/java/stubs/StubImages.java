/*
 * Renders the stub server's captcha and 320 x 50 banner as PNG bytes. Each character is drawn from
 * a 5x7 bitmap table that the static initializer parses once, after switching AWT to headless
 * mode. Each hex row holds five pixel bits, with 0x10 as the leftmost pixel, and every lit pixel
 * is filled as a square block of the given scale. A character that is not in the table makes
 * drawText throw a NullPointerException.
 */
package stubs;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * PNG images of the stub server (part of CvmStubServer, not of the app): the captcha and the
 * advertisement banner. Text is drawn with a built-in 5x7 pixel font, so no system font is needed.
 */
final class StubImages {

    /** Captcha letters: no 0/O, 1/I or 8/B, which read alike. */
    static final String CAPTCHA_LETTERS = "2345679ACEHKMPRTXY";

    private static final Map<Character, int[]> FONT = new HashMap<>();

    static {
        System.setProperty("java.awt.headless", "true");
        String[] glyphs = {
                "0 0E 11 13 15 19 11 0E", "1 04 0C 04 04 04 04 0E", "2 0E 11 01 02 04 08 1F",
                "3 1F 02 04 02 01 11 0E", "4 02 06 0A 12 1F 02 02", "5 1F 10 1E 01 01 11 0E",
                "6 06 08 10 1E 11 11 0E", "7 1F 01 02 04 08 08 08", "8 0E 11 11 0E 11 11 0E",
                "9 0E 11 11 0F 01 02 0C", "A 0E 11 11 11 1F 11 11", "B 1E 11 11 1E 11 11 1E",
                "C 0E 11 10 10 10 11 0E", "D 1C 12 11 11 11 12 1C", "E 1F 10 10 1E 10 10 1F",
                "H 11 11 11 1F 11 11 11", "I 0E 04 04 04 04 04 0E", "K 11 12 14 18 14 12 11",
                "L 10 10 10 10 10 10 1F", "M 11 1B 15 15 11 11 11", "N 11 11 19 15 13 11 11",
                "O 0E 11 11 11 11 11 0E", "P 1E 11 11 1E 10 10 10", "R 1E 11 11 1E 14 12 11",
                "S 0F 10 10 0E 01 01 1E", "T 1F 04 04 04 04 04 04", "U 11 11 11 11 11 11 0E",
                "V 11 11 11 11 11 0A 04", "W 11 11 11 15 15 15 0A", "X 11 11 0A 04 0A 11 11",
                "Y 11 11 0A 04 04 04 04", "  00 00 00 00 00 00 00"};
        for (String glyph : glyphs) {
            String[] parts = glyph.substring(2).split(" ");
            int[] rows = new int[7];
            for (int i = 0; i < 7; i++) {
                rows[i] = Integer.parseInt(parts[i], 16);
            }
            FONT.put(glyph.charAt(0), rows);
        }
    }

    private StubImages() {
    }

    /** The captcha: the text in dark letters at random heights over noise lines and dots. */
    static byte[] captcha(String text, Random random) {
        int scale = 4;
        int width = text.length() * 6 * scale + 4 * scale;
        int height = 7 * scale + 6 * scale;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2, 0xEE, 0xE3));
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(150 + random.nextInt(80), 150 + random.nextInt(80), 150 + random.nextInt(80)));
            g.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height));
        }
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(random.nextInt(90), random.nextInt(90), 60 + random.nextInt(100)));
            drawText(g, String.valueOf(text.charAt(i)), 2 * scale + i * 6 * scale, scale + random.nextInt(4 * scale), scale);
        }
        for (int i = 0; i < 60; i++) {
            g.setColor(new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            g.fillRect(random.nextInt(width), random.nextInt(height), 2, 2);
        }
        g.dispose();
        return png(image);
    }

    /** The advertisement banner, 320 x 50 (the proportion the app's ad view allows). */
    static byte[] advertisement(String secondLine) {
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x0B, 0x4F, 0x8A), 320, 50, new Color(0x1C, 0x9A, 0xA8)));
        g.fillRect(0, 0, 320, 50);
        g.setColor(new Color(0xF5, 0xB7, 0x00));
        g.fillRect(6, 6, 66, 38);
        g.setColor(new Color(0x0B, 0x2F, 0x4F));
        drawText(g, "CVM", 12, 14, 3);
        g.setColor(Color.WHITE);
        drawText(g, "BOOK YOUR VISIT", 84, 10, 2);
        drawText(g, secondLine, 84, 28, 2);
        g.setColor(new Color(0xF5, 0xB7, 0x00));
        g.fillOval(282, 12, 26, 26);
        g.dispose();
        return png(image);
    }

    private static void drawText(Graphics2D g, String text, int x, int y, int scale) {
        for (int i = 0; i < text.length(); i++) {
            int[] rows = FONT.get(text.charAt(i));
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if ((rows[row] & (0x10 >> col)) != 0) {
                        g.fillRect(x + (i * 6 + col) * scale, y + row * scale, scale, scale);
                    }
                }
            }
        }
    }

    private static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
