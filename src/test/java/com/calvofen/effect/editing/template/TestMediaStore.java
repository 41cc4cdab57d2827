/*
 * Content provider under the "media" authority that backs picture Uris with a list of files. A
 * picture's id is its index in the list: add returns the external images Uri with that id, and
 * query, openFile and file map the id back. Insert reserves a new cache file name that is written
 * later through openFile.
 */
package com.calvofen.effect.editing.template;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** Takes the place of Android's media store, absent under Robolectric: one file per picture. */
public class TestMediaStore extends ContentProvider {

	/**
	 * Files are never removed, so ids stay stable; each register call makes a new, empty store.
	 */
	final List<File> files = new ArrayList<>();

	static TestMediaStore register() {
		return Robolectric.setupContentProvider(TestMediaStore.class, "media");
	}

	Uri add(File file) {
		files.add(file);
		// The first file added gets id 0.
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1);
	}

	File file(Uri uri) {
		// An id that was never added throws IndexOutOfBoundsException.
		return files.get((int) ContentUris.parseId(uri));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Projection, selection and order are ignored; there is always one row holding the file
		// path in the DATA column.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { file(uri).getPath() });
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The name comes from the current count, so with two files the insert gets media2.jpg and
		// id 2.
		return add(new File(getContext().getCacheDir(), "media" + files.size() + ".jpg"));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}
}
