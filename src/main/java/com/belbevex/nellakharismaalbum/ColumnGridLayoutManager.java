package com.belbevex.nellakharismaalbum;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A subclass of {@link android.support.v7.widget.GridLayoutManager} that, on large screens, selects the
 * span count whose column width most closely matches the column width the constructor span count
 * gives on the full screen width.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{

  /** A weak reference to our owning {@link android.support.v7.widget.RecyclerView}. */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

  /**
   * The span count last set through setSpanCount, the constructor's at first; used as the base
   * when the span count is computed. A computed span count is set past it, so it never becomes the
   * base.
   */
  protected int spanCount;

  // required GridLayoutManager constructor
  /**
   * Constructor required by super class.
   *
   * @param context the context
   * @param spanCount the span count
   *
   */
  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  /**
   * Computes the span count for the current width of the recycler view.
   *
   * @param constructorSpanCount the span count passed into the constructor
   * @return the span count
   */
  protected final int computeSpanCount(int constructorSpanCount) {
    // A weak reference, so a detached view is not kept alive by its layout manager.
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null)
    {
      return constructorSpanCount;
    }
    else if (recyclerView.getWidth() == 0)
    {
      // We'll get called again when getWidth() returns a valid value
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      return constructorSpanCount;
    }
    else
    {
      // recyclerView is not null and getWidth returns a valid value
      Context context = recyclerView.getContext();
      if (ScreenUtils.isLargeScreen(context))
      {
        // figure out which span count gives us the closest itemWidth to
        // itemSize, where itemSize is the width of the item with the
        // constructorSpanCount
        final int maxDelta = 9;
        int recyclerViewWidth = recyclerView.getWidth();
        // constructorSpanCount must be positive. Example: 1200 / 3 gives itemSize 400. For a width
        // of 1800, counts 3, 4, 5, 6 give deltas 200, 50, 40, 100. The rise at 6 stops the loop,
        // so 5 wins.
        int itemSize = ScreenUtils.getScreenWidth(context) / constructorSpanCount;
        int bestSpanCount = constructorSpanCount;
        int bestWidthDelta = Integer.MAX_VALUE;
        int lastWidthDelta = Integer.MAX_VALUE;
        for(int i = 0; i < maxDelta; i++)
        {
          int spanCount = constructorSpanCount + i;
          int spanWidth = recyclerViewWidth / spanCount;
          int widthDelta = Math.abs(spanWidth - itemSize);
          if (widthDelta < bestWidthDelta)
          {
            bestSpanCount = spanCount;
            bestWidthDelta = widthDelta;
          }
          else if (widthDelta > lastWidthDelta)
          {
            // Ends the loop: once the delta starts rising, larger counts only drift further from
            // itemSize.
            i = maxDelta;
          }
          lastWidthDelta = widthDelta;
        }
        return bestSpanCount;
      }
      else
      {
        return constructorSpanCount;
      }
    }
  }

  // remember the recycler view and adjust the span count to its width
  @Override
  public void onAttachedToWindow(RecyclerView recyclerView)
  {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<>(recyclerView);
    // The width may still be 0 here. In that case a layout listener recomputes once the view has
    // been measured.
    super.setSpanCount(computeSpanCount(spanCount));
  }

  // forget the recycler view
  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  // remember the span count so it can be used when the span count is computed again
  @Override
  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  /** A OnGlobalLayoutListener for the case when above getWidth returns 0. */
  protected final class SpanCountUpdater
          implements ViewTreeObserver.OnGlobalLayoutListener
  {

    /** Our owning recycler view.  One-time-use. */
    private RecyclerView recyclerView = null;

    /**
     * Instantiates a new instance of this class.  Set the owner
     * recycler view.
     *
     * @param recyclerView the owning recycler view
     */
    public SpanCountUpdater(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    }

    /**
     * Removes itself first so it runs only once. removeOnGlobalLayoutListener exists only from API
     * 16, so older versions use the deprecated name.
     */
    public final void onGlobalLayout()
    {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }

  }

}
