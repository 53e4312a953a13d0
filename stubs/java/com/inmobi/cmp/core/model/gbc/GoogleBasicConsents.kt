// Stand-in for the InMobi Choice CMP's Google basic consents, which can't be had here.
package com.inmobi.cmp.core.model.gbc

class GoogleBasicConsents
