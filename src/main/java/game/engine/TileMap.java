/*
 * Holds one grid of tile values read from a level resource, answers which value lies under a map
 * pixel, and paints the part of the grid under a view window as flat coloured cells. setTileset
 * fills the size fields and the grid, and getTile and render read them. redrawAt and clearLayer
 * only move the view origin that render uses. Before setTileset and after release the grid is
 * null, and getTile then returns 0 everywhere.
 */
package game.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The map of one tileset, read from /res/m.bin: tile width and height, columns and rows, then one
 * byte per tile, row by row. Tile values: 0 free, 1 blocks everyone, 2 blocks in the second
 * collision pass only, 3 hides a type 23 trigger. The tile art is missing, so each tile is drawn
 * as a plain cell coloured by its value.
 */
public final class TileMap {
    public int tileWidth;

    public int tileHeight;

    private int columns;

    private int rows;

    /**
     * Row-major: the tile in column c and row r sits at r * columns + c.
     */
    private byte[] tiles;

    private int viewWidth;

    private int viewHeight;

    private int viewX;

    private int viewY;

    /**
     * Indexed straight by tile value, so it covers the values 0 to 3.
     */
    private static final int[] tileColors = {0x4a7a3a, 0x6b5a4a, 0x3a5a9a, 0x5a8a4a};

    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Loads entry tilesetId of /res/m.bin. A missing entry throws, which fails the scene load.
     */
    public final void setTileset(byte tilesetId) throws IOException {
        InputStream stream = GameMIDlet.openLevelStream("/res/m.bin", tilesetId);
        tileWidth = GameMIDlet.readShort(stream);
        tileHeight = GameMIDlet.readShort(stream);
        columns = GameMIDlet.readShort(stream);
        rows = GameMIDlet.readShort(stream);
        tiles = new byte[columns * rows];
        // read may hand over fewer bytes than asked, so it repeats until the grid is full; -1
        // before that ends the load with an exception.
        for (int read = 0; read < tiles.length;) {
            int count = stream.read(tiles, read, tiles.length - read);
            if (count < 0) {
                throw new IOException("m.bin ends early");
            }
            read += count;
        }
        stream.close();
    }

    /**
     * Width of the map in pixels.
     */
    public final int getWidth() {
        return columns * tileWidth;
    }

    public final int getHeight() {
        return rows * tileHeight;
    }

    /**
     * Returns the value of the tile under pixel x, y, or 0 outside the map.
     */
    public final int getTile(int x, int y) {
        // Negative pixels are refused here because integer division truncates toward zero: x = -5
        // with 16-pixel tiles would otherwise give column 0.
        if (tiles == null || x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return 0;
        }
        return tiles[y / tileHeight * columns + x / tileWidth];
    }

    /**
     * Moves the view so that its top-left corner is at pixel x, y of the map.
     */
    public final void redrawAt(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /**
     * Fills the whole view with the tiles under it.
     */
    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        // Starts on the tile boundary at or above the view's top, so a partly visible first row is
        // painted too; the clip trims it.
        for (int y = viewY - viewY % tileHeight; y < viewY + viewHeight; y += tileHeight) {
            for (int x = viewX - viewX % tileWidth; x < viewX + viewWidth; x += tileWidth) {
                graphics.setColor(tileColors[getTile(x, y)]);
                graphics.fillRect(x - viewX, y - viewY, tileWidth, tileHeight);
            }
        }
    }

    /**
     * Forgets the view position before the scene places the camera anew.
     */
    public final void clearLayer() {
        viewX = 0;
        viewY = 0;
    }

    public final void release() {
        tiles = null;
    }
}
