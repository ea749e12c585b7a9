/*
 * Provides the text entry screen reused for naming and chat input. The caller sets inputMode
 * before showing it, and the box ignores commands while the mode is negative. Confirm either
 * stores a name in the canvas's first free slot or builds a message prefixed with the player's
 * name. It then asks the canvas to send a request and returns to the canvas. Back returns without
 * sending.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

// 聊天对话框
public final class TextInputBox extends TextBox {
	public GameCanvas gameCanvas = MainProg.gameCanvas;
	public Command confirmCommand;
	public Command backCommand;

	public char[] pendingText;
	// 输入模式，小于0时不响应命令
	public short inputMode = -1;

	public TextInputBox(String title, String text, int maxSize, int constraints) {
		super(title, text, maxSize, constraints);
		confirmCommand = new Command("确定", Command.OK, 1);
		backCommand = new Command("返回游戏", Command.OK, 1);
		addCommand(confirmCommand);
		addCommand(backCommand);
		setCommandListener(new CommandListener() {
			public final void commandAction(Command command, Displayable displayable) {
				// Also blocks a second confirm, since every confirm path sets the mode back to -1.
				if (inputMode < 0)
					return;
				// Back leaves inputMode unchanged, so the box still answers commands when it is
				// shown again.
				if (command == backCommand) {
					MainProg.display.setCurrent(MainProg.gameCanvas);
					setMaxSize(20);
					setString("");
					MainProg.gameCanvas.roomMode = 0;
				}
				// 确定
				if (command == confirmCommand) {
					if (getString().length() == 0)
						return;
					if (inputMode == 1) {
						// Only slots 0 to 2 are searched. When all three are taken, no name is
						// stored, yet the request and state change below still happen.
						for (byte i = 0; i < 3; i++) {
							// 找到空位
							if (gameCanvas.nameTable[0][i] == null) {
								gameCanvas.nameTable[0][i] = getString().toCharArray();
								gameCanvas.selectedRoom = i;
								if (gameCanvas.roomMode == 0)
									gameCanvas.roomFlags[i] = 0;
								if (gameCanvas.roomMode == 1)
									gameCanvas.roomFlags[i] = 0xffff8000;
								break;
							}
						}
						setMaxSize(20);//设置最大输入数
						gameCanvas.sendRequest((short) -2);
						MainProg.gameCanvas.setState(-1);
						MainProg.display.setCurrent(MainProg.gameCanvas);
						inputMode = -1;// 重置输入模式
						return;
					}
					// Slot nameTable[4][0] supplies the sender name that prefixes every chat
					// message.
					String name = new String(MainProg.gameCanvas.nameTable[4][0]);
					// Modes 2 and 3 use a full-width colon and request code 0x00fe. Any other mode
					// uses an ASCII colon and sends the mode itself as the request code.
					if (inputMode != 2 && inputMode != 3) {
						String message = name + ":" + getString();
						// The message is stored in pendingText before sendRequest is called.
						pendingText = message.toCharArray();
						//发送用户输入的字符串
						MainProg.gameCanvas.sendRequest(inputMode);
					} else {
						String message = name + "：" + getString();
						pendingText = message.toCharArray();
						MainProg.gameCanvas.sendRequest((short) 0x00fe);
					}
					MainProg.display.setCurrent(MainProg.gameCanvas);

					setString("");
					setMaxSize(20);
					inputMode = -1;
				}
			}

		});
	}

}
