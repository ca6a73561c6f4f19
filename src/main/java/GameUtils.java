/*
 * Shared helpers for a fixed-size MIDP screen: image loading that falls back to a blank image,
 * text drawing with an outline or a shadow, screen clearing, word wrapping by measured glyph
 * width, random integers, and palette recolouring of PNG resources. The text tables are wrapped
 * once, at class initialisation, by wrapText. Because static initialisers run in textual order,
 * font and the starting screenWidth must be declared above them. loadRecoloredImage reads a
 * resource into a byte array. recolorImage then edits the PLTE chunk in place and recomputes its
 * CRC with crcUpdate before decoding the bytes into an Image.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtils {

    public static boolean debugBoxes = false;
    /**
     * Logical screen size, read by fillScreen, by the text tables below and by StageScene's layout
     * constants. The tables are wrapped from the starting value at class initialisation, so
     * changing these fields later does not rewrap any text.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;

    private static final Random random = new Random();

    /**
     * Must stay declared above the text tables: static initialisers run in textual order, and
     * wrapText measures every char with this font.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * The wrap width is the screen width less four wide-glyph widths. If that glyph measured 12
     * pixels, each line could take 176 - 48 = 128 pixels.
     */
    public static final String[] contactText = wrapText("本应用由示例公司发行\n\n公司主页：\nwww.publisher.example\n\n电子邮件：\nservice@publisher.example\n\n客服电话：\n10000000000", font, screenWidth - font.charWidth('哈') * 4);

    public static final String[] helpText = wrapText("　后移动：方向键左或 4\n　前移动：方向键右或 6\n　　上跳：方向键上或 2\n　后侧跳：1\n　前侧跳：3\n　普通攻击：导航中键 或 5\n\n必杀技一：*\n必杀技二：0\n必杀技三：#\n超必杀技：方向键下 或 8\n\n战斗中按左软键调出暂停菜单\n\n人物特色操作\n\n布莱尔，在空中连按前或后可以进行空中前后冲刺\n\n大野忍，在空中可以进行二次跳跃。", font, screenWidth - font.charWidth('哈') * 4);

    public static final String[] menuItems = { "开始游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏" };

    /**
     * Each text ends in five newlines. wrapText turns the first into the end of the last text line
     * and the rest, plus the empty remainder, into five empty entries that pad the array.
     */
    public static final String[][] introTexts = {
        wrapText("　　英国皇家剑士，身出贵族名门，自幼习剑，剑法精湛，气质不凡。\n\n\n\n\n", font, 140),
        wrapText("　　能占卜预知未来的法国少女，看似柔弱却隐藏着可怕的暗黑力量。\n\n\n\n\n", font, 140),
        wrapText("　　日本伊贺流第39代女忍者。精通忍术、身手敏捷、跳跃力惊人。\n\n\n\n\n", font, 140),
        wrapText("　　中国少林寺修行多年的武僧，用娴熟的少林棍法捍卫少林尊严。\n\n\n\n\n", font, 140),
        wrapText("　　虽为舞女，但却异常强悍，在美丽的背后隐藏着惊人的力量。\n\n\n\n\n", font, 140)
    };

    public static final String[][] characterBios = {
        wrapText("布莱尔\n法国女魔法师，擅长魔法攻击，能在空中进行飞行。\n\n\n\n\n\n", font, 100),
        wrapText("大野忍\n日本女忍者，擅长暗器和隐遁，有二次跳跃能力。\n\n\n\n\n\n", font, 100),
        wrapText("智空法师\n少林武僧，棍法精湛，打击范围广。\n\n\n\n\n\n\n\n\n\n", font, 100),
        wrapText("爱德华\n英国剑客，剑法精湛，招招致命。\n\n\n\n\n\n\n", font, 100),
        wrapText("朱琳\n美国舞女，身法轻盈，善使双环。\n\n\n\n\n\n", font, 100)
    };

    private static final short[] easeTable = {
                0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70,
                74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 128,
                131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174,
                177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212,
                214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238,
                240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253,
                254, 254, 255, 255, 255, 255, 255, 256
            };

    /**
     * Never returns null. A missing or undecodable resource yields a blank mutable 2x2 image, so
     * callers can always query its width and height.
     */
    public static final Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return Image.createImage(2, 2);
        }
    }

    /**
     * With outlineType 1, the text is drawn four times in the outline colour, offset one pixel
     * left, right, up and down, and then once on top. With type 2, a single copy offset one pixel
     * down-right acts as a drop shadow. Any other value draws plain text. The outline passes must
     * come first so the text colour ends up over them, and the graphics colour is left set to
     * colorText.
     */
    public static void drawTextWithOutline(Graphics g, String text, int x, int y, int outlineType, int anchor, int colorText, int colorOutline) {
        switch (outlineType) {
            case 1:
                g.setColor(colorOutline);
                g.drawString(text, x - 1, y, anchor);
                g.drawString(text, x + 1, y, anchor);
                g.drawString(text, x, y - 1, anchor);
                g.drawString(text, x, y + 1, anchor);
                g.setColor(colorText);
                g.drawString(text, x, y, anchor);
                break;
            case 2:
                g.setColor(colorOutline);
                g.drawString(text, x + 1, y + 1, anchor);
                g.setColor(colorText);
                g.drawString(text, x, y, anchor);
                break;
            default:
                g.setColor(colorText);
                g.drawString(text, x, y, anchor);
                break;
        }
    }

    /**
     * Covers the logical screenWidth by screenHeight area from the origin, not the canvas's actual
     * size.
     */
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Splits text into lines no wider than maxWidth pixels, measuring one char at a time with
     * font.charWidth, and returns null for null text. A newline ends the current line and is
     * dropped. A char that would overflow ends the line before it and begins the next line without
     * being consumed. Whatever remains is always appended, so the text ab followed by a newline
     * gives two entries: ab and an empty string.
     */
    public static String[] wrapText(String text, Font font, int maxWidth) {
        String[] lines;
        if (text == null) {
            lines = null;
        } else {
            // Clamp so that every line can hold at least one wide ideographic glyph.
            maxWidth = maxWidth < font.charWidth('哈') ? font.charWidth('哈') : maxWidth;
            int totalWidth = 0;
            int characterIndex = 0;
            Vector lineVector = new Vector();
            int charCode = 32;
            while (text.length() > characterIndex) {
                charCode = text.charAt(characterIndex);
                switch (charCode) {
                    case '\t':
                        // a tab becomes two ideographic spaces and is measured on the next pass
                        StringBuffer buffer = new StringBuffer(text);
                        buffer.deleteCharAt(characterIndex);
                        buffer.insert(characterIndex, "\u3000\u3000");
                        text = buffer.toString();
                        break;
                    case '\n':
                        // The index and width restart at 0 because text now begins with the first
                        // char of the next line.
                        lineVector.addElement(text.substring(0, characterIndex));
                        text = text.substring(characterIndex + 1);
                        totalWidth = 0;
                        characterIndex = 0;
                        break;
                    default:
                        // Worked case with 12-pixel chars and maxWidth 30: two chars bring
                        // totalWidth to 24, and the third would make 36. The first two therefore
                        // become a line, and the third is measured again from width 0.
                        if (totalWidth + font.charWidth((char) charCode) > maxWidth) {
                            lineVector.addElement(text.substring(0, characterIndex));
                            text = text.substring(characterIndex);
                            totalWidth = 0;
                            characterIndex = 0;
                        } else {
                            totalWidth += font.charWidth((char) charCode);
                            characterIndex++;
                        }
                        break;
                }
            }
            // The final piece is added even when it is empty.
            lineVector.addElement(text);
            lines = new String[lineVector.size()];
            lineVector.copyInto(lines);
        }
        return lines;
    }

    public static final int randomInt(int min, int max) {
        // The unsigned shift by one clears the sign bit, so the modulo is never negative and the
        // result lies in [min, max). For example, min 0 and max 176 give 0 to 175.
        return (random.nextInt() >>> 1) % (max - min) + min;
    }

    /**
     * Reads the resource twice: the first pass only counts bytes to size the array, and the second
     * fills it with readFully. Any exception, including a missing resource, is printed and leaves
     * the result null. recolorImage can also return null.
     */
    public static final Image loadRecoloredImage(String name, int[] oldColors, int[] newColors) {
        Image image = null;
        try {
            // Resources are looked up through the String class, so name should be an absolute path
            // starting with a slash.
            InputStream is = "a".getClass().getResourceAsStream(name);
            int length = 0;
            while (is.read() != -1) {
                length++;
            }
            byte[] data = new byte[length];
            is.close();
            is = "a".getClass().getResourceAsStream(name);
            new DataInputStream(is).readFully(data);
            is.close();
            System.gc();
            image = recolorImage(data, oldColors, newColors);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    // Replaces colours in the PNG's PLTE chunk and rewrites the chunk's CRC
    private static final Image recolorImage(byte[] data, int[] oldColors, int[] newColors) {
        try {
            // plteIndex ends at the last match of the four bytes PLTE, which is the chunk type.
            // The chunk's 4-byte big-endian length sits just before it, its data just after, and
            // its CRC after the data. If no match is found, plteIndex stays 0, reading index -4
            // throws, and the method prints the error and returns null.
            int plteIndex = 0;
            int crc = -1;
            for (int i = 0; i < data.length - 5; i++) {
                if (data[i + 0] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T' && data[i + 3] == 'E') {
                    plteIndex = i;
                }
            }
            // Each pair oldColors[j] and newColors[j] is one full pass over the palette, so a
            // colour changed by an earlier pair can be matched again by a later one. The CRC is
            // rebuilt on every pass over the type bytes and the whole palette, and the last pass
            // writes the final value.
            for (int j = 0; j < oldColors.length; j++) {
                crc = -1;
                for (int i = 0; i < 4; i++) {
                    crc = crcUpdate(data[plteIndex + i], crc);
                }
                // Colours are 0xRRGGBB ints, and any higher byte is ignored.
                int oldR = (oldColors[j] >> 16) & 255;
                int oldG = (oldColors[j] >> 8) & 255;
                int oldB = oldColors[j] & 255;
                // Chunk length in bytes. With three bytes per entry, a length of 48 gives 16
                // entries, and k runs 0, 3, ..., 45.
                int paletteSize = ((data[plteIndex - 4] << 24) & 0xff000000) | ((data[plteIndex - 3] << 16) & 0xff0000) | ((data[plteIndex - 2] << 8) & 0xff00) | (data[plteIndex - 1] & 0xff);
                for (int k = 0; k < paletteSize; k += 3) {
                    int r = data[plteIndex + 4 + k + 0] & 255;
                    int g = data[plteIndex + 4 + k + 1] & 255;
                    int b = data[plteIndex + 4 + k + 2] & 255;
                    if (r == oldR && g == oldG && b == oldB) {
                        int newR = (newColors[j] >> 16) & 255;
                        int newG = (newColors[j] >> 8) & 255;
                        int newB = newColors[j] & 255;
                        data[plteIndex + 4 + k + 0] = (byte) newR;
                        data[plteIndex + 4 + k + 1] = (byte) newG;
                        data[plteIndex + 4 + k + 2] = (byte) newB;
                    }
                    crc = crcUpdate(data[plteIndex + 4 + k + 0], crc);
                    crc = crcUpdate(data[plteIndex + 4 + k + 1], crc);
                    crc = crcUpdate(data[plteIndex + 4 + k + 2], crc);
                }
                // Final inversion, then the CRC is stored big-endian in the four bytes after the
                // palette data.
                crc ^= -1;
                data[plteIndex + 4 + paletteSize + 0] = (byte) (crc >> 24);
                data[plteIndex + 4 + paletteSize + 1] = (byte) (crc >> 16);
                data[plteIndex + 4 + paletteSize + 2] = (byte) (crc >> 8);
                data[plteIndex + 4 + paletteSize + 3] = (byte) crc;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    // One byte step of the CRC-32 used by PNG chunks
    private static final int crcUpdate(byte b, int seed) {
        // Folds one byte into a running CRC-32 using the reflected polynomial 0xEDB88320, with
        // eight shift steps per byte. Callers start from -1 and invert the result when done.
        int crc = seed ^ (b & 255);
        for (int i = 0; i < 8; i++) {
            if ((crc & 1) != 0) {
                crc = (crc >>> 1) ^ 0xEDB88320;
            } else {
                crc >>>= 1;
            }
        }
        return crc;
    }
}
