/* A failure reported by a backend service, with its cause. */
package failures

class ServiceException(message: String, cause: Throwable?) : Exception(message, cause)
