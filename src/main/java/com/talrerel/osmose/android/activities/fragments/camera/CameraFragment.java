/*
 * Implements the camera base fragment with the legacy android.hardware.Camera API. openCamera
 * opens the first back-facing camera and chooses the largest supported picture size, plus a
 * preview size that matches its aspect ratio. It then sets focus and antibanding, computes the
 * focal length and image-plane extents, sizes the texture view and starts the preview. Finally it
 * hands the measurements back through setCameraSizes, which also releases the base class's open
 * lock. The orientation computed in applyDisplayOrientation is applied to the preview and reused
 * by takePicture to rotate the saved JPEG. Nested size classes hold the comparison rules used to
 * choose sizes.
 */
package com.talrerel.osmose.android.activities.fragments.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;

import com.talrerel.osmose.android.util.ImageFiles;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.model.data.FloatPoint;
import com.talrerel.osmose.core.model.data.IntPoint;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class CameraFragment
    extends AbstractCameraFragment
{
    /**
     * Sensor information of the opened back camera; its orientation feeds applyDisplayOrientation.
     */
    private Camera.CameraInfo cameraInfo;
    private Camera camera;
    /**
     * The last rotation in degrees given to setDisplayOrientation, reused to rotate captured
     * pictures.
     */
    private int displayOrientation;

    @Override
    protected final void openCamera()
    {
        final int cameraCount = Camera.getNumberOfCameras();
        /* Get the back camera. */
        {
            camera = null;
            cameraInfo = null;
            final Camera.CameraInfo info = new Camera.CameraInfo();
            // Cameras are scanned in index order and the first back-facing one is opened; if there
            // is none, an IllegalStateException is thrown.
            for ( int cameraIndex = 0; cameraIndex < cameraCount; ++cameraIndex )
            {
                Camera.getCameraInfo( cameraIndex, info );
                if ( info.facing == Camera.CameraInfo.CAMERA_FACING_BACK )
                {
                    camera = Camera.open( cameraIndex );
                    // The same info object is refilled on each pass, so keeping it is valid only
                    // because the loop stops right after the match.
                    cameraInfo = info;
                    break;
                }
            }
            if ( null == camera )
                throw new IllegalStateException( "Could not find back camera !" );
        }
        /* Retrieve camera capabilities. */
        {
            /* Screen size for selecting capture size. */
            final Point displaySize = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize( displaySize );
            final PictureSize viewSize = new PictureSize( displaySize.x, displaySize.y );

            /* Pick the best capture/preview sizes. */
            PictureSize probableTextureSize = new PictureSize( camera.getParameters().getPictureSize() );
            // probableBestSize ends as the largest-area supported picture size, starting from the
            // current setting; for example, 4000x3000 (12,000,000 pixels) wins over 1920x1080.
            PictureSize probableBestSize = new PictureSize( camera.getParameters().getPictureSize() );
            for ( final Camera.Size size : camera.getParameters().getSupportedPictureSizes() )
            {
                final PictureSize pictureSize = new PictureSize( size );
                if ( pictureSize.isBetterThan( viewSize, probableTextureSize ) )
                    probableTextureSize = pictureSize;
                if ( pictureSize.isLargerThan( probableBestSize ) )
                    probableBestSize = pictureSize;
            }
            final IntPoint captureSize = new IntPoint( probableBestSize.width, probableBestSize.height );
            // The chosen capture size is rewrapped as a PreviewSize so the preview search can
            // compare against it.
            final PreviewSize pictureSize = new PreviewSize( probableBestSize );
            PreviewSize previewSize = new PreviewSize( camera.getParameters().getPreviewSize() );
            // Keeps the preview size, at least 1080 on one side, whose aspect ratio is closest to
            // the picture's, with ties going to the closer area. For a 4000x3000 picture (ratio
            // 1.333), 1440x1080 (difference 0) beats 1920x1080 (difference 0.444). If no size
            // improves on the current preview size, the current one stays.
            for ( final Camera.Size size : camera.getParameters().getSupportedPreviewSizes() )
            {
                final PreviewSize possiblePreviewSize = new PreviewSize( size );
                if ( possiblePreviewSize.isBetterThan( pictureSize, previewSize ) )
                    previewSize = possiblePreviewSize;
            }

            /* Set-up and initialize */
            {
                final Camera.Parameters parameters = camera.getParameters();

                parameters.setPictureSize( pictureSize.width, pictureSize.height );

                final FloatPoint focalLength = new FloatPoint();
                final FloatPoint viewAngles = new FloatPoint();

                final int orientation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

                // Each of the four rotation branches sets the same preview size.
                if ( orientation == Surface.ROTATION_0 )
                {
                    parameters.setPreviewSize( previewSize.width, previewSize.height );
                }
                if ( orientation == Surface.ROTATION_90 )
                {
                    parameters.setPreviewSize( previewSize.width, previewSize.height );
                }
                if ( orientation == Surface.ROTATION_180 )
                {
                    parameters.setPreviewSize( previewSize.width, previewSize.height );
                }
                if ( orientation == Surface.ROTATION_270 )
                {
                    parameters.setPreviewSize( previewSize.width, previewSize.height );
                }

                // Focus preference is continuous picture, then auto, then infinity; if none is
                // supported, the current mode is kept.
                final List<String> focusModes = parameters.getSupportedFocusModes();
                if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) )
                    parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
                else if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_AUTO ) )
                    parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
                else if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_INFINITY ) )
                    parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_INFINITY );
                // getSupportedAntibanding can return null, hence the check before contains.
                if ( null != parameters.getSupportedAntibanding() && parameters.getSupportedAntibanding()
                                                                               .contains( Camera.Parameters.ANTIBANDING_AUTO ) )
                    parameters.setAntibanding( Camera.Parameters.ANTIBANDING_AUTO );

                /* Compute the view extent from the view angles ( converted to radians ) and the focal length. */
                focalLength.set( parameters.getFocalLength(), parameters.getFocalLength() );
                final float horizontalRad = (float) Math.toRadians(
                        parameters.getHorizontalViewAngle() );
                final float verticalRad = (float) Math.toRadians(
                        parameters.getVerticalViewAngle() );
                // Each value is the image-plane extent 2·tan(angle/2)·f, in the focal length's
                // unit; for example, a 60° horizontal angle with f = 4 gives 2·0.577·4 ≈ 4.62.
                viewAngles.set(
                    2f * (float) Math.tan( horizontalRad / 2f ) * focalLength.x,
                    2f * (float) Math.tan( verticalRad / 2f ) * focalLength.y );

                // The parameters are applied before the display orientation, the preview texture
                // and the preview start.
                camera.setParameters( parameters );
                applyDisplayOrientation( getActivity().getWindowManager().getDefaultDisplay().getRotation() );
                {
                    // Passes the preview dimensions to the texture view as its aspect ratio.
                    cameraView.textureView.setAspectRatio( previewSize.width, previewSize.height );
                    try
                    {
                        camera.setPreviewTexture( cameraView.textureView.getSurfaceTexture() );
                    }
                    catch ( final IOException e )
                    {
                        // Releases the base class's open lock before throwing, so a later open or
                        // pause can still acquire it.
                        setCameraSizes( captureSize, focalLength, viewAngles );
                        throw new IllegalStateException( "Could not attach preview texture !", e );
                    }
                }
                camera.startPreview();

                // Releases the open lock and publishes the capture size, focal length and extents
                // that handlePicture later uses.
                setCameraSizes( captureSize, focalLength, viewAngles );
            }
        }
    }

    @Override
    protected final void closeCamera()
    {
        camera.stopPreview();
        camera.release();
        // Nulled so that updateRotation does nothing while the camera is closed.
        camera = null;
    }

    @Override
    protected final void takePicture( final File location )
    {
        // Only the JPEG callback, the third argument, is supplied; the shutter and raw callbacks
        // are null.
        camera.takePicture(
            null, null,
            (data, objectCamera) ->
            {
                if ( ConfiguratorController.getPriceService().hasSession() )
                    ConfiguratorController.getPriceService().captureHandlers.view.pause();

                // Rotates the JPEG by the same degrees last applied to the preview display.
                final int rotation = displayOrientation;
                final Bitmap capture = BitmapFactory.decodeByteArray( data, 0, data.length );

                final Bitmap result;
                if ( rotation == 0 )
                    result = capture;
                else
                {
                    final Matrix matrix = new Matrix();
                    matrix.postRotate( rotation );
                    // The filter flag smooths the rotated pixels; for 90 and 270 degrees the
                    // output width and height are swapped.
                    result = Bitmap.createBitmap( capture, 0, 0, capture.getWidth(), capture.getHeight(), matrix, true );
                }

                ImageFiles.saveBitmapAsJpeg( result, location );
                handlePicture( location );
                // The legacy camera stops its preview after a capture, so the preview is restarted
                // here.
                camera.startPreview();
            } );
    }

    @Override
    protected final void updateRotation( final int worldRotation )
    {
        // Rotation events can arrive before an open or after a close, and in that case nothing is
        // done.
        if ( null != camera )
        {
            // The preview is stopped while the orientation changes and restarted with the new
            // value.
            camera.stopPreview();
            applyDisplayOrientation( worldRotation );
            camera.startPreview();
        }
    }

    @Override
    protected final void onTextureSizeChanged()
    {
    }

    private void applyDisplayOrientation( final int worldRotation )
    {
        final int degrees;
        switch ( worldRotation )
        {
            case Surface.ROTATION_90:
            {
                degrees = 90;
                break;
            }
            case Surface.ROTATION_180:
            {
                degrees = 180;
                break;
            }
            case Surface.ROTATION_270:
            {
                degrees = 270;
                break;
            }
            case Surface.ROTATION_0:
            default:
            {
                degrees = 0;
            }
        }
        // With a sensor orientation of 90, display rotation 0 gives 90, rotation 90 gives 0, and
        // rotation 270 gives (90 − 270 + 360) % 360 = 180; adding 360 keeps the result
        // non-negative.
        displayOrientation = ( cameraInfo.orientation - degrees + 360 ) % 360;
        camera.setDisplayOrientation( displayOrientation );
    }

    /**
     * Base for the size comparisons; it caches the aspect ratio and pixel area of one width and
     * height pair.
     */
    private abstract static class CameraSize
    {
        final int width;
        final int height;
        private final float aspectRatio;
        private final long area;

        private CameraSize( final Camera.Size size )
        {
            this( size.width, size.height );
        }

        private CameraSize( final int width, final int height )
        {
            this.width = width;
            this.height = height;
            this.aspectRatio = (float) width / (float) height;
            // The product is computed as an int and then widened; 4000 × 3000 = 12,000,000 fits.
            this.area = width * height;
        }

        final boolean isFullHd()
        {
            // Either side at 1080 or more qualifies, so 1920x1080 and 1080x720 pass while 1280x720
            // does not.
            return
                width >= 1080 || height >= 1080;
        }

        /**
         * @param other other camera size
         *
         * @return the absolute difference between this camera size's aspectRatio and the other camera size's aspectRatio
         */
        final float ratioDifference( final CameraSize other )
        {
            return
                Math.abs( aspectRatio - other.aspectRatio );
        }

        /**
         * @param other other camera size
         *
         * @return the absolute difference between this camera size's area and the other camera size's area
         */
        final float areaDifference( final CameraSize other )
        {
            return
                Math.abs( area - other.area );
        }

        final boolean isLargerThan( final CameraSize other )
        {
            return
                this.area > other.area;
        }
    }

    private final static class PreviewSize
        extends CameraSize
    {
        private PreviewSize( Camera.Size size )
        {
            super( size );
        }
        private PreviewSize( final CameraSize size )
        {
            super( size.width, size.height );
        }

        boolean isBetterThan(
                final PreviewSize target,
                final PreviewSize candidate )
        {
            // Sizes under 1080 on both sides never replace the current candidate, although the
            // starting candidate itself may be smaller.
            if ( ! isFullHd() )
                return false;
            final float ratioDiff = ratioDifference( target );
            final float candidateRatioDiff = candidate.ratioDifference( target );
            // A tie on ratio is settled by which area is closer to the target's, favouring a
            // preview near the picture's pixel count.
            if ( ratioDiff < candidateRatioDiff )
                return true;
            else if ( 0 == Float.compare( ratioDiff, candidateRatioDiff ) &&
                        areaDifference( target ) < candidate.areaDifference( target ) )
                return true;
            else
                return false;
        }
    }

    private final static class PictureSize
        extends CameraSize
    {
        private PictureSize( final Camera.Size size )
        {
            super( size );
        }

        private PictureSize( final int width, final int height ) {super( width, height );}

        boolean isBetterThan( final PictureSize viewSize, final PictureSize candidate )
        {
            // Uses the same 1080 filter as PreviewSize, with closeness of ratio to the screen
            // deciding first; on a tie the larger area wins, not the closer one.
            if ( ! isFullHd() )
                return false;
            float ratioDiff = ratioDifference( viewSize );
            float candidateRatioDiff = candidate.ratioDifference( viewSize );
            if ( ratioDiff < candidateRatioDiff )
                return true;
            else if ( 0 == Float.compare( ratioDiff, candidateRatioDiff ) &&
                        isLargerThan( candidate ) )
                return true;
            else
                return false;
        }
    }
}
