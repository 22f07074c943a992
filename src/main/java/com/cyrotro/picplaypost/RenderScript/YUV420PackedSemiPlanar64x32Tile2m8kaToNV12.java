/*
 * Rebuilds a linear NV12 frame from a buffer that stores luma, then interleaved chroma, in tiles
 * that are 64 bytes wide and 32 lines high. The constructor runs buildGroups once. It maps every
 * source tile, in storage order, to the destination macroblock where the tile begins and to the
 * number of macroblocks it covers. convertToNV12 then reads the source strictly in sequence, one
 * 2048-byte tile per group, and writes each tile's lines at its group's macroblock position. Tiles
 * are paired across two tile rows in a zig-zag order, and a leftover single tile row is stored
 * left to right.
 */
package com.cyrotro.picplaypost.RenderScript;

/**
 * Converts frames stored as 64x32 tiled YUV420 semi-planar data into NV12.
 */
public final class YUV420PackedSemiPlanar64x32Tile2m8kaToNV12 {
    /** Position (in macroblocks) and size of one source tile in the destination frame. */
    static final class MbGroup {
        int start;
        int length;
        boolean partial;
    }

    /**
     * One entry per source tile, in the order the tiles appear in the source. buildGroups fills
     * them and convertToNV12 reads them with the same indices.
     */
    MbGroup[] lumaGroups;
    MbGroup[] chromaGroups;
    final int width;
    final int height;

