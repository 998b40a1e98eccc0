/* Stand-in for FaceUnity's filter list (FaceUnity's beauty SDK is not served): filters of its own, "origin" (none) first. */
package com.faceunity.nama.ui.enums

enum class FilterEnum {
    origin, warm, cool, mono;

    companion object {
        fun getFilters() = entries
    }
}
