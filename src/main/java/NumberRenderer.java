import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Turns numbers into images cut from a sheet of the ten digits side by side.
 */
public final class NumberRenderer {
    public static Image digitSheet;

    public NumberRenderer() {
        try {
            digitSheet = Image.createImage("/digits.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an image of the value's decimal digits, spacing pixels apart, keeping the sheet's
     * transparency.
     */
    public static Image renderNumber(Image sheet, int value, int spacing) {
        String digits = String.valueOf(value);
        int digitWidth = sheet.getWidth() / 10;
        int height = sheet.getHeight();
        int width = digits.length() * (digitWidth + spacing) - spacing;
        int[] pixels = new int[width * height];
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            sheet.getRGB(pixels, i * (digitWidth + spacing), width, digit * digitWidth, 0, digitWidth, height);
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
