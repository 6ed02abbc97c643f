/* A value that a ListenableFuture yields for c2.d_2 (DispatchCallback kind 6). */
package S1

class b_2
