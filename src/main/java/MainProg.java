/*
 * Holds the shared display and the single instances of the canvas, login form and chat box in
 * static fields, and shows the canvas when the application starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MainProg extends MIDlet {
	public static Display display;
	public static GameCanvas gameCanvas;
	public static LoginForm loginForm;
	public static TextInputBox inputBox;

	public MainProg() {
		display = Display.getDisplay(this);
		// The canvas must be created first, because TextInputBox and LoginForm read
		// MainProg.gameCanvas in their field initializers.
		gameCanvas = new GameCanvas(this);
		inputBox = new TextInputBox(null, null, 30, TextField.ANY);
		loginForm = new LoginForm("神役注册");
	}

	public void startApp() {
		display.setCurrent(gameCanvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
	}

}
