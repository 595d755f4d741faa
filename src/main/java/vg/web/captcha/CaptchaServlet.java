/*
 * Serves a fresh CAPTCHA image on each GET. It builds 6 to 8 characters from a random base-36
 * number and draws them over a bundled background JPEG. Each character gets a random line, colour,
 * font, size and height. The text is stored in the session under CAPTCHA_KEY and the image is
 * streamed back as a JPEG.
 */
package vg.web.captcha;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CaptchaServlet extends HttpServlet {

    /**
     * Session attribute name under which the expected answer is stored for later comparison.
     */
    public static final String CAPTCHA_KEY = "captcha_key_name";
    /**
     * Image size in pixels; characters sit 15 px apart from x=5, so an 8-character answer starts
     * its last glyph at x=110, inside the 130 px width.
     */
    private int height = 46;
    private int width = 130;


    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse httpServletResponse) throws IOException, ServletException {

        // Disable caching; Expires is set far in the past.
        httpServletResponse.setHeader("Cache-Control", "no-cache");
        // A date header of 0 is the epoch, so the response counts as already expired.
        httpServletResponse.setDateHeader("Expires", 0);

        // Set standard HTTP/1.0 no-cache header.
        httpServletResponse.setHeader("Pragma", "no-cache");

        httpServletResponse.setDateHeader("Max-Age", 0);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
        Graphics2D g = image.createGraphics();

        // This SecureRandom picks the token, background, colours, lines, fonts, sizes and offsets;
        // only the length below uses a plain Random.
        Random r = new SecureRandom();

        //1-Generate Captcha Text
        String token = Long.toString(Math.abs(r.nextLong()), 36);
        // nextInt(3) gives 0 to 2, so the length is 6, 7 or 8.
        int length = new Random().nextInt(3) + 6;// 6 to 8
        String ch = token.substring(0, length).toUpperCase();
        // Each replace swaps one character for another, so the length stays the same and the
        // substring indexes in the drawing loop stay valid.
        ch = ch.replace('0', '2'); // setting Zero as Two
        ch = ch.replace('1', '2'); // setting one as Two
        ch = ch.replace('I', 'H'); // setting I as H
        ch = ch.replace('L', 'H'); // setting L as H
        ch = ch.replace('W', 'H'); // setting w as H
        ch = ch.replace('V', 'H'); // setting V as H
        ch = ch.replace('Z', 'H'); // setting Z as H
        ch = ch.replace('O', 'H'); // setting O as H

        //2-Draw background image
        BufferedImage bImage = ImageIO.read(getClass().getClassLoader().getResource(String.format("0%s.jpg", r.nextInt(9))));
        g.drawImage(bImage, 0, 0, null);

        //3-Write Captcha Text on image
        for (int i = 0; i < length; i++) {
            Color color;
            // A value of 0 takes the default branch and paints black.
            switch (r.nextInt(7) % 8) {
                case 1:
                    color = Color.WHITE;
                    break;
                case 2:
                    color = Color.YELLOW;
                    break;
                case 3:
                    color = Color.RED;
                    break;
                case 4:
                    color = Color.MAGENTA;
                    break;
                case 5:
                    color = Color.BLACK;
                    break;
                case 6:
                    color = Color.BLUE;
                    break;
                case 7:
                    color = Color.PINK;
                    break;
                default:
                    color = Color.BLACK;
            }
            g.setColor(color);
            // The line spans the full width, with end heights from 0 to 79, so parts below the 46
            // px height are clipped.
            g.drawLine(0, r.nextInt(80), 200, r.nextInt(80));

            String fontName = "Verdana";
            int font = r.nextInt(7);
            // A value of 0 matches no case and keeps Verdana.
            switch (font % 8) {
                case 1:
                    fontName = "Moire";
                    break;
                case 2:
                    fontName = "Comic Sans MS";
                    break;
                case 3:
                    fontName = "Arial";
                    break;
                case 4:
                    fontName = "Lucida Console";
                    break;
                case 5:
                    fontName = "Gungsuh";
                    break;
                case 6:
                    fontName = "Kartika";
                    break;
                case 7:
                    fontName = "Tahoma";
                    break;
            }
            // Italic at 20 to 29 points.
            g.setFont(new Font(fontName, Font.ITALIC, r.nextInt(10) + 20));

            // The baseline falls between 25 and 39, so glyphs stay within the 46 px height.
            g.drawString(ch.substring(i, i + 1), 5 + i * 15, r.nextInt(15) + 25);
        }


        //4-Dispose
        g.dispose();

        //5- Save Captcha text to session and write output stream (Image)
        HttpSession session = req.getSession(true);
        // Stores the upper-cased, substituted text, so answers must be checked against that form.
        session.setAttribute(CAPTCHA_KEY, ch); // store captcha passcode to session


        // try-with-resources closes the response stream once the JPEG is written.
        try (OutputStream outputStream = httpServletResponse.getOutputStream()) {
            ImageIO.write(image, "jpg", outputStream);
        }
    }
}
