/*
 * Stand-in for youtubedl-android's VideoInfo: the fields the app reads from yt-dlp's --dump-json.
 */
package com.yausername.youtubedl_android.mapper

class VideoInfo(val url: String?, val title: String?, val httpHeaders: Map<String, String>?)
