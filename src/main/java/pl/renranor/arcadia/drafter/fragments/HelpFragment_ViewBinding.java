/*
 * Binds HelpFragment's pager, dot container and back/next buttons from the inflated view. It
 * forwards debounced clicks on the two buttons to onBackBtnClick and onNextBtnClick, which take no
 * view argument. unbind() nulls the fragment's four fields and detaches both listeners, and
 * calling it again throws IllegalStateException.
 */
package pl.renranor.arcadia.drafter.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import pl.renranor.arcadia.drafter.R;

public class HelpFragment_ViewBinding implements Unbinder {
  private HelpFragment target;

  private View backBtnClickView;

  private View nextBtnClickView;

  public HelpFragment_ViewBinding(final HelpFragment target, View source) {
    this.target = target;

    View view;
    // Throws if help_vp is missing or is not a ViewPager. After binding succeeds, the fragment's
    // onCreateView can use helpVP without a null check.
    target.helpVP = Utils.findRequiredViewAsType(source, R.id.help_vp, "field 'helpVP'", ViewPager.class);
    target.dotsLayout = Utils.findRequiredViewAsType(source, R.id.dots_layout, "field 'dotsLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.back_btn, "field 'backBtn' and method 'onBackBtnClick'");
    target.backBtn = Utils.castView(view, R.id.back_btn, "field 'backBtn'", Button.class);
    backBtnClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Unlike ElementPropertiesFragment's handlers, these are called without the clicked view.
        target.onBackBtnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.next_btn, "field 'nextBtn' and method 'onNextBtnClick'");
    target.nextBtn = Utils.castView(view, R.id.next_btn, "field 'nextBtn'", Button.class);
    nextBtnClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextBtnClick();
      }
    });
  }

  @Override
  public void unbind() {
    HelpFragment target = this.target;
    // this.target doubles as the bound flag, nulled on the line below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.helpVP = null;
    target.dotsLayout = null;
    target.backBtn = null;
    target.nextBtn = null;

    backBtnClickView.setOnClickListener(null);
    backBtnClickView = null;
    nextBtnClickView.setOnClickListener(null);
    nextBtnClickView = null;
  }
}
