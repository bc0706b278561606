/*
 * Holds process-wide scratch state that screens share through one lazily created instance: a
 * temporary ElementProperties, a type name, a photo Uri for each element type, and several flags.
 * The photo Uris are stored and read through the paired SetTemporaryPhotoUri and
 * GetTemporaryPhotoUri switches, keyed by DrawElementType. Nothing here is synchronized, and every
 * value stays until a caller overwrites it.
 */
package pl.renranor.arcadia.drafter;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.ElementProperties;

public class ArgumentCache {

    /**
     * Returns the single instance that the holder class builds the first time it is read; JVM
     * class initialization makes that creation happen once.
     */
    public static ArgumentCache getInstance() {
        return ArgumentCache.SingletonHolder.instance;
    }

    /**
     * The list is final, so the reference never changes, but any code in the package can change
     * its contents.
     */
    final List<Integer> iSelected = new ArrayList<>();
    private ElementProperties tempElementProperty;
    private String tmpTypeName = "";
    boolean isAfterTypeComboClick = true;
    boolean isAfterPhotoCapture = false;
    boolean isSytemEdit = false;

    /**
     * Each Uri starts as Uri.EMPTY rather than null, so a type that was never set reads back as
     * EMPTY.
     */
    Uri tmpWallUri = Uri.EMPTY;
    Uri tmpWindowUri = Uri.EMPTY;
    Uri tmpDoorUri = Uri.EMPTY;
    Uri tmpCustomObjectUri = Uri.EMPTY;
    Uri tmpHoleUri = Uri.EMPTY;

    private boolean isForSelectedElement = true;

    //holder for photo uri while camera fragment is running
    Uri photoUri = Uri.EMPTY;
    String photoName = "";
    boolean isElementPropertiesFragment = false;
    boolean processPhotoOnProjectsLoaded = false;
    boolean isInRoomsFragment = false;

    /**
     * A DrawElementType without a case here leaves every field unchanged.
     */
    public void SetTemporaryPhotoUri(Uri uri, Constants.DrawElementType drawElementType) {
        switch (drawElementType) {
            case Wall:
                this.tmpWallUri = uri;
                break;
            case Window:
                this.tmpWindowUri = uri;
                break;
            case Door:
                this.tmpDoorUri = uri;
                break;
            case Hole:
                this.tmpHoleUri = uri;
                break;
            case CustomObject:
                this.tmpCustomObjectUri = uri;
                break;
        }
    }

    /**
     * Starts from Uri.EMPTY, so a type without a case returns EMPTY instead of null.
     */
    public Uri GetTemporaryPhotoUri(Constants.DrawElementType drawElementType) {
        Uri uri = Uri.EMPTY;
        switch (drawElementType) {
            case Wall:
                uri = this.tmpWallUri;
                break;
            case Window:
                uri = this.tmpWindowUri;
                break;
            case Door:
                uri = this.tmpDoorUri;
                break;
            case Hole:
                uri = this.tmpHoleUri;
                break;
            case CustomObject:
                uri = this.tmpCustomObjectUri;
                break;

        }
        return uri;
    }


    public void SetElementProperty(ElementProperties eP) {
        tempElementProperty = eP;
    }

    public ElementProperties GetElementProperty() {
        return tempElementProperty;
    }

    public String GetTmpTypeName() {
        return tmpTypeName;
    }

    public void SetTmpTypeName(String value) {
        this.tmpTypeName = value;
    }

    public void SetElementPropertiesSet(boolean isTempElementPropertiesFragment) {
        this.isElementPropertiesFragment = isTempElementPropertiesFragment;
    }

    public void SetAfterTypeComboClick(boolean isAfterTypeComboClick) {
        this.isAfterTypeComboClick = isAfterTypeComboClick;
    }

    public boolean IsAfterTypeComboClick() {
        return isAfterTypeComboClick;
    }

    public void SetAfterPhotoCapture(boolean isAfterPhotoCapture) {
        this.isAfterPhotoCapture = isAfterPhotoCapture;
    }

    /**
     * isSystemAction reads isSytemEdit, and SetEditActionType writes it; the two names differ but
     * share one flag.
     */
    public boolean isSystemAction() {
        return this.isSytemEdit;
    }

    public void SetEditActionType(boolean value) {
        this.isSytemEdit = value;
    }

    public boolean IsForSelectedElement() {
        return isForSelectedElement;
    }

    public void SetIsForSelectedElement(boolean value) {
        this.isForSelectedElement = value;
    }

    /**
     * Holder idiom: the instance is built only when getInstance first touches this class.
     */
    private static class SingletonHolder {
        private static final ArgumentCache instance = new ArgumentCache();
    }

}
