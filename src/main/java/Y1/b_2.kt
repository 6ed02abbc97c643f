/* A value that a ListenableFuture yields for c2.d_2 (DispatchCallback kinds other than 6). */
package Y1

class b_2
