/*
 * Starts the game once: the first startApp stores this MIDlet in instance and starts a MainCanvas
 * runner; later calls do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    static CMIDlet instance;

    public void startApp() {
        if (instance == null) {
            instance = this;
            new MainCanvas().startRunner();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
