/*
 * Ties the MIDlet lifecycle to one GameEngine canvas: starting shows it, pausing pauses it, and
 * destruction releases it and drops the reference.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet {

    private GameEngine canvas = new GameEngine(this);

    public MainMIDlet() {
        super();
        resumeRequest();
    }

    //#####################      COMANDOS DESDE EL SO       ##############################
    public final void pauseApp() {
        canvas.pause();//Pausa
        notifyPaused();
    }

    public final void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    /**
     * The engine is released before its reference is cleared, so its cleanup still runs on the
     * live object.
     */
    public final void destroyApp(boolean unconditional) {
        canvas.release();
        canvas = null;
        notifyDestroyed();
    }

}
