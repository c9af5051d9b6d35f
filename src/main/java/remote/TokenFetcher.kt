/*
 * Requests a token from the API and returns its data field, which may be null, wrapped in a
 * successful Result.
 */
package remote

import api.ApiService
import local.LocalDataSource
import mapper.TokenMapper

class TokenFetcher(val api: ApiService, localDataSource: LocalDataSource, tokenMapper: TokenMapper) {
    suspend fun fetchToken(): Result<String?> {
        val response = api.getToken()
        return Result.success(response.data)
    }
}
