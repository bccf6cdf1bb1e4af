/*
 * When a provider method is put into a map with @IntoMap, the class given here becomes the key
 * under which PageWerkzViewModelFactory finds that provider.
 */
package com.galnovel.pagewerkz.di;

import androidx.lifecycle.ViewModel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import dagger.MapKey;

/**
 * Map key of a ViewModel binding: the ViewModel's class.
 */
@Documented
@MapKey
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ViewModelKey {
    Class<? extends ViewModel> value();
}
