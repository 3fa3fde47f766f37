package com.beardedhen.formhatcher.export.csv;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.beardedhen.common.util.CharUtils;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.export.ExportRenderer;
import com.beardedhen.formhatcher.file.FormFiles;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.SignaturePanel;
import com.beardedhen.formhatcher.form.component.SketchPad;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CsvExportBuilder implements ExportRenderer
{

	private static final String QUOTE             = "\"";
	private static final String DOUBLE_QUOTE      = "\"\"";
	public static final char SEPARATOR          = ',';
	public static final String LINE_END          = "\r\n";
	private static final String PHOTO_PREFIX      = "Photo";
	private static final String SKETCH_PREFIX     = "Sketch";
	private static final String SIGNATURE_PREFIX  = "Signature";

	private static final char[] SPECIAL_CHARS = {SEPARATOR, '"', '\n'};

	private List<Uri> fileAttachments = new ArrayList<Uri>();
	private List<CsvExportTask.ComponentEntry> entries;

	/**
	 * These counters are never reset, so numbering continues across every instance built by the
	 * same builder. For example, if the first instance had one photo, the next instance's first
	 * photo becomes Photo2.
	 */
	private int photoCount = 0, sketchCount = 0, signatureCount = 0;

	/*
	 * Writes one CSV row for the instance, one column per entry. Image values
	 * are copied to numbered files which are added to the attachments, and the
	 * copied file's name is written in their place.
	 */
	@Override
	public void build(Context context, FormInstance instance, OutputStream outputStream) throws IOException
	{
		// entries must be set through setEntries before build. Columns follow this list, which is
		// the same list used for the header row.
		for (int i = 0; i < entries.size(); i++)
		{
			final CsvExportTask.ComponentEntry entry = entries.get(i);
			final FormComponent component = entry.getComponent();
			String value = component.getDisplayableFieldValue(context, instance, entry.getFullDataFieldName());
			String metadata = null;

			if (!TextUtils.isEmpty(value))
			{
				if (component instanceof SignaturePanel)
				{
					metadata = SIGNATURE_PREFIX + ++signatureCount;
				}
				else if (component instanceof SketchPad)
				{
					metadata = SKETCH_PREFIX + ++sketchCount;
				}
				else if (component instanceof PhotoCapture)
				{
					metadata = PHOTO_PREFIX + ++photoCount;
				}

				// Only signature, sketch and photo components get a name prefix. Every other value
				// is written as it was read.
				if (!TextUtils.isEmpty(metadata))
				{
					File file = FormFiles.getFormFile(context, instance, value);

					// If the file cannot be found, the stored value itself is written and nothing
					// is attached. The counter has still advanced, so numbers can skip.
					if (file != null && file.exists())
					{
						file = FormFiles.copyToTempFile(context, file, metadata);
						final Uri uri = Uri.fromFile(file);
						fileAttachments.add(uri);
						value = file.getName();
					}
				}
			}

			// An empty value leaves an empty column, but the separator below is still written, so
			// columns stay aligned.
			if (!TextUtils.isEmpty(value))
			{
				outputStream.write(escapeField(value).getBytes());
			}

			if (i + 1 < entries.size())
			{
				outputStream.write(SEPARATOR);
			}
		}

		outputStream.write(LINE_END.getBytes());
	}

	public void setEntries(List<CsvExportTask.ComponentEntry> entries)
	{
		this.entries = entries;
	}

	/*
	 * The CSV format specifies that any fields containing any of the
	 * SPECIAL_CHARS should be wrapped in quotes, but also that any
	 * instances of QUOTE in the field should be "escaped" or doubled.
	 */
	private String escapeField(String fieldValue)
	{
		String result = fieldValue;

		if (fieldValue.contains(QUOTE))
		{
			result = fieldValue.replaceAll(QUOTE, DOUBLE_QUOTE);
		}

		if (CharUtils.containsAny(result, SPECIAL_CHARS))
		{
			// For example, a,"b becomes "a,""b" after doubling and wrapping.
			result = QUOTE + result + QUOTE;
		}

		return result;
	}

	@Override
	public List<Uri> getFileAttachments()
	{
		return fileAttachments;
	}
}
