/*
 * Injects the Dagger Android injector into SecondWebViewActivity. The provider is kept from
 * construction, and each injectMembers call takes a value from it and passes it to
 * DaggerAppCompatActivity's injector, which sets the activity's field.
 */
package com.galnovel.pagewerkz.ui.secondwebview;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;

import javax.inject.Provider;

public final class SecondWebViewActivity_MembersInjector implements MembersInjector<SecondWebViewActivity> {
  private final Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider;

  public SecondWebViewActivity_MembersInjector(
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
    this.androidInjectorProvider = androidInjectorProvider;
  }

  public static MembersInjector<SecondWebViewActivity> create(
      Provider<DispatchingAndroidInjector<Object>> androidInjectorProvider) {
    return new SecondWebViewActivity_MembersInjector(androidInjectorProvider);
  }

  @Override
  public void injectMembers(SecondWebViewActivity instance) {
    // The provider is read at injection time, not when this injector is built.
    DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(instance, androidInjectorProvider.get());
  }
}
