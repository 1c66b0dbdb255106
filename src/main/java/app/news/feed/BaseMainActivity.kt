package app.news.feed

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

open class BaseMainActivity {
    /**
     * Function object that accepts a result and discards it.
     */
    object IgnoreResultHandler : (b.a.a.e_2) -> Unit {
        override fun invoke(result: b.a.a.e_2) {
        }
    }

    object NoOpCallback : b.e.d_2 {
        override fun a(event: b.e.f_2) {
        }
    }

    object PauseCallback : b.e.c {
        override fun onPause() {
        }
    }

    /**
     * Supplier that reads the activity's default factory on each call, not at construction.
     */
    class ActivityViewModelFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
    }

    /**
     * Supplier that returns the activity's own ViewModelStore, tying ViewModels to that activity.
     */
    class ActivityViewModelStore(private val activity: ComponentActivity) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = activity.viewModelStore
    }

}
