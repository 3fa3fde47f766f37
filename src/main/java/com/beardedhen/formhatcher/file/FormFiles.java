package com.beardedhen.formhatcher.file;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.beardedhen.common.util.FileUtils;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.diagnostics.LogTags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FormFiles
{
	public static final String PNG_EXTENSION = ".png";
	private static final String NEW_FORM_FOLDER_NAME = "new";
	
	/**
	 * Creates new form file for given form and optional file name suffix. If suffix is null or empty
	 * then default file name is given.
	 * @param context application context
	 * @param suffix file name optional suffix
	 * @param formInstance form instance
	 * @return created file
	 * @throws IOException creation failure
	 */
	public static File createNewFormFile(Context context, String suffix, FormInstance formInstance) throws IOException
	{
		// A random UUID name keeps each new form file distinct within the form folder. The suffix
		// is appended as given, so ".png" yields "<uuid>.png".
		String uuidFilename = UUID.randomUUID().toString();
		String filename = (!TextUtils.isEmpty(suffix)) ? uuidFilename+suffix : uuidFilename;
		// A null formInstance gives null here, so no file is created and null is returned.
		File newFormFile = getFormFile(context, formInstance, filename);
		if (newFormFile != null)
		{
			// The createNewFile result is ignored, so a file that already exists is left as it is.
			newFormFile.createNewFile();
		}
		return newFormFile;
	}
	
	/**
	 * Return the form file specified form instance and filename. Returns null if the formInstance
	 * argument is null
	 * @param context application context
	 * @param formInstance form instance
	 * @param filename file name
	 * @return form file
	 */
	public static File getFormFile(Context context, FormInstance formInstance, String filename)
	{
		File formFile = null;
		if (formInstance != null)
		{
			// Forms without an id share the "new" folder until renameNewFormDirectory moves it.
			// For example, id 42 maps to "/form/files/42/".
			String formFolderName = (formInstance.getId() != null) ? Integer.toString(formInstance.getId()) : NEW_FORM_FOLDER_NAME;
			File formFilesDirectory = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.FORM_FILES, formFolderName);
			formFile = new File(formFilesDirectory, filename);
		}
		return formFile;
	}
	
	/**
	 * Rename new form directory to form instance id.
	 * NOTE: MUST BE CALLED AFTER FORM INSTANCE HAS AN ID
	 * @param context application context
	 * @param formInstance form instance that was just created
	 */
	public static void renameNewFormDirectory(Context context, FormInstance formInstance) throws IOException
	{
		if (formInstance != null && formInstance.getId() != null)
		{
			// getDirectory creates both folders, so the id folder already exists when renameTo
			// runs.
			File newFormFilesDirectory = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.FORM_FILES, NEW_FORM_FOLDER_NAME);
			File formFilesDirectory = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.FORM_FILES, Integer.toString(formInstance.getId()));
			if (newFormFilesDirectory.exists())
			{
				boolean isRenameSuccessful = newFormFilesDirectory.renameTo(formFilesDirectory);
				if (!isRenameSuccessful)
				{
					// A failed rename is only logged. The files stay under "new" and the method
					// returns normally.
					Log.w(LogTags.logTag, "Failed to rename new form directory");
				}
			}
		}
	}
	
	/**
	 * Deletes all form files for form with specified id. If form id is null then then delete new form
	 * files directory.
	 * @param context application context
	 * @param formId form to delete id
	 */
	public static void deleteFormFiles(Context context, Integer formId) throws IOException
	{
		// A null id targets the shared "new" folder used by forms that are not yet saved.
		String formFolderName = (formId != null) ? Integer.toString(formId) : NEW_FORM_FOLDER_NAME;
		File formDirectory = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.FORM_FILES, formFolderName);
		if (formDirectory != null)
		{
			if (formDirectory.exists())
			{

				// Files are deleted before the folder because File.delete fails on a non-empty
				// directory. Nested subfolders are not descended into.
				File[] fileArray = formDirectory.listFiles();
				if (fileArray != null)
				{
					for (int i = 0; i < fileArray.length; i++)
					{
						fileArray[i].delete();
					}
				}
				formDirectory.delete();
			}
		}
	}
	
	/**
	 * Copies file and stores into temp report directory.
	 * If optional prefix is given, the copy is named prefix followed by the source file extension.
	 * @param context application context
	 * @param sourceFile file to copy into temp report directory
	 * @param optionalPrefix optional file name prefix
	 * @return file copy
	 * @throws IOException failed to copy
	 */
	public static File copyToTempFile(Context context, File sourceFile, String optionalPrefix) throws IOException
	{
		File tempFile = null;
		if (sourceFile != null && sourceFile.exists())
		{
			String filePath = sourceFile.getAbsolutePath();

			// Without a prefix the source name is kept, so sources with the same name copy to the
			// same temp path.
			String filename = (!TextUtils.isEmpty(optionalPrefix)) ? optionalPrefix + FileUtils.getFileExtension(filePath) : sourceFile.getName();
			File tempReportDirectory = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.TEMP_REPORTS, null);
			tempFile = new File(tempReportDirectory, filename);
			tempFile.createNewFile();
			FileUtils.copyFile(sourceFile, tempFile);
		}
		return tempFile;
	}
	
	/**
	 * Copies uri to temp file and returns uri of temp file
	 * @param context application context
	 * @param sourceUri source uri
	 * @return copied uri
	 * @throws IOException copy failed
	 */
	public static Uri copyUriToTempFile(Context context, Uri sourceUri) throws IOException
	{
		Uri destinationUri = null;
		// Only the path part of the URI is used, so the URI must refer to a local file.
		if (sourceUri != null && sourceUri.getPath() != null)
		{
			String sourceFilePath = sourceUri.getPath();
			File sourceFile = new File(sourceFilePath);
			// The copy is written beside the source with "_temp" before the extension. When
			// FileUtils returns the extension with its dot, "/a/photo.jpg" becomes
			// "/a/photo_temp.jpg".
			String sourceFilename = FileUtils.removeFileExtension(sourceFilePath);
			String fileExtension = FileUtils.getFileExtension(sourceFilePath);
			sourceFilename = sourceFilename + "_temp";
			if (fileExtension != null)
			{
				sourceFilename = sourceFilename + fileExtension;
			}
			File destinationFile = new File(sourceFilename);
			FileUtils.copyFile(sourceFile, destinationFile);
			destinationUri = Uri.fromFile(destinationFile);
		}
		return destinationUri;
	}
	
	/**
	 * Copies form definition file to new form instance file
	 * @param context application context
	 * @param filename form definition file name
	 * @param formInstance new form instance
	 * @return copied file
	 * @throws IOException copy failure
	 */
	public static File copyDefinitionToForm(Context context, String filename, FormInstance formInstance) throws IOException
	{
		File destinationFile = null;
		// An empty filename returns null without touching any files.
		if (!TextUtils.isEmpty(filename))
		{
			File sourceExternalDirectory = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.EXTERNAL_FORM_DEFINITIONS, null);
			File sourceFile = new File(sourceExternalDirectory, filename);
			FileInputStream fileInputStream = null;
			FileOutputStream fileOutputStream = null;
			try
			{
				fileInputStream = new FileInputStream(sourceFile);
				byte[] byteBuffer = new byte[1024];
				String filePath = sourceFile.getAbsolutePath();
				String fileExtension = FileUtils.getFileExtension(filePath);

				// The form file is created only after the source has opened, so a missing
				// definition throws before any form file exists.
				destinationFile = FormFiles.createNewFormFile(context, fileExtension, formInstance);
				fileOutputStream = new FileOutputStream(destinationFile);
				int bytesRead;
				// read returns -1 at end of stream, which ends the loop.
				while ((bytesRead = fileInputStream.read(byteBuffer)) > 0)
				{
					fileOutputStream.write(byteBuffer, 0, bytesRead);
				}
			}
			finally
			{
				// Both streams are closed even when the copy throws. A partly written destination
				// file is left behind.
				if (fileInputStream != null)
				{
					fileInputStream.close();
				}
				if (fileOutputStream != null)
				{
					fileOutputStream.close();
				}
			}
		}
		return destinationFile;
	}
}
