/*
 * Plain mutable holder for one media item's public fields, with no logic.
 */
package com.obrilor.mediarender.player.api;

public class MediaInfo {
    public int mediaType;
    public String mediaUrl;
    public String mediaTitle;
    public String mediaCover;
    public String mediaDesc;
    public int mediaDuration;
}
