/*
 * Shows a photo cropped to fill the view and draws tappable circular markers over it at points
 * held by a PointOfInterestAdapter. A photo URL is loaded through Glide only once the view has a
 * size: one request measures the image to work out the crop scale and offset, and a second shows
 * it and sets LOADED. refreshMarkers maps each point into view coordinates and rebuilds the marker
 * table that touch handling and onDraw both read. Taps change the adapter's selected id and tell
 * the selection listeners, while onPhotoPointChanged sets the selection without calling them.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.renderscript.Float2;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.model.data.IntPoint;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;

public class InteractiveImageView extends TalrerelImageView
    implements PhotoPointCallback {
  public InteractiveImageView(final Context context) {
    super(context);
    this.loadIfReady();
  }

  public InteractiveImageView(
      final Context context, final AttributeSet attributeSet) {
    super(context, attributeSet);
    this.loadIfReady();
  }

  public InteractiveImageView(
      final Context context,
      final AttributeSet attributeSet,
      final int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    this.loadIfReady();
  }

  /**
   * Shared setup for all three constructors: the gesture detector, one anti-aliased paint per
   * marker state and the starting load state. With no size yet the state is PENDING if a URL is
   * already set and INIT otherwise; with a size it is SIZED, and a set URL loads at once.
   */
  private void loadIfReady() {
    this.clearRequested = true;
    setScaleType(ImageView.ScaleType.CENTER_CROP);

    this.gestureDetector =
        new GestureDetectorCompat(
            getContext(),
            new GestureDetector.SimpleOnGestureListener() {
              public final boolean onDown(final MotionEvent motionEvent) {
                return true;
              }

              public final boolean onSingleTapUp(final MotionEvent motionEvent) {
                float x = motionEvent.getX(), y = motionEvent.getY();
                // Without an adapter there are no ids to select, so the tap is left unhandled.
                if (InteractiveImageView.this.adapter == null) return false;

                // The first marker whose touch square holds the tap wins; markerRegions is a
                // HashMap, so where squares overlap the winner follows no insertion order.
                for (final Map.Entry<Integer, Marker> entry :
                    InteractiveImageView.this.markerRegions.entrySet()) {
                  if (entry
                      .getValue()
                      .touchBounds
                      .contains((int) x, (int) y)) {
                    int id;
                    Optional<PhotoPointOfInformation> photoPoint;
                    // Tapping the marker that is already selected toggles it off and tells
                    // listeners nothing is selected.
                    if (InteractiveImageView.this.adapter.selectedIndex
                        == entry.getKey()) {
                      InteractiveImageView.this.adapter.selectedIndex = -1;

                      for (final PhotoPointSelectionListener listener :
                          InteractiveImageView.this.listeners) {
                        listener.onPhotoPointsUpdated(
                            Optional.of(InteractiveImageView.this),
                            Optional.absent());
                      }
                    } else {
                      // Otherwise the tapped id becomes the selection and listeners receive its
                      // point; marker ids are taken from pointsById when markers are built.
                      id = entry.getKey().intValue();
                      if (InteractiveImageView.this.adapter.pointsById.containsKey(
                          id)) {
                        InteractiveImageView.this.adapter.selectedIndex =
                            id;
                      } else {
                        InteractiveImageView.this.adapter.selectedIndex =
                            -1;
                      }
                      photoPoint =
                          Optional.of(
                              InteractiveImageView.this.adapter.pointsById.get(
                                  id));

                      for (final PhotoPointSelectionListener listener :
                          InteractiveImageView.this.listeners) {
                        listener.onPhotoPointsUpdated(
                            Optional.of(InteractiveImageView.this), photoPoint);
                      }
                    }
                    InteractiveImageView.this.invalidate();
                    return true;
                  }
                }
                // A tap that misses every marker clears the selection and tells listeners nothing
                // is selected.
                InteractiveImageView.this.adapter.selectedIndex = -1;
                for (final PhotoPointSelectionListener listener :
                    InteractiveImageView.this.listeners) {
                  listener.onPhotoPointsUpdated(
                      Optional.of(InteractiveImageView.this), Optional.absent());
                }
                return true;
              }
            });

    // Paint slots are indexed by state minus one, so NORMAL, PRESSED and SELECTED use slots 0, 1
    // and 2; these colours fill the marker circles under any drawable.
    this.markerPaints[MarkerState.NORMAL - 1] = new Paint();
    this.markerPaints[MarkerState.NORMAL - 1].setColor(
        ResourceUtils.getColorCompat(
            getContext(), R.color.icons_trend_poi));
    this.markerPaints[MarkerState.NORMAL - 1].setAntiAlias(true);

    this.markerPaints[MarkerState.PRESSED - 1] = new Paint();
    this.markerPaints[MarkerState.PRESSED - 1].setColor(
        ResourceUtils.getColorCompat(
            getContext(), R.color.icons_trend_poi_pressed));
    this.markerPaints[MarkerState.PRESSED - 1].setAntiAlias(true);

    this.markerPaints[MarkerState.SELECTED - 1] = new Paint();
    this.markerPaints[MarkerState.SELECTED - 1].setColor(
        ResourceUtils.getColorCompat(
            getContext(), R.color.icons_trend_poi_activated));
    this.markerPaints[MarkerState.SELECTED - 1].setAntiAlias(true);

    this.setBackgroundColor(
        ResourceUtils.getColorCompat(getContext(), R.color.background));

    if (getWidth() == 0 || getHeight() == 0) {
      if (this.photoUrl != null) {
        this.state = LoadState.PENDING;
      } else {
        this.state = LoadState.INIT;
      }
    } else {
      this.state = LoadState.SIZED;
      if (this.photoUrl != null) {
        this.loadPhoto();
      }
    }
  }

  /**
   * The old markers are dropped at once, since they were placed with the previous image's scale
   * and offset.
   */
  public void setPhoto(final String url) {
    this.photoUrl = url;
    this.markerRegions.clear();

    // INIT and PENDING have no size yet, so the URL is only recorded. In every other state the
    // load starts at once.
    switch (this.state) {
      case INIT:
      case PENDING:
        {
          this.state = LoadState.PENDING;
          return;
        }
      default:
        {
          this.state = LoadState.LOADING;
          this.loadPhoto();
        }
    }
  }

  /**
   * Drawables use the same slot order as the paints and any may be null; markers are rebuilt
   * because their size comes from these drawables.
   */
  public final void setMarkerDrawables(
      final Drawable drawable,
      final Drawable drawable2,
      final Drawable drawable3) {
    this.markerDrawables[MarkerState.NORMAL - 1] = drawable;
    this.markerDrawables[MarkerState.PRESSED - 1] = drawable2;
    this.markerDrawables[MarkerState.SELECTED - 1] = drawable3;
    this.refreshMarkers();
  }

  /**
   * pressedIndex and selectedIndex hold point ids, not positions, with -1 meaning none, and are
   * set directly by the enclosing view.
   */
  public static final class PointOfInterestAdapter
      extends DataSetObservable {
    private final Map<Integer, PhotoPointOfInformation> pointsById =
        new HashMap<>();
    private int pressedIndex = -1;
    private int selectedIndex = -1;

    public final void addPoints(
        final Collection<PhotoPointOfInformation> collection) {
      // A point whose id is already present replaces the earlier one, so each id has at most one
      // marker.
      for (PhotoPointOfInformation photoPointOfInformation : collection) {
        this.pointsById.put(
            Integer.valueOf(photoPointOfInformation.getId()),
            photoPointOfInformation);
      }
      notifyChanged();
    }
  }

  private final DataSetObserver adapterObserver = new DataSetObserver() {
        public final void onChanged() {
          super.onChanged();
          InteractiveImageView.this.refreshMarkers();
        }
      };

  /**
   * Rebuilds every marker from the current imageScale and imageOffset, so it must run again
   * whenever those change. Before the first measurement the scale is 1 and the offset 0, so points
   * sit at their raw image coordinates.
   */
  private void refreshMarkers() {
    this.markerRegions.clear();
    if (this.adapter != null) {
      for (final Map.Entry<Integer, PhotoPointOfInformation> entry :
          this.adapter.pointsById.entrySet()) {
        final Map<Integer, Marker> map = this.markerRegions;
        final Integer valueOf = entry.getKey();
        final IntPoint location = entry.getValue().getLocation();
        // Example: location (400, 300) with offset (0, 50) and scale 0.5 gives a center of (200,
        // 125); the int casts truncate fractions.
        Marker marker = new Marker();
        // Marker center in view coordinates
        IntPoint center =
            new IntPoint(
                (int) ((location.x - this.imageOffset.x) * this.imageScale),
                (int) ((location.y - this.imageOffset.y) * this.imageScale));
        // The size comes from the first non-null drawable in NORMAL, PRESSED, SELECTED order,
        // falling back to 5 by 5 pixels.
        int intrinsicWidth = 5;
        int intrinsicHeight = 5;
        if (this.markerDrawables[MarkerState.NORMAL - 1] != null) {
          intrinsicWidth =
              this.markerDrawables[MarkerState.NORMAL - 1].getIntrinsicWidth();
          intrinsicHeight =
              this.markerDrawables[MarkerState.NORMAL - 1]
                  .getIntrinsicHeight();
        } else if (this.markerDrawables[MarkerState.PRESSED - 1] != null) {
          intrinsicWidth =
              this.markerDrawables[MarkerState.PRESSED - 1]
                  .getIntrinsicWidth();
          intrinsicHeight =
              this.markerDrawables[MarkerState.PRESSED - 1]
                  .getIntrinsicHeight();
        } else if (this.markerDrawables[MarkerState.SELECTED - 1] != null) {
          intrinsicWidth =
              this.markerDrawables[MarkerState.SELECTED - 1]
                  .getIntrinsicWidth();
          intrinsicHeight =
              this.markerDrawables[MarkerState.SELECTED - 1]
                  .getIntrinsicHeight();
        }
        // The radius is the larger intrinsic side divided by 1.5: a 24 by 24 drawable gives radius
        // 16, so the circle reaches past the drawable on every side.
        marker.path.addCircle(
            center.x,
            center.y,
            ((float) Math.max(intrinsicHeight, intrinsicWidth)) / 1.5f,
            Path.Direction.CW);
        marker.path.close();
        // The drawable rectangle uses integer halves: 24 by 24 at center (100, 50) gives (88, 38,
        // 112, 62), while the 5 by 5 fallback gives a 4 by 4 box since 5 / 2 is 2.
        marker.bounds.set(
            center.x - (intrinsicWidth / 2),
            center.y - (intrinsicHeight / 2),
            center.x + (intrinsicWidth / 2),
            center.y + (intrinsicHeight / 2));
        // Hit tests use the circle's bounding square, truncated to ints; for the radius 16 example
        // that is (84, 34, 116, 66).
        final RectF rectF = new RectF();
        marker.path.computeBounds(rectF, false);
        marker.touchBounds.set(
            (int) rectF.left,
            (int) rectF.top,
            (int) rectF.right,
            (int) rectF.bottom);
        map.put(valueOf, marker);
      }
    }

    invalidate();
  }

  /**
   * The new adapter is dereferenced at once, so it must not be null; notifying it makes the
   * observer build markers for points it already holds.
   */
  public void setAdapter(final PointOfInterestAdapter pointOfInterestAdapter) {
    if (this.adapter != null) {
      this.adapter.unregisterObserver(this.adapterObserver);
    }
    this.adapter = pointOfInterestAdapter;
    this.adapter.registerObserver(this.adapterObserver);
    this.adapter.notifyChanged();
  }

  /**
   * The first size only moves INIT to SIZED, since no URL is set. In every other state a set URL
   * is reloaded so the crop is worked out for the new size; a PENDING URL starts loading here.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (this.state == LoadState.INIT) {
      this.state = LoadState.SIZED;
    } else if (this.photoUrl != null) {
      loadPhoto();
    }
  }

  /**
   * Listeners live in a HashSet, so adding one twice keeps a single entry, and they are called in
   * no fixed order.
   */
  public final void addSelectionListener(final PhotoPointSelectionListener listener) {
    this.listeners.add(listener);
  }

  /**
   * Markers stay cleared until the measuring target rebuilds them, and state becomes LOADED or
   * SIZED only when the display request ends.
   */
  private void loadPhoto() {
    setBackgroundColor(
        ResourceUtils.getColorCompat(getContext(), R.color.background));
    this.markerRegions.clear();
    Glide
        .with(InteractiveImageView.this.getContext())
        .load(CacheFiles.cachePathForUrl(photoUrl))
        .apply(defaultOptions)
        .into(
            new SimpleTarget() {
              @Override
              public final void onResourceReady(
                  final Object resource,
                  final Transition transition) {
                final Drawable drawable =
                    (Drawable) resource;
                InteractiveImageView.this.imageSize.set(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
                // Scale and crop offset of the centered, cropped image
                Float2 pointF = new Float2();
                pointF.x = 1.0f;
                pointF.y = 1.0f;
                pointF.x =
                    ((float) InteractiveImageView.this.getWidth())
                        / ((float) InteractiveImageView.this.imageSize.x);
                pointF.y =
                    ((float) InteractiveImageView.this.getHeight())
                        / ((float) InteractiveImageView.this.imageSize.y);
                // Center crop scales by the larger ratio so the image covers the view on both
                // axes.
                InteractiveImageView.this.imageScale =
                    Math.max(pointF.x, pointF.y);
                InteractiveImageView.this.imageOffset.set(0, 0);
                // Only the overflowing axis gets an offset, in image pixels, to the first visible
                // row or column. Example: view 200 by 100 and image 100 by 100 give ratios 2 and
                // 1, scale 2, visible height ceil(100 * 0.5) = 50 and offset y (100 - 50) / 2 =
                // 25.
                if (pointF.x > pointF.y) {
                  InteractiveImageView.this.imageOffset.y =
                      (InteractiveImageView.this.imageSize.y
                          - ((int)
                              Math.ceil(
                                  (double)
                                      (((float)
                                              InteractiveImageView.this
                                                  .imageSize.y)
                                          * (pointF.y / pointF.x)))))
                          / 2;
                } else {
                  InteractiveImageView.this.imageOffset.x =
                      (InteractiveImageView.this.imageSize.x
                          - ((int)
                              Math.ceil(
                                  (double)
                                      (((float)
                                              InteractiveImageView.this
                                                  .imageSize.x)
                                          * (pointF.x / pointF.y)))))
                          / 2;
                }
                // onDraw still hides the rebuilt markers until the display request sets LOADED.
                InteractiveImageView.this.refreshMarkers();
              }
            });
    // This request puts the image in the view, showing a thumbnail at a tenth of the size first
    // and the error drawable if loading fails.
    Glide
        .with(InteractiveImageView.this.getContext())
        .load(CacheFiles.cachePathForUrl(photoUrl))
        .apply(errorPlaceholderOptions)
        .thumbnail(0.1f)
        .listener(
            new RequestListener() {
              @Override
              public final boolean onLoadFailed(
                  final GlideException e,
                  final Object model,
                  final Target target,
                  final boolean isFirstResource) {
                // Falling back to SIZED keeps markers hidden and restores the plain background;
                // returning false lets Glide show the error drawable.
                InteractiveImageView.this.state = LoadState.SIZED;
                InteractiveImageView.this.setBackgroundColor(
                    ResourceUtils.getColorCompat(
                        InteractiveImageView.this.getContext(),
                        R.color.background));
                return false;
              }

              @Override
              public final boolean onResourceReady(
                  final Object resource,
                  final Object model,
                  final Target target,
                  final DataSource source,
                  final boolean isFirstResource) {
                // LOADED lets onDraw paint markers, and the background is removed while keeping
                // padding; returning false lets Glide set the image itself.
                InteractiveImageView.this.state = LoadState.LOADED;
                ViewUtils.setBackgroundKeepPadding(
                    InteractiveImageView.this, null);
                return false;
              }
            })
        .into(this);
  }

  /**
   * An absent point, or an id this adapter does not hold, clears the selection; selection
   * listeners are not called here.
   */
  @Override // com.talrerel.osmose.android.util.views.PhotoPointCallback
  public final void onPhotoPointChanged(
      final Optional<PhotoPointOfInformation> photoPoint) {
    if (this.adapter != null) {
      if (photoPoint.isPresent()) {
        final int id = photoPoint.get().getId();
        if (this.adapter.pointsById.containsKey(id)) {
          this.adapter.selectedIndex = id;
        } else {
          this.adapter.selectedIndex = -1;
        }
      } else {
        this.adapter.selectedIndex = -1;
      }
    }
    invalidate();
  }

  @SuppressLint({"ClickableViewAccessibility"})
  public boolean onTouchEvent(MotionEvent motionEvent) {
    // The detector sees every event first, so taps are handled there while this switch tracks the
    // pressed marker.
    gestureDetector.onTouchEvent(motionEvent);
    switch (motionEvent.getAction()) {
      // Press the first marker hit. Returning true keeps the rest of the gesture coming to this
      // view.
      case MotionEvent.ACTION_DOWN:
        {
          float x = motionEvent.getX();
          float y = motionEvent.getY();
          if (this.adapter != null) {
            for (final Map.Entry<Integer, Marker> entry :
                this.markerRegions.entrySet()) {
              if (entry
                  .getValue()
                  .touchBounds
                  .contains((int) x, (int) y)) {
                this.adapter.pressedIndex = entry.getKey().intValue();
                invalidate();
                break;
              }
            }
          }
          return true;
        }
      // Lifting or cancelling clears the pressed marker, leaving selection to the tap handler.
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        {
          return clearPressed();
        }
      default:
        {
          return super.onTouchEvent(motionEvent);
        }
    }
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    if (this.adapter == null) {
      return;
    }

    switch (this.state) {
      // Markers stay hidden until the photo has loaded.
      case LOADED:
        {
          for (final Map.Entry<Integer, Marker> entry :
              this.markerRegions.entrySet()) {
            final int markerId = entry.getKey().intValue();

            // A pressed marker shows as pressed even when it is also selected.
            int markerState = MarkerState.NORMAL;
            if (markerId == this.adapter.pressedIndex) {
              markerState = MarkerState.PRESSED;
            } else if (markerId == this.adapter.selectedIndex) {
              markerState = MarkerState.SELECTED;
            }

            final Marker marker = entry.getValue();
            // The filled circle is drawn first, then the state's drawable, if any, inside its
            // smaller bounds.
            canvas.drawPath(
                marker.path, this.markerPaints[markerState - MarkerState.NORMAL]);
            if (this.markerDrawables[markerState - MarkerState.NORMAL] != null) {
              this.markerDrawables[markerState - MarkerState.NORMAL].setBounds(
                  marker.bounds);
              this.markerDrawables[markerState - MarkerState.NORMAL].draw(canvas);
            }
          }
          return;
        }
      default:
        {
          break;
        }
    }
  }

  private boolean clearPressed() {
    if (this.adapter != null) {
      this.adapter.pressedIndex = -1;
      invalidate();
    }
    return true;
  }

  private static final RequestOptions defaultOptions = new RequestOptions().lock();
  /**
   * The display request asks for three quarters of the target size and uses the error placeholder
   * drawable on failure.
   */
  private static final RequestOptions errorPlaceholderOptions =
      new RequestOptions().sizeMultiplier(0.75f).error(R.drawable.placeholder_photo_error);

  /**
   * States start at 1; subtracting NORMAL turns them into slots 0 to 2 of markerDrawables and
   * markerPaints.
   */
  private static final class MarkerState {
    public static final int NORMAL = 1;
    public static final int PRESSED = 2;
    public static final int SELECTED = 3;
    private static final int[] STATES = {
      NORMAL, PRESSED, SELECTED,
    };

    protected MarkerState() {}
  }

  /**
   * touchBounds is the circle's bounding square for hit tests, path the filled circle, and bounds
   * the rectangle the drawable is drawn into, all in view coordinates.
   */
  private static final class Marker {
    private final Rect touchBounds = new Rect();
    private final Path path = new Path();
    private final Rect bounds = new Rect();
  }

  private String photoUrl;
  private LoadState state;
  private final Drawable[] markerDrawables = new Drawable[3];
  private final Paint[] markerPaints = new Paint[3];
  private final Map<Integer, Marker> markerRegions = new HashMap<>();
  /**
   * imageSize is the measured intrinsic size, imageOffset the top-left of the visible crop in
   * image pixels, and imageScale turns image pixels into view pixels.
   */
  private final IntPoint imageSize = new IntPoint(0, 0);
  private final IntPoint imageOffset = new IntPoint(0, 0);
  private float imageScale = 1.0f;
  private PointOfInterestAdapter adapter;
  private GestureDetectorCompat gestureDetector;
  private final Set<PhotoPointSelectionListener> listeners = new HashSet<>();

  /**
   * INIT has neither size nor URL, PENDING has a URL but no size, SIZED has a size but no shown
   * photo, LOADING has a load requested, and LOADED shows the photo with markers.
   */
  private enum LoadState {
    INIT,
    SIZED,
    LOADING,
    PENDING,
    LOADED
  }
}
