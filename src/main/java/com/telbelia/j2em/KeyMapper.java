/*
 * Translates AWT key codes into device key codes through a map. The constructor fills the map with
 * 19 default pairs and bindKey adds or replaces entries. Each press or release becomes a KeyInput
 * event posted to EventQueue, with type 1 for a press and type 2 for a release. A key with no
 * mapping posts code 0.
 */
package com.telbelia.j2em;

import com.telbelia.j2em.events.EventQueue;
import com.telbelia.j2em.events.KeyInput;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;

import javax.microedition.lcdui.Canvas;
import javax.swing.KeyStroke;

/**
 * Class used to emulate keystrokes using an AWT KeyListener.
 */
public final class KeyMapper
implements KeyListener {

    /**
     * Entry i is paired with Canvas.KEY_CODES[i] in the constructor. The loop reads 19 entries, so
     * both arrays need at least that many.
     */
    private static int[] keyCodes = {KeyEvent.VK_NUMPAD0, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD2,
            KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD5,
            KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD8,
            KeyEvent.VK_NUMPAD9, KeyEvent.VK_UP, KeyEvent.VK_DOWN,
            KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_SPACE,
            KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE, KeyEvent.VK_MULTIPLY, KeyEvent.VK_PERIOD};
    /**
     * Maps an AWT key code to a device key code. A later mapping for the same key replaces the
     * earlier one, so bindKey can override a default.
     */
    private final HashMap codeMap;

    public KeyMapper() {
        DeviceConfig.enabled = false;
        codeMap = new HashMap();
        for(int i = 0; i < 19; i++) {
            this.mapCode(keyCodes[i], Canvas.KEY_CODES[i]);
        }
    }

    private int lookupCode(int key) {
        Integer code = (Integer) codeMap.get(key);
        if (code != null) {
            return code;
        }
        return 0;
    }

    private void mapCode(int keyCode, int deviceCode) {
        codeMap.put(keyCode, deviceCode);
    }

    /**
     * Only the key code of the parsed stroke is stored and any modifiers are dropped. A string
     * KeyStroke cannot parse throws IllegalArgumentException.
     */
    public final void bindKey(String keyStroke, String key) {
        KeyStroke stroke = KeyStroke.getKeyStroke(keyStroke);
        if (stroke == null) {
            throw new IllegalArgumentException("Unknown key stroke " + keyStroke);
        }
        mapCode(stroke.getKeyCode(), Canvas.getKeyCode(key));
    }

    @Override
    public final void keyTyped(KeyEvent keyEvent) {
    }

    @Override
    public final void keyPressed(KeyEvent keyEvent) {
        int code = lookupCode(keyEvent.getKeyCode());
        EventQueue.post(new KeyInput(1, code));
    }

    @Override
    public final void keyReleased(KeyEvent keyEvent) {
        int code = lookupCode(keyEvent.getKeyCode());
        EventQueue.post(new KeyInput(2, code));
    }
}
