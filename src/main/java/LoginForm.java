/*
 * Builds the login form: a username field and a masked password field prefilled from the
 * credentials stored by the game canvas, plus three commands. Whichever command is chosen, the
 * listener first saves the typed values back to the canvas and sets the network client's server
 * address. It then asks the canvas to send the request code tied to that command.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// 网络界面
public final class LoginForm extends Form {

	public TextField usernameField;	// 用户名输入框
	public TextField passwordField;	// 密码输入框

	public Command loginCommand;		// 登陆命令
	public Command registerCommand;	// 注册命令
	public Command passCommand;		// 黄金通行证命令
	// 用户账号及密码
	public String[] savedCredentials = MainProg.gameCanvas.loadCredentials();

	public LoginForm(String title) {
		super(title);
		// Both fields accept at most 10 characters, so a longer stored value would not fit the
		// field.
		usernameField = new TextField("用户名：", savedCredentials[0], 10, TextField.ANY);
		passwordField = new TextField("密码：", savedCredentials[1], 10, TextField.ANY);
		// setConstraints replaces ANY with PASSWORD, so the typed characters are masked.
		passwordField.setConstraints(TextField.PASSWORD);
		loginCommand = new Command("登陆", Command.OK, 1);
		registerCommand = new Command("注册", Command.OK, 1);
		passCommand = new Command("黄金通行证", Command.OK, 1);
		append(usernameField);
		append(passwordField);
		addCommand(loginCommand);
		addCommand(registerCommand);
		addCommand(passCommand);

		setCommandListener(new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				// Runs for every command, so the current field contents are stored even when the
				// request goes on to fail.
				savedCredentials[0] = usernameField.getString();
				savedCredentials[1] = passwordField.getString();
				MainProg.gameCanvas.setCredentials(savedCredentials[0], savedCredentials[1]);
				// 服务器地址，可由系统属性 server.address 指定
				String address = System.getProperty("server.address");
				// The system property takes precedence; when it is absent, a fixed host and port
				// are used.
				MainProg.gameCanvas.networkClient.serverAddress = address != null ? address : "203.0.113.1:7777";
				// Only these three commands are added, so exactly one request is sent: 1 for
				// register, 2 for login and 101 for the pass command.
				if (command == registerCommand)
					MainProg.gameCanvas.sendRequest((short) 1);
				if (command == loginCommand)
					MainProg.gameCanvas.sendRequest((short) 2);
				if (command == passCommand)
					MainProg.gameCanvas.sendRequest((short) 101);
			}

		});
	}

}
