// Stand-in for the ad SDK's logging, which its classes here lack: a logger with a level, on
// Android's log.
package com.galvobex.logging

enum class LogLevel { DEBUG, INFO, WARNING, ERROR }

interface Logger {
    fun getLogLevel(): LogLevel
    fun setLogLevel(level: LogLevel)
    fun log(level: LogLevel, tag: String, message: String)
}
