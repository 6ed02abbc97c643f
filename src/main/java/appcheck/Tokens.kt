/*
 * App Check tokens: IssuedToken as the exchange returns it (token, time to live such as "3600s"),
 * StoredToken as kept (token, received-at and expires-in in ms), TokenResult as handed out (token,
 * error).
 */
package appcheck

class IssuedToken(val token: String, val timeToLive: String)

class StoredToken(val token: String, val receivedAt: Long, val expiresIn: Long) {
    companion object {
        fun from(issued: IssuedToken) = StoredToken(
            issued.token, System.currentTimeMillis(), (issued.timeToLive.removeSuffix("s").toDouble() * 1000).toLong()
        )
    }
}

class TokenResult(val token: String, val error: Exception?) {
    companion object {
        fun fromToken(stored: StoredToken) = TokenResult(stored.token, null)
    }
}
