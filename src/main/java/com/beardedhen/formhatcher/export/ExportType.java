/*
 * Lists the export formats, each pairing a file extension with a label string resource;
 * fromExtension maps an extension back to its type.
 */
package com.beardedhen.formhatcher.export;

import com.beardedhen.formhatcher.R;

/**
 * Enumeration of supported export formats
 * 
 */
public enum ExportType {
	CSV_EXPORT("csv", R.string.export_option_csv), PDF_EXPORT("pdf",
			R.string.export_option_pdf), JSON_EXPORT("json",
					R.string.export_option_json);

	private String extension;
	private int labelResId;

	private ExportType(String extension, int labelResId) {
		this.extension = extension;
		this.labelResId = labelResId;
	}

	public int getLabelResId() {
		return labelResId;
	}

	public String getExtension() {
		return extension;
	}

	/**
	 * Uses an exact, case-sensitive match, so "CSV" or null returns null.
	 */
	public static ExportType fromExtension(String extension) {
		for (ExportType type : ExportType.values()) {
			if (type.getExtension().equals(extension)) {
				return type;
			}
		}
		return null;
	}
}
