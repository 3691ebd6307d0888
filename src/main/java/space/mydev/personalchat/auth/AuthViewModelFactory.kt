/*
 * Creates an AuthViewModel backed by a newly built AuthRepository each time the provider asks for
 * one.
 */
package space.mydev.personalchat.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds AuthViewModel with a new AuthRepository.
 */
class AuthViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthViewModel(AuthRepository()) as T
}
