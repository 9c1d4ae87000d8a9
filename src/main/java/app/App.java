/*
 * A MIDlet that starts the shared game loop once, loads saved settings from the CONFIG record and
 * builds the viewport and game screen, showing the viewport first. The static fields are shared
 * state read by every static method here. newGame saves these settings, resets the camera and
 * rebuilds the player groups, then flattens their pieces into one item list. restart
 * re-initialises the game screen and makes it the scene. The other static methods support this
 * flow: clamping, random numbers, menu music and wrapping text from a string or resource into
 * lines of a given pixel width.
 */
package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import unnamed.BattleController;
import unnamed.BitmapFont;
import unnamed.BoardView;
import unnamed.Celebration;
import unnamed.GameLoop;
import unnamed.GameScreen;
import unnamed.Lookup;
import unnamed.Mover;
import unnamed.Viewport;

public class App
extends MIDlet
{
    /**
     * Built once in init; newGame and restart both work on this same instance.
     */
    public static GameScreen game;
    public static Viewport display;
    /**
     * seatModes[i] and pieceStyles[i] configure slot i in newGame, and a mode of 0 or less leaves
     * that slot empty. Both arrays hold four entries, matching the CONFIG record.
     */
    public static byte[] seatModes = {1, 2, 2, 2};
    public static byte[] pieceStyles = {0, 2, 1, 3};
    public static int soundLevel;
    public static int level;
    /**
     * Player handle returned by loadMedia, reused across playMusic calls; null while no music is
     * loaded.
     */
    private static Object music;

    /**
     * Seeded from the clock, so randomInt gives a different sequence each run.
     */
    private static Random random = new Random(System.currentTimeMillis());

    public final void init() {
        try {
            // Later calls to init find the loop already running and change nothing, so settings
            // are loaded and screens built only once.
            if (GameLoop.instance == null) {
                GameLoop.start(this);
                GameLoop.instance.frameDelayMillis = 61L;

                try {
                    // CONFIG record 0 layout: byte 0 level, 1 sound level, 2-5 seat modes, 6-9
                    // piece styles, the same order saveConfig writes. A missing or short record is
                    // swallowed; fields read before the failure keep the loaded values and the
                    // rest keep their defaults.
                    byte data[][] = GameLoop.readRecords("CONFIG");
                    level = data[0][0];
                    soundLevel = data[0][1];
                    seatModes[0] = data[0][2];
                    seatModes[1] = data[0][3];
                    seatModes[2] = data[0][4];
                    seatModes[3] = data[0][5];
                    pieceStyles[0] = data[0][6];
                    pieceStyles[1] = data[0][7];
                    pieceStyles[2] = data[0][8];
                    pieceStyles[3] = data[0][9];
                } catch (Exception ex) {
                }

                // The viewport becomes the scene here; the game screen is built now but is only
                // shown when restart sets it as the scene.
                display = new Viewport();
                game = new GameScreen();
                GameLoop.instance.setScene(display);
            }
        } catch (Exception exception) {}
    }

    /**
     * Persists the settings, resets the camera, then rebuilds the groups and the flat item list
     * from seatModes and pieceStyles.
     */
    public static void newGame() {
        // Saving first means the seat and style choices this game is built from are persisted even
        // if the rest of setup fails.
        App.saveConfig();

        GameScreen world = App.game;
        int itemCounter = 0;

        world.view.scrollTo(world.camX, world.camY);

        {
            // The camera is reset to the origin and sized to the display, with its centre at half
            // each side: a 240x320 display gives centre 120,160.
            BoardView camera = world.view;
            int width = GameLoop.displayWidth();
            int height = GameLoop.displayHeight();
            camera.scrollX = 0;
            camera.scrollY = 0;
            camera.viewWidth = (short) width;
            camera.viewHeight = (short) height;
            camera.centerX = (short) (camera.viewWidth >> 1);
            camera.centerY = (short) (camera.viewHeight >> 1);
        }

        System.gc();
        // Columns 4 to 6 of every row in slotTable are zeroed so no values from a previous game
        // carry over.
        for (int cursor = 0; cursor < world.slotTable.length; ++cursor) {
            world.slotTable[cursor][4] = 0;
            world.slotTable[cursor][5] = 0;
            world.slotTable[cursor][6] = 0;
        }
        world.slots = new byte[4];
        world.groupCount = 0;
        world.groups = new BattleController[4];
        // Slot i uses seatModes[i] and pieceStyles[i]. slots[i] gets the index of its group, or -1
        // when disabled. Groups are packed: seatModes {1,0,2,2} give slots {0,-1,1,2} and
        // groupCount 3.
        if (seatModes[0] > 0) {
            world.slots[0] = (byte) world.groupCount;
            world.groups[world.groupCount++] = new BattleController();
            world.groups[world.groupCount - 1].init(world, seatModes[0], 0, 3, pieceStyles[0]);
        } else {
            world.slots[0] = -1;
        }
        if (seatModes[1] > 0) {
            world.slots[1] = (byte) world.groupCount;
            world.groups[world.groupCount++] = new BattleController();
            world.groups[world.groupCount - 1].init(world, seatModes[1], 1, 3, pieceStyles[1]);
        } else {
            world.slots[1] = -1;
        }
        if (seatModes[2] > 0) {
            world.slots[2] = (byte) world.groupCount;
            world.groups[world.groupCount++] = new BattleController();
            world.groups[world.groupCount - 1].init(world, seatModes[2], 2, 3, pieceStyles[2]);
        } else {
            world.slots[2] = -1;
        }
        if (seatModes[3] > 0) {
            world.slots[3] = (byte) world.groupCount;
            world.groups[world.groupCount++] = new BattleController();
            world.groups[world.groupCount - 1].init(world, seatModes[3], 3, 3, pieceStyles[3]);
        } else {
            world.slots[3] = -1;
        }
        // Picks the starting group from the clock. At least one seat must be enabled: with none,
        // groupCount is 0 and the modulo throws ArithmeticException.
        world.activeIndex = (int) (System.currentTimeMillis() % (long) world.groupCount);
        world.groups[world.activeIndex].state = 6;
        world.state = 1;


        // Clears the key state so keys held before the new game do not count as input in it.
        GameLoop.instance.keyState = 0;

        world.itemCount = (byte) (world.groupCount * BattleController.slotCount);
        world.items = new Mover[world.itemCount];
        // Indexed as seat*4 + piece, so it assumes slotCount is at most 4. With seats {1,0,2,2}
        // and slotCount 4, seat 2 piece 1 is index 9 and maps to item 5, because seat 1 is
        // skipped. Entries for disabled seats stay 0.
        world.slotToItem = new byte[16];
        for (int cursor = 0; cursor < 4; ++cursor) {
            if (world.slots[cursor] < 0) continue;
            for (int subCursor = 0; subCursor < BattleController.slotCount; ++subCursor) {
                world.slotToItem[(cursor << 2) + subCursor] = (byte) itemCounter;
                // items holds the same Mover objects as the groups' slots arrays, not copies.
                world.items[itemCounter++] = world.groups[world.slots[cursor]].slots[subCursor];
            }
        }

        world.dice = new Celebration();
        world.hud = new Lookup();
    }

    public static void restart() {
        // The game screen must be re-initialised before it becomes the scene.
        game.init();
        GameLoop.instance.setScene(game);
    }

    /**
     * level and soundLevel are narrowed to byte, so values outside -128..127 do not survive a save
     * and reload.
     */
    public static void saveConfig() {
        // The byte order matches the one init reads back.
        byte data[][] = new byte[1][10];
        data[0][0] = (byte) level;
        data[0][1] = (byte) soundLevel;
        data[0][2] = seatModes[0];
        data[0][3] = seatModes[1];
        data[0][4] = seatModes[2];
        data[0][5] = seatModes[3];
        data[0][6] = pieceStyles[0];
        data[0][7] = pieceStyles[1];
        data[0][8] = pieceStyles[2];
        data[0][9] = pieceStyles[3];
        GameLoop.writeRecords("CONFIG", data);
    }

    public final void shutdown() {
        // Stops the loop, then blocks the calling thread until the loop thread has finished.
        GameLoop.instance.stop(false);
        try {
            if (GameLoop.instance.thread.isAlive())
                GameLoop.instance.thread.join();
        } catch (Exception exception) {
        }
    }

    /**
     * Counts every non-zero mode, so a negative mode counts as taken here, while newGame treats it
     * as empty: {1,0,2,-1} gives 3 here but only 2 groups there.
     */
    public static int countTakenSeats() {
        int n = 0;
        for (int cnt = 0; cnt < 4; ++cnt) {
            if (App.seatModes[cnt] == 0) continue;
            ++n;
        }
        return n;
    }

    public static void playMusic(int level) {
        // Any player already loaded is closed before the new level is applied.
        if (App.music != null)
            GameLoop.closePlayer(App.music);
        // The resource is loaded only once and then reused. The volume is level*33, so level 3
        // gives 99. A level of 0 or less releases the player and clears the handle.
        if (level > 0) {
            if (App.music == null)
                App.music = GameLoop.instance.loadMedia("/menu.mid", "audio/midi");
            if (App.music == null) return;
            GameLoop.closeQuietly(App.music);
            GameLoop.startPlayback(App.music, -1);
            GameLoop.setVolume(App.music, level * 33);
        } else if (App.music != null) {
            GameLoop.instance.releaseMedia(App.music);
            App.music = null;
        }
    }

    /**
     * Reversed bounds are swapped first: clamp(-3, 10, 0) gives 0 and clamp(5, 10, 0) gives 5.
     */
    public static int clamp(int value, int minClamp, int maxClamp) {
        if (minClamp > maxClamp) {
            int tmp = minClamp;
            minClamp = maxClamp;
            maxClamp = tmp;
        }
        if (value < minClamp) value = minClamp;
        if (value > maxClamp) value = maxClamp;
        return value;
    }

    public static int randomInt(int bound) {
        // Masking off the sign bit makes the result lie in 0..bound-1. A bound of 0 throws
        // ArithmeticException.
        return (App.random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /**
     * Reads from text when it is non-null, otherwise from the resource. A line breaks at its last
     * space or newline once the next character would exceed width. A width of 0 skips measuring,
     * so only newlines split lines. Returns null when the resource read fails with anything other
     * than end of file.
     */
    public static String[] wrapText(String resourcePath, BitmapFont font, int width, String text) {
        Vector lines = new Vector();
        boolean wide = false;
        int lineLen = 0;
        int lineWidth = 0;
        DataInputStream input = null;
        InputStream stream = null;
        String[] result = null;
        char[] chars = new char[256];
        if (resourcePath != null)
            stream = GameLoop.instance.getClass().getResourceAsStream(resourcePath);
        int textIndex = 1;
        char currentChar = ' ';
        int lastBreak = 0;
        // A non-null text takes priority over the resource and must hold at least one character,
        // because charAt(0) is read here.
        if (stream == null || text != null) {
            currentChar = text.charAt(0);
        } else {
            input = new DataInputStream(stream);
            try {
                int firstByte = input.readByte() & 0xFF;
                // 0xFE marks a file of two-byte chars
                if (firstByte == 254) {
                    // The byte after the marker is skipped; after that, each character is read
                    // with readChar as a big-endian two-byte value.
                    input.readByte();
                    wide = true;
                    currentChar = input.readChar();
                } else {
                    currentChar = (char) firstByte;
                }
            } catch (Exception exception) {
            }
        }
        try {
            while (true) {
                boolean advance = true;
                chars[lineLen] = currentChar;
                // lastBreak records where the latest space or newline sits in the current line, so
                // a wrap can split there.
                if (currentChar == ' ' || currentChar == '\n') {
                    lastBreak = lineLen;
                }
                int charWidth = width != 0 ? font.charWidth(currentChar) : 0;
                // Reached on a newline, or when the character would overflow the width.
                if (currentChar == '\n' || lineWidth + charWidth > width) {
                    // Moves the text after the break to the start of a new line and re-measures
                    // it. The current character was stored but not counted, so it is processed
                    // again against the shorter line.
                    if (width != 0 && lastBreak < lineLen) {
                        if (lastBreak > 0) {
                            lineWidth = 0;
                            lines.addElement(new String(chars, 0, lastBreak));
                            ++lastBreak;
                            int cursor = 0;
                            while (lastBreak < lineLen) {
                                chars[cursor] = chars[lastBreak];
                                lineWidth += font.charWidth(chars[lastBreak]);
                                ++lastBreak;
                                ++cursor;
                            }
                            lineLen = cursor;
                            lastBreak = 0;
                            advance = currentChar == '\n';
                        } else {
                            // There is no usable break point, so an over-wide word is kept whole
                            // and the line grows past width.
                            ++lineLen;
                            lineWidth += charWidth;
                        }
                    } else {
                        // Handles a newline and an overflowing space; in both cases lastBreak
                        // equals lineLen, so the whole line is emitted. An overflowing space is
                        // processed again on the empty line and then dropped by the check below.
                        lines.addElement(new String(chars, 0, lastBreak));
                        lineLen = 0;
                        lineWidth = 0;
                        lastBreak = 0;
                        advance = currentChar == '\n';
                    }
                } else if (currentChar != ' ' || lineLen != 0) {
                    ++lineLen;
                    lineWidth += charWidth;
                }
                if (!advance) continue;
                if (text == null) {
                    currentChar = wide ? input.readChar() : (char) (input.readByte() & 255);
                    continue;
                }
                currentChar = text.charAt(textIndex++);
            }
        }
        catch (EOFException exception) {
            // End of the resource: the unfinished line becomes the last entry.
            lines.addElement(new String(chars, 0, lineLen));
            result = new String[lines.size()];
            lines.copyInto(result);
        } catch (Exception exception) {
            // For a string, input ends when charAt runs past the end and throws, so the last line
            // is added here.
            if (text != null) {
                lines.addElement(new String(chars, 0, lineLen));
                result = new String[lines.size()];
                lines.copyInto(result);
            }
        }
        try {
            // On the string path input is null; the exception this throws is swallowed.
            input.close();
        } catch (Exception exception) {
        }
        lines.removeAllElements();
        return result;
    }
}
