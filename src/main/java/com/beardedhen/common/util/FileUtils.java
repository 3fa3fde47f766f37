/*
 * Handles file names and copies on the local file system and from app assets. Both copy methods
 * pass an open input stream to copyStream, which writes it to the destination and closes both
 * streams. The extension helpers only look at the text of the path.
 */
package com.beardedhen.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: extensions, copies and existence checks.
 */
public class FileUtils
{

	/**
	 * @return the extension with its dot (".png"), or null when the file name has none
	 */
	public static String getFileExtension( final String path )
	{
		if ( path == null )
		{
			return null;
		}
		final int dot = path.lastIndexOf( '.' );
		// A dot before the last separator lies in a directory name, so "dir.v2/file" gives null,
		// while "a/b.png" gives ".png".
		if ( dot < 0 || dot < path.lastIndexOf( File.separatorChar ) )
		{
			return null;
		}
		return path.substring( dot );
	}

	/**
	 * @return the path without its extension (unchanged when there is none)
	 */
	public static String removeFileExtension( final String path )
	{
		final String extension = getFileExtension( path );
		// Cuts exactly the extension's length from the end. For example, "a/b.png" gives "a/b",
		// and a path with no extension comes back unchanged.
		return extension == null ? path : path.substring( 0, path.length() - extension.length() );
	}

	public static void copyFile( final File src, final File dst ) throws IOException
	{
		// The input stream is opened here but closed by copyStream.
		copyStream( new FileInputStream( src ), dst );
	}

	/**
	 * Copies a file from the application's assets to the given destination.
	 */
	public static void copyAsset( final Context context, final String assetPath, final File dst ) throws IOException
	{
		copyStream( context.getAssets().open( assetPath ), dst );
	}

	public static boolean isMissing( final File file )
	{
		return file == null || !file.exists();
	}

	/**
	 * A missing file counts as empty, as does one of zero length.
	 */
	public static boolean isEmpty( final File file )
	{
		return isMissing( file ) || file.length() == 0;
	}

	/**
	 * Copies the stream into dst in 8 KB chunks, creating or overwriting the file. Both streams
	 * are closed in the finally block even when the copy fails.
	 */
	private static void copyStream( final InputStream in, final File dst ) throws IOException
	{
		OutputStream out = null;
		try
		{
			out = new FileOutputStream( dst );
			final byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at the end of the stream, which stops the loop.
			while ( ( read = in.read( buffer ) ) > 0 )
			{
				out.write( buffer, 0, read );
			}
		}
		finally
		{
			// The input is closed even if opening the output failed, because the caller has
			// already handed it over.
			in.close();
			if ( out != null )
			{
				out.close();
			}
		}
	}
}
