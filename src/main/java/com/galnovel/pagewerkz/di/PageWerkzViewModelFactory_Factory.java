/*
 * Supplies PageWerkzViewModelFactory objects from a provider of the class-to-ViewModel-provider
 * map. get reads the map from creatorsProvider on every call and passes it to newInstance, so each
 * get yields a new factory; create and newInstance are static entry points for callers holding a
 * provider or a ready map.
 */
package com.galnovel.pagewerkz.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

public final class PageWerkzViewModelFactory_Factory implements Factory<PageWerkzViewModelFactory> {
  private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider;

  public PageWerkzViewModelFactory_Factory(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider) {
    this.creatorsProvider = creatorsProvider;
  }

  @Override
  public PageWerkzViewModelFactory get() {
    // The map is fetched at call time, not at construction, so each factory sees the provider's
    // current result.
    return newInstance(creatorsProvider.get());
  }

  public static PageWerkzViewModelFactory_Factory create(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider) {
    return new PageWerkzViewModelFactory_Factory(creatorsProvider);
  }

  public static PageWerkzViewModelFactory newInstance(
      Map<Class<? extends ViewModel>, Provider<ViewModel>> creators) {
    return new PageWerkzViewModelFactory(creators);
  }
}
