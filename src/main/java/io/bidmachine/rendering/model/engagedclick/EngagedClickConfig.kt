/*
 * Bundles the engaged-click timeout, optional detection parameters, profile info and listener;
 * enabled defaults to false.
 */
package io.bidmachine.rendering.model.engagedclick

class EngagedClickConfig(
    val timeoutMs: Long,
    val detectionParams: ClickDetectionParams?,
    val creativeProfileInfo: CreativeProfileInfo,
    val settings: EngagedClickListener?,
    val enabled: Boolean = false
)
