/*
 * Drives the MIDlet headless in MicroEmulator, with in-memory record stores, against a GameServer
 * started on a free port whose address is passed in the server.address property. The tests run in
 * name order and share state. b_ registers and logs in, and the later tests depend on that session
 * and on the rooms d_ creates. await polls a condition, awaitLine waits for a given newest text
 * line, type opens the input box with a key, and login submits the login form with a chosen
 * command.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// 像用户一样在 MicroEmulator 中操作程序，服务器是 stubs/ 中的替身
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainProgTest {
	static DisplayAccess display;
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port. The property is set before Headless.main, so it
		// is already in place when the MIDlet starts.
		System.setProperty("server.address", "127.0.0.1:" + GameServer.start(0).getAddress().getPort());
		// With "--rms memory", record stores live in memory, so every run starts with no saved
		// account.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainProg" });
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		canvas = MainProg.gameCanvas;
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Checks the condition up to 150 times, 100 ms apart (about 15 s). The assertion checks it
		// once more and shows the text lines if it fails.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(java.util.Arrays.toString(canvas.lines), done.getAsBoolean());
	}

	static void awaitLine(String line) throws InterruptedException {
		// handleResponse always puts the newest text in lines[3].
		await(() -> line.equals(canvas.lines[3]));
	}

	// 按键打开对话框并输入
	static TextInputBox type(int key, String text) throws InterruptedException {
		TextInputBox box = MainProg.inputBox;
		// Waits for the canvas first, because the key press only reaches the canvas while it is
		// current.
		await(() -> display.getCurrent() == canvas);
		display.keyPressed(key);
		await(() -> display.getCurrent() == box);
		// Sets the text directly instead of typing it; the caller then fires a command.
		box.setString(text);
		return box;
	}

	static void login(String password, Command command) {
		LoginForm form = MainProg.loginForm;
		form.usernameField.setString("tom");
		form.passwordField.setString(password);
		display.commandAction(command, form);
	}

	@Test
	public void a_startShowsCanvasThenLoginForm() throws Exception {
		await(() -> display.getCurrent() == canvas);
		display.keyPressed(Canvas.KEY_NUM5);
		await(() -> display.getCurrent() == MainProg.loginForm);
		// The in-memory store starts empty, so loadCredentials gives "".
		assertEquals("", MainProg.loginForm.usernameField.getString());
	}

	@Test
	public void b_registerThenLogin() throws Exception {
		LoginForm form = MainProg.loginForm;
		login("pw", form.registerCommand);
		awaitLine("注册成功：tom");
		// The registration reply switched the display from the login form to the canvas.
		assertSame(canvas, display.getCurrent());
		login("bad", form.loginCommand);
		awaitLine("用户名或密码错误");
		// A wrong password only adds a text line; state stays at 0.
		assertEquals(0, canvas.state);
		login("pw", form.loginCommand);
		await(() -> canvas.state == 1);
		assertEquals("tom", new String(canvas.nameTable[4][0]));
		assertNotEquals(0, canvas.sessionId[0] | canvas.sessionId[1] | canvas.sessionId[2] | canvas.sessionId[3] | canvas.sessionId[4]);
		assertTrue(NetworkClient.fastPolling);
		// 下次启动时登陆界面填入保存的账号
		LoginForm next = new LoginForm("");
		assertEquals("tom", next.usernameField.getString());
		assertEquals("pw", next.passwordField.getString());
	}

	@Test
	public void c_goldenPassIsRefused() throws Exception {
		// Cloned because a login reply would overwrite sessionId in place.
		byte[] id = canvas.sessionId.clone();
		login("pw", MainProg.loginForm.passCommand);
		awaitLine("tom 没有黄金通行证");
		assertArrayEquals(id, canvas.sessionId);
		assertEquals(1, canvas.state);
	}

	@Test
	public void d_newRooms() throws Exception {
		TextInputBox box = type(Canvas.KEY_NUM1, "");
		display.commandAction(box.confirmCommand, box);
		// Confirming an empty name keeps the box open and creates nothing.
		assertSame(box, display.getCurrent());
		box.setString("厅");
		display.commandAction(box.confirmCommand, box);
		assertEquals("厅", new String(canvas.nameTable[0][0]));
		awaitLine("房间已建：厅 标志 0");
		box = type(Canvas.KEY_NUM2, "楼");
		display.commandAction(box.confirmCommand, box);
		// Key 2 fills slot 1, and the server echoes the slot's flag in hex.
		assertEquals(1, canvas.selectedRoom);
		assertEquals(0xffff8000, canvas.roomFlags[1]);
		awaitLine("房间已建：楼 标志 ffff8000");
	}

	@Test
	public void e_chat() throws Exception {
		TextInputBox box = type(Canvas.KEY_NUM3, "hi");
		display.commandAction(box.confirmCommand, box);
		awaitLine("tom：hi");
		// 代码4的聊天在发出前留在队列中
		NetworkClient client = canvas.networkClient;
		box = type(Canvas.KEY_NUM4, "yo");
		// Holding both locks keeps the code-4 packet in the queue while it is inspected.
		synchronized (client) {	// 与网络线程同一加锁次序
			synchronized (client.packetQueue) {
				display.commandAction(box.confirmCommand, box);
				// + binds tighter than &, so this is (queueTail + 3) & 3: the slot just before the
				// tail in the four-slot ring, which holds the last packet queued. For example,
				// queueTail 0 gives slot 3.
				byte[] packet = client.packetQueue[client.queueTail + 3 & 3];
				// packet[1] is the low byte of the short code. Bytes 2-6 are the session id, and
				// the UTF text starts at byte 7.
				assertEquals(4, packet[1]);
				assertEquals("tom:yo", new DataInputStream(new ByteArrayInputStream(packet, 7, packet.length - 7)).readUTF());
			}
		}
		awaitLine("tom:yo");
		box = type(Canvas.KEY_NUM3, "no");
		// Going back sends nothing: the queue stays empty, no packet is pending, and the box text
		// is cleared.
		display.commandAction(box.backCommand, box);
		assertEquals(0, client.queueCount);
		assertNull(client.pendingPacket);
		assertEquals("", box.getString());
	}

	@Test
	public void f_networkClientRules() throws Exception {
		// 标准模式下，线程查过空队列、尚未等待时到来的数据包也要发出
		NetworkClient.disableFastPolling();
		// Standard mode is set explicitly because b_ turned on fast polling. The packet is
		// dispatched after a pause, while this thread holds idle's monitor, and the queue must
		// still drain to zero.
		NetworkClient idle = new NetworkClient();
		idle.serverAddress = System.getProperty("server.address");
		synchronized (idle) {
			Thread.sleep(200);
			idle.dispatchPacket(new byte[] { 0, 5, 0, 0, 0, 0, 0 });
		}
		await(() -> idle.queueCount == 0);
		NetworkClient client = new NetworkClient();
		client.serverAddress = "127.0.0.1:1";
		synchronized (client) {
			// Five code-5 packets go into a queue of four. The count stays 4 and slot 3 holds i =
			// 3, so the fifth packet is not queued.
			for (int i = 0; i < 5; i++)
				client.dispatchPacket(new byte[] { 0, 5, (byte) i });
			assertEquals(4, client.queueCount);
			assertEquals(3, client.packetQueue[3][2]);
			byte[] latest = { 0, 0x13 };
			// Of two 0x13 packets, only the later one is kept, as pendingPacket.
			client.dispatchPacket(new byte[] { 0, 0x13 });
			client.dispatchPacket(latest);
			assertSame(latest, client.pendingPacket);
			for (int i = 0; i < 2; i++) {
				// Each urgent code clears the pending packet and takes the urgentPacket slot, even
				// though latest was dispatched just before it.
				byte[] urgent = { 0, (byte) (i == 0 ? 0x18 : 0xd3) };
				client.dispatchPacket(latest);
				client.dispatchPacket(urgent);
				assertNull(client.pendingPacket);
				assertSame(urgent, client.urgentPacket);
			}
		}
	}
}
