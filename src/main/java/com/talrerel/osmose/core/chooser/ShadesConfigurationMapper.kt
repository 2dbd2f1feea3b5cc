/*
 * Builds a shades chooser configuration from the collected sections and picks its header by how
 * many sections there are.
 */
package com.talrerel.osmose.core.chooser

import com.google.common.base.Optional
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserConfiguration
import com.talrerel.osmose.core.chooser.PartChooserService.ChooserSectionInfo
import com.talrerel.osmose.core.chooser.PartChooserService.ConfigurationType
import com.talrerel.osmose.core.chooser.PartChooserService.PartLoadingInfo
import io.reactivex.functions.Function

internal class ShadesConfigurationMapper(
    private val loadingInfo: PartLoadingInfo,
    private val parentGuidance: Optional<String>
) : Function<List<ChooserSectionInfo>, ChooserConfiguration> {

    override fun apply(chooserSections: List<ChooserSectionInfo>): ChooserConfiguration {
        var header: Optional<String> = parentGuidance
        val size = chooserSections.size
        // With two or more sections, the parent guidance stays the header. With exactly one,
        // headerFor with true derives the header from that section, and with none the header is
        // absent. For example, three sections keep the parent guidance, while a single section
        // supplies its own header.
        if (size <= 1) {
            if (size == 1) {
                header = ChooserConfiguration.headerFor(chooserSections[0], true)
            } else {
                header = Optional.absent()
            }
        }
        return ChooserConfiguration(ConfigurationType.SHADES, chooserSections, header, loadingInfo)
    }

}
