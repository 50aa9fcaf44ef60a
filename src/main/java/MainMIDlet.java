/*
 * Entry point of the MIDP application: the constructor stores itself and builds one GemCanvas in
 * static fields, startApp shows that canvas, and exitApp ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {

    public static GemCanvas canvas;
    public static Display display;
    public static MIDlet midlet;

    public MainMIDlet() {
        MainMIDlet.midlet = this;
        canvas = new GemCanvas(this);
    }

    public void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void exitApp() {
        // destroyApp runs first so any cleanup there happens before notifyDestroyed.
        destroyApp(true);
        notifyDestroyed();
    }
}
