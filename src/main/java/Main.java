import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private Display display = Display.getDisplay(this);
    private GameCanvas canvas = new GameCanvas(this, display);
    private Thread thread = new Thread(canvas);

    public Main() {
        thread.start();
    }

    protected void startApp() {
        // A restore after pauseApp finds the canvas still current; setting it again would hide it.
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

}
