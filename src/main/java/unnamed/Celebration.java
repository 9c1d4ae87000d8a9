/*
 * Draws a celebration animation whose timing comes from frame, which the caller sets; reset picks
 * a random roll and rewinds. Before frame 14 a three-layer group shakes. After that, a sprite
 * moves right in hops, and from frame 26 it stops and shows the roll.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

public final class Celebration {

    /**
     * Hop step of one thirtieth of the display width, set again by each constructor.
     */
    private static int spacing = 8;

    public FrameIndexMap sprites;

    public int roll;

    public int frame;

    private int flashCount;

    public int verticalOffset;

    public Celebration() {
        spacing = GameLoop.displayWidth() / 30;
    }

    public final void reset() {
        // roll is 1..6, so the sprite drawn at the end is 18..23.
        roll = App.randomInt(6) + 1;
        frame = 0;
        flashCount = 0;
    }

    public final void draw(Graphics g, int spriteIndex) {
        int baseY = GameLoop.displayHeight();
        // frame & 2 is 0 or 2, so the group switches between x 0 and -20 every two frames.
        int xOffset = -10 * (frame & 2);
        if (frame < 14) {
            sprites.draw(g, 0, xOffset, baseY, 0);
            sprites.draw(g, spriteIndex + 3, xOffset, baseY, 0);
            sprites.draw(g, 1, xOffset, baseY, 0);
        } else {
            sprites.draw(g, 0, 0, baseY, 0);
            sprites.draw(g, spriteIndex + 3, 0, baseY, 0);
            sprites.draw(g, 2, 0, baseY, 0);
            int step = frame - 14;
            int row = step / 5;
            if (frame >= 26) {
                step = 12;
                row = 5;
            }
            int cx = step * spacing;
            // подъём и спуск по параболе
            if (step > 4) {
                step -= 8;
            }
            // Example: frame 20 gives step 6, row 1, cx 6 * spacing; step becomes -2, so cy =
            // baseY + 4 * verticalOffset / 16. From frame 26, step 12 folds to 4 and cy is baseY +
            // verticalOffset.
            int cy = baseY + step * step * verticalOffset / 16;
            if (frame >= 26) {
                // Sprites 14, 15 and 16 show on the first three draws after landing.
                if (flashCount < 3) {
                    sprites.draw(g, 14 + flashCount, cx, cy, 0);
                    flashCount++;
                }
                sprites.draw(g, row + 7, cx, cy, 0);
                sprites.draw(g, roll + 17, cx, cy, 0);
            } else {
                sprites.draw(g, row + 7, cx, cy, 0);
            }
        }
    }

}
