/*
 * Runs a listener thread that accepts peer connections one at a time and decodes each into handler
 * messages, while sendText and sendFile open a fresh connection on the caller's thread for each
 * send. The receive side and the two send methods share one wire order: type, then a
 * length-prefixed string, then, for files, each file's bytes in header order. Both directions
 * share copy, so a batch reports progress against the sum of all its file lengths. Results,
 * progress and errors leave this class only as Message objects on the one shared handler, with
 * small integer what codes.
 */
package com.jalvonor.filetrans;

import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Sends text, "open" requests, commands and files to a peer over one socket connection each, and
 * receives the same from peers. A connection starts with its type ("text", "open", "command" or
 * "file", writeUTF) and a string (its length, then UTF-8): the text, or for "file" a JSON array
 * of {name, lastModified, length}, followed by each file's bytes in turn.
 */
public class SocketManager {
	/**
	 * Every result of this class goes out as a Message on this handler, so messages posted from
	 * the listener thread and from senders are delivered on the Looper the handler belongs to.
	 */
	private final Handler handler;

	public SocketManager(Handler handler) {
		this.handler = handler;
		// The accept loop never returns, so it gets its own thread; the constructor returns at
		// once and the port is known only when the what=1 message arrives.
		new Thread(new Runnable() {
			@Override
			public void run() {
				listen();
			}
		}).start();
	}

	private void listen() {
		ServerSocket serverSocket;
		try {
			serverSocket = new ServerSocket(0); // a free port of its own, shown as 本机 port
		} catch (IOException e) {
			Message.obtain(handler, 0, e.toString()).sendToTarget();
			return;
		}
		// Sent only after binding succeeded; on failure the method returned above and no port
		// message is ever sent.
		Message.obtain(handler, 1, serverSocket.getLocalPort()).sendToTarget();
		while (true) {
			// Connections are handled one after another on this thread, so a second peer waits
			// until the current one ends; try-with-resources closes the socket even when receive
			// throws.
			try (Socket socket = serverSocket.accept()) {
				receive(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
			} catch (Exception e) {
				// Any failure, such as a peer closing mid-stream with EOFException, is reported
				// and the loop goes back to accept.
				Message.obtain(handler, 0, e.toString()).sendToTarget();
			}
			// Sent after every connection, whether it succeeded or failed.
			Message.obtain(handler, 6).sendToTarget();
		}
	}

	private void receive(DataInputStream in) throws Exception {
		// Type and payload are always read in this order, even for unknown types, matching what
		// sendText and sendFile write.
		String type = in.readUTF();
		String s = readString(in);
		// A type not listed here is read and then dropped with no message of its own.
		switch (type) {
			case "text":
				Message.obtain(handler, 0, s).sendToTarget();
				break;
			case "open":
				Message.obtain(handler, 8, s).sendToTarget();
				break;
			case "command":
				Message.obtain(handler, 7, s).sendToTarget();
				break;
			case "file":
				JSONArray files = new JSONArray(s);
				// Summing every length first lets progress run from 0 to 100 across the whole
				// batch rather than restarting per file.
				long total = 0;
				for (int i = 0; i < files.length(); i++) {
					total += files.getJSONObject(i).getLong("length");
				}
				Message.obtain(handler, 4, 100).sendToTarget();
				long done = 0;
				for (int i = 0; i < files.length(); i++) {
					JSONObject json = files.getJSONObject(i);
					File file = new File(MainActivity.dir, json.getString("name")); // remote path becomes a subfolder
					// Creates the folders named in the relative path before the file is opened;
					// the mkdirs result is not checked, so a failure shows up as the
					// FileOutputStream exception.
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						// copy takes exactly this file's length, which leaves the stream at the
						// first byte of the next file; done carries over so the percentage keeps
						// rising.
						done = copy(in, out, json.getLong("length"), done, total);
					}
					long lastModified = json.getLong("lastModified");
					// Zero is what the sender's File.lastModified() gives for a file without a
					// time, so the receiver keeps its own write time instead.
					if (lastModified != 0) {
						file.setLastModified(lastModified);
					}
					Message.obtain(handler, 3, file.getPath()).sendToTarget();
					// file.length() is read after the stream closed, so it is the size on disk,
					// e.g. 1536 bytes shown as 1.5KB.
					Message.obtain(handler, 0, "接收 " + file.getPath() + " (" + formatSize(file.length()) + ")").sendToTarget();
				}
				Message.obtain(handler, 2, "接收完成").sendToTarget();
				break;
		}
	}

