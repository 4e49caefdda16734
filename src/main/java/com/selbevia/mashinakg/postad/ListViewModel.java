/*
 * Keeps state shared by the posting pages through one activity-scoped instance: two separate
 * ItemObj streams, the post parameters and the picked photos. Every setter uses setValue, so it
 * must be called on the main thread.
 */
package com.selbevia.mashinakg.postad;

import android.graphics.Bitmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.models.PostParam;

import java.util.ArrayList;

public class ListViewModel extends ViewModel {

    private final MutableLiveData<ItemObj> liveData = new MutableLiveData<>();
    private final MutableLiveData<ItemObj> tliveData = new MutableLiveData<>();
    private final MutableLiveData<PostParam> postParam = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Bitmap>> photos = new MutableLiveData<>();

    public void select(ItemObj itemObj) {
        liveData.setValue(itemObj);
    }

    public LiveData<ItemObj> getSelected() {
        return liveData;
    }

    public void tselect(ItemObj itemObj) {
        tliveData.setValue(itemObj);
    }

    public LiveData<ItemObj> getTSelected() {
        return tliveData;
    }

    public void setPostParam(PostParam postParam) {
        this.postParam.setValue(postParam);
    }

    public LiveData<PostParam> getPostParam() {
        return postParam;
    }

    public void setPhotos(ArrayList<Bitmap> photos) {
        this.photos.setValue(photos);
    }

    /**
     * Unlike the other getters this returns the mutable type, so holders can also set photos on it
     * directly.
     */
    public MutableLiveData<ArrayList<Bitmap>> getPhotos() {
        return photos;
    }
}
