/*
 * Checks Gallery.save, which takes a file name in the app's cache directory and a MIME type,
 * copies the file into the media store and answers the new row's URI. Robolectric's content
 * resolver is given an output stream for each expected URI, so the copied bytes can be compared
 * with what was written.
 */
package com.alretix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class GalleryPluginTest {

  /**
   * Only name and mime are sent; the file itself must already be in getCacheDir().
   */
  private static AppTestSupport.Answer save(MainActivity activity, String name, String mime) throws Exception {
    return AppTestSupport.call(activity, "Gallery", "save", new JSObject().put("name", name).put("mime", mime));
  }

  @Test
  public void savesCachedPicturesAndVideosToTheGallery() throws Exception {
    MainActivity activity = AppTestSupport.start();
    String[][] saves = {
      { "shot.png", "image/png", "content://media/external_primary/images/media/1" },
      { "clip.mp4", "video/mp4", "content://media/external_primary/video/media/2" },
    };
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    // The expected URIs differ by collection, images versus video, so the MIME type chooses where
    // each row goes.
    for (String[] file : saves) {
      try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), file[0]))) {
        out.write(new byte[] { 1, 2, 3 });
      }
      ByteArrayOutputStream copy = new ByteArrayOutputStream();
      // Registered before save, so the plugin's write to that URI lands in copy.
      resolver.registerOutputStream(Uri.parse(file[2]), copy);
      assertEquals(file[2], save(activity, file[0], file[1]).data.getString("uri"));
      assertArrayEquals(new byte[] { 1, 2, 3 }, copy.toByteArray());
    }
  }

  @Test
  public void rejectsBadNamesTypesAndFilesNotInTheCache() throws Exception {
    MainActivity activity = AppTestSupport.start();
    // A name containing a directory part is refused as a bad name.
    assertEquals("bad name", save(activity, "dir/shot.png", "image/png").error);
    // Only picture and video types are accepted.
    assertEquals("not a picture or a video", save(activity, "notes.txt", "text/plain").error);
    // A valid name and type still fail when no such file is in the cache.
    assertEquals("not in the cache", save(activity, "missing.png", "image/png").error);
  }
}
