/*
 * Resolves and creates the app's storage folders. Each DirectoryType maps to a relative path,
 * which is appended to the external cache dir for temporary reports or the external files dir for
 * the rest, with an optional sub-folder per call. getDirectory calls mkdirs on any non-null
 * result, and clearTempReports reuses it to empty the temporary report folder.
 */
package com.beardedhen.formhatcher.file;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class FileDirectories
{
	/**
	 * Directory types and their relative paths.
	 * FORM_FILES contains files associated with forms.
	 * TEMP_REPORTS contains temporary copies of report files.
	 */
	public static enum DirectoryType
	{
		/**
		 * TEMP_REPORTS is resolved under the external cache directory; the other three constants
		 * are resolved under the external files directory.
		 */
		TEMP_REPORTS("/temp/reports/"),
		EXTERNAL_REPORTS("/reports/"),
		EXTERNAL_FORM_DEFINITIONS("/form/definitions/"),
		FORM_FILES("/form/files/");
		
		private String path;
		
		private DirectoryType(String path)
		{
			this.path = path;
		}
		
		public String getPath()
		{
			return this.path;
		}
	}

	public static String pageLogoFileName = "page_logo.png";
	public static String headerLogoFileName = "header_logo.png";
	
	public static File getDirectory(Context context, DirectoryType directoryType, String subFolderName)
	{
		File directory = null;
		if (directoryType != null)
		{
			switch (directoryType)
			{
				case TEMP_REPORTS:
				{
					directory = new File(context.getExternalCacheDir() + DirectoryType.TEMP_REPORTS.path);
					break;
				}
				case EXTERNAL_REPORTS:
				{
					directory = new File(context.getExternalFilesDir(null) + DirectoryType.EXTERNAL_REPORTS.path);
					break;
				}
				case EXTERNAL_FORM_DEFINITIONS:
				{
					directory = new File(context.getExternalFilesDir(null) + DirectoryType.EXTERNAL_FORM_DEFINITIONS.path);
					break;
				}
				case FORM_FILES:
				{
					directory = new File(context.getExternalFilesDir(null) + DirectoryType.FORM_FILES.path);
					break;
				}
			}
		}
		if (!TextUtils.isEmpty(subFolderName))
		{
			// A sub-folder such as "12" turns ".../form/files/" into ".../form/files/12/".
			directory = new File(directory, subFolderName + "/");
		}
		if (directory != null)
		{
			// Creates any missing parent folders as well; a folder that already exists is left as
			// it is.
			directory.mkdirs();
		}
		return directory;
	}
	
	public static void clearTempReports(Context context)
	{
		File directory = getDirectory(context, DirectoryType.TEMP_REPORTS, null);
		if (directory != null)
		{
			File[] filesInTempDirectory = directory.listFiles();
			if (filesInTempDirectory != null)
			{
				// Only entries directly inside the folder are deleted, and each delete result is
				// ignored.
				for (int i = 0; i < filesInTempDirectory.length; i++)
				{
					filesInTempDirectory[i].delete();
				}
			}
		}
	}

}
