/*
 * Drives the file manager over three files written into MainActivity.dir with different
 * modification times, reaching it through the intent the main screen's folder button starts. The
 * list is expected newest first, so position 0 is b.png, 1 is c.zzz and 2 is a.txt, and most tests
 * act on position 2. Long presses pick an item from the latest dialog; the tests use item 0 to
 * rename, 1 for properties, 2 to share, 3 to delete and 4 for the media library.
 */
package com.jalvonor.filetrans;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
	FileManagerActivity fm;

	@Before
	public void open() throws Exception {
		MainActivity main = Device.start("127.0.0.2", "127.0.0.1");
		// Each file's content is its own name, so a.txt holds 5 bytes; the times lie 1000 ms apart
		// to fix the order.
		write("a.txt", 1000000000000L);
		write("b.png", 1000000002000L);
		write("c.zzz", 1000000001000L);
		// The file manager is built from the intent this click starts, so MainActivity must
		// already be running.
		main.imageButton_folder.performClick();
		fm = Robolectric.buildActivity(FileManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Lets the grid lay out its rows, since row() reads child views rather than the adapter.
		ShadowLooper.idleMainLooper();
	}

	static void write(String name, long time) throws Exception {
		MainActivityTest.write(new File(MainActivity.dir, name), name, time);
	}

	View row(int position) {
		// Reads the view laid out at this position, so it depends on the row being on screen.
		return fm.gridView.getChildAt(position);
	}

	String path(int position) {
		return ((TextView) row(position).findViewById(R.id.textView_path)).getText().toString();
	}

	void longPress(int position, int item) {
		row(position).performLongClick();
		// The latest dialog is the menu the long press just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listsNewestFirstWithTypeIcons() {
		assertEquals(3, fm.gridView.getChildCount());
		int[] icons = {R.mipmap.image, R.mipmap.file, R.mipmap.txtfile};
		String[] names = {"b.png", "c.zzz", "a.txt"};
		for (int i = 0; i < 3; i++) {
			assertEquals(new File(MainActivity.dir, names[i]).getAbsolutePath(), path(i));
			ImageView icon = row(i).findViewById(R.id.imageView_icon);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void tapOpensByTypeOrChooserAndTellsWhenGone() {
		// a.txt has a known extension, so it opens directly with its MIME type.
		fm.gridView.performItemClick(row(2), 2, 2);
		Intent open = shadowOf(fm).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		assertEquals(path(2), open.getData().getPath());

		fm.gridView.performItemClick(row(1), 1, 1);
		Intent chooser = shadowOf(fm).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// The entry stays in the grid after its file is removed, so the tap reaches the
		// missing-file toast.
		new File(path(0)).delete();
		fm.gridView.performItemClick(row(0), 0, 0);
		assertEquals("\u6587\u4ef6\u4e0d\u5b58\u5728", ShadowToast.getTextOfLatestToast());
	}

	void rename(String name) {
		longPress(2, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void renameTellsResultAndRebuildsList() {
		// Renaming into a folder that does not exist fails and leaves a.txt in place.
		rename("missing/d.txt");
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\u5931\u8d25"));
		assertTrue(new File(MainActivity.dir, "a.txt").exists());

		rename("d.txt");
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\u6210\u529f"));
		assertFalse(new File(MainActivity.dir, "a.txt").exists());
		// d.txt keeps a.txt's time, so it stays the oldest, at position 2.
		assertEquals(new File(MainActivity.dir, "d.txt").getAbsolutePath(), path(2));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path(2)));
	}

	@Test
	public void deleteRebuildsListOrTellsFailure() {
		String gone = path(2);
		longPress(2, 3);
		assertFalse(new File(gone).exists());
		// getCount reads the adapter, showing the list was rebuilt with the two files left.
		assertEquals(2, fm.gridView.getCount());

		// Removes c.zzz behind the list's back so the menu's delete fails.
		new File(path(1)).delete();
		longPress(1, 3);
		assertEquals("\u5220\u9664 " + path(1) + " \u5931\u8d25", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void propertiesShareAndMediaLibrary() {
		longPress(2, 1);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message.contains(path(2)));
		assertTrue(message.contains("text/plain"));
		// 5 B is the size of the five-character content written in open.
		assertTrue(message.contains("5 B"));

		longPress(2, 2);
		Intent share = shadowOf(fm).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(path(2), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		longPress(2, 4);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path(2)));
	}
}
