/*
 * Shared base for a camera screen fragment: it opens the camera once the fragment is resumed and
 * its texture view has a surface, closes it on pause, reports display rotation changes, and turns
 * a take-photo action into a capture to a cache file. Subclasses supply the camera work through
 * the abstract methods. Opening and closing are serialized by a one-permit semaphore:
 * openCameraLocked takes it, and the subclass must give it back by calling setCameraSizes at the
 * end of openCamera. The sizes, focal length and extents stored there are later passed, with the
 * saved picture, to the price service's capture view.
 */
package com.talrerel.osmose.android.activities.fragments.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.views.AutoFitTextureView;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.model.data.FloatPoint;
import com.talrerel.osmose.core.model.data.IntPoint;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressWarnings( "deprecation" )
public abstract
class AbstractCameraFragment
    extends BaseFragment
    implements ActionListener
{
    /** {@link TextureView.SurfaceTextureListener} handles several lifecycle events on a {@link TextureView}. */
    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener()
    {
        // Fires when the surface first becomes available, which covers the case where onResume
        // found it unavailable and registered this listener.
        @Override
        public final void onSurfaceTextureAvailable( final SurfaceTexture texture, final int width, final int height )
        {
            openCameraLocked();
        }

        @Override
        public final void onSurfaceTextureSizeChanged( final SurfaceTexture surface, final int width, final int height )
        {
            onTextureSizeChanged();
        }

        @Override
        public final boolean onSurfaceTextureDestroyed( final SurfaceTexture surface )
        {
            // Returning true lets the TextureView release the SurfaceTexture itself, and nothing
            // here renders into it after destruction.
            return true;
        }

        @Override
        public final void onSurfaceTextureUpdated( final SurfaceTexture surface )
        {

        }
    };

    /**
     * The single permit is held from the start of openCameraLocked until setCameraSizes releases
     * it, and around closing in onPause, so a close cannot run while an open is still in progress.
     */
    private final Semaphore cameraLock = new Semaphore( 1 );
    /**
     * Set after openCamera returns and read under the lock in onPause, so closeCamera runs only
     * after an open has completed.
     */
    private boolean cameraOpened;
    /**
     * Written by setCameraSizes and read by handlePicture for each saved picture.
     */
    protected final IntPoint pictureSize = new IntPoint();
    protected final FloatPoint focalLength = new FloatPoint();
    protected final FloatPoint viewAngles = new FloatPoint();
    private OrientationEventListener orientationListener;

    protected abstract void openCamera();
    protected abstract void takePicture( final File location );
    protected abstract void updateRotation( final int worldRotation );
    protected abstract void onTextureSizeChanged();
    protected abstract void closeCamera();

    protected AbstractCameraFragment.CameraView cameraView = new AbstractCameraFragment.CameraView();

    @Override // BaseFragment
    public void onAttach( final Context context )
    {
        super.onAttach( context );
        // Paired with removeListener in onDetach, so dispatch receives actions only while the
        // fragment is attached.
        ConfiguratorController.getPriceService().addListener( this );
    }

    @Override // BaseFragment
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Recreated on every onCreate and dropped in onDestroy; it is enabled and disabled in step
        // with onResume and onPause.
        orientationListener = new OrientationEventListener( getContext(), SensorManager.SENSOR_DELAY_NORMAL )
        {
            private int
                lastRotation = - 1,
                lastBucket = - 1;

            @Override
            public final void onOrientationChanged( final int orientation )
            {
                // Sensor callbacks can arrive after the fragment has left its activity, and the
                // display lookups below need that activity.
                if ( null == getActivity() || ! isAdded() )
                    return;

                if ( - 1 == lastBucket )
                {
                    updateBucket( orientation );
                    rotationChanged();
                    return; /* First reading only initializes the state */
                }

                // Integer division maps 0–89 to bucket 0, 90–179 to bucket 1 and so on; for
                // example, 95 and 179 both give 1, and 180 gives 2.
                final int bucket = orientation / 90;
                final boolean bucketChanged = bucket != lastBucket;
                // Short-circuit evaluation means rotationChanged runs only when the bucket
                // changed. If the display did not rotate, lastBucket is left as it was, so later
                // readings in the new bucket check the display rotation again.
                if ( bucketChanged && rotationChanged() )
                {
                    updateBucket( orientation );
                    // Passes the display's Surface rotation constant, not the raw sensor degrees.
                    updateRotation( getActivity().getWindowManager().getDefaultDisplay().getRotation() );
                }
            }

            private void updateBucket( final int orientation )
            {
                lastBucket = orientation / 90;
            }

            // Records the new display rotation as a side effect, so each change is reported only
            // once.
            private boolean rotationChanged()
            {
                final int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                if ( rotation != lastRotation )
                {
                    lastRotation = rotation;
                    return true;
                }
                return false;
            }
        };
    }

    @Override // ViewHolder pattern
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState )
    {
        // cameraView.textureView, which onResume and the subclasses read, is looked up here from
        // the inflated layout.
        final View content = inflater.inflate( R.layout.fragment_camera, container, false );
        cameraView.attach( content, savedInstanceState );
        return content;
    }

    @Override // ViewHolder pattern
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears textureView, so it can be used only between onCreateView and onDestroyView.
        cameraView.detach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        orientationListener.enable();

        /* Tell the Android system to listen to SurfaceTexture life-cycle events in our custom TextureView. */
        /* Handle open camera in method textureListener.onSurfaceTextureAvailable() (see above). */
        if ( cameraView.textureView.isAvailable() )
        {
            cameraView.textureView.getWidth();
            cameraView.textureView.getHeight();
            // When the surface already exists the listener would not fire, so the camera is opened
            // directly.
            openCameraLocked();
        }
        else
            cameraView.textureView.setSurfaceTextureListener( textureListener );
    }

    @Override
    public void onPause()
    {
        orientationListener.disable();

        try
        {
            // Waits without a timeout for any open in progress to release the permit through
            // setCameraSizes.
            cameraLock.acquire();
            if ( cameraOpened )
                closeCamera();
            // Reset so that a later pause without a new open does not close the camera again.
            cameraOpened = false;
        }
        catch ( final InterruptedException e )
        {
            throw new RuntimeException( "Interrupted while trying to lock camera closing.", e );
        }
        finally
        {
            cameraLock.release();
        }
        super.onPause();
    }

    @Override // BaseFragment
    public void onDestroy()
    {
        orientationListener = null;
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        ConfiguratorController.getPriceService().removeListener( this );
        super.onDetach();
    }

    @Override
    public final void dispatch( final Action action )
    {
        if ( action.equals( Action.WHITEPAGE_TAKE_PHOTO ) )
        {
            // The external cache directory can be null when that storage is unavailable; the
            // internal cache is used instead.
            File picturesFolder = getActivity().getExternalCacheDir();
            if ( null == picturesFolder )
                picturesFolder = getActivity().getCacheDir();
            // The file name is fixed, so each capture overwrites the previous file.
            takePicture( new File( picturesFolder, "temporary_picture.jpg" ) );
        }
    }

    private void openCameraLocked()
    {
        try
        {
            // Gives up after 2.5 seconds if an earlier open has not released the permit through
            // setCameraSizes or a close still holds it.
            if ( ! cameraLock.tryAcquire( 2500, TimeUnit.MILLISECONDS ) )
                throw new RuntimeException( "Time out waiting to lock camera opening." );

            openCamera();
            // The permit is deliberately kept here; the subclass releases it from within
            // openCamera by calling setCameraSizes.
            cameraOpened = true;
        }
        catch ( InterruptedException e )
        {
            // An interruption while waiting is shown to the user as a cannot-open-camera error
            // rather than rethrown.
            ConfiguratorController.getOptions().onReport( ErrorReport.displayed( e )
                                                     .setSubject( getString( R.string.cannot_open_camera ) )
                                                     .report );
        }
    }

    protected final void setCameraSizes(
            final IntPoint sizes,
            final FloatPoint foci,
            final FloatPoint angles )
    {
        // Ends the locked section begun in openCameraLocked; each openCamera must reach this call
        // once, including on its error paths, or the next open or pause keeps waiting.
        cameraLock.release();
        this.pictureSize.set( sizes );
        this.focalLength.set( foci );
        this.viewAngles.set( angles );
    }

    protected final void handlePicture( final File pictureFile )
    {
        // Without an active price-service session the saved file is left unprocessed.
        if ( ! ConfiguratorController.getPriceService().hasSession() )
            return;
        ConfiguratorController.getPriceService().captureHandlers.view.correctImage( pictureFile, pictureSize, focalLength, viewAngles );
    }

    /**
     * Holds the texture view found in the inflated layout; the reference exists only between
     * attach and detach.
     */
    protected static final class CameraView extends ViewComponent
    {
        AutoFitTextureView textureView;

        @Override
        public final void onAttach( final View parent, final Bundle savedInstanceState )
        {
            textureView = parent.findViewById( R.id.fragment_camera_texture );
        }

        @Override
        public final void onDetach()
        {
            textureView = null;
        }
    }
}
