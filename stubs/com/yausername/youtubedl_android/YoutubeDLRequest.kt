/*
 * Stand-in for youtubedl-android's YoutubeDLRequest: the links and the yt-dlp options, in the
 * order they were added.
 */
package com.yausername.youtubedl_android

class YoutubeDLRequest(private val urls: List<String>) {
    constructor(url: String) : this(listOf(url))

    private val options = ArrayList<String>()

    fun addOption(name: String) = apply { options += name }
    fun addOption(name: String, value: String) = apply { options += name; options += value }

    fun buildCommand(): List<String> = options + urls
}
