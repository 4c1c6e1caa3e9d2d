/*
 * Holds four immutable properties describing a sound, set only through the constructor.
 */
package com.fenletor.common

class Sound(
    val code: String,
    val location: String,
    val rate: Float,
    val spacing: Boolean
)
