// Stand-in for the InMobi Choice CMP's consent data, which can't be had here: the values its
// callbacks carry.
package com.inmobi.cmp.core.model

class ACData(val acString: String)

class GDPRData(val tcString: String, val gdprApplies: Boolean)
