/*
 * Builds a two-layer tile map for one stage from bundled resources and scrolls it through a
 * 200x216 circular off-screen buffer, which draw() copies to the screen in up to four clipped
 * parts. The constructor loads the tilesets, the metatile tables and the per-pixel step tables.
 * loadMap expands the stage's metatile bytes into tileMap and backTileMap and tags front tiles
 * with attribute bits above bit 10. initView must run after it to fill the buffer and set the wrap
 * state; each scroll call then moves the view one pixel and draws a few tiles of the incoming
 * edge, so a whole edge is ready after eight pixels. getCellType, setCellBits and updateCell read
 * and change tiles by pixel position, and setCellTile redraws a changed tile straight into the
 * buffer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    // Tiles map/source
    public static short[] tileMap;
    /**
     * Back layer tile numbers, laid out like tileMap but with no attribute bits; drawTile and
     * setCellTile use each value unmasked.
     */
    public static short[] backTileMap;
    // Number of tiles drawn per pixel step when scrolling vertically
    private byte[] rowStepTable = new byte[17];
    // Number of tiles drawn per pixel step when scrolling horizontally
    private byte[] colStepTable = new byte[17];

    /**
     * Does its work only while built is false. A 16-pixel-wide tileImageA gives 22/(16/8) = 11
     * copies per row, covering the 176-pixel screen width.
     */
    public final void buildBackdrop() {
        //полотно для отрисовки задника
        if (!built) {
            backdrop = Image.createImage(176, 208);
            Graphics backdropGfx = backdrop.getGraphics();
            // Draw a grey background in the canvas
            backdropGfx.setColor(0x808080);
            backdropGfx.fillRect(0, 0, 176, 192);
            int x, y, nox, noy;
            nox = 22 / (tileImageA.getWidth() / 8);
            noy = 26;
            for (y = 0; y < noy; y++) {
                for (x = 0; x < nox; x++) {
                    backdropGfx.drawImage(tileImageA, x * tileImageA.getWidth(), y * tileImageA.getHeight(), 0);
                }
            }
            nox = 22 / (tileImageB.getWidth() / 8);
            for (x = 0; x < nox; x++) {
                backdropGfx.drawImage(tileImageB, x * tileImageB.getWidth(), 24, 0);
                backdropGfx.drawImage(tileImageB, x * tileImageB.getWidth(), 168, 0);
            }
        }

    }

    public final void loadMap() {
        byte stage = ThievesDenCanvas.stage;
        try {
            // Because + binds before <<, the index skip below is (2*stage - 1)*2 bytes: 2 for
            // stage 1, 6 for stage 2. The little-endian offset read next is skipped from the
            // position just after its own two bytes.
            InputStream inputStream = getClass().getResourceAsStream(
                    "/l");
            // Skip to this stage's entry
            inputStream.skip(stage + (stage - 1) << 1);
            // Read the offset of the needed map and skip the previous maps
            inputStream.skip(inputStream.read() + (inputStream.read() << 8));
            System.gc();
            // Sizes are stored in metatiles and doubled into 8-pixel tiles, with two extra rows on
            // top that the fill leaves at 0 by starting at row 2; a stored 32x16 gives mapCols 64
            // and mapRows 34.
            mapCols = (inputStream.read() | inputStream.read() << 8) << 1;
            mapRows = ((inputStream.read() | inputStream.read() << 8) << 1) + 2;

            mapWidthPx = mapCols << 3; //mapCols*8
            mapHeightPx = mapRows << 3;
            // One spare row and column of room; the fill uses only the first mapCols*mapRows
            // entries, indexed row*mapCols + col.
            tileMap = new short[(mapCols + 1) * (mapRows + 1)];
            // Each map byte selects a 2x2 metatile of 8 bytes in metaMap
            for (int row = 2; row < mapRows; row += 2) {
                for (int col = 0; col < mapCols; col += 2) {
                    // Each byte pair is big-endian, first byte high, and the quadrants come
                    // top-left, top-right, bottom-left, bottom-right; metatile 3 reads
                    // metaMap[24..31].
                    int meta = inputStream.read() << 3;
                    tileMap[(col + 0) + ((row + 0) * mapCols)] = (short) (metaMap[meta + 1] & 0xFF | (metaMap[meta + 0] & 0xFF) << 8);
                    tileMap[(col + 1) + ((row + 0) * mapCols)] = (short) (metaMap[meta + 3] & 0xFF | (metaMap[meta + 2] & 0xFF) << 8);
                    tileMap[(col + 0) + ((row + 1) * mapCols)] = (short) (metaMap[meta + 5] & 0xFF | (metaMap[meta + 4] & 0xFF) << 8);
                    tileMap[(col + 1) + ((row + 1) * mapCols)] = (short) (metaMap[meta + 7] & 0xFF | (metaMap[meta + 6] & 0xFF) << 8);
                }
            }
            inputStream.close();
            System.gc();
            ////////////////////////////////////////////////////
            //Загрузка файла заднего плана уровня
            ////////////////////////////////////////////////////
            InputStream backStream = getClass().getResourceAsStream("/back_lev");
            // Subtraction runs before the shift, so stage 1 skips 0 bytes and stage 2 skips 2
            // before reading its offset.
            backStream.skip(stage - 1 << 1);
            // Read the offset of the needed map and skip the previous maps
            backStream.skip(backStream.read() + (backStream.read() << 8));
            System.gc();
            // Overwrites the front map's sizes, so mapCols, mapRows and both pixel sizes are the
            // back map's from here on; drawTile and setCellTile index both arrays with this one
            // mapCols.
            mapCols = (backStream.read() | backStream.read() << 8) << 1;
            mapRows = ((backStream.read() | backStream.read() << 8) << 1) + 2;

            mapWidthPx = mapCols << 3; //mapCols*8
            mapHeightPx = mapRows << 3;
            backTileMap = new short[(mapCols + 1) * (mapRows + 1)];
            for (int row = 2; row < mapRows; row += 2) {
                for (int col = 0; col < mapCols; col += 2) {
                    int meta = backStream.read() << 3;
                    backTileMap[(col + 0) + ((row + 0) * mapCols)] = (short) (backMetaMap[meta + 1] & 0xFF | (backMetaMap[meta + 0] & 0xFF) << 8);
                    backTileMap[(col + 1) + ((row + 0) * mapCols)] = (short) (backMetaMap[meta + 3] & 0xFF | (backMetaMap[meta + 2] & 0xFF) << 8);
                    backTileMap[(col + 0) + ((row + 1) * mapCols)] = (short) (backMetaMap[meta + 5] & 0xFF | (backMetaMap[meta + 4] & 0xFF) << 8);
                    backTileMap[(col + 1) + ((row + 1) * mapCols)] = (short) (backMetaMap[meta + 7] & 0xFF | (backMetaMap[meta + 6] & 0xFF) << 8);
                }
            }
            backStream.close();
            System.gc();
        } catch (java.lang.Exception ex) {
            System.out.println("Error in load map : " + ex);
        }
        // Store the tile attribute in the upper bits of each tile
        for (int h = 0; h < mapRows; h++) {
            // Runs even after a caught exception, using mapCols and mapRows as they were last set.
            for (int w = 0; w < mapCols; w++) {
                int pos = (h * mapCols + w);
                // Tile numbers below 101 keep attribute 0; 101-227 get 1, 228-231 get 2, 232-235
                // get 3, 236-239 get 4, 240-243 get 5, 244-251 get 6, and 252 and up stay 0. Tile
                // 230 becomes 230|2048 = 2278, and 2278>>10 gives 2.
                if (tileMap[pos] < 101) {
                    continue;
                }
                if (tileMap[pos] < 228) {
                    tileMap[pos] = (short) (tileMap[pos] | 1024);
                    continue;
                }
                if (tileMap[pos] < 232) {
                    tileMap[pos] = (short) (tileMap[pos] | 2048);
                    continue;
                }
                if (tileMap[pos] < 236) {
                    tileMap[pos] = (short) (tileMap[pos] | 3072);
                    continue;
                }
                if (tileMap[pos] < 240) {
                    tileMap[pos] = (short) (tileMap[pos] | 4096);
                    continue;
                }
                if (tileMap[pos] < 244) {
                    tileMap[pos] = (short) (tileMap[pos] | 5120);
                    continue;
                }
                if (tileMap[pos] < 252) {
                    tileMap[pos] = (short) (tileMap[pos] | 6144);
                    continue;
                }
            }
        }

    }

    /**
     * Clamps the requested top-left tile, fills the first 24 columns and 26 rows of the 25x27-tile
     * buffer, and sets the wrap and placement state that the scroll methods and draw() keep
     * updating. loadMap must have filled both tile arrays first, since drawTile reads them.
     */
    public final void initView(int x, int y) {
        try {


            if (x < 2) {
                x = 2;
            }
            // The fill below reads 24 columns and 26 rows from x and y.
            if (x + 24 > mapCols) {
                // Pulls x back to 28 tiles before the right edge; mapCols 64 with x 50 gives x 36.
                x = mapCols - 22 - 6;
            }
            if (y + 26 > mapRows) {
                // Likewise 30 rows before the bottom; mapRows 34 gives y 4.
                y = mapRows - 24 - 6;
            }
            if (y < 2) {
                y = 2;
            }

            buftilerow = 191;
            ybufpos = -8;
            ybufpos2 = -8;
            xbufpos2 = -8;
            xbufpos = -8;
            // Zeroed counters make the next scroll in any direction start a fresh edge.
            rowStep = 0;
            colStep = 0;
            scrollcolU = 0;
            scrollrowU = 0;
            scrollrowL = 0;
            scrollrowR = 0;
            scrollcolL = 0;
            scrollcolR = 0;
            // Place the first screen where we were asked
            viewTileX = x;
            viewTileY = y;

            // Fill the whole buffer
            for (scanRow = 0; scanRow < 26; scanRow++) // Draw rows
            {
                for (scanCol = 0; scanCol < 24; scanCol++) // Draw columns
                {
                    // drawTile shifts destCol and destRow into pixels, so both are set again for
                    // every tile.
                    destCol = scanCol;
                    destRow = scanRow;
                    drawTile();
                }
            }

            // The buffer holds 200/8 = 25 columns and 216/8 = 27 rows; column 24 and row 26 were
            // left empty and become the spare edge that every scroll direction draws into, while
            // leftbuftilecol and toptilerow mark the buffer cell of view tile (0,0).
            buftilecol = 24;
            buftilerow = 26;
            leftbuftilecol = 0;
            toptilerow = 0;
            // From here, screen x shows buffer pixel (x + 9) mod 200: part 2 of draw() covers
            // screen -8 to 190 with the image at -8 - xwrap = -9, and part 1 covers screen 191
            // with buffer pixel 0. The vertical fields follow the same pattern, with ywrap kept
            // times 200.
            xbuflen2 = 199;
            ybuflen2 = 215;
            xbufpos = 191;
            ybufpos = 207;
            ybuflen = 1;
            xbuflen = 1;
            xwrap = 1;
            ywrap = 200;
            // The view pixel is the map pixel at screen (0,0), in getCellType's coordinates, where
            // tile t starts at pixel 8*t - 8. With view tile 2, buffer pixel 0 holds map pixel 8,
            // and screen 0 shows buffer pixel 9, which is map pixel 17 = 2*8 + 1.
            viewPixelX = viewTileX << 3;
            viewPixelY = viewTileY << 3;
            viewPixelY++;
            viewPixelX++;

            // Offsets of the view inside the circular buffer
            bufferOffsetX = 200 - (viewTileX - 1) * 8 % 200;
            bufferOffsetY = 216 - (viewTileY - 1) * 8 % 216;

            // At the top clamp, eight pixels down then eight up leave viewPixelY where it was when
            // neither early return fires, while running the edge-drawing paths of both methods.
            if (y == 2) {
                for (int i = 0; i < 8; i++) {
                    scrollDown();
                }
                for (int i = 0; i < 8; i++) {
                    scrollUp();
                }
            }
        } catch (Exception ex) {
            System.out.println("GGS " + ex);
        }
    }

    /**
     * Loads the three backdrop images, both tilesets and both metatile tables, and creates the
     * 200x216 buffer. A failed load is printed, and the step tables are still built after it.
     */
    public TileMap() {
        try {

            tileImageA = Image.createImage("/m1");
            tileImageB = Image.createImage("/m2");
            tileImageC = Image.createImage("/m3");

            bufferImage = Image.createImage(200, 216);
            bufferGraphics = bufferImage.getGraphics();

            tilesetImage = Image.createImage("/tileset.png");
            backTilesetImage = Image.createImage("/back_tileset.png");
            InputStream inputStream;
            inputStream = getClass().getResourceAsStream("/meta.map");
            // 93 metatiles of 8 bytes, addressed in loadMap by a map byte times 8.
            metaMap = new byte[744];
            inputStream.read(metaMap);
            inputStream.close();
            inputStream = getClass().getResourceAsStream("/back_meta");
            // 84 metatiles of 8 bytes for the back layer.
            backMetaMap = new byte[672];
            inputStream.read(backMetaMap);
            inputStream.close();
        } catch (Exception ex) {
            System.out.println("Init tileset: " + ex);
        }
        System.gc();



        // Fills entries 0..7 with 3 and uses colStep as the count of extra tiles to spread;
        // tileCol is only scratch here.
        tileCol = 3;
        colStep = 3;
        for (int i = 0; i < 8; i++) {
            colStepTable[i] = (byte) tileCol;
        }

        // Spread the extra tiles over the steps
        int i = 0;
        // Spreads 3 extra tiles over 8 steps by stepping 4 and wrapping to odd indices, giving
        // {4,4,3,3,4,3,3,3}. That is 27 tiles, one buffer column, drawn over 8 pixel steps.
        // colStep and rowStep serve only as counters here and end at 0.
        do {
            if (colStep > 0) {
                colStepTable[i]++;
                colStep--;
            }
            i += 4;
            if (i > 7 && colStep > 0) {
                i -= 7;
            }
        } while (i < 8);
        // Same spreading with one extra tile, which only index 0 gets: {4,3,3,3,3,3,3,3}, 25 tiles
        // over 8 pixel steps, with rowStep ending at 0.
        tileCol = 3;
        rowStep = 1;
        for (int i1 = 0; i1 < 8; i1++) {
            rowStepTable[i1] = (byte) tileCol;
        }

        int i1 = 0;
        do {
            if (rowStep > 0) {
                rowStepTable[i1]++;
                rowStep--;
            }
            i1 += 4;
            if (i1 > 7 && rowStep > 0) {
                i1 -= 7;
            }
        } while (i1 < 8);
    }
    // Utility func. - draws the view tile (scanCol, scanRow) from the tile map
    // into buffer cell (destCol, destRow)
    private void drawTile() {
        // The map tile is the view tile plus the view origin, so scanRow -1 or scanCol 24 reach
        // one tile outside the filled view. The mask drops the attribute bits.
        int tileNum = (tileMap[(scanRow + viewTileY) * mapCols +
                (scanCol + viewTileX)] & 0x3ff);
        int backTileNum = backTileMap[(scanRow + viewTileY) * mapCols +
                (scanCol + viewTileX)];
        // Turns cell indices into pixels in place, which is why callers set destCol and destRow
        // again before each call.
        destCol <<= 3;
        destRow <<= 3;

        // Tilesets are 32 tiles wide: tile 70 sits at column 6, row 2, so its image is drawn at
        // (destCol - 48, destRow - 16) and the clip shows only that 8x8 cell.
        bufferGraphics.setClip(destCol, destRow, 8, 8);

        bufferGraphics.drawImage(
                backTilesetImage,
                destCol - ((backTileNum & 31) << 3),
                destRow - ((backTileNum >> 5) << 3),
                0);

        // The front layer is drawn second so it lies over the back tile in the same cell.
        bufferGraphics.drawImage(
                tilesetImage,
                destCol - ((tileNum & 31) << 3),
                destRow - ((tileNum >> 5) << 3),
                0);


    }

    // Erases the 2x2 block at the given pixel position, or replaces a bonus block with its bonus tiles
    public final void updateCell(
            int tx, int ty, boolean blank) {
        int tile;
        int newtile = 0;

        tile = (tileMap[((tx + 8) >> 3) + (((ty + 8) >> 3) * mapCols)] & 0x3ff);

        // Only with blank false do tiles 244 and 248 become four new tiles, 244 giving 1 to 4 and
        // 248 giving 5 to 8; any other tile, or blank true, clears the whole 2x2 block.
        if (!blank && (((tile == 244) | (tile == 248)))) {
            newtile = (tile == 244)
                    ? 1
                    : 5;
        }

        // Bits are cleared before each tile, so setCellTile, which keeps the current attribute,
        // writes tile 0 with attribute 0.
        if (newtile == 0) {
            // Erase all 4 tiles of the block
            setCellBits(tx, ty, 0);
            setCellTile(tx, ty, (short) 0);
            setCellBits(tx + 8, ty, 0);

            setCellTile(tx + 8, ty, (short) 0);
            setCellBits(tx + 8, ty + 8, 0);

            setCellTile(tx + 8, ty + 8, (short) 0);
            setCellBits(tx, ty + 8, 0);

            setCellTile(tx, ty + 8, (short) 0);
        } else {
            // Order is top-left, top-right, bottom-right, bottom-left; each tile keeps its own
            // attribute.
            setCellTile(tx, ty, (short) newtile);
            newtile++;
            setCellTile(tx + 8, ty, (short) newtile);
            newtile++;
            setCellTile(tx + 8, ty + 8, (short) newtile);
            newtile++;
            setCellTile(tx, ty + 8, (short) newtile);
        }
    }

    // Replaces a tile keeping its attribute and redraws it in the buffer
    private void setCellTile(int xt, int yt, short tileadd) {
        // Same pixel-to-tile rule as getCellType: pixel 16 is tile 3.
        int col = (xt + 8) >> 3;
        int row = (yt + 8) >> 3;
        // The attribute is saved before the write and put back above the new number.
        byte attr = (byte) (tileMap[col + (row * mapCols)] >> 10);

        tileMap[col + (row * mapCols)] = (short) (tileadd | attr << 10);
        int tileNum = (tileMap[col + (row * mapCols)] & 0x3ff);
        int backTileNum = backTileMap[col + (row * mapCols)];
        // Wraps into the 200x216 buffer using the fixed mapping set by initView.
        int xd = (xt + bufferOffsetX) % 200;
        int yd = (yt + bufferOffsetY) % 216;

        bufferGraphics.setClip(xd, yd, 8, 8);

        bufferGraphics.drawImage(
                backTilesetImage,
                xd - ((backTileNum & 31) << 3),
                yd - ((backTileNum >> 5) << 3),
                0);

        bufferGraphics.drawImage(
                tilesetImage,
                xd - ((tileNum & 31) << 3),
                yd - ((tileNum >> 5) << 3),
                0);


    }

    // Scroll the map...
    public final void scrollLeft() {
        // Moves the view one pixel left and stops once viewPixelX is -7 or less. scrollcolU counts
        // pixels into the current tile down to -8, when viewTileX drops by one and the buffer
        // columns rotate.
        if (viewPixelX <= -7) {
            return;
        }

        // The new column is drawn only while not part-way through a rightward step.
        // colStepTable[colStep] tiles are drawn per pixel, colStep 0..7, for 27 tiles in total.
        if ((viewTileX > 0) && (scrollcolU < 1) && (scrollcolL < 27)) {
            // Draw a few tiles of the new left column per pixel step
            scanCol = -1;
            // scanRow picks the view row to read; tileRow, one less, is only compared with
            // mapRows. tileCol is the buffer row, wrapping after 26 because the buffer has 27
            // rows.
            tileRow = viewTileY + scrollcolL - 1;
            tileCol = scrollcolL + toptilerow;
            scanRow = (byte) scrollcolL;
            for (int i = 0; i < colStepTable[colStep]; i++) {
                if (scrollcolL < 27 && tileRow < mapRows) {
                    if (tileCol > 26) {
                        tileCol -= 27;
                    }
                    destCol = buftilecol;
                    destRow = tileCol;
                    drawTile();
                    scrollcolL++;
                    tileRow++;
                    tileCol++;
                    scanRow++;
                }
            }
            // Advances the step-table index once per pixel, so eight pixels give 27 tiles.
            colStep++;
        }
        viewPixelX--;
        scrollcolU--;

        // Zero here means the view was one pixel past a tile edge to the right and is back on it,
        // so the progress of both partial columns is dropped.
        if (scrollcolU == 0) {
            scrollcolL = 0;
            scrollcolR = 0;
            colStep = 0;
        }

        if (scrollcolU < -7) {
            colStep = 0;
            viewTileX--;
            scrollcolL = 0;
            scrollcolR = 0;
            scrollcolU = 0;

            // Move buffer columns, circle if necessary
            buftilecol--;
            if (buftilecol < 0) {
                buftilecol = 24;
            }
            leftbuftilecol--;
            if (leftbuftilecol < 0) {
                leftbuftilecol = 24;
            }
            if (scrollrowU != 0) {
                // Already scrolled up or down: update only a single corner
                if (scrollrowU < 0) {
                    // Part-way up: the tile of the new left column in the top spare row, view
                    // (0,-1), is drawn at leftbuftilecol, and scrollrowL grows by one.
                    scrollrowR = 0;
                    if (viewTileY > 1) {
                        scanCol = 0;
                        scanRow = -1;
                        destCol = leftbuftilecol;
                        destRow = buftilerow;
                        scrollrowL++;
                        drawTile();
                    }
                } else {
                    scrollrowL = 0;
                    if ((viewTileY + 26) < (mapRows + 1)) {
                        destCol = leftbuftilecol;
                        destRow = buftilerow;
                        scanCol = 0;
                        scanRow = 26;
                        scrollrowR++;
                        drawTile();
                    }
                }
            }
        }

        // Moves the buffer one pixel right on screen; when xwrap reaches 0, part 1 alone covers
        // all 200 pixels from screen -8 and part 2 is emptied.
        xbufpos++;
        xbuflen--;
        xbuflen2++;
        xwrap--;

        if (xwrap <= 0) {
            xbufpos = -8;
            xbuflen = 200;
            xbuflen2 = 0;
            xwrap = 200;
        }

    }

    // Scroll the map...
    public final void scrollRight() {
        // Moves the view one pixel right and stops once viewPixelX reaches mapWidthPx - 184, the
        // 176-pixel screen plus one tile short of the map's end. scrollcolU counts up to 8, when
        // viewTileX grows and the spare column rotates forward.
        if (viewPixelX >= (mapWidthPx -
                176 - 8)) {
            return;
        }

        // Draws view column 24, one past the 24 filled columns, into the spare column, and only
        // while not part-way through a leftward step.
        if ((viewTileX < (mapCols - 22 - 1)) && (scrollcolU > -1) && (scrollcolR < 27)) {
            // Draw a few tiles of the new right column per pixel step
            scanCol = 24;
            tileRow = viewTileY + scrollcolR - 1;
            tileCol = scrollcolR + toptilerow;
            scanRow = (byte) scrollcolR;
            for (int i = 0; i < colStepTable[colStep]; i++) {
                if (scrollcolR < 27 && tileRow < mapRows) {
                    if (tileCol > 26) {
                        tileCol -= 27;
                    }
                    destCol = buftilecol;
                    destRow = tileCol;
                    drawTile();
                    scrollcolR++;
                    tileRow++;
                    scanRow++;
                    tileCol++;
                }
            }
            colStep++;
        }

        viewPixelX++;
        scrollcolU++;

        if (scrollcolU == 0) {
            colStep = 0;
            scrollcolL = 0;
            scrollcolR = 0;
        }

        if (scrollcolU > 7) {
            colStep = 0;

            if (scrollrowU != 0) {
                // Already scrolled up or down: update the new corner tile
                if (scrollrowU < 0) {
                    // Part-way up: the corner is the top spare row's next undrawn position,
                    // scrollrowL capped at 24, with buffer columns wrapping after 24.
                    scrollrowR = 0;
                    if (viewTileY > 1) {
                        if (scrollrowL < 24) {
                            tileCol = scrollrowL + leftbuftilecol;
                            scanCol = (byte) scrollrowL;
                        } else {
                            tileCol = 24 + leftbuftilecol;
                            scanCol = 24;
                        }
                        if (tileCol > 24) {
                            tileCol -= 25;
                        }

                        scanRow = -1;
                        destCol = tileCol;
                        destRow = buftilerow;
                        drawTile();
                    }
                } else {
                    scrollrowL = 0;
                    if ((viewTileY + 26) < (mapRows + 1)) {
                        if (scrollrowR < 24) {
                            tileCol = scrollrowR + leftbuftilecol;
                            scanCol = (byte) scrollrowR;
                        } else {
                            tileCol = 24 + leftbuftilecol;
                            scanCol = 24;
                        }
                        if (tileCol > 24) {
                            tileCol -= 25;
                        }

                        scanRow = 26;
                        destCol = tileCol;
                        destRow = buftilerow;
                        drawTile();
                    }
                }
            }

            viewTileX++;

            scrollcolL = 0;
            scrollcolR = 0;
            scrollcolU = 0;

            // 25 buffer columns, so indices wrap from 24 to 0.
            buftilecol++;
            if (buftilecol > 24) {
                buftilecol = 0;
            }

            leftbuftilecol++;

            if (leftbuftilecol > 24) {
                leftbuftilecol = 0;
            }
        }

        // Shifts the buffer one pixel left on screen; at xwrap 200 part 2 covers the full width
        // from screen -8 with the image at -8, and part 1 is emptied at 192.
        xbufpos--;
        xbuflen++;
        xbuflen2--;
        xwrap++;
        if (xwrap >= 200) {
            xbufpos = 192;
            xbuflen = 0;
            xbuflen2 = 200;
            xwrap = 0;
        }
    }
    // Scroll the map...

    public final void scrollUp() {
        // Each call moves the view one pixel. scrollrowU runs 0..-7 and triggers a row change at
        // -8. rowStepTable spreads the 25 tiles of a row over 8 steps.
        if (viewPixelY <= 8) {
            return;
        }

        // Needs viewTileY above 1 because scanRow -1 reads map row viewTileY - 1. At most 24 tiles
        // of the top row are drawn, from buffer column leftbuftilecol and wrapping after 24.
        if ((viewTileY > 1) && (scrollrowU < 1) && (scrollrowL < 24)) {
            // Draw a few tiles of the new top row per pixel step
            scanRow = -1;
            tileCol = leftbuftilecol + scrollrowL;
            scanCol = (byte) scrollrowL;
            for (int i = 0; i < rowStepTable[rowStep]; i++) {
                if (scrollrowL < 24) {
                    if (tileCol > 24) {
                        tileCol -= 25;
                    }
                    destCol = tileCol;
                    destRow = buftilerow;
                    drawTile();

                    scrollrowL++;

                    tileCol++;

                    scanCol++;
                }
            }
            rowStep++;
        }

        viewPixelY--;
        scrollrowU--;

        if (scrollrowU == 0) {
            scrollrowL = 0;
            scrollrowR = 0;
            rowStep = 0;
        }
        // Do vertical refresh if we've scrolled 8 pixels in dir. of scroll 
        if (scrollrowU < -7) {
            rowStep = 0;
            viewTileY--;
            scrollrowL = 0;
            scrollrowR = 0;
            scrollrowU = 0;

            // Move buffer rows, circle if necessary
            buftilerow--;
            if (buftilerow < 0) {
                buftilerow = 26;
            }
            toptilerow--;
            if (toptilerow < 0) {
                toptilerow = 26;
            }
            if (scrollcolU != 0) {
                // Already scrolled left or right: update only a single corner
                if (scrollcolU < 0) {
                    // Part-way left: the new top row's tile in the left spare column, view (-1,0),
                    // is drawn at toptilerow, and scrollcolL grows by one.
                    scrollcolR = 0;
                    if (viewTileX > 0) {
                        scanRow = 0;
                        scanCol = -1;
                        scrollcolL++;
                        destCol = buftilecol;
                        destRow = toptilerow;
                        drawTile();
                    }
                } else {
                    scrollcolL = 0;
                    if ((viewTileX + 24) < mapCols) {
                        scanRow = 0;
                        scanCol = 24;
                        scrollcolR++;
                        destCol = buftilecol;
                        destRow = toptilerow;
                        drawTile();
                    }
                }
            }
        }

        // ywrap moves by 200 per pixel and draw() divides it by 200, so the reset value 43200
        // stands for 216 pixels, the buffer height.
        ybufpos++;
        ybuflen--;
        ybuflen2++;
        ywrap -= 200;
        if (ywrap <= 0) {
            ybufpos = -8;
            ybuflen = 216;
            ybuflen2 = 0;
            ywrap = 43200;
        }
    }
    // Scroll the map...

    public final void scrollDown() {
        // Stops once viewPixelY reaches mapHeightPx - 200, 192 pixels plus one tile short of the
        // bottom. View row 26, one past the 26 filled rows, is drawn into the spare buffer row.
        if (viewPixelY >= (mapHeightPx
                - 192 - 8)) {
            return;
        }
        // Only while not part-way through an upward step and fewer than 24 tiles of the bottom row
        // are drawn.
        if ((viewTileY < (mapRows - 24 + 2)) && (scrollrowU > -1) && (scrollrowR < 24)) {
            // Draw a few tiles of the new bottom row per pixel step
            scanRow = 26;
            tileCol = scrollrowR + leftbuftilecol;
            scanCol = (byte) scrollrowR;
            for (int i = 0; i < rowStepTable[rowStep]; i++) {
                if (scrollrowR < 24) {
                    if (tileCol > 24) {
                        tileCol -= 25;
                    }
                    destCol = tileCol;
                    destRow = buftilerow;
                    drawTile();

                    scrollrowR++;
                    scanCol++;
                    tileCol++;
                }
            }
            rowStep++;
        }
        viewPixelY++;
        scrollrowU++;

        if (scrollrowU == 0) {
            rowStep = 0;
            scrollrowL = 0;
            scrollrowR = 0;
        }
        // Do vertical refresh if we've scrolled 8 pixels in dir. of scroll 

        if (scrollrowU > 7) {
            if (scrollcolU != 0) {
                // Already scrolled left or right: update the new corner tile
                if (scrollcolU < 0) {
                    scrollcolR = 0;
                    if (viewTileX > 0) {
                        // Part-way left: the corner is the left spare column's next undrawn row,
                        // scrollcolL capped at 26, in buffer rows wrapping after 26.
                        if (scrollcolL < 26) {
                            tileCol = scrollcolL + toptilerow;
                            scanRow = (byte) scrollcolL;
                        } else {
                            tileCol = 26 + toptilerow;
                            scanRow = 26;
                        }
                        if (tileCol > 26) {
                            tileCol -= 27;
                        }
                        scanCol = -1;
                        destCol = buftilecol;
                        destRow = tileCol;
                        drawTile();
                    }
                } else {
                    scrollcolL = 0;
                    if ((viewTileX + 24) < mapCols) {
                        if (scrollcolR < 26) {
                            tileCol = scrollcolR + toptilerow;
                            scanRow = (byte) scrollcolR;
                        } else {
                            tileCol = 26 + toptilerow;
                            scanRow = 26;
                        }
                        if (tileCol > 26) {
                            tileCol -= 27;
                        }
                        scanCol = 24;
                        destCol = buftilecol;
                        destRow = tileCol;
                        drawTile();
                    }
                }
            }
            viewTileY++;
            rowStep = 0;
            scrollrowL = 0;
            scrollrowR = 0;
            scrollrowU = 0;
            // Move buffer rows, circle if necessary
            buftilerow++;
            if (buftilerow > 26) {
                buftilerow = 0;
            }
            toptilerow++;
            if (toptilerow > 26) {
                toptilerow = 0;
            }

        }
        ybufpos--;
        ybuflen++;
        ybuflen2--;
        ywrap += 200;

        // At 43200, that is 216 pixels, part 2 covers the full height from screen -8 and part 1 is
        // emptied at 208.
        if (ywrap >= 43200) {
            ybufpos = 208;
            ybuflen = 0;
            ybuflen2 = 216;
            ywrap = 0;
        }

    }

    // Draws the circular buffer to the screen in up to four parts
    public final void draw() {
        if (ThievesDenCanvas.graphics == null) {
            return;
        }
        Graphics graphics = ThievesDenCanvas.graphics;
        // Part 1 shows the buffer from its pixel 0 at xbufpos/ybufpos; part 2 is shifted back by
        // the wrap so it continues the same picture. A part is drawn only when both of its sizes
        // are above zero.
        if (ybuflen > 0) {
            if (xbuflen > 0) {
                graphics.setClip(xbufpos, ybufpos, xbuflen, ybuflen);
                graphics.drawImage(bufferImage, xbufpos, ybufpos, 0);
            }
            if (xbuflen2 > 0) {
                graphics.setClip(xbufpos2, ybufpos, xbuflen2, ybuflen);
                graphics.drawImage(bufferImage, xbufpos2 - xwrap, ybufpos, 0);
            }
        }
        if (ybuflen2 > 0) {
            if (xbuflen > 0) {
                graphics.setClip(xbufpos, ybufpos2, xbuflen, ybuflen2);
                // ywrap is kept times 200, so the division gives the vertical wrap in pixels.
                graphics.drawImage(bufferImage, xbufpos, ybufpos2 - ywrap / 200, 0);
            }
            if (xbuflen2 > 0) {
                graphics.setClip(xbufpos2, ybufpos2, xbuflen2, ybuflen2);
                graphics.drawImage(bufferImage, xbufpos2 - xwrap, ybufpos2 - ywrap / 200, 0);
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * buildBackdrop must have run first; backdrop is null until then.
     */
    public final void drawBackdrop() {
        ThievesDenCanvas.graphics.drawImage(backdrop, 0, 0, 0);
    }

    // Returns the attribute bits of the tile at the given pixel position
    public final byte getCellType(int x, int y) {
        // Pixel x maps to tile (x + 8)/8, so x -8..-1 is tile 0 and x 16 is tile 3.
        int col = (x + 8) >> 3;
        int row = (y + 8) >> 3;
        // Positions with column or row 0 or less, or past the map's last column or row, report
        // attribute 1.
        if (col > 0 && row > 0) {
            if (col < mapCols && row < mapRows) {
                int pos = row * mapCols + col;
                // The bits above the 10-bit number; tile 230 tagged with 2048 returns 2.
                return (byte) (tileMap[pos] >> 10);
            }
            return 1;
        }
        return 1;
    }

    /**
     * Gives all four tiles of the 2x2 block at (x, y) the same attribute, leaving tile numbers and
     * the buffer as they are.
     */
    public final void setCellState(int x, int y, int bits) {
        setCellBits(x, y, bits);
        setCellBits(x + 8, y + 8, bits);
        setCellBits(x + 8, y, bits);
        setCellBits(x, y + 8, bits);
    }

    // Replaces the attribute bits of the tile at the given pixel position
    public final void setCellBits(int x, int y, int bits) {
        // No range check here, unlike getCellType, so the position must lie inside the map.
        int pos = ((y + 8) >> 3) * mapCols + ((x + 8) >> 3);
        // Keeps the 10-bit number and replaces everything above it; 2278 with bits 1 becomes
        // 230|1024 = 1254.
        tileMap[pos] = (short) (tileMap[pos] & 0x3ff);
        tileMap[pos] |= bits << 10;
    }
    /* scroll support */
    // Lower right corner of tile map
    int mapWidthPx = 512;
    int mapHeightPx = 304;
    /**
     * The defaults give 64 columns and 38 rows until loadMap replaces them.
     */
    int mapCols = mapWidthPx / 8;
    int mapRows = mapHeightPx / 8;
    /**
     * Static, so all instances share both tables; 8 bytes per metatile.
     */
    public static byte[] metaMap;
    public static byte[] backMetaMap;
    Image backdrop;
    Image tileImageA;
    Image tileImageB;
    public Image tileImageC;
    boolean built = false;
    // Tilesets of the front and back layers
    static Image tilesetImage = null;
    static Image backTilesetImage = null;
    ///////////////////////////////////////////////////////////////////////////
    private int colStep;
    /**
     * Step-table index for the current pixel of an edge fill; the scroll methods reset it at each
     * tile boundary.
     */
    private int rowStep;
    // Pixel scroll position of the view
    static int viewPixelX;
    static int viewPixelY;
    /**
     * Map tile shown in the view's top-left buffer cell; drawTile adds it to scanCol and scanRow.
     */
    public int viewTileX;
    public int viewTileY;
    // Screen placement of the buffer parts
    private int xbufpos;
    private int xbufpos2;
    private int ybufpos;
    private int ybufpos2;
    private int xbuflen;
    private int xbuflen2;
    private int ybuflen;
    private int ybuflen2;
    /**
     * Offset between the two horizontal parts, 0..200; ywrap is the vertical one times 200,
     * 0..43200.
     */
    private int xwrap;
    private int ywrap;
    // Tiles already drawn of the new edge row/column
    private int scrollrowL;
    private int scrollrowR;
    private int scrollcolL;
    private int scrollcolR;
    // Pixel offset within the current tile
    private int scrollrowU;
    /**
     * Signed pixel offset into the current tile; its sign tells whether the pending edge is for
     * leftward/upward or rightward/downward motion.
     */
    private int scrollcolU;
    // Circular buffer positions
    private int buftilerow;
    private int buftilecol;
    private int leftbuftilecol;
    private int toptilerow;
    /**
     * Scratch values of the scroll methods; the constructor also uses tileCol.
     */
    private int tileRow;
    private int tileCol;
    // View-relative map tile to draw
    public byte scanCol;
    public byte scanRow;
    // Buffer cell to draw into
    int destCol;
    /**
     * Set in tile units before drawTile, which turns them into pixels.
     */
    int destRow;

    /**
     * Fixed by initView; setCellTile adds them to a pixel position before taking it modulo 200 and
     * 216.
     */
    int bufferOffsetX;
    int bufferOffsetY;
    /**
     * drawTile and setCellTile clip it to one 8x8 cell before each draw.
     */
    static Graphics bufferGraphics;
    static Image bufferImage = null;
}
