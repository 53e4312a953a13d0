// Stand-in for the InMobi Choice CMP's callback values, which can't be had here.
package com.inmobi.cmp.model

class ActionButton

data class ChoiceError(val message: String)

data class DisplayInfo(val screen: String)

class NonIABData

data class PingReturn(val packageId: String, val pCode: String)
