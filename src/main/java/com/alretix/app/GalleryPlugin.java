/*
 * Publishes a file from the app's cache directory to the shared media store. The page names the
 * file and its MIME type, and after checks on both, the file is copied into a pending image or
 * video entry that becomes visible only once the copy succeeds. Any failure after the entry is
 * created deletes it again, and on success the call resolves with the new entry's content URI.
 */
package com.alretix.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a picture or a video from the cache into the device's gallery.
 */
@CapacitorPlugin(name = "Gallery")
public class GalleryPlugin extends Plugin {

  @PluginMethod
  public void save(PluginCall call) {
    String name = call.getString("name");
    String mime = call.getString("mime", "");
    // Only a plain file name inside the cache is accepted.
    if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
      call.reject("bad name");
      return;
    }
    // The MIME type picks the collection and folder: "video/mp4" goes to the video collection
    // under Movies, and "image/png" goes to images under Pictures; an empty or other type is
    // rejected.
    boolean isImage = mime.startsWith("image/");
    boolean isVideo = mime.startsWith("video/");
    if (!isImage && !isVideo) {
      call.reject("not a picture or a video");
      return;
    }
    // RELATIVE_PATH and IS_PENDING, used below, exist only from Android 10.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      call.reject("needs Android 10");
      return;
    }
    File src = new File(getContext().getCacheDir(), name);
    if (!src.isFile()) {
      call.reject("not in the cache");
      return;
    }
    ContentResolver resolver = getContext().getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
    values.put(
        MediaStore.MediaColumns.RELATIVE_PATH,
        (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/Armor Sandbox");
    // The entry stays pending until the copy is written.
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri collection =
        isVideo ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    Uri target = null;
    try {
      target = resolver.insert(collection, values);
      if (target == null) throw new IllegalStateException("insert");
      try (InputStream in = new FileInputStream(src);
          OutputStream out = resolver.openOutputStream(target)) {
        if (out == null) throw new IllegalStateException("open");
        byte[] buf = new byte[64 * 1024];
        // Copies in 64 KiB chunks until read returns -1 at the end of the file.
        for (int read; (read = in.read(buf)) > 0; ) out.write(buf, 0, read);
      }
      ContentValues done = new ContentValues();
      done.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // Clearing the pending flag makes the finished entry visible to other apps.
      resolver.update(target, done, null, null);
    } catch (Exception e) {
      // A half-written entry is removed from the gallery.
      if (target != null) resolver.delete(target, null, null);
      call.reject("could not save to the gallery", e);
      return;
    }
    JSObject ret = new JSObject();
    ret.put("uri", target.toString());
    call.resolve(ret);
  }
}
