package com.beardedhen.formhatcher.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileDirectoriesTest
{
	@Test
	public void directoryIsMadeUnderTheAppsAreaWithItsSubFolder()
	{
		Context context = RuntimeEnvironment.getApplication();
		File dir = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.FORM_FILES, "42");
		assertTrue(dir.isDirectory());
		assertEquals(new File(context.getExternalFilesDir(null), "form/files/42").getAbsolutePath(), dir.getAbsolutePath());
	}
}
