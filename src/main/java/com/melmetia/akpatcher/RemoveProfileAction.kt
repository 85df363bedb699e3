/*
 * With a profile service, has the view model remove an app, passing the info's confirmation and
 * the user's id; a missing key throws JSONException.
 */
package com.melmetia.akpatcher

import org.json.JSONObject

internal class RemoveProfileAction(
    private val activity: MainActivity,
    private val info: JSONObject,
    private val user: JSONObject
) : (IProfileService) -> Unit {
    override fun invoke(service: IProfileService) {
        activity.vm.removeProfileApp(
            service,
            info.getString("confirmation"),
            user.getInt("id")
        )
    }
}
