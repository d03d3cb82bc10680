// Stand-in for com.pedro.encoder.input.video.CameraHelper (the camera encoder library, not served):
// only the camera facing the push configs report.
package com.pedro.encoder.input.video

object CameraHelper {
    enum class Facing { BACK, FRONT }
}