    // Maps every source tile of both planes to the macroblocks it covers in the destination frame.
    void buildGroups(int width, int height) {
        // Padded width used to decide whether the last tile of a row is narrow. For width 1000 it
        // is 1024.
        int alignedWidth = alignUp(width, 128);
        alignUp(height, 32);
        alignUp(height >> 1, 32);
        // A luma tile is 64 pixels wide and 32 lines high. Width 1000 gives 16 tiles per row, and
        // height 720 gives 23 luma tile rows. The chroma plane has half as many lines, so its 360
        // lines give 12 chroma tile rows.
        int tilesPerRow = (width + 63) >> 6;
        int chromaTileRows = ((height / 2) + 31) >> 5;
        int remainingLuma = ((height + 31) >> 5) * tilesPerRow;
        int remainingChroma = chromaTileRows * tilesPerRow;
        // Macroblocks are 16x16 luma pixels, so width 1000 gives mbWidth 63 and height 720 gives
        // mbHeight 45. One luma tile row spans two macroblock rows, which is why lumaRowStep is
        // mbWidth times two.
        int mbWidth = (width + 15) >> 4;
        int mbHeight = (height + 15) >> 4;
        int lumaRowStep = mbWidth << 1;
        this.lumaGroups = new MbGroup[remainingLuma];
        this.chromaGroups = new MbGroup[remainingChroma];
        // Every entry is created up front because the walk below only assigns fields.
        for (int index = 0; index < this.lumaGroups.length; index++) {
            this.lumaGroups[index] = new MbGroup();
        }
        for (int index = 0; index < this.chromaGroups.length; index++) {
            this.chromaGroups[index] = new MbGroup();
        }
        MbGroup[] luma = this.lumaGroups;
        MbGroup[] chroma = this.chromaGroups;
        // groupIndex runs across all pairs of tile rows, so it always equals the number of groups
        // emitted so far.
        int tilesPerTwoRows = tilesPerRow << 1;
        int mbIndex = 0;
        int groupIndex = 0;
        // Each pair of tile rows is walked in tiled order, switching between the upper and the lower row.
        while (remainingLuma > 0) {
            if (remainingLuma >= tilesPerTwoRows) {
                int mb = mbIndex;
                int rowStart = mb;
                // state 1 emits a tile in the current row, state 2 in the lower row and state 3 in
                // the upper row. prevState records the row the walk came from, and phase counts
                // tiles within a four-tile group. upperTiles and lowerTiles count the tiles placed
                // in each row, which detects a row's last tile.
                int state = 1;
                int prevState = 0;
                int upperTiles = 0;
                int lowerTiles = 0;
                int phase = 0;
                for (int j = 0; j < tilesPerTwoRows; j++) {
                    // rowStart is reset at each four-tile boundary, so a row switch jumps one tile
                    // row from that group's first tile. Tracing the first pair gives upper 0,
                    // upper 1, lower 0, lower 1, lower 2, lower 3, upper 2, upper 3, upper 4, and
                    // so on. In macroblocks that is start 0, 4, then 2*mbWidth, 2*mbWidth+4,
                    // 2*mbWidth+8, 2*mbWidth+12, then 8, 12, 16.
                    if ((groupIndex & 3) == 0) {
                        rowStart = mb;
                    }
                    if (state == 1) {
                        // A tile is narrow when it is the last of its row and the 16-aligned width
                        // falls short of the padded width. Its length then keeps only the real
                        // macroblock columns, times two rows. For width 1000: (1024 - 1008) >> 4 =
                        // 1, so 4 - 1 = 3 columns and a length of 6.
                        boolean narrowTile = ((prevState == 3 && upperTiles + 1 >= tilesPerRow)
                                || (prevState == 2 && lowerTiles + 1 >= tilesPerRow))
                                && alignUp(width, 16) < alignedWidth;
                        luma[groupIndex].start = mb;
                        luma[groupIndex].length = narrowTile
                                ? (4 - ((alignedWidth - alignUp(width, 16)) >> 4)) << 1 : 8;
                        groupIndex++;
                        phase++;
                        // A narrow last tile that opens a group is emitted alone, and the walk
                        // moves straight to the other row.
                        if (narrowTile && phase == 1) {
                            if (prevState == 2) {
                                lowerTiles++;
                                mb = rowStart - lumaRowStep;
                                prevState = state;
                                state = 3;
                            } else if (prevState == 3) {
                                upperTiles++;
                                mb = rowStart + lumaRowStep;
                                prevState = state;
                                state = 2;
                            }
                        } else if (phase == 2) {
                            if (prevState == 0 || prevState == 3) {
                                upperTiles++;
                                mb = rowStart + lumaRowStep;
                                prevState = state;
                                state = 2;
                            } else if (prevState == 2) {
                                lowerTiles++;
                                mb = rowStart - lumaRowStep;
                                prevState = state;
                                state = 3;
                            }
                        } else if (phase == 4) {
                            if (prevState == 2) {
                                lowerTiles++;
                                mb += 4;
                            } else if (prevState == 3) {
                                upperTiles++;
                                mb += 4;
                            }
                        } else {
                            if (prevState == 0) {
                                upperTiles++;
                            } else if (prevState == 2) {
                                lowerTiles++;
                            } else if (prevState == 3) {
                                upperTiles++;
                            }
                            // Here the walk switches rows only once a row's tiles are used up.
                            // Otherwise the next tile is four macroblocks to the right.
                            if (lowerTiles >= tilesPerRow && prevState == 2) {
                                mb = rowStart - lumaRowStep;
                                prevState = state;
                                state = 3;
                            } else if (upperTiles >= tilesPerRow && prevState == 3) {
                                prevState = state;
                                mb = rowStart + lumaRowStep;
                                state = 2;
                            } else {
                                mb += 4;
                            }
                        }
                    } else if (state == 3) {
                        upperTiles++;
                        boolean narrowTile = upperTiles >= tilesPerRow && alignUp(width, 16) < alignedWidth;
                        luma[groupIndex].start = mb;
                        luma[groupIndex].length = narrowTile
                                ? (4 - ((alignedWidth - alignUp(width, 16)) >> 4)) << 1 : 8;
                        groupIndex++;
                        mb += 4;
                        phase++;
                        prevState = state;
                        state = 1;
                    } else if (state == 2) {
                        lowerTiles++;
                        boolean narrowTile = lowerTiles >= tilesPerRow && alignUp(width, 16) < alignedWidth;
                        luma[groupIndex].start = mb;
                        luma[groupIndex].length = narrowTile
                                ? (4 - ((alignedWidth - alignUp(width, 16)) >> 4)) << 1 : 8;
                        groupIndex++;
                        mb += 4;
                        phase++;
                        prevState = state;
                        state = 1;
                    }
                    phase &= 3;
                }
                // A pair of luma tile rows covers four macroblock rows.
                mbIndex += lumaRowStep << 1;
                remainingLuma -= tilesPerTwoRows;
            } else {
                // A last, unpaired tile row is stored linearly.
                int rows = mbHeight - groupIndex / tilesPerRow * 2;
                int column = 0;
                boolean narrowTile = false;
                while (column < tilesPerRow) {
                    luma[groupIndex].start = mbIndex;
                    luma[groupIndex].partial = true;
                    if (++column == tilesPerRow) {
                        narrowTile = alignUp(width, 16) < alignedWidth;
                    }
                    luma[groupIndex].length = narrowTile
                            ? (4 - ((alignedWidth - alignUp(width, 16)) >> 4)) * rows : rows * 4;
                    groupIndex++;
                    mbIndex += 4;
                }
                remainingLuma -= tilesPerRow;
            }
        }
        // A chroma tile's 32 lines match 64 luma lines, which is four macroblock rows. So the
        // chroma row step and full length (16 = 4 columns by 4 rows) are double the luma ones,
        // while start indices stay in luma macroblock units. The walk otherwise follows the luma
        // walk step for step.
        int chromaRowStep = mbWidth << 2;
        int chromaMbIndex = 0;
        int chromaGroupIndex = 0;
        while (remainingChroma > 0) {
            if (remainingChroma >= tilesPerTwoRows) {
                int mb = chromaMbIndex;
                int rowStart = mb;
                int state = 1;
                int prevState = 0;
                int upperTiles = 0;
                int lowerTiles = 0;
                int phase = 0;
                for (int j = 0; j < tilesPerTwoRows; j++) {
                    if ((chromaGroupIndex & 3) == 0) {
                        rowStart = mb;
                    }
                    if (state == 1) {
                        boolean narrowTile = ((prevState == 3 && upperTiles + 1 >= tilesPerRow)
                                || (prevState == 2 && lowerTiles + 1 >= tilesPerRow))
                                && alignUp(width, 16) < alignedWidth;
                        chroma[chromaGroupIndex].start = mb;
                        chroma[chromaGroupIndex].length = narrowTile
                                ? (4 - ((alignedWidth - alignUp(width, 16)) >> 4)) << 2 : 16;
                        chromaGroupIndex++;
                        phase++;
                        if (narrowTile && phase == 1) {
                            if (prevState == 2) {
                                lowerTiles++;
                                mb = rowStart - chromaRowStep;
                                prevState = state;
                                state = 3;
                            } else if (prevState == 3) {
                                upperTiles++;
                                mb = rowStart + chromaRowStep;
                                prevState = state;
                                state = 2;
                            }
                        } else if (phase == 2) {
                            if (prevState == 0 || prevState == 3) {
                                upperTiles++;
                                mb = rowStart + chromaRowStep;
                                prevState = state;
                                state = 2;
                            } else if (prevState == 2) {
                                lowerTiles++;
                                mb = rowStart - chromaRowStep;
                                prevState = state;
                                state = 3;
                            }
                        } else if (phase == 4) {
                            if (prevState == 2) {
                                lowerTiles++;
                                mb += 4;
                            } else if (prevState == 3) {
                                upperTiles++;
                                mb += 4;
                            }
                        } else {
                            if (prevState == 0) {
                                upperTiles++;
                            } else if (prevState == 2) {
                                lowerTiles++;
                            } else if (prevState == 3) {
                                upperTiles++;
                            }
                            if (lowerTiles >= tilesPerRow && prevState == 2) {
                                mb = rowStart - chromaRowStep;
                                prevState = state;
                                state = 3;
                            } else if (upperTiles >= tilesPerRow && prevState == 3) {
                                mb = rowStart + chromaRowStep;
                                prevState = state;
                                state = 2;
                            } else {
                                mb += 4;
                            }
                        }
                    } else if (state == 3) {
                        boolean narrowTile = ++upperTiles >= tilesPerRow && alignUp(width, 16) < alignedWidth;
                        chroma[chromaGroupIndex].start = mb;
                        chroma[chromaGroupIndex].length = narrowTile
                                ? (4 - ((alignedWidth - alignUp(width, 16)) >> 4)) << 2 : 16;
                        chromaGroupIndex++;
                        mb += 4;
                        phase++;
                        prevState = state;
                        state = 1;
                    } else if (state == 2) {
                        boolean narrowTile = ++lowerTiles >= tilesPerRow && alignUp(width, 16) < alignedWidth;
                        chroma[chromaGroupIndex].start = mb;
                        chroma[chromaGroupIndex].length = narrowTile
                                ? (4 - ((alignedWidth - alignUp(width, 16)) >> 4)) << 2 : 16;
                        chromaGroupIndex++;
                        mb += 4;
                        phase++;
                        prevState = state;
                        state = 1;
                    }
                    phase &= 3;
                }
                chromaMbIndex += chromaRowStep << 1;
                remainingChroma -= tilesPerTwoRows;
            } else {
                // Each chroma tile row spans four macroblock rows. For height 1080 (mbHeight 68,
                // 17 chroma tile rows), the last unpaired row keeps 68 - 16 * 4 = 4 rows.
                int rows = mbHeight - chromaGroupIndex / tilesPerRow * 4;
                int column = 0;
                boolean narrowTile = false;
                while (column < tilesPerRow) {
                    chroma[chromaGroupIndex].start = chromaMbIndex;
                    chroma[chromaGroupIndex].partial = true;
                    if (++column == tilesPerRow) {
                        narrowTile = alignUp(width, 16) < alignedWidth;
                    }
                    chroma[chromaGroupIndex].length = narrowTile
                            ? (4 - ((alignedWidth - alignUp(width, 16)) >> 4)) * rows : rows * 4;
                    chromaGroupIndex++;
                    chromaMbIndex += 4;
                }
                remainingChroma -= tilesPerRow;
            }
        }
    }

