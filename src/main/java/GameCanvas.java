/*
 * Keeps the client's login and lobby state, stores the username and password in the "login" record
 * store, builds request packets and shows server replies as text. The constructor registers the
 * canvas as networkClient's responseHandler. sendRequest writes a short code, the 5-byte sessionId
 * and a body chosen by the code, then passes the bytes to networkClient.dispatchPacket.
 * handleResponse reads reply records into sessionId, nameTable, lines and state, then repaints.
 * loadCredentials must run before setCredentials, because it creates the credentials array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// 游戏画面：连接登陆界面、聊天对话框与网络
public final class GameCanvas extends Canvas {
	public NetworkClient networkClient;	// 网络客户端
	/**
	 * Every packet carries this array as it stands. A login reply overwrites it in place with
	 * readFully, so its length of 5 must match the reply.
	 */
	public byte[] sessionId = new byte[5];	// 会话号，登陆后由服务器给出
	/**
	 * Only [0][0..2] and [4][0] are used here. Entries stay null until set. paint skips null room
	 * names, but it reads [4][0] whenever state is not 0.
	 */
	public char[][][] nameTable = new char[5][3][];	// [0]房间名 [4][0]玩家名
	public int[] roomFlags = new int[3];	// 房间标志
	public int selectedRoom;			// 当前房间
	public int roomMode;				// 建房模式：0普通 1带标志
	/**
	 * handleResponse turns any negative state back to 1 when a text line arrives.
	 */
	public int state;					// 画面状态：0未登陆 1大厅 -1等待答复
	public String[] credentials;		// 用户名及密码
	public String[] lines = new String[4];	// 最近的文字

	public GameCanvas(MainProg midlet) {
		networkClient = new NetworkClient();
		networkClient.responseHandler = this;
	}

	// 读取保存的用户名及密码
	public final String[] loadCredentials() {
		// Starts from two empty strings, so a missing record or any failure gives empty fields
		// rather than null.
		credentials = new String[] { "", "" };
		try {
			RecordStore store = RecordStore.openRecordStore("login", true);
			// Record id 1 is the first record of a new store, and setCredentials writes the same
			// id.
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				credentials[0] = in.readUTF();
				credentials[1] = in.readUTF();
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return credentials;
	}

	// 设置并保存用户名及密码
	public final void setCredentials(String username, String password) {
		credentials[0] = username;
		credentials[1] = password;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(username);
			out.writeUTF(password);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("login", true);
			// Overwriting record 1 keeps the store at a single record.
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// 组包并交给网络客户端
	public final void sendRequest(short code) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(code);
			out.write(sessionId);
			if (code == 1 || code == 2 || code == 101) {	// 注册、登陆、黄金通行证
				out.writeUTF(credentials[0]);
				out.writeUTF(credentials[1]);
			} else if (code == -2) {						// 建房
				out.writeUTF(new String(nameTable[0][selectedRoom]));
				out.writeInt(roomFlags[selectedRoom]);
			} else {										// 聊天
				// Every code not named above sends the input box text, so pendingText must be set
				// before such a call.
				out.writeUTF(new String(MainProg.inputBox.pendingText));
			}
			networkClient.dispatchPacket(bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	// 处理服务器答复：2登陆成功 0一行文字
	public final void handleResponse(byte[] body) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			// One body can hold several records back to back. Each begins with a short type: type
			// 2 is followed by 5 id bytes and a name, any other type by one UTF line.
			while (in.available() > 0) {
				if (in.readShort() == 2) {
					in.readFully(sessionId);
					nameTable[4][0] = in.readUTF().toCharArray();
					state = 1;
					NetworkClient.enableFastPolling();
				} else {
					// Shifts the four-line buffer up, dropping lines[0], so lines[3] always holds
					// the newest text.
					System.arraycopy(lines, 1, lines, 0, 3);
					lines[3] = in.readUTF();
					// A text line ends a wait (-1) but leaves 0 alone, so after a failed login the
					// screen stays unlogged.
					if (state < 0)
						state = 1;
				}
			}
		} catch (IOException e) {
		}
		// After any reply the login form gives way to the canvas so the result is visible; other
		// screens stay current.
		if (MainProg.display.getCurrent() == MainProg.loginForm)
			MainProg.display.setCurrent(this);
		repaint();
	}

	public final void setState(int s) {
		state = s;
		repaint();
	}

	protected final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		// Rows are one font height apart: row 0 is the header, rows 1-3 the rooms, rows 4-7 the
		// text lines.
		int h = g.getFont().getHeight();
		if (state == 0) {
			g.drawString("按任意键登陆", 0, 0, Graphics.TOP | Graphics.LEFT);
			if (lines[3] != null)
				g.drawString(lines[3], 0, h, Graphics.TOP | Graphics.LEFT);
			return;
		}
		g.drawString(new String(nameTable[4][0]) + (state < 0 ? " 请稍候" : ""), 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 3; i++)
			if (nameTable[0][i] != null)
				g.drawString((i == selectedRoom ? "> " : "  ") + new String(nameTable[0][i]), 0, (i + 1) * h, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 4; i++)
			if (lines[i] != null)
				g.drawString(lines[i], 0, (i + 4) * h, Graphics.TOP | Graphics.LEFT);
	}

	// 未登陆时任意键打开登陆界面；登陆后 1建房 2建带标志的房 3聊天 4以代码4聊天
	protected final void keyPressed(int key) {
		if (state == 0) {
			MainProg.display.setCurrent(MainProg.loginForm);
			return;
		}
		// Turns the key code into a digit, so KEY_NUM1 gives 1. Non-digit keys and digits outside
		// 1..4 are ignored.
		key -= KEY_NUM0;
		if (key < 1 || key > 4)
			return;
		roomMode = key == 2 ? 1 : 0;
		// Keys 1 and 2 give inputMode 1, key 3 gives 2 and key 4 gives 4. roomMode alone tells key
		// 1 from key 2.
		MainProg.inputBox.inputMode = (short) (key < 3 ? 1 : key == 3 ? 2 : 4);
		MainProg.display.setCurrent(MainProg.inputBox);
	}
}
