/*
 * Shows the files of the directory held in MainActivity.dir as a grid, newest first, and lets the
 * user open, rename, inspect, share, delete or media-scan each one. genList fills list_file, which
 * is the list the SimpleAdapter was built over, and then notifies the adapter. The view binder
 * turns a row's "icon" value into a picture when that value is a path string. Item clicks and the
 * long-press menu read the file path back from the cell's TextView rather than from list_file.
 * Renaming and deleting call genList again so the grid matches the directory.
 */
package com.jalvonor.filetrans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FileManagerActivity extends Activity {

    SimpleAdapter adapter;
    GridView gridView;
    /**
     * Backing data of the adapter. Each map has "icon", which is either an Integer drawable id or
     * the file's absolute path as a String, and "path", which is the absolute path. The adapter
     * keeps this same instance, so genList must change it in place rather than assign a new list.
     */
    ArrayList<HashMap<String,Object> > list_file = new ArrayList<HashMap<String,Object>>();
    /**
     * Formats a file's last-modified time for the properties dialog, using the device's default
     * locale.
     */
    SimpleDateFormat SDF = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 HH:mm:ss", Locale.getDefault());
    /**
     * Set to the clicked index on an item click, and to the first visible grid position after a
     * rename or delete.
     */
    int position; //focusId

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("\u63a5\u6536\u6587\u4ef6\u7ba1\u7406");
        setContentView(R.layout.activity_file_manager);
        gridView = findViewById(R.id.gridView);

        // The "icon" column binds to the ImageView and the "path" column binds to the TextView of
        // each item layout. The adapter must exist before genList runs, because genList calls
        // notifyDataSetChanged on it.
        adapter = new SimpleAdapter(this, list_file,R.layout.item,
                new String[] {"icon","path"},
                new int[] { R.id.imageView_icon,R.id.textView_path});
        gridView.setAdapter(adapter);
        //custom loading of the ImageView in the SimpleAdapter
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            // Handles only ImageViews whose data is a String path. Returning false for Integer
            // icons and for the path TextView lets SimpleAdapter's default binding set the
            // drawable id or the text.
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if((view instanceof ImageView) && (data instanceof String)) {
                    String path = (String)data;
                    // Guesses the MIME type from the file name's extension alone. An unrecognised
                    // extension gives null, which selects the generic file icon.
                    String mime = URLConnection.getFileNameMap().getContentTypeFor(path);
                    // Looked up for every String icon, even when the type turns out not to be
                    // video or image, so each such bind runs a content-provider query.
                    int file_Id = queryIDByPath(path);
                    if(mime == null) {
                        ((ImageView) view).setImageResource(R.mipmap.file);
                    } else if(mime.startsWith("video/")) {//video: use its thumbnail
                        // MINI_KIND asks the media store for its small thumbnail of the row found
                        // by queryIDByPath. A null result falls back to the generic video icon.
                        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                                getContentResolver(),
                                file_Id,
                                MediaStore.Video.Thumbnails.MINI_KIND,
                                null);
                        if(bitmap != null) {
                            ((ImageView) view).setImageBitmap(bitmap);
                        } else {
                            ((ImageView) view).setImageResource(R.mipmap.video);
                        }
                    } else if(mime.startsWith("image/")) {//image: use its thumbnail
                        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                                getContentResolver(),
                                file_Id,
                                MediaStore.Images.Thumbnails.MINI_KIND,
                                null);
                        if(bitmap != null) {
                            ((ImageView) view).setImageBitmap(bitmap);
                        } else {
                            ((ImageView) view).setImageResource(R.mipmap.image);
                        }
                    } else if(mime.startsWith("audio/")) {
                        ((ImageView) view).setImageResource(R.mipmap.audiofile);
                    } else if(mime.equals("text/plain")) {
                        ((ImageView) view).setImageResource(R.mipmap.txtfile);
                    } else if(mime.equals("text/html")) {
                        ((ImageView) view).setImageResource(R.mipmap.htmlfile);
                    } else if(mime.equals("application/msword")) {
                        ((ImageView) view).setImageResource(R.mipmap.docfile);
                    } else if(mime.equals("application/pdf")) {
                        ((ImageView) view).setImageResource(R.mipmap.pdffile);
                    } else if(mime.equals("application/vnd.android.package-archive")) {
                        ((ImageView) view).setImageResource(R.mipmap.apk);
                    } else if(mime.equals("application/x-tar") || mime.equals("application/zip") ||
                            mime.equals("application/x-gzip")) {
                        ((ImageView) view).setImageResource(R.mipmap.zipfile);
                    } else {
                        ((ImageView) view).setImageResource(R.mipmap.file);
                    }
                    // Returning true tells SimpleAdapter the view is already bound, so it does not
                    // also try to load the path string as an image.
                    return true;
                }
                return false;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int index, long rowid) {
                // The path comes from the displayed text, which genList filled with the absolute
                // path.
                String path = ((TextView)view.findViewById(R.id.textView_path)).getText().toString();
                File file = new File(path);
                // The file may have been removed since the list was built, so its existence is
                // checked before a viewer is launched.
                if(file.exists()) {
                    position = index;
                    String mime = URLConnection.getFileNameMap().getContentTypeFor(path);
                    if(mime != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(path)), mime);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(path)), "*/*");
                        // With no known type, the file is sent with a wildcard type through a
                        // chooser, so any app that accepts files can be picked.
                        startActivity(Intent.createChooser(intent, "\u6253\u5f00\u65b9\u5f0f"));//unknown type: always ask which app to use
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "\u6587\u4ef6\u4e0d\u5b58\u5728", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //long-press context menu
        gridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                String path = ((TextView)info.targetView.findViewById(R.id.textView_path)).getText().toString();
                // Keeps only the part after the last slash, so "/x/d/a.txt" gives "a.txt", which
                // then titles the menu.
                String filename = path.substring(path.lastIndexOf("/")+1);
                menu.setHeaderTitle(filename);

                String [] names = {"\u91cd\u547d\u540d","\u5c5e\u6027","\u5206\u4eab","\u5220\u9664","\u6dfb\u52a0\u5230\u5a92\u4f53\u5e93"};
                // Each item's id and order equal its index in names, and onContextItemSelected
                // switches on that id. Reordering names therefore means renumbering the cases
                // there.
                for(int i=0;i<names.length;++i) {
                    menu.add(0,i,i,names[i]);
                }
            }
        });

        // Fills the grid once the adapter, the binder and the listeners are in place.
        genList();
    }

    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the long-pressed cell, so the path and the current icon are read
        // from that cell's views, just as when the menu was built.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        String path = ((TextView)info.targetView.findViewById(R.id.textView_path)).getText().toString();
        String filename = path.substring(path.lastIndexOf("/")+1);
        Drawable drawable = ((ImageView)info.targetView.findViewById(R.id.imageView_icon)).getDrawable();
        switch (item.getItemId()) {
            case 0://rename
                final EditText editText = new EditText(this);
                editText.setText(filename);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("\u91cd\u547d\u540d").setView(editText);
                dialog.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Joins the file's directory with the typed name, so "/x/a.txt" with
                        // "b.txt" gives "/x/b.txt". The paths are absolute, so a slash is present.
                        String newPath = path.substring(0, path.lastIndexOf("/"))
                                + File.separator + editText.getText().toString();
                        File temp = new File(path);
                        // renameTo reports failure by returning false rather than by throwing, and
                        // the grid is rebuilt only on success.
                        if(temp.renameTo(new File(newPath))) {
                            Toast.makeText(FileManagerActivity.this, filename + " \u91cd\u547d\u540d\u4e3a " +
                                    editText.getText().toString() + " \u6210\u529f", Toast.LENGTH_SHORT).show();
                            //add the renamed file to the media library
                            MediaScannerConnection.scanFile(FileManagerActivity.this,
                                    new String[]{ newPath }, null, null);
                            position = gridView.getFirstVisiblePosition(); //first visible item
                            genList();
                        } else {
                            Toast.makeText(FileManagerActivity.this, filename + " \u91cd\u547d\u540d\u4e3a " +
                                    editText.getText().toString() + " \u5931\u8d25", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.setNegativeButton("\u53d6\u6d88", null).show();
                break;
            case 1://properties
                File file = new File(path);
                Date date = new Date(file.lastModified());
                String mime = URLConnection.getFileNameMap().getContentTypeFor(path);
                // The cell's current drawable, such as a thumbnail, becomes the dialog's icon.
                // formatFileSize turns the byte length into a size with units.
                new AlertDialog.Builder(this).setIcon(drawable).setTitle("\u5c5e\u6027").setMessage(
                        "\u6587\u4ef6\u8def\u5f84\uff1a" + path + "\n\u521b\u5efa\u65f6\u95f4\uff1a" + SDF.format(date) + "\n\u7c7b\u578b\uff1a" +
                                mime + "\n\u5927\u5c0f\uff1a" + Formatter.formatFileSize(this, file.length()))
                        .setPositiveButton("\u786e\u5b9a",null).show();
                break;
            case 2://share via ACTION_SEND
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The file is attached as a file URI in EXTRA_STREAM with a wildcard type, and the
                // chooser lets the user pick the receiving app.
                intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(path)));
                intent.setType("*/*");
                startActivity(Intent.createChooser(intent, "\u5206\u4eab " + filename));
                break;
            case 3://delete
                File file_to_delete = new File(path);
                // delete returns false on failure rather than throwing. On failure the list is
                // left unchanged and a toast shows the path.
                if(file_to_delete.delete()) { //rebuild the list after deleting
                    position = gridView.getFirstVisiblePosition(); //first visible item
                    genList();
                } else {
                    Toast.makeText(FileManagerActivity.this, "\u5220\u9664 " + path + " \u5931\u8d25", Toast.LENGTH_SHORT).show();
                }
                break;
            case 4://add to media library
                // Asks the media scanner to index the file, so that it can get a row in the media
                // store that queryIDByPath reads for thumbnails.
                MediaScannerConnection.scanFile(this,
                        new String[]{path}, null, null);
                break;
        }
        return true;
    }

    //rebuild the list of files in the receive folder
    void genList() {
        // Clearing the list instead of reassigning it keeps the adapter bound to the same list.
        list_file.clear();
        // listFiles returns null when the directory is missing or unreadable, which leaves the
        // grid empty. An empty directory gives an empty array.
        File[] files = MainActivity.dir.listFiles();
        if(files != null)
        {   //newest files first
            Arrays.sort(files, new ComparatorTime());
            for(File file : files){
                HashMap<String,Object> listItem = new HashMap<String, Object>();
                String mime = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
                if(mime == null) {
                    listItem.put("icon",R.mipmap.file);
                }else if(mime.equals("text/plain")) {
                    listItem.put("icon", R.mipmap.txtfile);
                } else if (mime.equals("text/html")) {
                    listItem.put("icon", R.mipmap.htmlfile);
                } else if (mime.equals("application/pdf")) {
                    listItem.put("icon", R.mipmap.pdffile);
                } else if (mime.equals("application/zip")) {
                    listItem.put("icon", R.mipmap.zipfile);
                } else {
                    // Types with no fixed icon store the path string, which makes the view binder
                    // run and pick a thumbnail or a type icon. The four types above are bound
                    // directly from their Integer id.
                    listItem.put("icon", file.getAbsolutePath()); //icon resolved from the path by the view binder
                }
                listItem.put("path", file.getAbsolutePath());
                list_file.add(listItem);
            }
        }
        // Must come after the list changes so the grid redraws from the new contents.
        adapter.notifyDataSetChanged();
    }

    //look up the media store id of a file by its path
    int queryIDByPath(String path) {
        int id = -1;
        // Searches the media store's files table on the external volume for a stored _data path
        // equal to this one, so a file that has not been scanned has no row.
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = {"_id"};
        String selection = "_data=?";
        String[] selectionArgs = {path};
        Cursor cursor = getContentResolver().query(uri, projection,
                selection, selectionArgs, null);
        // No matching row leaves id at -1.
        if(cursor.moveToFirst()) {
            // Only the first matching row is used.
            id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
        return id;
    }

    /**
     * Orders files by last-modified time, newest first. Arrays.sort on objects is stable, so files
     * with equal times keep the order listFiles gave them.
     */
    class ComparatorTime implements Comparator<File> {
        public int compare(File file1, File file2) {
            // For example, file1 at 2000 ms and file2 at 1000 ms give a difference of 1000, so the
            // method returns -1 and file1 goes first. Equal times return 0.
            long difference = file1.lastModified() - file2.lastModified();
            if(difference < 0) {
                return 1;
            } else if(difference == 0) {
                return 0;
            } else {
                return -1;
            }
        }
    }


}
