/*
 * Source-retained marker annotations that tag the Opus decoder's int parameters as sampling rate
 * or channel count.
 */
package com.britedor.utils.opus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class OpusAnnotations
{
    @Retention(RetentionPolicy.SOURCE) @interface SamplingRate { }
    @Retention(RetentionPolicy.SOURCE) @interface NumberOfChannels { }
}
