/*
 * Builds the view model with the shared ObjectFactory and the launch extras, which a plain
 * no-argument ViewModel could not receive. It ignores modelClass and always creates a
 * B2bPgV2ViewModel, cast to whatever type was asked for.
 */
package w

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import f.ObjectFactory

class B2bPgViewModelFactory(private val objectFactory: ObjectFactory, private val extras: Bundle?) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = B2bPgV2ViewModel(objectFactory, extras) as T
}
