package com.beldalix.app.installer

/** 中文友好的连接/传输错误。 */
class AdbException(msg: String) : Exception(msg)