	/**
	 * Blocks the calling thread through connect and write; the text goes through writeString so it
	 * is not bound by writeUTF's 65535-byte limit, which only the short type string uses.
	 */
	public void sendText(String type, String text, String IP, int port) {
		try (Socket socket = new Socket(IP, port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(type);
			writeString(out, text);
			out.flush();
			// Logged only once the write returned; connect or write failures go to the catch
			// instead.
			Message.obtain(handler, 0, "发送 " + type + ": " + text).sendToTarget();
		} catch (Exception e) {
			Message.obtain(handler, 0, e.toString()).sendToTarget();
		}
	}

	/**
	 * names and paths are parallel lists: names.get(i) is the receiver's relative name for the
	 * file at paths.get(i), so both need the same size.
	 */
	public void sendFile(ArrayList<String> names, ArrayList<String> paths, String IP, int port) {
		try (Socket socket = new Socket(IP, port)) {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			JSONArray files = new JSONArray();
			long total = 0;
			for (int i = 0; i < paths.size(); i++) {
				File file = new File(paths.get(i));
				// Each length is fixed here once and read back from the JSON below, so the header
				// and the bytes sent use the same number.
				long length = file.length();
				files.put(new JSONObject().put("name", names.get(i)).put("lastModified", file.lastModified()).put("length", length));
				total += length;
			}
			out.writeUTF("file");
			writeString(out, files.toString());
			Message.obtain(handler, 4, 100).sendToTarget();
			long done = 0;
			for (int i = 0; i < paths.size(); i++) {
				long length = files.getJSONObject(i).getLong("length");
				try (InputStream in = new FileInputStream(paths.get(i))) {
					done = copy(in, out, length, done, total);
				}
				Message.obtain(handler, 0, "发送 " + paths.get(i) + " (" + formatSize(length) + ")").sendToTarget();
			}
			// The BufferedOutputStream may still hold the tail of the last file; closing the
			// socket does not flush this wrapper, so the flush must come first.
			out.flush();
			Message.obtain(handler, 2, "发送完成").sendToTarget();
		} catch (Exception e) {
			Message.obtain(handler, 0, e.toString()).sendToTarget();
		}
		// Sent on success and on failure alike, as listen does after each received connection.
		Message.obtain(handler, 6).sendToTarget();
	}

	// Copies length bytes and moves the progress bar, in percent of total, as it goes.
	private long copy(InputStream in, OutputStream out, long length, long done, long total) throws IOException {
		// 8192-byte chunks; the int cast below holds because the min is never above buffer.length.
		byte[] buffer = new byte[8192];
		while (length > 0) {
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
			// A stream that ends before length bytes throws instead of returning a short count, so
			// the caller sees the failure rather than moving on to the next file.
			if (n == -1) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			length -= n;
			// Progress is sent only when the whole percentage changes, at most about 100 messages
			// per batch: with total 1540, a 1536-byte file gives 1536*100/1540 = 99, then a 4-byte
			// file gives 100. When every length is 0, total is 0 and this loop body never runs, so
			// nothing divides by zero.
			long before = done * 100 / total;
			done += n;
			if (done * 100 / total != before) {
				Message.obtain(handler, 5, (int) (done * 100 / total)).sendToTarget();
			}
		}
		return done;
	}

	/**
	 * A four-byte big-endian length, then the UTF-8 bytes: "hello" goes out as 0,0,0,5 followed by
	 * five bytes.
	 */
	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] bytes = s.getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static String readString(DataInputStream in) throws IOException {
		// readInt and readFully both throw EOFException if the stream ends before the declared
		// bytes arrive.
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	private static String formatSize(long size) {
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double s = size;
		int i = 0;
		// Divides by 1024 until below 1024 or at TB; "#.##" keeps up to two decimals and drops
		// trailing zeros, so 1536 gives 1.5KB, 4 gives 4B and 1048576 gives 1MB.
		while (s >= 1024 && i < units.length - 1) {
			s /= 1024;
			i++;
		}
		return new DecimalFormat("#.##").format(s) + units[i];
	}
}
