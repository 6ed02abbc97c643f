/* The RPC failures a store call raises: io.grpc's checked and unchecked status exceptions. */
package rpc

typealias CheckedRpcException = io.grpc.StatusException

typealias UncheckedRpcException = io.grpc.StatusRuntimeException
