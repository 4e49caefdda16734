// Stand-in for TedPicker (library not served here): picker settings; the system picker honours the selection limits.
package com.gun0912.tedpicker;

/**
 * Holds picker settings as plain fields that start at 0 or false and are set one by one.
 * ImagePickerActivity reads only the selection limit and minimum, so a limit left at 0 drops every
 * picked image and cancels the pick.
 */
public class Config {
    private int toolbarTitleRes;
    private int selectedBottomHeight;
    private int selectionMin;
    private int selectionLimit;
    private int cameraHeight;
    private int selectedCloseImage;
    private boolean flashOn;
    private int photoUploadLimit;
    private boolean isAvailablePremium;
    private boolean showCameraFirst;

    public int getToolbarTitleRes() {
        return toolbarTitleRes;
    }

    public void setToolbarTitleRes(int toolbarTitleRes) {
        this.toolbarTitleRes = toolbarTitleRes;
    }

    public int getSelectedBottomHeight() {
        return selectedBottomHeight;
    }

    public void setSelectedBottomHeight(int selectedBottomHeight) {
        this.selectedBottomHeight = selectedBottomHeight;
    }

    public int getSelectionMin() {
        return selectionMin;
    }

    public void setSelectionMin(int selectionMin) {
        this.selectionMin = selectionMin;
    }

    public int getSelectionLimit() {
        return selectionLimit;
    }

    public void setSelectionLimit(int selectionLimit) {
        this.selectionLimit = selectionLimit;
    }

    public int getCameraHeight() {
        return cameraHeight;
    }

    public void setCameraHeight(int cameraHeight) {
        this.cameraHeight = cameraHeight;
    }

    public int getSelectedCloseImage() {
        return selectedCloseImage;
    }

    public void setSelectedCloseImage(int selectedCloseImage) {
        this.selectedCloseImage = selectedCloseImage;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
    }

    public int getPhotoUploadLimit() {
        return photoUploadLimit;
    }

    public void setPhotoUploadLimit(int photoUploadLimit) {
        this.photoUploadLimit = photoUploadLimit;
    }

    public void setIsAvailablePremium(boolean isAvailablePremium) {
        this.isAvailablePremium = isAvailablePremium;
    }

    public void setShowCameraFirst(boolean showCameraFirst) {
        this.showCameraFirst = showCameraFirst;
    }
}
