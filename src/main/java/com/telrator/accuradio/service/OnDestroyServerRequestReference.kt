/*
 * Implements a Kotlin mutable property reference to MusicService.serverRequest by hand. Reads and
 * writes go through the owning service. Setting a value that is not a MusicServiceRequest throws.
 */
package com.telrator.accuradio.service

import kotlin.jvm.internal.MutablePropertyReference0Impl

class OnDestroyServerRequestReference(owner: MusicService) : MutablePropertyReference0Impl(owner, MusicService::class.java, "serverRequest", "getServerRequest()Lcom/telrator/accuradio/service/MusicServiceRequest;", 0) {
    override fun get(): Any? {
        return (this.receiver as MusicService).serverRequest
    }

    override fun set(value: Any?) {
        (this.receiver as MusicService).serverRequest = value as MusicServiceRequest
    }
}
