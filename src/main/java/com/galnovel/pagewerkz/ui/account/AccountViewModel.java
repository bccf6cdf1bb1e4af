package com.galnovel.pagewerkz.ui.account;

import androidx.lifecycle.ViewModel;

/**
 * View model of the account tab; it holds no state yet.
 */
public class AccountViewModel extends ViewModel {
}
