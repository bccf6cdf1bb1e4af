/*
 * Builds the application's injection graph from a PageWerkzApp and injects its single activity
 * type, SecondWebViewActivity. Factory.create rejects a null app and constructs the component,
 * whose initialize stores a provider of activity subcomponent factories. inject(app) hands the app
 * a DispatchingAndroidInjector built over a one-entry class map, which routes
 * SecondWebViewActivity to that provider. The provider field must be set by initialize before
 * injectorFactoryMap reads it, which the constructor guarantees.
 */
package com.galnovel.pagewerkz.di;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Set once in initialize and read by injectorFactoryMap each time a dispatching injector is
   * built.
   */
  private Provider<ActivityBindingModule_SecondWebViewActivity$app_pagewerkzRelease.SecondWebViewActivitySubcomponent.Factory> secondWebViewActivitySubcomponentFactoryProvider;

  private DaggerAppComponent(PageWerkzApp appInstance) {

    initialize(appInstance);
  }

  public static AppComponent.Factory factory() {
    return new Factory();
  }

  private Map<
          Class<?>,
          Provider<AndroidInjector.Factory<?>>>
      injectorFactoryMap() {
    // The raw Provider cast is needed because a Provider of the concrete subcomponent factory is
    // not a Provider<AndroidInjector.Factory<?>> under Java generics; the resulting map is
    // immutable and holds exactly one entry.
    return Collections.<Class<?>, Provider<AndroidInjector.Factory<?>>>singletonMap(SecondWebViewActivity.class, (Provider) secondWebViewActivitySubcomponentFactoryProvider);
  }

  private DispatchingAndroidInjector<Object> dispatchingAndroidInjector() {
    // No string-keyed bindings exist, so the second map is empty; each call builds a fresh
    // injector rather than reusing one.
    return DispatchingAndroidInjector_Factory.newInstance(injectorFactoryMap(), Collections.<String, Provider<AndroidInjector.Factory<?>>>emptyMap());
  }

  @SuppressWarnings("unchecked")
  private void initialize(final PageWerkzApp appInstance) {
    // Returns a new factory on every get; nothing is cached.
    this.secondWebViewActivitySubcomponentFactoryProvider = new Provider<ActivityBindingModule_SecondWebViewActivity$app_pagewerkzRelease.SecondWebViewActivitySubcomponent.Factory>() {
      @Override
      public ActivityBindingModule_SecondWebViewActivity$app_pagewerkzRelease.SecondWebViewActivitySubcomponent.Factory get() {
        return new SecondWebViewActivitySubcomponentFactory();
      }
    };
  }

  @Override
  public void inject(PageWerkzApp application) {
    injectPageWerkzApp(application);
  }

  private PageWerkzApp injectPageWerkzApp(PageWerkzApp instance) {
    DaggerApplication_MembersInjector.injectAndroidInjector(instance, dispatchingAndroidInjector());
    return instance;
  }

  private final class SecondWebViewActivitySubcomponentFactory implements ActivityBindingModule_SecondWebViewActivity$app_pagewerkzRelease.SecondWebViewActivitySubcomponent.Factory {
    @Override
    public ActivityBindingModule_SecondWebViewActivity$app_pagewerkzRelease.SecondWebViewActivitySubcomponent create(SecondWebViewActivity activity) {
      // Throws NullPointerException for a null activity before a subcomponent is built.
      Preconditions.checkNotNull(activity);
      return new SecondWebViewActivitySubcomponentImpl(activity);
    }
  }

  private final class SecondWebViewActivitySubcomponentImpl implements ActivityBindingModule_SecondWebViewActivity$app_pagewerkzRelease.SecondWebViewActivitySubcomponent {
    /**
     * The activity argument is not kept; injection receives the instance again through inject.
     */
    private SecondWebViewActivitySubcomponentImpl(SecondWebViewActivity activity) {

    }

    @Override
    public void inject(SecondWebViewActivity activity) {
      injectSecondWebViewActivity(activity);
    }

    private SecondWebViewActivity injectSecondWebViewActivity(SecondWebViewActivity instance) {
      // Builds another dispatching injector from the enclosing component, so each injected
      // activity gets its own instance.
      DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, DaggerAppComponent.this.dispatchingAndroidInjector());
      return instance;
    }
  }

  private static final class Factory implements AppComponent.Factory {
    @Override
    public AppComponent create(PageWerkzApp appInstance) {
      Preconditions.checkNotNull(appInstance);
      return new DaggerAppComponent(appInstance);
    }
  }
}
