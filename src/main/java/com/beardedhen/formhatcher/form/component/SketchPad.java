/*
 * Maps a Sketch element as a PhotoCapture with an optional background image file name. The name is
 * copied with the inherited settings when a template row is stamped.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A drawing captured as an image, optionally over a background image (imageFilename) from the
 * definitions folder.
 */
@Root(name = "Sketch")
public class SketchPad extends PhotoCapture implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(required = false)
	private String imageFilename;

	public String getImageFilename() {
		return imageFilename;
	}

	@Override
	protected void copyComponent(RowComponent component, FormRowFieldRow fieldRowDefinition) {
		// Copying from any other component type does nothing, not even for the inherited
		// PhotoCapture fields.
		if (component instanceof SketchPad) {
			super.copyComponent(component, fieldRowDefinition);
			this.imageFilename = ((SketchPad) component).imageFilename;
		}
	}
}
