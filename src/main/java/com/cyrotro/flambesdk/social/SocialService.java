/*
 * Declaration order fixes each constant's ordinal and its place in values(), so inserting a
 * constant shifts the ordinals of the ones after it.
 */
package com.cyrotro.flambesdk.social;

public enum SocialService {
    EMAIL,
    INSTAGRAM,
    GALLERY,
    YOUTUBE,
    FACEBOOK,
    MMS,
    VINE,
    TUMBLR,
    OTHER,
    TWITTER,
    RENREN,
    SINA_WEIBO,
    VKONTAKTE,
    ODNOKLASSNIKI,
    WECHAT,
    QQ,
    LINE,
    MIXI,
    KAKAOTALK,
    MORE
}
