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
     * 2 * 1024 * 1024 = 2,097,152 bytes; only files strictly larger are listed.
     */
    private static final long FILE_MIN_SIZE = 2 * 1024 * 1024;
    private static String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.SIZE};

    /**
     * Synchronized static methods serialize all queries on the class lock.
     */
    public synchronized static List<MusicInfo> queryLocalMusic(Context context) {
        return queryLocalMusic(context, null, null);
    }

    /**
     * Empty singer and song list all audio; otherwise each non-empty one becomes a substring
     * match, e.g. "ab" becomes "%ab%", passed as a bound argument. A % or _ in the input also acts
     * as a wildcard.
     */
    public synchronized static List<MusicInfo> queryLocalMusic(Context context, String singer, String song) {
        List<MusicInfo> list = new ArrayList<MusicInfo>();
        ContentResolver mContentResolver = context.getContentResolver();
        Cursor Cursor = null;

        try {
            String selection = null;
            String[] selectionArgs = null;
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
            Cursor = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs, null);

            // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
            // and an empty list is returned.
            Cursor.moveToFirst();
            while (!Cursor.isAfterLast()) {
                int id = Cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                String id2 = Cursor.getString(id);
                int title = Cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                String title2 = Cursor.getString(title);
                int artist = Cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                String artist2 = Cursor.getString(artist);
                int data = Cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                String data2 = Cursor.getString(data);
                int albumId = Cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                String albumName = Cursor.getString(albumId);
                int albumName2 = Cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int albumName3 = Cursor.getInt(albumName2);
                int size = Cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
                long size2 = Cursor.getLong(size);

                if (size2 > FILE_MIN_SIZE) {
                    MusicInfo info = new MusicInfo();
                    info.setName(title2);
                    info.setSinger(artist2);
                    info.setPath(data2);
                    // resId 0 makes MyMusicPlayer.startMusic play the stored path.
                    info.setResId(0);
                    info.setIsRefreshUi(0);
                    list.add(info);
                }

                Cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (Cursor != null) {
                Cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns null when the album has no row and "" when the query throws; the cursor is closed
     * either way.
     */
    private synchronized static String getAlbumArt(Context context, int album_id) {
        Cursor mCursor = null;

        try {
            String mUriAlbums = "content://media/external/audio/albums";
            String[] projection = new String[]{"album_art"};
            mCursor = context.getContentResolver().query(Uri.parse(mUriAlbums + "/" + Integer.toString(album_id)),
                    projection, null, null, null);
            String album_art = null;
            if (mCursor.getCount() > 0 && mCursor.getColumnCount() > 0) {
                mCursor.moveToNext();
                album_art = mCursor.getString(0);
            }

            return album_art;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(mCursor != null){
                mCursor.close();
            }
        }

        return "";
    }
}
