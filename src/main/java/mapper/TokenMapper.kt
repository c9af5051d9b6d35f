package mapper

import javax.inject.Inject

/** Handed to TokenFetcher, which passes the backend's token through as it comes. */
class TokenMapper @Inject constructor()
