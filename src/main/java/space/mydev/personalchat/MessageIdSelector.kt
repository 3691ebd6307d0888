/*
 * Maps a message to its id, returned as Any rather than its own type.
 */
package space.mydev.personalchat

import space.mydev.personalchat.network.ApiMessage

internal val MessageIdSelector: (ApiMessage) -> Any = { m -> m.id }
