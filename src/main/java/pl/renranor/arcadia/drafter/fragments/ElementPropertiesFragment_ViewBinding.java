/*
 * Wires ElementPropertiesFragment to its inflated layout. The constructor looks up each required
 * view in source and stores it in a fragment field, then attaches debounced click listeners that
 * call the fragment's handler methods. unbind() reverses all of this. The constructor runs once,
 * after the layout exists. unbind() may be called once afterwards, and a second call throws. The
 * binding keeps its own reference to every clickable view, so listeners can be removed even from
 * buttons that have no field on the fragment.
 */
package pl.renranor.arcadia.drafter.fragments;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import pl.renranor.arcadia.drafter.R;

/**
 * Implements Unbinder, whose single unbind() method undoes everything the constructor set up.
 */
public class ElementPropertiesFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind(). The null check there uses it as the already-cleared flag.
   */
  private ElementPropertiesFragment target;

  /**
   * Kept apart from target.typeDropdownBtn so unbind() can still detach the listener after the
   * fragment's field has been nulled.
   */
  private View typeDropdownBtnClickView;

  private View showImageBtnClickView;

  private View wallMaterialDropdownBtnClickView;

  /**
   * The wall material dropdown, remove, new, close, save and add-image views are referenced only
   * by this class, because the fragment has no fields for them. These fields are the only way to
   * detach their listeners later.
   */
  private View removeTypeBtnClickView;

  private View newTypeBtnClickView;

  private View closeTypeBtnClickView;

  private View saveTypeBtnClickView;

  private View addTypeImageBtnClickView;

  public ElementPropertiesFragment_ViewBinding(final ElementPropertiesFragment target,
      View source) {
    this.target = target;

    // Reused for each clickable view, because such a view needs both a typed field and a listener
    // from one lookup.
    View view;
    // findRequiredViewAsType throws IllegalStateException naming the quoted field if the id is
    // absent or the view has another type. A layout that lacks any of these ids therefore fails
    // here, at bind time, rather than later with a null field.
    target.typeCTV = Utils.findRequiredViewAsType(source, R.id.type_ctv, "field 'typeCTV'", AutoCompleteTextView.class);
    // Looked up untyped first because the same view gets both a field and a listener. The
    // description names both so an error message points at either use.
    view = Utils.findRequiredView(source, R.id.type_dropdown_btn, "field 'typeDropdownBtn' and method 'onTypeDropdownBtnClicked'");
    target.typeDropdownBtn = Utils.castView(view, R.id.type_dropdown_btn, "field 'typeDropdownBtn'", ImageButton.class);
    typeDropdownBtnClickView = view;
    // DebouncingOnClickListener ignores a click that arrives before the previous debounced click
    // has been released, so a quick double tap reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The handler receives the clicked view itself as its argument.
        target.onTypeDropdownBtnClicked(p0);
      }
    });
    target.descriptionET = Utils.findRequiredViewAsType(source, R.id.description_et, "field 'descriptionET'", EditText.class);
    target.lengthTV = Utils.findRequiredViewAsType(source, R.id.property_length_tv, "field 'lengthTV'", TextView.class);
    target.lengthET = Utils.findRequiredViewAsType(source, R.id.property_length_et, "field 'lengthET'", EditText.class);
    target.lengthLaserIV = Utils.findRequiredViewAsType(source, R.id.property_length_laser_icon, "field 'lengthLaserIV'", ImageView.class);
    target.propertySpinnerTV = Utils.findRequiredViewAsType(source, R.id.property_spinner_tv, "field 'propertySpinnerTV'", TextView.class);
    target.propertySpinner = Utils.findRequiredViewAsType(source, R.id.property_spinner, "field 'propertySpinner'", Spinner.class);
    target.wallMaterialLayout = Utils.findRequiredViewAsType(source, R.id.wall_material_layout, "field 'wallMaterialLayout'", LinearLayout.class);
    target.wallMaterialCTV = Utils.findRequiredViewAsType(source, R.id.wall_material_ctv, "field 'wallMaterialCTV'", AutoCompleteTextView.class);
    view = Utils.findRequiredView(source, R.id.show_type_img_btn, "field 'showImageBtn' and method 'onShowTypeImageBtnClicked'");
    // Cast to ImageView, so the layout may declare any ImageView subclass for this id.
    target.showImageBtn = Utils.castView(view, R.id.show_type_img_btn, "field 'showImageBtn'", ImageView.class);
    showImageBtnClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowTypeImageBtnClicked(p0);
      }
    });
    target.symbolLayout = Utils.findRequiredViewAsType(source, R.id.custom_object_symbol_layout, "field 'symbolLayout'", LinearLayout.class);
    target.symbolSpinner = Utils.findRequiredViewAsType(source, R.id.symbol_spinner, "field 'symbolSpinner'", Spinner.class);
    target.property1TV = Utils.findRequiredViewAsType(source, R.id.property1_tv, "field 'property1TV'", TextView.class);
    target.property1ET = Utils.findRequiredViewAsType(source, R.id.property1_et, "field 'property1ET'", EditText.class);
    target.property1LaserIV = Utils.findRequiredViewAsType(source, R.id.property1_laser_icon, "field 'property1LaserIV'", ImageView.class);
    target.property2TV = Utils.findRequiredViewAsType(source, R.id.property2_tv, "field 'property2TV'", TextView.class);
    target.property2ET = Utils.findRequiredViewAsType(source, R.id.property2_et, "field 'property2ET'", EditText.class);
    target.property2LaserIV = Utils.findRequiredViewAsType(source, R.id.property2_laser_icon, "field 'property2LaserIV'", ImageView.class);
    target.property3TV = Utils.findRequiredViewAsType(source, R.id.property3_tv, "field 'property3TV'", TextView.class);
    target.property3ET = Utils.findRequiredViewAsType(source, R.id.property3_et, "field 'property3ET'", EditText.class);
    target.property3LaserIV = Utils.findRequiredViewAsType(source, R.id.property3_laser_icon, "field 'property3LaserIV'", ImageView.class);
    // Only a handler is bound to this id, so the view is never cast and the fragment gets no field
    // for it.
    view = Utils.findRequiredView(source, R.id.wall_material_dropdown_btn, "method 'onWallMaterialDropdownBtnClicked'");
    wallMaterialDropdownBtnClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWallMaterialDropdownBtnClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.remove_type_btn, "method 'onRemoveTypeBtnClicked'");
    removeTypeBtnClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoveTypeBtnClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.new_type_btn, "method 'onNewTypeBtnClicked'");
    newTypeBtnClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNewTypeBtnClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.close_type_btn, "method 'onCloseTypeBtnClicked'");
    closeTypeBtnClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseTypeBtnClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.save_type_btn, "method 'onSaveTypeBtnClicked'");
    saveTypeBtnClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveTypeBtnClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.add_type_img_btn, "method 'onAddTypeImageBtnClicked'");
    addTypeImageBtnClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddTypeImageBtnClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ElementPropertiesFragment target = this.target;
    // A second unbind() call reaches this check after target was nulled by the first call, so it
    // throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field is nulled so the fragment no longer references the bound views.
    target.typeCTV = null;
    target.typeDropdownBtn = null;
    target.descriptionET = null;
    target.lengthTV = null;
    target.lengthET = null;
    target.lengthLaserIV = null;
    target.propertySpinnerTV = null;
    target.propertySpinner = null;
    target.wallMaterialLayout = null;
    target.wallMaterialCTV = null;
    target.showImageBtn = null;
    target.symbolLayout = null;
    target.symbolSpinner = null;
    target.property1TV = null;
    target.property1ET = null;
    target.property1LaserIV = null;
    target.property2TV = null;
    target.property2ET = null;
    target.property2LaserIV = null;
    target.property3TV = null;
    target.property3ET = null;
    target.property3LaserIV = null;

    // Each listener is detached before the reference is dropped. Every anonymous listener captures
    // target, so leaving it set would keep the fragment reachable from the view.
    typeDropdownBtnClickView.setOnClickListener(null);
    typeDropdownBtnClickView = null;
    showImageBtnClickView.setOnClickListener(null);
    showImageBtnClickView = null;
    wallMaterialDropdownBtnClickView.setOnClickListener(null);
    wallMaterialDropdownBtnClickView = null;
    removeTypeBtnClickView.setOnClickListener(null);
    removeTypeBtnClickView = null;
    newTypeBtnClickView.setOnClickListener(null);
    newTypeBtnClickView = null;
    closeTypeBtnClickView.setOnClickListener(null);
    closeTypeBtnClickView = null;
    saveTypeBtnClickView.setOnClickListener(null);
    saveTypeBtnClickView = null;
    addTypeImageBtnClickView.setOnClickListener(null);
    addTypeImageBtnClickView = null;
  }
}
