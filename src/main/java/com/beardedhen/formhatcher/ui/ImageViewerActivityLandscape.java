package com.beardedhen.formhatcher.ui;

/**
 * The image viewer for images wider than tall; the manifest shows it in landscape.
 */
public class ImageViewerActivityLandscape extends ImageViewerActivityPortrait {
}
