/*
 * Dagger module that binds SecondWebViewViewModel into the multibound ViewModel map under its own
 * class key, so injection can supply it.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import androidx.lifecycle.ViewModel

import com.galnovel.pagewerkz.di.ViewModelKey

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

@Module
abstract class SecondWebViewModule {
    @Binds
    @IntoMap
    @ViewModelKey(SecondWebViewViewModel::class)
    abstract fun bind2WVViewModel(viewModel: SecondWebViewViewModel): ViewModel
}
