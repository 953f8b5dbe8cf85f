package game.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry point. It also holds the shared static helpers: a random source, least-significant-first
 * stream readers, indexed level resources, an integer square root, and degree sine and cosine
 * scaled by 1024.
 */
public class GameMIDlet extends MIDlet
{
    public GameMIDlet()
    {
        canvas = new GameScreen(this);
        display = Display.getDisplay(this);
        random = new Random();
        // Seeded from the clock, so each run draws a different sequence.
        random.setSeed(System.currentTimeMillis());
    }

    protected final void pauseApp()
    {
        canvas.hideNotify();
    }

    protected final void startApp()
        throws MIDletStateChangeException
    {
        display.setCurrent(canvas);
    }

    public final void destroyApp(boolean unconditional)
    {
        // The canvas is detached and stopped before notifyDestroyed, which must come last because
        // the MIDlet counts as destroyed once it returns.
        display.setCurrent(null);
        canvas.stop();
        notifyDestroyed();
    }

    /**
     * A negative draw is negated before the modulo so that the remainder is not negative; the
     * most negative draw, which negates to itself, is masked to 0. A bound of zero throws
     * ArithmeticException.
     */
    public static final int randomBelow(int bound)
    {
        int draw = random.nextInt();
        if(draw < 0)
            draw = -draw & 0x7fffffff;
        return draw % bound;
    }

    /**
     * Java's remainder keeps the sign of the dividend, so the result spans both signs. For
     * example, bound = 5 gives -4..4.
     */
    public static final int randomSigned(int bound)
    {
        return random.nextInt() % bound;
    }

    public static final byte readByte(InputStream in)
        throws IOException
    {
        in.read(oneByte);
        return oneByte[0];
    }

