// Stand-in for the InMobi Choice CMP's US regulations consent, which can't be had here.
package com.inmobi.cmp.core.model.mspa

class USRegulationData(val gppString: String)
