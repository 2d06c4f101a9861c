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
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

}
