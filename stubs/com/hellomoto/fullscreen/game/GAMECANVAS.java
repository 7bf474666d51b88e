/*
 * Stand-in for a handset maker's full-screen canvas, which no registry serves. It is a plain MIDP
 * GameCanvas that hands every key press and release to KEYPRESSED and KEYRELEASED; MainCanvas
 * overrides both.
 */
package com.hellomoto.fullscreen.game;

public abstract class GAMECANVAS extends javax.microedition.lcdui.game.GameCanvas {

    protected GAMECANVAS(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    public void KEYPRESSED(int keyCode) {
    }

    public void KEYRELEASED(int keyCode) {
    }
}
