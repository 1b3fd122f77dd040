package com.galmelix.childprovider

/**
 * 该类表示获取到的用户信息
 */
data class Child(
    var id: Int = 0,
    /**
     * 名称
     */
    var nickName: String? = "",
    /**
     * 头像
     */
    var headPhoto: String? = "",
    /**
     * 个性签名
     */
    var slogan: String? = "",
    /**
     * 性别
     */
    var sex: Int,
    var birth: String,
    val createUid: String? = "",
    val parentPhone: String? = "",
    /**
     * 年级
     */
    var grade: String = ""
) {
    /**
     * 服务器的头像地址
     */
    var serverHeadUrl: String? = null
}
