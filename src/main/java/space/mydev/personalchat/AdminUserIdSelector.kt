/*
 * Function object that returns an admin user's id, widened to Any.
 */
package space.mydev.personalchat

import space.mydev.personalchat.network.ApiAdminUser

internal object AdminUserIdSelector : (ApiAdminUser) -> Any {
    override fun invoke(user: ApiAdminUser): Any = user.id
}
