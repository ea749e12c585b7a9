// 游戏服务器的简单替身（真服务器无法取得）：只监听 127.0.0.1，账号、会话与聊天都存在内存中
// 启动：java stubs/GameServer.java [端口]，默认 7777
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
	static Map<String, String> accounts = new HashMap<>();		// 用户名 -> 密码
	static Map<String, List<String>> sessions = new HashMap<>();	// 会话号 -> 待取的聊天
	static Random random = new Random();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// 请求：字节2、序列、长度（含自身）、数据包
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			in.readByte();
			in.readInt();
			byte[] packet = new byte[in.readShort() - 2];
			in.readFully(packet);
			byte[] body = answer(packet);
			// 答复：长度、记录
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeShort(body.length);
			bytes.write(body);
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		server.start();
		return server;
	}

	// 数据包：代码、5字节会话号、内容
	static synchronized byte[] answer(byte[] packet) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
		short code = in.readShort();
		byte[] id = new byte[5];
		in.readFully(id);
		List<String> queue = sessions.get(Arrays.toString(id));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (code == 1 && packet.length == 8) {				// 轮询：取走本会话的聊天
			if (queue != null) {
				for (String text : queue)
					line(out, text);
				queue.clear();
			}
		} else if (code == 1 || code == 2 || code == 101) {
			String user = in.readUTF(), password = in.readUTF();
			if (code == 101)								// 替身不发放黄金通行证
				line(out, user + " 没有黄金通行证");
			else if (code == 1)
				line(out, accounts.putIfAbsent(user, password) == null ? "注册成功：" + user : "用户名已被占用：" + user);
			else if (!password.equals(accounts.get(user)))
				line(out, "用户名或密码错误");
			else {
				random.nextBytes(id);
				sessions.put(Arrays.toString(id), new ArrayList<>());
				out.writeShort(2);
				out.write(id);
				out.writeUTF(user);
			}
		} else if (queue == null) {
			line(out, "请先登陆");
		} else if (code == -2) {							// 建房
			line(out, "房间已建：" + in.readUTF() + " 标志 " + Integer.toHexString(in.readInt()));
		} else {											// 聊天：送进每个会话
			String text = in.readUTF();
			for (List<String> other : sessions.values())
				other.add(text);
		}
		return bytes.toByteArray();
	}

	static void line(DataOutputStream out, String text) throws IOException {
		out.writeShort(0);
		out.writeUTF(text);
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 7777);
	}
}
