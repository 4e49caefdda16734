/*
 * Holds one JSONObject in LiveData for observers; setData uses setValue, so callers must be on the
 * main thread.
 */
package com.selbevia.mashinakg.postad;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.json.JSONObject;

public class PostAdModel extends ViewModel {
  private final MutableLiveData<JSONObject> data = new MutableLiveData<>();
  public void setData(JSONObject json) {
    data.setValue(json);
  }

  public LiveData<JSONObject> getData() {
    return data;
  }
}
