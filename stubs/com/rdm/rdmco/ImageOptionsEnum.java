// Stand-in for the RDM OPOS COM control (Windows COM, not available): image retrieval options.
package com.rdm.rdmco;

public enum ImageOptionsEnum {
    ImageOptions_AutoGet
}