    /**
     * buildGroups reads its parameters rather than the fields, so it can run before width and
     * height are assigned.
     */
    public YUV420PackedSemiPlanar64x32Tile2m8kaToNV12(int width, int height) {
        buildGroups(width, height);
        this.width = width;
        this.height = height;
    }

    /**
     * src must hold the tiled luma plane, then the tiled chroma plane at chromaOffset. dst
     * receives width*height luma bytes followed by rows of interleaved chroma pairs, halfWidth
     * pairs per row.
     */
    public void convertToNV12(byte[] src, byte[] dst) {
        int stride = this.width;
        int halfWidth = this.width / 2;
        int alignedWidth = alignUp(this.width, 128);
        int alignedHeight = alignUp(this.height, 32);
        int alignedChromaHeight = alignUp(this.height >> 1, 32);
        // The chroma plane starts after the aligned luma plane.
        int chromaOffset = alignUp(alignedHeight * alignedWidth, 8192);
        alignUp(alignedWidth * alignedChromaHeight, 8192);
        int lumaSize = this.width * this.height;
        int tilesPerRow = (this.width + 63) >> 6;
        int tileRows = (this.height + 31) >> 5;
        int chromaTileRows = ((this.height / 2) + 31) >> 5;
        int lumaGroupCount = tileRows * tilesPerRow;
        int chromaGroupCount = chromaTileRows * tilesPerRow;
        int mbWidth = (this.width + 15) >> 4;
        int mbHeight = (this.height + 15) >> 4;
        MbGroup[] luma = this.lumaGroups;
        MbGroup[] chroma = this.chromaGroups;
        int srcOffset = 0;
        // Luma tiles are read back to back from offset 0 in group order, 64 bytes per line.
        for (int group = 0; group < lumaGroupCount; group++) {
            int mb = luma[group].start;
            int mbX = mb % mbWidth;
            int mbY = mb / mbWidth;
            int rows;
            if (luma[group].partial) {
                rows = mbHeight - group / tilesPerRow * 2;
            } else {
                rows = 2;
            }
            // Bytes per line are the group's macroblock columns times 16. That is 64 for a full
            // tile (8 / 2 * 16) and 48 for the narrow tile at width 1000 (6 / 2 * 16). The source
            // still advances a full 64 bytes per line.
            int copyLength = luma[group].length / rows << 4;
            for (int row = 0; row < rows; row++) {
                // Byte offset of the macroblock row's top-left pixel, since each macroblock row is
                // 16 lines of stride bytes.
                int dstOffset = (mbY * stride + mbX) << 4;
                for (int line = 0; line < 16; line++) {
                    System.arraycopy(src, srcOffset, dst, dstOffset + line * stride, copyLength);
                    srcOffset += 64;
                }
                mbY++;
            }
            // A tile with fewer than two rows still advances the source by a whole 2048-byte tile.
            if (rows < 2) {
                srcOffset += (2 - rows) * 64 * 16;
            }
        }
        // Chroma tiles are read in sequence from chromaOffset. Each macroblock row of a tile is 8
        // lines of 64 bytes, 512 bytes in all, and a full tile holds four such rows.
        for (int group = 0; group < chromaGroupCount; group++) {
            int mb = chroma[group].start;
            int mbX = mb % mbWidth;
            int mbY = mb / mbWidth;
            int rows;
            if (chroma[group].partial) {
                rows = mbHeight - group / tilesPerRow * 4;
            } else {
                rows = 4;
            }
            // columns is the number of macroblock columns in the tile. Each column supplies 16
            // bytes, eight interleaved chroma pairs, per line.
            int columns = chroma[group].length / rows;
            for (int row = 0; row < rows; row++) {
                int x = mbX;
                for (int column = 0; column < columns; column++) {
                    // blockOffset counts chroma pairs, with 8 lines per macroblock row and 8 pairs
                    // per macroblock column. Doubling it gives bytes, and adding lumaSize places
                    // it after the luma plane.
                    int blockOffset = (mbY * halfWidth + x) << 3;
                    for (int line = 0; line < 8; line++) {
                        int dstOffset = (blockOffset + line * halfWidth) * 2 + lumaSize;
                        int srcStart = chromaOffset + (column << 4) + (line << 6);
                        int pos = 0;
                        // The pairs are copied byte for byte, so each two-byte pair keeps its
                        // source order.
                        for (int k = 0; k < 16; k += 2) {
                            int target = dstOffset + k;
                            dst[target] = src[srcStart + pos++];
                            dst[target + 1] = src[srcStart + pos++];
                        }
                    }
                    x++;
                }
                // Only this running offset moves between macroblock rows. srcStart adds the column
                // and line offsets within the current 512-byte block.
                chromaOffset += 512;
                mbY++;
            }
            // Skips the unused rows of a partial tile so that the next tile starts at its
            // 2048-byte boundary.
            if (rows < 4) {
                chromaOffset += (4 - rows) * 64 * 8;
            }
        }
    }

    /**
     * Rounds value up to a multiple of alignment, which must be a power of two for the mask to
     * work. '&' binds more loosely than '-', so the mask applies to the whole sum: alignUp(1000,
     * 128) = 1127 & ~127 = 1024. Values near Integer.MAX_VALUE overflow.
     */
    static int alignUp(int value, int alignment) {
        return (value + alignment) - 1 & (~(alignment - 1));
    }
}
