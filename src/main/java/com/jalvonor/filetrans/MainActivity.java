/*
 * Runs the main screen of a socket-based transfer app that sends text, "open" requests, capture
 * commands and files to a peer at the IP and port typed in, and shows what the peer sends back.
 * Buttons and share or picker intents each start a background thread that calls SocketManager with
 * the current IP and port fields. All UI updates go through one Handler, whose message codes drive
 * the log text, the local address, toasts, media scanning, the progress bar, screen capture and
 * opening URIs. The log, the address fields and the static output directory are shared by these
 * paths.
 */
package com.jalvonor.filetrans;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Single activity that owns the UI, the Handler and the one SocketManager built from it, so every
 * result reaches the views on the main thread.
 */
public class MainActivity extends Activity {
	Button button_remotePath_root, button_remotePath_MIUITV_album, button_clear, button_send, button_gateway;
	EditText editText_IP, editText_port, editText_remotePath, editText_message, editText;
	TextView textView_local;
	ImageButton imageButton_add, imageButton_folder, imageButton_capture, imageButton_open;
	InputMethodManager IMM;
	/**
	 * Request codes that onActivityResult uses to tell the file picker result apart from the
	 * screen-capture consent result.
	 */
	static final int FILE_CODE = 0;
	static final int REQUEST_MEDIA_PROJECTION = 333;
	static final int REQUEST_PERMISSION_CODE = 1;
	Handler handler;
	SocketManager socketManager;
	ProgressBar progressBar;
	SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	/**
	 * Static folder under external storage where screenshots are written; it is set in onCreate,
	 * which must run before a capture.
	 */
	static File dir;
	private final String[] PERMISSIONS = new String[]{
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // 启动时隐藏软键盘
		IMM = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		button_gateway = findViewById(R.id.button_gateway);
		// The button shows the Wi-Fi DHCP gateway as dotted text, and a click opens that address
		// over http in a browser.
		button_gateway.setText(getGateway());
		button_gateway.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Uri uri = Uri.parse("http://" + button_gateway.getText().toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		textView_local = findViewById(R.id.textView_local);

		editText_IP = findViewById(R.id.editText_IP);
		editText_port = findViewById(R.id.editText_port);

		editText_remotePath = findViewById(R.id.editText_remotePath);
		button_remotePath_root = findViewById(R.id.button_remotePath_root);
		button_remotePath_root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText_remotePath.setText("");
			}
		});

		button_remotePath_MIUITV_album = findViewById(R.id.button_remotePath_MIUITV_album);
		button_remotePath_MIUITV_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText_remotePath.setText("ScreenCapture");
			}
		});

		button_clear = findViewById(R.id.button_clear);
		button_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText_message.setText("");
			}
		});

		editText_message = findViewById(R.id.editText_message);

		editText = findViewById(R.id.editText);

		button_send = findViewById(R.id.button_send);
		button_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty message is ignored; otherwise the box is cleared before sending so the
				// same text is not sent twice.
				final String s = editText.getText().toString();
				if (s.equals("")){
					return;
				}
				editText.setText("");
				final String IP = editText_IP.getText().toString();
				// The port is read on the UI thread, so an empty or non-numeric field makes
				// parseInt throw before any thread starts.
				final int port = Integer.parseInt(editText_port.getText().toString());
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Network I/O stays off the main thread; the first argument labels the
						// payload as plain text, unlike the "open" and "command" sends.
						socketManager.sendText("text", s, IP, port);
					}
				});
				thread.start();
			}
		});

		imageButton_open = findViewById(R.id.imageButton_open);
		imageButton_open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String s = editText.getText().toString();
				if (s.equals("")) {
					return;
				}
				editText.setText("");
				final String IP = editText_IP.getText().toString();
				final int port = Integer.parseInt(editText_port.getText().toString());
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Same flow as the send button, but the text goes out under the "open"
						// label.
						socketManager.sendText("open", s, IP, port);
					}
				});
				thread.start();
			}
		});

		progressBar = findViewById(R.id.progressBar);

		imageButton_add = findViewById(R.id.imageButton_add);
		imageButton_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_PICK with EXTRA_ALLOW_MULTIPLE can return several items in ClipData or a
				// single one in getData; send handles both shapes.
				IMM.hideSoftInputFromWindow(editText_port.getWindowToken(), 0); //强制隐藏键盘
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); //允许选择多个文件
				startActivityForResult(intent, FILE_CODE);
			}
		});

		imageButton_capture = findViewById(R.id.imageButton_capture);
		imageButton_capture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String IP = editText_IP.getText().toString();
				final int port = Integer.parseInt(editText_port.getText().toString());
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Asks the peer to take a screenshot; no text box is read or cleared.
						socketManager.sendText("command", "capture", IP, port);
					}
				});
				thread.start();
			}
		});

		imageButton_folder = findViewById(R.id.imageButton_folder);
		imageButton_folder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IMM.hideSoftInputFromWindow(editText_port.getWindowToken(), 0); //强制隐藏键盘
				Intent intent = new Intent(MainActivity.this, FileManagerActivity.class);
				startActivity(intent);
			}
		});

		// Main-thread dispatcher; msg.what picks the action, and msg.obj carries a string or boxed
		// int depending on the code.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						String s = msg.obj.toString();
						// New lines go on top, each stamped with the time as HH:mm:ss, so the log
						// reads newest first.
						editText_message.setText("[" + SDF.format(new Date()) + "] " + s + "\n" + editText_message.getText().toString());
						break;
					case 1:
						// Case 1 treats msg.obj as the listening port and fills the IP and port
						// fields from it; send parses those fields, so a launch share can only be
						// handled after this.
						textView_local.setText("本机，IP：" + getIP() + "，port:" + msg.obj.toString());
						editText_IP.setText(getIP());
						editText_port.setText(msg.obj.toString());
						onNewIntent(getIntent()); // 启动时收到的分享，在端口就绪后处理
						break;
					case 2:
						Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					case 3:
						String path = msg.obj.toString();
						// Case 3 asks the media scanner to index the path in msg.obj so it shows
						// in galleries.
						MediaScannerConnection.scanFile(MainActivity.this, new String[]{path}, null, null);
						break;
					case 4:
						// Cases 4 to 6 drive one transfer bar: 4 sets the maximum and shows it, 5
						// sets progress, and 6 hides it.
						int m = (int)msg.obj;
						progressBar.setMax(m);
						progressBar.setVisibility(View.VISIBLE);
						break;
					case 5:
						int p = (int)msg.obj;
						progressBar.setProgress(p);
						break;
					case 6:
						progressBar.setVisibility(View.GONE);
						break;
					case 7:
						String command = msg.obj.toString();
						Message.obtain(handler, 0, " command: " + command).sendToTarget();
						// Only the exact command "capture" starts a capture; before Lollipop the
						// command is just logged. The consent dialog's result comes back in
						// onActivityResult.
						if (command.equals("capture")) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
								startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
							}
						}
						break;
					case 8:
						final String s2 = msg.obj.toString();
						Message.obtain(handler, 0, "open: " + s2).sendToTarget();
						// Case 8 opens whatever the peer sent as a URI; if no app can handle it,
						// startActivity throws and the error is logged instead of crashing.
						Uri uri = Uri.parse(s2);
						Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(intent2);
						} catch (Exception e) {
							Message.obtain(handler, 0, e.toString()).sendToTarget();
						}
						break;
				}
			}
		};
		// Built after the handler exists, because the manager is given the handler.
		socketManager = new SocketManager(handler);

		// From Marshmallow on, storage access is asked for at runtime; the request does not block,
		// so the lines below run at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(PERMISSIONS, REQUEST_PERMISSION_CODE);
		}

		// A mkdirs failure only shows a toast; dir keeps pointing at the path anyway.
		String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "HTY" + File.separator + "FileTrans";
		dir = new File(path);
		if (!dir.exists()) {
			boolean bool = dir.mkdirs();
			if (!bool){
				Toast.makeText(getApplicationContext(), "创建 " + path + " 失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Handles shares: plain text goes into the message box to be sent by hand, and any other type
	 * is passed to send as a file share.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		String type = intent.getType();
		Log.e("" + Thread.currentThread().getStackTrace()[2], "" + type);
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			if ("text/plain".equals(type)) {
				String s = intent.getStringExtra(Intent.EXTRA_TEXT);
				editText.setText(s);
			} else {
				send(intent);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled pick has a non-OK result and is ignored. The capture branch checks only for
		// a non-null intent.
		if (requestCode == FILE_CODE && resultCode == Activity.RESULT_OK) {
			send(intent);
		} else if (requestCode == REQUEST_MEDIA_PROJECTION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (intent != null) {
				MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				// Uses the consent token from the dialog result; the projection and display
				// created here are released inside the delayed task.
				final MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, intent);
				DisplayMetrics DM = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(DM);
				final int width = DM.widthPixels;
				final int height = DM.heightPixels;
				// The reader holds at most one image at the screen's pixel size in RGBA_8888; the
				// virtual display renders into its surface.
				@SuppressLint("WrongConstant") final ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
				final VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay(
						"screen-mirror",
						width,
						height,
						DM.densityDpi,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
						imageReader.getSurface(),
						null,
						null
				);
				// Waits 500 ms so the mirror display can render a frame; acquireLatestImage
				// returns null when none is ready yet, and the capture is then dropped.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Image image = imageReader.acquireLatestImage();
						if (image == null) {
							mediaProjection.stop();
							virtualDisplay.release();
							return;
						}
						Image.Plane[] planes = image.getPlanes();
						ByteBuffer buffer = planes[0].getBuffer();
						int pixelStride = planes[0].getPixelStride();
						int rowStride = planes[0].getRowStride();
						// Rows may be wider than the screen. Example: width 1080, pixelStride 4,
						// rowStride 4352 gives rowPadding 32, so a 1088-pixel-wide bitmap takes
						// the raw buffer and is then cropped back to 1080.
						int rowPadding = rowStride - pixelStride * width;
						Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
						bitmap.copyPixelsFromBuffer(buffer);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
						String filepath;
						try {
							Date date = new Date();
							SimpleDateFormat SDF1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
							// Files are named by the second, e.g. 20240101120000.png, so two
							// captures in the same second overwrite each other.
							filepath = dir.getAbsolutePath() + File.separator + SDF1.format(date) + ".png";
							Log.e("" + Thread.currentThread().getStackTrace()[2], filepath);
							FileOutputStream FOS = new FileOutputStream(filepath);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, FOS);
							FOS.close();
							MediaScannerConnection.scanFile(MainActivity.this, new String[]{filepath}, null, null);
							// The saved path is posted to the log; on failure the exception text
							// is posted instead.
							Message.obtain(handler, 0, filepath).sendToTarget();
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("" + Thread.currentThread().getStackTrace()[2], e.toString());
							Message.obtain(handler, 0, e.toString()).sendToTarget();
						}
						// Runs on both paths: the image, projection and display are freed whether
						// or not saving worked.
						image.close();
						mediaProjection.stop();
						virtualDisplay.release();
					}
				}, 500);
			}
		}
	}

	/**
	 * Turns a picker or share intent into parallel lists of remote names and local paths, then
	 * sends them all on one background thread.
	 */
	void send(Intent intent) {
		final String IP = editText_IP.getText().toString();
		final int port = Integer.parseInt(editText_port.getText().toString());
		// Refuses to send when the target is this device's own Wi-Fi address.
		if (IP.equals(getIP())){
			Toast.makeText(getApplicationContext(), "不需要发给自己！", Toast.LENGTH_SHORT).show();
			return;
		}
		ClipData CD = intent.getClipData();
		Log.e("" + Thread.currentThread().getStackTrace()[2], "" + CD);
		final ArrayList<String> AL_filename = new ArrayList<>();
		final ArrayList<String> AL_filepath = new ArrayList<>();
		// No ClipData means a single item in getData; its real path is read from the MediaStore
		// DATA column.
		if (CD == null) {
			Uri uri = intent.getData();
			String suri = uri.toString();
			Log.e("" + Thread.currentThread().getStackTrace()[2], suri);
			String[] proj = {MediaStore.Images.Media.DATA};
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			// A provider without a DATA column gives -1; the share is logged as unresolved and
			// nothing is sent.
			int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			Log.e("" + Thread.currentThread().getStackTrace()[2], "" + index);
			if (index == -1) {
				Message.obtain(handler, 0, "无法解析 " + suri).sendToTarget();
				return;
			} else {
				cursor.moveToFirst();
				String filepath = cursor.getString(index);
				Log.e("" + Thread.currentThread().getStackTrace()[2], filepath);
				String filename;
				String remotePath = editText_remotePath.getText().toString();
				if (remotePath.equals("")) {
					// Example: path /sdcard/DCIM/a.jpg gives a.jpg with an empty remote path, or
					// ScreenCapture/a.jpg with remote path ScreenCapture, since the second
					// substring keeps the slash.
					filename = filepath.substring(filepath.lastIndexOf("/") + 1);
				} else {
					filename = remotePath + filepath.substring(filepath.lastIndexOf("/"));
				}
				Log.e("" + Thread.currentThread().getStackTrace()[2], filename);
				AL_filename.add(filename);
				AL_filepath.add(filepath);
			}
		} else {
			// Each ClipData item is resolved on its own; items that fail are skipped with
			// continue, so the rest still go out.
			int count = CD.getItemCount();
			for (int i = 0 ; i < count ; i++) {
				Uri uri = CD.getItemAt(i).getUri();
				if (uri != null) {
					String suri = uri.toString();
					String remotePath = editText_remotePath.getText().toString();
					String filepath = "";
					String filename;
					if (suri.startsWith("content://")) {
						String[] proj = {MediaStore.Images.Media.DATA};
						Cursor cursor = managedQuery(uri, proj, null, null, null);
						int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						Log.e("" + Thread.currentThread().getStackTrace()[2], "" + index);
						if (index == -1) {
							Message.obtain(handler, 0, "无法解析 " + suri).sendToTarget();
							continue;
						}
						cursor.moveToFirst();
						filepath = cursor.getString(index);
					} else if (suri.startsWith("file://")) {
						try {
							filepath = URLDecoder.decode(suri.replace("+", "%2B"), "UTF-8");
							filepath = filepath.substring(7);
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
							continue;
						}
					}
					if (remotePath.equals("")) {
						filename = filepath.substring(filepath.lastIndexOf("/") + 1);
					} else {
						filename = remotePath + filepath.substring(filepath.lastIndexOf("/"));
					}
					AL_filename.add(filename);
					AL_filepath.add(filepath);
				}
			}
		}

		// The two lists are final and not changed after this point; index i in one names the file
		// at index i in the other.
		new Thread(new Runnable() {
			@Override
			public void run() {
				socketManager.sendFile(AL_filename, AL_filepath, IP, port);
			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the keys onOptionsItemSelected switches on: exit, about and the
		// change log.
		menu.add(0,  0,  0,  "退出");
		menu.add(0,  1,  1,  "关于");
		menu.add(0,  2,  2,  "更新日志");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case 0:
				finish();
				break;
			case 1:
				new AlertDialog.Builder(this)
						.setIcon(R.mipmap.ic_launcher)
						.setTitle("示例文件传输 V3.3")
						.setMessage("基于 Socket 的收发文字和文件，执行截图和打开命令。\n作者：示例作者\nQQ：00000000\n源码：https://code.example/filetrans\n参考：https://blog.example/p/1.html")
						.setPositiveButton("确定", null)
						.show();
				break;
			case 2:
				new AlertDialog.Builder(this)
						.setIcon(R.mipmap.ic_launcher)
						.setTitle("更新日志")
						.setMessage("V3.3 (2023-11)\n1.增加网关IP和跳转。\n\nV3.2 (2023-08)\n1.增加发送、接收文件大小单位换算。\n\nV3.1 (2023-05)\n1.增加接收分享文字。\n2.增加geo协议和通用协议://自动跳转。\n3.修复跳转崩溃。\n\nV3.0 (2023-04)\n1.增加文件管理。\n2.修改文件下载目录。\n3.如果lastModified等于0，则不修改文件时间。\n\nV2.2 (2022-11)\n1.增加打开功能。\n\nV2.1 (2022-11)\n1.增加截图命令和功能。\n\nV2.0 (2022-11)\n1.增加收发文字。\n\nV1.1 (2022-03)\n1.增加以分享方式发送文件，uri 兼容 content:// 和 file://，修复解析不了崩溃的问题。\n2.构建JSON保存文件名和文件时间，文件接收完成后修改文件时间。\n\nV1.0 (2021-01)\nSocket收发文件，支持设置上传路径。")
						.setPositiveButton("确定", null)
						.show();
				break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process when the activity is destroyed, which also stops any transfer
		// thread still running.
		System.exit(0);
	}

	/**
	 * The Wi-Fi address int holds the first octet in its lowest byte. Example: 0x0501A8C0 becomes
	 * 192.168.1.5. With no Wi-Fi connection the value is 0, giving 0.0.0.0.
	 */
	String getIP() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// 获取32位整型IP地址
		int ipAddress = wifiInfo.getIpAddress();
		//返回整型地址转换成“*.*.*.*”地址
		String S_IP = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
		return S_IP;
	}

	String getGateway() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		// Same byte order as getIP: the lowest byte of the DHCP gateway int is printed first.
		int gatewayAddress = dhcp.gateway;
		String S_gateway = (gatewayAddress & 0xFF) + "." + ((gatewayAddress >> 8) & 0xFF) + "." + ((gatewayAddress >> 16) & 0xFF) + "." + (gatewayAddress >> 24 & 0xFF);
		return S_gateway;
	}

}
