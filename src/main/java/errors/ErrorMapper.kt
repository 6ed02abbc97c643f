/* Maps an RPC status to a DataStoreException with the ErrorCode of the same number and "CODE: description". */
package errors

import common.DataStoreException
import common.ErrorCode
import io.grpc.Status

object ErrorMapper {
    fun fromStatus(status: Status) =
        DataStoreException("${status.code}: ${status.description}", ErrorCode.entries[status.code.value()], status.cause)
}
