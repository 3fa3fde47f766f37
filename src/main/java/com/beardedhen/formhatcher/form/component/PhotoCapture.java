/*
 * A Label for photo fields that adds an image size and a timestamp pattern, which copyComponent
 * copies on top of Label's settings. When unset, the size falls back to the form definition's
 * value and the line count to four. The component is never single height.
 */
package com.beardedhen.formhatcher.form.component;

import android.annotation.SuppressLint;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="PhotoCapture")
public class PhotoCapture extends Label implements Serializable {
	
	private static final int DEFAULT_IMAGE_LINE_SIZE = 4;

	private static final long serialVersionUID = 1L;
	
	@Attribute(required=false)
	private Integer imageSize;
	
	@Attribute(required=false)
	private String timestampFormatSpecifier;
	
	@Override
	protected void copyComponent(RowComponent component, FormRowFieldRow fieldRowDefinition) {
		
		PhotoCapture photoCaptureComponent = null;
		if (component instanceof PhotoCapture) {
			photoCaptureComponent = (PhotoCapture) component;
		}
		
		if (photoCaptureComponent != null) {
			
			super.copyComponent(component, fieldRowDefinition);
			
			this.imageSize = photoCaptureComponent.imageSize;
			this.timestampFormatSpecifier = photoCaptureComponent.timestampFormatSpecifier;
			
		}
	}

	public int getImageSize() {
		if (imageSize == null) {
			// An unset size defers to the form definition, which must be set by then.
			return this.formDefinition.getImageSize();
		} else {
			return imageSize;
		}
	}

	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat getTimestampFormatSpecifier() {
		
		if (timestampFormatSpecifier != null) {
			// A new format is built on every call; null when no pattern is configured.
			return new SimpleDateFormat(timestampFormatSpecifier);
		} else {
			return null;
		}
	}
	
	@Override
	public Integer getNumberOfLines() {
		
		if (this.numberOfLines == null) {
			// Photos default to four lines, where Label returns null when unset.
			return DEFAULT_IMAGE_LINE_SIZE;
		} else {
			return this.numberOfLines;
		}
	}

	@Override
	public boolean isSingleHeight() {
		return false;
	}
}
