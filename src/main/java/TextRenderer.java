import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text with a one-pixel shadow, and text wrapped between characters to a width.
 */
public final class TextRenderer {
    public static void drawShadow(Graphics g, String text, int x, int y, int shadowColour, int textColour, int anchor) {
        g.setColor(shadowColour);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(textColour);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the text in the current colour, starting a new line lineHeight lower whenever the
     * next character would pass width.
     */
    public static void drawWrapped(Graphics g, String text, int width, int x, int y, int lineHeight) {
        Font font = g.getFont();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            int charWidth = font.charWidth(text.charAt(i));
            if (lineWidth + charWidth > width && i > start) {
                g.drawSubstring(text, start, i - start, x, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
                start = i;
                lineWidth = 0;
            }
            lineWidth += charWidth;
        }
        g.drawSubstring(text, start, text.length() - start, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawWrappedShadow(Graphics g, String text, int width, int x, int y, int lineHeight, int shadowColour, int textColour) {
        g.setColor(shadowColour);
        drawWrapped(g, text, width, x + 1, y + 1, lineHeight);
        g.setColor(textColour);
        drawWrapped(g, text, width, x, y, lineHeight);
    }
}
