/*
 * Keeps an in-memory list of file paths from the app's folder under the public Pictures directory,
 * with separate counts for images and for other files. reload rebuilds the list from disk.
 * addImage, addOtherFile and removeAt each change the list by one entry and one count by one, so
 * the two counts always add up to the list size. Positions index this list, and getUri and
 * getLastUri prefix a stored path to form a file URI.
 */
package com.velbelix.lowlightvision.util;

import android.os.Environment;
import android.util.Log;

import com.velbelix.lowlightvision.NVApplication;
import com.velbelix.lowlightvision.R;

import java.io.File;
import java.util.ArrayList;

public class GalleryStore {
    /**
     * Created lazily on the first getInstance call and shared from then on.
     */
    private static GalleryStore instance;
    private ArrayList<String> paths = new ArrayList<>();
    private int imageCount;
    private int otherCount;
    public static GalleryStore getInstance() {
        if (instance == null) {
            instance = new GalleryStore();
        }
        return instance;
    }


    public void addImage(File file) {
        Log.d("QuietOwl", "uri = " + file.toString());
        paths.add(file.toString());
        imageCount++;
    }

    public void addOtherFile(File file) {
        Log.d("QuietOwl", "uri = " + file.getAbsolutePath());
        paths.add(file.getAbsolutePath());
        otherCount++;
    }

    public String getUri(int ix) {
        if (paths.isEmpty()) {
            return null;
        }
        return "file:///" + paths.get(ix);
    }

    public int getOtherCount() {
        return otherCount;
    }

    public void reload() {
        paths.clear();
        imageCount = 0;
        otherCount = 0;
        // The folder is created if absent so listFiles has a directory to read. listFiles may
        // still return null, which leaves the list empty.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), NVApplication.getAppContext().getString(R.string.folder_name));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                paths.add(f.getAbsolutePath());
                if (isImage(f.getAbsolutePath())) {
                    imageCount++;
                } else {
                    otherCount++;
                }
            }
        }

    }

    public int getImageCount() {
        return imageCount;
    }

    public void removeAt(int position) {
        String path = paths.get(position);
        paths.remove(position);
        // The removed path is classified again so that the matching count is decremented.
        if (isImage(path)) {
            imageCount--;
        } else {
            otherCount--;
        }
    }


    public String getLastUri() {
        return getUri(paths.size() - 1);
    }

    public String getPath(int pos) {
        if (paths.isEmpty()) {
            return null;
        }
        return paths.get(pos);
    }

    public int getCount() {
        return paths.size();
    }

    public static boolean isImage(String path) {
        // Matching is by case-sensitive suffix only, so photo.jpg counts as an image and photo.JPG
        // as another file.
        return path.endsWith("jpg") || path.endsWith("png") || path.endsWith("jpeg");
    }

}
