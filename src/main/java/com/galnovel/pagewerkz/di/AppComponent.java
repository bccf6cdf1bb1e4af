/*
 * Root Dagger component. Its Factory binds the PageWerkzApp instance into the graph, and the
 * component then injects that same app object with the Android support injectors and the listed
 * binding module.
 */
package com.galnovel.pagewerkz.di;

import com.galnovel.library.PageWerkzApp;

import dagger.BindsInstance;
import dagger.Component;
import dagger.android.AndroidInjector;
import dagger.android.support.AndroidSupportInjectionModule;

/**
 * The root component; DaggerAppComponent is its generated implementation.
 */
@Component(modules = {AndroidSupportInjectionModule.class, ActivityBindingModule_SecondWebViewActivity$app_pagewerkzRelease.class})
public interface AppComponent extends AndroidInjector<PageWerkzApp> {

    @Override
    void inject(PageWerkzApp application);

    @Component.Factory
    interface Factory {
        AppComponent create(@BindsInstance PageWerkzApp appInstance);
    }
}
