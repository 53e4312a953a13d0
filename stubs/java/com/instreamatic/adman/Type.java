// Stand-in for Instreamatic Adman, which can't be had here. The kind of ad a request asks for.
package com.instreamatic.adman;

public enum Type { VOICE }
