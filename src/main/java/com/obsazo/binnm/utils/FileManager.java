/*
 * An in-memory list of the absolute paths in the app's Pictures folder, shared app-wide through a
 * singleton. A list index is the position the gallery and EditActivity use. initPhotosPaths
 * rebuilds the list from disk; addPhoto, addVideo and deleteFile change only the list, and
 * deleteFile raises fileDeleted.
 */
package com.obsazo.binnm.utils;

import android.net.Uri;
import android.os.Environment;

import com.obsazo.binnm.NVApplication;
import com.obsazo.binnm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The photos and videos in the app's Pictures folder, oldest first and newest last.
 */
public class FileManager
{

    private static FileManager instance;
    /**
     * The same path can appear twice if it is added after a scan that already listed it; nothing
     * checks for that.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Raised when the list changes under the gallery; GalleryActivity clears it when it rebinds.
     */
    public boolean fileDeleted;

    public static FileManager getInstance()
    {
        if (instance == null)
            instance = new FileManager();
        return instance;
    }

    /**
     * Reads the folder's .jpg, .png and .mp4 files again, ordered by when each was written, their
     * yyyyMMdd_HHmmss names breaking ties.
     */
    public void initPhotosPaths()
    {
        paths.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.getContext().getString(R.string.folder_name));
        // Suffixes are compared without a dot and with case, so a name ending "mp4" counts but
        // ".JPG" does not.
        File[] files = folder.listFiles((dir, name) -> isPhoto(name) || name.endsWith("mp4"));
        // listFiles returns null when the folder doesn't exist or can't be read, and the list then
        // stays empty.
        if (files == null)
            return;
        // Files with the same time sort by name, so 20240101_120000.jpg comes before
        // 20240101_120001.jpg.
        Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareTo(b.getName()));
        for (File file : files)
            paths.add(file.getAbsolutePath());
    }

    public int getFilesCount()
    {
        return paths.size();
    }

    public String getPath(int position)
    {
        // Positions outside the list, including −1, give null instead of an exception.
        if (position < 0 || position >= paths.size())
            return null;
        return paths.get(position);
    }

    public String getUriForPosition(int position)
    {
        String path = getPath(position);
        return path == null ? null : Uri.fromFile(new File(path)).toString();
    }

    public static boolean isPhoto(String path)
    {
        return path.endsWith("jpg") || path.endsWith("png");
    }

    public String getNewPhotoUri()
    {
        // An empty list asks for position −1 and so returns null.
        return getUriForPosition(paths.size() - 1);
    }

    public void addPhoto(File file)
    {
        paths.add(file.getAbsolutePath());
    }

    public void addVideo(File file)
    {
        paths.add(file.getAbsolutePath());
    }

    public void deleteFile(int position)
    {
        // List.remove throws IndexOutOfBoundsException for a bad position, and fileDeleted is then
        // left as it was.
        paths.remove(position);
        fileDeleted = true;
    }
}
