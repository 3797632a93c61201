/*
 * Stand-in for the phone maker's full-screen canvas, which no registry serves. It is a plain MIDP
 * Canvas that hands each key code to KEYPRESSED and KEYRELEASED, and nothing more.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected void keyPressed(int i) {
        KEYPRESSED(i);
    }

    protected void keyReleased(int i) {
        KEYRELEASED(i);
    }

    protected void KEYPRESSED(int i) {
    }

    protected void KEYRELEASED(int i) {
    }
}
