package com.galmelix.childprovider

/**
 * 该类表示获取到的设备信息
 */
data class DeviceInfo(
        /**
         * sn
         */
        var sn: String? = null,
        /**
         * mac
         */
        var mac: String? = null,

)
