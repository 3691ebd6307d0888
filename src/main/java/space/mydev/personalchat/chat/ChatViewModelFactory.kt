/*
 * Creates a ChatViewModel backed by a newly built ChatRepository each time the provider asks for
 * one.
 */
package space.mydev.personalchat.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds ChatViewModel with a new ChatRepository.
 */
class ChatViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(ChatRepository()) as T
}
