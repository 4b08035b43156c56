/*
 * Hilt-injected ViewModel with no state, scoped to PurchaseFragment through viewModels().
 */
package com.talrovel.z.views.purchase

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class PurchaseViewModel @Inject constructor() : ViewModel()
