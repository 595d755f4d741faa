/*
 * Tests the captcha servlet: a GET must write a decodable image of 130 by 46 pixels, send three
 * no-cache headers, and store a code in the session under CAPTCHA_KEY. Each response's output
 * stream is an in-memory buffer so the written bytes can be decoded with ImageIO. A second test
 * checks that nine numbered background images load from the classpath.
 */
package vg.web.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class CaptchaServletTest {

    @Test
    void getServesUncachedJpegAndKeepsFoldedTextInSession() throws Exception {
        CaptchaServlet servlet = new CaptchaServlet();
        // One servlet instance serves twenty requests, but each run builds fresh mocks, so every
        // verify (which expects exactly one call) checks only that run's request.
        for (int run = 0; run < 20; run++) {
            HttpServletRequest request = mock(HttpServletRequest.class);
            HttpSession session = mock(HttpSession.class);
            HttpServletResponse response = mock(HttpServletResponse.class);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Only getSession(true) is stubbed; any other session lookup would get Mockito's
            // default null.
            when(request.getSession(true)).thenReturn(session);
            when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
                @Override
                public void write(int b) {
                    body.write(b);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                }
            });

            servlet.doGet(request, response);

            // ImageIO.read returns null when no installed reader recognises the bytes, which the
            // next assertion catches.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(body.toByteArray()));
            assertNotNull(image, "body is not a readable image");
            assertEquals(130, image.getWidth());
            assertEquals(46, image.getHeight());
            verify(response).setHeader("Cache-Control", "no-cache");
            verify(response).setHeader("Pragma", "no-cache");
            verify(response).setDateHeader("Expires", 0);
            ArgumentCaptor<Object> text = ArgumentCaptor.forClass(Object.class);
            // Mockito needs every argument to be a matcher once one is, so the key is wrapped in
            // eq beside the captor.
            verify(session).setAttribute(eq(CaptchaServlet.CAPTCHA_KEY), text.capture());
            // The stored code must be 6 to 8 characters from the listed digits and capital
            // letters.
            assertTrue(((String) text.getValue()).matches("[2-9A-HJKMNP-UXY]{6,8}"), "stored text: " + text.getValue());
        }
    }

    @Test
    void everyBackgroundLoadsFromClasspath() throws Exception {
        for (int i = 0; i < 9; i++) {
            // For i = 0 this gives "00.jpg"; the loop covers "00.jpg" through "08.jpg".
            String name = String.format("0%s.jpg", i);
            assertNotNull(ImageIO.read(getClass().getClassLoader().getResource(name)), name);
        }
    }
}
