/*
 * Given a profile service, has the view model inspect profiles for the stored package.
 */
package com.melmetia.akpatcher

internal class InspectProfilesAction(private val activity: MainActivity, private val pkg: String) : (IProfileService) -> Unit {
    override fun invoke(service: IProfileService) {
        activity.vm.inspectProfiles(service, pkg)
    }
}
