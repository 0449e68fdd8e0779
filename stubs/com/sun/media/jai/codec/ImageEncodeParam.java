// Stand-in for the JAI image codec (not available): the base of the encoder parameters.
package com.sun.media.jai.codec;

public class ImageEncodeParam {
}
