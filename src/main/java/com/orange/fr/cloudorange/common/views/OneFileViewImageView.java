/*
 * Displays one image in a SubsamplingScaleImageView found at inflation, with a download progress
 * view and a size text, and turns it with view animations. rotateImageView stores the image size
 * and calls launchRotation, which reads the shared rotation, scale and size fields to build a
 * combined rotate-and-scale animation. onMeasure records the view size and calls restoreRotation,
 * which replays a stored rotation instantly. The rotation field is updated only after
 * launchRotation has used it as the start angle. Setters forward to the inner view and do nothing
 * if inflation did not find it.
 */
package com.orange.fr.cloudorange.common.views;

import java.io.IOException;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class OneFileViewImageView extends OneFileViewBaseView {
    static final AppLogger LOG = AppLogger.forClass(OneFileViewImageView.class);

    String imagePath;

    /**
     * Image size as last passed to rotateImageView; launchRotation reads it to compute the fit
     * ratio.
     */
    private int imageHeight = 0;
    private int imageWidth = 0;

    /**
     * Image size once fitted into the view, written by getRatio and read there and in a trace log.
     */
    private float printImageHeight = 0;
    private float printImageWidth = 0;

    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Accumulated angle in degrees, truncated to int, used as the start angle of the next rotation
     * animation.
     */
    private int rotation = 0;
    /**
     * Scale held by the fill-after animation, either 1.0 or the last ratio returned by getRatio.
     */
    private float scale = 1.0f;
    /**
     * Set true when launchRotation starts an animation and false when it skips because a view
     * dimension is zero. While it is true, restoreRotation does nothing.
     */
    boolean animating = false;

    private SubsamplingScaleImageView scaleImageView;
    private View progressView;
    TextView totalDoneSizeText;
    OneFileViewListener listener;
    private OneFileViewListener pinchListener = new OneFileImageCallback(this);

    /**
     * -1 means nothing is pending; any other value is handed to setDefaultScaleType by
     * applyInitialState.
     */
    private int pendingScaleType = -1;

    public OneFileViewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** {@inheritDoc} */
    @Override
    public void activate() {
        // reset zoom
        this.scaleImageView.setScaleAndCenter(this.scaleImageView.getMinScale(), new PointF(0, 0));
        super.activate();
    }

    public void setPendingScaleType(int pendingScaleType) {
        this.pendingScaleType = pendingScaleType;
    }

    /**
     * Forces centered, unzoomed display (CENTER and a max zoom of 1), then applies any value
     * stored through setPendingScaleType.
     */
    public void applyInitialState() {
        this.setScaleType(ImageView.ScaleType.CENTER);
        this.setMaxZoom(1);
        if(this.pendingScaleType != -1){
            this.setDefaultScaleType(this.pendingScaleType);
        }
    }

    @Override
    protected void onFinishInflate() {

        //init attributes
        this.progressView = findViewById(R.id.imageDownloadProgress);
        if(progressView != null){
            progressView.setVisibility(GONE);
        }
        this.totalDoneSizeText = (TextView) findViewById(R.id.imageTotalDoneSizeText);

        // Clean deprecated View
        if(this.scaleImageView != null){
            // Detaches the shared pinchListener from a view found by an earlier pass, so only the
            // newly found view calls back into this one.
            this.scaleImageView.setListener((OneFileViewListener) null);
        }

        this.scaleImageView = (SubsamplingScaleImageView) findViewById(R.id.pinch);
        if(this.scaleImageView != null){
            this.scaleImageView.setListener(pinchListener);
        }
        super.onFinishInflate();
    }

    /**
     * <p> setProgressVisible.
     *
     * @param visible a boolean.
     */
    public void setProgressVisible(boolean visible) {
        if(progressView != null){
            progressView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Builds one AnimationSet with one duration: a rotation from the stored angle to that angle
     * plus rotate around the parent's center, and a scale step. setFillAfter keeps the end
     * transform applied, so a duration of 0 jumps straight to the final state, which
     * restoreRotation relies on. This method does not update the rotation field; callers do that
     * afterwards.
     */
    private void launchRotation(final float rotate, final long duration) {
        LOG.trace("launchRotation", "View = ('" + this.viewHeight + "','" + this.viewWidth + "'),   Image = ('" + this.imageWidth + "','" + this.imageHeight + "')");

        // Double check to avoid 0 division problem
        if (this.viewHeight != 0 && this.viewWidth != 0) {
            AnimationSet animation = new AnimationSet(true);
            final RotateAnimation imageRotation;
            final ScaleAnimation scaleAnimation;
            LOG.trace("launchRotation", "Set rotation to '" + rotate + "'");

            //Set Rotation
            imageRotation = new RotateAnimation(this.rotation, (this.rotation + rotate),
                Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.5f);
            imageRotation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.addAnimation(imageRotation);

            //Set Scale
            final float ratio = getRatio(this.viewHeight, this.viewWidth, this.imageWidth, this.imageHeight);
            LOG.trace("launchRotation", "Ratio founded = " + ratio);

            LOG.trace("launchRotation", "View = ('" + this.viewHeight + "','" + this.viewWidth + "'),   ImageScale = ('" + (this.printImageWidth * ratio) + "','" + (this.printImageHeight * ratio) + "')");

            // Scale alternates on each call. When a ratio is applied, the next call animates back
            // to 1.0 around the parent's center. Otherwise it animates from 1.0 to the new ratio
            // around the view's own center and remembers that ratio.
            if (this.scale != 1.0f) {
                LOG.trace("launchRotation", "Scale from '" + this.scale + "' to '1.0'");
                scaleAnimation = new ScaleAnimation(this.scale, 1.0f,
                    this.scale, 1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.5f,
                    Animation.RELATIVE_TO_PARENT, 0.5f);
                this.scale = 1.0f;
            } else {
                LOG.trace("launchRotation", "Scale from '1.0' to '" + ratio + "'");
                scaleAnimation = new ScaleAnimation(1.0f, ratio,
                    1.0f, ratio,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
                //Keep current scale
                this.scale = ratio;
            }
            scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.addAnimation(scaleAnimation);
            animation.setFillAfter(true);
            animation.setDuration(duration);
            this.scaleImageView.startAnimation(animation);
            this.animating = true;
        }else {
            this.animating = false;
        }
    }

    /**
     * Removes the animation transform and resets angle and scale, so the next launchRotation
     * starts from 0 degrees and scales up to the ratio.
     */
    public void clearRotation() {
        LOG.trace("clearImageViewRotation", "Clear animation");
        this.scaleImageView.clearAnimation();
        this.rotation = 0;
        this.scale = 1.0f;
    }

    /**
     * Uses a fixed 400 ms animation.
     */
    public void rotate(float rotation, int rotationHeight, int rotationWidth) {
        rotateImageView(rotation,rotationHeight,rotationWidth,400);
    }

    /**
     * <p> rotationImageView.</p>
     *
     * @param rotation a float.
     */
    public void rotateImageView(float rotation, int rotationHeight, int rotationWidth, long duration) {
        LOG.debug("rotationImageView", "rotationImageView(" + rotation + "," + rotationHeight + "," + rotationWidth + ")");

        // The size is stored before launchRotation because that method reads it for the ratio. The
        // angle is added only afterwards because launchRotation uses the old value as its start.
        // Example: at 90, a call with 90 animates from 90 to 180 and then stores 180.
        this.imageHeight = rotationHeight;
        this.imageWidth = rotationWidth;
        launchRotation(rotation,duration);
        this.rotation = (int) (this.rotation + rotation);
    }

    /** {@inheritDoc} */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // MeasureSpec.getSize returns the size part of the spec whatever its mode. These sizes
        // gate launchRotation and feed its ratio.
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        //restore rotation and scale
        restoreRotation();
    }

    /**
     * Returns the smaller of the two ratios, which is the largest uniform scale that fits the
     * image inside the view. Example: a view 1000 high by 500 wide and an image 300 high by 400
     * wide give min(3.33, 1.25) = 1.25. The argument order here is height before width, unlike
     * getRatio.
     */
    private float computeFitRatio(int viewHeight, int viewWidth, int imageHeight, int imageWidth) {
        float ratioHeight = (Float.valueOf(viewHeight) / Float.valueOf(imageHeight));
        float ratioWidth = (Float.valueOf(viewWidth) / Float.valueOf(imageWidth));
        return (ratioHeight < ratioWidth) ? ratioHeight : ratioWidth;
    }

    /**
     * <p> getRatio.
     *
     * @param viewHeight a int.
     * @param viewWidth a int.
     * @param imageWidth a int.
     * @param imageHeight a int.
     * @return a float.
     */
    private float getRatio(int viewHeight, int viewWidth, int imageWidth, int imageHeight) {
        // First fits the image into the view, then compares the view with the fitted size with
        // width and height swapped, which is its footprint after a quarter turn. Continuing the
        // example, the fitted size is 375 high by 500 wide, so ratioHeight = 1000/500 = 2 and
        // ratioWidth = 500/375 = 1.33. The method returns 1.33, which lets the turned image fill
        // 500 wide by about 667 high.
        float oldRatio = computeFitRatio(viewHeight, viewWidth, imageHeight, imageWidth);
        LOG.trace("getRatio", "OldRatio = " + oldRatio);
        this.printImageHeight = imageHeight * oldRatio;
        LOG.trace("getRatio", "printImageHeight = " + this.printImageHeight);
        this.printImageWidth = imageWidth * oldRatio;
        LOG.trace("getRatio", "printImageWidth = " + this.printImageWidth);
        float ratioHeight = (Float.valueOf(viewHeight) / Float.valueOf(this.printImageWidth));
        LOG.trace("getRatio", "ratioHeight = " + ratioHeight);
        float ratioWidth = (Float.valueOf(viewWidth) / Float.valueOf(this.printImageHeight));
        LOG.trace("getRatio", "ratioWidth = " + ratioWidth);
        return (ratioHeight < ratioWidth) ? ratioHeight : ratioWidth;
    }

    /**
     * <p> Setter for the field <code>listener</code>.</p>
     *
     * @param listener a {@link com.orange.fr.cloudorange.common.views.OneFileViewListener} object.
     */
    public void setListener(OneFileViewListener listener) {
        this.listener = listener;
    }

    /**
     * <p> Setter for the field <code>imagePath</code>.</p>
     *
     * @param imagePath a {@link String} object.
     */
    public void setImagePath(String imagePath) throws IOException {
        this.imagePath = imagePath;
        if(this.scaleImageView != null){
            this.scaleImageView.setImagePath(this.imagePath);
        }
    }

    /**
     * <p> setScaleType.</p>
     *
     * @param type a {@link ImageView.ScaleType} object.
     */
    public void setScaleType(ImageView.ScaleType type) {
        if(this.scaleImageView != null){
            this.scaleImageView.setScaleType(type);
        }
    }

    /**
     * <p> setMaxZoom.</p>
     *
     * @param type a int.
     */
    public void setMaxZoom(int type) {
        if(this.scaleImageView != null){
            this.scaleImageView.setMaxZoom(type);
        }
    }

    public void setDefaultScaleType(int pendingScaleType) {
        if(this.scaleImageView != null){
            this.scaleImageView.setImageResource(pendingScaleType);
        }
    }

    /**
     * <p> postProgress.</p>
     *
     * @param done a float.
     * @param total a float.
     */
    public void postProgress(final float done, final float total) {
        // View.post runs the updater on the UI thread that owns the text view.
        this.totalDoneSizeText.post(new TransferSizeUpdater(this, done, total));
    }

    /**
     * <p> showDownloading.</p>
     */
    public void showDownloading() {
        this.totalDoneSizeText.setText(this.getContext().getString(R.string.galleryDownloading));
    }

    /**
     * <p> isImageReady.</p>
     *
     * @return a boolean.
     */
    public boolean isImageReady() {
        return scaleImageView.isImageReady();
    }

    // Re-applies the current rotation without animation when no rotation is running
    public void restoreRotation() {
        if(!animating) {
            if (this.rotation != 0) {
                // clearRotation zeroes angle and scale, and launchRotation then turns from 0 to
                // the saved angle with duration 0, scaling from 1.0 to the ratio for the newly
                // measured size. The saved angle is put back afterwards because launchRotation
                // does not store it.
                int tempRotate = this.rotation;
                clearRotation();
                launchRotation(tempRotate, 0);
                this.rotation = tempRotate;
            }
        }
    }

}
