// Stand-in server (stubs/server): chart images for the chart hosts. Each image shows the host and
// path asked for, in the format its name says (GIF, JPEG or PNG); and the G-AIRMET chart folder's
// index, which names the charts of the current and the next four 3-hour times.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import javax.imageio.ImageIO;

public class Charts {
    static final String[] GAIRMET_PRODUCTS = {"ifr", "mtn", "turb_lo", "turb_hi", "ice", "sfc_wind", "llws", "fzlvl"};

    /** The image format for a path's file name, or null when it names no image. */
    static String format(String path) {
        String name = path.toLowerCase(Locale.ROOT);
        return name.endsWith(".gif") ? "gif" : name.endsWith(".png") ? "png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "jpeg" : null;
    }

    static byte[] image(String host, String path, String format) {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE8EEF4));
        g.fillRect(0, 0, 640, 480);
        g.setColor(new Color(0x1F3A5F));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(host, 20, 200);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        int y = 240;
        for (int i = 0; i < path.length(); i += 70) {
            g.drawString(path.substring(i, Math.min(path.length(), i + 70)), 20, y);
            y += 20;
        }
        g.dispose();
        return encode(image, format);
    }

    static byte[] encode(BufferedImage image, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static String gairmetIndex(ZonedDateTime now) {
        ZonedDateTime first = now.truncatedTo(ChronoUnit.HOURS).minusHours(now.getHour() % 3);
        StringBuilder sb = new StringBuilder("<html><head><title>Index of /data/products/gairmet/combined</title></head><body><ul>\n");
        for (int step = 0; step < 5; step++) {
            String time = DateTimeFormatter.ofPattern("yyyyMMddHHmm").format(first.plusHours(3 * step));
            for (String product : GAIRMET_PRODUCTS) {
                String file = time + "_gairmet_" + product + ".gif";
                sb.append("<li><a href=\"").append(file).append("\">").append(file).append("</a></li>\n");
            }
        }
        return sb.append("</ul></body></html>\n").toString();
    }
}
