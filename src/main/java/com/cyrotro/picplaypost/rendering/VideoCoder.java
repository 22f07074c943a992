package com.cyrotro.picplaypost.rendering;

/**
 * Common type of the collage's video encoder and decoders. The subclasses share no state, so
 * this only marks them as the two ends of the render pipeline.
 */
public abstract class VideoCoder {
}
