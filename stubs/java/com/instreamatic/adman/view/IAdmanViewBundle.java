// Stand-in for Instreamatic Adman, which can't be had here. The views of one ad screen; the
// stand-in draws no ad screen, so it has no members.
package com.instreamatic.adman.view;

public interface IAdmanViewBundle {
}
