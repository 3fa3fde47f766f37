package com.beardedhen.formhatcher.form.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.beardedhen.common.graphics.ImageUtils;
import com.edmodo.cropper.util.ImageViewUtil;
import com.edmodo.cropper.cropwindow.CropOverlayView;
import com.edmodo.cropper.cropwindow.edge.Edge;

/**
 * Image edit view with a transparent crop overlay stacked on top of the image. The overlay stays
 * hidden until setCroppingMode(true), and applyImageTranform returns the cropped bitmap.
 */
public class CropImageEditView extends ImageEditView {
    private int mLayoutWidth;
    private int mLayoutHeight;

    // Cropping.
    private CropOverlayView mCropOverlayView;

    /**
     * These defaults are handed to the overlay at construction. onImageUpdated and setCroppingMode
     * later replace the aspect ratio with the view's own width and height.
     */
    private int mGuidelines = 2;
    // Whether the aspect ratio is fixed or not; true by default
    private boolean mFixAspectRatio = true;

    // Instance variables for customizable attributes
    private int mAspectRatioX = 3;
    private int mAspectRatioY = 5;

    public CropImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize the crop view
        mCropOverlayView = new CropOverlayView(context);
        mCropOverlayView.setInitialAttributeValues(mGuidelines, mFixAspectRatio, mAspectRatioX, mAspectRatioY);
        mCropOverlayView.setVisibility(View.GONE);
        // Transparent so the image beneath stays visible.
        mCropOverlayView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Layout the crop view on top of the image
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(mCropOverlayView, params);
    }

    @Override
    protected void onImageUpdated() {
        super.onImageUpdated();
        // Bitmaps with zero width are skipped. The overlay is stretched over the whole view, and
        // its ratio becomes the view size, e.g. 1080 by 720.
        if (imageBitmap != null && imageBitmap.getWidth() > 0) {
            int width = getWidth();
            int height = getHeight();
            mCropOverlayView.getLayoutParams().width = width;
            mCropOverlayView.getLayoutParams().height = height;
            Rect bitmapRect = new Rect(0, 0, width, height);
            mCropOverlayView.setBitmapRect(bitmapRect);
            mCropOverlayView.setAspectRatioX(width);
            mCropOverlayView.setAspectRatioY(height);
            mCropOverlayView.resetCropOverlayView();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (imageBitmap != null) {
            Rect viewImageRect = ImageViewUtil.getBitmapRectCenterInside(imageBitmap, this);
            mCropOverlayView.setBitmapRect(viewImageRect);
        }
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Get the specifications of the Parent (this) and the Drawable View
        int verifiedHeightSize;
        final int verifiedWidthSize;
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // With a zero-size spec the method returns early and keeps the dimensions set by
        // super.onMeasure.
        if (widthSize == 0 || heightSize == 0) {
            return;
        }

        if (imageBitmap != null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            verifiedHeightSize = (heightSize == 0) ? imageBitmap.getHeight() : heightSize;

            final double workingWidth;
            final double workingHeight;
            // A ratio is computed only for an axis where the view is smaller than the bitmap;
            // otherwise that axis is infinite and the other one decides. For a 2000x1000 bitmap in
            // a 1000x800 spec, the ratios are 0.5 and infinity, giving 1000x500. If both axes are
            // infinite, the bitmap's own size is used.
            if (widthSize < imageBitmap.getWidth()) {
                workingWidth = (double) widthSize / imageBitmap.getWidth();
            } else {
                workingWidth = Double.POSITIVE_INFINITY;
            }
            if (verifiedHeightSize < imageBitmap.getHeight()) {
                workingHeight = (double) verifiedHeightSize / imageBitmap.getHeight();
            } else {
                workingHeight = Double.POSITIVE_INFINITY;
            }

            if (workingWidth == Double.POSITIVE_INFINITY && workingHeight == Double.POSITIVE_INFINITY) {
                verifiedWidthSize = imageBitmap.getWidth();
                verifiedHeightSize = imageBitmap.getHeight();
            } else if (workingWidth <= workingHeight) {
                verifiedHeightSize = (int) (workingWidth * imageBitmap.getHeight());
                verifiedWidthSize = widthSize;
            } else {
                verifiedHeightSize = heightSize;
                verifiedWidthSize = (int) (imageBitmap.getWidth() * workingHeight);
            }

            final int measuredWidth = getOnMeasureSpec(widthMode, widthSize, verifiedWidthSize);
            final int measuredHeight = getOnMeasureSpec(heightMode, heightSize, verifiedHeightSize);

            // onLayout writes these pixel sizes back into the layout params.
            mLayoutWidth = measuredWidth;
            mLayoutHeight = measuredHeight;

            // Overlay the image with a transparent crop window
            final Rect bitmapRect = ImageViewUtil.getBitmapRectCenterInside(imageBitmap.getWidth(),
                    imageBitmap.getHeight(),
                    mLayoutWidth,
                    mLayoutHeight);
            mCropOverlayView.setBitmapRect(bitmapRect);

            setMeasuredDimension(mLayoutWidth, mLayoutHeight);
        } else {
            // use the available space if we don't have an image
            Rect bitmapRect = new Rect(0, 0, widthSize, heightSize);
            mCropOverlayView.setBitmapRect(bitmapRect);
            setMeasuredDimension(widthSize, heightSize);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);

        // Stays at zero until a measure pass with a bitmap has run, so views measured without an
        // image keep their params.
        if (mLayoutWidth > 0 && mLayoutHeight > 0) {
            final ViewGroup.LayoutParams originalLayoutParams = getLayoutParams();
            originalLayoutParams.width = mLayoutWidth;
            originalLayoutParams.height = mLayoutHeight;
            setLayoutParams(originalLayoutParams);
        }
    }

    /**
     * bm must not be null because it is read for logging. The overlay is null until the
     * constructor has run past super().
     */
    public void setImageBitmap(Bitmap bm) {
        Log.e("cropper", "setImageBitmap " + String.valueOf(bm.getWidth()) + " x " + String.valueOf(bm.getHeight()));
        imageBitmap = bm;
        imageView.setImageBitmap(imageBitmap);
        imageView.invalidate();

        if (mCropOverlayView != null) {
            mCropOverlayView.resetCropOverlayView();
        }
    }

    /**
     * Only 90, 180 and 270 degree EXIF rotations are applied; any other orientation uses bm as is.
     * After a rotation, bm is recycled and must not be used by the caller. A null bm is ignored.
     */
    public void setImageBitmap(Bitmap bm, ExifInterface exif) {
        if (bm != null) {
            Log.e("cropper", "setImageBitmap + exif " + String.valueOf(bm.getWidth()) + " x " + String.valueOf(bm.getHeight()));
            if (exif == null) {
                setImageBitmap(bm);
            } else {
                Matrix matrix = new Matrix();
                int deg;
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        deg = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        deg = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        deg = 270;
                        break;
                    default:
                        deg = -1;
                }

                if (deg == -1) {
                    setImageBitmap(bm);
                } else {
                    matrix.postRotate(deg);
                    setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
                    bm.recycle();
                }
            }

        }
    }

    /**
     * Crop coordinates are scaled from overlay size to imageIn size. With imageIn 3000 wide and
     * the overlay 1000 wide, the ratio is 3, so an edge at 100 maps to 300. The values are
     * truncated to ints, and Bitmap.createBitmap throws if the area leaves imageIn or has zero
     * size. The output always has imageIn's dimensions.
     */
    public Bitmap getCroppedImage(Bitmap imageIn) {

        // generate an image that approximates the image in the view, but with the original resolution

        // scale factors from view coordinates to bitmap coordinates
        float widthRatio = mCropOverlayView.getWidth() > 0 ? imageIn.getWidth() / (float) mCropOverlayView.getWidth() : 1;
        float heightRatio = mCropOverlayView.getHeight() > 0 ? imageIn.getHeight() / (float) mCropOverlayView.getHeight() : 1;

        // convert the bounds of the crop edges from view space to bitmap space
        float left = Edge.LEFT.getCoordinate() * widthRatio;
        float top = Edge.TOP.getCoordinate() * heightRatio;
        float width = Edge.getWidth() * widthRatio;
        float height = Edge.getHeight() * heightRatio;

        // crop the image using the bounds
        Bitmap bitmapOut = Bitmap.createBitmap(imageIn, (int)(left), (int)(top), (int)(width), (int)(height));

        // resize the cropped area to the dimensions of the original image
        return ImageUtils.resizeBitmap(bitmapOut, imageIn.getWidth(), imageIn.getHeight());
    }

    @Override
    protected Bitmap applyImageTranform(Bitmap bitmapIn) {
        return getCroppedImage(bitmapIn);
    }

    /**
     * Requires imageBitmap to be set. The rect is clamped to the bitmap; e.g. a 4000 px wide
     * bitmap shown 1000 px wide scales offsets by 4.
     */
    public RectF getActualCropRect() {
        RectF actualRect = new RectF();

        // first find out the bounds of the bitmap in the containing view
        Rect bitmapRectInView = ImageViewUtil.getBitmapRectCenterInside(imageBitmap, imageView);

        // then find out the size of the bitmap relative to the view
        float widthScale = (float)imageBitmap.getWidth() / (float)bitmapRectInView.width();
        float heightScale = (float)imageBitmap.getHeight() / (float)bitmapRectInView.height();

        // then find out the bounds of the cropped section relative to the bitmap's position in the view
        float cropViewLeft = Edge.LEFT.getCoordinate() - bitmapRectInView.left;
        float cropViewTop = Edge.TOP.getCoordinate() - bitmapRectInView.top;
        float cropViewWidth = Edge.getWidth();
        float cropViewHeight = Edge.getHeight();

        // then scale the bounds of the cropped section to the bitmap
        float cropBitmapLeft = cropViewLeft * widthScale;
        float cropBitmapTop = cropViewTop * heightScale;
        float cropBitmapRight = cropBitmapLeft + (cropViewWidth * widthScale);
        float cropBitmapBottom = cropBitmapTop + (cropViewHeight * heightScale);

        // ensure we do not draw outside the bitmap itself
        cropBitmapLeft = Math.max(0.f, cropBitmapLeft);
        cropBitmapTop = Math.max(0.f, cropBitmapTop);
        cropBitmapRight = Math.min(imageBitmap.getWidth(), cropBitmapRight);
        cropBitmapBottom = Math.min(imageBitmap.getHeight(), cropBitmapBottom);

        // create the crop rect in bitmap coordinates
        actualRect.left = cropBitmapLeft;
        actualRect.top = cropBitmapTop;
        actualRect.right = cropBitmapRight;
        actualRect.bottom = cropBitmapBottom;

        return actualRect;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        mCropOverlayView.setFixedAspectRatio(fixAspectRatio);
    }


    public void setGuidelines(int guidelines) {
        mCropOverlayView.setGuidelines(guidelines);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mCropOverlayView.setAspectRatioX(mAspectRatioX);
        mAspectRatioY = aspectRatioY;
        mCropOverlayView.setAspectRatioY(mAspectRatioY);
    }

    /**
     * Returns a size, not a packed spec. With AT_MOST 800 and a desired 1000, the result is 800.
     */
    private static int getOnMeasureSpec(int measureSpecMode, int measureSpecSize, int desiredSize) {
        final int spec;
        if (measureSpecMode == MeasureSpec.EXACTLY) {
            // This means the width/height has been set on the View to be exactly the layout size.
            spec = measureSpecSize;
        } else if (measureSpecMode == MeasureSpec.AT_MOST) {
            // This means wrap-content was set, the width/height is the size of the Parent (minus Padding).
            spec = Math.min(desiredSize, measureSpecSize);
        } else {
            // This means wrap-content was set and the Parent is UNSPECIFIED (can be any size).
            spec = desiredSize;
        }
        return spec;
    }

    public void setCroppingMode(boolean cropping) {
        mCropOverlayView.setVisibility(cropping ? View.VISIBLE : View.GONE);

        // The crop window is reset to the whole view, with its ratio matching the view size.
        if (cropping) {
            // reset the crop window

            Rect bitmapRect = new Rect(0, 0, getWidth(), getHeight());
            mCropOverlayView.setBitmapRect(bitmapRect);
            mCropOverlayView.setAspectRatioX(getWidth());
            mCropOverlayView.setAspectRatioY(getHeight());

            Edge.LEFT.snapToView(imageView);
            Edge.RIGHT.snapToView(imageView);
            Edge.TOP.snapToView(imageView);
            Edge.BOTTOM.snapToView(imageView);
        }
    }

    @Override
    public boolean isCropped() {
        // The crop edges are shared static fields, stale until setCroppingMode(true) snaps them
        // to this view; only a crop made in crop mode counts (save only crops then).
        if (mCropOverlayView.getVisibility() != View.VISIBLE) {
            return false;
        }
        int width = getWidth();
        int height = getHeight();
        float cropHeight = Edge.getHeight();
        float cropWidth = Edge.getWidth();
        // Counts as cropped when either axis differs from the view size by more than 0.1 px, e.g.
        // 1080 against 1079.5.
        return width - cropWidth > 0.1f || height - cropHeight > 0.1f;
    }
}
