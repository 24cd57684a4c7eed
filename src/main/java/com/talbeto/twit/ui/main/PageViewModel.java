/*
 * Keeps a section index in LiveData and exposes a mapped LiveData holding the text for it;
 * setIndex calls setValue, so it must run on the main thread.
 */
package com.talbeto.twit.ui.main;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

/**
 * Holds a tab page's section number and the text derived from it.
 */
public class PageViewModel extends ViewModel {

    private final MutableLiveData<Integer> mIndex = new MutableLiveData<>();
    /**
     * The map runs only while mText has an active observer and after setIndex has given mIndex a
     * value; index 2 gives "Section 2".
     */
    private final LiveData<String> mText = Transformations.map(mIndex, new Function<Integer, String>() {
        @Override
        public String apply(Integer index) {
            return "Section " + index;
        }
    });

    public void setIndex(int index) {
        mIndex.setValue(index);
    }

    public LiveData<String> getText() {
        return mText;
    }
}
