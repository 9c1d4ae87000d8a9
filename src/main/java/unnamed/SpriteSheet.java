/*
 * Reads animation frames from a resource into Frame objects, four shorts per cell, in the layout
 * that start and applyFrame use. A missing resource leaves frames unchanged. load returns this, so
 * calls can be chained.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteSheet {

    public Frame[] frames;
    public FrameIndexMap remapper;

    public final SpriteSheet load(String path, FrameIndexMap map) throws IOException {
        this.remapper = map;
        InputStream in;
        if ((in = getClass().getResourceAsStream(path)) != null) {
            DataInputStream dIn = new DataInputStream(in);
            short frameCount = dIn.readShort();
            frames = new Frame[frameCount];
            for (int i = frameCount; i != 0; i--) {
                Frame frame = new Frame();
                frame.id = dIn.readShort();
                frame.loopStart = dIn.readByte();
                short cellCount;
                // A count of zero or less leaves cells null.
                if ((cellCount = dIn.readShort()) > 0) {
                    frame.cells = new short[cellCount << 2];
                    for (int j = 0, k = 0; j < cellCount; j++, k += 4) {
                        frame.cells[k] = dIn.readShort();
                        if (map != null) {
                            frame.cells[k] = (short) map.remap(frame.cells[k]);
                        }
                        frame.cells[k + 1] = dIn.readShort();
                        frame.cells[k + 2] = dIn.readShort();
                        byte b1 = dIn.readByte();
                        byte b2 = dIn.readByte();
                        // The first byte becomes the low byte (the delay) and the second the high
                        // byte (the draw flags). Example: bytes 5 and 1 give 0x0105.
                        frame.cells[k + 3] = (short) (b1 & 0xff | b2 << 8
                                & 0xff00);
                    }
                }
                frames[frameCount - i] = frame;
            }
            dIn.close();
        }
        return this;
    }

}
