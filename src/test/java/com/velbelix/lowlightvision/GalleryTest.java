/*
 * Exercises GalleryActivity's grid and PhotoViewActivity's pager over files put in the app's
 * Pictures folder. put writes each name, reloads GalleryStore and looks up where the last name
 * ended up, instead of assuming the store keeps the order of writing. view opens the viewer at
 * such a position through the "pos" extra. page finds the page now scrolled into view. Sharing,
 * playing and deleting are checked through the intents the screens start and the content
 * resolver's delete log.
 */
package com.velbelix.lowlightvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velbelix.lowlightvision.util.GalleryStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Before
    public void setUp() {
        // Runs before each test. It points the public directories into this test's storage and
        // clears FileProvider's cached roots, so every shared URI resolves into the current
        // storage.
        Device.setUp(2);
    }

    /** Puts the files in the app's Pictures folder; returns the store position of the last one. */
    private static int put(String... names) throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Device.app().getString(R.string.folder_name));
        // The mkdirs result is not checked; the folder may already exist from an earlier call.
        folder.mkdirs();
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                // Every file, the .mp4 ones included, gets the same 40×30 JPEG data, so a video's
                // contents are never a real video.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        GalleryStore store = GalleryStore.getInstance();
        // The store only sees the new files after a reload.
        store.reload();
        for (int i = 0; i < store.getCount(); i++) {
            // Returns the first position whose path ends with the last name given.
            if (store.getPath(i).endsWith(names[names.length - 1])) {
                return i;
            }
        }
        // Reaching here means the store did not list the file, which fails the test.
        throw new AssertionError();
    }

    private static PhotoViewActivity view(int position) {
        // "pos" picks the page the viewer opens on.
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, new Intent().putExtra("pos", position)).setup().get();
        Device.idle(0);
        return viewer;
    }

    /** The page the viewer shows now. */
    private static View page(PhotoViewActivity viewer) {
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager places pages side by side, so the visible one has its left edge at the
            // scroll offset. With 480-wide pages scrolled to 480, that is the child whose left is
            // 480.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError();
    }

    private static String title(PhotoViewActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void gridListsTheFilesWithVideoLengthsAndATapOpensTheViewer() throws Exception {
        int video = put("a.jpg", "b.jpg", "VID_1.mp4");
        Uri videoUri = Uri.parse(GalleryStore.getInstance().getUri(video));
        // The retriever shadow answers only for this exact data source, so it must be built from
        // the store's URI. 75000 ms is 1 min 15 s, which the cell shows as 01:15.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Device.app(), videoUri), MediaMetadataRetriever.METADATA_KEY_DURATION, "75000");
        GalleryActivity gallery = Robolectric.setupActivity(GalleryActivity.class);
        Device.idle(0);
        RecyclerView grid = gallery.findViewById(R.id.recView);
        // Three columns in the default rotation.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // All three files are bound at once, so each position has a cell.
        assertEquals(3, grid.getChildCount());
        View cell = grid.getLayoutManager().findViewByPosition(video);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.iconVideo).getVisibility());
        assertEquals("01:15", ((TextView) cell.findViewById(R.id.txtLength)).getText().toString());
        // Picks a photo: position 1 when the video took position 0, otherwise position 0.
        View photo = grid.getLayoutManager().findViewByPosition(video == 0 ? 1 : 0);
        assertEquals(View.GONE, photo.findViewById(R.id.iconVideo).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.txtLength).getVisibility());
        ImageView thumbnail = photo.findViewById(R.id.img);
        // Thumbnails load off the main thread.
        Device.await(() -> thumbnail.getDrawable() != null);
        assertTrue(thumbnail.getDrawable() != null);
        // Spacing 10 over three columns: the middle one gets 3 on its left and 4 on its right.
        View middle = grid.getLayoutManager().findViewByPosition(1);
        assertEquals(3, grid.getLayoutManager().getLeftDecorationWidth(middle));
        assertEquals(4, grid.getLayoutManager().getRightDecorationWidth(middle));

        // The tap goes to the image inside the cell.
        cell.findViewById(R.id.img).performClick();
        Intent opened = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), opened.getComponent().getClassName());
        // The grid position is passed as "pos". The default of -1 would show that the extra was
        // missing.
        assertEquals(video, opened.getIntExtra("pos", -1));
        gallery.findViewById(R.id.btnClose).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void aTurnedDisplayShowsFiveColumns() throws IOException {
        put("a.jpg");
        // The rotation is set before the activity is created, so the span count is chosen from it
        // during setup.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        GalleryActivity gallery = Robolectric.setupActivity(GalleryActivity.class);
        assertEquals(5, ((GridLayoutManager) ((RecyclerView) gallery.findViewById(R.id.recView)).getLayoutManager()).getSpanCount());
    }

    @Test
    public void viewerPagesWithACounterAndATapTogglesTheBars() throws Exception {
        put("a.jpg", "b.jpg", "c.jpg");
        PhotoViewActivity viewer = view(1);
        // The counter is one-based: position 1 of 3 reads 2/3.
        assertEquals("2/3", title(viewer));
        PhotoView photo = (PhotoView) page(viewer);
        Device.await(() -> photo.getDrawable() != null);
        // A down and an up at the same point make a tap. Idling 500 ms runs past the time in which
        // a second tap would turn it into a double tap, so the single tap is delivered.
        Device.touch(photo, MotionEvent.ACTION_DOWN, 20, 20);
        Device.touch(photo, MotionEvent.ACTION_UP, 20, 20);
        Device.idle(500);
        // The first tap hides both bars.
        assertEquals(View.GONE, viewer.findViewById(R.id.layBar).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.bottomBar).getVisibility());
        Device.touch(photo, MotionEvent.ACTION_DOWN, 20, 20);
        Device.touch(photo, MotionEvent.ACTION_UP, 20, 20);
        Device.idle(500);
        // A second tap brings the top bar back.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.layBar).getVisibility());

        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(2);
        // The title follows the page change.
        assertEquals("3/3", title(viewer));
        viewer.findViewById(R.id.btnBack).performClick();
        assertTrue(viewer.isFinishing());
    }

    private static void confirmDelete(PhotoViewActivity viewer, String title) {
        viewer.findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog title says whether a photo or a video is being deleted.
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button confirms, and idling runs the deletion's posted work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(0);
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndClosesWhenNoneIsLeft() throws IOException {
        int video = put("a.jpg", "VID_1.mp4");
        String path = GalleryStore.getInstance().getPath(video);
        PhotoViewActivity viewer = view(video);
        confirmDelete(viewer, "Delete video");
        assertFalse(new File(path).exists());
        assertEquals(1, GalleryStore.getInstance().getCount());
        assertEquals(0, GalleryStore.getInstance().getOtherCount());
        // The MediaStore row is deleted with the file path as the selection argument.
        assertEquals(path, shadowOf(viewer.getContentResolver()).getDeleteStatements().get(0).getSelectionArgs()[0]);
        // The viewer stays open on the one file left, counting 1/1.
        assertEquals("1/1", title(viewer));
        assertFalse(viewer.isFinishing());

        confirmDelete(viewer, "Delete photo");
        assertEquals(0, GalleryStore.getInstance().getCount());
        // Deleting the last file closes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void shareSendsTheFileThroughTheProviderAsAnImageOrAVideo() throws IOException {
        int video = put("a.jpg", "VID_1.mp4");
        PhotoViewActivity viewer = view(video == 0 ? 1 : 0);
        String[] types = {"image/*", "video/*"};
        for (String type : types) {
            viewer.findViewById(R.id.btnShare).performClick();
            Intent chooser = shadowOf(viewer).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(type, send.getType());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The file is shared as a content URI of the app's provider, not as a file path.
            assertEquals("com.velbelix.lowlightvision.provider", stream.getAuthority());
            // Sharing also hides the top bar; this is checked after each share.
            assertEquals(View.GONE, viewer.findViewById(R.id.layBar).getVisibility());
            ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(video);
        }
    }

    @Test
    public void aVideoPagePlaysThroughTheProvider() throws IOException {
        put("VID_1.mp4");
        PhotoViewActivity viewer = view(0);
        FrameLayout page = (FrameLayout) page(viewer);
        // A video page is a FrameLayout with its play icon as the second child.
        ImageView play = (ImageView) page.getChildAt(1);
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        Intent player = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
        assertEquals("com.velbelix.lowlightvision.provider", player.getData().getAuthority());
        assertTrue(player.getData().getPath().endsWith("/VID_1.mp4"));
        // Masked, because the intent may carry other flags as well.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, player.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Tapping a video page hides the bottom bar.
        page.performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.bottomBar).getVisibility());
    }
}
