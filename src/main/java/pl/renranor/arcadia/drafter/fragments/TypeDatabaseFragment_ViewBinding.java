/*
 * Connects five thumbnail buttons in a fragment's layout to the fragment's single onTypeSelected
 * handler through ButterKnife's debounced click listeners. The constructor looks up each required
 * view by id and keeps a reference to it, so unbind can later detach every listener and drop the
 * views and the fragment. unbind can succeed only once, because the first call clears target and a
 * second call throws.
 */
package pl.renranor.arcadia.drafter.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import pl.renranor.arcadia.drafter.R;

public class TypeDatabaseFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which also marks the binding as cleared so a repeated unbind is caught.
   */
  private TypeDatabaseFragment target;

  private View wallThumbnailBtn;
  private View doorThumbnailBtn;
  private View holeThumbnailBtn;
  private View windowThumbnailBtn;
  private View customObjectThumbnailBtn;

  public TypeDatabaseFragment_ViewBinding(final TypeDatabaseFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from source; the string only describes the
    // binding in that error.
    view = Utils.findRequiredView(source, R.id.wall_thumbnail_btn, "method 'onTypeSelected'");
    wallThumbnailBtn = view;
    // The debouncing listener ignores taps that follow too closely on an accepted one, so a double
    // tap triggers onTypeSelected once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // Passing the clicked view lets the one handler tell the five buttons apart.
        target.onTypeSelected(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.door_thumbnail_btn, "method 'onTypeSelected'");
    doorThumbnailBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onTypeSelected(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.hole_thumbnail_btn, "method 'onTypeSelected'");
    holeThumbnailBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onTypeSelected(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.window_thumbnail_btn, "method 'onTypeSelected'");
    windowThumbnailBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onTypeSelected(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.custom_object_thumbnail_btn, "method 'onTypeSelected'");
    customObjectThumbnailBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onTypeSelected(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // The anonymous listeners capture the constructor's target parameter, not the field, so only
    // removing them stops the views from keeping the fragment reachable.
    wallThumbnailBtn.setOnClickListener(null);
    wallThumbnailBtn = null;
    doorThumbnailBtn.setOnClickListener(null);
    doorThumbnailBtn = null;
    holeThumbnailBtn.setOnClickListener(null);
    holeThumbnailBtn = null;
    windowThumbnailBtn.setOnClickListener(null);
    windowThumbnailBtn = null;
    customObjectThumbnailBtn.setOnClickListener(null);
    customObjectThumbnailBtn = null;
  }
}
