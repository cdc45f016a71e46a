/*
 * Holds a fixed set of domain suffixes as a read-only Set, with no matching logic here; the
 * entries are plain registrable domains, a few deeper hostnames such as youtubei.googleapis.com,
 * and short-link hosts.
 */
package org.alredex.vpn.plus

internal object PlusQaRustPolicyMirror {
    val chromeVpnSuffixes = setOf(
        "youtube.com",
        "youtu.be",
        "youtube-nocookie.com",
        "googlevideo.com",
        "ytimg.com",
        "youtubei.googleapis.com",
        "instagram.com",
        "cdninstagram.com",
        "ig.me",
        "facebook.com",
        "fb.com",
        "fbcdn.net",
        "fbsbx.com",
        "t.me",
        "telegram.me",
        "telegram.org",
        "telegram-cdn.org",
        "telegram.dog",
        "telesco.pe",
        "telegra.ph",
        "pornhub.com",
        "phncdn.com",
        "linkedin.com",
        "licdn.com",
        "lnkd.in",
        "chatgpt.com",
        "openai.com",
        "oaistatic.com",
        "oaiusercontent.com",
        "oaistatsig.com",
        "openaimerge.com",
        "workos.com",
        "workoscdn.com",
        "workos.imgix.net",
        "challenges.cloudflare.com",
    )
}
