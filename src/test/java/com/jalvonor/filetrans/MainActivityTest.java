package com.jalvonor.filetrans;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity main, peer;

	@Before
	public void open() throws Exception {
		main = Device.start("127.0.0.2", "127.0.0.1");
	}

	// The peer: a second copy of the app, which main aims at over loopback.
	void startPeer() throws Exception {
		// The peer binds its own free port through its own SocketManager; both copies report the
		// same address, 127.0.0.2.
		peer = Device.start("127.0.0.2", "127.0.0.1");
		main.editText_IP.setText("127.0.0.1");
		main.editText_port.setText(peer.editText_port.getText());
	}

	static String log(MainActivity activity) {
		return activity.editText_message.getText().toString();
	}

	static File write(File file, String text, long time) throws Exception {
		file.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
		// Setting 0 makes lastModified() return 0 afterwards, the value the sender passes on and
		// the receiver treats as having no time.
		file.setLastModified(time);
		return file;
	}

	// Picked or shared files as the system hands them on: the items of the intent's ClipData.
	static Intent files(String action, Uri... uris) {
		// The first URI creates the ClipData and the rest are added as items, so uris must not be
		// empty.
		ClipData clip = ClipData.newRawUri("", uris[0]);
		for (int i = 1; i < uris.length; i++) {
			clip.addItem(new ClipData.Item(uris[i]));
		}
		Intent intent = new Intent(action).setType("*/*");
		intent.setClipData(clip);
		return intent;
	}

	@Test
	public void opensWithGatewayOwnAddressAndReceiveFolder() {
		assertEquals("127.0.0.1", main.button_gateway.getText().toString());
		assertEquals("本机，IP：127.0.0.2，port:" + main.editText_port.getText(), main.textView_local.getText().toString());
		assertEquals("127.0.0.2", main.editText_IP.getText().toString());
		assertTrue(MainActivity.dir.isDirectory());
		assertTrue(MainActivity.dir.getPath().endsWith("/HTY/FileTrans"));
	}

	@Test
	public void gatewayButtonOpensGatewayPage() {
		main.button_gateway.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://127.0.0.1"), intent.getData());
	}

	@Test
	public void remotePathButtons() {
		main.button_remotePath_MIUITV_album.performClick();
		assertEquals("ScreenCapture", main.editText_remotePath.getText().toString());
		main.button_remotePath_root.performClick();
		assertEquals("", main.editText_remotePath.getText().toString());
	}

	@Test
	public void sendsTextToPeerLogButNotEmptyText() throws Exception {
		startPeer();
		// Clicked with the field still empty: the exact match below then proves the peer logged
		// only the hello line.
		main.button_send.performClick();
		main.editText.setText("hello");
		main.button_send.performClick();
		assertTrue(Device.idleUntil(10, () -> log(peer).contains("hello") && log(main).contains("发送 text: hello")));
		assertTrue(log(peer).matches("\\[\\d\\d:\\d\\d:\\d\\d] hello\n"));
		// The field is cleared after a send.
		assertEquals("", main.editText.getText().toString());
	}

	@Test
	public void openRequestViewsOnPeerOrLogsWhyNot() throws Exception {
		startPeer();
		main.editText.setText("geo:0,0?q=home");
		main.imageButton_open.performClick();
		assertTrue(Device.idleUntil(10, () -> log(peer).contains("open: geo:0,0?q=home")));
		Intent view = shadowOf(peer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("geo:0,0?q=home"), view.getData());

		// From here Robolectric fails startActivity for intents nothing resolves, so the peer logs
		// ActivityNotFoundException instead of starting one.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.editText.setText("nothing://here");
		main.imageButton_open.performClick();
		assertTrue(Device.idleUntil(10, () -> log(peer).contains("ActivityNotFoundException")));
	}

	@Test
	public void captureCommandAsksPeerForScreenCapture() throws Exception {
		startPeer();
		main.imageButton_capture.performClick();
		assertTrue(Device.idleUntil(10, () -> log(peer).contains(" command: capture")));
		// The peer answers the capture command by asking for screen capture with
		// REQUEST_MEDIA_PROJECTION; comparing components checks it is the system's capture intent.
		ShadowActivity.IntentForResult request = shadowOf(peer).getNextStartedActivityForResult();
		assertEquals(MainActivity.REQUEST_MEDIA_PROJECTION, request.requestCode);
		Intent capture = peer.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
		assertEquals(capture.getComponent(), request.intent.getComponent());
	}

	@Test
	public void sendsPickedFilesUnderRemotePathWithTheirTimes() throws Exception {
		startPeer();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// A MediaStore row gives a content URI whose DATA column is a real path, so the picked
		// file can be written there and sent through the URI.
		Uri content = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor cursor = main.getContentResolver().query(content, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		cursor.moveToFirst();
		// 1536 bytes, which formatSize shows as 1.5KB.
		File picked = write(new File(cursor.getString(0)), "x".repeat(1536), 1500000000000L);
		// Time 0: the receiver skips setLastModified and got2 keeps its write time, hence
		// assertNotEquals below.
		File untimed = write(new File(main.getCacheDir(), "a b.txt"), "text", 0);

		main.imageButton_add.performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Remote path ScreenCapture makes the received files land in that subfolder of dir.
		main.button_remotePath_MIUITV_album.performClick();
		// The space is encoded as %20 so the file URI parses; the name must come back as a b.txt.
		Intent picks = files(Intent.ACTION_PICK, content, Uri.parse("file://" + untimed.getPath().replace(" ", "%20")));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picks);

		File got = new File(MainActivity.dir, "ScreenCapture/" + picked.getName());
		File got2 = new File(MainActivity.dir, "ScreenCapture/a b.txt");
		// Both logs show the last file's line, 4 bytes as 4B, so the whole batch has been written
		// on the peer.
		assertTrue(Device.idleUntil(10, () -> log(peer).contains("a b.txt (4B)") && log(main).contains("a b.txt (4B)")));
		assertEquals("x".repeat(1536), new String(Files.readAllBytes(got.toPath())));
		assertEquals(1500000000000L, got.lastModified());
		assertEquals("text", new String(Files.readAllBytes(got2.toPath())));
		assertNotEquals(0, got2.lastModified());
		assertTrue(log(peer).contains(got.getPath() + " (1.5KB)"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(got2.getPath()));
		// Progress ends at 100 and the bar is hidden once the receive completes.
		assertEquals(100, peer.progressBar.getProgress());
		assertEquals(View.GONE, peer.progressBar.getVisibility());
	}

	@Test
	public void filesToOwnAddressOnlyToast() throws Exception {
		File file = write(new File(main.getCacheDir(), "self.txt"), "self", 1);
		main.onNewIntent(files(Intent.ACTION_SEND, Uri.fromFile(file)));
		assertEquals("不需要发给自己！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharedTextFillsFieldAndSharedFilesGoToPeer() throws Exception {
		startPeer();
		main.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared"));
		assertEquals("shared", main.editText.getText().toString());
		Intent launch = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "at launch");
		// A share at launch arrives through the starting intent rather than onNewIntent and fills
		// the field once the main looper runs.
		MainActivity launched = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertTrue(Device.idleUntil(10, () -> launched.editText.getText().toString().equals("at launch")));

		File file = write(new File(main.getCacheDir(), "shared.txt"), "shared file", 1600000000000L);
		main.onNewIntent(files(Intent.ACTION_SEND_MULTIPLE, Uri.fromFile(file)));
		// Expected directly in dir, with no remote subfolder.
		File got = new File(MainActivity.dir, "shared.txt");
		assertTrue(Device.idleUntil(10, () -> log(peer).contains(got.getPath())));
		assertEquals("shared file", new String(Files.readAllBytes(got.toPath())));
	}

	@Test
	public void errorsGoToLogAndReceiverKeepsListening() throws Exception {
		startPeer();
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(peer.editText_port.getText().toString()))) {
			// Sends only the type and closes, so the peer's readString hits end of stream in
			// readInt.
			new DataOutputStream(socket.getOutputStream()).writeUTF("text");
		}
		assertTrue(Device.idleUntil(10, () -> log(peer).contains("EOFException")));
		main.editText.setText("still here");
		// The receiver still accepts after that failure.
		main.button_send.performClick();
		assertTrue(Device.idleUntil(10, () -> log(peer).contains("still here")));

		peer.editText_IP.setText("127.0.0.1");
		// Port 1 on loopback is expected to refuse, so the capture command's connect fails and the
		// sender logs ConnectException.
		peer.editText_port.setText("1");
		peer.imageButton_capture.performClick();
		assertTrue(Device.idleUntil(10, () -> log(peer).contains("ConnectException")));
	}

	@Test
	public void clearEmptiesLog() {
		main.editText_message.setText("old");
		main.button_clear.performClick();
		assertEquals("", log(main));
	}

	@Test
	public void menuExitAboutAndChangelog() {
		// Menu item 0 exits, 1 shows the about dialog and 2 the changelog; exit is clicked last
		// because it finishes the activity.
		shadowOf(main).clickMenuItem(1);
		assertEquals("示例文件传输 V3.3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(main).clickMenuItem(2);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("V3.3 (2023-11)"));
		shadowOf(main).clickMenuItem(0);
		assertTrue(main.isFinishing());
	}

	@Test
	public void folderButtonOpensFileManager() {
		main.imageButton_folder.performClick();
		assertEquals(FileManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
