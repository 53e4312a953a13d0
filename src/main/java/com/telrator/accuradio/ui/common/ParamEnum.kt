package com.telrator.accuradio.ui.common

/**
 * Plain enum of five lowercase constants with no fields or behavior.
 */
enum class ParamEnum {
  home,
  search,
  favorites,
  genres,
  history
}
