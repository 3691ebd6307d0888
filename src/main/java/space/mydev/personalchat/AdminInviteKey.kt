package space.mydev.personalchat

import space.mydev.personalchat.network.ApiInviteCode

/**
 * Key selector keyed on invite.id, unique per invite and saveable as a lazy list key.
 */
internal object AdminInviteKey : (ApiInviteCode) -> Any {
    /**
     * A Long key can be saved in a Bundle, as lazy list keys must be.
     */
    override fun invoke(invite: ApiInviteCode): Any = invite.id
}
