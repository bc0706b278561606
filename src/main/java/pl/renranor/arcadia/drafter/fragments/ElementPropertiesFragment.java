/*
 * Shows a framed dialog for editing the properties of one drawing element (wall, door, hole,
 * window or custom object), with a saved-type name, a description, measurements and a photo. The
 * host sets the type name, properties, draw-element list and initialized pair before the dialog
 * starts. onStart then hides every optional row, attaches listeners and fills only the rows the
 * element type uses. getCurrentElementProperties reads the widgets back into a new
 * ElementProperties, which the save, update and dismiss paths compare against ElementTypeCache.
 * Photo capture stores the current state in ArgumentCache before the camera launches and reads it
 * back in the result callback. Photos are deleted only when no draw element, saved type or
 * initialized element still refers to them.
 */
package pl.renranor.arcadia.drafter.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pl.renranor.arcadia.drafter.ArgumentCache;
import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.adapters.SymbolApdater;
import pl.renranor.arcadia.drafter.adapters.SymbolItem;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.global.Constants.AppDirectory;
import pl.renranor.arcadia.drafter.global.Constants.DrawElementType;
import pl.renranor.arcadia.drafter.global.ElementTypeCache;
import pl.renranor.arcadia.drafter.global.UserPreferenceCache;
import pl.renranor.arcadia.drafter.model.DrawElement;
import pl.renranor.arcadia.drafter.model.ElementProperties;
import pl.renranor.arcadia.drafter.surface.Point2I;
import pl.renranor.arcadia.drafter.utility.BitmapUtil;
import pl.renranor.arcadia.drafter.utility.FileUtil;
import pl.renranor.arcadia.drafter.utility.MathUtil;
import pl.renranor.arcadia.drafter.utility.Pair;
import pl.renranor.arcadia.drafter.utility.ScopedStorageUtil;
import pl.renranor.arcadia.drafter.utility.WindowUtil;

import timber.log.Timber;

/**
 * The host must implement OnFragmentInteractionListener, or onAttach throws. Window position and
 * size travel in the arguments bundle, so they survive recreation of the fragment.
 */
public class ElementPropertiesFragment extends DialogFragment
{
    //region Constructor
    public ElementPropertiesFragment() { }

    /**
     * Places the dialog below the action bar with a margin on each side and makes it fill the
     * screen width. For example, on a 1080 x 1920 display with a 40 px horizontal dimension, a 30
     * px vertical dimension and a 168 px action bar, the position is (40, 198) and the size is
     * (1000, 1524).
     */
    public static ElementPropertiesFragment newInstance(Context context, OnFragmentInteractionListener listener)
    {
        Timber.w("Initializing element properties fragment");
        // Despite the variable names, the x offset and the width use the horizontal-margin
        // dimension, and the y offset uses the vertical-margin dimension.
        int vert_marg = (int)context.getResources().getDimension(R.dimen.element_properties_fragment_horizontal_margin);
        int hor_marg  = (int)context.getResources().getDimension(R.dimen.element_properties_fragment_vertical_margin);
        int tb_height = WindowUtil.getActionBarHeight(context);
        Point2I pos = new Point2I(vert_marg, hor_marg + tb_height);

        Point2I size;
        // This uses the listener argument, because the fragment's own listener field is only set
        // later, in onAttach.
        DisplayMetrics metrics = listener.getDisplayMetrics();
        if (metrics != null)
        {
            int w = metrics.widthPixels - 2*vert_marg;
            Timber.i("Element properties fragment: widths: %d %d", metrics.widthPixels, vert_marg);


            // The vertical margin and the action bar height are subtracted at both the top and the
            // bottom, so the height is symmetric around the offset area.
            int h = metrics.heightPixels - 2*(hor_marg + tb_height);
            Timber.i("Element properties fragment: heights: %d %d %d", metrics.heightPixels, h, tb_height);
            size = new Point2I(w,h);
        }
        else
        {
            Timber.e("Display metrics is null");
            // Without display metrics, fixed fallback dimensions from Constants keep the dialog
            // usable.
            size = new Point2I(Constants.fragmentFallbackWidth, Constants.fragmentFallbackHeight);
        }
        return newInstancePositions(pos, size);
    }

    /**
     * Packs the position and size into the arguments bundle, where onCreateView and initLayout
     * read them back.
     */
    private static ElementPropertiesFragment newInstancePositions(Point2I pos, Point2I size)
    {
        ElementPropertiesFragment fragment = new ElementPropertiesFragment();
        Bundle args = new Bundle();
        args.putParcelable(Constants.dialogScrPositionMsg, pos);
        args.putParcelable(Constants.dialogScrSizeMsg, size);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The camera launcher is registered here because the Activity Result API requires registration
     * before the fragment reaches STARTED. Registering it later, for example in a click handler,
     * throws at runtime.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, this.getTheme());

