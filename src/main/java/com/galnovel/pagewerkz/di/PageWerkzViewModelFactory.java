/*
 * Looks up the requested ViewModel class in the injected map and lets that entry's provider build
 * the instance.
 */
package com.galnovel.pagewerkz.di;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates ViewModels from the providers bound into the ViewModel map.
 */
public class PageWerkzViewModelFactory implements ViewModelProvider.Factory {
    private final Map<Class<? extends ViewModel>, Provider<ViewModel>> creators;

    @Inject
    public PageWerkzViewModelFactory(Map<Class<? extends ViewModel>, Provider<ViewModel>> creators) {
        this.creators = creators;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The lookup uses the exact class. A subclass of a bound class finds no entry and ends in
        // the exception below.
        Provider<ViewModel> creator = creators.get(modelClass);
        if (creator == null) {
            throw new IllegalArgumentException("Unknown model class " + modelClass);
        }
        // The unchecked cast holds only if each map entry's provider builds an instance of its key
        // class.
        return (T) creator.get();
    }
}
