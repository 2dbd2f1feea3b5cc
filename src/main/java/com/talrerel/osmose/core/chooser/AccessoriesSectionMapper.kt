/*
 * Wraps the collected chooser sections into a chooser configuration of the accessories type, using
 * the loading info given at construction. It is the final step once the sections have been
 * gathered into one list.
 */
package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.chooser.PartChooserService.ChooserConfiguration
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.chooser.PartChooserService.ConfigurationType
import com.talrerel.osmose.core.chooser.PartChooserService.PartLoadingInfo
import io.reactivex.functions.Function

internal class AccessoriesSectionMapper(private val loadingInfo: PartLoadingInfo) :
    Function<List<ChooserSectionInfo>, ChooserConfiguration> {
    override fun apply(chooserSections: List<ChooserSectionInfo>): ChooserConfiguration {
        return ChooserConfiguration.create(
            ConfigurationType.ACCESSORIES, loadingInfo, chooserSections
        )
    }
}
