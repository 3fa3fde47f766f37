/*
 * Chooses between standard and large text for help pages rendered as HTML.
 */
package com.beardedhen.common.util.html;

/**
 * Text size for help pages rendered as HTML.
 */
public enum TextSize
{
	STANDARD,
	LARGE
}
