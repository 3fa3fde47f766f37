/*
 * Models a signature panel read from a Simple XML "SignaturePanel" element, built on Label. It
 * adds an orientation, an expand-for-input flag and an overlay label. It is never single height
 * and shows four lines unless numberOfLines is set.
 */
package com.beardedhen.formhatcher.form.component;

import com.beardedhen.formhatcher.form.FormRowFieldRow;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "SignaturePanel")
public class SignaturePanel extends Label implements Serializable {

    private static final long serialVersionUID = 0x1;

    /**
     * Line count that getNumberOfLines returns when numberOfLines is null.
     */
    private static final int DEFAULT_IMAGE_LINE_SIZE = 4;

    @Attribute(required = false)
    private Boolean expandForInput;

    @Attribute(required = false)
    private String orientation;

    @Attribute(required = false)
    private String overlayLabel;

    @Override
    public boolean isVerticalOrientation() {
        // Exact, case-sensitive match; null or any other text gives the horizontal layout.
        return (orientation != null && orientation.equals("vertical"));
    }

    @Override
    public boolean isHorizontalLayout() {
        return !isVerticalOrientation();
    }

    public boolean isExpandForInput() {
        return expandForInput != null && expandForInput;
    }

    @Override
    protected void copyComponent(RowComponent cloneComponent, FormRowFieldRow currentRow) {
        // Copies only from another SignaturePanel; any other component type leaves this one
        // untouched, including the super copy. Beyond what the super copy takes, only orientation
        // comes from the template.
        SignaturePanel cloneSignaturePanel = null;
        if (cloneComponent instanceof SignaturePanel) {
            cloneSignaturePanel = (SignaturePanel) cloneComponent;
        }
        if (cloneSignaturePanel != null) {
            super.copyComponent(cloneSignaturePanel, currentRow);
            this.orientation = cloneSignaturePanel.orientation;
        }
    }

    @Override
    public Integer getNumberOfLines() {
        return numberOfLines == null ? DEFAULT_IMAGE_LINE_SIZE : numberOfLines;
    }

    @Override
    public boolean isSingleHeight() {
        return false;
    }

    public String getOverlayLabel() {
        return overlayLabel;
    }
}
