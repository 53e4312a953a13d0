/*
 * Implements a Kotlin mutable property reference to MusicService.notificationBuilder by hand. get
 * and set go straight to the owning service passed to the constructor.
 */
package com.telrator.accuradio.service

import com.telrator.accuradio.ui.notification.NotificationBuilder

import kotlin.jvm.internal.MutablePropertyReference0Impl

class OnDestroyNotificationBuilderReference(owner: MusicService) : MutablePropertyReference0Impl(owner, MusicService::class.java, "notificationBuilder", "getNotificationBuilder()Lcom/telrator/accuradio/ui/notification/NotificationBuilder;", 0) {
    override fun get(): Any? {
        return (this.receiver as MusicService).notificationBuilder
    }

    /**
     * A null or a non-NotificationBuilder value fails the cast and throws.
     */
    override fun set(value: Any?) {
        (this.receiver as MusicService).notificationBuilder = value as NotificationBuilder
    }
}
