/*
 * Parses animation definitions from a resource stream into a static cache of 36 slots and draws
 * their frames by placing parts from an ActorSprites sheet. load(idx, persist) sets the slot's
 * requested bit and returns the cached entry, or reads a new one: a format byte, a sheet id, part
 * groups with offsets, per-frame boxes and group lists, then overall bounds. draw picks one group
 * of a frame and draws each of its parts, mirroring the offsets when flip bits are set. Memory is
 * reclaimed in cycles: clearLoadedFlags drops every requested bit, load sets them again for the
 * slots still in use, and freeUnused releases cached entries that have neither bit.
 */
package game.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    /**
     * Shared cache indexed by the same idx as load and frameFlags; both have 36 entries, and
     * freeUnused walks them in step.
     */
    public static Animation[] frames;
    // bit 1: keep loaded, bit 2: requested since the last clearLoadedFlags()
    private static byte[] frameFlags = new byte[36];

    private short groupCount;
    /**
     * Each group is a list of parts, and the three arrays below are indexed [group][part] in
     * parallel, all sized groupSizes[group] by load.
     */
    private short[] groupSizes;
    private short[][] groupPartIds;
    public byte[][] partDx, partDy;

    private short frameCount;
    private short[] framePartCounts;
    /**
     * framePartIds[frame][k] holds a group index, stored unsigned from one byte, so only groups 0
     * to 255 can be referenced.
     */
    private short[][] framePartIds;

    public byte[] frameLeft;
    public byte[] frameTop;
    public byte[] frameRight;
    public byte[] frameBottom;

    /**
     * All four stay 0 for frames whose hit flag byte is zero or negative.
     */
    public byte[] frameHitLeft, frameHitTop, frameHitRight, frameHitBottom;
    public short boundLeft, boundTop, boundRight, boundBottom;

    /**
     * Id of the sheet, kept so a cache hit in load can request the sheet again.
     */
    private short animId;
    public ActorSprites sheet;

    private Animation() {
    }

    public final short getFrameCount() {
        return this.frameCount;
    }

    public final short getPartCount(int idx) {
        return this.framePartCounts[idx];
    }

    /**
     * frameIdx packs the frame number in its low 16 bits and the flips in bits 31 and 30; for
     * example 0x80000003 draws frame 3 mirrored horizontally, so a part with dx 5 is drawn at
     * offsetX - 5.
     */
    public final void draw(Graphics g,
                           int offsetX,
                           int offsetY,
                           int frameIdx,
                           int tintType,
                           int tintIntensity,
                           int tintAlpha) {
        // the two top bits of frameIdx are the horizontal and vertical flip flags
        int hFlip = frameIdx & Integer.MIN_VALUE;
        int vFlip = frameIdx & 1073741824;
        // tintType picks which of the frame's group entries to use, so it must be below
        // getPartCount(frame) or the lookup throws.
        short groupIdx = framePartIds[frameIdx & 65535][tintType];
        short partCount = groupSizes[groupIdx];
        for (int i = 0; i < partCount; i++) {
            // The mask reads the stored short as unsigned, so a tile id above 32767 stays positive
            // before the flip bits are ORed in.
            int tileIdx = groupPartIds[groupIdx][i] & 65535;
            int ox = partDx[groupIdx][i];
            if (hFlip != 0) {
                ox = -ox;
            }
            int oy = partDy[groupIdx][i];
            if (vFlip != 0) {
                oy = -oy;
            }
            // The same flip bits travel with the tile index, so the sheet can mirror each tile
            // image as well as its position.
            sheet.draw(g, offsetX + ox, offsetY + oy, tileIdx | hFlip | vFlip, tintIntensity, tintAlpha);
        }
    }

    /**
     * Drops every array so the data can be collected; draw on a released instance would throw, so
     * freeUnused clears the cache slot right after calling this.
     */
    public final void release() {
        this.frameLeft = null;
        this.frameTop = null;
        this.frameRight = null;
        this.frameBottom = null;
        this.frameHitLeft = null;
        this.frameHitTop = null;
        this.frameHitRight = null;
        this.frameHitBottom = null;

        for (int i = 0; i < this.framePartIds.length; i++) {
            this.framePartIds[i] = null;
        }
        this.framePartIds = null;

        for (int i = 0; i < this.groupPartIds.length; i++) {
            this.groupPartIds[i] = null;
            this.partDx[i] = null;
            this.partDy[i] = null;
        }
        this.groupPartIds = null;
        this.partDx = null;
        this.partDy = null;

        this.groupSizes = null;
        this.framePartCounts = null;
        this.sheet = null;
    }

    /**
     * ANDing with -3 clears the value-2 bit and keeps the value-1 bit, so a flag of 3 becomes 1
     * and a flag of 2 becomes 0.
     */
    public static void clearLoadedFlags() {
        int i = 0;
        while (i < frameFlags.length) {
            frameFlags[i] = (byte) (frameFlags[i] & -3);
            i++;
        }

    }

    public static void freeUnused() {
        for (int i = 0; i < frames.length; i++) {

            boolean isPersistent = (frameFlags[i] & 1) != 0;
            boolean isLoaded = (frameFlags[i] & 2) != 0;
            // An entry survives if it is marked keep-loaded or was requested since the last
            // clearLoadedFlags.
            if (frames[i] != null && !isPersistent && !isLoaded) {
                frames[i].release();
                frames[i] = null;
                frameFlags[i] = 0;
            }
        }
    }

    /**
     * idx must be 0 to 35. The requested bit is set first, so it stays set even when this call
     * returns null.
     */
    public static Animation load(int idx, boolean persist) {
        frameFlags[idx] = (byte) (frameFlags[idx] | 2);
        if (frames[idx] != null) {
            // On a cache hit persist only reaches the sheet; the slot's keep-loaded bit is not
            // changed here.
            ActorSprites.load(frames[idx].animId, persist);
            return frames[idx];
        } else {
            Animation animation = new Animation();
            InputStream is = null;
            try {
                is = GameMIDlet.openLevelStream("/res/a.bin", idx);
                // A wrong format tag returns null and caches nothing, and so does a sheet that
                // fails to load, since the animation could not be drawn without it.
                if (GameMIDlet.readByte(is) != 17) {
                    is.close();
                    return null;
                }

                // One byte is read for the sheet id, so the sign of that byte carries into animId
                // and into both sheet requests.
                animation.animId = GameMIDlet.readByte(is);
                animation.sheet = ActorSprites.load(animation.animId, persist);
                if (animation.sheet == null) {
                    is.close();
                    return null;
                }

                animation.groupCount = GameMIDlet.readShort(is);
                animation.groupSizes = new short[animation.groupCount];
                animation.groupPartIds = new short[animation.groupCount][];
                animation.partDx = new byte[animation.groupCount][];
                animation.partDy = new byte[animation.groupCount][];

                for (int i = 0; i < animation.groupCount; i++) {
                    animation.groupSizes[i] = GameMIDlet.readShort(is);
                    animation.groupPartIds[i] = new short[animation.groupSizes[i]];
                    animation.partDx[i] = new byte[animation.groupSizes[i]];
                    animation.partDy[i] = new byte[animation.groupSizes[i]];

                    for (int j = 0; j < animation.groupSizes[i]; j++) {
                        animation.groupPartIds[i][j] = GameMIDlet.readShort(is);
                        animation.partDx[i][j] = GameMIDlet.readByte(is);
                        animation.partDy[i][j] = GameMIDlet.readByte(is);
                    }
                }

                animation.frameCount = GameMIDlet.readShort(is);
                animation.frameLeft = new byte[animation.frameCount];
                animation.frameTop = new byte[animation.frameCount];
                animation.frameRight = new byte[animation.frameCount];
                animation.frameBottom = new byte[animation.frameCount];
                animation.frameHitLeft = new byte[animation.frameCount];
                animation.frameHitTop = new byte[animation.frameCount];
                animation.frameHitRight = new byte[animation.frameCount];
                animation.frameHitBottom = new byte[animation.frameCount];
                animation.framePartCounts = new short[animation.frameCount];
                animation.framePartIds = new short[animation.frameCount][];

                for (int i = 0; i < animation.frameCount; i++) {
                    animation.frameLeft[i] = GameMIDlet.readByte(is);
                    animation.frameTop[i] = GameMIDlet.readByte(is);
                    animation.frameRight[i] = GameMIDlet.readByte(is);
                    animation.frameBottom[i] = GameMIDlet.readByte(is);
                    byte hitFlag;
                    // A positive flag byte means four hit box bytes follow; otherwise none are
                    // read and the box is zeroed.
                    if ((hitFlag = GameMIDlet.readByte(is)) > 0) {
                        animation.frameHitLeft[i] = GameMIDlet.readByte(is);
                        animation.frameHitTop[i] = GameMIDlet.readByte(is);
                        animation.frameHitRight[i] = GameMIDlet.readByte(is);
                        animation.frameHitBottom[i] = GameMIDlet.readByte(is);
                    } else {
                        animation.frameHitLeft[i] = 0;
                        animation.frameHitTop[i] = 0;
                        animation.frameHitRight[i] = 0;
                        animation.frameHitBottom[i] = 0;
                    }

                    animation.framePartCounts[i] = GameMIDlet.readShort(is);
                    animation.framePartIds[i] = new short[animation.framePartCounts[i]];

                    for (int j = 0; j < animation.framePartCounts[i]; j++) {
                        // stored as unsigned bytes
                        animation.framePartIds[i][j] = GameMIDlet.readByte(is);
                        // Adding 256 undoes the sign of the byte, so a read value of -56 is stored
                        // as 200.
                        if (animation.framePartIds[i][j] < 0) {
                            animation.framePartIds[i][j] = (short) (animation.framePartIds[i][j] + 256);
                        }
                    }
                }

                animation.boundLeft = GameMIDlet.readShort(is);
                animation.boundTop = GameMIDlet.readShort(is);
                animation.boundRight = GameMIDlet.readShort(is);
                animation.boundBottom = GameMIDlet.readShort(is);
                is.close();
            } catch (Exception ex) {
                System.out.println("Exception when load animation: " + ex);
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception closeEx) {
                }
                return null;
            }

            if (persist) {
                // This assigns rather than ORs, so the slot holds 1 alone: the requested bit set
                // above is dropped and the keep-loaded bit keeps freeUnused from releasing it.
                frameFlags[idx] = 1;
            }

            frames[idx] = animation;
            return animation;
        }
    }

    static {
        frames = new Animation[36];
    }
}
