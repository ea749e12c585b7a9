/*
 * Moves outgoing packets to the server over HTTP POST on a background thread started by the
 * constructor. dispatchPacket sorts each packet by its first two bytes into one of three stores:
 * an urgent slot, a latest-only pending slot, or a four-entry ring queue. It then wakes the
 * thread. Each loop sends one frame, choosing in priority order urgent, then queued, then pending,
 * and otherwise a poll. The length-prefixed reply is passed to responseHandler. Errors are
 * swallowed, and every cycle ends with a one-second pause.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkClient implements Runnable {
	public static boolean fastPolling;	// 响应获取模式
	public String serverAddress;		// 服务器地址
	public GameCanvas responseHandler;	// 数据响应处理器
	public static boolean sendFlag;
	public byte[] pendingPacket;		// 待发送主数据
	public byte[] urgentPacket;			// 待发送紧急数据
	/**
	 * Ring buffer: queueTail is the next write slot and queueHead the oldest entry. Both wrap with
	 * &3, so this only works while the size stays a power of two.
	 */
	public byte[][] packetQueue = new byte[4][];	// 预存数据包
	public int queueCount = 0;			// 预存数量
	public int queueTail = 0;			// 队尾
	public int queueHead = 0;			// 队首
	public int sequence = 1;			// 序列

	// 添加data到数据队列
	public final void dispatchPacket(byte[] data) {
		try {
			// A data array shorter than two bytes throws here, and the exception is silently
			// ignored.
			if (data[0] == 0 && data[1] == 0x13) {			// 只保留最新的一个
				synchronized (this) {
					pendingPacket = data;
				}
			} else if (data[0] == 0 && data[1] == 0x18
					|| data[0] == 0 && (data[1] & 0xff) == 0xd3) {	// 紧急发送，并丢弃待发送主数据
				synchronized (this) {
					pendingPacket = null;
					urgentPacket = data;
				}
			} else {										// 其他请求添加到队列中
				synchronized (packetQueue) {
					// When four packets are already waiting, a new one is dropped without notice.
					if (queueCount < 4) {
						packetQueue[queueTail++] = data;
						queueTail &= 3;
						queueCount++;
					}
				}
			}
			// Taken separately from the packetQueue lock. The lock order is therefore never
			// reversed against run, which holds this and then packetQueue.
			synchronized (this) {
				notify();
			}
		} catch (Exception e) {
		}
	}

	// 发送数据&获取响应
	public final void run() {
		HttpConnection connection = null;
		InputStream inputStream = null;
		DataOutputStream dataOutputStream = null;
		while (true) {
			try {
				try {
					boolean flag = true;
					// 检查与等待同在一个锁内，免得错过检查后、等待前到来的通知
					synchronized (this) {
						synchronized (packetQueue) {
							if (queueCount > 0) {
								flag = false;
							}
						}
						// 队列为空并且没有紧急 发送数据
						if (flag) {
							if (urgentPacket != null) {
								flag = false;
							} else if (pendingPacket != null) {
								flag = false;
							}
						}
						// 无数据可发送时等待
						if (flag) {
							// 快速模式下最多等待5秒
							if (fastPolling) {
								// A timeout here falls through to the send step with nothing
								// queued, so a poll frame goes out roughly every 5 plus 1 seconds.
								wait(5000L);
							} else {
								wait();
							}
						}
					}
					// 循环检测 发送数据&获取响应		
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					DataOutputStream dataStream = new DataOutputStream(byteArrayOutputStream);
					// Every frame starts with the byte 2 and the sequence number, followed by one
					// length-prefixed entry. The length counts its own two bytes, so a 6-byte
					// packet is written as 8.
					dataStream.write(2);
					dataStream.writeInt(sequence);
					flag = true;
					int i = 0;
					// 处理发送内容
					// 紧急发送
					synchronized (this) {
						if (urgentPacket != null) {
							dataStream.writeShort(2 + urgentPacket.length);
							dataStream.write(urgentPacket);
							i = 1;
							flag = false;
						}
					}
					// 预存队列
					if (flag) {
						synchronized (packetQueue) {
							if (queueCount > 0) {
								dataStream.writeShort(2 + packetQueue[queueHead].length);
								dataStream.write(packetQueue[queueHead]);
								i = 2;
								flag = false;
							}
						}
					}
					// 正常发送
					if (flag) {
						synchronized (this) {
							if (pendingPacket != null) {
								dataStream.writeShort(2 + pendingPacket.length);
								dataStream.write(pendingPacket);
								// The pending packet is cleared before the request is sent, so it
								// is lost if the request fails. Urgent and queued packets are
								// cleared only after a full reply.
								pendingPacket = null;
								i = 3;
								flag = false;
							}
						}
					}
					// 轮询
					if (flag) {
						// The poll entry declares a fixed length of 10 and carries the canvas
						// sessionId and the sendFlag.
						dataStream.writeShort(10);
						dataStream.writeShort(1);
						dataStream.write(MainProg.gameCanvas.sessionId);
						dataStream.writeBoolean(sendFlag);
						i = 4;
					}
					dataStream.close();
					byte byteData[] = byteArrayOutputStream.toByteArray();
					// 创建HTTP连接
					connection = (HttpConnection) Connector.open("http://" + serverAddress);
					connection.setRequestMethod("POST");
					dataOutputStream = connection.openDataOutputStream();
					dataOutputStream.write(byteData);
					// 获取响应码
					int responseCode = connection.getResponseCode();
					// Any non-200 status aborts this cycle. The entry is kept for the next
					// attempt, except a pending packet.
					if (responseCode != HttpConnection.HTTP_OK)
						throw new IOException("HTTP response code: " + responseCode);
					inputStream = connection.openInputStream();
					int j = 0;
					int high = inputStream.read();
					int low = inputStream.read();
					// The reply is prefixed with a 2-byte big-endian length; for example, bytes
					// 0x01 0x02 give 258. A length of 0 means nothing is read or handled.
					int size = high << 8 | low;
					byte responseData[] = new byte[size];
					// 空答复不读
					while (j < size) {
						int r = inputStream.read(responseData, j, size - j);
						if (r < 0)
							throw new IOException();
						j += r;
					}
					// The sequence advances only after a complete reply. On overflow it wraps back
					// to 1, never 0.
					sequence++;
					if (sequence <= 0) {
						sequence = 1;
					}
					if (i == 1) { // 紧急发送
						synchronized (this) {
							urgentPacket = null;
						}
					} else if (i == 2) { //预存队列
						synchronized (packetQueue) {
							packetQueue[queueHead] = null;
							queueHead++;
							queueHead &= 3;
							queueCount--;
						}
					}
					if (responseData.length > 0)
						responseHandler.handleResponse(responseData);
				} catch (Exception e) {
				}
			} finally {
				// This always runs, so streams and the connection are closed whether the cycle
				// succeeded or failed. The sleep then spaces attempts at least one second apart.
				try {
					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}
					if (dataOutputStream != null) {
						dataOutputStream.close();
						dataOutputStream = null;
					}
					if (connection != null) {
						connection.close();
						connection = null;
					}
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}
		}

	}

	//响应快速获取模式
	public static void enableFastPolling() {
		fastPolling = true;
	}

	//标准响应获取模式
	public static void disableFastPolling() {
		fastPolling = false;
	}

	// 启动数据发送/接收线程
	public NetworkClient() {
		// The thread starts at once, so serverAddress and responseHandler must be set before
		// anything is dispatched.
		Thread thread = new Thread(this);
		thread.start();
	}
}
