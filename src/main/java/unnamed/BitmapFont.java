/*
 * Loads a bitmap font from a resource, with colours that can be swapped, and draws strings with
 * it. The constructor reads a header and passes the embedded atlas to readImage, which edits a PNG
 * palette before decoding. It then fills glyphData with one six-byte record per glyph, and
 * glyphIndex with each character's record offset. glyphWidth and drawString fold character codes
 * the same way: codes above 128 with a nonzero high byte become 256 plus their low byte.
 * drawString shifts the start point for the anchor, then clips and draws each glyph's cell out of
 * the single atlas image.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Decoded atlas images, grown one at a time by addPage; the constructor adds one.
     */
    private Image[] pages;

    private Image glyphImage;

    /**
     * Maps a folded character code to the byte offset of its record in glyphData; a code never
     * listed keeps 0 and so uses the first record.
     */
    private short[] glyphIndex;

    /**
     * Six bytes per glyph, with byte 0 as the type: 0 is plain, anything else is read as a
     * composite. It is sized for two records beyond glyphCount.
     */
    private byte[] glyphData;

    /**
     * Advance for ' ', used alone without letterSpacing.
     */
    private byte spaceWidth;

    /**
     * Extra gap added after every non-space glyph.
     */
    private byte letterSpacing;

    /**
     * Palette rows in the last image read; readImage clamps the requested row to it.
     */
    private byte rowCount;

    /**
     * Set by the constructor and used by drawString for vertical anchoring.
     */
    public int lineHeight;

    /**
     * Selects palette row 0.
     */
    public BitmapFont(String path) {
        this(path, 0, true);
    }

    /**
     * With isPage set, page picks a palette row; otherwise readImage writes page into the palette
     * as a 24-bit colour.
     */
    public BitmapFont(String path, int page, boolean isPage) {
        this(GameLoop.instance.getClass().getResourceAsStream(path), page,
                isPage);
    }

    /**
     * Any exception during parsing is swallowed, and the fields set so far are kept. A leading
     * byte other than 2 returns before any field is set.
     */
    private BitmapFont(InputStream is, int page, boolean isPage) {
        try {
            DataInputStream dis = new DataInputStream(is);
            if (2 != dis.readByte()) {
                return;
            }
            dis.readByte();
            // The atlas block has a length prefix, so readImage gets exactly its bytes.
            byte[] buffer = new byte[dis.readInt()];
            dis.readFully(buffer);
            glyphImage = readImage(new ByteArrayInputStream(buffer),
                    page, isPage);
            addPage(glyphImage);
            spaceWidth = dis.readByte();
            letterSpacing = dis.readByte();
            short glyphCount = dis.readShort();
            byte nonExGlyphCount = dis.readByte();
            byte exGlyphCount = dis.readByte();
            // Glyphs from scanPortion onward are extended. Example: 100 glyphs, exGlyphCount 20
            // and a positive nonExGlyphCount give scanPortion 80, so glyphs 80..99 move up to
            // codes 256 and above.
            int scanPortion;
            if (nonExGlyphCount > 0) {
                scanPortion = glyphCount - exGlyphCount;
            } else {
                scanPortion = glyphCount;
            }
            glyphData = new byte[(glyphCount + 2) * 6];
            // Extended glyphs exist only when both counts are positive, so only then is the
            // 512-entry index needed.
            if (nonExGlyphCount <= 0 || exGlyphCount <= 0) {
                glyphIndex = new short[256];
            } else {
                glyphIndex = new short[512];
            }
            lineHeight = 0;
            for (int i = 0; i < glyphCount; i++) {
                int put = i * 6;
                int ch = dis.readByte() & 0xFF;
                if (i >= scanPortion) {
                    // In the extended range, code 0xC7 goes to slot 31 instead of 256 + 0xC7.
                    if (ch == 0xC7) {
                        ch = 31;
                    } else {
                        ch += 256;
                    }
                }
                glyphData[put] = dis.readByte();
                // Type 0, a plain glyph: bytes 1-2 are its position in the image, 3 the y offset,
                // 4 the height, 5 the width. lineHeight is the largest y offset plus height.
                if (glyphData[put] == 0) {
                    glyphData[put + 1] = dis.readByte();// x1
                    glyphData[put + 2] = dis.readByte();// y1
                    glyphData[put + 5] = dis.readByte();// w
                    glyphData[put + 4] = dis.readByte();// h
                    glyphData[put + 3] = dis.readByte();
                    if (glyphData[put + 3] + glyphData[put + 4] > lineHeight) {
                        lineHeight = glyphData[put + 3] + glyphData[put + 4];
                    }
                } else {
                    glyphData[put + 1] = dis.readByte();
                    glyphData[put + 2] = dis.readByte();
                    glyphData[put + 3] = dis.readByte();
                    glyphData[put + 4] = dis.readByte();
                }
                // A later glyph with the same code overwrites the earlier entry.
                glyphIndex[ch] = (short) put;
            }
            // This runs after every record is indexed, so a type 1 glyph gets its base glyph's
            // width whatever order the records were stored in.
            for (int i = 0; i < glyphCount; i++) {
                int put = i * 6;
                int ch;
                if ((glyphData[put] == 1)
                        && (ch = glyphData[put + 1] & 0xFF) >= 0
                        && ch <= glyphIndex.length) {
                    glyphData[put + 5] = glyphData[glyphIndex[ch] + 5];
                }
            }
            dis.close();
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the existing pages into an array one longer and appends dat; on the first call pages
     * is null and the loop does not run.
     */
    private void addPage(Image dat) {
        int put = pages == null ? 1 : pages.length + 1;
        Image[] dst = new Image[put];
        for (int i = put - 2; i >= 0; --i) {
            dst[i] = pages[i];
        }
        dst[put - 1] = dat;
        pages = dst;
    }

    /**
     * Returns the decoded image, or null if any exception occurs.
     */
    private Image readImage(InputStream is, int page, boolean isPage) {
        Image image = null;
        try {
            DataInputStream dis = new DataInputStream(is);
            rowCount = dis.readByte();
            if (page >= rowCount && isPage) {
                page = rowCount - 1;
            }
            // Bytes per palette row: three per colour, so 4 colours make 12-byte rows.
            int rowSize = dis.readByte() * 3;
            byte[] palette = new byte[rowSize * rowCount];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = dis.readByte();
            }
            dis.readByte();
            byte[] pngBuffer = new byte[dis.readInt()];
            // Reads straight from is. DataInputStream does no buffering, so this continues where
            // dis stopped.
            GameLoop.readFully(is, pngBuffer, 0, pngBuffer.length);
            // patch the PLTE chunk with the selected palette row, then fix its CRC
            if (isPage) {
                // Offset 41 is the data of the chunk that follows the 8-byte signature and the
                // 25-byte IHDR chunk, after that chunk's 4 length bytes and 4 type bytes. Row page
                // starts at page * rowSize in palette.
                for (int i = 0, n = 41, src = page * rowSize; i < rowSize; i++) {
                    pngBuffer[n++] = palette[src++];
                }
            } else {
                // Bytes 44..46 are the second RGB entry of that chunk. Example: page 0xFF8000
                // writes 0xFF, 0x80, 0x00.
                pngBuffer[44] = (byte) (page >> 16);
                pngBuffer[45] = (byte) (page >> 8);
                pngBuffer[46] = (byte) page;
            }
            // The checksum covers the 4 type bytes plus chunkLength data bytes from offset 37 and
            // is stored straight after them, where PNG expects each chunk's CRC.
            int chunkLength = GameLoop.readInt(pngBuffer, 33);
            int crc = Checksum.compute(pngBuffer, 37,
                    chunkLength + 4);
            GameLoop.writeIntBigEndian(crc, pngBuffer, chunkLength + 4 + 37);
            image = Image.createImage(pngBuffer, 0, pngBuffer.length);
            dis.close();
        } catch (Exception ignored) {
        }
        return image;
    }

    /**
     * A composite advances by its base glyph's width. The code is folded as drawString folds it.
     */
    private int glyphWidth(char ch) {
        // Example: U+0107 becomes 7 + 256 = 263. Such codes need the 512-entry index.
        if (ch > 128 && (ch & 0xFF00) != 0) {
            ch = (char) ((ch & 0xFF) + 256);
        }
        if (glyphData[glyphIndex[ch]] == 0) {
            return glyphData[glyphIndex[ch] + 5] + letterSpacing;
        }
        return glyphData[glyphIndex[glyphData[glyphIndex[ch] + 1] & 0xFF] + 5]
                + letterSpacing;
    }

    /**
     * Space skips the glyph tables and advances by spaceWidth alone, with no letterSpacing.
     */
    private int advanceOf(char ch) {
        if (ch == ' ') {
            return spaceWidth;
        }
        return glyphWidth(ch);
    }

    public final int charWidth(char ch) {
        return advanceOf(ch);
    }

    /**
     * The low nibble of anchor, times half the string width, is taken off x: 0 keeps x as the left
     * edge, 1 centres, 2 right-aligns. Example: width 41 with anchor 2 moves x by 20 * 2 = 40. The
     * high nibble does the same to y with lineHeight. Returns the total advance.
     */
    public final int drawString(Graphics g, String text, int x, int y,
            int anchor) {
        int width = 0;
        if ((anchor & 0xF) != 0) {
            for (int i = 0, n = text.length(); n != 0; n--, i++) {
                width += advanceOf(text.charAt(i));
            }
            x -= (width >> 1) * (anchor & 0xF);
        }
        if ((anchor & 0xF0) != 0) {
            y -= (lineHeight >> 1) * (anchor >> 4 & 0xF);
        }
        // The caller's clip is saved because each glyph narrows it; it is reset before every glyph
        // and at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int startX = x;
        int ch;
        int glyphIndexItem;
        for (int i = 0, n = text.length(); n != 0; n--, i++) {
            // Same folding as glyphWidth, so the width measured for anchoring matches the width
            // drawn.
            if ((ch = text.charAt(i)) > 128 && (ch & 0xFF00) != 0) {
                ch = (ch & 0xFF) + 256;
            }
            switch (ch) {
                // space
                case ' ':
                    x += spaceWidth;
                    break;
                default: {
                    glyphIndexItem = glyphIndex[ch];
                    if (glyphData[glyphIndexItem] == 0) {
                        g.setClip(clipX, clipY, clipW, clipH);
                        // Clips to the glyph's box at the pen, then draws the whole atlas shifted
                        // so the glyph's source corner lands there; only that cell shows.
                        g.clipRect(x, y + glyphData[glyphIndexItem + 3], glyphData[glyphIndexItem + 5], glyphData[glyphIndexItem + 4]);
                        g.drawImage(glyphImage, x - (glyphData[glyphIndexItem + 1] & 0xFF), y + glyphData[glyphIndexItem + 3] - (glyphData[glyphIndexItem + 2] & 0xFF), 0);
                        x += glyphData[glyphIndexItem + 5] + letterSpacing;
                        break;
                    }
                    // composite glyph: base glyph with an optional accent
                    int baseItem = glyphIndex[glyphData[glyphIndexItem + 1] & 0xFF];
                    // The base glyph is drawn the same way as a plain one.
                    g.setClip(clipX, clipY, clipW, clipH);
                    g.clipRect(x, y + glyphData[baseItem + 3], glyphData[baseItem + 5], glyphData[baseItem + 4]);
                    g.drawImage(glyphImage, x - (glyphData[baseItem + 1] & 0xFF), y + glyphData[baseItem + 3] - (glyphData[baseItem + 2] & 0xFF), 0);
                    // Accent offsets are added to the pen position, then the accent's own y offset
                    // applies.
                    if (glyphData[glyphIndexItem + 2] != 0) {
                        int accentItem = glyphIndex[glyphData[glyphIndexItem + 2] & 0xFF];
                        int accentX = x + glyphData[glyphIndexItem + 3];
                        int accentY = y + glyphData[glyphIndexItem + 4];
                        g.setClip(clipX, clipY, clipW, clipH);
                        g.clipRect(accentX, accentY + glyphData[accentItem + 3], glyphData[accentItem + 5], glyphData[accentItem + 4]);
                        g.drawImage(glyphImage, accentX - (glyphData[accentItem + 1] & 0xFF), accentY + glyphData[accentItem + 3] - (glyphData[accentItem + 2] & 0xFF), 0);
                    }
                    // The pen advances by the base glyph's width; the accent adds nothing.
                    x += glyphData[baseItem + 5] + letterSpacing;
                    break;
                }
            }
        }
        // Restores the caller's clip.
        g.setClip(clipX, clipY, clipW, clipH);
        return x - startX;
    }

    /**
     * Drops the images and tables; drawing after this fails.
     */
    public final void release() {
        if (pages != null) {
            for (int i = pages.length - 1; i >= 0; i--) {
                pages[i] = null;
            }
            pages = null;
        }
        glyphImage = null;
        glyphIndex = null;
        glyphData = null;
        System.gc();
    }

}
