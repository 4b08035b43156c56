/*
 * Hilt view model for the main screen, with no state or behaviour.
 */
package com.talrovel.z.views.main

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class MainViewModel @Inject constructor() : ViewModel()
