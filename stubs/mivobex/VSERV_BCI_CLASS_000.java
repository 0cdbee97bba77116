// Stand-in for the Vserv ad SDK class of this name (an ad service): it shows no ad and
// hands straight on to the game, as the SDK does once its ad is closed.
package mivobex;

public class VSERV_BCI_CLASS_000 {
    private final MainPRG app;

    public VSERV_BCI_CLASS_000(MainPRG app) {
        this.app = app;
    }

    // Start: the first time creates the game, then shows it; a resume only shows it.
    public void showAtStart() {
        if (app.canvas == null) {
            app.VSERV_BCI_orgApp_Start_000();
        }
        app.VSERV_BCI_orgApp_Start_001();
    }

    public void showAtEnd() {
        app.notifyDestroyed();
    }
}
