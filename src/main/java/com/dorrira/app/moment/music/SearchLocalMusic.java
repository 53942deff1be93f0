/*
 * Lists audio from the device's external MediaStore table as MusicInfo items, optionally filtered
 * by artist and/or title substring. Each row is read by column name, and only rows larger than
 * FILE_MIN_SIZE are kept. Each item carries a file path and resId 0. getAlbumArt looks up the
 * album_art column for one album id. All methods are static synchronized, so concurrent calls run
 * one after another on the class lock.
 */
package com.dorrira.app.moment.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchLocalMusic {
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; a file must be strictly larger than this to be listed.
     */
    private static final long FILE_MIN_SIZE = 2 * 1024 * 1024;
    /**
     * Each column is looked up by name in the loop, so the order here does not matter.
     */
    private static String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.SIZE};

    public synchronized static List<MusicInfo> queryLocalMusic(Context context) {
        // Both filters are null, so no selection is built and every audio row is considered.
        return queryLocalMusic(context, null, null);
    }

    public synchronized static List<MusicInfo> queryLocalMusic(Context context, String singer, String song) {
        List<MusicInfo> list = new ArrayList<MusicInfo>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            String selection = null;
            String[] selectionArgs = null;
            // Example: singer "Li" with an empty song gives "artist like ?" with "%Li%"; when both
            // are given, both clauses are joined with and. Values go in as selection arguments,
            // and any % or _ typed by the user acts as a LIKE wildcard.
            if (!TextUtils.isEmpty(singer) || !TextUtils.isEmpty(song)) {
                if (TextUtils.isEmpty(song)) {
                    selection = MediaStore.Audio.Media.ARTIST + " like ? ";
                    selectionArgs = new String[]{"%" + singer + "%"};
                } else if (TextUtils.isEmpty(singer)) {
                    selection = MediaStore.Audio.Media.TITLE + " like ? ";
                    selectionArgs = new String[]{"%" + song + "%"};
                } else {
                    selection = MediaStore.Audio.Media.ARTIST + " like ? and " + MediaStore.Audio.Media.TITLE
                            + " like ? ";
                    selectionArgs = new String[]{"%" + singer + "%", "%" + song + "%"};
                }
            }
            // No sort order is passed, so rows come in the provider's default order.
            cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, null);

            // An empty cursor leaves isAfterLast true and the loop is skipped. A null cursor
            // throws here, is caught below, and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                String id = cursor.getString(idColumn);
                int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                String title = cursor.getString(titleColumn);
                int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                String artist = cursor.getString(artistColumn);
                int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                String data = cursor.getString(dataColumn);
                int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                String albumName = cursor.getString(albumColumn);
                int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int albumId = cursor.getInt(albumIdColumn);
                int sizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
                long size = cursor.getLong(sizeColumn);

                if (size > FILE_MIN_SIZE) {
                    MusicInfo info = new MusicInfo();
                    info.setName(title);
                    info.setSinger(artist);
                    info.setPath(data);
                    // resId 0 makes MyMusicPlayer.startMusic take its path branch, because that
                    // branch is chosen by resId > 0.
                    info.setResId(0);
                    info.setIsRefreshUi(0);
                    list.add(info);
                }

                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns the album_art value of the first row (for example, albumId 7 queries .../albums/7).
     * It returns null when there is no row or column, and an empty string after an exception.
     */
    private synchronized static String getAlbumArt(Context context, int albumId) {
        Cursor cursor = null;

        try {
            String albumsUri = "content://media/external/audio/albums";
            String[] projection = new String[]{"album_art"};
            cursor = context.getContentResolver().query(Uri.parse(albumsUri + "/" + Integer.toString(albumId)),
                    projection, null, null, null);
            String albumArt = null;
            if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
                cursor.moveToNext();
                albumArt = cursor.getString(0);
            }

            return albumArt;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return "";
    }
}
