package ixlavik.utils

/**
 * Either a value or an error describing why there is none.
 */
sealed class ValueOrError<out V, out E> {
    /**
     * Private, so callers tell the cases apart only through isSuccess, isFailure and the
     * accessors.
     */
    private class Success<V>(val value: V) : ValueOrError<V, Nothing>()
    private class Failure<E>(val error: E) : ValueOrError<Nothing, E>()

    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure

    /**
     * @throws IllegalStateException If this is a failure.
     */
    fun value(): V = when (this) {
        is Success -> value
        is Failure -> throw IllegalStateException("No value: $error")
    }

    /**
     * @throws IllegalStateException If this is a success.
     */
    fun failure(): E = when (this) {
        is Success -> throw IllegalStateException("Not a failure")
        is Failure -> error
    }

    /**
     * Also null for a success that holds null.
     */
    fun valueOrNull(): V? = (this as? Success)?.value

    companion object {
        /**
         * Using Nothing as the other type parameter lets the result stand for any ValueOrError<V,
         * E> through covariance.
         */
        fun <V> success(value: V): ValueOrError<V, Nothing> = Success(value)
        fun <E> failure(error: E): ValueOrError<Nothing, E> = Failure(error)
    }
}
