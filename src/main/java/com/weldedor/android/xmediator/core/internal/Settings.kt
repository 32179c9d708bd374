/*
 * Holds enabled toggles, logger configuration, and optional segmentation session configuration and
 * placement set.
 */
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.utils.logging.config.LoggersConfiguration

internal data class Settings(
    val toggles: Set<String>,
    val loggersConfiguration: LoggersConfiguration,
    val segmentationSessionConfiguration: SegmentationSessionConfiguration?,
    val placements: Set<String>?,
)
