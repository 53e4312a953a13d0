// Stand-in for Instreamatic Adman, which can't be had here. The ad server region of a request.
package com.instreamatic.adman;

public enum Region { GLOBAL }