        mCameraIntent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
        {
            @Override
            public void onActivityResult(ActivityResult result)
            {
                // From Android 10 the photo lives in MediaStore and is handled by URI and display
                // name. Older versions work with plain files in the app's Pictures directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    handleImageCaptureQ_plus(result);
                else
                    handleImageCapture(result.getResultCode());
            }
        });
    }
    //endregion

    //region Attributes

    private OnFragmentInteractionListener listener;

    //region View widgets
    @BindView(R.id.typeComboTV)           AutoCompleteTextView typeCTV;
    /**
     * Its measured width is subtracted when the width of the value fields is computed in
     * setElemWidthRelativeToPropertyLabel.
     */
    @BindView(R.id.selectWallImgIV)       ImageButton typeDropdownBtn;

    @BindView(R.id.lengthTV)              TextView lengthTV;
    @BindView(R.id.lengthET)              EditText lengthET;
    /**
     * Each laser icon sits beside its field and is shown only while that field has focus and
     * Bluetooth is connected. This is the field insertMeasurement writes into.
     */
    @BindView(R.id.lengthIV)              ImageView lengthLaserIV;

    @BindView(R.id.showImageBtn)          ImageView showImageBtn;
    @BindView(R.id.descriptionET)         EditText descriptionET;

    //spinner property
    @BindView(R.id.propertySpinnerTV)     TextView propertySpinnerTV;
    @BindView(R.id.propertySpinner)       Spinner propertySpinner;
    @BindView(R.id.symbolSpinner)         Spinner symbolSpinner;

    @BindView(R.id.wallMaterialLayout)    LinearLayout wallMaterialLayout;
    @BindView(R.id.wallMaterialCTV)       AutoCompleteTextView wallMaterialCTV;

    @BindView(R.id.symbolLayout)         LinearLayout symbolLayout;

    @BindView(R.id.property1TV)           TextView property1TV;
    @BindView(R.id.property1ET)           EditText property1ET;
    @BindView(R.id.property1IV)           ImageView property1LaserIV;

    @BindView(R.id.property2TV)           TextView property2TV;
    @BindView(R.id.property2ET)           EditText property2ET;
    @BindView(R.id.property2IV)           ImageView property2LaserIV;

    @BindView(R.id.property3TV)           TextView property3TV;
    @BindView(R.id.property3ET)           EditText property3ET;
    @BindView(R.id.property3IV)           ImageView property3LaserIV;

    //endregion

    private View rootView;
    /**
     * The watcher is kept so that a later onStart can remove it before adding a new one.
     */
    private TextWatcher typeTextWatcher;
    /**
     * The image path as currently edited. getCurrentElementProperties copies it into the result,
     * so it overrides elementProperties.imgPath until it is saved.
     */
    private String propsImgPath = "";
    /**
     * The edit state returned by getCurrentElementProperties. It is kept in step with
     * elementProperties.objectState wherever the state changes.
     */
    private DrawElement.ObjectState objectState = DrawElement.ObjectState.newInstance;
    private int selectedElementIndex = Constants.noIndexSelected;
    /**
     * The element as it was when the dialog was opened for it. Its elem2 image path lets photo
     * cleanup treat a single use by this element as "not shared".
     */
    private Pair<String, ElementProperties> property_name_Pair = null;
    /**
     * The drawing's elements, counted by getPathsNumber to decide whether an image file is still
     * referenced. When no list has been supplied it stays empty, which counts every path as
     * unused.
     */
    private List<DrawElement> drawElements = new ArrayList<>();
    private boolean isBackgroundFreezeHeavy = false;
    /**
     * The dialog size from the arguments, read in onCreateView. Its x value limits the width of
     * the value fields.
     */
    private Point2I size = null;
    /**
     * The type name shown when the fields are filled. It is set by the host through setTypeName,
     * or restored from ArgumentCache after a photo capture.
     */
    private  String typeName;

    /**
     * The properties being edited. initFieldValues and onDismiss use it directly, so it must be
     * set through setElementProperties before the dialog is shown.
     */
    private ElementProperties elementProperties;

    ActivityResultLauncher<Intent> mCameraIntent;


    //endregion

    //region Lifecycle
    @SuppressLint("ClickableViewAccessibility")
    @Override @NonNull
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // ButterKnife binding must come right after inflation. Every BindView field used later,
        // including those in onStart, is null until this call.
        View root = inflater.inflate(R.layout.fragment_element_properties, container, false);

        ButterKnife.bind(this, root);

        size = (getArguments() != null) ? (Point2I)getArguments().getParcelable(Constants.dialogScrSizeMsg) : null;


        Dialog dialog = getDialog();
        if (dialog == null)
        {
            Timber.e("No dialog");
            return root;
        }
        // Tapping outside the dialog cancels it, which leads to onDismiss and its save, update or
        // cleanup logic.
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        if (window == null)
        {
            Timber.e("No window");
            return root;
        }

        // The style is applied before the layout because initStyle sets the window background that
        // the positioned layout is drawn on.
        initStyle(window);
        initLayout(window, root);


        // Clearing FLAG_NOT_TOUCH_MODAL makes the window take touches outside its bounds, which
        // the cancel-on-touch-outside behaviour above depends on.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
         if (window != null) window.getAttributes().windowAnimations = R.style.DialogAnimation;

        rootView = root;
        return root;
    }

    /**
     * The order matters. Every optional row is hidden first, so the type-specific setter run by
     * initFieldValues shows only its own rows. This also runs again when the dialog returns from
     * the camera activity.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        clearFieldVisibility();
        initFieldEventListeners();
        initFieldValues(true);
    }

    /**
     * Decides what happens to the edited values when the dialog closes, before the host activity
     * is told. A saved type whose values are unchanged marks the element typeDefined. A saved type
     * with changed values asks, through tryUpdateType, whether to overwrite it. An unsaved name
     * marks the element newInstance. It also releases its photo, unless the dialog was opened for
     * a selected element.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (ElementTypeCache.getInstance().typeNameExists(getCurrentTypeName(), elementProperties.elementType))
        {
            ElementProperties type_props = ElementTypeCache.getInstance().getElementPropertiesForTypeName(getCurrentTypeName(), elementProperties.elementType);
            if (getCurrentElementProperties().equals(type_props))
            {
                elementProperties.objectState = DrawElement.ObjectState.typeDefined;
                objectState = elementProperties.objectState;
            }
            else tryUpdateType(getCurrentElementProperties(), getCurrentTypeName(), true);
        }
        else{
            // Only a photo taken for a new, unsaved element is discarded here. tryRemoveFile still
            // keeps it if a saved type or another element refers to it.
            if(!ArgumentCache.getInstance().IsForSelectedElement())
                tryRemoveFile(getContext(), elementProperties.imgPath);
            elementProperties.objectState = DrawElement.ObjectState.newInstance;
            objectState = elementProperties.objectState;
        }
        super.onDismiss(dialog);

        Timber.w("Element properties fragment being dismissed");

        FragmentActivity parent = getActivity();
        // The host activity is told about the dismissal only if it implements
        // DialogInterface.OnDismissListener. Any other activity is skipped with a warning.
        if (!(parent instanceof DialogInterface.OnDismissListener))
        {
            Timber.w("Bad activity listener");
            return;
        }

        ((DialogInterface.OnDismissListener)parent).onDismiss(dialog);
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        // The listener supplies display metrics, Bluetooth state and type removal, so attaching to
        // a host without it fails at once instead of later with a null listener.
        if (!(context instanceof OnFragmentInteractionListener))
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");

        listener = (OnFragmentInteractionListener)context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the reference avoids holding the detached activity. Focus handlers read
        // listener, so they must not fire after detach.
        listener = null;
    }
    //endregion

    //region Initializers

    private void initStyle(Window window)
    {
        if (getContext() == null)
        {
            Timber.e("Context is null");
            return;
        }

        Drawable background = null;
        if (isBackgroundFreezeHeavy)
        {
            background = ContextCompat.getDrawable(getContext(), R.drawable.shape_accent_background_heavy_freeze);
            Timber.i("Loaded heavy freeze background");
        }
        else
        {
            background = ContextCompat.getDrawable(getContext(), R.drawable.shape_accent_background);
            Timber.i("Loaded light freeze background");
        }

        window.setBackgroundDrawable(background);
        Timber.i("Initialized style");
    }

    /**
     * Moves the window to the offset from the arguments and fixes the width of the main grid to
     * the stored size. The height wraps its content, so the stored height is not applied here.
     */
    private void initLayout(Window window, View root)
    {
        if (getArguments() == null)
        {
            Timber.e("Failed to init layout, no args");
            return;
        }

        Point2I position = getArguments().getParcelable(Constants.dialogScrPositionMsg);
        Point2I size     = getArguments().getParcelable(Constants.dialogScrSizeMsg);

        if (position == null || size == null)
        {
            Timber.e("Bad args");
            return;
        }

        // START|TOP gravity makes params.x and params.y offsets from the top-left corner instead
        // of from the centre.
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();

        Timber.i("Dialog position = %s", position);

        params.x = position.x;
        params.y = position.y;
        window.setAttributes(params);

        GridLayout layout = (GridLayout)root.findViewById(R.id.element_properties_main_layout);
        ViewGroup.LayoutParams layout_params = layout.getLayoutParams();

        Timber.i("Dialog size = %s", size);

        layout_params.width  = size.x;
        layout_params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(layout_params);

    }

    public void setBackgroundFreezeHeavy(boolean isBackgroundFreezeHeavy) { this.isBackgroundFreezeHeavy = isBackgroundFreezeHeavy; }

    /**
     * Only the optional rows are hidden. The type, description and image rows, and the property1
     * label and field, stay as the layout defines them.
     */
    private void clearFieldVisibility()
    {
        lengthTV.setVisibility(View.GONE);
        lengthET.setVisibility(View.GONE);
        lengthLaserIV.setVisibility(View.GONE);

        propertySpinnerTV.setVisibility(View.GONE);
        propertySpinner.setVisibility(View.GONE);

        wallMaterialLayout.setVisibility(View.GONE);

        property1LaserIV.setVisibility(View.GONE);

        property2TV.setVisibility(View.GONE);
        property2ET.setVisibility(View.GONE);
        property2LaserIV.setVisibility(View.GONE);

        property3TV.setVisibility(View.GONE);
        property3ET.setVisibility(View.GONE);
        property3LaserIV.setVisibility(View.GONE);
    }

    /**
     * Needs rootView from onCreateView, because the editor-action handler uses it to reach the
     * input method manager and the window token.
     */
    private void initFieldEventListeners()
    {
        if (rootView == null)
        {
            Timber.e("Bad root view");
            return;
        }

        initETListeners(lengthET, lengthLaserIV);

        initETListeners(property1ET, property1LaserIV);
        initETListeners(property2ET, property2LaserIV);
        initETListeners(property3ET, property3LaserIV);

        // onStart runs again after a stop, as on return from the camera, so the earlier watcher goes
        typeCTV.removeTextChangedListener(typeTextWatcher);
        typeCTV.addTextChangedListener(typeTextWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // This fires for every keystroke and for every programmatic setText, including the
                // reset to an empty string done by the dropdown button.
                String inputText = s.toString();
                Timber.d("Type text changed: \"%s\"",  inputText);

                boolean isSystemAction = ArgumentCache.getInstance().isSystemAction();
                // A change made while the fragment is not added, or while ArgumentCache reports a
                // system action, does not load a type. The SetEditActionType(false) call is made
                // before returning.
                if (!isAdded() || isSystemAction)
                {
                    ArgumentCache.getInstance().SetEditActionType(false);
                    return;
                }

                handleTypeTextChanged(inputText, elementProperties.elementType);
            }
        });
    }

    /**
     * Connects a numeric field to its laser icon and closes the keyboard when the field is
     * confirmed, so a measurement can be sent into whichever field has focus.
     */
    private void initETListeners(final EditText property_et, final ImageView property_iv)
    {
        property_et.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Moving the caret to the end makes a newly inserted measurement or keyboard input
                // append after the existing digits.
                if (hasFocus)
                    property_et.setSelection(property_et.getText().length());

                // The icon becomes INVISIBLE, not GONE, so showing or hiding it does not shift the
                // row layout.
                if (hasFocus && listener.isBluetoothConnected()) property_iv.setVisibility(View.VISIBLE);
                else property_iv.setVisibility(View.INVISIBLE);
            }
        });

        property_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Soft keyboard actions other than "done" come without a key event
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    {
                        property_et.clearFocus();
                        InputMethodManager imm = (InputMethodManager)rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                        {
                            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                            Timber.i("Hid the soft keyboard");
                        }
                        else Timber.e("Failed to hide the soft keyboard");
                        // Returning true consumes the action, so the default behaviour of moving
                        // to the next field does not also run.
                        return true;
                    }
                    return false;
                }
            });
    }

    /**
     * Fills the widgets from elementProperties and typeName, and dispatches to the type-specific
     * setter that shows the needed rows. Passing false leaves the type text and its suggestions
     * untouched. That matters when called from the type watcher, because setting the text again
     * would fire the watcher once more.
     */
    private void initFieldValues(boolean init_type_field)
    {
        if (typeName == null || elementProperties == null)
        {
            Timber.e("Failed to init fields, no type name/element properties");
            return;
        }

        if (getContext() == null)
        {
            Timber.e("Failed to init fields, no context");
            return;
        }

        Timber.i("Initializing field values for: %s (properties = %s)", elementProperties.elementType, elementProperties);



        // The image path and state are copied into the editing fields first, so later reads by
        // getCurrentElementProperties start from the stored values.
        propsImgPath = elementProperties.imgPath;
        objectState  = elementProperties.objectState;

        if (init_type_field)
        {
            typeCTV.setText(typeName);
            initTypeSelector(elementProperties.elementType);
        }


        descriptionET.setText(elementProperties.description);

        // This may clear elementProperties.imgPath and propsImgPath when the image can no longer
        // be found.
        setTypeImgBtnImage();

        switch (elementProperties.elementType)
        {
        case Wall: setWallPropertiesFields(elementProperties); break;
        case Door: setDoorPropertiesFields(elementProperties); break;
        case Hole: setHolePropertiesFields(elementProperties); break;
        case Window: setWindowPropertiesFields(elementProperties); break;
        case CustomObject: setCustomObjectPropertiesFields(elementProperties); break;
        default: Timber.e("Bad element type (set fields)"); break;
        }
    }

    //region Type names

    private void initTypeSelector(DrawElementType type)
    {
        // Only the names saved for the same element type are offered, so a door cannot pick up a
        // wall type.
        String[] names;
        switch (type)
        {
        case Wall: names = ElementTypeCache.getInstance().getWallTypeNames(); break;
        case Door: names = ElementTypeCache.getInstance().getDoorTypeNames(); break;
        case Hole: names = ElementTypeCache.getInstance().getHoleTypeNames(); break;
        case Window: names = ElementTypeCache.getInstance().getWindowTypeNames(); break;
        case CustomObject: names = ElementTypeCache.getInstance().getCustomObjectTypeNames(); break;
        default:
            Timber.e("Bad element type (type selector)");
            return;
        }

        // The names are sorted in natural String order, so uppercase names come before lowercase
        // ones.
        Arrays.sort(names);

        if (getContext() != null)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.auto_complete_item, names);
            typeCTV.setAdapter(adapter);
        }

        typeCTV.setDropDownBackgroundResource(R.drawable.shape_dropdown_background);
    }
    //endregion

    //region Initialize widgets with values
    private void setWallPropertiesFields(ElementProperties props)
    {
        if (getContext() != null)
        {
            propertySpinnerTV.setText(getContext().getString(R.string.wall_material_label));
            propertySpinnerTV.setVisibility(View.VISIBLE);
        }
        wallMaterialLayout.setVisibility(View.VISIBLE);

        final String[] wall_materials = getResources().getStringArray(R.array.wall_material_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.auto_complete_item, wall_materials);
        wallMaterialCTV.setAdapter(adapter);
        wallMaterialCTV.setDropDownBackgroundResource(R.drawable.shape_dropdown_background);
        wallMaterialCTV.setText(props.material);


        //Element properties:

        property1TV.setVisibility(View.VISIBLE);
        if (props.property1 != -1 ) property1ET.setText(String.valueOf(props.property1));
        else  property1ET.setText("");
        Timber.d("Set property1 thickness value (wall) = %f", props.property1);
        property1ET.setVisibility(View.VISIBLE);
        property1LaserIV.setVisibility(View.INVISIBLE);

        property2TV.setVisibility(View.VISIBLE);
        if (props.property2 != -1 )
        {
            property2ET.setText(String.valueOf(props.property2));
            Timber.d("Set property2 height value (wall) = %f", props.property2);
        }
        else property2ET.setText("");
        property2ET.setVisibility(View.VISIBLE);
        property2LaserIV.setVisibility(View.INVISIBLE);


        // IME options chain the keyboard: Next moves from property1 to property2, and Done on
        // property2 triggers the handler that hides the keyboard.
        property1ET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        property2ET.setImeOptions(EditorInfo.IME_ACTION_DONE);

        Locale systemLocale = Locale.getDefault();
        String curLang = systemLocale.getLanguage();
        Locale pl_locale = new Locale(Constants.polishLocaleCode);
        String pl_lang = pl_locale.getLanguage();
        // When the system language is Polish, the width of the property2 label is the reference
        // for resizing the fields. Otherwise the property1 label is used.
        if (curLang.equals(pl_lang))
        {
            // Posting defers the measurement until after layout. Before that the label width is 0,
            // which setElemWidthRelativeToPropertyLabel rejects.
            property2TV.post(new Runnable() { public void run() { setElemWidthRelativeToPropertyLabel(property2TV); } });
        }
        else property1TV.post(new Runnable() { public void run() { setElemWidthRelativeToPropertyLabel(property1TV); } });
    }

    /**
     * Doors use the length row as the width, a spinner for the opening direction, and property1
     * and property2. The length is rounded to the measurement precision before display, and a
     * length equal to Constants.noLength is shown as empty.
     */
    private void setDoorPropertiesFields(ElementProperties props)
    {
        lengthTV.setVisibility(View.VISIBLE);
        lengthTV.setText(R.string.width_m);
        lengthET.setVisibility(View.VISIBLE);
        lengthLaserIV.setVisibility(View.INVISIBLE);
        if (props.length != Constants.noLength)
        {
            float roundedLength = MathUtil.roundFloat(props.length, Constants.nRoundingPlacesForMeasurement);
            lengthET.setText(String.valueOf(roundedLength));
        }
        else lengthET.setText("");

        if (getContext() != null)
        {
            propertySpinnerTV.setText(getContext().getString(R.string.door_opening_label));
            propertySpinnerTV.setVisibility(View.VISIBLE);
        }

        final String[] openings = getResources().getStringArray(R.array.door_opening_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, openings);
        propertySpinner.setAdapter(adapter);

        // An out-of-range or negative stored index leaves the spinner on its first entry.
        // getCurrentElementProperties then reads that entry back as index 0.
        if (props.listIndex >= 0 && props.listIndex < openings.length)
        {
            propertySpinner.setSelection(props.listIndex);
            Timber.d("Set property spinner index (door) = %d", props.listIndex);
        }
        propertySpinner.setVisibility(View.VISIBLE);


        //Element properties:

        property1TV.setVisibility(View.VISIBLE);
        if (props.property1 != -1 )
        {
            property1ET.setText(String.valueOf(props.property1));
            Timber.d("Set property1 thickness value (door) = %f", props.property1);
        }
        else  property1ET.setText("");
        property1ET.setVisibility(View.VISIBLE);
        property1LaserIV.setVisibility(View.INVISIBLE);

        property2TV.setVisibility(View.VISIBLE);
        if (props.property2 != -1 )
        {
            property2ET.setText(String.valueOf(props.property2));
            Timber.d("Set property2 height value (door) = %f", props.property2);
        }
        else property2ET.setText("");
        property2ET.setVisibility(View.VISIBLE);
        property2LaserIV.setVisibility(View.INVISIBLE);


        property1ET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        property2ET.setImeOptions(EditorInfo.IME_ACTION_DONE);

        Locale systemLocale = Locale.getDefault();
        String curLang = systemLocale.getLanguage();
        Locale pl_locale = new Locale(Constants.polishLocaleCode);
        String pl_lang = pl_locale.getLanguage();
        if (curLang.equals(pl_lang))
        {
            property2TV.post(new Runnable() { public void run() { setElemWidthRelativeToPropertyLabel(property2TV); } });
        }
        else property1TV.post(new Runnable() { public void run() { setElemWidthRelativeToPropertyLabel(property1TV); } });
    }

    /**
     * Holes use the width row plus three property fields, with property3 holding the height from
     * the surface. There is no spinner or material row.
     */
    private void setHolePropertiesFields(ElementProperties props)
    {
        lengthTV.setVisibility(View.VISIBLE);
        lengthTV.setText(R.string.width_m);
        lengthET.setVisibility(View.VISIBLE);
        lengthLaserIV.setVisibility(View.INVISIBLE);
        if (props.length != Constants.noLength)
        {
            float roundedLength = MathUtil.roundFloat(props.length, Constants.nRoundingPlacesForMeasurement);
            lengthET.setText(String.valueOf(roundedLength));
        }
        else lengthET.setText("");


        //Element properties:

        property1TV.setVisibility(View.VISIBLE);
        if (props.property1 != -1 )
        {
            property1ET.setText(String.valueOf(props.property1));
            Timber.d("Set property1 thickness value (hole) = %f", props.property1);
        }
        else  property1ET.setText("");
        property1ET.setVisibility(View.VISIBLE);
        property1LaserIV.setVisibility(View.INVISIBLE);

        property2TV.setVisibility(View.VISIBLE);
        if (props.property2 != -1 )
        {
            property2ET.setText(String.valueOf(props.property2));
            Timber.d("Set property2 height value (hole) = %f", props.property2);
        }
        else property2ET.setText("");
        property2ET.setVisibility(View.VISIBLE);
        property2LaserIV.setVisibility(View.INVISIBLE);

        property3TV.setVisibility(View.VISIBLE);
        if (props.property3 != -1 )
        {
            property3ET.setText(String.valueOf(props.property3));
            Timber.d("Set property3 height from surf value (hole) = %f", props.property3);
        }
        else property3ET.setText("");
        property3ET.setVisibility(View.VISIBLE);
        property3LaserIV.setVisibility(View.INVISIBLE);


        property1ET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        property2ET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        property3ET.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // With three rows shown, the property3 label is the width reference regardless of
        // language.
        property3TV.post(new Runnable() { public void run() { setElemWidthRelativeToPropertyLabel(property3TV); } });
    }

    /**
     * Windows show the same rows as holes: the width row plus property1 to property3. There is no
     * spinner or material row.
     */
    private void setWindowPropertiesFields(ElementProperties props)
    {
        lengthTV.setVisibility(View.VISIBLE);
        lengthTV.setText(R.string.width_m);
        lengthET.setVisibility(View.VISIBLE);
        lengthLaserIV.setVisibility(View.INVISIBLE);
        if (props.length != Constants.noLength)
        {
            float roundedLength = MathUtil.roundFloat(props.length, Constants.nRoundingPlacesForMeasurement);
            lengthET.setText(String.valueOf(roundedLength));
        }
        else lengthET.setText("");


        //Element properties:

        property1TV.setVisibility(View.VISIBLE);
        if (props.property1 != -1 )
        {
            property1ET.setText(String.valueOf(props.property1));
            Timber.d("Set property1 thickness value (window) = %f", props.property1);
        }
        else  property1ET.setText("");
        property1ET.setVisibility(View.VISIBLE);
        property1LaserIV.setVisibility(View.INVISIBLE);

        property2TV.setVisibility(View.VISIBLE);
        if (props.property2 != -1 )
        {
            property2ET.setText(String.valueOf(props.property2));
            Timber.d("Set property2 height value (window) = %f", props.property2);
        }
        else property2ET.setText("");
        property2ET.setVisibility(View.VISIBLE);
        property2LaserIV.setVisibility(View.INVISIBLE);

        property3TV.setVisibility(View.VISIBLE);
        if (props.property3 != -1 )
        {
            property3ET.setText(String.valueOf(props.property3));
            Timber.d("Set property3 height from surf value (window) = %f", props.property3);
        }
        else property3ET.setText("");
        property3ET.setVisibility(View.VISIBLE);
        property3LaserIV.setVisibility(View.INVISIBLE);

        property1ET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        property2ET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        property3ET.setImeOptions(EditorInfo.IME_ACTION_DONE);

        property3TV.post(new Runnable() { public void run() { setElemWidthRelativeToPropertyLabel(property3TV); } });
    }

    /**
     * Custom objects show a length, a symbol spinner and three properties. This setter also
     * relabels property1 as height, property2 as width and property3 as height from surface.
     */
    private void setCustomObjectPropertiesFields(ElementProperties props)
    {
        lengthTV.setVisibility(View.VISIBLE);
        lengthTV.setText(R.string.length_m);
        lengthET.setVisibility(View.VISIBLE);
        lengthLaserIV.setVisibility(View.INVISIBLE);
        if (props.length != Constants.noLength) {
            float roundedLength = MathUtil.roundFloat(props.length, Constants.nRoundingPlacesForMeasurement);
            lengthET.setText(String.valueOf(roundedLength));
        }
        else lengthET.setText("");

        symbolLayout.setVisibility(View.VISIBLE);

        // The list order (square, circle, cross, star, triangle) determines spinner positions. The
        // stored symbol is mapped to a position through the adapter.
        ArrayList<SymbolItem> spinnerList = new ArrayList<>();

        SymbolItem square = new SymbolItem(SymbolItem.SymbolEnum.Square, R.drawable.ic_custom_object_symbol_square);
        spinnerList.add(square);

        SymbolItem circle = new SymbolItem(SymbolItem.SymbolEnum.Circle, R.drawable.ic_custom_object_symbol_circle);
        spinnerList.add(circle);

        SymbolItem cross = new SymbolItem(SymbolItem.SymbolEnum.Cross, R.drawable.ic_custom_object_symbol_cross);
        spinnerList.add(cross);

        SymbolItem star = new SymbolItem(SymbolItem.SymbolEnum.Star, R.drawable.ic_custom_object_symbol_star);
        spinnerList.add(star);

        SymbolItem triangle = new SymbolItem(SymbolItem.SymbolEnum.Triangle, R.drawable.ic_custom_object_symbol_triangle);
        spinnerList.add(triangle);

        SymbolApdater symbolApdater = new SymbolApdater(getContext(),
                R.layout.spinner_image_view, R.id.symbol_image_view, spinnerList);
        symbolSpinner.setAdapter(symbolApdater);
        symbolSpinner.setVisibility(View.VISIBLE);
        symbolSpinner.setSelection(symbolApdater.getPosition(props.symbolEnum));

        propertySpinnerTV.setText(R.string.symbol);
        propertySpinnerTV.setVisibility(View.VISIBLE);

        //Element properties:

        property1TV.setVisibility(View.VISIBLE);
        property1TV.setText(R.string.height_label);
        if (props.property1 != -1 )
        {
            property1ET.setText(String.valueOf(props.property1));
            Timber.d("Set property1 heigth value (window) = %f", props.property1);
        }
        else  property1ET.setText("");
        property1ET.setVisibility(View.VISIBLE);
        property1LaserIV.setVisibility(View.INVISIBLE);

        property2TV.setVisibility(View.VISIBLE);
        property2TV.setText(R.string.width_m);
        if (props.property2 != -1 )
        {
            property2ET.setText(String.valueOf(props.property2));
            Timber.d("Set property2 height value (window) = %f", props.property2);
        }
        else property2ET.setText("");
        property2ET.setVisibility(View.VISIBLE);
        property2LaserIV.setVisibility(View.INVISIBLE);

        property3TV.setVisibility(View.VISIBLE);
        property3TV.setText(R.string.height_from_surface_label);
        if (props.property3 != -1 )
        {
            property3ET.setText(String.valueOf(props.property3));
            Timber.d("Set property3 height from surf value (window) = %f", props.property3);
        }
        else property3ET.setText("");
        property3ET.setVisibility(View.VISIBLE);
        property3LaserIV.setVisibility(View.INVISIBLE);

        property1ET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        property2ET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        property3ET.setImeOptions(EditorInfo.IME_ACTION_DONE);

        property3TV.post(new Runnable() { public void run() { setElemWidthRelativeToPropertyLabel(property3TV); } });
    }

    /**
     * The available width is the dialog width minus the label width, twice the label right margin,
     * the property box left margin and the dropdown button width. It is capped at a maximum. For
     * example, 1000 - (200 + 2*16 + 24 + 96) = 648, unless the cap is smaller.
     */
    private void setElemWidthRelativeToPropertyLabel(TextView property_label)
    {
        //Dynamiczne wyliczenie rozmiaru okna w zaleznosci od rozmiaru okna oraz textu etykiety
        int property_tv_w = property_label.getWidth();
        Timber.i("Property 3 posted, width = %d, size x = %d", property_tv_w, ElementPropertiesFragment.this.size.x);
        if (property_tv_w > 0 && getContext() != null)
        {
            int label_margins_w    = (int)getContext().getResources().getDimension(R.dimen.element_properties_label_right) * 2;
            int prop_margin_w      = (int)getContext().getResources().getDimension(R.dimen.element_properties_property_box_left);
            int type_w             = typeDropdownBtn.getWidth();
            int sub_w    = property_tv_w + label_margins_w + prop_margin_w + type_w;
            int w        = size.x - sub_w;

            if (getContext() != null)
            {
                int max_w = (int)getContext().getResources().getDimension(R.dimen.max_properties_box_width);
                if (w > max_w) w = max_w;
            }

            // The type box, description, material box and property spinner all get the same
            // computed width, so their right edges line up.
            ViewGroup.LayoutParams type_combo_params = typeCTV.getLayoutParams();
            type_combo_params.width = w;
            typeCTV.setLayoutParams(type_combo_params);

            ViewGroup.LayoutParams desc_params = descriptionET.getLayoutParams();
            desc_params.width = w;
            descriptionET.setLayoutParams(desc_params);

            ViewGroup.LayoutParams wall_material_params = wallMaterialCTV.getLayoutParams();
            wall_material_params.width = w;
            wallMaterialCTV.setLayoutParams(wall_material_params);

            ViewGroup.LayoutParams prop_spinner_params = propertySpinner.getLayoutParams();
            prop_spinner_params.width = w;
            propertySpinner.setLayoutParams(prop_spinner_params);
        }
        else Timber.e("Cannot set desc. width");
    }
    //endregion

    //endregion

    //region Public commands
    public void insertMeasurement(final float measurement_mm)
    {
        final String text = (measurement_mm == Constants.noLength) ? String.valueOf(0.f) : String.valueOf(measurement_mm / 1000.f);

        // The callback can arrive after the dialog has closed. In that case nothing is written.
        if (!isAdded() || getActivity() == null) return;

        // Posting to the UI thread lets a measurement callback from another thread change the
        // views.
        getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if      (ElementPropertiesFragment.this.lengthET.hasFocus()) ElementPropertiesFragment.this.lengthET.setText(text);
                    else if (ElementPropertiesFragment.this.property1ET.hasFocus()) ElementPropertiesFragment.this.property1ET.setText(text);
                    else if (ElementPropertiesFragment.this.property2ET.hasFocus())   ElementPropertiesFragment.this.property2ET.setText(text);
                    else if (ElementPropertiesFragment.this.property3ET.hasFocus()) ElementPropertiesFragment.this.property3ET.setText(text);
                    else Timber.w("Failed to insert measurement, no text field is focused");
                }
            });
    }

    /**
     * The flag set here lets the next matching type name load that type's values in
     * handleTypeTextChanged, even when the element is not in the typeDefined state.
     */
    public void onTypeDropdownBtnClicked(View root)
    {
        Timber.i("Type dropdown button clicked");

        if (typeCTV == null)
        {
            Timber.e("Type text view is null (dropdown clicked");
            return;
        }

        ArgumentCache.getInstance().SetAfterTypeComboClick(true);


        // Setting the text to empty before showing the dropdown also fires the type watcher with
        // an empty string.
        typeCTV.setText("");
        typeCTV.showDropDown();
    }

    public void onWallMaterialDropdownBtnClicked(View root)
    {
        Timber.i("Wall material button clicked");

        if (wallMaterialCTV == null)
        {
            Timber.e("Wall material text view is null (dropdown clicked");
            return;
        }

        wallMaterialCTV.setText("");
        wallMaterialCTV.showDropDown();
    }

    /**
     * Removal is delegated to the listener and is requested only for a name saved for this element
     * type. Unsaved names produce a "not saved" toast instead.
     */
    public void onRemoveTypeBtnClicked(View root)
    {
        Timber.i("Remove type button clicked");

        if (typeCTV == null)
        {
            Timber.e("Type text view is null (dropdown clicked");
            return;
        }

        final String type_name = typeCTV.getText().toString();
        if (type_name.isEmpty())
        {
            Timber.i("Ignoring empty type name");
            return;
        }
        if( ElementTypeCache.getInstance().typeNameExists(type_name, elementProperties.elementType))
            listener.onTypeRemovedRequested(type_name, elementProperties.elementType);
        else{
            final String notsaved = getString(R.string.type_not_saved) + ": " + type_name;
            Toast.makeText(getContext(), notsaved, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts an unnamed type from empty properties of the same element type. setElementProperties
     * may release the previous image before the fields are filled again.
     */
    public void onNewTypeBtnClicked(View root)
    {
        Timber.i("New type button clicked");
        setTypeName("");
        setTypeImgBtnImage();
        ElementProperties new_props = new ElementProperties();
        new_props.elementType = elementProperties.elementType;
        setElementProperties(new_props);
        initFieldValues(true);
    }

    public void onCloseTypeBtnClicked(View root)
    {
        Timber.i("Close type button clicked");
        dismiss();
    }

    /**
     * An existing name goes through tryUpdateType, which asks before overwriting and only when the
     * values differ. A new name is added to the cache, the suggestion list is rebuilt to include
     * it, and the user is told. The primary text colour marks the name as saved.
     */
    public void onSaveTypeBtnClicked(View root)
    {
        Timber.i("Save type button clicked");

        if (typeCTV == null)
        {
            Timber.e("Type text view is null (dropdown clicked");
            return;
        }

        final String type_name = typeCTV.getText().toString();
        if (type_name.isEmpty())
        {
            Timber.i("Ignoring empty type name");
            Toast.makeText(getContext(), getString(R.string.type_name_empty), Toast.LENGTH_LONG).show();
            return;
        }

        Timber.i("Saving type: \"%s\"", type_name);
        ElementProperties tmp_props = getCurrentElementProperties();
        if (ElementTypeCache.getInstance().typeNameExists(type_name, elementProperties.elementType))
        {
            tryUpdateType(tmp_props, type_name, false);
            Timber.i("Updated type: \"%s\"", type_name);
        }
        else
        {
            // If adding fails, the method returns early, so the suggestion list and text colour
            // are left as they were.
            if (!ElementTypeCache.getInstance().addType(type_name, elementProperties.elementType, tmp_props))
            {
                Timber.e("Failed to add (save) type: %s", type_name);
                return;
            }
            initTypeSelector(elementProperties.elementType);

            final String saved = getString(R.string.type_saved) + ": " + type_name;
            Toast.makeText(getContext(), saved, Toast.LENGTH_LONG).show();

            Timber.i("Added new saved type: \"%s\"", type_name);
        }
        if (getContext() != null)
            typeCTV.setTextColor(ContextCompat.getColor( getContext(), R.color.primary_text));
    }

    /**
     * Loads a saved type's values when the typed name matches one and either the element is
     * typeDefined or the name came from the dropdown. Otherwise only the text colour changes:
     * accent for an unknown name, primary for a saved name that is not loaded.
     */
    private void handleTypeTextChanged(String inputText, DrawElementType type)
    {
        if (getContext() == null)
        {
            Timber.e("Context is null");
            return;
        }

        ElementProperties tmp_props = ElementTypeCache.getInstance().getElementPropertiesForTypeName(inputText, type);
        if (tmp_props != null &&
                (elementProperties.objectState.equals(DrawElement.ObjectState.typeDefined) || ArgumentCache.getInstance().IsAfterTypeComboClick() ))
        {
            Timber.w("Loading element properties after setting text");
            ArgumentCache.getInstance().SetAfterTypeComboClick(false);

            if (tmp_props.elementType != elementProperties.elementType)
            {
                Timber.e("Bad element properties queried: %s != %s", tmp_props.elementType, elementProperties.elementType);
                return;
            }

            // When the loaded type uses a different image, the element's previous photo is
            // released, subject to the sharing checks in tryRemoveFile.
            if (!tmp_props.imgPath.equals(elementProperties.imgPath)) tryRemoveFile(getContext(), elementProperties.imgPath);

            typeCTV.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));

            // After the type's properties are assigned, the element is marked basedOnType, so
            // later dismissal compares it with that type.
            elementProperties = tmp_props;
            elementProperties.objectState = DrawElement.ObjectState.basedOnType;
            objectState = elementProperties.objectState;
            initFieldValues(false);

            // Records the chosen name as the current type for this element type in the cache's
            // map.
            ElementTypeCache.getInstance().getCurElementTypes().put(type, inputText);
            setTypeImgBtnImage();
        }
        else
        {
            Timber.i("Type is not saved, setting color");

            if (tmp_props == null)
            {
                typeCTV.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            }
            else
            {
                typeCTV.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
            }
        }
    }

    /**
     * Called after a type has been removed elsewhere. Its image is released unless the element
     * being edited uses the same path. If the current name no longer exists, it turns the accent
     * colour and the suggestions are rebuilt.
     */
    public void refreshAfterCurrentTypeRemoved(String removed_type_path)
    {
        final String current_name = typeCTV.getText().toString();

        if (!removed_type_path.equals(elementProperties.imgPath)) tryRemoveFile(getContext(), removed_type_path);

        if (!ElementTypeCache.getInstance().typeNameExists(current_name, elementProperties.elementType))
        {
            if (getContext() != null)
                typeCTV.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            initTypeSelector(elementProperties.elementType);
        }
        else Timber.e("Current type exists, type was not removed");
    }
    //endregion

    //region Setters
    public String getCurrentTypeName() {
        return typeCTV.getText().toString();
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
        Timber.i("Set element type name: %s", typeName);
    }


    /**
     * Builds a new ElementProperties from the stored one with every widget value laid over it, so
     * the result can be compared with a saved type or stored. It does not change
     * elementProperties. Fields that a type does not show keep their stored values.
     */
    public ElementProperties getCurrentElementProperties()
    {
        ElementProperties props = new ElementProperties(elementProperties);
        props.description = descriptionET.getText().toString();
        props.length      = propertyTextToValue(lengthET.getText().toString());
        props.imgPath     = propsImgPath;
        props.objectState = objectState;


        switch (props.elementType)
        {
        case Wall:
            props.material = wallMaterialCTV.getText().toString();
            props.property1   = propertyTextToValue(property1ET.getText().toString());
            props.property2     = propertyTextToValue(property2ET.getText().toString());
            break;

        case Door:
            int propInd = propertySpinner.getSelectedItemPosition();
            // A spinner with nothing selected reports -1 (AdapterView.INVALID_POSITION), so -1 is
            // stored as "no opening chosen".
            if (propInd == -1) props.listIndex = -1;
            else props.listIndex = propInd;

            props.property1       = propertyTextToValue(property1ET.getText().toString());
            props.property2         = propertyTextToValue(property2ET.getText().toString());
            break;

        case Hole:
            props.property1       = propertyTextToValue(property1ET.getText().toString());
            props.property2         = propertyTextToValue(property2ET.getText().toString());
            props.property3     = propertyTextToValue(property3ET.getText().toString());
            break;

        case Window:
            props.property1       = propertyTextToValue(property1ET.getText().toString());
            props.property2         = propertyTextToValue(property2ET.getText().toString());
            props.property3     = propertyTextToValue(property3ET.getText().toString());
            break;

        case CustomObject:
        {
        props.property1 = propertyTextToValue(property1ET.getText().toString());
        props.property2 = propertyTextToValue(property2ET.getText().toString());
        props.property3 = propertyTextToValue(property3ET.getText().toString());
        SymbolItem item = (SymbolItem) symbolSpinner.getSelectedItem();
        props.symbolEnum = item.getType();
                break;
        }

        default: Timber.e("Bad element type (get properties)"); break;
        }
        return props;
    }

    /**
     * Before replacing the stored properties, an old image whose path differs from the new one is
     * passed to tryRemoveFile. A new ElementProperties is built from the argument, so the fragment
     * keeps its own object.
     */
    public void setElementProperties(ElementProperties elementProperties)
    {
        // No properties yet, or properties without an image, leave nothing to release.
        if (this.elementProperties == null || this.elementProperties.imgPath.isEmpty()) { }
        else if (!this.elementProperties.imgPath.equals(elementProperties.imgPath))
            tryRemoveFile(getContext(), this.elementProperties.imgPath);

        this.elementProperties = new ElementProperties(elementProperties);

        Timber.i("Set element properties: %s", elementProperties);
    }

    /**
     * Parses with US number format, so the decimal separator is a dot on every device. An empty,
     * unparsable or negative input gives -1, the marker the field setters show as empty. For
     * example, "2.5" gives 2.5, "abc" gives -1 and "-3" gives -1.
     */
    private float propertyTextToValue(String text)
    {
        DecimalFormat format = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
        if (text.isEmpty()) return -1;

        float val;
        try
        {
            // NumberFormat.parse reads from the start and stops at the first character it cannot
            // use, so "2.5m" still gives 2.5.
            val = format.parse(text).floatValue();
        }
        catch (ParseException e)
        {
            Timber.e(e, "Failed to parse float");
            return -1f;
        }

        if (val >= 0.f) return val;
        return -1.f;
    }

    //endregion

    //region Photo and type image button handlers

    private void handleShowPhotoRequest()
    {
        //popup
        Dialog settingsDialog = new Dialog(getContext());
        settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = settingsDialog.getWindow();
        if (window == null)
        {
            Timber.e("Dialog has no window");
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView fullImage = new ImageView(getContext());

        Uri imageFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            imageFile = ScopedStorageUtil.findImageFile(getContext(), getCurrentElementProperties().imgPath);
        else {
            File file = new File(this.propsImgPath);
            if (!file.exists())
                return;
            imageFile = FileProvider.getUriForFile(getContext(), Constants.fileProviderAuthority, file);
        }
        fullImage.setImageURI(imageFile);

        // The layout parameters (-1, -1) are MATCH_PARENT in both directions.
        settingsDialog.addContentView(fullImage, new RelativeLayout.LayoutParams(-1,-1));
        settingsDialog.show();
    }

    /**
     * Prepares where the camera will write the photo and caches that location per element type in
     * ArgumentCache for the result handler. On older versions the camera receives a FileProvider
     * content URI, but the cache keeps the file URI, whose last segment
     * getFileFromArgumentCacheUri uses to rebuild the path.
     */
    private void handleImageCaptureRequest(String typeName)
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri tmp_photo_uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            tmp_photo_uri = ScopedStorageUtil.createNewImageFile(getContext(), typeName, true);
            ArgumentCache.getInstance().SetTemporaryPhotoUri(tmp_photo_uri, getCurrentElementProperties().elementType);
        }
        else
        {
            File photoFile = FileUtil.getNewTmpPhotoFile(typeName, getContext());
            if (photoFile == null)
            {
                Timber.e("Failed to create photo file");
                return;
            }

            tmp_photo_uri = FileProvider.getUriForFile(getContext(), Constants.fileProviderAuthority, photoFile);
            Timber.i("Requesting image capture with provider uri: %s", tmp_photo_uri);

            Uri photo_uri = Uri.fromFile(photoFile);
            if (photo_uri == null)
            {
                Timber.e("Photo uri is null");
                return;
            }
            ArgumentCache.getInstance().SetTemporaryPhotoUri(photo_uri, getCurrentElementProperties().elementType);
            Timber.i("Cached new photo uri: %s", photo_uri);
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                tmp_photo_uri);
        try
        {
            // These flags are set before launching because the fragment may stop while the camera
            // runs. The result handlers and the next onStart read them back from the shared
            // caches.
            ArgumentCache.getInstance().SetElementPropertiesSet(true);
            ArgumentCache.getInstance().SetAfterTypeComboClick(false);
            UserPreferenceCache.isAfterPhotoCapture = true;
            mCameraIntent.launch(cameraIntent);
        }
        catch (Exception e)
        {
            Timber.w(e, "Failed to start image capture activity (probably permission denial)");
            Toast.makeText(getContext(), getString(R.string.photo_capture_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The required permissions depend on the API level: media images and camera from Android 13,
     * read storage and camera from Android 10, camera and write storage below that. Missing
     * permissions end with a toast. No permission request is made here.
     */
    public void onAddTypeImageBtnClicked(View root)
    {
        Timber.i("Add type image type button clicked");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(getContext(), getString(R.string.photo_capture_failed), Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(getContext(), getString(R.string.photo_capture_failed), Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(getContext(), getString(R.string.photo_capture_failed), Toast.LENGTH_LONG).show();
            return;
        }


        // The current edits and type name are stored in ArgumentCache because the capture result
        // handlers replace elementProperties and typeName with these stored values.
        ArgumentCache.getInstance().SetElementProperty(getCurrentElementProperties());
        ArgumentCache.getInstance().SetTmpTypeName(getCurrentTypeName());
        // The element type name is given as the base for the photo's file name.
        handleImageCaptureRequest(getCurrentElementProperties().elementType.name());
    }

    /**
     * Reading images needs READ_MEDIA_IMAGES from Android 13 and READ_EXTERNAL_STORAGE below it.
     * The image is shown only if a path is set, and on older versions only if the file exists. A
     * missing file produces no message.
     */
    public void onShowTypeImageBtnClicked(View root)
    {
        if (ContextCompat.checkSelfPermission(getContext(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(getContext(), getString(R.string.external_directory_failed), Toast.LENGTH_LONG).show();
            return;
        }
        Timber.i("Add type image type button clicked");


        String file_name = getCurrentElementProperties().imgPath;


        if (file_name == null || file_name.equals(""))
        {
            final String error = getString(R.string.image_not_added);
            Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) handleShowPhotoRequest();
            else
            {
                File file = new File(file_name);
                if (file.exists()) handleShowPhotoRequest();
            }
        }
    }
    //endregion

    //region Image capture handler
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void handleImageCaptureQ_plus(ActivityResult result)
    {

        elementProperties = ArgumentCache.getInstance().GetElementProperty();
        typeName = ArgumentCache.getInstance().GetTmpTypeName();
        ArgumentCache.getInstance().SetAfterPhotoCapture(true);
        // Called before initFieldValues(true) below sets the type text, which fires the type
        // watcher.
        ArgumentCache.getInstance().SetEditActionType(true);

        //Update the properties and its entries on the UI

        try {
            if (result.getResultCode() == Activity.RESULT_OK) {

                String newFileName = FileUtil.getTimestampedName(elementProperties.elementType.toString(), ".jpg");

                if (!elementProperties.imgPath.equals("")) {
                    //When there was a previous photo in elementProperties, remove it
                    //as long as no other element uses it and no saved type refers to it

                    int propsImgNum = getPathsNumber(elementProperties.imgPath);
                    boolean container_empty = false;
                    // When no initialized element was supplied, the previous photo counts as
                    // unshared whatever getPathsNumber returns.
                    if (property_name_Pair == null)
                        container_empty = true;

                    if (!container_empty)
                        container_empty = (propsImgNum == 1 && property_name_Pair.elem2.imgPath.equals(elementProperties.imgPath));

                    if ((propsImgNum == 0 || container_empty) && !ElementTypeCache.getInstance().getAllTypeImgPaths(elementProperties.elementType).contains(elementProperties.imgPath)) {
                        Uri delFile = ScopedStorageUtil.findImageFile(getContext(), elementProperties.imgPath);
                        ScopedStorageUtil.removeFile(getContext(), delFile);
                    }
                }

                // The temporary entry is renamed rather than copied, so after success only the
                // timestamped image remains.
                ScopedStorageUtil.renameFile(getContext(), ArgumentCache.getInstance().GetTemporaryPhotoUri(elementProperties.elementType), newFileName);
                elementProperties.imgPath = newFileName;
                propsImgPath = elementProperties.imgPath;

            } else {
                //Delete temporary photo
                ScopedStorageUtil.removeFile(getContext(), ArgumentCache.getInstance().GetTemporaryPhotoUri(elementProperties.elementType));
            }
        }catch (Exception e)
        {
            Timber.e("ElementPropertiesFragment - handleImageCaptureQ_plus");
        }

         initFieldValues(true);
         setTypeImgBtnImage();
    }

    /**
     * The handler for versions before Android 10. A cancelled capture removes the temporary file
     * only if it is empty, so a file the camera did write is kept. A successful capture turns the
     * temporary file into a timestamped copy.
     */
    private void handleImageCapture(int resultCode)
    {

        elementProperties = ArgumentCache.getInstance().GetElementProperty();
        typeName = ArgumentCache.getInstance().GetTmpTypeName();
        ArgumentCache.getInstance().SetAfterPhotoCapture(true);
        ArgumentCache.getInstance().SetEditActionType(true);


        if (resultCode != Activity.RESULT_OK)
        {
            Timber.w("Image capture failed");

            File tmp_photo_file = getFileFromArgumentCacheUri(elementProperties.elementType);
            if (tmp_photo_file == null) return;

            long photo_len = tmp_photo_file.length();
            if (photo_len == 0)
            {
                if (FileUtil.deleteFile(tmp_photo_file))
                    Timber.w("Deleted empty photo file (after photo capture failed): %s", tmp_photo_file.getAbsolutePath());
                else Timber.e("Unused photo file should be empty but has length = %d", tmp_photo_file.length());
            }
        }
        else
        {
            File tmp_photo_file = getFileFromArgumentCacheUri(elementProperties.elementType);
            if (tmp_photo_file != null && tmp_photo_file.exists())
            {
                final ArrayList<String> name_imgs = ElementTypeCache.getInstance().getAllTypeImgPaths(elementProperties.elementType);
                String new_img_path = "";
                // If the element had no photo, or its photo belongs to a saved type, the old file
                // is left alone and only a copy is made. Otherwise updateFile may delete the old
                // photo first.
                if (elementProperties.imgPath.isEmpty() || name_imgs.contains(elementProperties.imgPath))
                {
                    new_img_path = createImageFromExistingFile(tmp_photo_file);
                }
                else
                {
                    new_img_path = updateFile(elementProperties.imgPath, tmp_photo_file);
                }
                elementProperties.imgPath = new_img_path;
                propsImgPath = elementProperties.imgPath;
            }
        }
        initFieldValues(true);
        setTypeImgBtnImage();
    }

    /**
     * Rebuilds the temporary file's path from the app Pictures directory and the cached URI's last
     * segment. This relies on the temporary file having been created in that directory. Uri.EMPTY
     * is compared by reference as the "nothing cached" marker.
     */
    private String getUriArgumentCachePath(DrawElementType type)
    {
        if (ArgumentCache.getInstance().GetTemporaryPhotoUri(type) == Uri.EMPTY) return null;

        return FileUtil.
                getAppDirectory(AppDirectory.Pictures, getContext(), true).
                getAbsolutePath() + File.separator +
                ArgumentCache.getInstance().GetTemporaryPhotoUri(type).getLastPathSegment();
    }

    private File getFileFromArgumentCacheUri(DrawElementType type)
    {
        if (ArgumentCache.getInstance().GetTemporaryPhotoUri(type) == Uri.EMPTY) return  null;

        if (getUriArgumentCachePath(type) != null) {
            return new File(getUriArgumentCachePath(type));
        }
        return  null;
    }


    /**
     * Both read and write storage permissions are needed before a legacy image is copied into the
     * new location.
     */
    private boolean checkMemoryPermissions()
    {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Copies an image from the legacy location under a new timestamped name. On success the stored
     * path becomes that name with ".jpg" appended. On failure both paths are cleared and the
     * placeholder icon is shown.
     */
    private Uri copyImageFileToPictures(Uri imgPath)
    {
        String filePath = FileUtil.getTimestampedName(elementProperties.elementType.toString());
        Uri copyImage = ScopedStorageUtil.copyOldFile(getContext(), imgPath, filePath);

        if(copyImage == null || copyImage == Uri.EMPTY)
        {
            elementProperties.imgPath = "";
            propsImgPath = "";
            showImageBtn.setImageResource(R.drawable.ic_photo_black_36dp);
            return null;

        }else{
            elementProperties.imgPath = filePath+".jpg";
            propsImgPath = elementProperties.imgPath;
            return copyImage;
        }
    }

    /**
     * Shows a legacy image without copying it, scaled to the given size. A null bitmap falls back
     * to the placeholder, and decoding exceptions are only printed.
     */
    public void setOldVersionImageButton(Uri imgPath, int height, int width)
    {
        Bitmap bmp = null;
        try {
            bmp = ScopedStorageUtil.getBitmapFromUri(getContext(), imgPath);
            if(bmp != null)
            {
                Bitmap bitmap2 = Bitmap.createScaledBitmap(bmp, height, width, false);
                showImageBtn.setImageBitmap(bitmap2);
            }
            else showImageBtn.setImageResource(R.drawable.ic_photo_black_36dp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the element's image as a square thumbnail for the image button, with both sides taken
     * from one dimension. An image that cannot be found clears elementProperties.imgPath and
     * propsImgPath, so a later save stores no path.
     */
    private void setTypeImgBtnImage()
    {
        int height = (int)this.getResources().getDimension(R.dimen.grid_selected_icon_height);
        int width  = (int)this.getResources().getDimension(R.dimen.grid_selected_icon_height);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // From Android 10 the image is looked up by name in MediaStore. When that fails, the
            // legacy location is tried next.
            Uri uri = ScopedStorageUtil.findImageFile(getContext(), elementProperties.imgPath);
            if(uri == null || uri == Uri.EMPTY)
            {
                uri = ScopedStorageUtil.getOldVersionImageFile(getContext(), elementProperties.imgPath);
                if(uri == null )
                {
                    elementProperties.imgPath = "";
                    propsImgPath = "";
                    showImageBtn.setImageResource(R.drawable.ic_photo_black_36dp);
                    return;

                }
                else  {
                    // Without storage permissions the legacy image is displayed where it is. With
                    // them it is copied into Pictures and the copy is displayed.
                    if(!checkMemoryPermissions()){
                        setOldVersionImageButton(uri, width, height);
                        return;
                    }
                    else{
                        uri = copyImageFileToPictures(uri);
                        if(uri == null) return;
                    }
                }
            }
            try {

                Bitmap bmp = ScopedStorageUtil.getBitmapFromUri(getContext(), uri);
                if(bmp != null) {
                    Bitmap bitmap2 = Bitmap.createScaledBitmap(bmp, width, height, false);
                    showImageBtn.setImageBitmap(bitmap2);
                }
                else showImageBtn.setImageResource(R.drawable.ic_photo_black_36dp);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Before Android 10 imgPath is an absolute file path.
            File imgFile = new File(elementProperties.imgPath);
            if (imgFile.exists()) {

                Bitmap myBitmap = BitmapUtil.shrinkBitmap(Uri.fromFile(imgFile), height, width);

                if (myBitmap != null)
                    showImageBtn.setImageBitmap(myBitmap);
                else
                    showImageBtn.setImageResource(R.drawable.ic_photo_black_36dp);
            } else {
                elementProperties.imgPath = "";
                propsImgPath = "";
                showImageBtn.setImageResource(R.drawable.ic_photo_black_36dp);
            }
        }
    }


    //endregion

    public void setSelectedElementIndex(int index)  { selectedElementIndex = index;  }

    public int getSelectedElementIndex() { return selectedElementIndex; }

    /**
     * A null argument keeps the previous list, so the list is never null for getPathsNumber.
     */
    public void setDrawElementsList(List<DrawElement>  elements)
    {
        if(elements != null) drawElements = elements;
    }

    /**
     * A null argument keeps the previous pair. While it stays null, tryRemoveFile keeps a photo
     * that any draw element uses, but the capture and update paths treat it as unshared.
     */
    public void setInitializedElement(Pair<String, ElementProperties> elem)
    {
        if(elem != null) property_name_Pair = elem;
    }

    /**
     * getDisplayMetrics sizes the dialog in newInstance, isBluetoothConnected controls the laser
     * icons, and onTypeRemovedRequested performs the removal asked for by the remove button.
     */
    public interface OnFragmentInteractionListener
    {

        DisplayMetrics getDisplayMetrics();
        boolean isBluetoothConnected();

        void onShowSnackbarRequested(String message, int msLength);
        void onTypeRemovedRequested(String type_name, DrawElementType element_type);
    }

    /**
     * Asks before overwriting a saved type, and only when its stored values differ from tmp_props.
     * "Yes" writes the values and releases the type's old image if no remaining element depends on
     * it. The dismiss argument selects the follow-up: a toast when saving from the button, the
     * typeDefined state when closing. "No" or cancel keeps the element based on the type when
     * closing for a selected element. For a new element it releases the edited photo instead.
     */
    private void tryUpdateType(ElementProperties tmp_props, String type_name, boolean dismiss)
    {

        final ElementProperties type_props = ElementTypeCache.getInstance().getElementPropertiesForTypeName(type_name, elementProperties.elementType);
        if (type_props == null) return;

        if (!type_props.equals(tmp_props))
        {
            final Context context = getContext();

            String type_update_question =
                    getString(R.string.type_update_question_base) + ": " +
                            type_name + "?";
            new AlertDialog.Builder(getContext()).
                    setMessage(type_update_question).
                    setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!ElementTypeCache.getInstance().tryUpdateType(type_name, elementProperties.elementType, tmp_props)) Timber.e("Failed to update type: %s", type_name);
                            else {
                                // type_props was read before the update, so this is the type's
                                // previous image path.
                                tryUpdateTypePath(context, type_props.imgPath, type_name);
                                if(!dismiss) {
                                    String path = "";
                                    path = getString(R.string.type_updated);
                                    path += ": " + type_name;
                                    Toast.makeText(getContext(), path, Toast.LENGTH_LONG).show();
                                }
                                else {
                                    elementProperties.objectState = DrawElement.ObjectState.typeDefined;
                                    objectState = elementProperties.objectState;
                                }
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(ArgumentCache.getInstance().IsForSelectedElement() && dismiss) setBasedOnType();
                            else if(!ArgumentCache.getInstance().IsForSelectedElement())
                                tryRemoveFile(context, elementProperties.imgPath);
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(ArgumentCache.getInstance().IsForSelectedElement() && dismiss) setBasedOnType();
                            else if(!ArgumentCache.getInstance().IsForSelectedElement())
                                tryRemoveFile(context, elementProperties.imgPath);
                        }
                    })
                    .show();
        }
    }

    /**
     * Marks the element as based on its type while keeping the widget values. The stored image
     * path is kept instead of the edited propsImgPath.
     */
    public void setBasedOnType(){
        String photoPath = this.elementProperties.imgPath;
        this.elementProperties = getCurrentElementProperties();
        this.elementProperties.imgPath = photoPath;
        this.elementProperties.objectState = DrawElement.ObjectState.basedOnType;
        objectState = DrawElement.ObjectState.basedOnType;
    }

    /**
     * Releases the old image when no draw element uses it, or when there is no initialized
     * element, or when the only user is the initialized element, provided no saved type of this
     * kind uses it. It then returns the path of a timestamped copy of the temporary file, or "" if
     * copying fails.
     */
    public String updateFile(String lastPath, File tmp)
    {
        int propsImgNum = getPathsNumber(lastPath);

        boolean container_empty = false;
        if (property_name_Pair == null)
            container_empty = true;
        if (!container_empty)
            container_empty = (propsImgNum == 1 && property_name_Pair.elem2.imgPath.equals(lastPath));

        if ((propsImgNum == 0 || container_empty) && !ElementTypeCache.getInstance().getAllTypeImgPaths(elementProperties.elementType).contains(lastPath)) {
            removeFile(getContext(), lastPath);
        }
        return createImageFromExistingFile(tmp);
    }

    /**
     * The URI variant converts to a path, runs the same logic and wraps the new path back into a
     * file URI.
     */
    public Uri updateFile(Uri uri, File tmp)
    {
        return Uri.fromFile(new File(updateFile(uri.getPath(), tmp)));
    }

    /**
     * Deletes an image only when nothing else needs it. An empty path, or one used by a saved type
     * of this kind, is kept. Otherwise it is deleted when no draw element uses it, or when exactly
     * one does and that is the initialized element. For example, two elements sharing the path
     * give a count of 2, and the file stays.
     */
    private boolean tryRemoveFile(Context context, String last_path)
    {
        if (last_path.isEmpty()) return false;

        if (ElementTypeCache.getInstance().getAllTypeImgPaths(elementProperties.elementType).contains(last_path)) return  false;

        int propsImgNum = getPathsNumber(last_path);

        boolean container_empty = false;
        if (property_name_Pair != null)
            container_empty = (propsImgNum == 1 && property_name_Pair.elem2.imgPath.equals(last_path));

        if (propsImgNum == 0 || container_empty)
        {
            //This path should be used only by this element(s) set
            return removeFile(context, last_path);
        }
        return false;
    }

    /**
     * Deletes by display name through MediaStore from Android 10, and by file path on older
     * versions. On Android 10 and later it returns true once ScopedStorageUtil.removeFile has been
     * called, because that call's outcome is not checked here.
     */
    private boolean removeFile(Context context, String path)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if(path.isEmpty() || path == "") return false;
            try{

                Uri file = ScopedStorageUtil.findImageFile(context, path);
                if(file == null) return false;

                ScopedStorageUtil.removeFile(context, file);
                return true;
            }catch (Exception e)
            {
                Timber.e("Remove file: %s", e.getMessage());
                return false;
            }
        }
        else
        {
            File file = new File(path);
            if(file.exists())
            {
                if (!FileUtil.deleteFile(file))
                {
                    Timber.i("Nie uda\u0142o si\u0119 usun\u0105\u0107 pliku tymczasowego");
                    return false;
                }else
                    return  true;
            }
        }
        return false;
    }

    /**
     * Counts the draw elements whose image path equals the given path. It stops at 2, because
     * callers only distinguish 0, 1 and "more than one". An empty list gives 0.
     */
    public int getPathsNumber(String path)
    {
        if(drawElements.isEmpty()) return 0;

        int propsImgNum = 0;
        //If there is more than one it's for sure that there is more of its type kept
        for(DrawElement it : drawElements) {
            if (it.getImgPath().equals(path)) {
                propsImgNum++;
                if (propsImgNum > 1) break;
            }
        }
        return propsImgNum;
    }

    /**
     * Copies the file to a timestamped name in the same directory and deletes the original. It
     * returns the absolute path of the copy, or "" if the source is missing or the copy does not
     * exist. A failed deletion is only logged.
     */
    private String createImageFromExistingFile(File file)
    {
        if (!file.exists()) return "";

        String file_name = FileUtil.getTimestampedName(elementProperties.elementType.name(), ".jpg", file.getParent());
        File new_file = FileUtil.copyFile(file, file_name);
        if (new_file.exists())
        {
            if (!FileUtil.deleteFile(file)) Timber.i("Nie uda\u0142o si\u0119 usun\u0105\u0107 pliku tymczasowego");
            return new_file.getAbsolutePath();
        }
        else return "";
    }

    /**
     * The same copy-then-delete step as createImageFromExistingFile, but returning a file URI,
     * with Uri.EMPTY meaning failure.
     */
    private Uri createImageUriFromExistingFile(File file) {
        if (!file.exists()) return Uri.EMPTY;

        String file_name = FileUtil.getTimestampedName(elementProperties.elementType.name(), ".jpg", file.getParent());
        File new_file = FileUtil.copyFile(file, file_name);
        if (new_file.exists()) {
            if (!FileUtil.deleteFile(file)) Timber.i("Nie uda\u0142o si\u0119 usun\u0105\u0107 pliku tymczasowego");
            return Uri.fromFile(new_file);
        } else return Uri.EMPTY;
    }

    /**
     * Deletes a type's previous image only when the list of draw elements is not empty and no
     * saved type of this kind still uses the path. In addition, every element using it must be
     * typeDefined with this same type name. Any element that is otherwise based on the image keeps
     * the file.
     */
    private void tryUpdateTypePath(Context context, String typePath, String typeName)
    {
        if(drawElements.isEmpty()) return;

        if (ElementTypeCache.getInstance().getAllTypeImgPaths(elementProperties.elementType).contains(typePath)) return;


        for(DrawElement it : drawElements)
        {
            if (it.getImgPath().equals(typePath) && (!it.getObjectState().equals(DrawElement.ObjectState.typeDefined) ||
                    (it.getObjectState() == DrawElement.ObjectState.typeDefined && !it.getTypeName().equals(typeName))))
                return;
        }

        // removeFile is reached only when every element that uses the path is linked to this type.
        removeFile(context, typePath);
    }

}
