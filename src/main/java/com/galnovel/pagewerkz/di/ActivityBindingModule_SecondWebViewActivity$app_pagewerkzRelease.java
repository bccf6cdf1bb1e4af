package com.galnovel.pagewerkz.di;

import com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity;
import com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewModule;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

/**
 * Module which provides Subcomponent and Subcomponent.Factory for instances of
 * com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity.
 *
 * <p>This class should be included in the list of {@link dagger.Module#includes} of the {@link dagger.Module}
 * which provides all bindings for your application. Example:
 *
 * <pre>
 * <code>
 *   {@literal @}Component(
 *       modules = {ActivityBindingModule::class, ...}
 *   )
 *   interface AppComponent {
 *   }
 *
 * </code>
 * </pre>
 */
@dagger.Module(
  subcomponents = ActivityBindingModule_SecondWebViewActivity$app_pagewerkzRelease.SecondWebViewActivitySubcomponent.class
)
public abstract class ActivityBindingModule_SecondWebViewActivity$app_pagewerkzRelease {
  /**
   * The private constructor keeps this module from being instantiated, since it holds only
   * abstract binding declarations.
   */
  private ActivityBindingModule_SecondWebViewActivity$app_pagewerkzRelease() {}

  /**
   * Puts the subcomponent factory into the injector map under the SecondWebViewActivity class key.
   * The dispatching injector looks up this key when that activity asks to be injected.
   */
  @Binds
  @IntoMap
  @ClassKey(SecondWebViewActivity.class)
  abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(
      SecondWebViewActivitySubcomponent.Factory builder);

  /**
   * Subcomponent which provides an injector for
   * {@link com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity}
   */
  @ActivityScoped
  @Subcomponent(modules = {
    SecondWebViewModule.class
  })
  public interface SecondWebViewActivitySubcomponent extends
      AndroidInjector<SecondWebViewActivity> {
    // Takes the activity instance. Each create call yields a new activity-scoped subcomponent for
    // that one activity.
    @Subcomponent.Factory
    interface Factory extends AndroidInjector.Factory<SecondWebViewActivity> {}
  }
}
