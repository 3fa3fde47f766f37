package com.beardedhen.formhatcher.form;

import android.annotation.SuppressLint;
import android.util.Log;

import com.beardedhen.formhatcher.diagnostics.LogTags;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "TextBlock")
public class ReportTextBlockParameters
	implements
		Serializable,
		Comparable<ReportTextBlockParameters>
{
	public static enum FieldPlacement
	{
		TOP_LEFT,
		TOP_CENTER,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_CENTER,
		BOTTOM_RIGHT
	}
	
	private static final long serialVersionUID = 1L;

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Attribute Handling.
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	/** A text string */
	@Attribute(required = false)
	private String text;
	
	/** The width of the block as a percentage */
	private Integer width;
	
	/** The point size of the font for the text */
	@Attribute(required = false)
	private Integer textSize;

	/** The color of the text */
	@Attribute(required = false)
	private String textColor;
	
	/**
	 * Like width, this field has no annotation. It is mapped through its annotated getter and
	 * setter.
	 */
	private String alignment;

	@Attribute(required = false)
	private Integer xPos;

	@Attribute(required = false)
	private Integer yPos;

	@Attribute(required = false)
	private Integer height;
	
	@Attribute(required = false)
	private String url;
	
	/** Is this text bold? */
	@Attribute(required = false)
	private Boolean bold;
	
	/** Is the text italicized? */
	@Attribute(required = false)
	private Boolean italic;
	
	/** The left padding of the block */
	@Attribute(required = false)
	private Integer paddingLeft;

	/** The right padding of the block */
	@Attribute(required = false)
	private Integer paddingRight;
	
	/** The layout weight of the block */
	@Attribute(required = false)
	private Integer layoutWeight;
	
	
	@Override
	public int compareTo(final ReportTextBlockParameters reportTextBlockParameters)
	{
		// Orders by FieldPlacement declaration order: the top row left to right, then the bottom
		// row left to right.
		if (fieldPlacement.ordinal() > reportTextBlockParameters.fieldPlacement.ordinal())
			return 1;
		else if (fieldPlacement.ordinal() < reportTextBlockParameters.fieldPlacement.ordinal())
			return -1;
		return 0;
	}
	
	
	public String getText()
	{
		return text;
	}


	public Integer getxPos()
	{
		return xPos;
	}


	public Integer getyPos()
	{
		return yPos;
	}
	

	@SuppressLint("DefaultLocale")
	@Attribute
	public String getWidth()
	{
		// Writes the width back with a percent sign, so 50 becomes "50%".
		return String.format("%d%%", width);
	}
	
	
	/**
	 * Unboxes width, so this needs a width attribute to have been read.
	 */
	public int getPercentageWidth()
	{
		// For use within Form Hatcher - not a publicly recognised Getter
		return width;
	}
	
	
	@Attribute
	public void setWidth(final String newWidth)
	{
		// Every '%' is removed before parsing, so "50%" gives 50. Text that is not a number throws
		// NumberFormatException.
		width = Integer.valueOf(newWidth.replace("%", ""));
	}
	
	
	public Integer getHeight()
	{
		return height;
	}


	public Integer getFontSize()
	{
		return textSize;
	}


	public Integer getTextColor()
	{
		return DefinitionUtils.getTextColour(textColor);
	}


	public Integer getPaddingLeft()
	{
		return paddingLeft;
	}


	public Integer getPaddingRight()
	{
		return paddingRight;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	@Attribute(required = false)
	public String getAlignment()
	{
		return alignment;
	}


	@Attribute(required = false)
	public void setAlignment(final String newAlignment)
	{
		alignment = newAlignment;
		
		// Matching is case-sensitive. An unknown value is logged and leaves fieldPlacement
		// unchanged. If never set, it is BOTTOM_LEFT: neither top, right nor center.
		if (alignment.equals("topLeft"))
		{
			// Top Left
			fieldPlacement = FieldPlacement.TOP_LEFT;
		}
		else if (alignment.equals("topCenter"))
		{
			// Top Center
			fieldPlacement = FieldPlacement.TOP_CENTER;
		}
		else if (alignment.equals("topRight"))
		{
			// Top Right
			fieldPlacement = FieldPlacement.TOP_RIGHT;
		}
		else if (alignment.equals("bottomLeft"))
		{
			// Bottom Left
			fieldPlacement = FieldPlacement.BOTTOM_LEFT;
		}
		else if (alignment.equals("bottomCenter"))
		{
			// Bottom Center
			fieldPlacement = FieldPlacement.BOTTOM_CENTER;
		}
		else if (alignment.equals("bottomRight"))
		{
			// Bottom Right
			fieldPlacement = FieldPlacement.BOTTOM_RIGHT;
		}
		else
		{
			Log.e(LogTags.logTag, "Invalid alignment value: " + alignment);
		}
	}
	
	
	public FieldPlacement getFieldPlacement()
	{
		return fieldPlacement;
	}
	
	
	public boolean isAlignedRight()
	{
		return (fieldPlacement == FieldPlacement.TOP_RIGHT
			|| fieldPlacement == FieldPlacement.BOTTOM_RIGHT);
	}
	
	
	public boolean isAlignedCenter()
	{
		return (fieldPlacement == FieldPlacement.TOP_CENTER 
			|| fieldPlacement == FieldPlacement.BOTTOM_CENTER);
	}
	

	/** The placement of the Block, parsed from the alignment. */
	private FieldPlacement fieldPlacement = FieldPlacement.BOTTOM_LEFT;
	
	/** Whether the block appears at the top of the page. */
	public boolean isTopBlock()
	{
		// Blocks that are not at the top are the bottom blocks, and also blocks with no parsed
		// placement.
		return (fieldPlacement == FieldPlacement.TOP_LEFT
			 || fieldPlacement == FieldPlacement.TOP_CENTER
			 || fieldPlacement == FieldPlacement.TOP_RIGHT);
	}
}