    /**
     * A stream may hand over fewer bytes than asked in one read, so reading goes on until the
     * array is full or the stream ends.
     */
    static final void readFully(InputStream in, byte[] buffer)
        throws IOException
    {
        for(int n = 0, r; n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) > 0; n += r);
    }

    public static final short readShort(InputStream in)
        throws IOException
    {
        readFully(in, twoBytes);
        // The low byte is masked and the high byte keeps its sign. For example, bytes 0x34, 0x12
        // give 0x1234, and 0xFF, 0xFF give -1.
        return (short)((twoBytes[1] << 8) | twoBytes[0] & 0xff);
    }

    public static final int readInt(InputStream in)
        throws IOException
    {
        readFully(in, fourBytes);
        // For example, bytes 01 00 00 00 give 1.
        return bytesToInt(fourBytes, 0, 4);
    }

    // Bytes are taken least significant first, each one unsigned.
    public static final int bytesToInt(byte[] data, int offset, int length)
    {
        int value = 0;
        // Walks from the last byte down, shifting earlier results up, so data[offset] ends in the
        // low 8 bits. For example, {0x78, 0x56, 0x34, 0x12} gives 0x12345678. With length > 4 the
        // first bytes read are shifted out.
        for(int idx = length - 1; idx >= 0; idx--)
            value = (value << 8) | data[idx + offset] & 0xff;

        return value;
    }

    /**
     * Same byte order as bytesToInt, but the final, most significant byte is
     * sign-extended. For example, {0xFF} with length 1 gives -1 here and 255 there.
     */
    public static final int bytesToSignedInt(byte[] data, int offset, int length)
    {
        int value = 0;
        for(int idx = length - 1; idx >= 0; idx--)
        {
            value <<= 8;
            if(idx == length - 1)
                value |= data[idx + offset];
            else
                value |= data[idx + offset] & 0xff;
        }

        return value;
    }

    /**
     * Resource layout is an int count, then count int offsets, then data. Returns the stream at
     * the start of entry index. If index is not below the count, it returns the stream at the end
     * of the table. Returns null on any failure. The name is resolved through String's class, so it
     * must start with "/" or it is looked up under java/lang.
     */
    static final InputStream openLevelStream(String name, int index)
    {
        int offset = 0;
        try
        {
            InputStream in = name.getClass().getResourceAsStream(name);
            int count = readInt(in);
            // Every offset is read, even after entry index is found, so the skip is counted from
            // the end of the table.
            for(int idx = 0; idx < count; idx++)
                if(idx == index)
                    offset = readInt(in);
                else
                    readFully(in, fourBytes);

            in.skip(offset);
            return in;
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("Fatal Error:Couldn't create level from ").append(name).toString());
        }
        return null;
    }

    /**
     * Block index runs from offset index to offset index+1. For example, offsets 0, 120, 300 with
     * index 1 skip 120 bytes and read 180. For the last index no next offset is read, so the length
     * stays 0 and the array is empty. Any exception, including a negative length, yields null.
     */
    static final byte[] readLevelBlock(String name, int index)
    {
        int start = 0;
        int length = 0;
        try
        {
            InputStream in = name.getClass().getResourceAsStream(name);
            readFully(in, fourBytes);
            int count = bytesToInt(fourBytes, 0, 4);
            for(int idx = 0; idx < count; idx++)
            {
                readFully(in, fourBytes);
                if(idx == index)
                    start = bytesToInt(fourBytes, 0, 4);
                else
                if(idx == index + 1)
                {
                    length = bytesToInt(fourBytes, 0, 4);
                    length -= start;
                }
            }

            in.skip(start);
            byte block[] = new byte[length];
            readFully(in, block);
            in.close();
            return block;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Bit-by-bit integer square root, then rounded to the nearest value. For example, 10 gives 3,
     * since |9-10| < |16-10|, and 13 gives 4, since |9-13| > |16-13|.
     */
    public static final int isqrt(int n)
    {
        int rest = n;
        int root = 0;
        for(int bit = 0x40000000; bit != 0; bit >>= 2)
        {
            int trial = root | bit;
            // Halving each step keeps the root bits aligned with the next square-position bit.
            root >>= 1;
            if(rest >= trial)
            {
                rest -= trial;
                root |= bit;
            }
        }

        if(Math.abs(root * root - n) > Math.abs((root + 1) * (root + 1) - n))
            root++;
        return root;
    }

    /**
     * Folds angles in 0..360 into the first quadrant and applies the sign. For example, 210 folds
     * to 30 and gives -511. Angles outside 0..360 index past the table and throw.
     */
    static final int sinDegrees(int degrees)
    {
        int sign = 1;
        if(degrees > 90 && degrees <= 180)
            degrees = 180 - degrees;
        else
        if(degrees > 180 && degrees <= 270)
        {
            degrees -= 180;
            sign = -1;
        } else
        if(degrees > 270 && degrees <= 360)
        {
            degrees = 360 - degrees;
            sign = -1;
        }
        return sign * sinTable[degrees];
    }

    /**
     * Uses cos(d) = sin(90 - d) after folding. For example, 120 folds to 60, reads sinTable[30] =
     * 511 and negates it to -511.
     */
    static final int cosDegrees(int degrees)
    {
        int sign = 1;
        if(degrees > 90 && degrees <= 180)
        {
            degrees = 180 - degrees;
            sign = -1;
        } else
        if(degrees > 180 && degrees <= 270)
        {
            degrees -= 180;
            sign = -1;
        } else
        if(degrees > 270 && degrees <= 360)
            degrees = 360 - degrees;
        return sign * sinTable[90 - degrees];
    }

    GameScreen canvas;
    Display display;
    public static Random random;
    static byte oneByte[] = new byte[1];
    static byte twoBytes[] = new byte[2];
    static byte fourBytes[] = new byte[4];
    /**
     * Entry d is roughly sin(d degrees) * 1024. There are 91 entries, so index 90 yields 1024,
     * which matches the 10 fractional bits of the game's fixed-point positions.
     */
    public static int sinTable[] = {
        0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 
        177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 
        350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 
        511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 
        658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 
        784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 
        886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 
        962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 
        1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 
        1024
    };
    
    public static final String actionNames[] = {
        "\u8FDB\u653B", "\u9632\u5FA1", "\u9003\u8DD1"
    };

    public static final String skillMessages[] = {
        "\u6062\u590D\u6240\u6709\u751F\u547D\u503C", "\u6062\u590D\u6240\u6709\u9B54\u6CD5\u503C", "\u6E38\u620F\u7ED3\u675F", "\u8BFA\u5C14\u6210\u4E3A\u4F19\u4F34", "\u6CD5\u529B\u4E0D\u8DB3", "\u5149\u7CFB\u9B54\u6CD5\u5347\u7EA7", "\u96F7\u7CFB\u9B54\u6CD5\u5347\u7EA7", "\u706B\u7CFB\u9B54\u6CD5\u5347\u7EA7", "\u51B0\u7CFB\u9B54\u6CD5\u5347\u7EA7", "\u82CF\u83F2\u7B49\u7EA7\u63D0\u5347",
        "\u8BFA\u5C14\u7B49\u7EA7\u63D0\u5347", "\u5F97\u5230\u7EA2\u821E\u978B", "\u5F97\u5230\u6C34\u6676\u62A4\u8EAB\u7B26"
    };

    public static final String elementNames[] = {
        "\u5149", "\u96F7", "\u706B", "\u51B0"
    };

    ////light
    ////thunder
    ////flame
    ///ice
    public static final String skillDescriptions[][] = new String[][] {
    		new String[] {"\u5723\u5149\u672F \u7528\u805A\u96C6\u6CD5\u529B\u7684\u6CD5\u6756\u4F7F\u654C\u4EBA\u53D7\u4F24", "\u5723\u6D01\u672F \u9AD8\u7EA7\u5723\u5149\u672F\uFF0C\u80FD\u4F7F\u654C\u4EBA\u7729\u6655", "\u5723\u7075\u672F \u6BCF\u6B21\u653B\u51FB\u90FD\u8BA9\u654C\u4EBA\u7729\u6655\u7684\u6CD5\u672F"}, 
    		new String[] {"\u843D\u96F7\u672F \u7528\u53EC\u5524\u51FA\u7684\u96F7\u653B\u51FB\u8FDC\u65B9\u7684\u654C\u4EBA", "\u4E94\u96F7\u672F \u53EC\u5524\u51FA\u96F7\u9635\uFF0C\u53EF\u653B\u51FB\u591A\u4E2A\u654C\u4EBA", "\u5929\u96F7\u672F \u53EC\u5524\u5929\u96F7\u5BF9\u654C\u4EBA\u9020\u6210\u5F3A\u529B\u4F24\u5BB3"},
    		new String[] {"\u706B\u7075\u672F \u65BD\u653E\u51FA\u81EA\u52A8\u8FFD\u8E2A\u654C\u4EBA\u7684\u706B\u7075", "\u706B\u5899\u672F \u65BD\u653E\u51FA\u6CBF\u7740\u89D2\u8272\u8F68\u8FF9\u7684\u706B\u5899", "\u706B\u9F99\u672F \u53EC\u5524\u51FA\u706B\u9F99\uFF0C\u4F24\u5BB3\u591A\u4E2A\u654C\u4EBA"},
    		new String[] {"\u51B0\u6676\u672F \u7528\u51B0\u6676\u8BA9\u5468\u56F4\u7684\u654C\u4EBA\u51CF\u6162\u901F\u5EA6", "\u51B0\u6BD2\u672F \u589E\u5F3A\u9632\u5FA1\u5E76\u8BA9\u5468\u56F4\u7684\u654C\u4EBA\u53D7\u4F24", "\u51B0\u7532\u672F \u589E\u5F3A\u65BD\u6CD5\u8005\u7684\u653B\u51FB\u548C\u9632\u5FA1"}};
}
