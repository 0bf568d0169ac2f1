// Stand-in for the game's web API (generated client, not served by the registries): the response
// wrapper its calls return. The stand-in answers locally, so the body is at hand already.
package eve.esi.infrastructure

class HttpResponse<T>(private val value: T) {
    /**
     * Nothing is decoded, unlike the generated client.
     */
    suspend fun body(): T = value
}
